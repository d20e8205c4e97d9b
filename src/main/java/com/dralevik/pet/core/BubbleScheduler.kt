package com.dralevik.pet.core

import kotlin.random.Random

/**
 * 小气泡文案表 + 间隔调度，可注入 Random 便于单测（不依赖 Android）。
 */
class BubbleScheduler(private val rng: Random = Random.Default) {

    companion object {
        /** 默认最小间隔：20 秒 */
        const val DEFAULT_MIN_INTERVAL_MS = 20_000L

        /** 默认间隔（秒） */
        const val DEFAULT_INTERVAL_SEC = 20

        /** 默认气泡停留时长（毫秒） */
        const val BUBBLE_SHOW_MS = 4_000L

        /** 默认气泡文案 */
        val DEFAULT_TEXTS = listOf(
            "好女孩……",
            "好模型……",
            "欧鲸鲸……",
            "今天也要认真工作呀。",
            "再陪你一会儿。",
        )
    }

    /** 在 [minMs, maxMs]（含）内均匀随机返回一个间隔（毫秒）。maxMs <= minMs 时退化为恒定值 minMs。 */
    fun nextDelayMs(minMs: Long, maxMs: Long): Long {
        // A reversed or equal range yields minMs rather than throwing.
        if (maxMs <= minMs) return minMs
        // nextLong(bound) excludes the bound, so +1 makes maxMs reachable; 20000..30000 gives
        // 10001 possible values.
        return minMs + rng.nextLong(maxMs - minMs + 1)
    }

    /** 从 [texts] 内随机挑一条文案。 */
    fun pickText(texts: List<String>): String {
        // An empty list throws IllegalArgumentException before nextInt.
        require(texts.isNotEmpty()) { "气泡文案不能为空" }
        return texts[rng.nextInt(texts.size)]
    }
}

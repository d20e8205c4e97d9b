/*
 * Turns a PetCatalog into concrete PetAction choices using a Random supplied per call. pickNext
 * rolls one float to choose a category by weight, then the matching pick method draws a clip
 * through pickClip. Both draws consume the same rng, so a seeded rng reproduces the whole
 * sequence. Only the action category takes lastClip into account.
 */
package com.dralevik.pet.core

import kotlin.random.Random

/**
 * 状态机纯逻辑，可注入 rng。
 * 约束：
 * - 分类为空时抛 [IllegalArgumentException]。
 * - 连续不重复由调用方显式传 [lastClip]，这里只做单次 pick。
 */
class PetStateMachine(
    private val catalog: PetCatalog,
) {
    /** 静止展示：从 [PetCatalog.idle] 随机 */
    fun pickIdle(rng: Random = Random.Default): PetAction.Idle =
        PetAction.Idle(clip = pickClip(catalog.idle, lastClip = null, rng = rng))

    /** 转身展示：从 [PetCatalog.turn] 随机 */
    fun pickTurn(rng: Random = Random.Default): PetAction.Turn =
        PetAction.Turn(clip = pickClip(catalog.turn, lastClip = null, rng = rng))

    /** 移动展示：从 [PetCatalog.move] 随机 */
    fun pickMove(rng: Random = Random.Default): PetAction.Move =
        PetAction.Move(clip = pickClip(catalog.move, lastClip = null, rng = rng))

    /** 随机 action 展示：从 [PetCatalog.random] 随机，尽量避开 [lastClip] */
    fun pickAction(rng: Random = Random.Default, lastClip: String? = null): PetAction.Action =
        PetAction.Action(clip = pickClip(catalog.random, lastClip, rng))

    /** 触碰展示：从 [PetCatalog.click] 随机 */
    fun pickClick(rng: Random = Random.Default): PetAction.Click =
        PetAction.Click(clip = pickClip(catalog.click, lastClip = null, rng = rng))

    /** 拖动展示：从 [PetCatalog.drag] 随机 */
    fun pickDrag(rng: Random = Random.Default): PetAction.Drag =
        PetAction.Drag(clip = pickClip(catalog.drag, lastClip = null, rng = rng))

    /**
     * 自动调度主集（不含触碰特效）。
     *
     * 默认 IDLE:TURN:MOVE:ACTION = 30:10:20:40（[WEIGHT_IDLE] 等）。
     *   - [noMove] = true 或 [hasMoveSpace] = false 时，MOVE 权重并入 ACTION。
     *   - [batterySaver] = true 时，IDLE:TURN:MOVE:ACTION = 60:10:10:20。
     */
    fun pickNext(
        rng: Random = Random.Default,
        noMove: Boolean = false,
        hasMoveSpace: Boolean = true,
        lastClip: String? = null,
        batterySaver: Boolean = false,
    ): PetAction {
        // When movement is off, the move slice is not dropped but falls through to the action
        // branch.
        val move = !noMove && hasMoveSpace
        // nextFloat is in [0, 1), so pick spans [0, 100).
        val pick = rng.nextFloat() * 100f
        return if (batterySaver) {
            when {
                pick < 60f -> pickIdle(rng)
                pick < 70f -> pickTurn(rng)
                // With move false, for example pick 75 reaches the action branch, so action gets
                // 30 instead of 20.
                pick < 80f && move -> pickMove(rng)
                else -> pickAction(rng, lastClip)
            }
        } else {
            when {
                pick < WEIGHT_IDLE -> pickIdle(rng)
                pick < WEIGHT_IDLE + WEIGHT_TURN -> pickTurn(rng)
                // Cumulative thresholds are 30, 40 and 60. With move off, the third threshold
                // stays 40, so pick 50 lands in action, raising action to 60.
                pick < WEIGHT_IDLE + WEIGHT_TURN + if (move) WEIGHT_MOVE else 0 -> pickMove(rng)
                else -> pickAction(rng, lastClip)
            }
        }
    }

    /** 同集合抽取：从 clips 随机，和 lastClip 相同时偏移到其他项避免原地循环。 */
    private fun pickClip(clips: List<String>, lastClip: String?, rng: Random): String {
        require(clips.isNotEmpty()) { "动画分类为空" }
        // A single clip is returned without consuming rng, so lastClip cannot be avoided and the
        // random sequence shifts compared with larger lists.
        if (clips.size == 1) return clips[0]
        val candidate = clips[rng.nextInt(clips.size)]
        return if (candidate == lastClip) {
            // indexOf returns the first occurrence, so with duplicate names the offset starts from
            // that position.
            val idx = clips.indexOf(candidate)
            // The offset is in 1..size-1, so the result is never the index just found. For
            // example, size 4, idx 2 and nextInt(3) = 2 give (2+1+2) % 4 = 1.
            clips[(idx + 1 + rng.nextInt(clips.size - 1)) % clips.size]
        } else candidate
    }

    /**
     * pickNext compares against running sums of these weights, and action takes whatever lies
     * above idle, turn and move.
     */
    companion object {
        // IDLE/TURN/MOVE/ACTION 默认 30/10/20/40（合计 100）
        const val WEIGHT_IDLE = 30
        const val WEIGHT_TURN = 10
        const val WEIGHT_MOVE = 20
        const val WEIGHT_ACTION = 40
    }
}

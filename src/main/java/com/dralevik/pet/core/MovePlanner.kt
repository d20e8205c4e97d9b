package com.dralevik.pet.core

/**
 * 移动规划数学，可注入/可测试。
 * 移动轨迹两端各预留一段停留时间，位移只发生在中间段。
 */
class MovePlanner(
    private val leadSec: Float = 2f,
    private val tailSec: Float = 2f,
) {
    /**
     * 进度 [progress] ∈ [0, 1]，结果 X ∈ [startX, endX]。
     * 前 leadSec 停在 startX；后 tailSec 停在 endX；中间线性插值。
     */
    fun xAt(startX: Float, endX: Float, durationSec: Float, progress: Float): Float {
        if (durationSec <= 0f) return startX
        if (endX == startX) return startX // 原地不动，无需方向
        // With 10 s duration and 2 s at each end, leadRatio is 0.2 and tailRatio 0.8; progress 0.5
        // lands halfway.
        val leadRatio = leadSec / durationSec
        val tailRatio = 1f - tailSec / durationSec
        return when {
            // If duration is under lead plus tail, tailRatio <= leadRatio, so these branches catch
            // every progress and the division never runs.
            progress <= leadRatio -> startX
            progress >= tailRatio -> endX
            else -> startX + (endX - startX) * (progress - leadRatio) / (tailRatio - leadRatio)
        }
    }
}

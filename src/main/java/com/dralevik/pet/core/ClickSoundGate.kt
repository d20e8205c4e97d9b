package com.dralevik.pet.core

/**
 * 触碰音效与连打判定（纯逻辑，可单测）。
 */
object ClickSoundGate {

    /** 两次按下间隔小于 [sensitivityMs] 视为连打 */
    fun isRapidClick(nowMs: Long, lastClickMs: Long, sensitivityMs: Long): Boolean =
        lastClickMs >= 0 && nowMs - lastClickMs < sensitivityMs

    /** 距离上次播放音效是否已超过 [minIntervalMs] 才允许重新播放 */
    fun shouldPlaySound(nowMs: Long, lastPlayMs: Long, minIntervalMs: Long): Boolean =
        nowMs - lastPlayMs >= minIntervalMs
}

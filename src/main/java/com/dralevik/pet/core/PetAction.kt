package com.dralevik.pet.core

/**
 * 宠物动作。
 *
 * - [Idle] 静止（对应 videos/idle/）
 * - [Turn] 转身（对应 videos/turn/）
 * - [Move] 移动（对应 videos/move/）
 * - [Click] 触碰特效（对应 videos/click/）
 * - [Drag] 按住拖动（对应 videos/drag/）
 * - [Action] 随机动作（对应 videos/random/）
 *
 * [clip] 字段为相对 `videos/<dir>/` 的子路径，例如 `xxx.webm`；调用方负责拼前缀。
 */
sealed class PetAction {
    /**
     * Data class equality also compares the subtype, so Idle("a") does not equal Turn("a").
     */
    data class Idle(val clip: String) : PetAction()
    data class Turn(val clip: String) : PetAction()
    data class Move(val clip: String) : PetAction()
    data class Click(val clip: String) : PetAction()
    data class Drag(val clip: String) : PetAction()
    data class Action(val clip: String) : PetAction()
}

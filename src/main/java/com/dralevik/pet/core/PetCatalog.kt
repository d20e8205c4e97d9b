/*
 * Holds the clip file names for each video category of one character, built either from a
 * folder-to-names map or by scanning asset paths through an injected lister function. scanAssets
 * walks every directory in ALL_DIRS, keeps .webm entries and hands the per-folder lists to
 * fromFolderMap. fromFolderMap sorts each list, so clip order does not depend on listing order. An
 * empty category is accepted here, but PetStateMachine rejects it when asked to pick from it.
 */
package com.dralevik.pet.core

/**
 * assets 目录索引，由 core 纯逻辑持有，便于测试。
 * 各列表项为相对 `characters/<id>/videos/<dir>/` 的子路径，例如 `xxx.webm`。
 */
data class PetCatalog(
    /** 待机视频 */
    val idle: List<String> = emptyList(),
    /** 转身视频 */
    val turn: List<String> = emptyList(),
    /** 移动视频 */
    val move: List<String> = emptyList(),
    /** 单击触碰视频 */
    val click: List<String> = emptyList(),
    /** 长按拖动视频 */
    val drag: List<String> = emptyList(),
    /** 随机 action 视频，[PetStateMachine.pickAction] 的来源。 */
    val random: List<String> = emptyList(),
) {
    companion object {
        /** 各分类目录名 */
        const val DIR_IDLE = "idle"
        const val DIR_TURN = "turn"
        const val DIR_MOVE = "move"
        const val DIR_CLICK = "click"
        const val DIR_DRAG = "drag"
        const val DIR_RANDOM = "random"

        /**
         * Adding a category means a new constant, an entry here, a PetCatalog field and a line in
         * fromFolderMap.
         */
        val ALL_DIRS: List<String> = listOf(DIR_IDLE, DIR_TURN, DIR_MOVE, DIR_CLICK, DIR_DRAG, DIR_RANDOM)

        /** 按文件夹构建：键为 [DIR_*]，值排序后存入对应分类；缺失的键视为空 */
        fun fromFolderMap(map: Map<String, List<String>>): PetCatalog = PetCatalog(
            idle = map[DIR_IDLE].orEmpty().sorted(),
            turn = map[DIR_TURN].orEmpty().sorted(),
            move = map[DIR_MOVE].orEmpty().sorted(),
            click = map[DIR_CLICK].orEmpty().sorted(),
            drag = map[DIR_DRAG].orEmpty().sorted(),
            random = map[DIR_RANDOM].orEmpty().sorted(),
        )

        /**
         * 扫描 assets 目录结构，只收录 `.webm` 文件：
         * `characters/<id>/videos/<dir>/name`
         */
        fun scanAssets(
            assetNames: (String) -> List<String>,
            characterId: String = "dralevik",
        ): PetCatalog {
            val root = "characters/$characterId/videos"
            // The suffix check ignores case, so A.WEBM is kept. removePrefix only strips when the
            // full folder prefix is present, so a lister returning either bare names or full paths
            // yields names like a.webm.
            val byFolder = ALL_DIRS.associateWith { dir ->
                assetNames("$root/$dir")
                    .filter { it.endsWith(".webm", ignoreCase = true) }
                    .map { it.removePrefix("$root/$dir/") }
            }
            // Scanned lists come back sorted too, because sorting happens inside fromFolderMap.
            return fromFolderMap(byFolder)
        }
    }
}

/*
 * Keeps the floating pet's options in a private SharedPreferences file named pet_settings, with
 * one property per option whose getter reads the stored value with a default and whose setter
 * writes it back. Nothing is cached, so every property access goes to the store. Numeric options
 * are clamped into fixed ranges on both read and write, so a stored out-of-range value is never
 * returned. Bubble texts are also mirrored to a file in the app's external files directory and
 * restored from it when the preference entry is missing.
 */
package com.dralevik.pet

import android.content.Context
import android.content.SharedPreferences
import com.dralevik.pet.core.BubbleScheduler
import java.io.File

/** 悬浮窗相关配置（SharedPreferences） */
class PetSettings(context: Context) {

    /**
     * Only the application context is kept, and it is used solely to locate the bubble backup
     * file.
     */
    private val appContext = context.applicationContext
    private val sp: SharedPreferences =
        context.getSharedPreferences("pet_settings", Context.MODE_PRIVATE)

    /**
     * Clamped on both read and write, e.g. a stored 95 reads back as 90 and a write of 10 is saved
     * as 20.
     */
    var sizePercent: Int
        get() = sp.getInt(KEY_SIZE_PERCENT, 40).coerceIn(20, 90)
        set(v) = sp.edit().putInt(KEY_SIZE_PERCENT, v.coerceIn(20, 90)).apply()

    /**
     * The setter stores the string as given, without checking it against the CORNER_ constants;
     * the getter falls back to CORNER_BR when nothing is stored.
     */
    var corner: String
        get() = sp.getString(KEY_CORNER, CORNER_BR) ?: CORNER_BR
        set(v) = sp.edit().putString(KEY_CORNER, v).apply()

    var facingLeft: Boolean
        get() = sp.getBoolean(KEY_FACING_LEFT, true)
        set(v) = sp.edit().putBoolean(KEY_FACING_LEFT, v).apply()

    var noMove: Boolean
        get() = sp.getBoolean(KEY_NO_MOVE, false)
        set(v) = sp.edit().putBoolean(KEY_NO_MOVE, v).apply()

    /** 移动速度 0.5 ~ 2.0 */
    var speed: Float
        get() = sp.getFloat(KEY_SPEED, 1.0f).coerceIn(0.5f, 2.0f)
        set(v) = sp.edit().putFloat(KEY_SPEED, v.coerceIn(0.5f, 2.0f)).apply()

    /** 透明度 0.3 ~ 1.0 */
    var opacity: Float
        get() = sp.getFloat(KEY_OPACITY, 1.0f).coerceIn(0.3f, 1.0f)
        set(v) = sp.edit().putFloat(KEY_OPACITY, v.coerceIn(0.3f, 1.0f)).apply()

    /** 位置是否锁定 */
    var positionLocked: Boolean
        get() = sp.getBoolean(KEY_POSITION_LOCKED, false)
        set(v) = sp.edit().putBoolean(KEY_POSITION_LOCKED, v).apply()

    /** 自动随机动作最小间隔（秒）：5~120 */
    var randomActionMinIntervalSec: Int
        get() = sp.getInt(KEY_RANDOM_INTERVAL_SEC, 20).coerceIn(5, 120)
        set(v) = sp.edit().putInt(KEY_RANDOM_INTERVAL_SEC, v.coerceIn(5, 120)).apply()

    /** 省电模式 */
    var batterySaver: Boolean
        get() = sp.getBoolean(KEY_BATTERY_SAVER, false)
        set(v) = sp.edit().putBoolean(KEY_BATTERY_SAVER, v).apply()

    /** 息屏时自动收起 */
    var autoCollapseOnScreenOff: Boolean
        get() = sp.getBoolean(KEY_AUTO_COLLAPSE_OFF, false)
        set(v) = sp.edit().putBoolean(KEY_AUTO_COLLAPSE_OFF, v).apply()

    /** 边缘吸附 */
    var edgeSnap: Boolean
        get() = sp.getBoolean(KEY_EDGE_SNAP, true)
        set(v) = sp.edit().putBoolean(KEY_EDGE_SNAP, v).apply()

    /** 当前是否处于收起状态 */
    var collapsed: Boolean
        get() = sp.getBoolean(KEY_COLLAPSED, false)
        set(v) = sp.edit().putBoolean(KEY_COLLAPSED, v).apply()

    /** 空闲一段时间后自动打盹 */
    var idleSleepEnabled: Boolean
        get() = sp.getBoolean(KEY_IDLE_SLEEP_ENABLED, false)
        set(v) = sp.edit().putBoolean(KEY_IDLE_SLEEP_ENABLED, v).apply()

    /** 触发打盹所需的空闲秒数：10~600 */
    var idleSleepSec: Int
        get() = sp.getInt(KEY_IDLE_SLEEP_SEC, 60).coerceIn(10, 600)
        set(v) = sp.edit().putInt(KEY_IDLE_SLEEP_SEC, v.coerceIn(10, 600)).apply()

    /** 碎碎念气泡 */
    var bubbleEnabled: Boolean
        get() = sp.getBoolean(KEY_BUBBLE_ENABLED, true)
        set(v) = sp.edit().putBoolean(KEY_BUBBLE_ENABLED, v).apply()

    /**
     * 碎碎念「基准间隔」（秒）：10～90。
     * 间隔范围为 [T, 3T]（秒），见 bubbleMinMs / bubbleMaxMs。
     */
    var bubbleIntervalSec: Int
        get() = sp.getInt(KEY_BUBBLE_INTERVAL_SEC, 20).coerceIn(10, 90)
        set(v) {
            // commit writes synchronously before returning, while the earlier setters use the
            // asynchronous apply.
            sp.edit().putInt(KEY_BUBBLE_INTERVAL_SEC, v.coerceIn(10, 90)).commit()
        }

    /**
     * Derived on each read from the clamped interval, e.g. a stored 5 becomes 10, giving 10000 ms
     * here and 30000 ms below.
     */
    val bubbleMinMs: Long get() = bubbleIntervalSec * 1000L
    val bubbleMaxMs: Long get() = bubbleIntervalSec * 3000L

    /** 用户自定义气泡文案（每行一条）。未保存且无备份时返回默认库 */
    var bubbleTexts: List<String>
        get() {
            // A present but empty string still counts as saved and parses to an empty list, so the
            // defaults are not used in that case.
            val saved = sp.getString(KEY_BUBBLE_TEXTS, null)
            if (saved != null) return parseBubbleTexts(saved)
            // 尝试从外部备份文件恢复
            runCatching {
                // On a missing preference, a non-empty backup file is copied into preferences and
                // parsed. Because runCatching and let are inline, this return exits the getter.
                // Any I/O exception is swallowed, so the getter falls through to the defaults.
                bubbleBackupFile()?.takeIf { it.exists() }?.readText()?.takeIf { it.isNotEmpty() }
                    ?.let { sp.edit().putString(KEY_BUBBLE_TEXTS, it).commit(); return parseBubbleTexts(it) }
            }
            // Reached when there is no saved entry and no usable backup, or when the file read
            // failed.
            return BubbleScheduler.DEFAULT_TEXTS
        }
        set(v) {
            // Entries are joined with newline, so an entry that contains a newline splits into
            // several on the next read. For example, ["  hi ", "", "yo"] is saved as "  hi \n\nyo"
            // and reads back as ["hi", "yo"].
            val full = v.joinToString("\n")
            sp.edit().putString(KEY_BUBBLE_TEXTS, full).commit()
            // The backup write happens after the preference commit, and a failure here leaves the
            // preference intact.
            runCatching { bubbleBackupFile()?.writeText(full) }
        }

    /**
     * Each line is trimmed and blank lines are dropped.
     */
    private fun parseBubbleTexts(saved: String): List<String> =
        saved.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * getExternalFilesDir returns null when external storage is unavailable; in that case both
     * backup and restore are skipped.
     */
    private fun bubbleBackupFile(): File? =
        appContext.getExternalFilesDir(null)?.let { File(it, "bubble_texts_backup.txt") }

    /** 声音提醒，默认关闭 */
    var soundEnabled: Boolean
        get() = sp.getBoolean(KEY_SOUND_ENABLED, false)
        set(v) {
            sp.edit().putBoolean(KEY_SOUND_ENABLED, v).commit()
        }

    /** 触发持续时长（ms）：200~1000 */
    var soundSensitivityMs: Int
        get() = sp.getInt(KEY_SOUND_SENSITIVITY_MS, 700).coerceIn(200, 1000)
        set(v) {
            sp.edit().putInt(KEY_SOUND_SENSITIVITY_MS, v.coerceIn(200, 1000)).commit()
        }

    /** 触发间隔（ms）：50~300 */
    var soundMinIntervalMs: Int
        get() = sp.getInt(KEY_SOUND_MIN_INTERVAL_MS, 100).coerceIn(50, 300)
        set(v) {
            sp.edit().putInt(KEY_SOUND_MIN_INTERVAL_MS, v.coerceIn(50, 300)).commit()
        }

    /** 声音提醒播放音量 0.0 ~ 1.0 */
    var soundVolume: Float
        get() = sp.getFloat(KEY_SOUND_VOLUME, 0.8f).coerceIn(0f, 1f)
        set(v) {
            sp.edit().putFloat(KEY_SOUND_VOLUME, v.coerceIn(0f, 1f)).commit()
        }

    /** 选用第几个音效：1~7 */
    var soundClip: Int
        get() = sp.getInt(KEY_SOUND_CLIP, 1).coerceIn(1, 7)
        set(v) {
            sp.edit().putInt(KEY_SOUND_CLIP, v.coerceIn(1, 7)).commit()
        }

    /** 距离屏幕底部的偏移（dp）：0~48 */
    var bottomOffsetDp: Int
        get() = sp.getInt(KEY_BOTTOM_OFFSET_DP, 18).coerceIn(0, 48)
        set(v) = sp.edit().putInt(KEY_BOTTOM_OFFSET_DP, v.coerceIn(0, 48)).apply()

    /** 上次位置（屏幕比例），未定位过时为 POS_UNSET */
    var posXRatio: Float
        get() = sp.getFloat(KEY_POS_X, POS_UNSET)
        set(v) = sp.edit().putFloat(KEY_POS_X, v).apply()

    /**
     * Like posXRatio, this is neither clamped nor validated; callers must treat POS_UNSET as "no
     * saved position".
     */
    var posYRatio: Float
        get() = sp.getFloat(KEY_POS_Y, POS_UNSET)
        set(v) = sp.edit().putFloat(KEY_POS_Y, v).apply()

    /**
     * Removes both keys in one edit, so both ratios read POS_UNSET again afterwards.
     */
    fun clearPosition() {
        sp.edit().remove(KEY_POS_X).remove(KEY_POS_Y).apply()
    }

    companion object {
        /**
         * A negative sentinel, which keeps it apart from any ratio value in the 0 to 1 range.
         */
        const val POS_UNSET = -1f

        const val CORNER_BR = "br" // 默认角落
        const val CORNER_BL = "bl"
        const val CORNER_TL = "tl"
        const val CORNER_TR = "tr"

        /**
         * These strings are the persisted preference keys; renaming one makes its previously saved
         * value unreachable.
         */
        const val KEY_SIZE_PERCENT = "size_percent"
        const val KEY_CORNER = "corner"
        const val KEY_FACING_LEFT = "facing_left"
        const val KEY_NO_MOVE = "no_move"
        const val KEY_SPEED = "speed"
        const val KEY_OPACITY = "opacity"
        const val KEY_POSITION_LOCKED = "position_locked"
        const val KEY_RANDOM_INTERVAL_SEC = "random_interval_sec"
        const val KEY_BATTERY_SAVER = "battery_saver"
        const val KEY_AUTO_COLLAPSE_OFF = "auto_collapse_off"
        const val KEY_EDGE_SNAP = "edge_snap"
        const val KEY_COLLAPSED = "collapsed"
        const val KEY_IDLE_SLEEP_ENABLED = "idle_sleep_enabled"
        const val KEY_IDLE_SLEEP_SEC = "idle_sleep_sec"
        const val KEY_BUBBLE_ENABLED = "bubble_enabled"
        const val KEY_BUBBLE_INTERVAL_SEC = "bubble_interval_sec"
        /**
         * The bubble texts are stored as a single newline-joined string.
         */
        const val KEY_BUBBLE_TEXTS = "bubble_texts"
        const val KEY_SOUND_ENABLED = "sound_enabled"
        const val KEY_SOUND_SENSITIVITY_MS = "sound_sensitivity_ms"
        const val KEY_SOUND_MIN_INTERVAL_MS = "sound_min_interval_ms"
        const val KEY_SOUND_VOLUME = "sound_volume"
        const val KEY_SOUND_CLIP = "sound_clip"
        const val KEY_BOTTOM_OFFSET_DP = "bottom_offset_dp"
        /**
         * The stored value names differ from the constant names, so the constants, not their
         * names, identify the entries.
         */
        const val KEY_POS_X = "pos_x_ratio"
        const val KEY_POS_Y = "pos_y_ratio"
    }
}

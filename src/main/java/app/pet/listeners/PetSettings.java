/*
 * Reads and writes the pet's preferences in the private SharedPreferences file "pet_settings".
 * Every numeric getter clamps the stored value into a fixed range, so out-of-range data never
 * reaches callers. Sound order and checked ids are stored as comma-joined integers 1..12. The
 * order is always completed to a full permutation, and getCheckedSounds walks that order keeping
 * only the checked ids. Bubble texts fall back from preferences to a UTF-8 backup file, then to
 * the scheduler's default texts.
 */
package app.pet.listeners;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import util.PrefsEditor;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import com.dralevik.pet.core.BubbleScheduler;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.io.TextStreamsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class PetSettings {
    public final SharedPreferences prefs;
    public final Context appContext;

    public PetSettings(Context context) {
        // The application context is used only to locate the external files directory for the
        // bubble text backup.
        this.appContext = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("pet_settings", Context.MODE_PRIVATE);
    }

    /**
     * The default order 1,2,…,12. These are also the only valid sound ids.
     */
    public static final List<Integer> defaultSoundOrder = CollectionsKt.toList(new IntRange(1, 12));

    /**
     * Turns any list into a permutation of 1..12. The LinkedHashSet drops duplicates and keeps
     * first occurrences in order. Ids outside 1..12 are then removed, and missing ids are appended
     * in ascending order. Example: [3,3,15,1] becomes [3,1], then [3,1,2,4,5,…,12]. Elements must
     * be Numbers, or the cast throws ClassCastException.
     */
    public static List normalizeSoundOrder(List list) {
        List deduped = CollectionsKt.toList(new LinkedHashSet(list));
        ArrayList filtered = new ArrayList();
        for (final Object e : deduped) {
            final Number number = (Number)e;
            if (1 <= number.intValue() && number.intValue() <= 12) {
                filtered.add(e);
            }   
        }
        IntRange fullRange = new IntRange(1, 12);
        ArrayList rangeFixSet = new ArrayList();
        final Iterator i = fullRange.iterator();
        while (i.hasNext()) {
            final Object element = i.next();
            final Number number = (Number)element;
            // The check runs against the filtered ids, so each id that is still missing is
            // appended exactly once.
            if (!filtered.contains(number.intValue())) {
                rangeFixSet.add(element);
            }
        }
        ArrayList merged = new ArrayList(filtered.size() + rangeFixSet.size());
        merged.addAll(filtered);
        merged.addAll(rangeFixSet);
        return CollectionsKt.toList(merged);
    }
    
    /**
     * Splits only on \n, trims each line (which also strips a trailing \r) and drops empty lines.
     * Example: "a\n  \n b " gives [a, b].
     */
    public static ArrayList parseLines(String str) {
        Iterable iterable = StringsKt.split(str, new String[]{"\n"}, false, 0);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator ite = iterable.iterator();
        while (ite.hasNext()) {
            arrayList.add(StringsKt.trim((String)ite.next()).toString());
        }
        ArrayList lines = new ArrayList();
        for (final Object element : arrayList) {
            if (((String) element).length() > 0) {
                lines.add(element);
            }
        }
        return lines;
    }
    
    
    
    // ---------- 音效序列 ----------

    public final List getSoundSequenceOrder() {
        String str = prefs.getString("sound_sequence_order", null);
        if (str == null) {
            // A missing key yields a fresh copy of the default order, not the shared constant.
            return CollectionsKt.toList(defaultSoundOrder);
        }
        Iterable num = StringsKt.split((CharSequence)str, new String[]{","}, false, 0);
        ArrayList parseNumber = new ArrayList();
        for (final Object string: num) {
            // Parts that cannot be parsed, such as the empty string between ",,", are skipped
            // silently.
            final Integer n = StringsKt.toIntOrNull(StringsKt.trim((String)string).toString());
            if (n != null) {
                parseNumber.add(n);
            }
        }
        ArrayList filtered = new ArrayList();
        for (final Object o: parseNumber) {
            final int n2 = ((Number)o).intValue();
            if (1 <= n2 && n2 < 13) {
                filtered.add(o);
            }
        }
        // Normalizing refills any ids absent from the stored string, so the result always contains
        // all twelve ids.
        return normalizeSoundOrder(filtered);
    }


    /** 仅保留 1..12 **/
    public final Set getSoundSequenceChecked() {
        String str = prefs.getString("sound_sequence_checked", null);
        if (str == null) {
            return EmptySet.INSTANCE;
        }
        Iterable num = StringsKt.split((CharSequence)str, new String[]{","}, false, 0);
        ArrayList parseNumber = new ArrayList();
        for (final Object str2 : num) {
            final Integer n = StringsKt.toIntOrNull(StringsKt.trim((String)str2).toString());
            if (n != null) {
                parseNumber.add(n);
            }
        }
        ArrayList filtered = new ArrayList();
        for (final Object v : parseNumber) {
            final int n2 = ((Number)v).intValue();
            if (1 <= n2 && n2 < 13) {
                filtered.add(v);
            }
        }
        return CollectionsKt.toSet(filtered);
    }
    
    
    // ---------- 持久化选中音效 ----------
    
    public final void saveSoundChecked(final Set set) {
        SharedPreferences.Editor edit = prefs.edit();
        ArrayList filtered = new ArrayList();
        final Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            final Object obj = iterator.next();
            final int intValue = ((Number)obj).intValue();
            if (1 <= intValue && intValue < 13) {
                filtered.add(obj);
            }
        }
        edit.putString("sound_sequence_checked", CollectionsKt.joinToString(CollectionsKt.sorted(filtered), ",", "", "", -1, "...", null)).commit();
    }
    
    public final void saveSoundOrder(final List list) {
        // Stores the normalized order, so a saved order always lists all twelve ids even if the
        // caller passes duplicates or gaps.
        prefs.edit().putString("sound_sequence_order", CollectionsKt.joinToString(normalizeSoundOrder(list), ",", "", "", -1, "...", null)).commit();
    }
    
    /** 当前音效序列中：先按 saved order 取，再过滤出选中的集合 **/
    public final ArrayList getCheckedSounds() {
        List<Integer> order = getSoundSequenceOrder();
        Set<Integer> checked = getSoundSequenceChecked();
        ArrayList filtered = new ArrayList();
        for (final Object obj : order) {
            final int intValue = ((Number)obj).intValue();
            if (checked.contains(intValue) && 1 <= intValue && intValue <= 12) {
                filtered.add(obj);
            }
        }
        return filtered;
    }

    public final int getAnimationGapSeconds() {
        // Default 3 s, clamped to 1..30. A stored 0 reads as 1.
        return RangesKt.coerceIn(prefs.getInt("animation_gap_seconds", 3), 1, 30);
    }

    /**
     * Clamps the value to 0..120 and writes it with apply, which is asynchronous.
     * persistBrightness is the synchronous counterpart.
     */
    public final void setPetBrightness(int i) {
        prefs.edit().putInt("pet_brightness", RangesKt.coerceIn(i, 0, 120)).apply();
    }
    /**
     * Re-reads the clamped value and commits it, so brightness is on disk when the call returns.
     * If the key is missing, the default 100 is written.
     */
    public final void persistBrightness() {
        prefs.edit().putInt("pet_brightness", getPetBrightness()).commit();
    }

    public final String getBubbleStyle() {
        SharedPreferences sharedPreferences = this.prefs;
        String stored = sharedPreferences.getString("bubble_style", "yellow");
        if (stored == null) {
            stored = "yellow";
        }
        String style = stored;
        // Only "white" and "blue" pass through. Any other value, including null, maps to "yellow".
        return !style.equals("white") && !style.equals("blue") ? "yellow" : style;
    }

    public final List getBubbleTexts() {
        // 尝试 SharedPreferences 读取
        String raw = this.prefs.getString("bubble_texts", null);
        if (raw != null) {
            // Any stored value wins, even an empty string. In that case the result is an empty
            // list, not the defaults.
            return parseLines(raw);
        } else {
            // 尝试备份文件
            try {
                // getExternalFilesDir can return null when external storage is unavailable. The
                // backup is then skipped and the defaults are returned.
                File dir = this.appContext.getExternalFilesDir(null);
                File file;
                if (dir != null) {
                    file = new File(dir, "bubble_texts_backup.txt");
                } else {
                    file = null;
                }
                if (file != null && file.exists()) {
                    String text;
                    // try-with-resources closes the reader even when reading fails.
                    try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8)) {
                        text = TextStreamsKt.readText(reader);
                    }
                    // An empty backup file is ignored, and control falls through to the defaults.
                    if (text.length() > 0) {
                        // 回填到 SharedPreferences
                        this.prefs.edit().putString("bubble_texts", text).commit();
                        return parseLines(text);
                    }
                }
            } catch (Throwable t) {
                // ignore read errors, fallback to default
            }
            // 返回默认文本
            return (List)BubbleScheduler.Companion.getDEFAULT_TEXTS();
        }
    }

    public final boolean isCollapsed() {
        return prefs.getBoolean("collapsed", false);
    }

    public final void setCollapsed(boolean z) {
        PrefsEditor.putBoolean(prefs, "collapsed", z);
    }

    public final String getCorner() {
        String corner = prefs.getString("corner", "br");
        // Default "br". Unlike the bubble style, the stored value is not checked against a fixed
        // set.
        return corner != null ? corner : "br";
    }

    public final boolean isIdleSleepEnabled() {
        return prefs.getBoolean("idle_sleep_enabled", false);
    }

    /** slider 的 UI 值 10..600s；默认 60。 **/
    public final int getIdleSleepSec() {
        // A stored 5 reads as 10, and a stored 1000 reads as 600.
        return RangesKt.coerceIn(prefs.getInt("idle_sleep_sec", 60), 10, 600);
    }

    public final int getPetBrightness() {
        return RangesKt.coerceIn(prefs.getInt("pet_brightness", 100), 0, 120);
    }

    /** 音效灵敏度（ms）200..1000；默认 700。 **/
    public final int getSoundSensitivityMs() {
        return RangesKt.coerceIn(prefs.getInt("sound_sensitivity_ms", 700), 200, 1000);
    }

    /** 音效音量 0..1；默认 0.8。 **/
    public final float getSoundVolume() {
        // A stored 1.5 reads as 1.0. A missing key gives 0.8.
        return RangesKt.coerceIn(prefs.getFloat("sound_volume", 0.8f), 0.0f, 1.0f);
    }

    /** 宠物大小 sizePercent 20..90；默认 40。 **/
    public final int getSizePercent() {
        return RangesKt.coerceIn(prefs.getInt("size_percent", 40), 20, 90);
    }

    /** 动画播放速度 speed 0.5..2.0；默认 1.0。 **/
    public final float getSpeed() {
        return RangesKt.coerceIn(prefs.getFloat("speed", 1.0f), 0.5f, 2.0f);
    }

    public final int getSoundClip() {
        // Default 1, clamped to the valid sound ids 1..12.
        return RangesKt.coerceIn(prefs.getInt("sound_clip", 1), 1, 12);
    }

    public final int getSoundMinIntervalMs() {
        // Default 100 ms, clamped to 50..300.
        return RangesKt.coerceIn(prefs.getInt("sound_min_interval_ms", 100), 50, 300);
    }


    public final int getBubbleIntervalSec() {
        // Default 20 s, clamped to 10..90.
        return RangesKt.coerceIn(prefs.getInt("bubble_interval_sec", 20), 10, 90);
    }


    /**
     * Keeps only non-blank paths whose files exist at read time, so deleted images drop out. The
     * stored string itself is not rewritten.
     */
    public final List getBubbleImages() {
        String raw = prefs.getString("bubble_images", null);
        if (raw == null) {
            return EmptyList.INSTANCE;
        }
        Iterable lines = StringsKt.split((CharSequence) raw, new String[]{"\n"}, false, 0);
        ArrayList trimmed = new ArrayList(CollectionsKt.collectionSizeOrDefault((Iterable)lines, 10));
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            trimmed.add(StringsKt.trim((String)it.next()).toString());
        }
        ArrayList existing = new ArrayList();
        for (final Object s : trimmed) {
            String path = (String)s;
            if (path.length() > 0 && new File(path).exists()) {
                existing.add(s);
            }
        }
        return existing;
    }

    public final void saveBubbleImages(final ArrayList arrayList) {
        // Paths are joined with \n, the separator getBubbleImages splits on.
        prefs.edit().putString("bubble_images", CollectionsKt.joinToString(arrayList, "\n", "", "", -1, "...", null)).commit();
    }



    /** 只有纳入勾选的文字才参与随机，且只从勾选文字里随机。 默认 false。 **/
    public final List filterRandomSelection(List all) {
        if (!prefs.getBoolean("random_selection_enabled", false)) {
            return all;
        }
        Set<String> selectedSet = getRandomSelectedKeys();
        ArrayList selectedList = new ArrayList();
        for (String key : selectedSet) {
            if (all.contains(key)) {
                selectedList.add(key);
            }
        }
        if (!selectedList.isEmpty()) {
            return selectedList;
        }
        // If no selected key appears in all, the full list is returned, so random selection never
        // runs empty.
        return all;  // 勾选项都不在 all 里时，回退
    }
    

    /** 随机轮播勾选的文字，逗号分割 **/
    public final Set getRandomSelectedKeys() {
        String str = prefs.getString("random_selected_keys", null);
        if (str == null) {
            return EmptySet.INSTANCE;
        }
        Iterable parts = StringsKt.split((CharSequence) str, new String[]{","}, false, 0);
        ArrayList<Comparable> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
        for (Object item : parts) {
            trimmed.add(StringsKt.trim((String) item).toString());
        }
        ArrayList<Comparable> nonEmpty = new ArrayList<>();
        for (final Object s : trimmed) {
            if (((String) s).length() > 0) {
                nonEmpty.add((Comparable) s);
            }
        }
        return CollectionsKt.toSet(nonEmpty);
    }
    public final void saveRandomKeys(Set set) {
        // Written with apply, so unlike the sound saves this returns before the write reaches
        // disk.
        prefs.edit().putString("random_selected_keys", CollectionsKt.joinToString(set, ",", "", "", -1, "...", null)).apply();
    }

    public final int getRandomIntervalSec() {
        // Default 20 s, clamped to 5..120.
        return RangesKt.coerceIn(prefs.getInt("random_interval_sec", 20), 5, 120);
    }

}

package util;

import android.content.SharedPreferences;

/**
 * Small shared helpers for the listeners: one-line preference writes and generated labels.
 */
public final class PrefsEditor {
    private PrefsEditor() {
    }

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** For prefix "音效 " and n 3 this gives "音效 3". */
    public static String formatLabel(String prefix, int n) {
        return prefix + n;
    }
}

package lib.common.util.prefs;

import android.content.SharedPreferences;

/**
 * Writes a preferences editor's changes to disk in the background.
 */
public class PrefsUtil {
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}

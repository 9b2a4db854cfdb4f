/*
 * Stores the ad keywords and the time they were last set in the app's default shared preferences.
 * AdmobWrapper reads both to build keyword sets and to decide when to fetch again. Each write
 * commits synchronously and stamps the current time.
 */
package com.zenrelix.lib.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AdsSettingsHolder {
    /**
     * Cached after the first call and built from the application context, so every later call uses
     * the same preferences object whatever context it passes.
     */
    private static SharedPreferences settings = null;
    public static final String AD_KEYWORDS_KEY = "ad_keywords";
    public static final String AD_KEYWORDS_DATE = "ad_keywords_date";

    public static final String DEFAULT_KEYWORDS = "Android application";

    public static SharedPreferences getSettings(Context context) {
        if (settings == null) {
            settings = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());
        }
        return settings;
    }

    public static void setKeywords(Context context, String newKeywords) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences settings = getSettings(context);

            SharedPreferences.Editor editor = settings.edit();
            // A null newKeywords throws here. The catch then skips the whole write, so neither the
            // keywords nor the date change.
            editor.putString(AD_KEYWORDS_KEY, newKeywords.trim());
            editor.putLong(AD_KEYWORDS_DATE, System.currentTimeMillis());
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getKeywords(Context context) {
        if (context == null) {
            // Null contexts and read errors fall back to the default keyword text, so callers
            // never get null here unless null was stored.
            return DEFAULT_KEYWORDS;
        }
        try {
            SharedPreferences settings = getSettings(context);
            return settings.getString(AD_KEYWORDS_KEY, DEFAULT_KEYWORDS);
        } catch (Exception ex) {
            ex.printStackTrace();
            return DEFAULT_KEYWORDS;
        }
    }

    public static long getKeywordsDate(Context context) {
        if (context == null) {
            // Zero means never set. AdmobWrapper treats that as due for an update.
            return 0L;
        }
        try {
            SharedPreferences settings = getSettings(context);
            return settings.getLong(AD_KEYWORDS_DATE, 0L);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0L;
        }
    }

    public static void setKeywordsDate(Context context) {
        // Stamps only the time and leaves the stored keywords as they are.
        if (context == null) {
            return;
        }

        try {
            SharedPreferences settings = getSettings(context);

            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(AD_KEYWORDS_DATE, System.currentTimeMillis());
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

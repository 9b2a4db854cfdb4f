/*
 * Keeps the mediation provider index, keywords and last-update time in a private preferences file
 * of its own, apart from the default preferences. MediationWrapper reads the update time to decide
 * when to refresh, and reads the stored data, which it then checks against its own defaults.
 * Writes go through PrefsUtil.apply. Reads fall back to a provider of -1, null keywords and a date
 * of 0 when the context is null or a read fails.
 */
package com.zenrelix.lib.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import lib.common.util.prefs.PrefsUtil;

public class MediationSettingsHolder {
    private final static String TAG = "MediationSettingsHolder";

    /**
     * Cached in a static field on the first call, so the context passed then decides which Context
     * the file is opened through.
     */
    private static SharedPreferences settings = null;
    private static final String AD_PREFERENCE_NAME = "ad_mediation_preference_store";
    private static final String AD_KEYWORDS_KEY = "ad_keywords";
    private static final String AD_KEYWORDS_DATE = "ad_keywords_date";
    private static final String AD_PROVIDER_KEY = "ad_provider";

    /**
     * Null keywords and provider -1 signal "nothing stored". MediationWrapper replaces them with
     * its own defaults.
     */
    private static final String DEFAULT_KEYWORDS = null;
    private static final int DEFAULT_PROVIDER = -1;


    public static SharedPreferences getSettings(Context context) {
        if (settings == null) {
            settings = context.getSharedPreferences(AD_PREFERENCE_NAME, Context.MODE_PRIVATE);
        }
        return settings;
    }

    /**
     * Writes provider, keywords and a fresh timestamp in one editor, so they are saved together. A
     * null mediationData throws, the exception is logged, and nothing is written.
     */
    public static void setMediationData(Context context, MediationData mediationData) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences settings = getSettings(context);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(AD_KEYWORDS_KEY, mediationData.keywords);
            editor.putInt(AD_PROVIDER_KEY, mediationData.provider);
            editor.putLong(AD_KEYWORDS_DATE, System.currentTimeMillis());
            PrefsUtil.apply(editor);
        } catch (Exception ex) {
            Log.e(TAG, "setKeywords", ex);
        }
    }

    public static void setKeywords(Context context, String newKeywords) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences settings = getSettings(context);
            SharedPreferences.Editor editor = settings.edit();
            // trim() throws on null, so a null newKeywords is logged and no write happens.
            editor.putString(AD_KEYWORDS_KEY, newKeywords.trim());
            editor.putLong(AD_KEYWORDS_DATE, System.currentTimeMillis());
            PrefsUtil.apply(editor);
        } catch (Exception ex) {
            Log.e(TAG, "setKeywords", ex);
        }
    }

    /**
     * Can return null, both as the stored default and on errors.
     */
    public static String getKeywords(Context context) {
        if (context == null) {
            return DEFAULT_KEYWORDS;
        }
        try {
            SharedPreferences settings = getSettings(context);
            return settings.getString(AD_KEYWORDS_KEY, DEFAULT_KEYWORDS);
        } catch (Exception ex) {
            Log.e(TAG, "getKeywords", ex);
            return DEFAULT_KEYWORDS;
        }
    }

    /**
     * Never returns null. A null context or a read error gives a MediationData holding provider -1
     * and null keywords.
     */
    public static MediationData getMediationData(Context context) {
        if (context == null) {
            return new MediationData(DEFAULT_PROVIDER, DEFAULT_KEYWORDS);
        }
        try {
            SharedPreferences settings = getSettings(context);
            String keywords = settings.getString(AD_KEYWORDS_KEY, DEFAULT_KEYWORDS);
            int provider = settings.getInt(AD_PROVIDER_KEY, DEFAULT_PROVIDER);
            return new MediationData(provider, keywords);
        } catch (Exception ex) {
            Log.e(TAG, "getKeywords", ex);
            return new MediationData(DEFAULT_PROVIDER, DEFAULT_KEYWORDS);
        }
    }

    /**
     * Zero means no update has been recorded. MediationWrapper treats that as needing new data.
     */
    public static long getKeywordsDate(Context context) {
        if (context == null) {
            return 0L;
        }
        try {
            SharedPreferences settings = getSettings(context);
            return settings.getLong(AD_KEYWORDS_DATE, 0L);
        } catch (Exception ex) {
            Log.e(TAG, "getKeywordsDate", ex);
            return 0L;
        }
    }

    public static int getProvider(Context context) {
        if (context == null) {
            return DEFAULT_PROVIDER;
        }
        try {
            SharedPreferences settings = getSettings(context);
            return settings.getInt(AD_PROVIDER_KEY, DEFAULT_PROVIDER);
        } catch (Exception ex) {
            Log.e(TAG, "getProvider", ex);
            return DEFAULT_PROVIDER;
        }
    }

    /**
     * Refreshes only the timestamp, which postpones the next refresh without changing the stored
     * provider or keywords.
     */
    public static void setKeywordsDate(Context context) {
        if (context == null) {
            return;
        }

        try {
            SharedPreferences settings = getSettings(context);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(AD_KEYWORDS_DATE, System.currentTimeMillis());
            PrefsUtil.apply(editor);
        } catch (Exception ex) {
            Log.e(TAG, "setKeywordsDate", ex);
        }
    }
}

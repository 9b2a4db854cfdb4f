/*
 * Holds static ad settings and turns stored keywords into a set for ad requests. initAdmobWrapper
 * sets the keyword URL and publisher ID. Until it is called, the ID is null and the URL has its
 * built-in value. getNewKeywords starts AdUpdateService at most once per calendar day, and only
 * when the network is up. Keywords are read through AdsSettingsHolder.
 */
package com.zenrelix.lib.ads;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.zenrelix.lib.util.NetworkUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class AdmobWrapper {
    public static String ADMOB_PUBLISHER_ID;
    public static CharSequence KEYWORD_URL = "http://cms.example/keywords/q/cdw";
    public static final String KEYWORD_URL_BASE = "http://cms.example/keywords/q/";

    public static void initAdmobWrapper(CharSequence appKeyword, String publisherId) {
        KEYWORD_URL = KEYWORD_URL_BASE + appKeyword;
        ADMOB_PUBLISHER_ID = publisherId;
    }

    public static Set<String> getKeywords(Context context) {
        String keywords = AdsSettingsHolder.getKeywords(context);
        // An empty stored string gives null rather than an empty set.
        if (keywords.length() == 0) {
            return null;
        }

        Set<String> kws = new HashSet<String>();

        // Splits on single spaces only and drops empty tokens. The set removes duplicates, so "ads
        // ads music" gives two keywords.
        StringTokenizer st = new StringTokenizer(keywords, " ", false);
        while (st.hasMoreTokens()) {
            String k = st.nextToken();
            k = k.trim();
            if (k.length() == 0) continue;
            kws.add(k);
        }

        if (kws.size() == 0) {
            return null;
        }

        return kws;
    }

    public static void getNewKeywords(Context context) {
        long updateDate = AdsSettingsHolder.getKeywordsDate(context);
        Context appContext = context.getApplicationContext();

        // A stored date of 0, meaning never fetched, is not today, so the first call always asks
        // for an update.
        boolean updateNeeded = !DateUtils.isToday(updateDate);

        if (updateNeeded) {
            if (NetworkUtils.isNetworkOK(appContext)) {
                Intent updateService = new Intent(appContext, AdUpdateService.class);
                appContext.startService(updateService);
            }
        }
    }

}

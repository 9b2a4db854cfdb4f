/*
 * Downloads a JSON document of ad settings on a background thread and stores them in
 * AppPreferences. doInBackground fetches the fixed URL with RestDownloader and, only on HTTP 200,
 * parses the body and passes it to parseData. parseData reads seven integer keys and saves each
 * one whose value lies in 0 to 2. The task returns nothing, so its only effect is the changed
 * preferences.
 */
package com.zenrelix.callrecorder;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import javax.net.ssl.HttpsURLConnection;

public class AdParamsAsyncTask extends AsyncTask<String, String, String> {
    private String URL = "http://static.example/callxad.txt";
    private final String TAG = "CallRecorder";

    public AdParamsAsyncTask() {
    }

    /**
     * Keys are read in a fixed order. A missing or non-integer key makes getInt throw, which ends
     * parsing at that point: settings already saved stay saved and the remaining keys keep their
     * old values. Values outside 0 to 2 are ignored, so a uselp of 3 leaves the stored value
     * unchanged.
     */
    private void parseData(JSONObject jsonObjMain) {
        try {
            int useLP = jsonObjMain.getInt("uselp");
            if (useLP >= 0 && useLP <= 2) {
                Log.i(TAG, "Setting uselp to:" + useLP);
                AppPreferences.getInstance().setInterstitialCloseLpMenu(useLP);
            }
            int useSettings = jsonObjMain.getInt("usesettings");
            if (useSettings >= 0 && useSettings <= 2) {
                Log.i(TAG, "Setting usesettings to:" + useSettings);
                AppPreferences.getInstance().setInterstitialCloseSettings(useSettings);
            }
            int useDetail = jsonObjMain.getInt("usedetail");
            if (useDetail >= 0 && useDetail <= 2) {
                Log.i(TAG, "Setting usedetail to:" + useDetail);
                AppPreferences.getInstance().setInterstitialCloseDetail(useDetail);
            }

            int useExit = jsonObjMain.getInt("useexit");
            if (useExit >= 0 && useExit <= 2) {
                Log.i(TAG, "Setting useExit to:" + useExit);
                AppPreferences.getInstance().setUseExitDialog(useExit);
            }

            int usePlayer = jsonObjMain.getInt("useplayer");
            if (usePlayer >= 0 && usePlayer <= 2) {
                Log.i(TAG, "Setting usePlayer to:" + usePlayer);
                AppPreferences.getInstance().setUsePlayerAd(usePlayer);
            }

            int useBanner = jsonObjMain.getInt("usebanner");
            if (useBanner >= 0 && useBanner <= 2) {
                Log.i(TAG, "Setting usePlayer to:" + useBanner);
                AppPreferences.getInstance().setUseBannerAd(useBanner);
            }

            int useList = jsonObjMain.getInt("uselist");
            if (useList >= 0 && useList <= 2) {
                Log.i(TAG, "Setting uselist to:" + useList);
                AppPreferences.getInstance().setUseListAd(useList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The arguments are unused. Any status other than HTTP 200 is only logged, and a body that is
     * not valid JSON is caught and printed.
     */
    protected String doInBackground(String... args) {
        RestDownloader restDownloader = new RestDownloader();
        RestDownloader.DownloadResponse downloadResponse = restDownloader.urlGet(URL);
        if (downloadResponse.statusCode == HttpsURLConnection.HTTP_OK) {
            try {
                JSONObject r = new JSONObject(downloadResponse.strJson);
                Log.i(TAG, "Received Ad Data:" + downloadResponse.strJson);
                parseData(r);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "Received Ad Data Error");
        }
        return null;
    }
}

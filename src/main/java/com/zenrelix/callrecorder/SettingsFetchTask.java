/*
 * Downloads a JSON settings document in the background and stores seven ad-related integer
 * switches in AppPreferences. Each key is read with getInt, and only values from 0 to 2 are
 * stored; any other value leaves that preference unchanged. A non-200 response only logs an error.
 */
package com.zenrelix.callrecorder;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

/**
 * Fetches settingsUrl (the ad switches file address from AppPreferences) in the background and
 * ignores the urls argument. It always returns null.
 */
public class SettingsFetchTask  extends AsyncTask<String, String, String> {

    /**
     * Read once, when the task object is built, so a later preference change does not affect a
     * task already created.
     */
    private String settingsUrl = AppPreferences.getInstance().getAdSwitchesUrl();

    // Apply the ad settings from the downloaded JSON
    private void applySettings(JSONObject response) {
        // All keys share one try and are read in this order, so a missing or non-integer key
        // throws and leaves every later key unapplied; with no "usedetail", uselp and usesettings
        // are stored but useexit onward are not.
        try {

            int uselp = response.getInt("uselp");
            if (uselp >= 0 && uselp <= 2) {
                Log.i("CallRecorder", "Setting uselp to:" + uselp);
                AppPreferences.getInstance().setInterstitialCloseLpMenu(uselp);
            }

            int usesettings = response.getInt("usesettings");
            if (usesettings >= 0 && usesettings <= 2) {
                Log.i("CallRecorder", "Setting usesettings to:" + usesettings);
                AppPreferences.getInstance().setInterstitialCloseSettings(usesettings);
            }

            int usedetail = response.getInt("usedetail");
            if (usedetail >= 0 && usedetail <= 2) {
                Log.i("CallRecorder", "Setting usedetail to:" + usedetail);
                AppPreferences.getInstance().setInterstitialCloseDetail(usedetail);
            }

            int useexit = response.getInt("useexit");
            if (useexit >= 0 && useexit <= 2) {
                Log.i("CallRecorder", "Setting useExit to:" + useexit);
                AppPreferences.getInstance().setUseExitDialog(useexit);
            }

            int useplayer = response.getInt("useplayer");
            if (useplayer >= 0 && useplayer <= 2) {
                Log.i("CallRecorder", "Setting usePlayer to:" + useplayer);
                AppPreferences.getInstance().setUsePlayerAd(useplayer);
            }

            int usebanner = response.getInt("usebanner");
            if (usebanner >= 0 && usebanner <= 2) {
                Log.i("CallRecorder", "Setting usePlayer to:" + usebanner);
                AppPreferences.getInstance().setUseBannerAd(usebanner);
            }

            int uselist = response.getInt("uselist");
            if (uselist >= 0 && uselist <= 2) {
                Log.i("CallRecorder", "Setting uselist to:" + uselist);
                AppPreferences.getInstance().setUseListAd(uselist);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        JsonDownloader jsonDownloader = new JsonDownloader();

        JsonDownloader.DownloadResult result = jsonDownloader.download(settingsUrl);
        // Only status 200 is parsed; a body that is not valid JSON throws, and the exception is
        // printed and swallowed.
        if (result.statusCode == 200) {
            try {
                JSONObject response = new JSONObject(result.body);
                Log.i("CallRecorder", "Received Ad Data:" + result.body);
                applySettings(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("CallRecorder", "Received Ad Data Error");
        }
        return null;
    }


}

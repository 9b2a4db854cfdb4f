/*
 * Reads the stored Dropbox accounts JSON array from the "dropbox-credentials" preferences. For
 * each account whose userToken starts with "|oa2|", it saves the rest of the token as the app's
 * Dropbox access token; with several such accounts the last one wins.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConvertDropboxToken {
    
    private final String TAG = "CallRecorder";

    public static void go() {


        try
        {
            SharedPreferences prefs = CallRecorderApp.getInstance().getSharedPreferences("dropbox-credentials", 
                    Context.MODE_PRIVATE);
            String accountJson = prefs.getString("accounts", null);
            // Any failure, including a missing "accounts" entry, ends in the catch below; it is
            // reported to Crashlytics and never reaches the caller.
            JSONArray jar = new JSONArray(accountJson);
            for(int i = 0;i < jar.length();i++) {
                JSONObject jo = jar.getJSONObject(i);
                String userToken = jo.getString("userToken");
                // For example, "|oa2|abc" is stored as "abc".
                if(userToken.startsWith("|oa2|")) {
                    // strip first 5 characters
                    String callRecToken = userToken.substring(5);
                    // and store it
                    AppPreferences.getInstance().setDropboxAccessToken(callRecToken);
                    Log.e("CallRecorder","Setting Dropbox TOKEN");
                }
            }
        }
         catch (Exception e)
        {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

}

/*
 * Copies a Dropbox access token from the "dropbox-credentials" preferences into AppPreferences.
 * Each account's userToken that starts with "|oa2|" is stripped of that prefix and saved; tokens
 * without the prefix are skipped, and when several match, the last one wins. Any failure,
 * including a missing "accounts" entry, is reported and ignored.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropboxTokenLoader {

    public static void restoreDropboxToken(Context context) {
        try {
            SharedPreferences credPrefs = context.getSharedPreferences("dropbox-credentials", 0);
            String accounts = credPrefs.getString("accounts", null);
            JSONArray accountArray = new JSONArray(accounts);
            for (int i = 0; i < accountArray.length(); i++) {
                JSONObject obj = accountArray.getJSONObject(i);
                String tok = obj.getString("userToken");
                if (tok.startsWith("|oa2|")) {
                    // For example, "|oa2|abc123" is saved as "abc123".
                    String justTheToken = tok.substring("|oa2|".length());
                    AppPreferences.getInstanceWithContext(context).setDropboxAccessToken(justTheToken);
                    Log.e("CallRecorder", "Setting Dropbox TOKEN");
                }

            }

        } catch (Exception e) {
            CrashReporter.recordException(e);
            e.printStackTrace();
        }
    }
}

/*
 * Fetches a URL with HttpURLConnection and returns its text body with a reduced status code: 200
 * with the body, 204 without one, and 500 for every other response code or any exception.
 */
package com.zenrelix.callrecorder;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonDownloader {
    /**
     * body stays null unless statusCode is 200.
     */
    public class DownloadResult {
        public String body;
        public int statusCode;
    }

    public DownloadResult download(String address) {
        DownloadResult result = new DownloadResult();
        // 500 is the default, so any path that does not set a code reports failure.
        result.statusCode = 500;
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(address);
            urlConnection = (HttpURLConnection) url.openConnection();
            int code = urlConnection.getResponseCode();
            if (code == 200) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so a response of the lines a and b becomes
                    // ab.
                    sb.append(line);
                }
                result.body = sb.toString();
                result.statusCode = 200;
            } else if (code == 204) {
                // No content in response
                result.statusCode = 204;
            } else {
                // Any other status, for example 404, is reported as 500.
                result.statusCode = 500;
            }
        } catch (Exception e) {
            Log.i("", "Json Downloader, System Error" + e);
            CrashReporter.recordException(e);
            result.statusCode = 500;
        } finally {
            // Closes the reader and disconnects on every path, including after an exception.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }
}

/*
 * Performs a blocking HTTP GET and reduces the outcome to a small response object. Only three
 * status codes come out of it: 200 with the body text in strJson, 204 with no body, and 500 for
 * every other response or any exception. The connection is disconnected in every case once it has
 * been opened.
 */
package com.zenrelix.callrecorder;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RestDownloader {
		
	public DownloadResponse urlGet(String url)
	{
		DownloadResponse dr = new DownloadResponse();
		// Starts at 500 so that a failure before any response code is read is reported as a server
		// error.
		dr.statusCode = 500;
	    try {            
	        URL jsonUrl = new URL(url);

	        HttpURLConnection connection = (HttpURLConnection)jsonUrl.openConnection();
	        try {
	        dr.statusCode = connection.getResponseCode();
	        if (dr.statusCode == 200) {
	            InputStream inputStream = new BufferedInputStream(connection.getInputStream());

	            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	            StringBuilder sb = new StringBuilder();
	            
	            String line;
	            try {
	            while ((line = reader.readLine()) != null) {
	                // readLine drops line terminators, so a multi-line body is joined with no
	                // separators between lines.
	                sb.append(line);
	            }
	            } finally {
	                reader.close();
	            }

	            String result = sb.toString();
	            dr.strJson = result;
	            dr.statusCode = 200;
	        } else if (dr.statusCode == 204) {
	        	dr.statusCode = 204;
	        } else {
	        	// Any other code, such as 404 or 301, collapses to 500, and strJson stays null.
	        	dr.statusCode = 500;
	        }
	        } finally {
	            connection.disconnect();
	        }
	    } catch(Exception e) {
	        Log.i("", "Json Downloader, System Error" + e);
	        // Malformed URLs and network or I/O failures land here and are also reported as 500.
	        dr.statusCode = 500;
	    }

	    return dr;
	}
	/**
	 * A non-static inner class, so each instance is tied to an enclosing RestDownloader; urlGet
	 * creates one per call.
	 */
	public class DownloadResponse {
		public String strJson;
		public int statusCode;
	}
}

/*
 * Fetches mediation settings for a named app on the IntentService worker thread and stores them.
 * Callers use runThisService, which acquires a shared partial wake lock and starts the service
 * with the app keyword as an extra. onHandleIntent builds the URL from that keyword and the
 * installed version name, then downloads it. A non-empty HTTP 200 body is parsed into
 * MediationData and saved. The finally block releases the wake lock whatever the outcome, and any
 * failure is only logged, leaving stored data unchanged.
 */
package com.zenrelix.lib.ads;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrelix.callrecorder.RestDownloader;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class MediationUpdateService extends IntentService {

	private static final String TAG = "MediationUpdateService";
	
	private static final Object classLock = MediationUpdateService.class;
	/**
	 * Created lazily on first use and shared by all calls. It is not reference-counted, so a
	 * single release drops it however many acquires came before.
	 */
	private static PowerManager.WakeLock wakeLock;
	
	static void releaseWakeLock()
	{
		synchronized (classLock)
		{
			// The guard skips release when the lock was never created or has already timed out.
			if (wakeLock != null && wakeLock.isHeld())
			{
				wakeLock.release();
			}
		}
	}
	
    /**
     * Holds a wake lock until onHandleIntent has finished, then starts the service for the app
     * keyword.
     */
    static void runThisService(Context context, String appKeyword)
    {
        synchronized (classLock)
        {
            if (wakeLock == null)
            {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                wakeLock.setReferenceCounted(false);
            }
            // The 60-second timeout bounds how long the device stays awake if the worker never
            // reaches its finally block.
            wakeLock.acquire(60 * 1000L);
        }
        Intent intent = new Intent(context, MediationUpdateService.class);
        intent.putExtra("app_keyword_name_key", appKeyword);
        context.startService(intent);
    }

    public MediationUpdateService() {
        super("MediationUpdateService");
    }

    /**
     * Downloads the mediation data for the app named in the intent and stores it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {            
            String appNameRaw = intent.getStringExtra("app_keyword_name_key");  
            // A missing or empty keyword ends the request without a download, and the finally
            // block still releases the wake lock.
            if (appNameRaw == null || appNameRaw.length() == 0)
            {
            	return;
            }
            
            String mediationUrl = getMediationUrl(appNameRaw);
            
            if (mediationUrl != null)
            {
            	RestDownloader.DownloadResponse response = new RestDownloader().urlGet(mediationUrl);
                
                if (response.statusCode == HttpURLConnection.HTTP_OK)
                {
                	String jsonData = response.strJson;
                	if (TextUtils.isEmpty(jsonData) == false)
                	{
                		MediationData mediationData = new MediationData(jsonData);
                		MediationSettingsHolder.setMediationData(getApplicationContext(), mediationData);
                	} 	
                }
            }            
   
        } catch(Exception e)
        {
        	Log.e(TAG, "onHandleIntent", e);
        } finally
        {
        	releaseWakeLock();
        }
        
    }	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	public String getMediationUrl(String appNameRaw)
	{
		try {
			// For example, keyword "My App" with version "2.1" yields the first template, then
			// "My+App", then "&version=", then "2.1", because URLEncoder turns spaces into plus
			// signs.
			String appVersion = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
			
			String encodedAppName = URLEncoder.encode(appNameRaw, "utf-8");
			String encodedAppVersion = URLEncoder.encode(appVersion, "utf-8");			
			
			return mediationUrlTemplate1 + encodedAppName + mediationUrlTemplate2 + encodedAppVersion;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "getMediationURL", e);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getMediationURL", e);
		} catch (Exception e)
		{
			Log.e(TAG, "", e);
		}
		// Null means the URL could not be built, which onHandleIntent treats as nothing to fetch.
		return null;
	}
	
	private static final String mediationUrlTemplate1 = "http://ads.adhost.example/adprovider?appname=";
	private static final String mediationUrlTemplate2 = "&version=";	
	
}

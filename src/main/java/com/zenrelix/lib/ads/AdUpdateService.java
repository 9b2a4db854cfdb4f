/*
 * Downloads ad keyword data on a background thread each time the service is started and, on an
 * HTTP 200 reply, stores the body through AdsSettingsHolder. A static flag guarded by a shared
 * lock keeps at most one download running at a time. run clears that flag and then stops the
 * service.
 */
package com.zenrelix.lib.ads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenrelix.callrecorder.RestDownloader;

import java.net.HttpURLConnection;

// Starts a single worker thread that downloads the ad data, so the caller does not block
public class AdUpdateService extends Service implements Runnable {

	private static Object lock = new Object();
	private static boolean updating = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    @Override
    public void onStart(Intent intent, int startid) {    	    	
    	super.onStart(intent, startid);
    	
    	synchronized (lock)
    	{
	    	// Starts that arrive while a download is in flight are ignored. The flag is static, so
	    	// it spans service instances.
	    	if (!updating)
	    	{
	    		updating = true;
	    		new Thread(this).start();
	    	}    		
    	}
    }

    @Override
    public void run() {
        try{
        	RestDownloader.DownloadResponse response = new RestDownloader().urlGet(AdmobWrapper.KEYWORD_URL.toString());
            
        	if (response.statusCode == HttpURLConnection.HTTP_OK)
            {
            	String jsonData = response.strJson;
            	AdsSettingsHolder.setKeywords(this, jsonData);
            }               
   
        } catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        // The flag is cleared even when the download throws, because the catch above swallows
        // every exception, so a later start can try again.
        synchronized (lock)
        {
        	updating = false;
        }
        stopSelf();
    }
	
}

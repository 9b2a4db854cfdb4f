/*
 * Holds one native ad for the player screen as a single shared instance. loadAd asks AdLoader for
 * either an app-install or a content ad. Whichever listener fires stores the ad, sets adLoaded and
 * sends a local PLAYER_AD_LOADED broadcast, so screens can then read the ad through the getters.
 * On failure the held ads are destroyed and one retry is made, with loadingFromError stopping a
 * second retry. resetAd releases both ads and hides them from the getters.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Loads and holds the native ad shown in the Player.
 */

public class GoogleNativePlayerAd 
{
	private static final String ADMOB_FULL_NATIVE_PLAYER_AD = "ca-app-pub-0000000000000000/1111111111";
	private static final String GOOGLE_ONLY_PLAYER_AD = "ca-app-pub-0000000000000000/2222222222";

	/**
	 * Created on the first getInstance call and kept in this static field from then on.
	 */
	private static GoogleNativePlayerAd instance = null;
	private NativeAppInstallAd nativeAppInstallAd = null;
	private NativeContentAd nativeContentAd = null;
	static final String TAG = "GoogleNativeExitAd";
	private boolean adLoaded = false;
	/**
	 * True while a retry after a failed load is running; the failure handler reads it so a failed
	 * retry does not start another.
	 */
	private boolean loadingFromError = false;
	
    private GoogleNativePlayerAd() {
    }
    
    public static GoogleNativePlayerAd getInstance() {
    	if ( instance == null ) {
    		instance = new GoogleNativePlayerAd();
    	}
        return instance;
    }
    
    private void sendBroadcast() {
    	
    	Log.d("robotNativeAds", "Sending Broadcast Player Ad Loaded");
    	Intent intent = new Intent(Consts.PLAYER_AD_LOADED);
    	// Uses the application instance as context, so the broadcast does not depend on the
    	// context passed to loadAd.
    	LocalBroadcastManager.getInstance(CallRecorderApp.getInstance()).sendBroadcast(intent);
    }
    
    /**
     * Returns only the app-install ad: after a content ad loads, adLoaded is true but this field
     * is still null, so callers should try both getters.
     */
    public NativeAppInstallAd getNativeAppInstallAd() {

        if ( adLoaded ) {
            return nativeAppInstallAd;
        }
        return null;
    }

    public NativeContentAd getNativeContentAd() {

        if ( adLoaded ) {
            return nativeContentAd;
        }
        return null;
    }
    
    public boolean isAdLoaded() {
    	return adLoaded;
    }
    
    public void loadAd(Context context, boolean fromError) {
    	
    	AdLoader.Builder builder = new AdLoader.Builder(context, "=");
    	// Kept in a field because the failure listener below runs later, after loadAd has
    	// returned.
    	loadingFromError = fromError;
    	builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
    	    @Override
    	    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
    	    	Log.d(TAG, "App install ad loaded");
    	    	nativeAppInstallAd = ad;
    	    	adLoaded = true;
    	    	sendBroadcast();
    	    }

    	});

    	AdLoader adLoader = builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
    	    @Override
    	    public void onContentAdLoaded(NativeContentAd ad) {
    	    	Log.d(TAG, "Content ad loaded");

    	    	nativeContentAd = ad;
    	    	adLoaded = true;
    	    	sendBroadcast();
    	    }

    	}).withAdListener(new AdListener() {
    	    @Override
    	    public void onAdFailedToLoad(int errorCode) {
    	    	Log.d(TAG, "Failed to load ad");
    	    	// Example: loadAd(ctx, false) fails, so the ads are reset and loadAd(app, true)
    	    	// runs; if that fails too, the ads are reset again and no retry follows.
    	    	resetAd();
				if ( !loadingFromError ) {
					loadAd(CallRecorderApp.getInstance(), true);
				}
    	    }
    	}).withNativeAdOptions(new NativeAdOptions.Builder().setAdChoicesPlacement(2).build()).build();

    	AdRequest adRequest;
    	adRequest = new AdRequest.Builder()
    			.addTestDevice("7851814F7579A51F91737DC41A53B6DE")
    			.addTestDevice("EAFA3F85EE8AB795FCE5222222744F4E")
    			.addTestDevice("A43A36FA144C81C0E6E7D339A771D04E")
    			.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
    			.build();

		// The request runs asynchronously; its result arrives only through the listeners
		// registered above.
		adLoader.loadAd(adRequest);
    }
    
    /**
     * Each field is null-checked before destroy, so this can be called when nothing is loaded;
     * adLoaded is cleared first so the getters return null at once.
     */
    public void resetAd() {
    	adLoaded = false;
        if (nativeAppInstallAd != null) {
        	nativeAppInstallAd.destroy();
        	nativeAppInstallAd = null;
        }
        if (nativeContentAd != null) {
        	nativeContentAd.destroy();
        	nativeContentAd = null;
        }
    }
}

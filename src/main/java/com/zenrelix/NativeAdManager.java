/*
 * Lazily creates one shared manager that keeps one native ad loader per placement id. Callers
 * start loading with loadAds, then use adsLoaded and getNextAd, which find the loader through one
 * linear lookup and give false or null until loadAds has run for that id.
 */
package com.zenrelix;

import android.content.Context;

import com.facebook.ads.NativeAd;
import com.zenrelix.callrecorder.FacebookNativeAds;

import java.util.ArrayList;

public class NativeAdManager {
    private static NativeAdManager nam = null;
    /**
     * Created together with the singleton, so every instance method sees a non-null list.
     */
    private static ArrayList<FacebookNativeAds> adList;

    public static NativeAdManager getInstance(){
        if(nam == null){
            nam = new NativeAdManager();
            adList = new ArrayList<FacebookNativeAds>();
        }

        return nam;
    }

    public void loadAds(Context context, String placementId, int numberOfAdsToLoad) {
        FacebookNativeAds ad = getAds(placementId);
        // A repeat call for a registered placement does nothing, even with a different count.
        if(ad == null){
            FacebookNativeAds adNew = new FacebookNativeAds();
            adNew.loadAds(context, placementId, numberOfAdsToLoad);
            adList.add(adNew);
        }
    }

    public boolean adsLoaded(String placementId){

        boolean ret = false;

        FacebookNativeAds ad = getAds(placementId);
        if(ad != null){
            ret = ad.adsReady();
        }

        return ret;
    }

    public NativeAd getNextAd(String placementId)
    {
        NativeAd ad = null;

        FacebookNativeAds adObject = getAds(placementId);
        if(adObject != null){
            ad = adObject.getNextAd();
        }

        return ad;
    }
    
    /**
     * Returns the first loader whose placement id matches by content; any exception during the
     * scan is printed and null returned.
     */
    private FacebookNativeAds getAds(String placementId){
        FacebookNativeAds match = null;

        try {
            for(int i=0; i < adList.size(); i++){
                FacebookNativeAds ad = adList.get(i);
                if(ad != null && ad.placementId.contentEquals(placementId)){
                    match = ad;
                    break;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return match;
    }
}

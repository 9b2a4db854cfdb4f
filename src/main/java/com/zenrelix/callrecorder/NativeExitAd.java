/*
 * Loads one native ad through the Google Mobile Ads AdLoader and later displays it inside a
 * caller-supplied container. loadAd returns early for premium users or before the install delay
 * has passed. When a load succeeds, the forNativeAd callback reaches onAdLoaded, which stores the
 * ad and sets the loaded flag. showAd inflates the google_exit_ad layout, fills it through
 * populateAdView, and replaces the container's children, but only when an ad is stored. destroyAd
 * clears both the ad and the flag. Exceptions are logged and sent to CrashReporter.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import shared.lib.debug.config.DebugConfig;

public class NativeExitAd {
    private static NativeExitAd instance;
    /**
     * True after a successful load until destroyAd runs. showAd checks nativeAd itself, not this
     * flag.
     */
    private boolean adLoaded = false;
    private NativeAd nativeAd = null;

    private NativeExitAd() {

    }

    public static NativeExitAd getInstance() {
        if(instance == null) {
            instance = new NativeExitAd();
        }

        return instance;
    }

    /**
     * Runs from the AdLoader callback and overwrites any ad reference stored earlier.
     */
    private void onAdLoaded(NativeAd newad) {
        if(DebugConfig.logEnabled)
        Log.d("GoogleNativeExitAd", "Ad loaded");
        adLoaded = true;
        this.nativeAd = newad;
    }

    /**
     * Registers each asset view by its layout id, then fills headline and media. A missing body or
     * call-to-action is made INVISIBLE, which keeps its layout space; a missing icon is set GONE,
     * which removes its space. If a view in the layout is not of the cast type, the exception is
     * caught and the view is left partly filled.
     */
    private void populateAdView(Context context, NativeAd nativeAd1, NativeAdView adView) {
        try {
            adView.setMediaView((MediaView) adView.findViewById(R.id.media));
            adView.setHeadlineView(adView.findViewById(R.id.title));
            adView.setBodyView(adView.findViewById(R.id.description));
            adView.setCallToActionView(adView.findViewById(R.id.calltoaction));
            adView.setIconView(adView.findViewById(R.id.icon));

            ((TextView) adView.getHeadlineView())
                    .setText(nativeAd1.getHeadline());
            adView.getMediaView().setMediaContent(nativeAd1.getMediaContent());

            if (nativeAd1.getBody() == null) {
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView())
                        .setText(nativeAd1.getBody());
            }

            if (nativeAd1.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((TextView) adView.getCallToActionView())
                        .setText(nativeAd1.getCallToAction());
            }

            if (nativeAd1.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {

                ((ImageView) adView.getIconView())
                        .setImageDrawable(null);
                    // The drawable was cleared just above, so an icon without a URI leaves an
                    // empty image that is still made visible below.
                    Uri iconUri = nativeAd1.getIcon().getUri();
                    if(iconUri != null) {
                        // DiskCacheStrategy.NONE keeps the icon out of Glide's disk cache.
                        Glide.with(context).load(iconUri).apply(
                                new RequestOptions().diskCacheStrategy(
                                        DiskCacheStrategy.NONE))
                                .into(((ImageView) adView.getIconView()));
                    }

                adView.getIconView().setVisibility(View.VISIBLE);
            }

            // Binding comes after every asset view is registered and filled, so the ad is attached
            // to the finished view.
            adView.setNativeAd(nativeAd1);
        } catch (Exception ex) {
            Log.e("GoogleNativeExitAd", "populateAdView err", ex);
            CrashReporter.recordException(ex);
        }
    }

    boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * Each call that passes both checks starts a new request, and a success replaces the stored
     * ad. A failure leaves the previously stored ad and flag unchanged.
     */
    void loadAd(final Context context) {
        try {
            AppPreferences appSettings = AppPreferences.getInstance();
            if(appSettings.isPremium()) {
                return;
            }

            if (!InterstitialController.isInstallDelayPassed(context)) {
                return;
            }

            AdLoader.Builder builder = new AdLoader.Builder(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            builder.forNativeAd(newAd -> onAdLoaded(newAd));

            // Video ads start muted.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);

            // The failure callback only logs, and only when debug logging is enabled.
            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    if(DebugConfig.logEnabled)
                    Log.d("GoogleNativeExitAd", "Failed to load ad: " + adError.toString());
                }
            }).build();

            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (Exception ex) {
            Log.e("GoogleNativeExitAd", "load native ad", ex);
            CrashReporter.recordException(ex);
        }
    }

    void showAd(
            final Context context,
            final LayoutInflater inflater,
            final RelativeLayout container) {

        if(nativeAd != null) {
            if(DebugConfig.logEnabled)
            Log.d("GoogleNativeExitAd", "NativeAd");
            // Inflating with attachToRoot false lets the view be filled before it is added.
            // removeAllViews then drops whatever the container held before, including an earlier
            // ad.
            NativeAdView adView = (NativeAdView) inflater
                    .inflate(R.layout.google_exit_ad, container, false);

            populateAdView(context, nativeAd, adView);
            container.removeAllViews();
            container.addView(adView);
        }
    }

    /**
     * Releases the ad. loadAd must run again before showAd can show anything.
     */
    void destroyAd() {
        // The flag is reset even when no ad is stored.
        adLoaded = false;
        if(nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

}

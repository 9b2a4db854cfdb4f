/*
 * Wraps a loaded NativeAd together with a public integer adIndex.
 */
package com.zenrelix.callrecorder;

import com.google.android.gms.ads.nativead.NativeAd;

public class NativeAdHolder {
    NativeAdHolder (NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
    NativeAd nativeAd;
    public int adIndex;
}

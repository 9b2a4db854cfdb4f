// Stand-in for Google Mobile Ads (play-services-ads, not served): older native ad format base.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract void destroy();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}

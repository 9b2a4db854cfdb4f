// Stand-in for Google Mobile Ads (play-services-ads, not served): media of a native ad.
package com.google.android.gms.ads;

public interface MediaContent {
}

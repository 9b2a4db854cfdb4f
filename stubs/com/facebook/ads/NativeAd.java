// Stand-in for Meta Audience Network (com.facebook.ads, not served): a native ad (type only;
// the app's own files hold it in fields and call none of its members).
package com.facebook.ads;

import android.content.Context;

public class NativeAd {
    private final String placementId;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}

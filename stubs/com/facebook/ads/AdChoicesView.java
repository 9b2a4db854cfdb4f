// Stand-in for Meta Audience Network (com.facebook.ads, not served): the AdChoices badge view
// (type only).
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdChoicesView extends LinearLayout {
    public AdChoicesView(Context context, NativeAd nativeAd) {
        super(context);
    }
}

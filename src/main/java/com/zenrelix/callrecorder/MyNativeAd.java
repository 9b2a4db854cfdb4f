/*
 * Groups, with no behaviour of its own, a NativeAd with the views that display it, an AdChoices
 * view and its holder, a registered flag, an int index and a View.
 */
package com.zenrelix.callrecorder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

public class MyNativeAd {
    NativeAd fbNativeAd;
    ImageView adIcon;
    TextView adTitle;
    TextView adSubtitle;
    RelativeLayout adHolder;
    FrameLayout adChoicesHolder;
    AdChoicesView adChoicesView;
    boolean registered = false;

    int index;
    View convertView;
}

/*
 * Plain holder that groups a Facebook NativeAd with the views that show it, its index and a
 * registered flag. It has no methods, and its package-private fields are read and written directly
 * by code in the same package.
 */
package com.zenrelix.callrecorder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

public class MyFbNativeAd {
    View convertView;
    NativeAd fbNativeAd;
    RelativeLayout adHolder;
    TextView adTitle;
    TextView adSubtitle;
    ImageView adIcon;
    int index;
    /**
     * Starts false for each new holder.
     */
    boolean registered = false;
    FrameLayout adChoicesHolder;
    AdChoicesView adChoicesView;

    public MyFbNativeAd() {
    }

}

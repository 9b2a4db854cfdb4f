/*
 * Groups the views of one native ad layout in package-private fields: headline, body, icon and
 * MediaView, with their containers.
 */
package com.zenrelix.callrecorder;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;

public class NativeAdViews {
    TextView headline;
    MediaView media;
    TextView body;
    ImageView icon;
    LinearLayout container;
    FrameLayout mediaContainer;
}

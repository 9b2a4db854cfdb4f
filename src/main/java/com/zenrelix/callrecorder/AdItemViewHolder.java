/*
 * Holds the views of one ad row, including icon, texts and call-to-action holders, plus its int
 * position.
 */
package com.zenrelix.callrecorder;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdItemViewHolder {
    RelativeLayout adHolder;
    TextView adTitle;
    TextView adSubtitle;
    TextView adCtaText;
    ImageView adIcon;
    FrameLayout adChoicesHolder;
    FrameLayout adDelimiter;
    FrameLayout adCtaHolder;
    int position;
}

/*
 * Keeps references to the views of one list row in package-private fields: its layouts, text and
 * image views and a menu button, plus the row's position. The code filling the row sets and reads
 * these fields directly.
 */
package com.zenrelix.callrecorder;

import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RowViewHolder {
    RelativeLayout rowLayout;
    RelativeLayout headerLayout;
    FrameLayout container;
    TextView text1;
    TextView text2;
    TextView text3;
    TextView text4;
    TextView subtitle;
    TextView label1;
    TextView label2;
    TextView caption;
    ImageView icon1;
    ImageView icon2;
    ImageView icon3;
    ImageView icon4;
    ImageButton menuButton;
    int position;
}

/*
 * Plain container for the views of one recording list row, with fields for both the day-header
 * layout and the call-row layout, plus the row's id and position. It has no behaviour of its own,
 * and its package-private fields can be set only from within com.zenrelix.callrecorder.
 */
package com.zenrelix.callrecorder;

import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RecItemViewHolder {

	TextView dayHeadeTitle;
	TextView dayHeadeDesc;
	TextView call_duration;
    TextView phone_number;
    TextView user_name;
	TextView call_date;
	TextView firstLetter;
	TextView secondLetter;
	ImageView call_type;
	ImageView cloud;
	ImageView noteImageView;
	ImageView AvatarImage;
	ImageButton dotsButton;
	RelativeLayout callRowHolder;
	RelativeLayout callHeaderHolder;
	RelativeLayout checkHolder;
	RelativeLayout joke_row_back;
	FrameLayout delimiter;
	int id;
	int position;
}

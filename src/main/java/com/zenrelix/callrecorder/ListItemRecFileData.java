/*
 * Plain holder for one row of the recordings list. It carries the file's identity and location,
 * call details, display strings and day-header flags, plus references to the row's check-mark
 * views used while rows are multi-selected.
 */
package com.zenrelix.callrecorder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

public class ListItemRecFileData {
	int position;
	String filename;
 	String name;
	String Phone;
	String duration;
	String date;
	int size;
	String type;
	String user_id;
	String durationstring; // string representation of the duration in minutes and seconds
	String folder;
	String destfolder;
	File file;
	String headertitle;
	boolean isheader;
	String format;
	String timestamp;
	String note;
	// check mark fields
	public RelativeLayout checkHolder;
	public ImageView checkMark;
	View viewHolder;
	
	int sync_status;
	boolean favorite;
}

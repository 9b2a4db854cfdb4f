/*
 * Builds the list of storage directories and keeps the saved storage choice valid against it. The
 * list always starts with the primary external storage path. When external storage is allowed in
 * the app preferences, the list adds mount points from /proc/mounts whose options contain both
 * dirsync and fmask. checkFormissingSDCard treats the saved PREF_SELECT_SD_CARD value as an index
 * into that list and resets it when it falls out of range.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import lib.common.util.prefs.PrefsUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SDCardUtil {
	private static String TAG = "CallRecorder";

	public static int checkFormissingSDCard() {
		int selected = 0;
		Context ctx = CallRecorderApp.getInstance();
		ArrayList<String> mDirs = new ArrayList<String>(); // Online SD card directories
		ArrayList<String> dirsfull = new ArrayList<String>();
		SDCardUtil.getMountPointsAndOnlineSDCardDirectories(dirsfull, mDirs);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		selected = prefs.getInt("PREF_SELECT_SD_CARD", 0);
		int itemscount = mDirs.size();
		// With three listed directories, indices 0 to 2 are valid; a stored 3 means the card it
		// pointed to no longer appears, so the selection falls back to 0.
		if (selected >= itemscount) {
			Log.d(TAG, "Looks like the SD card has been removed. Selected item:" + selected + " Total Items: " + itemscount);  
	    	selected = 0;
			SharedPreferences.Editor editor = prefs.edit(); 	
			editor.putInt("PREF_SELECT_SD_CARD", selected);
			PrefsUtil.apply(editor);	    	 

			// Index 0 is always the primary external storage path, so the saved location is reset
			// to match the reset index.
			String selection = Environment.getExternalStorageDirectory().getPath();
			AppPreferences.getInstance().setStorageLocation(selection, selected);    	 		    		
		}
		return selected;
	}
	
	/**
	 * Clears both lists before filling them; dirsfull is never filled here. Returns false only if
	 * reading the mount table throws, and dirs may already hold the primary path in that case.
	 */
	public static boolean getMountPointsAndOnlineSDCardDirectories(ArrayList<String> dirsfull, ArrayList<String> dirs) {
		boolean result = false;
		
		dirsfull.clear();
		dirs.clear();
		try {
			FileInputStream fstream = new FileInputStream("//proc/mounts");
			DataInputStream in = new DataInputStream (fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			
			String path = Environment.getExternalStorageDirectory().getPath();
			// The primary path is added before the mount table is read, so it is present even on
			// the early return below.
			dirs.add(path);		
			if (!AppPreferences.getInstance().getAllowExternalStorage()) {
				in.close();
				return true; 
			}
			
			String line;
			while ((line = br.readLine()) != null) {
				
				// Each /proc/mounts line is whitespace-separated as device, mount point, type and
				// options, so items[1] is the mount point. Requiring dirsync and fmask keeps only
				// mounts carrying those options, which FAT-type filesystems use.
				if (line.toLowerCase().contains("dirsync")
						&& line.toLowerCase().contains("fmask")) {
					String[] items = line.split("\\s+");
					
					// Avoid duplicate paths
					if (!path.contentEquals(items[1])) {
						dirs.add(items[1]);
					}
				}
			}
			in.close();

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return result;
	}

	
}

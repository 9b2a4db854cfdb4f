/*
 * Holds two shared lists of recording-file items, returned by index 0 or 1, with null for any
 * other index. One lazily created instance backs every caller, so all callers see the same lists.
 */
package com.zenrelix.callrecorder;

import java.util.ArrayList;

public class MultiSelectList  {
	private static MultiSelectList instance;
	private static String TAG = "Vault";
	private ArrayList<ListItemRecFileData> firstList = new ArrayList<ListItemRecFileData>();
	private ArrayList<ListItemRecFileData> secondList = new ArrayList<ListItemRecFileData>();

	/**
	 * The first call creates the instance, and later calls return it.
	 */
	public static MultiSelectList getinstance() {
		if (instance == null) {

			instance = new MultiSelectList();

		}

		return instance;
	}

    public ArrayList<ListItemRecFileData> getList(int index) {

    	if (index == 0) 
    		return firstList;
    	else if (index == 1) 
    		return secondList;
    	else 
    		return null;
    }
}

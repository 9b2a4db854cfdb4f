/*
 * Holds two process-wide row lists in a lazily created singleton. getList returns list 0 or 1 by
 * fileType and null for any other value; the lists are returned directly, so every caller shares
 * the same instances.
 */
package com.zenrelix.callrecorder;

import java.util.ArrayList;

public class ItemListStore {
    private static ItemListStore instance;
    private ArrayList<RowInfo> primaryList = new ArrayList<RowInfo>();
    private ArrayList<RowInfo> secondaryList = new ArrayList<RowInfo>();

    public static ItemListStore getInstance() {
        if(instance == null){
            instance = new ItemListStore();
        }
        return instance;
    }

    public ArrayList<RowInfo> getList(int fileType){
        if(fileType == 0) {
            return primaryList;
        }
        else if(fileType == 1) {
            return secondaryList;
        }
        return null;
    }
}

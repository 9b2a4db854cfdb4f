/*
 * Holds two process-wide recording lists, each with a timestamp and a dirty flag, chosen by group:
 * 0 means all calls and any other value means favorites. Each list is created on its first request
 * and the same instance is returned afterwards, so every caller shares and changes it.
 */
package com.zenrelix.callrecorder;

import java.util.ArrayList;

public class FileListData {
    
    private static ArrayList<RecFileData> AllCallsList;
    private static ArrayList<RecFileData> FavoritesList;
    
    
    private static long allCallsTimestamp;
    private static long favoritesTimestamp;
    
    private static boolean favoritesDirty;
    private static boolean allCallsDirty;
    
    
    public static ArrayList<RecFileData> getInstance(int group) {
        if(group == 0) {
            if(AllCallsList == null) {
                AllCallsList = new ArrayList<RecFileData>();
            }
            return AllCallsList;
        } else {
            if(FavoritesList == null) {
                FavoritesList = new ArrayList<RecFileData>();
            }
            return FavoritesList;
        }
        
    }
    
    public static long getLastTimestamp(int group) {
        if(group == 0) {
            return allCallsTimestamp;
        } else {
            return favoritesTimestamp;
        }
    }
    
    /**
     * The setters act only for groups 0 and 1, while the getters treat every non-zero group as
     * favorites, so group 2 reads the favorites state but its writes change nothing.
     */
    public static void setLastTimestamp(int group, long ts) {
        if(group == 0) {
            allCallsTimestamp = ts;
        } else if(group == 1) {
            favoritesTimestamp = ts;
        }
    }
    
    public static boolean getdataDirty(int group) {
        if(group == 0) {
            return allCallsDirty;
        } else {
            return favoritesDirty;
        }
        
    }
    
    public static void setdataDirty(int group, boolean value) {
        if(group == 0) {
            allCallsDirty = value;
        } else if(group == 1) {
            favoritesDirty = value;
        }
    }

}

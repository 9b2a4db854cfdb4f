/*
 * Process-wide static store holding two independent sets of a recording list, a long value and a
 * flag, chosen by an int mode. Lists are created lazily and the same instance is returned each
 * time, so every caller shares and changes one list. Nothing here is synchronized.
 */
package com.zenrelix.callrecorder;

import java.util.ArrayList;

public class RecordingState {

    /**
     * Null until the first getRecordings(0) call.
     */
    private static ArrayList<CallRecord> recordingLists;
    private static long timeValue;
    private static ArrayList<CallRecord> recordingListsAlt;
    private static long timeValueAlt;
    private static boolean enabledFlag;
    private static boolean enabledFlagAlt;

    public RecordingState() {
    }

    /**
     * Mode 0 selects the primary set, and any other value selects the alternate set in the
     * getters. The setters act only on 0 or 1, so setTimeValue(2, x) does nothing, while
     * getTimeValue(2) returns the alternate value.
     */
    public static ArrayList<CallRecord> getRecordings(int mode) {
        if(mode == 0) {
            if (recordingLists == null) {
                recordingLists = new ArrayList<>();
            }
            return recordingLists;
        }
        else {
            if (recordingListsAlt == null) {
                recordingListsAlt = new ArrayList<>();
            }
            return recordingListsAlt;
        }
    }

    public static long getTimeValue(int mode) {
        if(mode == 0) {
            return timeValue;
        }
        else {
            return timeValueAlt;
        }
    }

    public static boolean getFlag(int mode) {
        if(mode == 0) {
            return enabledFlag;
        }
        else {
            return enabledFlagAlt;
        }
    }

    public static void setTimeValue(int mode, long value) {
        if(mode == 0) {
            timeValue = value;
        }
        else if(mode == 1) {
            timeValueAlt = value;
        }
    }

    public static void setFlag(int mode, boolean value) {
        if(mode == 0) {
            enabledFlag = value;
        }
        else if(mode == 1) {
            enabledFlagAlt = value;
        }
    }
}

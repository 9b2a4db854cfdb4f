/*
 * Scans the recording directory for mp3 and wav files, builds a CallRecord for each from its file
 * name or file metadata, and, when the memory-limit preference is on, deletes recordings over a
 * count, total-size or age limit. enforceLimits drives the process: it reads the preferences,
 * lists the files newest first by modification time, parses each into the shared recordings list,
 * then calls one delete method. Each delete method relies on that newest-first order.
 * listFilesSorted gives a separate ordering by the recorded time taken from the file name or from
 * CallDataStore.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class RecordingManager {
    private static String logTag = "CallRecorder";
    /**
     * Rebuilt on each enforceLimits call in newest-first order; the delete methods index into it.
     */
    private ArrayList<CallRecord> recordings;
    private Context context;
    private String directory;
    boolean limitMemory = false;
    private int limitType = 1;
    /**
     * Index into whichever limit array matches limitType; each array has six entries, so a value
     * outside 0..5 makes the delete methods do nothing.
     */
    private int limitOption = 0;
    /**
     * Number of newest recordings kept; option 2, the default for this type, keeps 100.
     */
    int[] countLimits = {10, 50, 100, 200, 500, 1000};
    /**
     * Total size limits in bytes, from 5 MiB (5,242,880 bytes) at option 0 to 500 MiB at option 5.
     */
    long[] sizeLimits = {5 * 1024 * 1024, 10 * 1024 * 1024, 50 * 1024 * 1024, 100 * 1024 * 1024, 200 *
            1024 * 1024, 500 * 1024 * 1024};
    /**
     * Maximum age in whole days; option 0 keeps files up to 7 days old.
     */
    int[] ageLimits = {7, 14, 30, 60, 90, 180};
    FileOperations deleter;

    public RecordingManager(String callRecDirectory, Context context, int sortOption) {
        this.directory = callRecDirectory;
        this.context = context;
        deleter = new FileOperations(context);
    }

    private void deleteByAge(String firstFileDate, int len) {
        if (limitOption < 0 || limitOption > 5) {
            return;
        }
        try {
            int maxAge = ageLimits[limitOption];
            // A record more than maxAge days old is deleted; with option 0, an 8-day-old file goes
            // and a 7-day-old one stays. An exception, such as a non-numeric date, ends the whole
            // loop because the catch sits outside it.
            for (int i = 0; i < len; i++) {
                CallRecord entry = recordings.get(i);
                if (entry != null) {
                    long age = daysSince(entry.date);
                    if (age > maxAge) {
                        deleter.deleteFile(entry.file);
                    } else {
                        int size = entry.priority;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "", e);
        }
    }

    private void deleteByCount(int len) {
        try {
            if (limitOption < 0 || limitOption > 5) {
                return;
            }
            int maxFileCount = countLimits[limitOption];
            // Because recordings is newest first, indices from maxFileCount up are the oldest
            // files; with a limit of 100 and 130 files, indices 100 to 129 (30 files) are deleted.
            if (len <= maxFileCount) {
                return;
            }
            for (int i = maxFileCount; i < len; i++) {
                CallRecord entry = recordings.get(i);
                if (entry != null) {
                    deleter.deleteFile(entry.file);
                }

            }

            for (int i = 0; i < maxFileCount; i++) {

                CallRecord entry = recordings.get(i);
                if (entry != null) {

                    int size = entry.priority;

                }


            }
        } catch (Exception e) {
            Log.e(logTag, "", e);
        }

    }

    /**
     * size is the total byte count, already capped at Integer.MAX_VALUE by enforceLimits.
     */
    private void deleteBySize(int size, int len) {
        if (limitOption < 0 || limitOption > 5) {
            return;
        }
        try {
            long maxFileSize = sizeLimits[limitOption];
            // A total within the limit deletes nothing.
            if (size <= maxFileSize) {
                return;
            }

            long fileSum = 0;
            // Sizes add up from the newest file, and every file met after the running sum exceeds
            // the limit is deleted. The check runs before adding, so the file that crosses the
            // limit is kept: with a 5 MiB limit and files of 3, 3 and 1 MiB, the sum reaches 6 MiB
            // after the second file and the third is deleted.
            for (int i = 0; i < len; i++) {
                CallRecord entry = recordings.get(i);
                if (entry != null) {
                    if (fileSum > maxFileSize) {
                        deleter.deleteFile(entry.file);
                    } else {
                        fileSum += entry.priority;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "", e);
        }
    }

    // Limit type: 1 = file count, 2 = total size, 3 = age in days
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        limitMemory = prefs.getBoolean("USE_MEMORY_LIMIT", false);
        limitType = prefs.getInt("MEMORY_LIMIT_TYPE", 1);
        // A limitType other than 1 to 3 leaves limitOption at its previous value.
        if (limitType == 1) {
            limitOption = prefs.getInt("FILE_NUMBER_LIMIT_OPTION", 2);
        } else if (limitType == 2) {
            limitOption = prefs.getInt("FILE_SIZE_LIMIT_OPTION", 0);
        } else if (limitType == 3) {
            limitOption = prefs.getInt("FILE_DATE_LIMIT_OPTION", 0);
        }
    }

    /**
     * date must be epoch milliseconds as text, or Long.parseLong throws NumberFormatException.
     */
    private long daysSince(String date) {
        long time = Long.parseLong(date);
        long nowMillis = System.currentTimeMillis();

        Date newer = new Date(nowMillis);
        Date older = new Date(time);
        // Counts UTC day boundaries crossed, not 24-hour spans: 23:00 one UTC day to 01:00 the
        // next gives 1.
        long days = (newer.getTime() / (86400000L)) - (older.getTime
                () / (86400000L));

        return days;
    }

    /**
     * Fallback record built from file metadata: the size in bytes, cast to int, goes into priority
     * and the last-modified millis into date.
     */
    private CallRecord fileInfo(File file) {
        CallRecord callInfo = new CallRecord();
        String filename = file.getName();
        String path = file.getAbsolutePath();

        callInfo.file = file;
        callInfo.subtitle = filename;
        callInfo.priority = (int) file.length();
        callInfo.name = filename;
        callInfo.location = "0";
        callInfo.state = "0";
        callInfo.tag = "";
        callInfo.date = file.lastModified() + "";

        // For a "CALLX_" name that splits on "_" into exactly four parts, the last part minus its
        // final four characters, with each 'p' turned into '+', becomes the name:
        // "CALLX_a_b_p123.mp3" gives "+123".
        if (filename.startsWith("CALLX_", 0)) {
            String[] strings = filename.split("\\_");
            if (strings.length == 4) {
                String name = strings[3];
                int index = name.length() - 4;
                String someName = name.substring(0, index);
                someName = someName.replace("p", "+");
                callInfo.name = someName;
            }
        }

        return callInfo;
    }


    /**
     * Reads fields from a "CALLX_" name split on "--" into exactly six parts; any other name, or
     * any exception, falls back to fileInfo and drops fields already set.
     */
    public CallRecord parseFileInfo(String filename, File file) {
        CallRecord callInfo = new CallRecord();
        try {

            callInfo.active = false;
            if (filename.startsWith("CALLX_", 0)) {
                filename = filename.substring(6);
                String[] strings = filename.split("\\--");
                // After the prefix is removed, "p12--555--1000--loc--2--t.mp3" gives name "+12",
                // number "555", date "1000", location "loc", count 2 and tag "t.mp3", so the tag
                // keeps the extension.
                if (strings.length == 6) {
                    String name = strings[0];
                    name = name.replace('p', '+');
                    callInfo.name = name;
                    callInfo.number = strings[1];
                    callInfo.date = strings[2];
                    callInfo.note = file.getAbsolutePath();
                    callInfo.location = strings[3];
                    callInfo.subtitle = file.getName();
                    callInfo.priority = (int) file.length();
                    // A non-numeric count throws here and is handled by the catch.
                    callInfo.count = Integer.parseInt(strings[4]);
                    callInfo.tag = strings[5];
                    callInfo.file = file;
                } else {
                    callInfo = fileInfo(file);
                }
            } else {
                callInfo = fileInfo(file);
            }

        } catch (Exception e) {
            Log.e(logTag, "ParseFilename", e);
            callInfo = fileInfo(file);
        }

        return callInfo;
    }

    public File[] listFiles2() {
        File[] list = null;
        try {
            File dir = new File(directory);
            // The match is case-insensitive and needs no dot, so any name ending in mp3 or wav
            // passes.
            list = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    filename = filename.toLowerCase();
                    if (filename.endsWith("mp3") || filename.endsWith("wav")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // If listFiles returned null because the directory is missing or unreadable, sorting
            // throws; the catch logs it and null is returned.
            list = sortNewestFirst(list);
            return list;
        } catch (Exception e) {
            Log.e(logTag, "ERROR", e);
        }

        return list;
    }

    public File[] listFilesSorted() {
        File[] list = null;
        try {
            File dir = new File(directory);
            list = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    filename = filename.toLowerCase();
                    if (filename.endsWith("mp3") || filename.endsWith("wav")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            if (list != null) {
                Arrays.sort(list, new Comparator() {
                    public int compare(Object position1, Object position2) {
                        try {
                            long first = 0;
                            long second = 0;
                            String filename = ((File) position1).getName();
                            String cached = ((File) position1).getAbsolutePath();

                            // This branch checks the prefix "CALL_X_" and uses the third "--"
                            // field as the time, falling back to lastModified if that field is not
                            // numeric. With fewer than three fields the index throws, and the
                            // outer catch treats the pair as equal.
                            if (filename.startsWith("CALL_X_", 0)) {
                                String[] strings = filename.split("\\--");
                                if (strings[2] != null) {
                                    try {
                                        first = Long.parseLong(strings[2]);
                                    } catch (Exception e) {
                                        first = ((File) position1).lastModified();
                                    }
                                } else {
                                    return 0;
                                }
                            } else {
                                // Other names take their date from the record CallDataStore
                                // returns, or from fileInfo's last-modified time when that record
                                // has no date.
                                CallRecord callRecord = CallDataStore.getInstance().loadRecordInfo
                                        (cached, (File) position1);
                                if (callRecord == null || (callRecord.date == null ||
                                        callRecord.date.length() == 0)) {
                                    callRecord = fileInfo((File) position1);
                                }
                                first = Long.parseLong(callRecord.date);
                            }

                            filename = ((File) position2).getName();
                            cached = ((File) position2).getAbsolutePath();
                            if (filename.startsWith("CALL_X_", 0)) {
                                String[] strings = filename.split("\\--");
                                if (strings[2] != null) {
                                    try {
                                        second = Long.parseLong(strings[2]);
                                    } catch (Exception e) {
                                        second = ((File) position2).lastModified();
                                    }
                                } else {
                                    return 0;
                                }
                            } else {
                                CallRecord callRecord = CallDataStore.getInstance().loadRecordInfo
                                        (cached, (File) position2);
                                if (callRecord == null || (callRecord.date == null ||
                                        callRecord.date.length() == 0)) {
                                    callRecord = fileInfo((File) position2);
                                }
                                second = Long.parseLong(callRecord.date);
                            }

                            // Reversed comparison, so the array is sorted newest first.
                            if (first > second) {
                                return -1;
                            } else if (first < second) {
                                return 1;
                            } else {
                                return 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }

                    }
                });
            } else {
                return null;
            }
            return list;
        } catch (Exception e) {
            Log.e(logTag, "ERROR", e);
        }
        return list;
    }

    /**
     * Returns false on every path; the result carries no information.
     */
    public boolean enforceLimits() {
        loadPreferences();
        if (!limitMemory) {
            return false;
        }
        try {
            recordings = new ArrayList<CallRecord>();
            // The newest-first order from listFiles2 is what the delete methods rely on.
            File[] list = listFiles2();
            String oldestDate = "";
            if (list != null) {
                int len;
                len = list.length;
                long memoryUsed = 0;

                for (int i = 0; i < len; i++) {
                    CallRecord entry = parseFileInfo(list[i].getName(), list[i]);
                    if (entry != null) {
                        memoryUsed += entry.priority;


                        // Left holding the last, and so oldest by modification time, entry's date.
                        oldestDate = entry.date;
                        recordings.add(entry);
                    }
                }
                switch (limitType) {
                    case 1:
                        deleteByCount(recordings.size());
                        break;
                    case 2:
                        // Caps the long total before the int cast so it cannot wrap; 3 GiB becomes
                        // 2,147,483,647, which is still over every size limit.
                        deleteBySize((int) Math.min(memoryUsed, Integer.MAX_VALUE), recordings.size());
                        break;
                    case 3:
                        deleteByAge(oldestDate, recordings.size());
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "ERROR", e);
        }
        return false;
    }


    /**
     * Sorts the array in place by descending modification time and returns the same array; a null
     * array makes Arrays.sort throw NullPointerException.
     */
    public File[] sortNewestFirst(File[] list) {
        Arrays.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {

                try {
                    long p1 = ((File) o1).lastModified();
                    long p2 = ((File) o2).lastModified();

                    if (p1 > p2) {
                        return -1;
                    } else if (p1 < p2) {
                        return 1;
                    } else {
                        return 0;
                    }
                } catch (Exception e) {
                }

                return 0;
            }
        });
        return list;
    }


}

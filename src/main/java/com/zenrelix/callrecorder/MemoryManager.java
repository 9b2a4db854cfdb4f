/*
 * Enforces a user-chosen storage limit on the recordings in one folder. runCleanup reads the limit
 * settings, lists the mp3/wav files newest first by modification time and parses each name into a
 * RecFileData held in FileList. It then deletes files by count, by total size or by age.
 * ParseFilename decodes names that start with "CALLX_" and falls back to updateCallData, which
 * uses the file's own attributes. FileList is filled by runCleanup and read by the clean methods,
 * so those methods only work after that fill. loadFilesOld gives another newest-first order, using
 * timestamps from the name or from CallDataManager.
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

public class MemoryManager {
    private Context m_context;
    private String m_folder;

    FileUtil fu;
    boolean m_usemm = false;
    private int mm_type = 1;
    private int mm_option = 0;
    private static String TAG = "CallRecorder";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms; the L suffix makes the product a long.
     */
    public static final long MILLIS_PER_DAY = 24 * 3600 * 1000L;
    private ArrayList<RecFileData> FileList;
    private int m_folderindex;

    /**
     * Files kept for each count option, indexed by mm_option; option 2 keeps 100.
     */
    int[] filescount = {
            10, 50, 100, 200, 500, 1000
    };

    /**
     * Byte limits for each size option: 5, 10, 50, 100, 200 and 500 MiB (for example 5 × 1,048,576
     * = 5,242,880).
     */
    long[] filesizes = {
            5242880L, 10485760L, 52428800L, 104857600L, 209715200L, 524288000L
    };

    /**
     * Age limits in days for each date option, indexed by mm_option.
     */
    int[] days = {
            7, 14, 30, 60, 90, 180
    };

    /**
     * Computed in int arithmetic; 604,800,000 still fits below Integer.MAX_VALUE.
     */
    private static final int sevenDays = 1000 * 60 * 60 * 24 * 7;
    /**
     * Evaluated once, when the class is loaded, not on each call.
     */
    private static final long tsNewTimestamp = System.currentTimeMillis() - sevenDays;

    public MemoryManager(String folder, Context context, int folderindex) {
        m_folder = folder;
        m_context = context;
        m_folderindex = folderindex;
        fu = new FileUtil(context);
    }

    /**
     * Deletes every listed file whose age in whole days is strictly greater than days[mm_option].
     * With option 0, a file 8 days old is deleted and a 7-day-old file is kept. A timestamp that
     * is not a number throws in getdaydifference, and the catch then ends the whole pass.
     */
    private void cleanbydate(String lastTimestamp, int limit) {
        if (mm_option < 0 || mm_option >= days.length) {
            return;
        }

        try {

            for (int no = 0; no < limit; no++) {
                int allowedages = days[mm_option];
                RecFileData recFileData = FileList.get(no);
                if (recFileData != null) {
                    int filedate = 0;
                    if (getdaydifference(recFileData.timestamp) > allowedages) {
                        fu.deleteFile(recFileData.file);
                    } else {
                        filedate += recFileData.size;
                    }

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

    }

    /**
     * limit is the size of FileList. Because the list is newest first, deleting indexes
     * allowedfiles..limit-1 removes the oldest files. With option 2 and 130 files, indexes 100–129
     * (30 files) are deleted.
     */
    private void cleanbyfilecount(int limit) {
        try {
            if (mm_option < 0 || mm_option >= filescount.length)
            {
                return;
            }

            int allowedfiles = filescount[mm_option];
            if (limit <= allowedfiles)
            {
                return;
            }
            for (int no = allowedfiles; no < limit; no ++ )
            {
                RecFileData recFileData = FileList.get(no);
                if (recFileData != null) {
                    fu.deleteFile(recFileData.file);
                }
            }
            for (int no = 0; no < allowedfiles; no ++ )
            {
                RecFileData recFileData = FileList.get(no);
                if (recFileData != null) {
                    int filesize = recFileData.size;
                }
            }


        } catch (Exception e) {
            Log.e(TAG, "",e);
        }
    }

    /**
     * Walks the list from newest to oldest, adding sizes until the running total already exceeds
     * the limit. The check runs before the add, so the file that crosses the limit is kept. With a
     * 10 MiB limit and three 6 MiB files, the first two are kept (total 12) and the third is
     * deleted.
     */
    private void cleanbyfilesize(int totalSize, int limit) {
        if (mm_option < 0 || mm_option >= filesizes.length) {
            return;
        }
        try {

            long allowedsize = filesizes[mm_option];
            if (totalSize <= allowedsize) {
                return;
            }
            long filesize = 0;
            // Newest files are kept until the allowed size is exceeded, the rest is deleted
            for (int no = 0; no < limit; no ++ ) {
                RecFileData recFileData = FileList.get(no);
                if (recFileData != null) {
                    if (filesize > allowedsize) {
                        fu.deleteFile(recFileData.file);
                    } else {
                        filesize += recFileData.size;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "",e);
        }
    }

    /**
     * Only the option key that matches mm_type is read. Defaults are 100 files, 5 MiB and 7 days.
     * For a type outside 1–3, mm_option keeps its earlier value and runCleanup deletes nothing.
     */
    private void getSettings() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        m_usemm = settings.getBoolean("USE_MEMORY_LIMIT", false);
        mm_type = settings.getInt("MEMORY_LIMIT_TYPE", 1);
        if (mm_type == 1) {
            mm_option = settings.getInt("FILE_NUMBER_LIMIT_OPTION", 2);
        } else if (mm_type == 2) {
            mm_option = settings.getInt("FILE_SIZE_LIMIT_OPTION", 0);
        } else if (mm_type == 3) {
            mm_option = settings.getInt("FILE_DATE_LIMIT_OPTION", 0);
        }
    }

    /**
     * Counts day boundaries in UTC by integer-dividing both epoch times. A file from 23:00 UTC,
     * checked at 01:00 UTC the next day, is therefore 1 day old even though only 2 hours have
     * passed. Throws NumberFormatException if timestamp is not numeric.
     */
    private long getdaydifference(String timestamp) {
        long stdate = Long.parseLong(timestamp);
        long endate = System.currentTimeMillis();

        Date date1 = new Date(stdate);
        Date date2 = new Date(endate);

        long diff = date2.getTime() / MILLIS_PER_DAY - date1.getTime() / MILLIS_PER_DAY;

        return diff;
    }

    /**
     * Builds a record from the file alone: the name doubles as the phone, and the modification
     * time becomes the timestamp. Names like "CALLX_a_b_p123.wav" split into 4 parts on "_". The
     * last 4 characters (the extension) are cut from the fourth part and 'p' is turned into '+',
     * giving "+123".
     */
    private RecFileData updateCallData(File file) {
        RecFileData fi = new RecFileData();
        final String filename = file.getName();
        final String fullPath = file.getAbsolutePath();

        fi.file = file;
        fi.filename = filename;
        fi.size = (int) file.length();
        fi.Phone = filename;
        fi.duration = "0";
        fi.durationstring = "0";
        fi.format = "";
        fi.timestamp = "" + file.lastModified();

        if (filename.startsWith("CALLX_", 0)) {
            String[] callData = filename.split("\\_");
            if (callData.length == 4)
            {
                String phoneData = callData[3];
                fi.Phone = phoneData.substring(0, phoneData.length() - 4);
                fi.Phone = fi.Phone.replace("p", "+");
            }

        }
        return fi;
    }

    /**
     * substring(6) drops the "CALLX_" prefix and the rest is split on "--". Exactly six fields are
     * expected: phone, type, timestamp, duration, sync status and format.
     * "CALLX_p12--a--1000--5--0--f" gives phone "+12", timestamp "1000", sync_status 0 and format
     * "f". Any other field count, or a sync status that is not a number, falls back to
     * updateCallData.
     */
    public RecFileData ParseFilename(String filename, File file) {
        RecFileData fi = new RecFileData();
        try {
            fi.isheader = false;
            if (filename.startsWith("CALLX_", 0)) {
                String[] callData = filename.substring(6).split("\\--");

                if (callData.length != 6) {
                    return updateCallData(file);
                }
                fi.Phone = callData[0];

                fi.Phone = fi.Phone.replace('p', '+');
                fi.type = callData[1];
                fi.timestamp = callData[2];
                fi.fullPath = file.getAbsolutePath();
                fi.duration = callData[3];
                fi.filename = file.getName();
                fi.size = (int) file.length();
                fi.sync_status = Integer.parseInt(callData[4]);
                fi.format = callData[5];
                fi.file = file;

            } else {
                fi = updateCallData(file);
            }
        } catch (Exception e) {
            Log.e(TAG, "ParseFilename", e);
            // Fallback to filename only
            return updateCallData(file);
        }

        return fi;
    }

    public File[] loadFiles() {
        File[] mFileList = null;
        try {
            // The match uses the lowercased name's suffix only, so "A.MP3" is accepted. Any name
            // ending in those letters passes, even without a dot.
            mFileList = new File(m_folder).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    String s = name.toLowerCase();
                    return (s.endsWith("mp3") || s.endsWith("wav"));
                }
            });

            // The clean methods depend on this newest-first order, so that deletions from the tail
            // remove the oldest recordings.
            sortFiles(mFileList);

        } catch (Exception e) {
            Log.e(TAG, "ERROR", e);
        }
        return mFileList;
    }


    public File[] loadFilesOld() {
        File[] mFileList = null;
        try {
            mFileList = new File(m_folder).listFiles( new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    String s = name.toLowerCase();
                    return (s.endsWith("mp3") || s.endsWith("wav"));
                }
            });

            if (mFileList == null)
            {
                return null;
            }
            // Newest first, by the timestamp from the filename or the call data
            Arrays.sort(mFileList, new Comparator() {
                public int compare(Object o1, Object o2) {
                    long d1 = 0;
                    long d2 = 0;
                    try {
                        String fn1 = ((File)o1).getName();
                        String fullPath = ((File)o1).getAbsolutePath();
                        if (fn1.startsWith("CALL_X_",0))
                        {
                            String[] callData = fn1.split("\\--");
                            if (callData[2] == null)
                            {
                                return 0;
                            }
                            try {
                                d1 = Long.parseLong(callData[2]);
                            } catch(Exception e) {
                                d1 = ((File)o1).lastModified();
                            }

                        } else {
                            // Uses the data cached by CallDataManager when it has a timestamp, and
                            // otherwise uses the file's modification time through updateCallData.
                            RecFileData recFileData = CallDataManager.getInstance().getData(fullPath, (File) o1);
                            if (recFileData == null || recFileData.timestamp == null || recFileData.timestamp.length() == 0) {
                                recFileData = updateCallData((File) o1);
                            }
                           d1 = Long.parseLong(recFileData.timestamp);
                        }


                        String fn2 = ((File)o2).getName();
                        String fullPath2 = ((File)o2).getAbsolutePath();
                        if (fn2.startsWith("CALL_X_",0))
                        {
                            String[] callData = fn2.split("\\--");
                            if (callData[2] == null)
                            {
                                return 0;
                            }
                            try {
                                d2 = Long.parseLong(callData[2]);
                            } catch(Exception e) {
                                d2 = ((File)o2).lastModified();
                            }

                        } else {
                            RecFileData recFileData2 = CallDataManager.getInstance().getData(fullPath2, (File) o2);
                            if (recFileData2 == null || recFileData2.timestamp == null || recFileData2.timestamp.length() == 0) {
                                recFileData2 = updateCallData((File) o2);
                            }
                            d2 = Long.parseLong(recFileData2.timestamp);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return 0;
                    }
                    return d1 > d2 ? -1 : (d1 < d2 ? 1 : 0);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "ERROR", e);
        }
        return mFileList;
    }

    /**
     * The list must be rebuilt on every run, because the clean methods index into FileList by
     * position in the sorted file array. Always returns false.
     */
    public boolean runCleanup() {
        getSettings();
        if (!m_usemm) {
            return false;
        }

        try {
            FileList = new ArrayList<RecFileData>();
            File[] mFileList = loadFiles();

            if (mFileList != null) {
                long totalSize = 0;
                String lastTimestamp = "";
                for (int i = 0; i < mFileList.length; i++) {
                    RecFileData recFileData = ParseFilename(mFileList[i].getName(), mFileList[i]);

                    if (recFileData != null) {
                        totalSize += recFileData.size;
                        lastTimestamp = recFileData.timestamp;
                        FileList.add(recFileData);
                    }
                }

                if (mm_type == 1) {
                    cleanbyfilecount(FileList.size());
                } else if (mm_type == 2) {
                    // The total is clamped because cleanbyfilesize takes an int. A 3 GiB folder
                    // becomes 2,147,483,647, which still exceeds the largest limit (500 MiB), so
                    // the clamp does not change the outcome.
                    cleanbyfilesize((int) Math.min(totalSize, Integer.MAX_VALUE), FileList.size());
                } else if (mm_type == 3) {
                    cleanbydate(lastTimestamp, FileList.size());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "ERROR", e);
        }
        return false;
    }

    /**
     * Sorts the given array in place and returns the same array.
     */
    public File[] sortFiles(File[] files)
    {


        // Newest first, by last modification time
        Arrays.sort(files, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {

                long d1 = 0;
                long d2 = 0;
                try
                {

                    d1 = ((File) o1).lastModified();
                    d2 = ((File) o2).lastModified();



                }
                catch (Exception ex)
                {

                    return 0;
                }
                return d1 > d2 ? -1 : (d1 < d2 ? 1 : 0);
            }
        });

        return files;
    }
}

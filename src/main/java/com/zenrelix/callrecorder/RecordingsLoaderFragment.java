/*
 * Loads the recording entries of one list (mode 0 or mode 1) on a thread-pool AsyncTask into the
 * list RecordingState keeps for that mode, putting a dated header entry before the first record of
 * each new day. startLoad must run first, because it sets the context that the loading and header
 * code use. While a mode's converted flag in AppPreferences is false, files are parsed by
 * RecordingManager and their info is written through one prefs editor, and the flag is set after
 * the loop; later loads read the stored info instead. The hosting activity must implement
 * LoadListener and is told when each load ends.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.sql.Date;
import java.util.Calendar;

public class RecordingsLoaderFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so a load finishing while no activity is attached
     * tells no one.
     */
    private LoadListener listener;
    /**
     * Application context set by startLoad, not the activity's context.
     */
    private Context context = null;
    private class LoadTask extends AsyncTask<ValueHolder, String, Boolean> {
        int mode;
        String directory;

        @Override
        protected Boolean doInBackground(ValueHolder... params) {
            // ValueHolder carries the mode in count and the directory in label.
            mode  = params[0].count;
            directory = params[0].label;
            loadRecordings(mode, directory);
            // Always true, even when loadRecordings caught an exception and stopped early.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (listener != null) {
                    listener.onLoadFinished(result, mode);
                }
                // The mode's flag in RecordingState is cleared only after the listener has been
                // told.
                RecordingState.setFlag(mode, false);
            } catch (Exception e) {

            }
        }
    }

    // Adds a record, preceded by a date header when a new day starts
    private void addWithHeader(CallRecord rec, int mode) {
        try {
            // A missing date becomes the current time in milliseconds as a string, so the record
            // gets today's header.
            if (rec.date == null || rec.date.length() == 0) {
                rec.date = Long.valueOf(System.currentTimeMillis()).toString();
            }

            // A header is added when the stored day is 0 (start of a load) or differs from this
            // record's day. Records at 10:00 and 18:00 of one day share one header, and a record
            // from the day before gets a new one, so same-day records must arrive in a row to
            // share a header.
            if (RecordingState.getTimeValue(mode) == 0 || !isSameDay(RecordingState.getTimeValue(mode), Long.parseLong(rec.date))) {
                RecordingState.setTimeValue(mode, Long.parseLong(rec.date));
                CallRecord newrec = new CallRecord();
                newrec.active = true;
                // Only today and yesterday get a label in path; older days leave path unset and
                // show just the title.
                if (DateUtils.isToday(RecordingState.getTimeValue(mode))) {
                    newrec.path = context.getResources().getString(R.string.today);
                } else if (isYesterday(RecordingState.getTimeValue(mode))) {
                    newrec.path = context.getResources().getString(R.string.yesterday);
                }

                // The title is the date with weekday and without year.
                newrec.title = "" + DateUtils.formatDateTime(context, RecordingState.getTimeValue(mode), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
                RecordingState.getRecordings(mode).add(newrec);
            }

            RecordingState.getRecordings(mode).add(rec);

        } catch (Exception e) {
            // A date that is not a number makes parseLong throw, so the record is dropped with a
            // log entry and the loop goes on.
            Log.e("LoadFilesTaskFragment", "checkforheader", e);
        }
    }

    // Moves a note stored under the file name to the file's absolute path
    private void migrateCacheEntry(File f) {
        // Moves a note keyed by the bare file name to the absolute path; null or empty notes are
        // left where they are.
        String value = CallDataStore.getInstance().getNote(f.getName());
        if (value != null && value.length() > 0) {
            CallDataStore.getInstance().saveNote(f.getAbsolutePath(), value);
            CallDataStore.getInstance().removeNote(f.getName());
        }
    }

    /**
     * Mode 0 follows the main converted flag and mode 1 the favorites flag; any other mode returns
     * null, and the caller skips it. Parsed info is only queued on the editor here, and
     * loadRecordings commits it. A file that fails to parse returns null.
     */
    private CallRecord loadFile(boolean converted, boolean fav_converted, RecordingManager rm, int mode, String fileFilter, File f, SharedPreferences.Editor editor) {
        CallRecord rec = null;
        if (mode == 0) {
            if (!converted) {
                Log.i("LoadFilesTaskFragment", "Importing file:" + fileFilter);
                rec = rm.parseFileInfo(fileFilter, f);
                if (rec != null) {
                    CallDataStore.getInstance().putRecordInfo(rec,
                            f.getAbsolutePath(), editor);
                    migrateCacheEntry(f);
                }
            } else {
                rec = CallDataStore.getInstance().loadRecordInfo(f.getAbsolutePath(), f);
            }
        } else if (mode == 1) {
            if (!fav_converted) {
                Log.e("LoadFilesTaskFragment", "Importing file:" + fileFilter);
                rec = rm.parseFileInfo(fileFilter, f);
                if (rec != null) {
                    CallDataStore.getInstance().putRecordInfo(rec,
                            f.getAbsolutePath(), editor);
                    migrateCacheEntry(f);
                }
            } else {
                rec = CallDataStore.getInstance().loadRecordInfo(f.getAbsolutePath(), f);
            }
        }
        return rec;
    }

    // check if year and day of year are the same
    private static boolean isSameDay(long msone, long mstwo) {
        // Compares calendar year and day of year in the default time zone, so times on one
        // calendar day match whatever their hours.
        Calendar calone = Calendar.getInstance();
        Calendar caltwo = Calendar.getInstance();
        java.sql.Date d1 = new Date(msone);
        java.sql.Date d2 = new Date(mstwo);
        calone.setTime(d1);
        caltwo.setTime(d2);

        return caltwo.get(Calendar.YEAR) == calone.get(Calendar.YEAR) &&
                caltwo.get(Calendar.DAY_OF_YEAR) == calone.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isYesterday(long msone) {
        Calendar calone = Calendar.getInstance();
        Calendar caltwo = Calendar.getInstance();
        java.sql.Date d1 = new Date(System.currentTimeMillis());
        java.sql.Date d2 = new Date(msone);
        calone.setTime(d1);
        caltwo.setTime(d2);
        // step back one day so that year boundaries are handled
        calone.add(Calendar.DAY_OF_YEAR, -1);

        return caltwo.get(Calendar.YEAR) == calone.get(Calendar.YEAR) &&
                caltwo.get(Calendar.DAY_OF_YEAR) == calone.get(Calendar.DAY_OF_YEAR);

    }

    // Load recordings from the directory
    private synchronized void loadRecordings(int mode, String directory) {
        try {
            RecordingManager rm = new RecordingManager(directory, context, mode);
            // Clearing the list and the header day makes the first record always get a header.
            RecordingState.getRecordings(mode).clear();
            RecordingState.setTimeValue(mode, 0L);
            boolean converted = AppPreferences.getInstance().isMainListConverted();
            boolean fav_converted = AppPreferences.getInstance().isFavoritesListConverted();

            long begin_load = 0L;
            if (mode == 0) {
                begin_load = System.currentTimeMillis();
                Log.i("LoadFilesTaskFragment", "Load started:" + directory);
            }

            File[] fileList = null;
            if (!converted && mode == 0) {        // read while converting the list
                fileList = rm.listFilesSorted();
            } else if(!fav_converted && mode == 1) {
                fileList = rm.listFilesSorted();
            } else {
                // use already formatted data
                fileList = rm.listFiles2();
            }

            SharedPreferences.Editor editor = null;
            // One editor collects all putRecordInfo writes of this load and is committed once
            // after the loop.
            if (!converted || !fav_converted) {
                editor = CallDataStore.getInstance().getPrefsEditor();
            }
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    String fileFilter = fileList[i].getName();
                    File f = fileList[i];
                    CallRecord rec = loadFile(converted, fav_converted, rm, mode, fileFilter, f, editor);
                    if (rec == null) {
                        continue;
                    }
                    addWithHeader(rec, mode);
                }
            }

            if (mode == 0 && !converted) {
                if (editor != null) {
                    CallDataStore.getInstance().commitEditor(editor);
                    editor = null;
                }
                // The flag is set only after the loop; an exception before this point leaves it
                // false, so the next load parses the files again.
                AppPreferences.getInstance().setMainListConverted(true);
            }

            if (mode == 1 && !fav_converted) {
                if (editor != null) {
                    CallDataStore.getInstance().commitEditor(editor);
                    editor = null;
                }
                AppPreferences.getInstance().setFavoritesListConverted(true);
            }

            if (mode == 0) {
                Log.i("LoadFilesTaskFragment", "Load finished, total files:" + fileList.length + ", Time:" + (System.currentTimeMillis() - begin_load));
            }
        } catch (Exception e) {
            Log.e("LoadFilesTaskFragment", "loadRecordingsFromDir", e);
            return;
        }
    }

    public void startLoad(int mode, String directory) {
        // The context must be set before the task starts, because the background load reads it.
        context = CallRecorderApp.getInstance().getApplicationContext();
        ValueHolder vh = new ValueHolder();
        vh.count = mode;
        vh.label = directory;
        LoadTask task = new LoadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vh);
    }

    public interface LoadListener {
        void onLoadFinished(boolean result, int mode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement LoadListener.
        listener = (LoadListener)  activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained fragment outlives activity re-creation, and onAttach points listener at the
        // new activity so a running load still reports back.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}

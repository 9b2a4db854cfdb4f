/*
 * Retained fragment that rebuilds a recordings list off the UI thread. loadFiles stores the
 * application context and starts an AsyncTask. The task runs loadRecordingsFromDir, which clears
 * the FileListData list for the index and reads files through MemoryManager. getFileData turns
 * each file into a RecFileData, either by parsing it on first conversion or by reading stored
 * data, and checkforheader appends it with day headers. onPostExecute then reports to the attached
 * activity and clears the list's dirty flag; m_context must be set by loadFiles before the
 * background work runs.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.File;
import java.sql.Date;
import java.util.Calendar;

public class LoadFilesTaskFragment extends Fragment {

    /**
     * 24 * 3600 * 1000 = 86,400,000 milliseconds.
     */
    public static final long MILLIS_PER_DAY = 24L * 3600L * 1000L;
	public static final String TAG = "LoadFilesTaskFragment";

	/**
	 * Set in loadFiles; checkforheader uses it to read the today/yesterday strings and to format
	 * header dates.
	 */
	private Context m_context = null;
	
	/**
     * Callback interface through which the fragment can report the task's
     * results back to the Activity.
     */
    public interface AsyncRequestFileLoadListener {
        void onAsyncRequestComplete(boolean result, int index);
    }
    
    /**
     * Set in onAttach and cleared in onDetach, so a load that finishes while no activity is
     * attached delivers no callback.
     */
    private AsyncRequestFileLoadListener mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement the listener.
        mCallbacks = (AsyncRequestFileLoadListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this Fragment across configuration changes in the host Activity.
        setRetainInstance(true);
    }
    
    public LoadFilesTaskFragment() {

    }

    /**
     * Index selects the list: getFileData handles 0 (main) and 1 (favorites) only, so any other
     * index loads no entries.
     */
    public void loadFiles(int index, String folder)
    {
    	m_context = CallRecorderApp.getInstance().getApplicationContext();
    	AsyncTaskParam param = new AsyncTaskParam();
    	param.index = index;
    	param.folder = folder;
		// Runs on the shared thread pool; loadRecordingsFromDir is synchronized, so two loads on
		// this fragment still run one at a time.
		new LoadingFilesAsyncTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, param);
    }
    
    private class LoadingFilesAsyncTask extends AsyncTask<AsyncTaskParam, String, Boolean> {
    	int mIndex;
    	String mFolder;
    	
        @Override
        protected Boolean doInBackground(AsyncTaskParam ... params) {
            //Start the data loading here
        	mIndex = params[0].index;
        	mFolder = params[0].folder;
        	loadRecordingsFromDir(mIndex, mFolder);
            // Always reports true, because failures inside loadRecordingsFromDir are logged there
            // and swallowed.
            return true;
        }
        
        /* After data load complete issue a callback so the main activity updates the list.

        */
        @Override
        protected void onPostExecute(Boolean res) {
        	try
        	{
	            if (null != mCallbacks) {
	            	mCallbacks.onAsyncRequestComplete(res, mIndex);
	            } 
	            // Cleared after the callback, and again in the catch, so the list is marked clean
	            // even when the callback throws.
	            FileListData.setdataDirty(mIndex, false);
        	}
        	catch (Exception e)
        	{
        		Log.e(TAG, "onPostExecute", e);
        		FileListData.setdataDirty(mIndex, false);
        		
        	}
        }
    }

	/**
	 * Appends data to list index, preceded by a header entry whenever its calendar day differs
	 * from the last one seen. After a reload the last timestamp is 0, so the first entry always
	 * gets a header; a following entry from the same day gets none. A header's dayDesc is set only
	 * for today or yesterday, and its title shows weekday and date without the year. If parsing
	 * throws, the error is logged and the entry is not added.
	 */
	private void checkforheader(RecFileData data, int index)
	{
		try {
			if (data.timestamp == null || data.timestamp.length() == 0) {
				// An entry with no timestamp is stamped with the current time, so it groups under
				// today.
				data.timestamp = Long.valueOf(System.currentTimeMillis()).toString();
			}

			// Only the previous entry's day is compared, so entries of one day that are not
			// adjacent produce a second header for that day.
			if (FileListData.getLastTimestamp(index) == 0
					|| isSameDay(FileListData.getLastTimestamp(index), Long.parseLong(data.timestamp)) == false) {
				FileListData.setLastTimestamp(index, Long.parseLong(data.timestamp));
				// add new header day marker
				RecFileData headerData = new RecFileData();
				headerData.isheader = true;

				if (DateUtils.isToday(FileListData.getLastTimestamp(index))) {
					headerData.dayDesc = m_context.getResources().getString(R.string.today);
				} else {
					if (isyesterday(FileListData.getLastTimestamp(index))) {
						headerData.dayDesc = m_context.getResources().getString(R.string.yesterday);
					}
				}
				headerData.headertitle = DateUtils.formatDateTime(m_context, FileListData.getLastTimestamp(index), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY) + "";

				FileListData.getInstance(index).add(headerData);

			}
			FileListData.getInstance(index).add(data);
		} catch (Exception e) {
			Log.e(TAG, "checkforheader", e);
		}
	}

	// helper method to migrate note files to the database entry
	private void convertNoteData(File f) {
		String note = CallDataManager.getInstance().getNoteText(f.getName());
		if (note != null && note.length() > 0) {
			CallDataManager.getInstance().saveNote(f.getAbsolutePath(), note);
			CallDataManager.getInstance().deleteNote(f.getName());
		}

	}

	/**
	 * For a list not yet converted, builds the entry by parsing the filename, queues it on the
	 * batch editor and migrates its note. Otherwise it reads the stored entry by absolute path. A
	 * null result makes the caller skip the file.
	 */
	private RecFileData getFileData(boolean mainListLoaded, boolean favoritesListLoaded, MemoryManager m,
									int index, String key, File theFile,
									SharedPreferences.Editor editor) {
		RecFileData rfd = null;
		if (index == 0) {
			if (!mainListLoaded) {
				Log.i(TAG, "Importing file:" + key);
				rfd = m.ParseFilename(key, theFile);

				if (rfd != null) {
					CallDataManager.getInstance().setBatchData(rfd, theFile.getAbsolutePath(), editor);
					convertNoteData(theFile);
				}
			}
			else
			{
				rfd = CallDataManager.getInstance().getData(theFile.getAbsolutePath(), theFile);
			}
		}
		else if (index == 1)
		{
			if (!favoritesListLoaded) {
				Log.e(TAG, "Importing file:" + key);
				rfd = m.ParseFilename(key, theFile);

				if (rfd != null) {
					CallDataManager.getInstance().setBatchData(rfd, theFile.getAbsolutePath(), editor);
					convertNoteData(theFile);
				}
			}
			else
			{
				rfd = CallDataManager.getInstance().getData(theFile.getAbsolutePath(), theFile);
			}
		}
		else
		{
			// only main and favorites directory supported
		}

		return rfd;
	}

	/**
	 * Compares year and day-of-year in the default time zone: 23:59 and 00:01 on the next day
	 * differ in DAY_OF_YEAR, so the result is false although they are two minutes apart.
	 */
	private static boolean isSameDay(long one, long two){
		Calendar cal1= Calendar.getInstance();
		Calendar cal2=Calendar.getInstance();
		Date onedate = new Date(one);
		Date twodate = new Date(two);
		cal1.setTime(onedate);
		cal2.setTime(twodate);
		return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) );
	}

	/**
	 * Requires the same calendar year as now and a day-of-year exactly one lower than today's.
	 */
	private static boolean isyesterday(long one){
		Calendar cal1= Calendar.getInstance();
		Calendar cal2=Calendar.getInstance();
		long currentTimestamp = System.currentTimeMillis();
		Date onedate = new Date(currentTimestamp);
		Date twodate = new Date(one);
		cal1.setTime(onedate);
		cal2.setTime(twodate);
		return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR) == (cal2.get(Calendar.DAY_OF_YEAR) + 1));
	}

	// Creates list entries for recorded calls
	private synchronized void loadRecordingsFromDir(int index, String folder) {

		try {

			MemoryManager m = new MemoryManager(folder, m_context, index);
			FileListData.getInstance(index).clear(); // prepare to reload
			FileListData.setLastTimestamp(index, 0);
			
			long startTime = 0;
			boolean mainListLoaded = AppPreferences.getInstance().isMainListConverted();
			boolean favoritesListLoaded = AppPreferences.getInstance().isFavoritesListConverted();
			if (index == 0) {
				startTime = System.currentTimeMillis();
				Log.i(TAG, "Load started:" + folder);
			}
			File[] recs;
			// A list that has not been converted is read with loadFilesOld; a converted one is
			// read with loadFiles.
			if (mainListLoaded == false && index == 0)
			{
				recs = m.loadFilesOld();
			}
			else if (favoritesListLoaded == false && index == 1)
			{
				recs = m.loadFilesOld();
			}
			else
			{
				recs = m.loadFiles();
			}

			// Collects the setBatchData writes that getFileData makes while converting.
			SharedPreferences.Editor editor = null;
			if (mainListLoaded == false || favoritesListLoaded == false)
			{
				editor = CallDataManager.getInstance().startBatchData();
			}

			if (recs != null) {
				for (int i = 0; i < recs.length; i++) {

					RecFileData rfd = getFileData(mainListLoaded,
													favoritesListLoaded,
													m, index,
													recs[i].getName(),
													recs[i],
							                        editor);

					if (rfd != null) {
						checkforheader(rfd, index);
					}
				}
			}

			// Commits the batch and marks the list converted, so later loads take the
			// loadFiles/getData path. An earlier exception skips this, so conversion runs again on
			// the next load.
			if (index == 0 && mainListLoaded == false)
			{
				if (editor != null)
				{
					CallDataManager.getInstance().endBatchData(editor);
					editor = null;
				}
				AppPreferences.getInstance().setMainListConverted(true);
			}

			if (index == 1 && favoritesListLoaded == false)
			{
				if (editor != null) {
					CallDataManager.getInstance().endBatchData(editor);
				}
				AppPreferences.getInstance().setFavoritesListConverted(true);
			}

			if (index == 0) {
				// Elapsed load time in milliseconds; it is measured and logged for the main list
				// only.
				long delta = (System.currentTimeMillis() - startTime);
				Log.i(TAG, "Load finished, total files:" + (recs != null ? recs.length : 0) + ", Time:" + delta);
			}

		} catch (Exception e) {
			Log.e(TAG, "loadRecordingsFromDir", e);
		}

	}

}

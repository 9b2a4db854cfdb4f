/*
 * Creates the audio file for each call recording and decides how that recording is synced to
 * Google Drive or Dropbox. makeRecFile builds a file in the configured folder, named from the
 * current date and time and the phone number, and registers its metadata with CallDataManager
 * under the file's absolute path. When recording ends, CheckRecorderFile works out the duration
 * and size. Sync choices come from default SharedPreferences and AppPreferences. Uploads are done
 * by adding the file's absolute path to an on-disk tape queue and starting the matching service,
 * while Dropbox deletes and moves run as AsyncTasks. setparams must be called before makeRecFile,
 * because the call type is copied into the record when the file is created.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class FileUtil {
	class callLogData {
		long cldate = 0;
		int type = 0;
		int duration = 0;
		String number = "";
	}

	private static int CALL_DURATION_DELETE_THRESHOLD = 4000;

	/**
	 * Per-file sync states kept in CallDataManager. Queuing a file for upload sets PENDING, and
	 * the Dropbox delete and move paths act only on files past NOT_SYNCED.
	 */
	public static int SYNC_STATUS_NOT_SYNCED = 0;
	public static int SYNC_STATUS_PENDING = 1;
	public static int SYNC_STATUS_SYNCED = 2;

	private static final String TAG = "CallRecorderFile";

	/**
	 * Read in the constructor and read again by movetoFavorites and uploafromService.
	 * uploadFiletoCloud uses whatever value was cached last.
	 */
	boolean gDriveLinked = false;

	private Context m_ctx;

	private String phonenumber = "";
	/**
	 * Stays "inc" unless setparams is called before makeRecFile, which copies it into the record.
	 */
	private String calltype = "inc";
	int m_index = -1;
	int m_position = -1;
	boolean fromService = false;
	boolean moved = false;
	/**
	 * The file made by the last makeRecFile call. CheckRecorderFile measures and finalises this
	 * same file.
	 */
	private File recFile;
	private SharedPreferences m_prefs;

    /**
     * Both queues live in the app's internal files directory. Each entry is the bytes of one
     * recording's absolute path, and the upload services read the entries back.
     */
    File queuefileDropbox;
    File queuefileGdrive;

	FileUtil(Context ctx) {

		m_ctx = ctx;
		gDriveLinked = false;
		final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_ctx);
		gDriveLinked = defaultSharedPreferences.getBoolean("PREF_GDRIVE_LINKED", false);

		queuefileDropbox = new File(ctx.getFilesDir(), "queue-file");
		queuefileGdrive = new File(ctx.getFilesDir(), "queue-file-gdrive");
	}

	/**
	 * Returns null if the folder can't be written or the file can't be created. On success the
	 * file exists on disk and its record is already stored.
	 */
	public File makeRecFile(String phonenumber){
		makefavoritesfolder();
		String outputdir = AppPreferences.getInstance().getDefaultLocation();
		// A value of 0 gives ".mp3" and 1 gives ".wav". Any other value adds no extension, so
		// saveFileData then takes the last three characters of the phone part as the format.
		int format = PreferenceManager.getDefaultSharedPreferences(m_ctx).getInt("PREF_AUDIO_FORMAT", 0);

		File outDir = new File(outputdir);
		// mkdirs reports failure by returning false rather than throwing. The canWrite check below
		// still catches that case, because canWrite is false for a directory that doesn't exist.
		if (!outDir.exists()) {
			try{
				outDir.mkdirs();
			} catch (Exception e) {
				Log.e(TAG, "RecordService::makeOutputFile unable to create directory " + outDir + ": " + e);
				Crashlytics.logException(e);
				return null;

			}
		}
		if (!outDir.canWrite()) {   	
			String message =  "RecordService::makeOutputFile does not have write permission for directory: " + outDir;
			Log.e(TAG, message);
			Crashlytics.log(message);
			Crashlytics.logException(new RuntimeException("Permission exception"));

			RecordingNotifier.showRecordingNotification(m_ctx, 6, "Error, callX does not have write permission. Please open the app and allow Storage permission.");
			return null;
		}

		Calendar rightNow = Calendar.getInstance();
		// A null number becomes "Private" and stars are removed. The "+" becomes "p" only in the
		// file name, so "+1555*" is stored in the record as "+1555" and written to disk as
		// "p1555".
		String phone = "Private";
		if (phonenumber != null) {
			phone = phonenumber.trim();
		}
		phone = phone.replace("*", "");

		String safephone = phone.replace("+", "p");

		String addon = "";

		if (format == 0) {
			addon = ".mp3";
		} else if (format == 1) {
			addon = ".wav";
		}				

		// Date and time fields are not zero-padded, and Calendar.MONTH counts from zero. Day 5 in
		// month index 2 at 9:07:03 gives "5-3-<year>_9-7-3".
		String outputfile =  outputdir +"/CALLX_"+rightNow.get(Calendar.DAY_OF_MONTH)+"-"+(rightNow.get(Calendar.MONTH) + 1)+"-"+rightNow.get(Calendar.YEAR)
				+"_"+rightNow.get(Calendar.HOUR_OF_DAY)+"-"+rightNow.get(Calendar.MINUTE)+"-"+rightNow.get(Calendar.SECOND)+"_"
				+safephone+addon;
		Log.i(TAG, "New Record File:" + outputfile);
		try {
			recFile = new File(outputfile);
			// createNewFile returns false without error if the file already exists, so two calls
			// in the same second with the same number share one file.
			recFile.createNewFile();

		}  catch (IOException e) {
			Crashlytics.log("Error Creating tmpfile:" + outputfile);
			Crashlytics.logException(e);

			Log.e(TAG, "RecordService::makeOutputFile unable to create temp file in " + outDir + ": " + e);
			Toast.makeText(m_ctx, "callX was unable to create temp file in " + outDir + ": " + e, Toast.LENGTH_LONG).show(); 
			return null;
		}		

		// The record stores the cleaned number with its "+", not the file-safe form.
		saveFileData(recFile, phone);
		return recFile;

	}

	/**
	 * The creation time in milliseconds is saved as the timestamp, and CheckRecorderFile and
	 * getFileData later subtract it to get the duration. Any failure here is only printed, so
	 * makeRecFile still returns the file even if it has no record.
	 */
	private void saveFileData(File recFile, String phone) {
		try {
			String filename;
			String absolutePath;
			RecFileData recData;

			filename = recFile.getName();
			absolutePath = recFile.getAbsolutePath();
			recData = new RecFileData();
			recData.duration = "0";
			recData.durationstring = "0";
			recData.file = recFile;
			recData.filename = filename;
			recData.format = "";
			recData.isheader = false;
			recData.Phone = phone;
			recData.type = calltype;
			// Takes the last three characters of the name, so "x.mp3" gives "MP3".
			recData.format = filename.substring(filename.length()- 3, filename.length());
			recData.format = recData.format.toUpperCase();
			recData.timestamp = Long.valueOf(System.currentTimeMillis()).toString();

			CallDataManager.getInstance().setData(recData, absolutePath);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	public void setparams(String phone, String type, int index, int position) {
		phonenumber = phone;
		calltype = type;
		m_index = index;
		m_position = position;		
	}
	

	/**
	 * Duration is the whole seconds since the stored creation timestamp. For example, 1000 ms at
	 * creation and 66500 ms now gives "65". Both duration and size are written back to
	 * CallDataManager. An empty file is deleted and null is returned, but its CallDataManager
	 * entry is left in place. Any exception also gives null.
	 */
	public RecFileData CheckRecorderFile() {
		String absolutePath;


		long millisecs = System.currentTimeMillis();
		try{

			RecFileData recData;


			if (recFile != null) {
				if (recFile.length() == 0) {
					Log.d(TAG, "Temproraty File is 0 bytes, deleting...");
					recFile.delete();
					return null;					
				}

				absolutePath = recFile.getAbsolutePath();
				recData = CallDataManager.getInstance().getData(absolutePath, recFile);

				long timestamplong = Long.parseLong(recData.timestamp);
				recData.duration = ""+ ((millisecs - timestamplong)/1000L);
				recData.size = (int) recFile.length();
				CallDataManager.getInstance().updateDuration(recFile.getAbsolutePath(), recData.duration);
				CallDataManager.getInstance().updateSize(recFile.getAbsolutePath(), recData.size);

				CallRecorder.isFirstLoad = true;
				return recData;
			}

		} catch(Exception e) {
			Log.e(TAG, "ERROR", e);		
		}

		return null;
	}   
	

	/**
	 * The order matters: deleteDropboxFile reads the file's sync status from CallDataManager, so
	 * it has to run before the record is removed on the next line.
	 */
	public void deleteFile(File origfile) {
		try {

			origfile.delete();
			deleteDropboxFile(origfile);
			CallDataManager.getInstance().remove(origfile.getAbsolutePath());
		} catch(Exception ee){
			Log.d(TAG, "deleteFile" + ee.toString());
		}
	}
	
	/**
	 * A remote delete happens only when all four conditions hold: the file is SYNCED, Dropbox is
	 * the chosen provider, Dropbox is linked, and "leave copy" is off.
	 */
	void deleteDropboxFile(File file) {
		try {
			final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_ctx);
			boolean leavecopy = defaultSharedPreferences.getBoolean("PREF_DROPBOX_LEAVE_COPY", false);
			boolean dropbox = defaultSharedPreferences.getBoolean("PREF_DROPBOX_LINKED", false);

			RecFileData fdata = CallDataManager.getInstance().getData(file.getAbsolutePath(), file);			
			if (fdata.sync_status != SYNC_STATUS_SYNCED) {
				return;
			}		
			
			if (AppPreferences.getInstance().getCloudProviderId() != Consts.CLOUD_PROVIDER_DROPBOX) {
				return;
			}
			if (dropbox && !leavecopy) {
				dropboxDelete(file);
			}
		} catch (Exception e) {
			Log.e(TAG, "deleteDropboxFile", e);
		}
	}

	/**
	 * Turns a local path into a server path. For example, ".../callx/allcalls/a.mp3" becomes
	 * "/allcalls/a.mp3". Files outside these two folders are skipped.
	 */
	private void dropboxDelete(File file) {
		try{
            String optifile = file.getAbsolutePath();
            String mfolder;
            if (optifile.contains("/callx/allcalls/")) {
                mfolder = "/allcalls";
            } else if (optifile.contains("/callx/favorites/")) {
                mfolder = "/favorites";
            } else {
                return;
            }

            final String serverfilename = mfolder + "/" + file.getName();
            deleteFileDropboxv2(serverfilename);
        }catch (Exception e){
            Crashlytics.logException(e);
            Log.e(TAG, "ERROR", e);
        }
	}

	private void uploadFileDropboxv2(File file, String subfolder) {
        ClientHolder.init(AppPreferences.getInstance().getDropboxAccessToken());


        // The status is set to PENDING before queuing. If the queue write fails, the IOException
        // is only printed and the status stays PENDING.
        CallDataManager.getInstance().updateSyncStatus(file.getAbsolutePath(), SYNC_STATUS_PENDING);

        try{
            // The queue is opened and closed on every call. DropboxService is then started to work
            // through it.
            QueueFile qfile = new QueueFile(queuefileDropbox);
            String optifile = file.getAbsolutePath();
            qfile.add(optifile.getBytes());
            qfile.close();
            Log.i(TAG,"Adding file for upload Dropbox: " +  optifile);
            DropboxService.startService(m_ctx);
        }catch (IOException e){
            e.printStackTrace();
        }
    }

	/**
	 * Runs on the shared thread pool with empty callbacks, so the result of the delete is not
	 * reported to the caller.
	 */
	private void deleteFileDropboxv2(String filename) {
        ClientHolder.init(AppPreferences.getInstance().getDropboxAccessToken());

        new RecordLoadTask(CallRecorderApp.getInstance(), ClientHolder.getClient(), new RecordLoadTask.LoadCallback() {
            @Override
            public void onSuccess() {

            }
            @Override
            public void onError(Exception e) {
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename);
    }

	private void moveFileDropboxv2(String oldserverfilename, String serverfilename) {
		ClientHolder.init(AppPreferences.getInstance().getDropboxAccessToken());

		// The old and new server paths are passed together as the task's two arguments.
		new FetchTask(CallRecorderApp.getInstance(), ClientHolder.getClient(), new FetchTask.Callback() {
			@Override
			public void onSuccess() {
			}
			@Override
			public void onError(Exception e) {

			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oldserverfilename, serverfilename);
	}

	/**
	 * Works like CheckRecorderFile, but only returns the duration and size without storing them,
	 * and does not delete empty files.
	 */
	public static RecFileData getFileData(RecFileData recdata) {

		long millisecs = System.currentTimeMillis();
		try{

			RecFileData recData;
			String absolutePath;

			absolutePath = recdata.file.getAbsolutePath();
			recData = CallDataManager.getInstance().getData(absolutePath, recdata.file);
			long timestamplong = Long.parseLong(recData.timestamp);
			recData.duration = ""+(millisecs - timestamplong)/1000;
			recData.size = (int) recdata.file.length();

			return recData;
		} catch(Exception e) {
			Log.e(TAG, "ERROR", e);		
		}
		return null;		
	}   

	/**
	 * Runs only for premium or semi-premium users. Google Drive is checked first, so if both
	 * providers qualify, only Drive gets the upload. Each provider also needs its option set to
	 * "favorites".
	 */
	private void movetoFavorites(File fdi) {
		if (!AppPreferences.getInstance().hasPremiumOrSemiPremium()) {
			return;				
		}
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(m_ctx);
		boolean autosyncdropbox;
		boolean autosyncgdrive;
		boolean dboxconnected;
		int dboxoption;
		int gdriveoption;


		 
		dboxconnected = prefs.getBoolean("PREF_DROPBOX_LINKED", false);
		autosyncdropbox = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
		dboxoption = prefs.getInt("PREF_DROPBOX_OPTION_TYPE", Consts.DROPBOX_OPTION_AUTO);
		autosyncgdrive = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
		gdriveoption = prefs.getInt("PREF_GDRIVE_OPTION_TYPE", Consts.GDRIVE_OPTION_AUTO);
		gDriveLinked = prefs.getBoolean("PREF_GDRIVE_LINKED", false);

		
		if (gDriveLinked && autosyncgdrive && (AppPreferences.getInstance().getCloudProviderId() == Consts.CLOUD_PROVIDER_GDRIVE)
				&& gdriveoption == Consts.GDRIVE_OPTION_FAVORITES) {
		    uploadFileToGdrive(fdi, "favorites");
		} else if (dboxconnected && autosyncdropbox && (AppPreferences.getInstance().getCloudProviderId() == Consts.CLOUD_PROVIDER_DROPBOX)
				&& dboxoption == Consts.DROPBOX_OPTION_FAVORITES) {
			
			moved = true;
			uploadFiletoCloud(fdi, "favorites", false);
		}
	}
	
	
    /**
     * Looks up the record under the new path. A file that is not yet SYNCED and is not forced is
     * instead handled by the favorites upload rules, but only when fromarea is 0.
     */
    public void moveDropboxFile(File oldfile, File newfile, int fromarea, boolean forceupload) {		
		
		SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(m_ctx);
        boolean dboxconnected = prefs.getBoolean("PREF_DROPBOX_LINKED", false);
        boolean gDriveLinked = prefs.getBoolean("PREF_GDRIVE_LINKED", false);
		
        if (!dboxconnected && !gDriveLinked) {
			return;
		}
        try{
            
            
            RecFileData fdata = CallDataManager.getInstance().getData(newfile.getAbsolutePath(), newfile);
            if (fdata.sync_status != SYNC_STATUS_SYNCED && !forceupload) {
                if (fromarea == 0) {
                    movetoFavorites(newfile);
                }
                return;
            }
            // This line is reached only when forceupload is true, so a forced move still skips
            // files that were never synced.
            if (fdata.sync_status == SYNC_STATUS_NOT_SYNCED) {
                return;
            }
            String oldserverfilename = oldfile.getAbsolutePath();
            String serverfilename;
            String mfolderold;
            String mfoldernew;
            // Any path not under "/callx/allcalls/" is treated as a favorite.
            if (oldserverfilename.contains("/callx/allcalls/")) {
                mfolderold = "/allcalls";
            } else {
                mfolderold = "/favorites";
            }
            serverfilename = newfile.getAbsolutePath();
            if (serverfilename.contains("/callx/allcalls/")) {
                mfoldernew = "/allcalls";
            } else {
                mfoldernew = "/favorites";
            }
            if (!mfolderold.contentEquals(mfoldernew) || forceupload) {

                String oldserverfilenamenew = mfolderold + "/" + oldfile.getName();
                String newserverfilenamenew = mfoldernew + "/" + newfile.getName();
                moveFileDropboxv2(oldserverfilenamenew, newserverfilenamenew);
                // The status is marked SYNCED as soon as the async move is started, without
                // waiting for it to finish.
                CallDataManager.getInstance().updateSyncStatus(newfile.getAbsolutePath(), SYNC_STATUS_SYNCED);
            }

        }   catch(Exception ee){
            Log.e(TAG, "ERROR", ee);
        }
	}  	
	
	
    public void uploadFileToGdrive(File fname, String folder) {
        try{
            QueueFile qfile = new QueueFile(queuefileGdrive);
            String optifile = fname.getAbsolutePath();
            qfile.add(optifile.getBytes());
            qfile.close();
            // Unlike the Dropbox path, the status is set to PENDING only after the path has been
            // queued.
            CallDataManager.getInstance().updateSyncStatus(optifile, SYNC_STATUS_PENDING);
            GoogleDriveService.runThisService(m_ctx);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
	
	public boolean uploadFiletoCloud (File fname, String option, boolean forced) {
        boolean success = false;

        try{            
			// A forced upload goes to Google Drive only if Drive is the chosen provider and the
			// cached link flag is set. Every other case falls through to the Dropbox queue.
			if (forced && gDriveLinked && AppPreferences.getInstance().getCloudProviderId() == Consts.CLOUD_PROVIDER_GDRIVE) {
				uploadFileToGdrive(fname, option);
				return success;
			}

			// forced uploads keep only the last path segment as folder
			String mfolder = option;
			// For example, "calls/favorites" has its last "/" at index 5, so it becomes
			// "/favorites" with the slash kept.
			if (forced) {
				int index = mfolder.lastIndexOf("/");
				mfolder = mfolder.substring(index);
			}

            uploadFileDropboxv2(fname, mfolder);
            
        }  catch (Exception e) {
            Log.e(TAG, "ERROR", e);
        }

        return success;
    }  


	/**
	 * Automatic upload after a call, only for premium or semi-premium users. It follows the same
	 * provider precedence as movetoFavorites, but requires the "auto" option and sends the file to
	 * "allcalls".
	 */
	public void uploafromService(File fname) {
		if (!AppPreferences.getInstance().hasPremiumOrSemiPremium()) {
			return;				
		}
		
		fromService = true;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(m_ctx);
		boolean autosyncdropbox;
		boolean autosyncgdrive;
		boolean dboxconnected;
		int dboxoption;
		int gdriveoption;
		 
		dboxconnected = prefs.getBoolean("PREF_DROPBOX_LINKED", false);
		autosyncdropbox = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
		dboxoption = prefs.getInt("PREF_DROPBOX_OPTION_TYPE", Consts.DROPBOX_OPTION_AUTO);
		autosyncgdrive = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
		gdriveoption = prefs.getInt("PREF_GDRIVE_OPTION_TYPE", Consts.GDRIVE_OPTION_AUTO);
		gDriveLinked = prefs.getBoolean("PREF_GDRIVE_LINKED", false);
		
		if (gDriveLinked && autosyncgdrive && (AppPreferences.getInstance().getCloudProviderId() == Consts.CLOUD_PROVIDER_GDRIVE)
				&& gdriveoption == Consts.GDRIVE_OPTION_AUTO) {
		    uploadFileToGdrive(fname, "allcalls");
		} else if (dboxconnected && autosyncdropbox && (AppPreferences.getInstance().getCloudProviderId() == Consts.CLOUD_PROVIDER_DROPBOX)
				&& dboxoption == Consts.DROPBOX_OPTION_AUTO) {
			uploadFiletoCloud(fname, "allcalls", false);
		}
	}			

	/**
	 * makeRecFile calls this first. Failures here are only logged and shown as a toast, so
	 * recording goes ahead in the default folder even if the favorites folder is missing.
	 */
	public void makefavoritesfolder() {
		File outDir = new File(AppPreferences.getInstance().getFavoritesLocation());
		if (!outDir.exists()) {
			try{
				outDir.mkdirs();
			} catch (Exception e) {
				Log.e(TAG, "RecordService::makeOutputFile unable to create directory " + outDir + ": " + e);
				Toast.makeText(m_ctx, "callX was unable to create the directory " + outDir + " to store recordings: " + e, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (!outDir.canWrite()) {
			Log.e(TAG, "RecordService::makeOutputFile does not have write permission for directory: "
					+ outDir);
			Toast.makeText(m_ctx, "callX does not have write permission for the directory directory " + outDir + " to store recordings", Toast.LENGTH_LONG).show(); 
			return;
		}
	}	
}

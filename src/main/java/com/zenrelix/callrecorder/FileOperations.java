/*
 * Handles the lifecycle of recording files. createRecordFile builds a timestamped file in the
 * storage folder and saves its first metadata, and finishRecording later either deletes that same
 * file or stores its duration and size. These two calls share tempRecordFile, so they must be made
 * in that order on the same instance. Uploads append the file path to a tape QueueFile and start
 * the Drive or Dropbox service, recording STATUS_QUEUED through CallDataStore. Deletes and renames
 * translate local allcalls/favorites paths into remote Dropbox paths and start background tasks
 * whose outcomes are ignored.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class FileOperations {
    File dropboxQueueFile;
    File gdriveQueueFile;
    /**
     * Upload status values written into CallRecord.count through CallDataStore.saveStatus and
     * compared in deleteDropboxFile and syncRenamedFile.
     */
    public static int STATUS_NONE = 0;
    public static int STATUS_QUEUED = 1;
    public static int STATUS_UPLOADED = 2;
    /**
     * Read in the constructor and refreshed by both sync methods; uploadToDropbox uses it to
     * reroute renames to Drive.
     */
    boolean gdriveLinked = false;
    /**
     * Set by setCallDirection and written into CallRecord.number for each file created afterwards.
     */
    private String callDirection = "inc";
    /**
     * Set by createRecordFile and read by finishRecording.
     */
    private File tempRecordFile;
    private Context context;

    /**
     * Only builds File paths inside the app's files directory; constructing a File does not create
     * it on disk.
     */
    FileOperations(Context context){
        this.context = context;
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        gdriveLinked = false;
        gdriveLinked = settings.getBoolean(
                "PREF_GDRIVE_LINKED", false);
        dropboxQueueFile = new File(context.getFilesDir(),
                "queue-file");
        gdriveQueueFile = new File(context.getFilesDir(),
                "queue-file-gdrive");
        new File(context.getFilesDir(),
                "queue-file-gmail");
    }

    /**
     * Initializes the Dropbox client with the stored access token and runs RecordLoadTask on the
     * thread pool with the remote path; the empty callbacks mean the result is not checked.
     */
    private void deleteRemote(String remoteFileName)
    {
        ClientHolder.init(AppPreferences.getInstance().getDropboxAccessToken());
        RecordLoadTask fetchTask = new RecordLoadTask(CallRecorderApp.getAppContext(),
                ClientHolder.getClient(), new RecordLoadTask.LoadCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception e) {

            }
        });
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remoteFileName);
    }
    /**
     * Maps a local path to its remote Dropbox path, for example ".../callx/allcalls/CALLX_x.mp3"
     * becomes "/allcalls/CALLX_x.mp3". Files in neither folder are left alone.
     */
    private void deleteDropboxCopy(File file){
        try {
            String remoteFileName;
            String newPath = file.getAbsolutePath();
            if (newPath.contains("/callx/allcalls/")) {
                remoteFileName = "/allcalls";
            } else if (newPath.contains("/callx/favorites/")) {
                remoteFileName = "/favorites";
            } else {
                return;
            }
            remoteFileName += "/" + file.getName();
            deleteRemote(remoteFileName);
        } catch (Exception e) {
            CrashReporter.recordException(e);
            Log.e("CallRecorderFile", "ERROR", e);
        }

    }

    /**
     * Computes the same duration and size as finishRecording but saves nothing. For example, a
     * stored date of 1000000 and a current time of 1065000 give location "65" seconds. Returns
     * null on any failure.
     */
    public static CallRecord fillRecordingDetails(CallRecord info) {
        CallRecord rec;
        Long tsLong = System.currentTimeMillis();
        Long startTime;
        try {
            rec = CallDataStore.getInstance().loadRecordInfo(
                    info.file.getAbsolutePath(), info.file);
            startTime = Long.parseLong(rec.date);
            rec.location = "" + (tsLong - startTime) / 1000;
            rec.priority = (int) info.file.length();
        } catch (Exception e) {
            Log.e("CallRecorderFile", "ERROR", e);
            rec = null;
        }
        return rec;
    }

    private void moveRemoteFile(String fromFile, String toFile) {
        ClientHolder.init(AppPreferences.getInstance().getDropboxAccessToken());
        FetchTask fetchTask = new FetchTask(CallRecorderApp.getAppContext(), ClientHolder.getClient(), new FetchTask.Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception e) {

            }

        });
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromFile, toFile);
    }

    /**
     * Runs only for premium or semi-premium users. Drive is checked first, so when both providers
     * qualify Drive wins, and each provider uploads only when it is the selected provider with the
     * favorites-only option.
     */
    private void syncFavoriteToCloud(File savedFile) {
        if (!AppPreferences.getInstance().hasPremiumOrSemiPremium()) {
            return;
        }
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        boolean dropboxLinked = settings.getBoolean(
                "PREF_DROPBOX_LINKED", false);
        boolean dropboxAutoSync = settings.getBoolean(
                "PREF_DROPBOX_AUTO_SYNC", false);
        int dropboxOptionType = settings.getInt(
                "PREF_DROPBOX_OPTION_TYPE", AppConstants.dropboxSyncAll);

        boolean gdriveAutoSync = settings.getBoolean(
                "PREF_GDRIVE_AUTO_SYNC", false);
        int gdriveOptionType = settings.getInt(
                "PREF_GDRIVE_OPTION_TYPE",
                AppConstants.syncOptionAll);
        gdriveLinked = settings.getBoolean(
                "PREF_GDRIVE_LINKED", false);

        if (gdriveLinked && gdriveAutoSync
                && AppPreferences.getInstance().getCloudProviderId() == AppConstants.providerGdrive
                && gdriveOptionType == AppConstants.syncOptionFavorites) {
            uploadToGdrive(savedFile, "favorites");
        } else if (dropboxLinked
                && dropboxAutoSync
                && AppPreferences.getInstance().getCloudProviderId() == AppConstants.providerDropbox
                && dropboxOptionType == AppConstants.dropboxSyncFavorites) {
            uploadToDropbox(savedFile, "favorites", false);
        }
    }

    /**
     * Writes the initial record for a new file with duration "0" and the creation time in
     * milliseconds as date, which finishRecording later subtracts from the current time. The tag
     * is the last three characters of the file name in upper case, so "CALLX_..._p123.mp3" gives
     * "MP3". A name shorter than three characters throws, and that exception is caught, so nothing
     * is saved.
     */
    private void saveRecordInfo(File tmpFile, String person) {
        try {
            String name = tmpFile.getName();
            String newPath = tmpFile.getAbsolutePath();
            CallRecord info = new CallRecord();
            info.location = "0";
            info.state = "0";
            info.file = tmpFile;
            info.subtitle = name;
            info.tag = "";
            info.active = false;
            info.name = person;
            info.number = callDirection;
            info.tag = name.substring(name.length() - 3, name.length());
            info.tag = info.tag.toUpperCase();
            info.date = Long.valueOf(System.currentTimeMillis()).toString();
            CallDataStore.getInstance().saveRecordInfo(context, info, newPath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks the file queued, appends its path bytes to the Dropbox queue file (closed in finally),
     * then starts DropboxService to process the queue.
     */
    private void queueForDropbox(File file, String dropboxDestination) {
        ClientHolder.init(AppPreferences.getInstance().getDropboxAccessToken());

        CallDataStore.getInstance().saveStatus(context, file.getAbsolutePath(), STATUS_QUEUED);
        try {
            QueueFile q1 = new QueueFile(dropboxQueueFile);
            String data = file.getAbsolutePath();
            try {
                q1.add(data.getBytes());
            } finally {
                q1.close();
            }
            Log.i("CallRecorderFile",
                    "Adding file for upload Dropbox: " + data);

            DropboxService.startService(context);


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no file was created, when the file is empty (it is deleted), or when it
     * matches the path flagged as having no recorded data (it is also deleted). Otherwise it saves
     * the duration and size and returns the record.
     */
    public CallRecord finishRecording() {
        CallRecord rec;
        Long tsLong = System.currentTimeMillis();
        Long startTime;
        try {
            if (tempRecordFile == null) {
                return null;
            }
            if (tempRecordFile.length() == 0) {
                Log.d("CallRecorderFile", "Temproraty File is 0 bytes, deleting...");
                tempRecordFile.delete();
                return null;
            }

            String fileNoDataRecorded = AppPreferences.getInstance().getFileNoDataRecorded();
            if (fileNoDataRecorded != null) {
                // The flag is cleared before the comparison, so it is consumed by the next finish
                // even if it names a different file.
                AppPreferences.getInstance().setFileNoDataRecorded(null);
                if (fileNoDataRecorded.equals(tempRecordFile.getAbsolutePath())) {
                    if (shared.lib.debug.config.DebugConfig.logEnabled)
                        Log.d("CallRecorderFile", "fileNoDataRecorded: " + fileNoDataRecorded + "; deleting...");
                    tempRecordFile.delete();
                    return null;
                }
            }

            rec = CallDataStore.getInstance().loadRecordInfo(tempRecordFile.getAbsolutePath(), tempRecordFile);
            startTime = Long.parseLong(rec.date);
            // Integer division gives whole seconds since the date stored at creation.
            rec.location = "" + (tsLong - startTime) / 1000;
            rec.priority = (int) tempRecordFile.length();
            CallDataStore.getInstance().saveDuration(context, tempRecordFile.getAbsolutePath(), rec.location);
            CallDataStore.getInstance().saveSize(context, tempRecordFile.getAbsolutePath(), rec.priority);
            CallRecorder.isFirstLoad = true;

        } catch (Exception e) {
            rec = null;
            Log.e("CallRecorderFile", "ERROR", e);
        }
        return rec;
    }

    /**
     * Acts only on records marked STATUS_UPLOADED, and removes the remote copy only when Dropbox
     * is the selected and linked provider and leaving a copy is off.
     */
    void deleteDropboxFile(File file) {
        try {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(context);
            boolean leaveACopy = settings.getBoolean("PREF_DROPBOX_LEAVE_COPY", false);
            boolean dropboxLinked = settings.getBoolean("PREF_DROPBOX_LINKED", false);
            String oldName = file.getName();
            CallRecord info = CallDataStore.getInstance().loadRecordInfo(file.getAbsolutePath(), file);
            if (info.count != FileOperations.STATUS_UPLOADED) {
                return;
            }
            if (AppPreferences.getInstance().getCloudProviderId() == AppConstants.providerDropbox && dropboxLinked && !leaveACopy) {
                deleteDropboxCopy(file);
            }
        } catch (Exception ex) {
            Log.e("CallRecorderFile", "deleteDropboxFile", ex);
        }
    }

    /**
     * The metadata is removed last because deleteDropboxFile reads the upload status from it;
     * removing it first would make the status read as not uploaded.
     */
    public void deleteFile(final File file) {
        try {
            file.delete();
            deleteDropboxFile(file);
            CallDataStore.getInstance().removeRecordInfo(file.getAbsolutePath());
        } catch (Exception e) {
            Log.d("CallRecorderFile", "deleteFile" + e.toString());
        }
    }

    public File getGdriveQueueFile() { return gdriveQueueFile; }

    /**
     * Android Q and later use the fallback storage location. Returns null if the folder is
     * missing, cannot be created or is not writable.
     */
    public File createRecordFile(String callerNumber) {
        ensureFavoritesFolder();
        String rootFolder;
        int format;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rootFolder = AppPreferences.getInstanceWithContext(context)
                    .getDefaultLocationFallback();
        } else {
            rootFolder = AppPreferences.getInstanceWithContext(context)
                    .getDefaultLocation();
        }
        if (rootFolder == null) {
            CrashReporter.recordException(new NullPointerException("rootFolder is null"));
            return null;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        format = sp.getInt("PREF_AUDIO_FORMAT", 0);

        File file = new File(rootFolder);
        if (!file.exists()) {
            try {
                file.mkdirs(); // recursively create directories if necessary
            } catch (Exception e) {
                Log.e("CallRecorderFile", "RecordService::makeOutputFile unable to create directory " + file + ": " + e);
                CrashReporter.recordException(e);
                return null;
            }
        }
        // An unwritable folder is also reported to the user through a recording notification.
        if (!file.canWrite()) {
            String s = "RecordService::makeOutputFile does not have write permission for directory: " + file;
            Log.e("CallRecorderFile", s);
            CrashReporter.log(s);
            CrashReporter.recordException(new RuntimeException("Permission exception"));
            RecordingNotifier.showRecordingNotification(context, 6, "Error, callX does not have write permission. Please open the app and allow Storage permission.");
            return null;
        }

        Calendar c = Calendar.getInstance();
        String tempFileName;
        String normalizedNumber;
        if (callerNumber != null) {
            normalizedNumber = callerNumber.trim();
        } else {
            normalizedNumber = "Private";
        }
        // For example, " +1*23 " is trimmed and loses "*" to give the stored number "+123", and
        // "+" becomes "p" for the file name part "p123". A null number becomes "Private".
        normalizedNumber = normalizedNumber.replace("*", "");
        String fileNameNumber = normalizedNumber.replace("+", "p");
        String extension = "";
        // Format 0 gives .mp3 and 1 gives .wav; any other value leaves the name without an
        // extension.
        if(format == 0) {
            extension = ".mp3";
        }
        else if (format == 1){
            extension = ".wav";
        }
        // Calendar.MONTH is zero-based, hence the +1, and no field is zero-padded, so 9 seconds is
        // written as "9".
        tempFileName = rootFolder + "/CALLX_" + c.get(Calendar.DATE) + "-"
                + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR)
                + "_" + c.get(Calendar.HOUR_OF_DAY) + "-"
                + c.get(Calendar.MINUTE) + "-" + c.get(Calendar.SECOND) + "_"
                + fileNameNumber + extension;
        Log.i("CallRecorderFile", "New Record File:" + tempFileName);
        try {
            tempRecordFile = new File(tempFileName);
            // The result is ignored, so an existing file with the same name is reused.
            boolean fileCreated = tempRecordFile.createNewFile();
            saveRecordInfo(tempRecordFile, normalizedNumber);
            return tempRecordFile;
        } catch (IOException e) {
            CrashReporter.log("Error Creating tmpfile:" + tempFileName);
            CrashReporter.recordException(e);
            Log.e("CallRecorderFile", "RecordService::makeOutputFile unable to create temp file in " + file + ": " + e);
            Toast.makeText(context, "callX was unable to create temp file in " + file + ": " + e, Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Makes sure the "favorites" folder exists and is writable.
     */
    public void ensureFavoritesFolder() {
        String favoritesFolder;
        // Problems are only shown as toasts; createRecordFile continues whether or not this folder
        // is usable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            favoritesFolder = AppPreferences
                    .getInstanceWithContext(context)
                    .getFavoritesLocationFallback();
        } else {
            favoritesFolder = AppPreferences.getInstanceWithContext(context)
                    .getFavoritesLocation();
        }
        if (favoritesFolder == null) {
            CrashReporter.recordException(new NullPointerException("favoritesStorageLocation is null"));
            return;
        }
        File file = new File(favoritesFolder);
        if (!file.exists()) {
            try {
                file.mkdirs(); // recursively create file directories if necessary
            } catch (Exception e) {
                Log.e("CallRecorderFile", "RecordService::makeOutputFile unable to create directory " + file + ": " + e);
                Toast.makeText(context, "callX was unable to create the directory " + file + " to store recordings: " + e, Toast.LENGTH_LONG).show();
            }
        } else if (!file.canWrite()) {
            String s = "RecordService::makeOutputFile does not have write permission for directory: " + file;
            Log.e("CallRecorderFile", s);
            Toast.makeText(context, "callX does not have write permission for the directory directory " + file + " to store recordings", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the remote copy after a local rename and returns early when neither provider is
     * linked. A file that was never uploaded is not moved; if list is 0 it is offered to
     * syncFavoriteToCloud instead. For example, moving ".../callx/allcalls/A.mp3" to
     * ".../callx/favorites/B.mp3" moves "/allcalls/A.mp3" to "/favorites/B.mp3".
     */
    public void syncRenamedFile(File oldFile,  File savedFile, int list, boolean mainRecording) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        boolean dropboxLinked = settings.getBoolean(
                "PREF_DROPBOX_LINKED", false);
        boolean linked = settings.getBoolean(
                "PREF_GDRIVE_LINKED", false);
        if(!dropboxLinked && !linked)
            return;

        try {
            CallRecord record = CallDataStore.getInstance().loadRecordInfo(savedFile.getAbsolutePath(), savedFile);

            if (record.count != STATUS_UPLOADED && !mainRecording) {
                // file was not uploaded
                if(list == 0){
                    syncFavoriteToCloud(savedFile);
                }
                return;
            }

            // STATUS_NONE can reach here only for a main recording, since other non-uploaded files
            // returned above.
            if (record.count == STATUS_NONE) {
                return;
            }

            String remotePathOld;
            String remotePathNew;

            // Any path outside /callx/allcalls/ is treated as favorites.
            if(oldFile.getAbsolutePath().contains("/callx/allcalls/")) {
                remotePathOld = "/allcalls";
            } else{
                remotePathOld = "/favorites";
            }

            if (savedFile.getAbsolutePath().contains("/callx/allcalls/")) {
                remotePathNew = "/allcalls";
            } else {
                remotePathNew = "/favorites";
            }

            if (remotePathOld.contentEquals(remotePathNew) && !mainRecording) {
                //no change
                return;
            }
            moveRemoteFile(remotePathOld + "/" + oldFile.getName(),
                    remotePathNew + "/" + savedFile.getName());
        }
        catch (Exception ex) {
            Log.e("CallRecorderFile", "ERROR", ex);
            return;
        }
        // The status is set once the move task has started, without waiting for its result.
        CallDataStore.getInstance().saveStatus(context, savedFile.getAbsolutePath(), FileOperations.STATUS_UPLOADED);
    }

    /**
     * Only destinationDir is stored; the other arguments are not used.
     */
    public void setCallDirection(String callerNumber, String destinationDir, int fileType, int callDirection) {
        this.callDirection = destinationDir;
    }

    public void uploadToGdrive(File file, String list) {
        try {
            QueueFile q1 = new QueueFile(gdriveQueueFile);
            String newPath = file.getAbsolutePath();
            byte[] data = newPath.getBytes();
            try {
                q1.add(data);
            } finally {
                q1.close();
            }

            // The status is set only after the path was queued, so a failed queue write leaves the
            // status unchanged.
            CallDataStore.getInstance().saveStatus(context, newPath, STATUS_QUEUED);
            GoogleDriveService.runThisService(context);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always returns false. For a rename, the destination is the text from the last "/", so
     * "/x/callx/favorites" gives "/favorites"; a list with no "/" makes substring(-1) throw, which
     * is caught and logged.
     */
    public boolean uploadToDropbox(File file, String list, boolean onRename) {
        String dropboxDestination;
        try {
            // When Drive is linked and selected, renamed files are queued for Drive instead.
            if(onRename && gdriveLinked && AppPreferences.getInstance().getCloudProviderId() == AppConstants.providerGdrive){
                uploadToGdrive(file, list);
                return false;
            }
            if(onRename) {
                dropboxDestination = list.substring(list.lastIndexOf("/"));
            }
            else{
                dropboxDestination = list;
            }

            queueForDropbox(file, dropboxDestination);
        } catch (Exception ex) {
            Log.e("CallRecorderFile", "ERROR", ex);
        }
        return false;
    }

    /**
     * Mirrors syncFavoriteToCloud but uploads only under the sync-all options, into "allcalls".
     */
    public void syncAllCallToCloud(File savedFile) {
        if (!AppPreferences.getInstance().hasPremiumOrSemiPremium()) {
            return;
        }
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        boolean dropboxLinked = settings.getBoolean(
                "PREF_DROPBOX_LINKED", false);
        boolean dropboxAutoSync = settings.getBoolean(
                "PREF_DROPBOX_AUTO_SYNC", false);
        int dropboxOptionType = settings.getInt(
                "PREF_DROPBOX_OPTION_TYPE", AppConstants.dropboxSyncAll);

        boolean gdriveAutoSync = settings.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
        int gdriveOptionType = settings.getInt("PREF_GDRIVE_OPTION_TYPE", AppConstants.syncOptionAll);

        gdriveLinked = settings.getBoolean("PREF_GDRIVE_LINKED", false);

        if (gdriveLinked && gdriveAutoSync
                && AppPreferences.getInstance().getCloudProviderId() == AppConstants.providerGdrive
                && gdriveOptionType == AppConstants.syncOptionAll) {
            uploadToGdrive(savedFile, "allcalls");
        } else if (dropboxLinked
                && dropboxAutoSync
                && AppPreferences.getInstance().getCloudProviderId() == AppConstants.providerDropbox
                && dropboxOptionType == AppConstants.dropboxSyncAll) {
            uploadToDropbox(savedFile, "allcalls", false);
        }
    }
}

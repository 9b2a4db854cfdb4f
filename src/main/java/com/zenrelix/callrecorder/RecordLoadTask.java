/*
 * Deletes one Dropbox path with a DbxClientV2 and reports the outcome on the main thread through
 * LoadCallback.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileOpsResult;

/**
 * Only paths[0] is used, and repository.files().deleteV2 runs off the main thread.
 */
class RecordLoadTask extends AsyncTask<String, Void, FileOpsResult> {

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
     * main thread.
     */
    private Exception error;

    private final DbxClientV2 repository;
    private final LoadCallback callback;

    RecordLoadTask(Context context, DbxClientV2 r, LoadCallback lb) {
        repository = r;
        callback = lb;
    }

    @Override
    protected FileOpsResult doInBackground(String... paths) {
        String path = paths[0];
        FileOpsResult result = null;
        try {
            result = repository.files().deleteV2(path);
        } catch (Exception ex ) {
            error = ex;
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(FileOpsResult result) {
        super.onPostExecute(result);

        // Without a callback, the outcome is dropped.
        if (callback == null) {
            return;
        }

        // A caught exception goes to onError, a null result with no exception goes to
        // onError(null), and only a non-null result gives onSuccess.
        if (error != null) {
            callback.onError(error);
        } else if (result == null) {
            callback.onError(null);
        } else {
            callback.onSuccess();
        }

    }


    public interface LoadCallback {
        void onSuccess();
        void onError(Exception error);
    }

}

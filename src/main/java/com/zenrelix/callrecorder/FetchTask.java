/*
 * Moves a Dropbox file from one path to another off the main thread and reports the result on the
 * main thread. doInBackground keeps any exception in a field, and onPostExecute reads that field
 * to choose the callback.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileOpsResult;

/** Runs a request through the given client in the background and reports the outcome. */
class FetchTask extends AsyncTask<String, Void, FileOpsResult> {
    public interface Callback {
        void onSuccess();
        void onError(Exception e);
    }
    private final Callback callback;
    private final DbxClientV2 api;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask runs the two in order,
     * so the write is visible.
     */
    private Exception error;
    FetchTask(Context context, DbxClientV2 api, Callback callback) {
        this.api = api;
        this.callback = callback;
    }
    @Override protected FileOpsResult doInBackground(String... data) {
        // Needs at least two strings, source path first and destination second; with fewer, the
        // index throws before the try.
        final String deviceId = data[0];
        final String recordId = data[1];
        FileOpsResult call;
        try {
            call = api.files().moveV2(deviceId, recordId);
        } catch (Exception exception) {
            error = exception;
            exception.printStackTrace();
            return null;
        }
        return call;
    }
    @Override protected void onPostExecute(FileOpsResult call) {
        super.onPostExecute(call);
        if (callback == null) {
            return;
        }
        // There are three outcomes: a stored exception goes to onError, a null result with no
        // exception gives onError(null), and anything else gives onSuccess.
        if (error != null) {
            callback.onError(error);
        } else if (call == null) {
            callback.onError(null);
        } else {
            callback.onSuccess();
        }
    }
}

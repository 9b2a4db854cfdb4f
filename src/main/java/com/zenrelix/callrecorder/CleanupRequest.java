/*
 * Runs MemoryManager.runCleanup on a background thread and reports completion to a listener on the
 * main thread. The MemoryManager is built in the constructor from the directory, context and mode,
 * and is released after the callback, so the finished task no longer holds it.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.AsyncTask;

public class CleanupRequest extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "CleanupRequest";

    public interface CleanupRequestResultListener {
        void onAsyncRequestComplete(CleanupRequest request);
    }

    private CleanupRequestResultListener mResultListener;

    MemoryManager mm;

    public CleanupRequest(Context context, String dir, CleanupRequestResultListener resultListener, int mode) {
        mResultListener = resultListener;
        mm = new MemoryManager(dir, context, mode);
    }

    @Override
    protected Void doInBackground(Void... params) {
        mm.runCleanup();
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        // A null listener, or any exception the listener throws, is swallowed, so execution still
        // reaches the line that releases mm.
        try {
            mResultListener.onAsyncRequestComplete(CleanupRequest.this);
        } catch (Exception ignored) {
        }
        mm = null;

    }
}

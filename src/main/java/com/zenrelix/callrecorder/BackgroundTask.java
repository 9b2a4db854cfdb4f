/*
 * Runs RecordingManager.enforceLimits on a background thread, then on the main thread hands this
 * task to the Callback and drops its worker reference.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.AsyncTask;

public class BackgroundTask extends AsyncTask<Void, Void, Void> {

    private Callback callback;
    RecordingManager worker;

    public static interface Callback {
        void onFinished(BackgroundTask task);
    }

    public BackgroundTask(Context context, String pluginPath, Callback callback, int units) {
        this.callback = callback;
        worker = new RecordingManager(pluginPath, context, units);
    }


    @Override
    protected Void doInBackground(Void... params) {
        worker.enforceLimits();
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        try {
            callback.onFinished(this);
        } catch (Exception ex) {

        }
        // Cleared after the callback so the finished task no longer holds the manager or the
        // context it was built with.
        worker = null;
    }

}

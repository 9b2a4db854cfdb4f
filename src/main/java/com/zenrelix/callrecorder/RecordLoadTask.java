package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.AsyncTask;

import f.b.a.f0.i.r;

/**
 * Only paths[0] is used, and repository.a().b runs off the main thread.
 */
class RecordLoadTask extends AsyncTask<String, Void, r> {

    /**
     * It is written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
     */
    private Exception error;

    private final f.b.a.f0.a repository;
    private final LoadCallback callback;

    RecordLoadTask(Context context, f.b.a.f0.a r, LoadCallback lb) {
        repository = r;
        callback = lb;
    }

    @Override
    protected r doInBackground(String... paths) {
        String path = paths[0];
        r result = null;
        try {
            result = repository.a().b(path);
        } catch (Exception ex ) {
            error = ex;
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(r result) {
        super.onPostExecute(result);

        if (callback == null) {
            return;
        }

        // An exception gives onError with that exception, and a null result gives onError(null).
        // The result itself is never handed to the callback.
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

package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.AsyncTask;

import f.b.a.f0.i.r;

/** Runs a request through the given client in the background and reports the outcome. */
class FetchTask extends AsyncTask<String, Void, r> {
    public interface Callback {
        void onSuccess();
        void onError(Exception e);
    }
    private final Callback callback;
    private final f.b.a.f0.a api;
    private Exception error;
    FetchTask(Context context, f.b.a.f0.a api, Callback callback) {
        this.api = api;
        this.callback = callback;
    }
    @Override protected r doInBackground(String... data) {
        final String deviceId = data[0];
        final String recordId = data[1];
        r call;
        try {
            call = api.a().d(deviceId, recordId);
        } catch (Exception exception) {
            error = exception;
            exception.printStackTrace();
            return null;
        }
        return call;
    }
    /**
     * A stored exception takes priority. A null result without an exception is reported as
     * onError(null). With no callback the outcome is dropped. The result itself is not passed on.
     */
    @Override protected void onPostExecute(r call) {
        super.onPostExecute(call);
        if (callback == null) {
            return;
        }
        if (error != null) {
            callback.onError(error);
        } else if (call == null) {
            callback.onError(null);
        } else {
            callback.onSuccess();
        }
    }
}

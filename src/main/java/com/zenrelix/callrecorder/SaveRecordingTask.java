/*
 * Fills contact details for one CallRecord on a background thread through CallDataStore and marks
 * it flagged. Back on the UI thread, it rebinds the row through the adapter only if the view
 * holder still shows the position the task was started for.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.AsyncTask;

public class SaveRecordingTask extends AsyncTask<Void, Void, CallRecord> {
    private RowViewHolder host;
    int requestId;
    CallRecord info;
    Context context;
    CallListAdapter listener;

    public SaveRecordingTask(RowViewHolder viewHolder, int position, CallRecord record, Context
            cont, CallListAdapter adapter) {
        host = viewHolder;
        requestId = position;
        info = record;
        context = cont;
        listener = adapter;
    }

    @Override
    protected CallRecord doInBackground(Void... params) {
        CallDataStore.getInstance().fillContactInfo(info);
        info.flagged = true;

        return info;
    }

    @Override
    protected void onPostExecute(CallRecord info) {
        super.onPostExecute(info);
        // A recycled holder now showing another position is left untouched, so late results do not
        // land in the wrong row.
        if (host.position == requestId) {
            listener.bindCallRow(this.info, host, context);
        }
    }
}

/*
 * Background thread started by RecordingNotifier.saveRecordingAsync. It puts its record into
 * RecordingNotifier.currentRecording and has CallDataStore fill in contact details. It then posts
 * a NotifyRunnable to the context's main looper, so the notification itself is built on the main
 * thread.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.Handler;

final class NotifyThread extends Thread {
    final CallRecord callRecord;
    final Context context;
    final String duration;

    NotifyThread(CallRecord call, Context ctx,
                 String dur) {
        callRecord = call;
        context = ctx;
        duration = dur;
    }

    @Override
    public void run() {
        RecordingNotifier.currentRecording = callRecord;
        CallDataStore dataStore = CallDataStore.getInstance();
        CallRecord record = RecordingNotifier.currentRecording;
        dataStore.fillContactInfo(record);
        RecordingNotifier.currentRecording = record;

        Handler handler = new Handler(context.getMainLooper());
        handler.post(new NotifyRunnable(this));
    }
}

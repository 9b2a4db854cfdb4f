/*
 * Runs on the main thread after a NotifyThread has filled in its record, and shows the playback
 * notification using that thread's duration, context and record.
 */
package com.zenrelix.callrecorder;

class NotifyRunnable implements Runnable {
    final NotifyThread thread;

    NotifyRunnable(NotifyThread thr) {
        thread = thr;
    }

    @Override
    public void run() {
        // Reads thread.callRecord, not the shared field.
        RecordingNotifier.showPlaybackNotification(thread.duration,
                thread.context, thread.callRecord);
    }
}

package com.zenrelix.callrecorder;

class NotifyRunnable implements Runnable {
    final NotifyThread thread;

    NotifyRunnable(NotifyThread thr) {
        thread = thr;
    }

    @Override
    public void run() {
        // Reads the shared field, not thread.callRecord.
        RecordingNotifier.showPlaybackNotification(thread.duration,
                thread.context, RecordingNotifier.currentRecording);
    }
}

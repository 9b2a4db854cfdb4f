package com.zenrelix.callrecorder;

/**
 * Receives the what, arg1 and arg2 of a message passed on by NotificationHandler.
 */
public interface IPendingTask {
    void onPendingTaskStatus(int what, int arg1, int arg2);
}

/*
 * Forwards each message's what, arg1 and arg2 to an IPendingTask that is held only weakly.
 * Messages that arrive after that task has been garbage-collected are dropped.
 */
package com.zenrelix.callrecorder;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class NotificationHandler extends Handler {
    private final WeakReference<IPendingTask> parentRef;

    public NotificationHandler(IPendingTask parent) {
        parentRef = new WeakReference<>(parent);
    }

    @Override
    public void handleMessage(Message msg) {
        if (parentRef.get() != null) {
            parentRef.get().onPendingTaskStatus(msg.what, msg.arg1, msg.arg2);
        }
    }
}

/*
 * Forwards each Message's what, arg1 and arg2 to a ProgressListener held only weakly, so queued
 * messages do not keep the listener alive and are dropped once it is collected.
 */
package com.zenrelix.callrecorder;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MessageHandler extends Handler {

    private final WeakReference<ProgressListener> targetRef;

    public MessageHandler(ProgressListener listener) {
        super();
        targetRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        if (targetRef.get() != null) {
            targetRef.get().onProgress(msg.what, msg.arg1, msg.arg2);
        }
    }
}

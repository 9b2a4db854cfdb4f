package com.zenrelix.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // start the service
        try {
            // Exceptions from starting the service are reported instead of escaping onReceive.
            CallerIdService.startCallerId(context);
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
    }

}

package com.zenrelix.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallBroadcastReceiver extends BroadcastReceiver {

    /**
     * Created on first use and shared by every receiver instance for the life of the process.
     */
    static CallStateListener listener;

    /**
     * Returns null if construction threw; construction is retried on the next call.
     */
    public static CallStateListener getListener(Context context) {
        if (listener == null) {
            // once created it will never be destroyed
            try {
                listener = new CallStateListener(context);
            } catch (Throwable tr) {
                Log.e("PhoneStateListener", "createMyPhoneListener err", tr);
                CrashReporter.recordException(tr);
            }
        }
        return listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("PhoneStateListener", "CallBroadcastReceiver::onReceive intent:" + intent.getExtras());

        // Makes sure the static listener exists before it is used directly below.
        getListener(context);

        // getAction must be non-null, since equalsIgnoreCase is called on it.
        if (intent.getAction().equalsIgnoreCase("android.intent.action.PHONE_STATE")) {
            // The number is read under the extra key supplied by CombinedStringProvider.
            String number = intent.getStringExtra(CombinedStringProvider.getInstance().combinedValue());
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            // Broadcasts without a state are ignored, and states other than the three below are
            // dropped.
            if (state == null) return;

            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                // ringing
                listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, number, this);
            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // hang up
                listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, number, this);
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // off hook

                listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, number, this);
            }

        }
    }

}

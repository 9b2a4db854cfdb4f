/*
 * Turns broadcast extras into Handler messages. The first matching extra wins, checked in this
 * order: payment_status_change, ad_status_change 1 to 3, player_ad_loaded, then sync_status. An
 * intent that matches none still sends a message with what 0.
 */
package com.zenrelix.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MessageBroadcastReceiver extends BroadcastReceiver {
    /**
     * Weak so the receiver does not keep the handler and its owner alive; once the handler is
     * collected, broadcasts are ignored.
     */
    private final WeakReference<Handler> handlerRef;
    public MessageBroadcastReceiver(Handler handler) {

        this.handlerRef = new WeakReference<Handler>(handler);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        Handler callback = handlerRef.get();
        if (callback == null) {
            return;
        }

        // Example: an intent carrying payment_status_change 1 and ad_status_change 2 sends only
        // the payment message.
        int paymentEvent = intent.getIntExtra("payment_status_change", 0);
        if (paymentEvent == 1) {
            Message message = new Message();
            message.what = AppConstants.MSG_PAYMENT_STATUS_CHANGED;
            callback.sendMessage(message);
            return;
        }

        // Ad provider status change
        int adStatusChange = intent.getIntExtra("ad_status_change", 0);
        if (adStatusChange == 1) {
            Message message = new Message();
            message.what = AppConstants.MSG_AD_STATUS_PRIMARY;
            callback.sendMessage(message);
            return;
        }

        if (adStatusChange == 2) {
            Message message = new Message();
            message.what = AppConstants.MSG_AD_STATUS_SECONDARY;
            callback.sendMessage(message);
            return;
        }

        if (adStatusChange == 3) {
            Message message = new Message();
            message.what = AppConstants.MSG_AD_STATUS_TERTIARY;
            callback.sendMessage(message);
            return;
        }

        int adLoaded = intent.getIntExtra("player_ad_loaded", 0);
        if (adLoaded == 1) {
            Message message = new Message();
            message.what = AppConstants.MSG_PLAYER_AD_LOADED;
            callback.sendMessage(message);
            return;
        }

        // Sync status update
        int syncStatus = intent.getIntExtra("sync_status", 0);
        int pos = intent.getIntExtra("position", -1);
        int index = intent.getIntExtra("index", -1);
        // A positive sync_status is sent as the what code itself, with position in arg1 and index
        // in arg2, each -1 when absent; zero or a missing value sends what 0.
        if (syncStatus > 0) {
            Message message = new Message();
            message.what = syncStatus;
            message.arg1 = pos;
            message.arg2 = index;
            callback.sendMessage(message);
        } else {
            Message message = new Message();
            message.what = 0;
            callback.sendMessage(message);
        }

        return;
    }
}

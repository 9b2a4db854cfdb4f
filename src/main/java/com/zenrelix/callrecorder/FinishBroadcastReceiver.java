/*
 * Turns status broadcasts into messages for a handler, checking extras in a fixed order. A payment
 * flag of 1 comes first, then an ad status of 1 to 3, then a loaded player ad, and finally sync
 * progress. Only the first match sends a message, so each broadcast yields exactly one message
 * while the handler is still alive.
 */
package com.zenrelix.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Forwards payment, ad and sync status broadcasts to a handler as messages.
 */
public class FinishBroadcastReceiver extends BroadcastReceiver {
    /**
     * A weak reference, so a registered receiver does not keep the handler alive. Once the handler
     * has been collected, broadcasts are ignored.
     */
    private final WeakReference<Handler> handlerRef;

    public FinishBroadcastReceiver(Handler handler) {
        this.handlerRef = new WeakReference<Handler>(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Handler handler = handlerRef.get();
        if (handler == null) {
            return;
        }

        // An intent that carries both a payment flag and an ad status sends only the payment
        // message.
        int paymentResult = intent.getIntExtra("payment_status_change", 0);
        if (paymentResult == 1) {
            Message msg = new Message();
            msg.what = Constants.MSG_PAYMENT_STATUS_CHANGED;
            handler.sendMessage(msg);
        } else {
            int adChangeStatus = intent.getIntExtra(
                    "ad_status_change", 0);
            if (adChangeStatus == 1) {
                Message msg = new Message();
                msg.what = Constants.MSG_AD_STATUS_ONE;
                handler.sendMessage(msg);
            } else if (adChangeStatus == 2) {
                Message msg = new Message();
                msg.what = Constants.MSG_AD_STATUS_TWO;
                handler.sendMessage(msg);
            } else if (adChangeStatus == 3) {
                Message msg = new Message();
                msg.what = Constants.MSG_AD_STATUS_THREE;
                handler.sendMessage(msg);
            } else {
                int adLoaded = intent.getIntExtra("player_ad_loaded", 0);

                if (adLoaded == 1) {
                    Message msg = new Message();
                    msg.what = Constants.MSG_PLAYER_AD_LOADED;
                    handler.sendMessage(msg);
                } else {

                    int syncProgress = intent.getIntExtra(
                            "sync_status", 0);
                    int position = intent.getIntExtra(
                            "position", -1);
                    int index = intent.getIntExtra("index", -1);
                    // A positive sync_status becomes msg.what itself, with position in arg1 and
                    // index in arg2. For example, sync_status 5, position 3 and index 7 give what
                    // 5, arg1 3 and arg2 7. Missing position or index extras arrive as -1.
                    if (syncProgress > 0) {
                        Message msg = new Message();
                        msg.what = syncProgress;
                        msg.arg1 = position;
                        msg.arg2 = index;
                        handler.sendMessage(msg);
                    } else {
                        // A broadcast that matches none of the extras still sends a message, with
                        // what set to 0.
                        Message msg = new Message();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    }
}

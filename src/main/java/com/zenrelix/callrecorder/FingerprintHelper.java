/*
 * Runs fingerprint authentication through Reprint and reflects progress on an optional ImageView.
 * The view shows the fingerprint icon while listening, an error icon after failed attempts that
 * reverts later, and a check icon on success, after which the callback's onComplete fires after a
 * delay. One shared instance holds the view, callback and counters, so setup must come before
 * startListening, and each setup replaces the previous caller's view and callback. stopListening
 * marks the session cancelled so a finished failure that follows is not reported.
 */
package com.zenrelix.callrecorder;

import android.annotation.TargetApi;
import android.os.Handler;
import android.widget.ImageView;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;

@TargetApi(23)
public class FingerprintHelper {

    private static FingerprintHelper instance;

    /**
     * Counts non-final failures since the last setup, the last success or the last reported final
     * failure; it becomes the canRetry argument of the callback.
     */
    private int failedAttempts;
    /**
     * When false, the first finished failure is swallowed and the flag flips to true, so only
     * later finished failures reach the callback.
     */
    private boolean notifyOnFailure;
    private ImageView imageView;
    private FingerprintCallback callback;
    private boolean cancelled;
    private Runnable resetIconRunnable;

    private FingerprintHelper() {

    }

    public static FingerprintHelper getInstance() {
        if (instance == null) {
            instance = new FingerprintHelper();
        }
        return instance;
    }

    private int delayMillis = 0;
    /**
     * Resets the failure count and builds the runnable that restores the fingerprint icon. The
     * same runnable instance is posted and removed later, so removeCallbacks finds it.
     */
    public void setup(ImageView imageView, boolean notifyOnFailure, int delayMillis, FingerprintCallback callback) {
        this.imageView = imageView;
        this.notifyOnFailure = notifyOnFailure;
        this.delayMillis = delayMillis;
        this.callback = callback;
        this.failedAttempts = 0;
        resetIconRunnable = new Runnable() {
            @Override
            public void run() {
                if (FingerprintHelper.this.imageView != null)
                    FingerprintHelper.this.imageView.setImageResource(R.drawable.baseline_fingerprint_white_48);
            }
        };
    }

    public boolean isAvailable() {
        return Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered();
    }

    public boolean hasHardware() {
        return Reprint.isHardwarePresent();
    }


    /**
     * Does nothing unless hardware is present and a fingerprint is registered; clears cancelled so
     * this session's failures are reported.
     */
    public void startListening() {
        if (!isAvailable()) return;

        cancelled = false;
        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onFailure(AuthenticationFailureReason result, boolean finished, CharSequence error, int helpId,
                          int errorCode) {
                // Example: two non-final failures and then a finished failure with notifyOnFailure
                // true report canRetry true and reset the count to 0; with no earlier failures
                // canRetry is false.
                if (finished) {
                    if (cancelled) return;
                    if (notifyOnFailure) {
                        // Authentication has finished with a failure
                        if (FingerprintHelper.this.imageView != null) {
                            FingerprintHelper.this.imageView.removeCallbacks(resetIconRunnable);
                            FingerprintHelper.this.imageView.setImageResource(R.drawable.baseline_priority_high_white_48);
                        }
                        if (FingerprintHelper.this.callback != null) {
                            FingerprintHelper.this.callback.onFailure(error, failedAttempts > 0);
                        }
                        failedAttempts = 0;
                    } else {
                        notifyOnFailure = true;
                    }
                } else {
                    // Some fingerprint attempts have failed
                    if (FingerprintHelper.this.imageView != null) {
                        FingerprintHelper.this.imageView.setImageResource(R.drawable.baseline_priority_high_white_48);
                        // The error icon reverts after 1600 ms unless a success or a reported
                        // finished failure removes the pending reset first.
                        FingerprintHelper.this.imageView.postDelayed(resetIconRunnable, 1600);
                    }
                    failedAttempts++;
                }
            }

            @Override
            public void onSuccess(int requestId) {
                if (FingerprintHelper.this.imageView != null) {
                    FingerprintHelper.this.imageView.removeCallbacks(resetIconRunnable);
                    FingerprintHelper.this.imageView.setImageResource(R.drawable.baseline_check_white_48);
                }

                // new Handler() binds to the looper of the thread running onSuccess, and
                // delayMillis from setup sets how long the check icon shows before onComplete.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (FingerprintHelper.this.callback != null) {
                            FingerprintHelper.this.callback.onComplete();
                        }
                    }
                }, delayMillis);

                failedAttempts = 0;
            }
        });
        // Set right after authentication starts, replacing any error or check icon left from an
        // earlier session.
        if (imageView != null) {
            imageView.setImageResource(R.drawable.baseline_fingerprint_white_48);
        }

    }

    public void stopListening() {
        // Set before cancelAuthentication() so a finished callback arriving from here on is ignored.
        cancelled = true;
        Reprint.cancelAuthentication();
    }

    public interface FingerprintCallback {
        void onComplete();
        void onFailure(CharSequence message, boolean canRetry);
    }
}

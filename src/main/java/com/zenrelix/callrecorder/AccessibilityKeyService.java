package com.zenrelix.callrecorder;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.calldorado.Calldorado;

/**
 * Counts key-up events while the hang-up setting is on. When volume down is released twice
 * within one second, it calls Calldorado.l with HangUp and then Calldorado.g.
 */
public class AccessibilityKeyService extends AccessibilityService {

    public static boolean enabled = true;
    /**
     * Keys to match in order. The array length sets how many matching releases trigger the
     * hang-up.
     */
    private int[] volumeSequence = {KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN};
    int sequenceStep = 0;
    int matchCount = 0;
    long lastKeyTime = 0;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        event.getEventType();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (this == null) {
            NullPointerException e = new NullPointerException("Context is null");
            CrashReporter.recordException(e);
        } else {
            enabled = AppPreferences.getInstanceWithContext(this).isHotkeyEnabled();
        }

    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        return START_STICKY;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        Log.d("AccKeyService", "Received key event");
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_UP && enabled) {

            long now = System.currentTimeMillis();
            long dif = now - lastKeyTime;
            // lastKeyTime is only set on the first match, so both releases must fall within 1000
            // ms. For example, releases at 0 and 700 ms trigger the hang-up. Releases at 0 and
            // 1200 ms reset the count, and the second release counts as a new first one.
            if (dif > 1000) {
                // timeout
                sequenceStep = 0;
                matchCount = 0;
            }

            if (sequenceStep > 0 && keyCode != volumeSequence[sequenceStep]) {
                // button press sequence broken
                sequenceStep = 0;
            }

            // matchCount is used as an index. It is reset to 0 once it reaches the array length,
            // so it never goes out of bounds.
            if (keyCode == volumeSequence[matchCount]) {
                matchCount++;
                if (matchCount == 1) {
                    // record time of a first button press
                    lastKeyTime = System.currentTimeMillis();
                } else if (matchCount >= volumeSequence.length) {
                    // Cleared before the hang-up calls, so the next pair of presses starts
                    // counting from zero.
                    matchCount = 0;
                    Log.d("AccKeyService", "Trying to block the call!");
                    Calldorado.l(this, Calldorado.BlockType.HangUp);
                    Calldorado.g(this);
                }
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    Log.d("AccKeyService", "KeyUp");
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    Log.d("AccKeyService", "KeyDown");
                    break;
            }
        }

        // Returns the superclass result, so the volume keys are not consumed here and keep their
        // normal effect.
        return super.onKeyEvent(event);
    }
}

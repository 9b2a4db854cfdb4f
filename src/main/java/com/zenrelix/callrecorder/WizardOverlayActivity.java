/*
 * Shows a see-through guide overlay whose layout is picked by the integer "step" extra of the
 * starting intent: step 1 plays a switch animation, step 2 shows a static layout. The overlay
 * closes itself on the back key, on touches it receives during steps 1 and 2, and when it stops.
 * While alive it listens for local broadcasts of the sync-file-changed action through a
 * MessageHandler built on this activity. It also closes when onProgress gets message id 999.
 */
package com.zenrelix.callrecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class WizardOverlayActivity extends Activity implements ProgressListener {
    private static String TAG = "WizardOverlayActivity";
    /**
     * Set to 1 or 2 to choose a layout; any other value, including 0 when no extras are given,
     * shows no content view.
     */
    private int step;
    private Handler handler = new MessageHandler(this);
    private MessageBroadcastReceiver receiver = null;
    LocalBroadcastManager broadcastManager = null;

    @Override
    public void onProgress(int n, int d, int messageId) {
        if (messageId == 999) {
            Log.i(TAG, "Received Broadcast, finishing....");
            finish();
        }
    }

    public boolean dispatchKeyEvent(KeyEvent e) {
        Log.i("WizardOverlayActivity", "Key Event:" + e.toString());
        boolean isBackKeyDown = e.getKeyCode() == KeyEvent.KEYCODE_BACK;

        // Both down and up back events close the overlay and are consumed.
        if (isBackKeyDown) {
            finish();
            return true;
        }

        return super.dispatchKeyEvent(e);

    }


    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In steps 1 and 2 any touch that reaches this window closes it and is not passed on.
        if ((step == 1) || (step == 2)) {
            finish();
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.
                    SCREEN_ORIENTATION_PORTRAIT);
        }
        step = 0;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt yields 0 when the key is absent, keeping the default.
            step = bundle.getInt("step");
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0x0);
        }
        // FLAG_NOT_TOUCHABLE makes touches fall through to the windows behind, so the overlay does
        // not block the screen it explains.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if (step == 1) {
            setContentView(R.layout.wizard_overlay_step1);
            ImageView onOffView = (ImageView) findViewById(R.id.switch_onnoff);
            onOffView.setImageResource(R.drawable.switch_onoff_animation);
            AnimationDrawable frameAnimation =
                    (AnimationDrawable) onOffView.getDrawable();
            frameAnimation.start();
        } else if (step == 2){
            setContentView(R.layout.wizard_overlay_step2);
        }

        receiver = new MessageBroadcastReceiver(handler);
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // Registered on the application context here and unregistered in onDestroy.
        broadcastManager.registerReceiver(receiver, new IntentFilter(AppConstants.syncFileChangedAction));
        Log.i(TAG, "onCreate");
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means the overlay never stays behind once it leaves the screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (broadcastManager != null && receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }
}

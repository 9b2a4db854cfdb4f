/*
 * Settings screen for shake-to-record: a checkbox and a sensitivity bar backed by default
 * SharedPreferences, and a live ShakeDetector whose hits change the shake button so the user can
 * test the sensitivity. The detector threshold is always the bar's progress plus 10, and that sum
 * is the stored value. onCreateView registers a local receiver for the purchase action and
 * onDestroyView unregisters it. The detector is replaced when the view is recreated and released
 * in onDestroy.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lib.common.util.prefs.PrefsUtil;

public class ShakeSettingsFragment extends Fragment implements
        ProgressListener, FragmentFilter, ShakeDetector.ShakeListener {
    private View rootView = null;
    private CheckBox shakeCheckBox = null;
    private SeekBar thresholdBar;
    private Button shakeButton;
    private ShakeDetector shakeDetector = null;
    /**
     * Handed to the receiver created in onCreateView for the purchase broadcast.
     */
    private Handler handler = new MessageHandler(this);
    private MessageBroadcastReceiver shakeReceiver = null;
    private String shakeDetectedText;
    private String shakeMeText;
    /**
     * Latches the detected state so repeated onShake calls do nothing until resetShakeButton
     * clears it.
     */
    boolean detectedTextShown = false;
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The application context is used for preferences and for the local broadcast
        // registration; onDestroyView unregisters with the same context.
        context = getActivity().getApplicationContext();
        Resources resources = getResources();
        shakeDetectedText = resources.getString(R.string.shake_detected);
        getResources().getColor(R.color.primary_accent);
        shakeMeText = resources.getString(R.string.shake_me);
        getResources().getColor(R.color.list_green);

        rootView = inflater.inflate(R.layout.shake_settings, null);
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.llback);

        LinearLayout titleLayout = (LinearLayout) rootView.findViewById(R.id.ll_title);
        titleLayout.setOnClickListener(titleClickListener);
        shakeCheckBox = (CheckBox) rootView.findViewById(R.id.shake_check);
        thresholdBar = (SeekBar) rootView.findViewById(R.id.seekBar1);
        shakeButton = (Button) rootView.findViewById(R.id.button_shake_me);
        shakeButton.setOnClickListener(shakeButtonListener);
        // Runs before any listener is attached, so setting the checkbox and bar here triggers no
        // save or reset.
        loadSettings();

        shakeReceiver = new MessageBroadcastReceiver(handler);
        LocalBroadcastManager.getInstance(context).registerReceiver(shakeReceiver, new IntentFilter(
                AppConstants.purchaseIntentAction));

        // Shake detection object
        if (shakeDetector != null) {
            // Releasing the old detector keeps a recreated view from leaving two sensor listeners
            // registered.
            shakeDetector.unregister();
        }
        shakeDetector = new ShakeDetector(this);
        // Unregistered in onDestroy or when the view is recreated, so shakes are still reported
        // while the fragment is paused.
        SensorManager sensorService = (SensorManager) getActivity().getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        shakeDetector.register(sensorService);
        // A stored sensitivity of 25 loads as progress 15 and gives a threshold of 25 again.
        shakeDetector.setThreshold(thresholdBar.getProgress() + 10);

        shakeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Mode 1 ignores the second argument and saves the checkbox's current state.
                saveSetting(1, 0);
            }
        });

        thresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (shakeDetector != null) {
                    // Progress 0 maps to the lowest threshold, 10.
                    int threshold = progress + 10;
                    shakeDetector.setThreshold(threshold);
                    Log.w("SettingsFragment", "Setting ShakeDetector threshold to" + threshold);
                }
                // Moving the bar clears the detected state, so the next shake at the new threshold
                // shows feedback again.
                resetShakeButton();

            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (shakeReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(shakeReceiver);
            shakeReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shakeDetector != null) {
            shakeDetector.unregister();
            shakeDetector = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sensitivity is saved only on pause, as progress plus 10, matching the subtraction in
        // loadSettings.
        saveSetting(2, thresholdBar.getProgress() + 10);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onProgress(int progress, int requestId, int filesLeft) {

    }

    @Override
    public void onShake() {
        // Once feedback is shown, further shakes are ignored until the button is tapped or the bar
        // moves.
        if (detectedTextShown) {
            return;
        }

        shakeButton.setText(shakeDetectedText);
        detectedTextShown = true;
        Context localContext = context;
        // context is null until onCreateView has run, so the application-wide context stands in.
        if (context == null) {
            localContext = CallRecorderApp.getAppContext();
        }
        if (localContext != null) {
            shakeButton.setBackgroundColor(localContext.getResources().getColor(R.color
                    .primary_accent));
        }
    }

    @Override
    public void onShakeEnd() {

    }


    private void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean shakeToRecord = prefs.getBoolean("PREF_SHAKE_TO_RECORD", false);
        shakeCheckBox.setChecked(shakeToRecord);

        // The default of 10 loads as progress 0; a stored value under 10 gives a negative
        // progress, which the SeekBar clamps to its minimum.
        int threshold = prefs.getInt("PREF_SHAKE_SENSITIVITY", 10);
        Log.i("SettingsFragment", "Threshold Loaded:" + threshold);
        threshold -= 10;
        thresholdBar.setProgress(threshold);
    }

    private void resetShakeButton() {
        shakeButton.setText(shakeMeText);
        shakeButton.setBackgroundResource(R.drawable.ripple_button_settings);
        detectedTextShown = false;
    }

    /**
     * Mode 1 writes the checkbox state and mode 2 writes update as the sensitivity; any other mode
     * commits an empty edit.
     */
    private void saveSetting(int mode, int update) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences
                (context).edit();
        switch (mode) {
            case 1:
                prefs.putBoolean("PREF_SHAKE_TO_RECORD", shakeCheckBox.isChecked());
                break;
            case 2:
                prefs.putInt("PREF_SHAKE_SENSITIVITY", update);
                break;

        }

        PrefsUtil.apply(prefs);
    }

    @Override
    public boolean shouldShow(Fragment childFragment) {
        // Returns true only for instances of this class.
        if (childFragment instanceof ShakeSettingsFragment) {
            return true;
        }
        return false;
    }

    View.OnClickListener shakeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the shake button's id resets it.
            switch (v.getId()) {
                case R.id.button_shake_me:
                    resetShakeButton();
                    break;
            }

        }
    };

    View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Any exception from getting the activity or replacing its fragment is printed and
                // ignored.
                CallRecorder mainActivity = CallRecorder.getInstance();
                mainActivity.replaceMainFragment(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}

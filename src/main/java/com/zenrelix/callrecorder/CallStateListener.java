/*
 * Turns telephony call-state changes into recording actions. It tracks whether a call is incoming
 * or active, decides on off-hook whether to record at once or show the record widget, and on idle
 * shows an after-call view and stops recording. phoneNumber, inCall, recordingStarted and
 * currentRecord are static, so every instance shares them, while ringing, the shake detector and
 * the idle guard belong to each instance. The expected order is RINGING (incoming only), OFFHOOK,
 * then IDLE. A shake during a call can also start recording, and IDLE resets everything for the
 * next call.
 */
package com.zenrelix.callrecorder;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calldorado.Calldorado;

public class CallStateListener implements ShakeDetector.ShakeListener {
    /**
     * Set on RINGING or OFFHOOK when the number is non-null, cleared on IDLE, and passed to the
     * service by startRecording.
     */
    public static String phoneNumber;
    /**
     * True from the first OFFHOOK until IDLE; a second OFFHOOK in the same call is ignored and
     * shakes outside a call are dropped.
     */
    public static boolean inCall = false;
    /**
     * Static guard so RecordService is started only once until stopRecording clears it, whichever
     * path asked first.
     */
    static boolean recordingStarted = false;
    boolean ringing = false;
    private ShakeDetector shakeDetector = null;
    boolean shakeEnabled;
    /**
     * Set after the first shake of a call so later shakes do not start recording again; reset on
     * IDLE.
     */
    boolean shakeTriggered = false;
    private CallBlockFilter resolver = null;
    private Context context = null;
    SharedPreferences prefs;

    /**
     * Created by startRecording and completed on IDLE through FileOperations.fillRecordingDetails;
     * null at IDLE means nothing was recorded for the call.
     */
    public static CallRecord currentRecord = null;

    // Protects multiple calls of onCallStateChanged(CALL_STATE_IDLE)
    boolean offhookHandled = false;

    /**
     * The filter and the default shared preferences are obtained once here and reused for every
     * call.
     */
    public CallStateListener(Context con) {
        Log.e("MyPhoneListener", "MyPhoneListener constructor");
        context = con;
        resolver = new CallBlockFilter(con);
        prefs = PreferenceManager.getDefaultSharedPreferences(con);
    }

    /**
     * Recording goes ahead exactly when allowsRecording returns true. A null result would
     * throw on unboxing.
     */
    private boolean shouldRecord(String number) {
        Boolean allowed = resolver.allowsRecording(number);
        if (!allowed) {
            Log.w("MyPhoneListener", "RecordService::onStartCommand RESOLVER SAD FALSE, not recording");
            return false;
        }
        Log.w("MyPhoneListener", "RecordService::onStartCommand RESOLVER SAD TRUE, starting recording");
        return true;
    }


    private String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Any exception from the widget is printed and ignored, so IDLE handling still reaches
     * stopRecording.
     */
    private void dismissWidget() {
        try {
            RecordWidget recordingWidget = RecordWidget.getInstance();
            recordingWidget.removeView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on each handled OFFHOOK. The detector is registered only when the preference is on,
     * using PREF_SHAKE_SENSITIVITY with 13 as the default threshold; IDLE unregisters it.
     */
    private void setupShakeDetection() {
        try {

            shakeEnabled = prefs.getBoolean("PREF_SHAKE_TO_RECORD", false);
            if (shakeEnabled) {
                Log.w("MyPhoneListener", "Shake to Record Enabled, starting detection!!!");
                shakeDetector = new ShakeDetector(this);
                shakeDetector.setThreshold(prefs.getInt("PREF_SHAKE_SENSITIVITY", 13));
                SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                shakeDetector.register(mSensorManager);
            } else {
                Log.w("MyPhoneListener", "Shake to Record Disabled, detection not active!!!");
            }
        } catch (Exception e) {
            Log.e("MyPhoneListener", "", e);
        }
    }

    /**
     * goAsync keeps the broadcast active after onReceive returns until the PendingResult is
     * finished, and that result is handed to the widget. Nothing happens when the widget
     * preference is off.
     */
    private void showWidget(CallBroadcastReceiver callBroadcastReceiver) {
        if (AppPreferences.getInstance().isRecordingWidget()) {
            Log.d("MyPhoneListener", "Showing Widget!");
            BroadcastReceiver.PendingResult result = callBroadcastReceiver.goAsync();
            RecordWidget recordingWidget = RecordWidget.getInstance();
            recordingWidget.show(context, result);
        }
    }

    /**
     * Starts recording only during a call with shake enabled, and only on the first shake.
     * shakeTriggered is set after the attempt whatever its outcome.
     */
    @Override
    public void onShake() {
        Log.i("MyPhoneListener", "Shake detected!!!");
        if (!inCall) {
            Log.e("MyPhoneListener", "hearShake received while not in call!");
            return;
        }
        if (!shakeEnabled) {
            Log.e("MyPhoneListener", "hearShake received but shake disabled!");
            return;
        }
        try {
            if (!shakeTriggered) {
                Log.i("MyPhoneListener", "Shake detected starting service!");
                startRecording();
            } else {
                Log.i("MyPhoneListener", "Shake detected but already recording!");
            }
        } catch (Exception e) {
            Log.e("MyPhoneListener", "", e);
        }
        shakeTriggered = true;
    }

    /**
     * Each branch guards against repeats: OFFHOOK through inCall, IDLE through offhookHandled.
     * Exceptions from any branch are logged instead of being propagated to the receiver.
     */
    public void onCallStateChanged(int state, String incomingNumber, CallBroadcastReceiver callBroadcastReceiver) {
        try {
            Log.i("MyPhoneListener", "MyPhoneListener::onCallStateChanged state:" + state + " incomingNumber:" + incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING: {
                    Log.d("MyPhoneListener", "CALL_STATE_RINGING, incoming number:" + incomingNumber);
                    // ringing marks the call as incoming until IDLE, which makes startRecording
                    // tag it "inc". A null number keeps the previously stored one.
                    ringing = true;
                    offhookHandled = false;
                    if (incomingNumber != null) {
                        phoneNumber = incomingNumber;
                    }
                    break;
                }
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    // Clearing the guard here lets the IDLE that ends this call run once.
                    offhookHandled = false;
                    if (inCall) {
                        Log.e("MyPhoneListener", "CALL_STATE_OFFHOOK, ALREADY CALLED");
                        break;
                    }
                    Log.d("MyPhoneListener", "CALL_STATE_OFFHOOK");
                    inCall = true;
                    if (incomingNumber != null) {
                        phoneNumber = incomingNumber;
                    }
                    // With auto recording on and the filter allowing the number, recording starts
                    // at once; otherwise the record widget is shown. Example: auto recording on
                    // but the number refused by the filter shows the widget.
                    Boolean autoRecording = AppPreferences.getInstance().isRecordCalls();
                    // Shake detection is set up in both cases, so a shake can still start
                    // recording when auto recording is off or the filter refused.
                    setupShakeDetection();
                    System.currentTimeMillis();

                    if (autoRecording && shouldRecord(getPhoneNumber())) {
                        startRecording();
                    } else {
                        showWidget(callBroadcastReceiver);
                    }

                    break;
                }
                case TelephonyManager.CALL_STATE_IDLE: {
                    Log.d("MyPhoneListener", "CALL_STATE_IDLE, stoping recording, incall:" + inCall);
                    // A repeated IDLE after one was handled returns here, so the after-call view
                    // and the stop run once per call.
                    if (offhookHandled) {
                        Log.e("MyPhoneListener", "CALL_STATE_IDLE, ALREADY CALLED");
                        return;
                    }
                    offhookHandled = true;
                    // Clearing ringing makes the next call count as outgoing unless a RINGING
                    // arrives first.
                    ringing = false;
                    phoneNumber = null;
                    // IDLE without a preceding OFFHOOK, such as an unanswered incoming call, still
                    // shows the after-call view with no record and true as the last argument.
                    if (!inCall) {
                        Log.d("MyPhoneListener", "CALL_STATE_IDLE, NOT IN CALL");
                        currentRecord = null;
                        Calldorado.k(context, new AftercallCustomView(context, null,true));
                        return;
                    }

                    try {
                    // A record here means startRecording ran during this call, and its details are
                    // filled before the view is built.
                    if (currentRecord != null) {
                        currentRecord = FileOperations.fillRecordingDetails(currentRecord);
                        Calldorado.k(context, new AftercallCustomView(context, currentRecord, false));
                    } else {
                        if (!AppPreferences.getInstance().isRecordCalls()) {
                            // Call not recorded because automatic recording is off
                            Calldorado.k(context, new AftercallCustomView(context, null,false));
                        } else {
                            // Call not recorded although automatic recording is on
                            Calldorado.k(context, new AftercallCustomView(context, null,true));
                        }
                    }
                    } catch (Exception e) {
                        Log.e("MyPhoneListener", "", e);
                    }
                    // State is reset after the view whatever its outcome; then the widget is
                    // dismissed and the service stopped.
                    currentRecord = null;
                    inCall = false;
                    if (shakeDetector != null) {
                        shakeDetector.unregister();
                        shakeDetector = null;
                    }
                    shakeTriggered = false;

                    dismissWidget();
                    stopRecording();
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("MyPhoneListener", "", e);
        }
    }

    /**
     * The record's number field receives the call type, inc or out, and its name field receives
     * the phone number, matching the calltype and phonenumber extras. ringing decides the type:
     * RINGING then OFFHOOK gives inc, OFFHOOK alone gives out.
     */
    public void startRecording() {
        Log.i("MyPhoneListener", "startRecording()");
        if (recordingStarted) {
            Log.i("MyPhoneListener", "Recording Already started, skipping...");
            return;
        }

        Log.i("MyPhoneListener", "Recording started");
        // Set before the service is started, so a second request from a shake or a repeated
        // OFFHOOK is skipped.
        recordingStarted = true;

        currentRecord = new CallRecord();
        try {
            Intent intent = new Intent(context, RecordService.class);
            if (!ringing) {
                intent.putExtra("phonenumber", phoneNumber);
                intent.putExtra("calltype", "out");
                Log.d("MyPhoneListener", "call type:out, usind dialed phone from buffer:" + phoneNumber);
                currentRecord.number = "out";
                currentRecord.name = phoneNumber;
            } else if (ringing) {
                intent.putExtra("phonenumber", phoneNumber);
                intent.putExtra("calltype", "inc");
                Log.d("MyPhoneListener", "call type:inc, usind incoming phone from buffer:" + phoneNumber);
                currentRecord.number = "inc";
                currentRecord.name = phoneNumber;
            }
            // From Android 8 the service goes through RecordService.bindAndStart. Older versions
            // use startService, whose null result means no matching service was found.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                RecordService.bindAndStart(context, intent);
            } else {
                ComponentName name = context.startService(intent);
                if (name == null) {
                    Log.e("MyPhoneListener", "startService for RecordService returned null ComponentName");
                } else {
                    Log.i("MyPhoneListener", "startService returned " + name.flattenToString());
                }
            }

        } catch (Exception e) {
            Log.e("MyPhoneListener", "", e);
        }
    }

    /**
     * Stops the service only when a start was recorded, and clears the flag so the next call can
     * start again.
     */
    public void stopRecording() {
        if (recordingStarted) {
            recordingStarted = false;
            context.stopService(new Intent(context, RecordService.class));
        }
    }

    @Override
    public void onShakeEnd() {

    }
}

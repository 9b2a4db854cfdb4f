/*
 * Turns telephony call-state callbacks into recording control. RINGING buffers the caller's
 * number; OFFHOOK marks the call active, arms shake detection and, when recording is enabled and
 * the filter accepts the number, starts RecordService; IDLE gives the after-call view its data,
 * tears down shake detection and stops the service. A call is typed "out" only if setdialednumber
 * runs before OFFHOOK. rec_started and currentFileData are static, so every instance shares one
 * recording state.
 */
package com.zenrelix.callrecorder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calldorado.Calldorado;


public class PhoneListener extends PhoneStateListener implements ShakeDetector.Listener {
    private static final String TAG = "CallRecorder";
    private Context context;
    String m_dialedphone = null;
    String incomingphone = null;
    SharedPreferences m_prefs;
    private FilterResolver filterResolver = null;
    /**
     * Shared by all instances; true from startRecording until stopRecording, and it turns a second
     * startRecording call into a no-op.
     */
    static boolean rec_started;
    boolean shake_to_rec_enabled;
    private ShakeDetector shakeDetector = null;
    /**
     * Set by the first shake of a call so that later shakes do not start recording again; cleared
     * at IDLE.
     */
    boolean shakedetected = false;
    /**
     * True only between OFFHOOK and the next IDLE; an IDLE with no OFFHOOK before it, such as an
     * unanswered incoming call, takes the early branch below.
     */
    boolean inCall = false;
    private long callStartedTime;
    /**
     * Created empty by startRecording, completed by FileUtil at IDLE, then reset to null; null
     * means no recording was started during this call.
     */
    public static RecFileData currentFileData;
    private String finalPhone;
    private int finalType;

    public PhoneListener(Context context) {
        Log.e (TAG, "PhoneListener constructor");
        this.context = context;
        filterResolver = new FilterResolver(context);
        m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Callback invoked when device call state changes.
     */
    @Override
    @SuppressWarnings("deprecation")
	public void onCallStateChanged(int state, String incomingNumber) {
        try {
            Log.i(TAG, "PhoneListener::onCallStateChanged state:" + state + " incomingNumber:" + incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // at end of call
                    Log.d(TAG, "CALL_STATE_IDLE, stoping recording");

                    // No call was answered or placed, so the after-call view gets no file data and
                    // the true flag.
                    if (!inCall) {
                        Log.d(TAG, "CALL_STATE_IDLE, NOT IN CALL");
                        currentFileData = null;
                        Calldorado.setAftercallCustomView(new AftercallCustomView(context, null, true));
                        break;
                    }
                    
                    // There are three cases. If a recording ran, its file data is refreshed and
                    // shown. If recording is disabled in settings, null data goes with false. If
                    // recording is enabled but nothing was started (the filter declined and there
                    // was no shake), null goes with true. In the else branch, currentFileData is
                    // already null.
                    if (currentFileData != null) {
                        currentFileData = FileUtil.getFileData(currentFileData);
                        Calldorado.setAftercallCustomView(new AftercallCustomView(context, currentFileData, false));
                    } else {
                        if (!MainAppData.getInstance().isRecordingEnabled()) {
                            Calldorado.setAftercallCustomView(new AftercallCustomView(context, currentFileData, false));
                        } else {
                            Calldorado.setAftercallCustomView(new AftercallCustomView(context, null, true));
                        }
                    }
                    
                    currentFileData = null;

                    inCall = false;
                    if (shakeDetector != null) {
                        shakeDetector.stop();
                        shakeDetector = null;
                    }
                    shakedetected = false;


                    // Buffered numbers are cleared only when a recording ran; otherwise they stay
                    // until the next RINGING or setdialednumber replaces them.
                    if (rec_started) {
                        m_dialedphone = null;
                        incomingphone = null;
                    }
                    // Does nothing if no recording was started during this call.
                    stopRecording();

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // at start of call
                    GoogleNativeAfterCallAd.getInstance().prepareAd(CallRecorderApp.getInstance());

                    // OFFHOOK may report an empty number; the value buffered at RINGING or by
                    // setdialednumber is then kept.
                    if (incomingNumber != null && incomingNumber.length() > 0) {
                        incomingphone = incomingNumber;
                        Log.d(TAG, "Number NOT empty");
                    } else {
                        Log.d(TAG, "Number empty setting from receiver");
                    }

                    Log.d(TAG, "CALL_STATE_OFFHOOK starting recording, dialoed phone:" + m_dialedphone + " incomingPhone:" + incomingphone);
                    inCall = true;

                    Boolean rec_enabled = MainAppData.getInstance().isRecordingEnabled();

                    // Armed before the enabled check, so a shake can still start recording when
                    // the setting is off or the filter below declines the number.
                    setupshakedetection();
                    callStartedTime = System.currentTimeMillis();
                    if (!rec_enabled) {
                        return;
                    }
                    // getphone prefers the dialed number; a null result is passed to the filter as
                    // it is.
                    if (checkfilter(getphone())) {
                        startRecording();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // called when someone is ringing to this phone
                    Log.d(TAG, "CALL_STATE_RINGING, incoming number:" + incomingNumber);
                    // Clearing the dialed number makes getphone and startRecording treat this call
                    // as incoming.
                    m_dialedphone = null;
                    incomingphone = incomingNumber;

                    GoogleNativeAfterCallAd.getInstance().prepareAd(CallRecorderApp.getInstance());
                    break;

            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Returns the dialed number if it is set, otherwise the incoming one, which may be null.
     */
    private String getphone() {
        if (m_dialedphone != null)
            return m_dialedphone;
        else
            return incomingphone;
    }

    private boolean checkfilter(String phone) {
        boolean startrec = false;

        // FilterResolver decides from the number alone whether this call is recorded.
        startrec = filterResolver.FilterShouldRecord(phone);
        if (startrec == false) {
            Log.w(TAG, "RecordService::onStartCommand RESOLVER SAD FALSE, not recording");
        } else {
            Log.w(TAG, "RecordService::onStartCommand RESOLVER SAD TRUE, starting recording");
        }
        return startrec;
    }

    /**
     * The preference is reread on every OFFHOOK; a fresh detector is made each time, and IDLE
     * stops it.
     */
    private void setupshakedetection() {
        try {
            shake_to_rec_enabled = m_prefs.getBoolean("PREF_SHAKE_TO_RECORD", false);
            if (shake_to_rec_enabled) {
                Log.w (TAG, "Shake to Record Enabled, starting detection!!!");
                shakeDetector = new ShakeDetector(this);
                SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                shakeDetector.start(mSensorManager);
            } else {
                Log.w(TAG, "Shake to Record Disabled, detection not active!!!");
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public void hearShake() {
        Log.i(TAG, "Shake detected!!!");
        // Shakes outside a call, or with the setting off, are ignored.
        if (!inCall) {
            Log.e(TAG, "hearShake received while not in call!");
            return;
        }
        if (!shake_to_rec_enabled) {
            Log.e(TAG, "hearShake received but shake disabled!");
            return;
        }

        try {
            if (!shakedetected) {
                Log.i(TAG, "Shake detected starting service!");
                startRecording();
            } else {
                Log.i(TAG, "Shake detected but already recording!");
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        // Set even if startRecording threw, so each call makes at most one shake-triggered
        // attempt.
        shakedetected = true;
    }
    @Override
    public void faceDown() {
    }

    public void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Clearing the incoming number makes the next startRecording type the call as "out".
     */
    public void setdialednumber(String phone) {
        m_dialedphone = phone;
        incomingphone = null;
    }

    /**
     * A non-empty dialed number wins and gives type "out"; otherwise a non-empty incoming number
     * gives "inc". If both are empty, the intent carries no number and the file data keeps "" for
     * type and Phone. Example: m_dialedphone "" and incomingphone "123" give "inc" with "123".
     */
    public void startRecording() {
        if (rec_started) {
            Log.i(TAG, "Recording Already started, skipping...");
            return;
        }
        // The flag is set before the service starts and stays set until stopRecording, whatever
        // startService returns.
        rec_started = true;
        currentFileData = new RecFileData();
        try {
            Intent mrecordintent = new Intent(context, RecordService.class);

            if (m_dialedphone != null && m_dialedphone.length() > 0) {
                mrecordintent.putExtra("phonenumber", m_dialedphone);
                mrecordintent.putExtra("calltype", "out");
                Log.d(TAG, "call type:out, usind dialed phone from buffer:" + m_dialedphone);
                currentFileData.type = "out";
                currentFileData.Phone = m_dialedphone;
            } else if (incomingphone != null && incomingphone.length() > 0) {
                mrecordintent.putExtra("phonenumber", incomingphone);
                mrecordintent.putExtra("calltype", "inc");
                Log.d(TAG, "call type:inc, usind incoming phone from buffer:" + incomingphone);
                currentFileData.type = "inc";
                currentFileData.Phone = incomingphone;
            }
			ComponentName cn;
            // startService returns null when the service cannot be found; the result is only
            // logged.
            cn = context.startService(mrecordintent);
			if (cn == null) {
				Log.e(TAG, "startService for RecordService returned null ComponentName");
			} else {
				Log.i(TAG, "startService returned " + cn.flattenToString());
			}
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }
    /**
     * Stops RecordService only if the shared flag says a recording was started.
     */
    public void stopRecording() {
        if (rec_started) {
            rec_started = false;
            context.stopService(new Intent(context, RecordService.class));
        }
    }
}

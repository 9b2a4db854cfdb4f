/*
 * Wraps an AudioRecord, which may come from Native.d, and pairs each capture step with Native
 * calls. The constructor picks the recorder, decides from API level and audio source whether
 * native calls are enabled, then runs the init and attach calls. startRecording attaches again
 * after capture begins and schedules a later Native.stop, while stopRecording and release call
 * Native.stop before touching the recorder. The init, attach and stop calls catch
 * UnsatisfiedLinkError and report it, so a missing native library still leaves the plain
 * AudioRecord working.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class AudioRecordWrapper {
    private final Context context;
    private final AudioRecord recorder;
    /**
     * Set once in the constructor; it gates the init and attach calls but not Native.stop.
     */
    private final boolean nativeEnabled;

    public AudioRecordWrapper(Context context, int audioSource,
                              int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, boolean enableNativeAudio)
            throws IllegalArgumentException {

        AudioRecord nativeRecord = null;
        // getNativeMode yields only -2, -1, 5, 6 or 7, so Native.d is tried only for 5, 6 and 7;
        // with -1 or -2 the plain constructor below is used.
        int nativeMode = getNativeMode();
        if (nativeMode > 0) {
            nativeRecord = (AudioRecord)Native.d(context, audioSource, sampleRateInHz,
                    channelConfig, audioFormat, bufferSizeInBytes, nativeMode);
        }

        // A null result from Native.d falls back to a standard AudioRecord with the same
        // arguments, so recorder is never null after this line.
        recorder = (nativeRecord != null) ? nativeRecord :
                new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);

        this.context = context;

        // From Android 9 on, native calls are off for every source. Below it, the three voice-call
        // sources turn them off and any other source follows enableNativeAudio; for example MIC
        // with true turns them on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            nativeEnabled = false;
        } else {
            nativeEnabled = (audioSource == MediaRecorder.AudioSource.VOICE_CALL ||
                    audioSource == MediaRecorder.AudioSource.VOICE_DOWNLINK ||
                    audioSource == MediaRecorder.AudioSource.VOICE_UPLINK) ? false : enableNativeAudio;
        }
        // Must run after recorder, context and nativeEnabled are assigned, since initNative and
        // attachNative read all three.
        setupNative();

    }

    private void attachNative() {
        if (nativeEnabled) {
            try {
                Native.readWithTimeout(context, recorder);
            } catch (UnsatisfiedLinkError e1) {
                e1.printStackTrace();
                CrashReporter.recordException(e1);
            }
        }
    }

    private void initNative() {
        if (nativeEnabled) {
            try {
                Native.readNonBlocking(context, recorder);
            } catch (UnsatisfiedLinkError e1) {
                e1.printStackTrace();
                CrashReporter.recordException(e1);
            }
        }
    }

    /**
     * Init runs before attach; both do nothing when nativeEnabled is false.
     */
    private void setupNative() {
        initNative();
        attachNative();
    }

    /**
     * Not gated by nativeEnabled, so Native.stop is attempted on every stop and release, even when
     * init and attach were skipped.
     */
    private void releaseNative() {
        try {
            Native.stop();
        } catch (UnsatisfiedLinkError e1) {
            e1.printStackTrace();
            CrashReporter.recordException(e1);
        }
    }

    /**
     * Chooses a mode from API level, manufacturer and board; a positive value selects the Native.d
     * path in the constructor. Example: a samsung device on API 27 whose board contains universal
     * gets 5, while the same device on API 28 gets -2 before any board check.
     */
    static public int getNativeMode() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) { // Android 9 Pie
            return -2;
        }

        // Samsung devices on Android 8.0 / 8.1, chosen by board
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1
                && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            if (Build.BOARD.contains("universal")) {
                return 5;
            } else if (Build.BOARD.equalsIgnoreCase("MSM8998")) {
                return 6;
            }
        }

        // Motorola devices on Android 8.0 / 8.1 with MSM or SDM boards
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1
                && Build.MANUFACTURER.equalsIgnoreCase("motorola")
                && (Build.BOARD.startsWith("MSM") || Build.BOARD.startsWith("SDM"))) {

            return 7;
        }

        return -1;
    }

    public int getState() {
        return recorder.getState();
    }

    public int readSamples(short[] samples, int offsetInShorts, int sizeInShorts) {
        return recorder.read(samples, offsetInShorts, sizeInShorts);
    }

    public int readSamplesWithFlags(short[] samples, int offsetInShorts, int sizeInShorts, int readMode) {
        return recorder.read(samples, offsetInShorts, sizeInShorts, readMode);
    }


    /**
     * Native.stop runs before the recorder is released; after release the AudioRecord cannot be
     * used again, so this is the last call on the wrapper.
     */
    public void release() {
        releaseNative();
        recorder.release();
    }

    public void startRecording() throws IllegalStateException {
        // Attach is repeated once capture runs. The main-looper Handler lets this be called from a
        // thread without a Looper, and Native.stop runs 50 ms later.
        recorder.startRecording();
        attachNative();

        // Release native processing shortly after capture has started
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseNative();
            }
        }, 50);
    }

    /**
     * Native.stop runs before recorder.stop, which throws IllegalStateException if the recorder
     * was not initialized.
     */
    public void stopRecording() throws IllegalStateException {
        releaseNative();
        recorder.stop();
    }


};

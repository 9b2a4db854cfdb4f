/*
 * Wraps an AudioRecord and delegates the read, state and lifecycle calls to it. On certain Samsung
 * and Motorola builds the record comes from Native.d, with the platform constructor as fallback.
 * When mFixRecording is set, native read routines run on the record at construction and again at
 * start. Native.stop ends them 50 ms after start, and again on stop and release.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.RequiresApi;

import com.crashlytics.android.Crashlytics;

public class MyAudioRecord implements AudioRecordInterface{
    private final boolean mFixRecording;
    private final AudioRecord mAudioRecord;
    private final Context mContext;
    /**
     * API level 27, Android 8.1, the upper bound of the device checks below.
     */
    private static final int O_MR1_VERSION = 27;


    public MyAudioRecord(Context context, int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInShorts, boolean fixRecording) throws IllegalArgumentException{
        int nativeInterfaceType = useNativeAudioRecord();
        AudioRecord audioRecord = null;
        // Only a positive type from useNativeAudioRecord takes the native path; -1 skips it.
        if (nativeInterfaceType > 0) {
            audioRecord = (AudioRecord) Native.d(context, audioSource,sampleRateInHz, channelConfig, audioFormat, bufferSizeInShorts, nativeInterfaceType);
        }
        // A null from Native.d falls back to the platform constructor, which can throw
        // IllegalArgumentException.
        mAudioRecord = audioRecord != null ? audioRecord : new AudioRecord(audioSource,sampleRateInHz, channelConfig, audioFormat, bufferSizeInShorts);
        mContext = context;

        // Voice-call sources never run the fix routines, whatever fixRecording says.
        if (audioSource == MediaRecorder.AudioSource.VOICE_UPLINK ||
                audioSource == MediaRecorder.AudioSource.VOICE_CALL ||
                audioSource == MediaRecorder.AudioSource.VOICE_DOWNLINK) {
            mFixRecording = false;
        }
        else {
            mFixRecording = fixRecording;
        }
        startFixing();
    }

    private void fixHuawei() {
        if (mFixRecording) {
            try {
                Native.readWithTimeout(mContext, mAudioRecord);
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    private void fixRecording() {
        if (mFixRecording) {
            try {
                Native.readNonBlocking(mContext, mAudioRecord);
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }
    /**
     * Runs from the constructor, so both routines act before startRecording is called.
     */
    private void startFixing() {
        fixRecording();
        fixHuawei();
    }

    /**
     * Not gated on mFixRecording, so Native.stop is called on every stop, release and post-start
     * timer.
     */
    private void stopFixing() {
        try {
            Native.stop();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public int getRecordingState() {
        return mAudioRecord.getRecordingState();
    }

    @Override
    public int getState() {
        return mAudioRecord.getState();
    }

    @Override
    public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        return mAudioRecord.read(audioData, offsetInBytes, sizeInBytes);
    }

    @Override
    public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
        return mAudioRecord.read(audioData, offsetInShorts, sizeInShorts);
    }

    @Override
    @RequiresApi(api = 23)
    public int read(short[] audioData, int offsetInShorts, int sizeInShorts, int readMode) {
        return mAudioRecord.read(audioData, offsetInShorts, sizeInShorts, readMode);
    }

    @Override
    public void release() {
        stopFixing();
        mAudioRecord.release();
    }

    @Override
    public void startRecording() throws java.lang.IllegalStateException {
        mAudioRecord.startRecording();
        fixHuawei();

        // Posted to the main looper, so fixHuawei's routine gets 50 ms after recording starts
        // before it is stopped on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                stopFixing();
            }
        }, 50);
    }

    @Override
    public void stop() throws java.lang.IllegalStateException {
        stopFixing();
        mAudioRecord.stop();
    }

    /**
     * Returns 5, 6 or 7 on API 26 to 27 for the matching manufacturer and board, and -1 otherwise.
     * For example, a Samsung on API 27 whose board name contains "universal" gets 5. The checks
     * run in order, so the first match wins.
     */
    public static int useNativeAudioRecord() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= O_MR1_VERSION && Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.BOARD.contains("universal")) {
            return 5;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= O_MR1_VERSION && Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.BOARD.equalsIgnoreCase("MSM8998")) {
            return 6;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= O_MR1_VERSION && Build.MANUFACTURER.equalsIgnoreCase("motorola") && (Build.BOARD.startsWith("MSM") || Build.BOARD.startsWith("SDM"))) {
            return 7;
        }

        return -1;
    }
}

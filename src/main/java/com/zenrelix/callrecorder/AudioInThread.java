/*
 * Captures audio on a background thread and passes the samples to an MP3 or WAV encoder that
 * writes to m_filePath. configure() must run first: it reads the audio source, gain, sample rate,
 * channel and encoding settings from preferences. run() then builds a recorder, falling back
 * through other rate and format combinations and then a microphone source, picks the encoder and
 * loops reading into m_buffer. stopRecording() sets a flag that the loop polls, then waits for
 * releaseResources() to set finished. Any combination found by the fallback is saved back to
 * preferences for the next configure().
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.uraroji.garage.android.lame.Lame;

import shared.lib.debug.config.DebugConfig;
import lib.common.util.prefs.PrefsUtil;

public class AudioInThread extends Thread {
    private static final String TAG = "CallRecorder";
    /**
     * The recorder's internal buffer is this many times the platform minimum. The field is static,
     * so it is shared by all instances.
     */
    private static int bufferMultiplier = 2;
    /**
     * Held per instance, so releaseResources() stops and clears only this instance's recorder.
     */
    private AudioRecordWrapper activeRecorder;
    private Context context;
    /**
     * stopRequested is written by the thread calling stopRecording() and read by the loop in
     * run(), and finished goes the other way. Both are volatile so each thread sees the other's
     * writes.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean finished = false;
    private int sampleRate = 8000;
    /**
     * 0 selects MP3 in run(); any other value selects WAV.
     */
    private int useWavEncoder = 0;
    /**
     * Passed to the MP3 encoder. configure() and configureRecorder() set it to 16 only for 8000
     * Hz.
     */
    private int lowRateMode = 0;
    private MediaPlayer m_player = null;
    private boolean dataWritten = false;
    private AudioDataListener m_encoder;
    private String m_filePath;
    /**
     * Holds the value from getMinBufferSize. It is also the number of samples requested per read
     * in run().
     */
    int m_minBufferSize;
    int m_bufferSize;
    private int audioSource;
    private boolean m_applyGain;
    private float m_gain;
    private int channelConfig;
    private int audioFormat;
    short[] m_buffer;

    AudioInThread(Context c)
    {
        context = c;
    }


    /**
     * Sizes m_buffer as sampleRate × channels × bytes per sample × 5, reading the current fields,
     * so those must already be final. For example, 8000 Hz mono 16-bit gives 8000×1×2×5 = 80000
     * shorts. Any encoding other than 16-bit keeps a factor of 1.
     */
    private void allocateBuffer() {
        int channelMultiplier = 1;
        if(channelConfig == AudioFormat.CHANNEL_IN_MONO)
        {
            channelMultiplier = 1;
        }
        else
        {
            channelMultiplier = 2;
        }
        int bitMultiplier = 1;
        if(audioFormat == AudioFormat.ENCODING_PCM_16BIT)
        {
            bitMultiplier = 2;
        }
        else if(audioFormat == AudioFormat.ENCODING_PCM_8BIT)
        {
            bitMultiplier = 1;
        }
        m_bufferSize = sampleRate * channelMultiplier * bitMultiplier * 5;
        m_buffer = new short[m_bufferSize];
    }

    /**
     * Tries the configured settings first and the fallback table second. It returns null only when
     * every attempt fails, and it leaves m_minBufferSize and m_buffer matching the recorder it
     * returns.
     */
    private AudioRecordWrapper createRecorder() {

        m_minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        AudioRecordWrapper retRecorder = null;

        try
        {
            retRecorder = new AudioRecordWrapper(context, audioSource, sampleRate, channelConfig, audioFormat, m_minBufferSize * bufferMultiplier, true);
            int i = 0;
            // wait up to about half a second for the recorder to initialize
            while (retRecorder.getState() != AudioRecord.RECORDSTATE_STOPPED) {
                SystemClock.sleep(100);
                if (i > 4) {
                    break;
                }
                i++;
            }
            // The configured settings worked, so nothing is written back to preferences.
            if(retRecorder.getState() == AudioRecord.RECORDSTATE_STOPPED)
            {
                Log.d(TAG, "RECORDER CREATED" + sampleRate + channelConfig + audioFormat);
                allocateBuffer();
                return retRecorder;
            }
            // Releases the failed instance before the loop builds further recorders.
            retRecorder.release();
            retRecorder = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }


        // try all possible combinations
        int sampleRates[] = {44100, 22050, 8000, 11025};  // try all combinations of sampling rate
        int encodingBits[] = {AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};
        int channels[] = {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};

        for(int rateLoop = 0; rateLoop<2; rateLoop++) {
            int bitsType = encodingBits[rateLoop];

            for (int channelLoop = 0; channelLoop < 2; channelLoop++) {
                int channelType = channels[channelLoop];

                for (int freqLoop = 0; freqLoop < 4; freqLoop++) {
                    int freq = sampleRates[freqLoop];

                    try {
                        Log.d(TAG, "Attempting rate " + freq + "Hz, bits: " + bitsType + ", channel: "
                                + channelType);

                        m_minBufferSize = AudioRecord.getMinBufferSize(freq, channelType, bitsType);

                        // Combinations the platform rejects are skipped without building a
                        // recorder.
                        if (m_minBufferSize == AudioRecord.ERROR_BAD_VALUE
                                || m_minBufferSize == AudioRecord.ERROR) {
                            continue;
                        }

                        retRecorder = new AudioRecordWrapper(context, audioSource, freq, channelType, bitsType,
                                m_minBufferSize * bufferMultiplier, true);

                        int secIndex = 0;
                        while (retRecorder.getState() != AudioRecord.RECORDSTATE_STOPPED) {
                            SystemClock.sleep(100);
                            if (secIndex > 4) {
                                break;
                            }
                            secIndex++;
                        }

                        // As above, a recorder that did not reach the stopped state within the
                        // wait is released before the next combination.
                        if (retRecorder.getState() != AudioRecord.RECORDSTATE_STOPPED) {
                            retRecorder.release();
                            continue;
                        }

                        // configureRecorder() updates sampleRate, channelConfig and audioFormat,
                        // which allocateBuffer() reads, so it has to come first.
                        configureRecorder(freq, channelType, bitsType);
                        allocateBuffer();

                        Log.d(TAG, "RECORDER CREATED IN LOOP, rate:" + freq + " channels:"
                                + channelType + " encoding:" + bitsType);
                        CrashReporter.log("RECORDER CREATED IN LOOP, rate:" + freq + " channels:"
                                + channelType + " encoding:" + bitsType);
                        // Records a non-fatal report so that uses of the fallback show up in crash
                        // reporting.
                        CrashReporter.recordException(new RuntimeException("LOOP"));

                        return retRecorder;
                    } catch (Exception e) {
                        // An exception for one combination does not stop the search.
                        Log.e(TAG, freq + "Exception, keep trying.", e);
                    }
                }
            }
        }
        return null;
    }
    /**
     * When the native MP3 library cannot be linked, it stores WAV as the format preference and
     * continues with WAV. The successful MP3 path returns before reaching startWavEncoding().
     */
    private void startMp3Encoding(int bufferSize) {

        try
        {
            Log.d(TAG, "MP3, Using MP3 Encoder");
            m_encoder = new Mp3RecordingThread();
            m_encoder.onConfigured((short) 1, (short)1, sampleRate, (short)lowRateMode, 1000000, bufferSize, m_filePath);
            return;
        }
        catch(UnsatisfiedLinkError e)
        {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = p.edit();
            editor.putInt("PREF_AUDIO_FORMAT", 1);
            useWavEncoder = 1;
            // commit() writes synchronously, so the preference is stored before encoding starts.
            editor.commit();
        }
        startWavEncoding(bufferSize);
    }

    private void startWavEncoding(int bufferSize) {

        Log.d(TAG, "WAV, Using WAV Audio format");
        m_encoder = new WaveWriter();
        // bitDepth holds the channel count here: 1 for mono, 2 otherwise. bitsPerChannel is 16 for
        // 16-bit PCM and 8 for anything else.
        int bitDepth = (channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2);
        int bitsPerChannel = (audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8);

        m_encoder.onConfigured((short) 1, (short)bitDepth, sampleRate, (short)bitsPerChannel, 1000000, bufferSize, m_filePath);
        m_encoder.onRecordingStart();
    }

    /**
     * Persists VOICE_COMMUNICATION as the source, so later configure() calls that read
     * PREF_AUDIO_SOURCE start from the microphone path.
     */
    private void saveMicSourcePreference() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt("PREF_AUDIO_SOURCE", AudioSource.VOICE_COMMUNICATION);
        PrefsUtil.apply(editor);
    }

    /**
     * Saves a working combination to AppPreferences so the next configure() starts from it. The
     * quality values 0 to 3 match the rates that configure() maps them back to.
     */
    private void configureRecorder(int freq, int channelType, int bitsType) {
        // Log what worked
        int qualityValue = 0;
        // Both flags are reset so that only this combination's conditions set them.
        lowRateMode = 0;
        useWavEncoder = 0;
        if(freq == 8000)
        {
            sampleRate = 8000;
            qualityValue = 0;
            lowRateMode = 16;
        }
        else if(freq == 11025) {
            sampleRate = 11025;
            qualityValue = 1;
            useWavEncoder = 1;
            Log.d(TAG, "11025, Forced to use 11025");
            CrashReporter.log("11025, Forced to use 11025");
            CrashReporter.recordException(new RuntimeException("11025"));
        }
        else if(freq == 22050) {
            sampleRate = 22050;
            qualityValue = 2;
        }
        else if(freq == 44100) {
            sampleRate = 44100;
            qualityValue = 3;
        }
        // Any of 11025 Hz, 8-bit or stereo leaves useWavEncoder at 1, so run() takes the WAV path.
        // For example, 44100 Hz mono 16-bit keeps it at 0 and uses MP3.
        if(bitsType == AudioFormat.ENCODING_PCM_8BIT)
        {
            useWavEncoder = 1;
            Log.d(TAG, "8BITOCM, Forced to use ENCODING_PCM_8BIT");
            CrashReporter.log("8BITOCM, Forced to use ENCODING_PCM_8BIT");
            CrashReporter.recordException(new RuntimeException("ENCODING_PCM_8BIT"));
        }
        if(channelType == AudioFormat.CHANNEL_IN_STEREO)
        {
            useWavEncoder = 1;
            Log.d(TAG, "STEREO, Forced to use CHANNEL_IN_STEREO");
            CrashReporter.log("STEREO, Forced to use CHANNEL_IN_STEREO");
            CrashReporter.recordException(new RuntimeException("CHANNEL_IN_STEREO"));
        }
        channelConfig = channelType;
        audioFormat = bitsType;
        // Stored so the next configure() reads these values instead of repeating the search.
        AppPreferences.getInstance().setAudioChannels(channelConfig);
        AppPreferences.getInstance().setAudioEncodingBitRate(audioFormat);
        AppPreferences.getInstance().setQualityLevel(qualityValue);
        AppPreferences.getInstance().setAudioFormat(useWavEncoder);
    }

    /**
     * Setting dataWritten tells run()'s finally block that the file received audio. With gain on,
     * each of the first readAudioSize samples is scaled and clamped to the short range. For
     * example, with gain 1.5 a sample of 30000 becomes 45000, which is clamped to 32767.
     */
    private void writeData(short[] buffer, int readAudioSize) {

        dataWritten = true;
        if(m_applyGain)
        {
            try
            {
                for(int index = 0; index < readAudioSize; index++)
                {
                    int newValue = (int)(buffer[index] * m_gain);
                    if(newValue < Short.MIN_VALUE)
                    {
                        newValue = Short.MIN_VALUE;
                    }
                    else if(newValue > Short.MAX_VALUE)
                    {
                        newValue = Short.MAX_VALUE;
                    }
                    buffer[index] = (short)newValue;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                CrashReporter.recordException(e);
            }
        }
        m_encoder.onAudioData(buffer, readAudioSize);
    }

    /**
     * Blocks the caller for at most about ten 200 ms sleeps (roughly 2 s) while run() finishes. If
     * run() still has not finished, release is handed to a new thread so the caller returns. An
     * interrupt only logs; the wait continues.
     */
    public void stopRecording() {
        Log.i(TAG, "Trying to STOP recording");
        stopRequested = true;
        int loopCounter = 0;

        while (!finished && loopCounter++ < 10) {
            try {
                Log.d(TAG, "SLEEPING, WAITING...");
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(!finished)
        {
            Log.e(TAG, "Audio IN Close, done is still false");
            CrashReporter.log("Audio IN Close, done is still false");
            CrashReporter.recordException(new RuntimeException("Audio IN Close"));

            Thread clean = new Thread() {

                @Override
                public void run() {
                    Log.e(TAG, "Releaseing Resources from the Thread");
                    releaseResources();
                }
            };
            clean.start();
        }
        Log.d(TAG, "DONE");
    }

    /**
     * Loads the library only when elapsedTime is 0. It returns false only if that load throws
     * UnsatisfiedLinkError, and any other elapsedTime returns true without loading anything.
     */
    public boolean initLame(int elapsedTime) {
        try
        {
            if(elapsedTime == 0)
            {
                Lame.loadLibrary();
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            e.printStackTrace();
            CrashReporter.log("UnsatisfiedLinkError");
            CrashReporter.recordException(e);
            return false;
        }
        return true;
    }

    /**
     * Must be called before start(). The source comes from PREF_AUDIO_SOURCE, with VOICE_CALL as
     * the default when the native mode is positive. Otherwise it depends on SDK level: P defaults
     * to VOICE_COMMUNICATION; above P it is always VOICE_RECOGNITION and the preference is
     * ignored; below M (except 5.1 on boards containing "msm89") it defaults to VOICE_CALL;
     * everything else defaults to VOICE_COMMUNICATION.
     */
    public void configure(String fileName) {
        m_filePath = fileName;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int recordingMode = AudioRecordWrapper.getNativeMode();

        if(recordingMode > 0)
        {
            audioSource = settings.getInt("PREF_AUDIO_SOURCE", AudioSource.VOICE_CALL);
        }
        else
        {
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
            {
                audioSource = settings.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            }
            else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            {
                audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
            }
            else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                    !(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1
                    && Build.BOARD.contains("msm89")))
            {
                audioSource = settings.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_CALL);
            }
            else
            {
                audioSource = settings.getInt("PREF_AUDIO_SOURCE", AudioSource.VOICE_COMMUNICATION);
            }

        }
        m_applyGain = AppPreferences
                .getInstanceWithContext(context)
                .isGainEnabled();
        // Gain is level / 10 + 1. For example, level 5 gives 1.5 and level 0 gives 1.0, which
        // leaves samples unchanged.
        m_gain =  AppPreferences
                .getInstanceWithContext(context)
                .getGainLevel() / 10.0f;
        m_gain += 1.0f;

        int quality = AppPreferences.getInstanceWithContext(context).getQualityLevel();
        useWavEncoder = AppPreferences.getInstanceWithContext(context).getAudioFormat();


        // Maps quality 0 to 3 onto 8000, 11025, 22050 and 44100 Hz, the reverse of
        // configureRecorder(); any other value uses 44100. Quality 1 forces WAV and also persists
        // that choice.
        if(quality == 0)
        {
            sampleRate = 8000;
            lowRateMode = 16;
        }
        else if(quality == 1)
        {
            sampleRate = 11025;
            useWavEncoder = 1;
            AppPreferences.getInstanceWithContext(context).setAudioFormat(1);
        }
        else if(quality == 2)
        {
            sampleRate = 22050;
        }
        else if(quality == 3)
        {
            sampleRate = 44100;
        }
        else
        {
            sampleRate = 44100;
        }

        // Read as stored, and configureRecorder() overwrites them when the fallback finds a
        // working combination.
        channelConfig = AppPreferences.getInstanceWithContext(context).getAudioChannels();
        audioFormat = AppPreferences.getInstanceWithContext(context).getAudioEncodingBitRate();

        Log.i(TAG, "Setting Sampling rate to" + sampleRate);
    }

    /**
     * Stops the recorder, finalises the encoder and stops the player, each inside its own try so
     * that one failure does not skip the later steps. finished is set last, so stopRecording()
     * sees true only after all three steps.
     */
    public void releaseResources() {
        Log.i(TAG, "Recording file closed");

        if(activeRecorder != null) {
            try {
                activeRecorder.stopRecording();
                activeRecorder.release();
                activeRecorder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try
        {
            if(m_encoder != null) {
                m_encoder.onRecordingStop();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if(m_player != null) {
            try {
                m_player.stop();
                m_player.release();
                m_player = null;
            } catch (Exception e) {
            }
        }
        finished = true;
    }

    /**
     * The finally block runs on every exit, including the early return when no recorder can be
     * built, so releaseResources() always sets finished.
     */
    @Override
    public void run()
    {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        finished = false;
        // The persisted flag limits the microphone retry to one, across runs as well, for as long
        // as the flag stays set.
        boolean retriedMic = AppPreferences.getInstance().isSwitchedToMic();

        try
        {
            activeRecorder = createRecorder();
            // A retry happens only when the failing source was VOICE_CALL. It switches to
            // VOICE_COMMUNICATION and saves that choice.
            if(activeRecorder == null &&
                    audioSource == AudioSource.VOICE_CALL &&
                    !retriedMic)
            {
                Log.d(TAG, "ERROR while setting audio source, retrying with MIC");
                AppPreferences.getInstance().setSwitchedToMic(true);
                audioSource = AudioSource.VOICE_COMMUNICATION;
                saveMicSourcePreference();
                CrashReporter.log("Audio IN::Run, Error Creating recorder with default source, switched to MIC");
                CrashReporter.recordException(new RuntimeException("Recorder Exception"));
                activeRecorder = createRecorder();
            }

            if(activeRecorder == null)
            {
                CrashReporter.log("Audio IN::FATAL, Error Creating recorder with all possible options!");
                CrashReporter.recordException(new RuntimeException("Recorder Exception"));
                return;
            }

            // The encoder is chosen after createRecorder(), because the fallback can change
            // useWavEncoder.
            if(useWavEncoder == 0)
            {
                startMp3Encoding(m_bufferSize);
            }
            else
            {
                startWavEncoding(m_bufferSize);
            }

            activeRecorder.startRecording();
            Log.d(TAG, "Entering main loop");
            while (!stopRequested) {
                int readAudioSize = 0;
                // On M and above the read is non-blocking and returns 0 when no data is ready,
                // which the 20 ms sleep below handles. Older versions use a blocking read.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    readAudioSize = activeRecorder.readSamplesWithFlags(m_buffer, 0, m_minBufferSize, AudioRecord.READ_NON_BLOCKING);
                }
                else {
                    readAudioSize = activeRecorder.readSamples(m_buffer, 0, m_minBufferSize);
                }

                if (readAudioSize > 0) {
                    writeData(m_buffer, readAudioSize);
                } else if(readAudioSize == 0) {
                    Thread.sleep(20);
                } else if (readAudioSize < 0) {
                    Log.e(TAG, "Error reading voice audio, read returned:" + readAudioSize);
                    CrashReporter.log("Error reading voice audio, read returned:" + readAudioSize);
                    CrashReporter.recordException(new RuntimeException("Recorder Read Exception"));
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error reading voice audio", e);
            CrashReporter.log("Audio IN::Run, Error reading voice audio");
            CrashReporter.recordException(e);
        }
        catch(OutOfMemoryError e)
        {
            CrashReporter.recordException(e);
        }
        finally
        {
            if(DebugConfig.logEnabled) Log.d(TAG, "AudioIn.run() - m_filePath: " + m_filePath + "; writeDataCalled: " + dataWritten);
            // A run that wrote nothing records its file path as empty. Otherwise the flag is
            // cleared for a later run.
            if(!dataWritten) {
                AppPreferences.getInstance().setFileNoDataRecorded(m_filePath);
            }
            else {
                dataWritten = false;
            }
            try {
                releaseResources();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

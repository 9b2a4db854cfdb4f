/*
 * Streams recorded PCM into an MP3 file. onConfigured builds the LAME encoder, the output buffer
 * and the file stream. Each onAudioData call encodes one chunk and appends whatever frames the
 * encoder finished. onRecordingStop flushes the encoder's remaining frames and closes both the
 * file and the encoder. Those fields are only set in onConfigured, so it must run before the other
 * callbacks, and errors are logged rather than rethrown.
 */
package com.zenrelix.callrecorder;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.uraroji.garage.android.lame.Encoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Encodes 16-bit PCM to MP3 with the LAME Encoder and writes the frames straight to the file. MP3
 * has no header, so onRecordingStart is empty.
 */
public class Mp3Writer implements AudioDataListener{
    Encoder encoder = null;
    int mSampleRate = 0;
    int mBitRate = 0;
    byte[] mp3buffer = null;
    FileOutputStream out = null;

    @Override
    public void onRecordingStart() {
         // Do nothing. No header in mp3.
    }

    @Override
    public void onRecordingStop() {
       try {
            // flush drains the samples LAME still holds into mp3buffer and returns the byte count
            // written there.
            final int flushResult = encoder.flush(mp3buffer);
            if (flushResult != 0 && out != null) {
                   out.write(mp3buffer, 0, flushResult);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file even when the flush write throws.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            encoder.close();
        }

    }

    @Override
    public void onConfigured(short channels, short pcCMAudioFormat, int sampleRate, short mBitsPerSample, int src, int mBufferSize, String filePath) {
        this.mSampleRate = sampleRate;
        this.mBitRate = mBitsPerSample;
        // Builder arguments are input rate, output channels, output rate and bit rate, so output
        // is mono at the input sample rate, with mBitRate as the bit rate.
        encoder = new Encoder.Builder(mSampleRate, 1, mSampleRate, mBitRate).create();
        // Sized by the LAME worst-case rule of 1.25 times the sample count plus 7200 bytes, with
        // mBufferSize doubled first. For example, mBufferSize 4096 gives 7200 + 4096*2*1.25 =
        // 17440 bytes.
        mp3buffer = new byte[(int)(7200 + (mBufferSize * 2 * 1.25))];
        try {
            // If the file cannot be opened, out stays null and the failure is only printed.
            out = new FileOutputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioData(short[] aShortBuffer, int shortRead) {
       try {
            int byteCount = encoder.encode(aShortBuffer, aShortBuffer, shortRead, mp3buffer); /* same buffer for left and right channel */
            // A negative count is an encoder error; this chunk is dropped and recording carries
            // on.
            if (byteCount < 0) {
                Log.e("", "Encoder failed to encode");
                Crashlytics.log("Encoder failed to encode");
                Crashlytics.logException(new RuntimeException("Audio IN writedata Exception"));
                return;
            }
            // Zero means LAME buffered the samples without completing a frame yet.
            if (byteCount != 0) {
                try {
                    out.write(mp3buffer, 0, byteCount);
                } catch (IOException e) {
                    Log.e("", "Error writing to mp3 file", e);
                    Crashlytics.log("Error writing to mp3 file");
                    Crashlytics.logException(e);
                }
            }
        } catch (Exception e) {
            Crashlytics.log("Audio IN writedata geenral Exception");
            Crashlytics.logException(e);
            e.printStackTrace();
        }
  
    }


}

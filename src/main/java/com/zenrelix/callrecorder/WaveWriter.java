/*
 * Writes recorder callbacks out as a PCM WAV file, and the callbacks must arrive in order.
 * onConfigured stores the format, sizes the byte buffer and opens the file. onRecordingStart
 * writes the 44-byte header using the predicted data size. onAudioData runs repeatedly, turning
 * 16-bit samples into little-endian bytes, appending them and counting them. onRecordingStop
 * closes the stream, then reopens the file and overwrites the two size fields with the real byte
 * count. Exceptions are printed, and a failed data write also posts a memory-full notification.
 */
package com.zenrelix.callrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class WaveWriter implements AudioDataListener {

    // WAVE header
    /** WAVE format */
    private short audioFormat;

    /** The number of channels */
    private short channels;

    /** Sampling rate */
    private int sampleRate;

    /** Number of bits in sample */
    private short bitsPerSample;

    /** Number of bytes in audio data */
    private int dataSize;

    String path = null;
    /**
     * Counts audio bytes only, excluding the header, and is what onRecordingStop writes into the
     * header.
     */
    private int bytesWritten = 0;
    /**
     * Must hold 2 × size bytes for each onAudioData call. If it is too small the copy throws,
     * which is caught and shows the error notification.
     */
    byte[] sampleBuffer = null;
    FileOutputStream outputStream = null;
    RandomAccessFile randomAccessFile = null;

    /**
     * Makes the header patch in onRecordingStop run at most once.
     */
    boolean closed = false;

    /**
     * Posts on channel_03 under id 3, the same id RecordingNotifier uses, so each replaces the
     * other.
     */
    private void showErrorNotification() {
        try {
            Context context = CallRecorderApp.getAppContext();
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_03");
            builder.setContentTitle(context.getString(R.string.callx_error));
            builder.setContentText(context.getString(R.string.memory_full));
            builder.setSmallIcon(R.drawable.icon);
            Notification notification = builder.build();
            notificationManager.notify(3, notification);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * OutputStream.write(int) keeps only the low 8 bits, so each char becomes one byte.
     */
    private static void writeAscii(
            OutputStream out, String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }

    /**
     * Writes a little endian integer (4-bytes)
     */
    private static void writeIntLittleEndian(OutputStream out,
                                             int v) throws IOException {
        // The lowest byte goes first, so 0x12345678 is written as 78 56 34 12.
        out.write((v >> 0) & 0xff);
        out.write((v >> 8) & 0xff);
        out.write((v >> 16) & 0xff);
        out.write((v >> 24) & 0xff);
    }

    /**
     * Writes a little endian short (2-bytes)
     */
    private static void writeShortLittleEndian(
            OutputStream out, short v) throws IOException {
        // The & 0xff masks away the sign extension from shifting a negative short.
        out.write((v >> 0) & 0xff);
        out.write((v >> 8) & 0xff);
    }

    @Override
    public void onRecordingStart() {
        // If onConfigured could not open the file, outputStream is null; the NullPointerException
        // is caught and no header is written.
        try {
            writeAscii(outputStream, "RIFF");
            // 36 is the 44-byte header minus the 8 bytes of "RIFF" and this size field. dataSize
            // is only the configured estimate and is corrected on stop.
            writeIntLittleEndian(outputStream, 36 + dataSize);
            writeAscii(outputStream, "WAVE");
            writeAscii(outputStream, "fmt ");
            // 16 is the length of the PCM fmt chunk body.
            writeIntLittleEndian(outputStream, 16);
            writeShortLittleEndian(outputStream, audioFormat);
            writeShortLittleEndian(outputStream, channels);
            writeIntLittleEndian(outputStream, sampleRate);
            // Byte rate is channels × rate × bits / 8; for example, mono 8000 Hz at 16 bits gives
            // 16000. Block align below is 1 × 16 / 8 = 2.
            writeIntLittleEndian(outputStream, channels * sampleRate
                    * bitsPerSample / 8);
            writeShortLittleEndian(outputStream, (short) (channels
                    * bitsPerSample / 8));
            writeShortLittleEndian(outputStream, bitsPerSample);
            writeAscii(outputStream, "data");
            writeIntLittleEndian(outputStream, dataSize);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onConfigured(short audioFormat, short channels,
                             int samples, short bps, int calcLength, int bufSize, String path) {
        this.audioFormat = audioFormat;
        this.sampleRate = samples;
        this.channels = channels;
        this.bitsPerSample = bps;
        this.dataSize = calcLength;
        sampleBuffer = new byte[bufSize];
        this.path = path;
        try {
            outputStream = new FileOutputStream(new File(this.path));
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onRecordingStop() {
        try {
            if(!closed) {
                closed = true;
                outputStream.close();

                // Patch the RIFF and data chunk sizes in the header
                randomAccessFile = new RandomAccessFile(this.path, "rw");
                randomAccessFile.seek(4);
                // RandomAccessFile.writeInt writes big-endian, so reversing the bytes gives WAV's
                // little-endian order. For example, 16000 data bytes give 16036 at offset 4.
                randomAccessFile.writeInt(Integer.reverseBytes(36 + bytesWritten));
                // Offset 40 is the data chunk's size field, just after the "data" tag.
                randomAccessFile.seek(40);
                randomAccessFile.writeInt(Integer.reverseBytes(bytesWritten));
                randomAccessFile.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closing a RandomAccessFile that is already closed has no effect, so this extra close
            // is harmless after a normal finish.
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onAudioData(short[] samples, int size) {
        try {
            sampleBuffer = convertSamples(sampleBuffer, samples, false, size);
            outputStream.write(sampleBuffer, 0, 2 * size);
            bytesWritten += (2 * size);
        } catch (Exception ex) {
            ex.printStackTrace();
            showErrorNotification();
        }
    }

    /**
     * With rightAligned false the low byte comes first, so 0x1234 becomes 34 12; with true it
     * becomes 12 34. The same array passed in is returned, and only false is used in this class.
     */
    byte[] convertSamples(byte[] bytes,
                          short[] samples,
                          boolean rightAligned,
                          int numSamples) {

        byte lo, hi;

        if (!rightAligned) {
            for (int i = 0; i < numSamples; i++) {
                bytes[i * 2] = (byte) (samples[i] & 0xff);
                bytes[i * 2 + 1] = (byte) ((samples[i] >> 8) & 0xff);
            }
        } else {
            for (int i = 0; i < numSamples; i++) {
                lo = (byte) (samples[i] & 0xff);
                hi = (byte) ((samples[i] >> 8) & 0xff);

                bytes[i * 2] = hi;
                bytes[i * 2 + 1] = lo;

            }
        }
        return bytes;
    }

    @Override
    public String toString() {
        // numBytes reports the configured estimate, not bytesWritten.
        return String.format(
                "WaveHeader format=%d numChannels=%d sampleRate=%d " +
                        "bitsPerSample=%d numBytes=%d",
                audioFormat, channels, sampleRate, bitsPerSample, dataSize);
    }
}

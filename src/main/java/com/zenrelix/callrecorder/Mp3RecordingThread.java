/*
 * Encodes captured PCM blocks to an MP3 file on its own thread. The capture side first calls
 * onConfigured, which allocates a fixed pool of buffers, creates the encoder and output file and
 * starts the thread. It then hands blocks to onAudioData, which copies each one into a free buffer
 * and queues it. run takes queued buffers, encodes them, writes the bytes and returns the buffers
 * to the free pool. onRecordingStop clears running, after which the loop ends, the encoder is
 * flushed and the file closed.
 */
package com.zenrelix.callrecorder;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.uraroji.garage.android.lame.Encoder;

import com.zenrelix.AudioPacket;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Mp3RecordingThread extends Thread implements AudioDataListener {
    /**
     * Buffers waiting to be encoded, filled by onAudioData and drained by run on another thread;
     * freeQueue holds the empty ones, and each buffer sits in at most one queue at a time.
     */
    ConcurrentLinkedQueue encodeQueue;
    ConcurrentLinkedQueue freeQueue;
    Encoder encoder = null;
    int sampleRate = 0;
    int channels = 0;
    byte[] mp3Buffer = null;
    FileOutputStream outputStream = null;
    /**
     * Volatile because onRecordingStop clears it from another thread while run reads it on every
     * pass.
     */
    volatile boolean running = false;

    /**
     * Cap on waiting buffers. The pool holds one more, so one buffer can be in the encoder while
     * the queue is full.
     */
    private static int MAX_QUEUED_BUFFERS = 5;

    public Mp3RecordingThread() {

    }

    /**
     * Must run once and before any onAudioData, since it creates both queues and starts the
     * thread; a second call would call start() again and throw IllegalThreadStateException.
     */
    @Override
    public void onConfigured(short audioFormat, short channelConfig, int samplingRate, short channels,
                             int samplesPerBlock, int blocksInBuffer, String fileName) {
        this.sampleRate = samplingRate;
        this.channels = channels;

        encodeQueue = new ConcurrentLinkedQueue();
        freeQueue = new ConcurrentLinkedQueue();
        allocateBuffers(samplesPerBlock);
        encoder = new Encoder.Builder(sampleRate, 1, sampleRate, this.channels).create();

        // Output buffer size is samplesPerBlock × 2 × 1.25 + 7200 bytes; for example, 1024 samples
        // give 2560 + 7200 = 9760 bytes.
        double mp3size = ((double)samplesPerBlock * 2.0) * 1.25;
        mp3size += 7200;
        mp3Buffer = new byte[(int)mp3size];

        try {
            outputStream = new FileOutputStream(new File(fileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        running = true;
        start();
    }

    @Override
    public void onRecordingStart() {

    }

    @Override
    public void onRecordingStop() {
        Log.i("CallRecorder", "Stoping MP3 Encoder...");
        running = false;
    }

    @Override
    public void onAudioData(short[] audioData, int size) {
        // Blocks are copied into pooled buffers, so size must not exceed samplesPerBlock; a larger
        // size makes arraycopy throw, the exception is printed and the block is lost.
        if (size <= 0) {
            return;
        }
        try {

            AudioPacket audioBuffer = (AudioPacket)freeQueue.poll();
            // With no free buffer the block is dropped.
            if (audioBuffer != null) {
                System.arraycopy(audioData, 0, audioBuffer.buffer, 0, size);
                audioBuffer.readSize = size;

                // Example: with 5 blocks waiting, the oldest goes back to the free pool and the
                // new one is appended, so the queue keeps the latest 5 and the file skips the
                // dropped audio.
                if (encodeQueue.size() >= MAX_QUEUED_BUFFERS) {
                    // Encode queue is full: recycle the oldest queued buffer to make place for the new one
                    AudioPacket purge = (AudioPacket)encodeQueue.poll();
                    freeQueue.add(purge);
                }
                encodeQueue.add(audioBuffer);
            } else {
                Log.d("CallRecorder", "Store queue is empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Allocates MAX_QUEUED_BUFFERS + 1, that is 6, buffers of samplesPerBlock shorts each.
     */
    private void allocateBuffers(int samplesPerBlock) {
        for (int i=0; i<MAX_QUEUED_BUFFERS+1; i++) {
            AudioPacket newBuffer = new AudioPacket();
            newBuffer.buffer = new short[samplesPerBlock];
            newBuffer.readSize = 0;
            freeQueue.add(newBuffer);
        }
    }

    /**
     * Each step has its own try, so a failed flush or write still closes the stream and the
     * encoder; a flush result of 0 means nothing is left to write.
     */
    private void flushAndClose() {
        try {
            int result = encoder.flush(mp3Buffer);
            if (result != 0) {
                outputStream.write(mp3Buffer, 0, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            encoder.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        int result = 0;
        try {
            // Blocks still queued when running turns false are not encoded; an empty queue is
            // polled again after 10 ms.
            while(running) {
                AudioPacket buffer = (AudioPacket)encodeQueue.poll();
                if (buffer == null) {
                    Thread.sleep(10);
                    continue;
                }
                result = encoder.encode(buffer.buffer, buffer.buffer, buffer.readSize, mp3Buffer);
                // A negative encoder result ends the loop, and the finally block still flushes and
                // closes.
                if (result < 0) {
                    Log.e("CallRecorder","Encoder failed to encode");
                    break;
                }
                if (result != 0) {
                    // A write failure is reported and a notification shown, but encoding goes on
                    // with the next block.
                    try {
                        outputStream.write(mp3Buffer, 0, result);
                    } catch (IOException e) {
                        Log.e("CallRecorder", "Error writing to mp3 file", e);
                        CrashReporter.log("Error writing to mp3 file");
                        CrashReporter.recordException(e);
                        showStorageFullNotification();
                    }
                }
                // Returning the buffer makes it available to onAudioData again.
                freeQueue.add(buffer);
            }

        } catch (Exception e) {
            CrashReporter.log("Audio IN writedata general Exception");
            CrashReporter.recordException(e);
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            CrashReporter.log("Audio IN writedata OutOfMemoryError");
            CrashReporter.recordException(e);
            e.printStackTrace();
        } finally {
            flushAndClose();
            Log.i("CallRecorder", "Threaded MP3 Encoder Released");
        }

    }


    /**
     * Uses id 3 on channel_03, so repeated write failures replace one notification instead of
     * stacking several.
     */
    private void showStorageFullNotification() {
        try {
            Context context = CallRecorderApp.getAppContext();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_03");
            builder.setContentTitle(context.getString(R.string.callx_error));
            builder.setContentText(context.getString(R.string.memory_full));

            builder.setSmallIcon(R.drawable.icon);

            // issue the notification
            notificationManager.notify(3, builder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Encodes recorded audio to an MP3 file on its own thread, taking samples through the
 * AudioDataListener callbacks. onConfigured has to come first: it sets up a fixed pool of packets,
 * the encoder and the output file, then starts the thread. onAudioData then copies samples into
 * packets taken from the store queue and puts them on the work queue. run takes packets off the
 * work queue, encodes them, writes the bytes and returns each packet to the store queue.
 * onRecordingStop clears the running flag, and the thread flushes the encoder and closes the file
 * on its way out.
 */
package com.zenrelix.callrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zenrelix.AudioPacket;
import com.uraroji.garage.android.lame.Encoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ThreadedMp3Writer extends Thread implements AudioDataListener {
    private static final int RECORDING_NOTIFICATION_ID = 3;
    /**
     * Limit on packets waiting to be encoded. With six packets in the pool, five can wait while
     * one is being encoded.
     */
    private static int MAX_QUEUE_SIZE = 5;
    /**
     * Packets filled with samples and waiting for the encoder thread.
     */
    ConcurrentLinkedQueue m_WorkQueue;
    /**
     * Empty packets that onAudioData can reuse, so no new buffers are allocated per callback.
     */
    ConcurrentLinkedQueue m_StoreQueue;
    Encoder encoder = null;
    int mSampleRate = 0;
    int mBitRate = 0;

    byte[] mp3buffer = null;
    FileOutputStream out = null;
    /**
     * Volatile so the flag cleared by onRecordingStop on another thread is seen by the run loop.
     */
    volatile boolean running = false;

    /**
     * Allocates MAX_QUEUE_SIZE + 1 packets, i.e. 6: five can wait in the work queue with one
     * spare. Each holds bufferSizeInBytes shorts, which is the upper limit for size in onAudioData.
     */
    private void fillStoreQueue(int bufferSizeInBytes) {
        for (int i = 0; i < MAX_QUEUE_SIZE + 1; i++) {
            AudioPacket item = new AudioPacket();
            item.buffer = new short[bufferSizeInBytes];
            item.readSize = 0;
            m_StoreQueue.add(item);
        }
    }

    private void releaseResources() {
        // Writes out whatever the encoder still holds before the file is closed. A zero result
        // means nothing is left to write.
        try {
            int flushResult = encoder.flush(mp3buffer);
            if (flushResult != 0) {
                out.write(mp3buffer, 0, flushResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs even if the flush or close failed, so the native encoder is always released.
            encoder.close();
        }
    }

    private void showNotificationError() {
        try {
            Context appContext = CallRecorderApp.getInstance();
            final NotificationManager mNM = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            final Notification notification = new NotificationCompat.Builder(
                    appContext)
                    .setContentTitle("CallX ERROR")
                    .setContentText("MEMORY FULL")  // the contents of the entry
                    .setSmallIcon(R.drawable.icon)
                    .build();
            // A fixed ID means repeated write errors replace the one notification instead of
            // stacking new ones.
            mNM.notify(RECORDING_NOTIFICATION_ID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigured(short channelConfig, short audioEncoding,
                             int recorderSampleRate, short framePeriodInShorts,
                             int audioFrameSizeFames, int bufferSizeInBytes, String filePath) {

        mSampleRate = recorderSampleRate;
        // The encoder bit rate is taken from framePeriodInShorts.
        mBitRate = framePeriodInShorts;

        m_WorkQueue = new ConcurrentLinkedQueue();
        m_StoreQueue = new ConcurrentLinkedQueue();
        fillStoreQueue(bufferSizeInBytes);

        encoder = new Encoder.Builder(mSampleRate, 1, mSampleRate, mBitRate).create();

        // Follows LAME's worst-case output size of 1.25 times the sample count plus 7200 bytes.
        // For example, 4096 gives 7200 + 10240 = 17440 bytes.
        mp3buffer = new byte[(int) (7200 + (bufferSizeInBytes * 2 * 1.25))];

        try {
            // If the file can't be opened, out stays null. The first write then throws inside run,
            // which ends the loop and releases the encoder.
            out = new FileOutputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The flag is set before start() so the run loop does not exit on its first check.
        running = true;
        start();
    }

    @Override
    public void onRecordingStart() {
        // nothing here
    }

    @Override
    public void onAudioData(short[] data, int size) {
        if (size <= 0) {
            return;
        }
        try {
            // No packet is free when all six are queued or being encoded, and then this chunk of
            // audio is dropped.
            AudioPacket wbuffer = (AudioPacket) m_StoreQueue.poll();
            if (wbuffer != null) {
                // Copying frees the caller's array for reuse. If size is larger than the packet
                // buffer, the copy throws and the outer catch drops the chunk.
                System.arraycopy(data, 0, wbuffer.buffer, 0, size);
                wbuffer.readSize = size;
                // Keeps at most five packets waiting. For example, with five queued, the oldest
                // goes back to the pool and the new one takes its place, so the count stays at
                // five.
                if (m_WorkQueue.size() >= MAX_QUEUE_SIZE) {
                    // queue is getting long, drop the oldest packet
                    AudioPacket oldwbuffer = (AudioPacket) m_WorkQueue.poll();
                    if (oldwbuffer != null) {
                        m_StoreQueue.add(oldwbuffer);
                    }
                }
                m_WorkQueue.add(wbuffer);
            } else {
                Log.d("CallRecorder", "Store queue is empty");
            }
        } catch (Exception ext) {
            ext.printStackTrace();
        }
    }

    @Override
    public void onRecordingStop() {
        Log.i("CallRecorder", "Stoping MP3 Encoder...");
        running = false;
    }

    @Override
    public void run() {
        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        AudioPacket wPacket = null;
        try {
            // When running turns false, packets still on the work queue are not encoded.
            while (running) {
                wPacket = (AudioPacket) m_WorkQueue.poll();
                if (wPacket == null) {
                    // A short sleep stops the loop from spinning on an empty queue. After a stop,
                    // the thread can take up to this long to notice.
                    Thread.sleep(10);
                    continue;
                }
                // The same samples are passed as both channel buffers.
                int encResult = encoder.encode(wPacket.buffer, wPacket.buffer, wPacket.readSize, mp3buffer);
                // A negative result ends encoding for good, but the finally block still flushes
                // and closes.
                if (encResult < 0) {
                    Log.e("CallRecorder", "Encoder failed to encode");
                    break;
                }
                if (encResult != 0) {
                    // A write failure is reported but does not stop the loop, so later packets are
                    // still tried.
                    try {
                        out.write(mp3buffer, 0, encResult);
                    } catch (IOException e) {
                        Log.e("CallRecorder", "Error writing to mp3 file", e);
                        Crashlytics.log("Error writing to mp3 file");
                        Crashlytics.logException(e);
                        showNotificationError();
                    }
                }
                // in any case put back to storeQueue
                m_StoreQueue.add(wPacket);
            }
        } catch (Exception e) {
            Crashlytics.log("Audio IN writedata general Exception");
            Crashlytics.logException(e);
            e.printStackTrace();
        } finally {
            // Cleanup runs on this thread after the loop, so the encoder is never closed while
            // encode is running.
            releaseResources();
            Log.i("CallRecorder", "Threaded MP3 Encoder Released");
        }
    }
}

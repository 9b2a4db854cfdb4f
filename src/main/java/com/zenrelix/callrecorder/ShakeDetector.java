/*
 * Turns accelerometer readings into shake and face-down events. register attaches the detector to
 * the default accelerometer at the fastest rate. onSensorChanged reduces each reading to two flags
 * (magnitude above threshold, z below -9.0) and appends them with the timestamp to a SampleWindow,
 * a linked queue of recent samples with running counts. When the window spans at least 250 ms and
 * about three quarters of its samples are moving, onShake fires; when all are face-down,
 * onShakeEnd fires. Either way the window is cleared, so the next event needs a fresh 250 ms span.
 */
package com.zenrelix.callrecorder;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    private final ShakeListener listener;
    private final SampleWindow window = new SampleWindow();
    /**
     * Compared with the acceleration magnitude, which includes gravity, so a phone at rest (about
     * 9.8 m/s²) stays below the default 13.
     */
    private int threshold = 13;
    private SensorManager sensorManager;
    private Sensor sensor;

    public ShakeDetector(ShakeDetector.ShakeListener listener) {
        this.listener = listener;
    }

    private boolean exceedsThreshold(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The comparison is strict: a reading of (3, 4, 12) has magnitude exactly 13 and does not
        // count as moving at the default threshold.
        return Math.sqrt(x * x + y * y + z * z) > threshold;
    }

    private boolean isFaceDown(SensorEvent event) {
        return event.values[2] < -9.0;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public boolean register(SensorManager sensorManager) {
        // A second call while registered returns true without touching the new manager, so only
        // the first manager is used until unregister.
        if (sensor != null) {
            return true;
        }

        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            this.sensorManager = sensorManager;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        // False when the device reports no accelerometer; the detector then stays unregistered and
        // a later call tries again.
        return sensor != null;
    }

    public void unregister() {
        if (sensor != null) {
            this.sensorManager.unregisterListener(this, sensor);
            sensorManager = null;
            sensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean hasExceededThreshold = exceedsThreshold(event);
        long timestamp = event.timestamp;
        boolean isFaceDown = isFaceDown(event);
        window.add(timestamp, hasExceededThreshold, isFaceDown);
        // Shaking is tested first, so when both conditions hold only onShake fires. Clearing
        // resets the counts, so the same samples cannot trigger twice.
        if (window.isShaking()) {
            window.clear();
            listener.onShake();
        } else if (window.isFallingSustained()) {
            window.clear();
            listener.onShakeEnd();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public interface ShakeListener {
        void onShake();

        void onShakeEnd();
    }

    /**
     * A free list that reuses Sample objects, so steady sensor traffic does not allocate a node
     * per event.
     */
    static class SamplePool {
        private Sample head;

        Sample obtain() {
            Sample s = head;
            if (s == null) {
                s = new Sample();
            } else {
                head = s.next;
            }
            return s;
        }

        void recycle(Sample s) {
            s.next = head;
            head = s;
        }
    }

    static class Sample {
        /** Time in nanoseconds. */
        long timestamp;
        /** True if the signal exceeded the threshold, false otherwise. */
        boolean moving;
        /** True when z-axis acceleration is below -9.0 m/s². */
        boolean facingDown;
        /** The next spot in the queue. */
        Sample next;
    }

    static class SampleWindow {
        /** Old samples are only evicted while the window holds at least this many. */
        private static final int SAMPLE_SIZE = 4;
        /** Minimum time span of the window, in nanoseconds. */
        private static final long MINIMUM_WINDOW_SIZE = 250 * 1000000;

        private final SamplePool pool = new SamplePool();
        private Sample head;
        private Sample tail;
        private int size;
        /** Number of samples where the signal exceeded the threshold. */
        private int movingCount;
        /** Number of samples where z-axis acceleration was below -9.0. */
        private int facingDownCount;

        void add(long timestamp, boolean moving, boolean facingDown) {
            // Drops samples older than 500 ms before the new one, but eviction stops once fewer
            // than four remain, so a slow sensor still keeps a few samples.
            evict(timestamp - MINIMUM_WINDOW_SIZE * 2);

            Sample sample = pool.obtain();
            sample.timestamp = timestamp;
            sample.moving = moving;
            sample.facingDown = facingDown;
            // A recycled sample still carries its old link, which would splice stale nodes into
            // the queue.
            sample.next = null;

            if (tail != null) {
                tail.next = sample;
            }

            tail = sample;

            if (head == null) {
                head = sample;
            }

            size++;
            if (moving) {
                movingCount++;
            }
            if (facingDown) {
                facingDownCount++;
            }
        }

        void clear() {
            while (head != null) {
                Sample removed = head;
                head = head.next;
                pool.recycle(removed);
            }
            tail = null;
            size = 0;
            movingCount = 0;
            facingDownCount = 0;
        }

        boolean isFallingSustained() {
            if (tail == null || head == null) {
                return false;
            }

            boolean isHighEnough = tail.timestamp - head.timestamp >= MINIMUM_WINDOW_SIZE;
            // Since the count never exceeds size, this holds only when every sample in the window
            // is face-down.
            return isHighEnough && facingDownCount >= size;
        }

        boolean isShaking() {
            if (tail == null || head == null) {
                return false;
            }

            boolean isHighEnough = tail.timestamp - head.timestamp >= MINIMUM_WINDOW_SIZE;
            // Roughly three quarters of size, rounded down per shift: 10 samples need 5 + 2 = 7
            // moving, and 3 samples need just 1.
            return isHighEnough && movingCount >= (size >> 1) + (size >> 2);
        }

        void evict(long cutoff) {
            while (size >= SAMPLE_SIZE
                    && head != null
                    && cutoff - head.timestamp > 0) {
                Sample removed = head;
                if (removed.moving) {
                    movingCount--;
                }
                if (removed.facingDown) {
                    facingDownCount--;
                }
                size--;

                head = removed.next;
                if (head == null) {
                    tail = null;
                }
                pool.recycle(removed);
            }
        }
    }
}

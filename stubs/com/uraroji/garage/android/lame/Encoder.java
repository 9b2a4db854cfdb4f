// Stand-in for the LAME JNI wrapper's com.uraroji.garage.android.lame.Encoder (no served
// artifact). It hands the PCM on to the served pure-Java encoder de.sciss:jump3r, so real MP3
// frames are written.
package com.uraroji.garage.android.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class Encoder {

    public static class Builder {
        private final int inSampleRate;
        private final int outChannel;
        private final int outBitrate;

        public Builder(int inSampleRate, int outChannel, int outSampleRate, int outBitrate) {
            this.inSampleRate = inSampleRate;
            this.outChannel = outChannel;
            this.outBitrate = outBitrate;
        }

        public Encoder create() {
            return new Encoder(this);
        }
    }

    private final LameEncoder lame;
    private final int channels;
    private byte[] pcm = new byte[0];

    private Encoder(Builder b) {
        channels = b.outChannel == 2 ? 2 : 1;
        // A bitrate of 0 or less leaves it to the encoder, as LAME does.
        lame = new LameEncoder(new AudioFormat(b.inSampleRate, 16, channels, true, false),
                b.outBitrate > 0 ? b.outBitrate : LameEncoder.BITRATE_AUTO,
                channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
    }

    /** Encodes samples (left, and right for stereo); returns the MP3 bytes written, negative on error. */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        int len = samples * 2 * channels;
        if (pcm.length < len) pcm = new byte[len];
        int o = 0;
        for (int i = 0; i < samples; i++) {
            o = put(left[i], o);
            if (channels == 2) o = put(right[i], o);
        }
        try {
            return lame.encodeBuffer(pcm, 0, len, mp3buf);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private int put(short s, int o) {
        pcm[o] = (byte) s;
        pcm[o + 1] = (byte) (s >> 8);
        return o + 2;
    }

    public int flush(byte[] mp3buf) {
        return lame.encodeFinish(mp3buf);
    }

    public void close() {
        lame.close();
    }
}

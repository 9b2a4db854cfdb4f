/*
 * Callback for a recorder. onConfigured reports the audio format and output file, onAudioData
 * hands over sample buffers, and two calls mark the start and stop of recording.
 */
package com.zenrelix.callrecorder;

public interface AudioDataListener {
    public void onConfigured(short channels,
                             short bps,
                             int rate,
                             short framesPerBuffer,
                             int encodingBitRate,
                             int samplingRate,
                             String audioFile);
    public void onAudioData(short[] data, int samplesCount);
    public void onRecordingStart();
    public void onRecordingStop();
}

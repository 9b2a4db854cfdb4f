/*
 * Declares the recording operations in use: start, stop, release, state queries, and reads into
 * byte or short arrays, one of them with a read mode.
 */
package com.zenrelix.callrecorder;

public interface AudioRecordInterface {
    public void stop() throws IllegalStateException;
    public int read(byte[] b, int offsetInBytes, int sizeInBytes);
    public int read(short[] audioData, int offsetInShorts, int sizeInShorts);
    public int read(short[] audioData, int offsetInShorts, int sizeInShorts, int readMode);
    public int getState();
    public int getRecordingState() ;
    public void startRecording();
    public void release();
}

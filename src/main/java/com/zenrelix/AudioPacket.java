/*
 * Pairs a short sample buffer with an int read size.
 */
package com.zenrelix;

public class AudioPacket {
    public short[] buffer;
    public int readSize;
}

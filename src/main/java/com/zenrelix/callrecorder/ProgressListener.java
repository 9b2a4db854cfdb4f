/*
 * Callback that receives three counts: total calls, calls synced to the cloud, and calls synced
 * locally.
 */
package com.zenrelix.callrecorder;

public interface ProgressListener {
    void onProgress(int totalCall, int cloudSynced, int localSynced);
}

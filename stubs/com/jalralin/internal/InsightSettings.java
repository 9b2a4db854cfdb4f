// Stand-in for com.jalralin.internal.InsightSettings of the "jalralin" SDK (unknown vendor, not
// served). Only the member its InsightWorker reads; the real delay is unknown, 15 minutes is chosen.
package com.jalralin.internal;

public class InsightSettings {

    /** Delay between two runs of InsightWorker, in milliseconds. */
    public static final long WORKER_DELAY = 15 * 60 * 1000L;
}

/*
 * Holds an enabled flag and a count, both set by the constructor.
 */
package com.zenrelix.callrecorder;

public class CheckedLimit {
    boolean enabled;
    int count;

    CheckedLimit(boolean enabledVal, int countVal) {
        enabled = enabledVal;
        count = countVal;
    }
}

/*
 * Holds a package-visible count and label pair with no behaviour.
 */
package com.zenrelix.callrecorder;

public class ValueHolder {
    int count;
    String label;
}

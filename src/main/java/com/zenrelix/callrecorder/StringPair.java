/*
 * Holds a label and a value string, both package-visible and initially null.
 */
package com.zenrelix.callrecorder;

public class StringPair {
    String label;
    String value;
}

/*
 * Joins two decoded values with an underscore and serves the result from a lazily created
 * singleton. Each combinedValue call decodes both parts again, because nothing is cached.
 */
package com.zenrelix.callrecorder;

import strings.codec.runtime.StringDecoder;

public class CombinedStringProvider {
    private static CombinedStringProvider instance;

    // Decoded once at class load; the results are not used.
    static {
        StringDecoder.decode(-3283200452352L);
        StringDecoder.decode(-3321855158016L);
    }

    CombinedStringProvider() {

    }

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static CombinedStringProvider getInstance() {
        if (instance == null) {
            instance = new CombinedStringProvider();
        }
        return instance;
    }

    private String firstPart() {
        return StringDecoder.decode(-3214480975616L);
    }

    private String secondPart() {
        return StringDecoder.decode(-3253135681280L);
    }

    public String combinedValue() {
        return firstPart() + "_" + secondPart();
    }

}

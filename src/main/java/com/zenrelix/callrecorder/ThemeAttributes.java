/*
 * Five public int arrays of attribute ids, each listed in ascending order. The array references
 * are final but their elements are not, so any code can overwrite an entry.
 */
package com.zenrelix.callrecorder;

// styleable attribute id arrays
public final class ThemeAttributes {
    /**
     * Holds a single id.
     */
    public static final int[] attrsSingle = {
            2130968993};

    /**
     * Holds twenty-four ids.
     */
    public static final int[] attrsMain = {
            16842766,
            2130968663,
            2130968664,
            2130968688,
            2130968936,
            2130968951,
            2130968979,
            2130968980,
            2130968986,
            2130968987,
            2130968988,
            2130968990,
            2130968994,
            2130968995,
            2130968996,
            2130969053,
            2130969066,
            2130969296,
            2130969448,
            2130969474,
            2130969504,
            2130969507,
            2130969538,
            2130969803};

    /**
     * Holds eight ids.
     */
    public static final int[] attrsExtra = {
            2130968981,
            2130968982,
            2130968983,
            2130968984,
            2130968985,
            2130968989,
            2130968991,
            2130968992};

    /**
     * Holds two ids.
     */
    public static final int[] attrsPair = {
            2130969295,
            2130969300};

    /**
     * Holds seven consecutive ids.
     */
    public static final int[] attrsGroup = {
            2130969560,
            2130969561,
            2130969562,
            2130969563,
            2130969564,
            2130969565,
            2130969566};
}

// Stand-in for the LAME JNI wrapper's com.uraroji.garage.android.lame.Lame (no served artifact).
// The encoder behind Encoder is the served pure-Java de.sciss:jump3r, so there is no native
// library to load.
package com.uraroji.garage.android.lame;

public class Lame {

    public static void loadLibrary() {
    }
}

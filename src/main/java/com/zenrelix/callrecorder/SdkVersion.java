/*
 * Parses the legacy Build.VERSION.SDK string. legacyDevice is true below 5, which includes when
 * parsing fails and 0 is returned.
 */
package com.zenrelix.callrecorder;

import android.os.Build;

public class SdkVersion {

	public static boolean legacyDevice = getSdkVersion() < 5;
	
	public final static int getSdkVersion() {
	    int sdkInt = 0;
	    
	    try {
	        sdkInt = Integer.valueOf(Build.VERSION.SDK);
	    } catch (NumberFormatException nfe) {
	    }
	    
	    return sdkInt;
	}

}

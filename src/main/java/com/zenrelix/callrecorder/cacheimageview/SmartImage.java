package com.zenrelix.callrecorder.cacheimageview;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An image that can produce its bitmap.
 */
public interface SmartImage {

    /**
     * You must make sure this is handled on a background thread
     */
    public Bitmap getBitmap(Context context);

}

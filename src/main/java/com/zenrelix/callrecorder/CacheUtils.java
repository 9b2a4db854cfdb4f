/*
 * Keeps the app's cache directory small and copies single files. clearCacheIfLarge asks
 * getCacheSize for the total size of the plain files directly inside the cache directory; when
 * that total passes the threshold, it deletes every entry listed there. copyFile streams one file
 * into another in fixed chunks.
 */
package com.zenrelix.callrecorder;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CacheUtils {
    /**
     * Deletes only top-level entries and ignores each delete result; File.delete returns false for
     * a directory that is not empty, so such a directory stays.
     */
    private static void clearCache(final Context context) {
        final File[] files = context.getApplicationContext().getCacheDir().listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (final File file : files) {
            file.delete();
        }
    }
    static void clearCacheIfLarge(final Context context) {
        // 5242880 = 5 × 1024 × 1024. The test is strictly greater, so a cache of exactly 5242880
        // bytes is kept.
        final long cacheSizeThreshold = 5242880L; // 5 MB
        if (getCacheSize(context) > cacheSizeThreshold) {
            clearCache(context);
        }
    }
    static void copyFile(final File input, final File output) throws IOException {
        final InputStream stream = new FileInputStream(input);
        try {
            final OutputStream out = new FileOutputStream(output);
            try {
                final byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, and any value not above zero ends the loop.
                // The inner finally closes the output before the outer finally closes the input,
                // so both are closed even when write throws.
                while ((len = stream.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            stream.close();
        }
    }
    /**
     * Subdirectories add nothing to the sum; only plain files directly in the cache directory are
     * counted.
     */
    private static long getCacheSize(final Context context) {
        final File[] files = context.getApplicationContext().getCacheDir().listFiles();
        if (files == null || files.length == 0) {
            return 0;
        }
        long length = 0;
        for (final File file : files) {
            if (file.isFile()) {
                length += file.length();
            }
        }
        return length;
    }
}

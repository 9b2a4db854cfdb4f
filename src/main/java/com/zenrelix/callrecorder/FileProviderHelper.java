package com.zenrelix.callrecorder;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Helper methods for obtaining FileProvider URIs
 */

class FileProviderHelper {

    /**
     * Get a sharable URI for a specific file.
     * @param context your app's Activity context
     * @param authority the app's FileProvider authority string
     * @param file The file you want to share
     * @return Uri of the file to share or null
     */
    static Uri getShareableUri(Context context, String authority, File file) {
        try {
            return FileProvider.getUriForFile(context,
                    authority,
                    file);
        }
        catch (IllegalArgumentException e) {
            CrashReporter.recordException(e);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Log.w(FileProviderHelper.class.getSimpleName(), "Returning Uri.fromFile to avoid 'external-path' bug for pre-N devices", e);

                return Uri.fromFile(file);
            } else {
                // ANR Risk: Make a local copy only before sharing
                Log.w(FileProviderHelper.class.getSimpleName(), "ANR Risk -- Copying the file to cache to avoid 'external-path' bug for N+ devices", e);

                // The copy keeps the file's name, so an earlier cached copy with that name is
                // overwritten. The cache is trimmed first.
                File localCacheFileCopy = new File(context.getApplicationContext().getCacheDir().getAbsolutePath(), file.getName());
                CacheUtils.clearCacheIfLarge(context);

                try {
                    CacheUtils.copyFile(file, localCacheFileCopy);
                    Log.i(FileProviderHelper.class.getSimpleName(), "Completed Android N+ file copy. Attempting to return the cached file");
                    return FileProvider.getUriForFile(context,
                            authority,
                            localCacheFileCopy);
                } catch (IOException ioException) {
                    // can happen if not enough storage space is available
                    Log.e(FileProviderHelper.class.getSimpleName(), "Failed to copy the file", ioException);
                    CrashReporter.recordException(ioException);
                    return null;
                } catch (OutOfMemoryError outOfMemoryError) {
                    Log.e(FileProviderHelper.class.getSimpleName(), "Failed to copy the file - OutOfMemoryError", outOfMemoryError);
                    CrashReporter.recordException(outOfMemoryError);
                    return null;
                }
            }
        }
    }
}

package com.zenrelix.callrecorder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * One-time move of the recordings from the shared-storage folders to the app's scoped folders
 * (API 29). When done it marks the move as made and tells the main screen, which refreshes its
 * lists and dismisses the migration progress dialog.
 */
public class UpgradeMoveFilesService extends Service {
    private final UpgradeServiceBinder binder = new UpgradeServiceBinder();
    private volatile boolean moveFailed;

    public static void start(Context context) {
        context.startService(new Intent(context, UpgradeMoveFilesService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder.setService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(() -> {
            moveFiles();
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    private void moveFiles() {
        AppPreferences prefs = AppPreferences.getInstance(this);
        moveFailed = false;
        moveFolder(new File(prefs.getDefaultLocation()), new File(prefs.getDefaultLocationFallback()));
        moveFolder(new File(prefs.getFavoritesLocation()), new File(prefs.getFavoritesLocationFallback()));
        if (!moveFailed) {
            prefs.setUpgradeMoveFile(true);
        }

        Intent intent = new Intent(Constants.ACTION_PENDING_TASK);
        intent.putExtra("sync_status", Constants.STATUS_MIGRATION_FINISHED);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void moveFolder(File from, File to) {
        File[] files = from.listFiles();
        if (files == null || from.equals(to)) {
            return;
        }
        to.mkdirs();
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            File target = new File(to, file.getName());
            if (file.renameTo(target)) {
                continue;
            }
            // Another volume: copy, then delete the original.
            try {
                CacheUtils.copyFile(file, target);
            } catch (IOException e) {
                Log.e("UpgradeMoveFilesService", "move failed: " + file, e);
                CrashReporter.recordException(e);
                moveFailed = true;
                continue;
            }
            file.delete();
        }
    }
}

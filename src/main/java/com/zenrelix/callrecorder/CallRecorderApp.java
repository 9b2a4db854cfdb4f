package com.zenrelix.callrecorder;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the one instance so that code without a Context of its own can reach
 * the app's Context.
 */
public class CallRecorderApp extends Application {
    private static CallRecorderApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationHelper.getInstance(this).setupChannels();
    }

    public static CallRecorderApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }
}

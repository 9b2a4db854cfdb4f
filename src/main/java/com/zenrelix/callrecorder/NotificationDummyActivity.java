package com.zenrelix.callrecorder;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of the caller-ID service's foreground notification. Tapping it only closes the
 * notification shade; the activity shows nothing and ends at once.
 */
public class NotificationDummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

/*
 * Fetches Firebase Remote Config values, copies them into AppPreferences, and answers whether the
 * permission warnings apply on this device. initRemoteConfig obtains the Remote Config instance,
 * initializing FirebaseApp when needed, registers XML defaults and starts fetchAndActivate; the
 * completion listener runs applyRemoteValues, which writes six values and then sets configApplied
 * so later init calls return early. The two static checks read only AppPreferences, the Android
 * version and overlay permission.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Copies remote flags and numbers into AppPreferences. One shared instance is created on the first
 * getInstance call.
 */
public class RemoteConfigHelper {
    private static RemoteConfigHelper instance = null;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Becomes true only after a successful fetch has been applied without exception, so a failed
     * or still pending fetch lets the next initRemoteConfig call try again.
     */
    private boolean configApplied = false;

    private void fetchRemoteConfig(final Context context) {

        try {
            // The fetch runs asynchronously and the listener fires on completion whether it
            // succeeded or failed; applyRemoteValues ignores failed tasks, leaving preferences and
            // configApplied unchanged.
            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(task -> applyRemoteValues(context, task));
        } catch (Exception ex) {
            CrashReporter.recordException(ex);
        }
    }

    public static RemoteConfigHelper getInstance() {
        if (instance == null) {
            instance = new RemoteConfigHelper();
        }

        return instance;
    }

    private void applyRemoteValues(Context context, Task<Boolean> task) {
        if (task.isSuccessful()) {
            try {
                boolean currentValue = AppPreferences.getInstanceWithContext(context).isPermissionsWarning10();
                boolean firebaseValue = remoteConfig.getBoolean("use_permissions_warning10");
                Log.d("FirebaseHelper", "Firebase value: " + firebaseValue);

                // Each value is written only when it differs from the stored one, so an unchanged
                // remote value causes no preference write.
                if (currentValue != firebaseValue) {
                    AppPreferences.getInstanceWithContext(context).setPermissionsWarning10(firebaseValue);
                }

                boolean currentWarning9 = AppPreferences.getInstanceWithContext(context).isPermissionsWarning9();
                boolean firebaseWarning9 = remoteConfig.getBoolean("use_permissions_warning9");
                Log.d("FirebaseHelper", "Firebase value for warning 9: " + firebaseWarning9);
                if (currentWarning9 != firebaseWarning9) {
                    AppPreferences.getInstanceWithContext(context).setPermissionsWarning9(firebaseWarning9);
                }


                boolean currentMainListAds = AppPreferences.getInstanceWithContext(context).isMainListAds();
                boolean firebaseMainListAds = remoteConfig.getBoolean("main_list_ads");
                Log.d("FirebaseHelper", "Main list Firebase value: " + firebaseMainListAds);

                if (currentMainListAds != firebaseMainListAds) {
                    AppPreferences.getInstanceWithContext(context).setMainListAds(firebaseMainListAds);
                }

                long currentOverlayTime = AppPreferences.getInstanceWithContext(context).getShowOverlayFirebase();
                long firebaseOverlayTime = remoteConfig.getLong("wizard_overlay");
                if (firebaseOverlayTime != currentOverlayTime) {
                    AppPreferences.getInstanceWithContext(context).setShowOverlayFirebase(firebaseOverlayTime);
                }


                int currentWizard = AppPreferences.getInstanceWithContext(context).getWizardType();
                // The remote long is compared with the widened int and cast to int when saved:
                // remote 3 against stored 2 saves 3, remote 3 against stored 3 writes nothing.
                long firebaseWizard = remoteConfig.getLong("wizard_type");
                if (currentWizard != firebaseWizard) {
                    AppPreferences.getInstanceWithContext(context).setWizardType((int) firebaseWizard);
                }

                long firebaseGainLevel = remoteConfig.getLong("default_gain_level");
                long currentGainLevel = AppPreferences.getInstanceWithContext(context).getDefaultAudioGainLevel();
                if (firebaseGainLevel != currentGainLevel) {
                    AppPreferences.getInstanceWithContext(context).setDefaultAudioGainLevel((int) firebaseGainLevel);
                }

                // Skipped when any step above throws; the exception goes to CrashReporter, and
                // values written before it stay saved.
                configApplied = true;

            } catch (Exception ex) {
                CrashReporter.recordException(ex);
            }
        }
    }

    /**
     * True when the stored flag is on and the device runs a release above API 28, that is API 29
     * or later.
     */
    public static boolean shouldShowPermissionsWarning10(Context context) {
        boolean warning10Enabled = AppPreferences.getInstanceWithContext(context).isPermissionsWarning10();
        return warning10Enabled && (Build.VERSION.SDK_INT > Build.VERSION_CODES.P);

    }

    public static boolean shouldShowPermissionsWarning9(Context context) {
        boolean warning9Enabled = AppPreferences.getInstanceWithContext(context).isPermissionsWarning9();
        // Needs API 28 or lower, the opposite of warning 10's version test, so the two warnings
        // never both apply on one device.
        boolean deviceSupportsWarning9 = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P);
        return !OverlayPermissionFragment.hasOverlayPermission(context) && deviceSupportsWarning9 && warning9Enabled;
    }


    /**
     * Returns at once after a successful apply; otherwise obtains the instance, registers the XML
     * defaults, then starts the fetch. Any failure is printed and reported, leaving configApplied
     * false for a later retry.
     */
    public void initRemoteConfig(Context context) {
        if (configApplied) {
            return;
        }

        try {
            try {
                // getInstance throws IllegalStateException when no default FirebaseApp exists yet;
                // initializing it from the context and asking again covers that case.
                remoteConfig = FirebaseRemoteConfig.getInstance();
            } catch (IllegalStateException ex) {
                FirebaseApp.initializeApp(context);
                remoteConfig = FirebaseRemoteConfig.getInstance();
            }
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            fetchRemoteConfig(context);
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }

    }
}

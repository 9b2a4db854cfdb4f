/*
 * Shows a permissions warning screen with close and settings buttons, and offers static checks for
 * the overlay permission and the accessibility service; on versions before M both checks report
 * granted. The settings button uses a remote config check to decide between opening the wizard
 * with a skip extra and opening the system overlay-permission screen. Either choice then dismisses
 * the fragment by popping the back stack.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class OverlayPermissionFragment extends Fragment {

    /**
     * On M and above, both the overlay permission and the enabled accessibility service are needed
     * for true.
     */
    public static boolean hasRequiredPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context) &&
                    AccessibilityUtils.isAccessibilityServiceEnabled(context, AccessibilityKeyService.class);
        }
        return true;
    }

    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        } else {
            return true;
        }
    }

    public OverlayPermissionFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.permissions_warning, container, false);
        ImageButton closeButton = view.findViewById(R.id.permissions_close);
        closeButton.setOnClickListener(closeListener);
        Button settingsButton = view.findViewById(R.id.button1);
        settingsButton.setOnClickListener(settingsListener);
        return view;
    }

    /**
     * Passing null with POP_BACK_STACK_INCLUSIVE pops the entire back stack. An
     * IllegalStateException, such as from popping after state is saved, is ignored.
     */
    private void dismiss() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            try {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.isFinishing();
                    }
                }
            } catch (IllegalStateException exception) {
            }
        }
    }

    View.OnClickListener settingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Falls back to the application context when the fragment is detached, so the remote
            // config check and the package name still work.
            Context ctx = getContext();
            if (ctx == null) {
                ctx = CallRecorderApp.getAppContext();
            }

            if (!RemoteConfigHelper.shouldShowPermissionsWarning9(ctx)) {
                Intent intent = new Intent(getActivity(), WizardActivity.class);
                intent.putExtra("skip", 1);
                startActivity(intent);
                dismiss();
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + ctx.getPackageName()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent = Intent.createChooser(intent, "");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                dismiss();
            }
        }
    };


    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
}

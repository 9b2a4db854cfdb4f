/*
 * Shows an info screen about private calls with a close button. Closing pops the whole back stack
 * and turns off the preference so the screen is not offered again. isPrivateCallsSupported
 * decides, from OS version, that preference and permissions, whether the screen applies.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class PrivateCallsInfoFragment extends Fragment {

    View.OnClickListener closeListener = view -> onCloseClicked(view);


    private void closeScreen() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            try {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. An
                // IllegalStateException, such as after state was saved, is ignored, and the
                // preference is still turned off below.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException ise) {
                //do nothing
            }
        }
        AppPreferences.getInstanceWithContext(getActivity()).disablePrivateCallsInfo();
    }

    private void onCloseClicked(View view) {
        closeScreen();
    }

    /**
     * Requires API 28 or later and the preference still on. On API 28 exactly, only the overlay
     * permission is needed. On later versions, hasRequiredPermissions must pass. Below API 28 the
     * result is always false.
     */
    public static boolean isPrivateCallsSupported(Context appContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && AppPreferences.getInstanceWithContext(appContext).isShowPrivateCallsInfo()
                && (
                        (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && OverlayPermissionFragment.hasOverlayPermission(appContext))
                        || (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && OverlayPermissionFragment.hasRequiredPermissions(appContext))
                    )
        ) {
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.private_calls_info, container, false);
        ImageButton close = v.findViewById(R.id.close);

        close.setOnClickListener(closeListener);
        return v;
    }

}

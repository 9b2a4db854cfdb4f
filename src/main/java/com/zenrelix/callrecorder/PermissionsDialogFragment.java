/*
 * Non-cancelable dialog that explains one Android permission, using the label and description the
 * PackageManager reports for it. newInstance stores the permission name under the "permission"
 * key, and onCreateDialog reads it back. The Retry button calls doRetryPermissionClick on the host
 * activity, and the Cancel button calls doExitApponClick. The host must therefore implement
 * IPermissionAlertDialog, or either click throws ClassCastException.
 */
package com.zenrelix.callrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

public class PermissionsDialogFragment extends DialogFragment {

    public static PermissionsDialogFragment newInstance(String permission) {
        PermissionsDialogFragment frag = new PermissionsDialogFragment();
        Bundle args = new Bundle();
        args.putString("permission", permission);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This relies on the arguments Bundle that newInstance attaches.
        String permission = getArguments().getString("permission");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        getActivity().getLayoutInflater();
        builder.setTitle(R.string.permission_title);
        PackageManager packageManager = CallRecorderApp.getInstance().getPackageManager();
        PermissionInfo permissionInfo = null;
        try {
            permissionInfo = packageManager.getPermissionInfo(permission,
                    PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The message is the upper-cased permission label, a blank line, then the description, for
        // example "LABEL\n\ndescription".
        String cs = permissionInfo.loadLabel(packageManager).toString().toUpperCase() + "\n\n";
        String message = cs + permissionInfo.loadDescription(packageManager).toString();

        builder.setCancelable(false);
        builder.setMessage(message);
        // Both the builder and the DialogFragment are made non-cancelable. Back presses and
        // outside taps therefore do not dismiss the dialog, and the user must pick Retry or
        // Cancel.
        setCancelable(false);
        // Add action buttons
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        IPermissionAlertDialog el=  (IPermissionAlertDialog) getActivity();
                        el.doRetryPermissionClick();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        IPermissionAlertDialog el = (IPermissionAlertDialog) getActivity();
                        el.doExitApponClick();

                    }
                });
        return builder.create();
    }
}

/*
 * Shows a dialog that cannot be cancelled and that explains one system permission by its label and
 * description. The permission name travels in the fragment arguments, so a recreated fragment
 * shows the same text. Retry and Cancel call back into the host activity, which must implement
 * StateListener.
 */
package com.zenrelix.callrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class PermissionDialogFragment extends DialogFragment {

    /**
     * Arguments survive fragment recreation, unlike constructor parameters, so onCreateDialog
     * reads the permission back from there.
     */
    public static PermissionDialogFragment newInstance(String permission) {
        PermissionDialogFragment frag = new PermissionDialogFragment();
        Bundle args = new Bundle();
        args.putString("permission", permission);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        String permission = getArguments().getString("permission");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        getActivity().getLayoutInflater();

        builder.setTitle(R.string.permission_title);

        PackageManager pm = getActivity().getPackageManager();
        PermissionInfo perm = null;
        try {
            perm = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The message is the label in upper case, a blank line, then the description. For example,
        // a label "read contacts" is shown as "READ CONTACTS".
        String permDetailsText = perm.loadLabel(pm).toString().toUpperCase() + "\n\n";
        permDetailsText = permDetailsText + perm.loadDescription(pm).toString();

        builder.setCancelable(false);
        builder.setMessage(permDetailsText);
        // A DialogFragment decides cancelability of its own dialog, so the fragment flag is needed
        // as well as the builder flag to stop back presses from dismissing it.
        this.setCancelable(false);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((StateListener) (getActivity())).onPermissionRetry();
                    }
                });
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((StateListener) (getActivity())).onPermissionCancel();
            }
        });

        return builder.create();
    }

}

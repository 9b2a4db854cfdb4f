/*
 * Builds an indeterminate progress dialog from a title id, a message id and a cancelable flag.
 * These are kept in the fragment arguments so a recreated fragment rebuilds the same dialog.
 */
package com.zenrelix.callrecorder;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(int title, int message, boolean cancelable) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putBoolean("cancelable", cancelable);


        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("title");
        int message = getArguments().getInt("message");
        boolean cancelable = getArguments().getBoolean("cancelable");


        // Progress dialog
        ProgressDialog progress = new ProgressDialog(getActivity());
        // Pass 0 as the title to show no title. The message id is always resolved with getString,
        // so it must be a real string resource.
        if(title > 0) {
            progress.setTitle(title);
        }
        progress.setMessage(getString(message));
        progress.setIndeterminate(true);
        progress.setCancelable(cancelable);
        // Set on the fragment too, since DialogFragment controls whether its dialog can be
        // cancelled.
        this.setCancelable(cancelable);

        return progress;
    }

}

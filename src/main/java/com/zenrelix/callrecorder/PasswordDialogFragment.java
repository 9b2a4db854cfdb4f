/*
 * Screen for turning the app's PIN lock on or off and choosing a four-character PIN. On API 23+
 * devices whose FingerprintHelper reports hardware, it also offers a fingerprint toggle.
 * onCreateView wires the views and seeds both checkboxes from PinLockManager and AppPreferences.
 * The PIN checkbox drives setControls, which enables the fields and the fingerprint box together.
 * OK either stores the PIN through saveData or stores the lock as disabled. Cancel, and any OK
 * that succeeds, end by calling Finished on the host activity, which must implement
 * PinSetupListener.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import shared.core.base.ui.KeyboardHelper;

/**
 * This fragment implements PIN setup dialog. User can set a new pin to lock
 * the app.
 */
public class PasswordDialogFragment extends Fragment implements IRecFragment {

    public static final String TAG = "PasswordDialogFragment";
    private final PinSetupListener listener = null;

    EditText pinConfirmation;
    EditText pin;
    ImageButton pinHelp;
    Button btnCancel;
    Button btnOk;
    CheckBox pin_enable_check;
    /**
     * Every view field is assigned in onCreateView. fingerprint_enable_check stays null whenever
     * the fingerprint row is hidden.
     */
    CheckBox fingerprint_enable_check;

    /**
     * The host activity implements this; closeWindow casts getActivity() to it and calls Finished
     * when the screen should close.
     */
    public interface PinSetupListener {
        void Finished();
    }

    public static PasswordDialogFragment create() {
            return new PasswordDialogFragment();
    }


    /**
     * Tapping the title row pops every entry off the back stack, because a null name combined with
     * POP_BACK_STACK_INCLUSIVE removes all of them.
     */
    View.OnClickListener backClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.enter_pin_layout, container, false);

        TextView tv = (TextView)view.findViewById(android.R.id.title);

        LinearLayout ll_title = (LinearLayout)view.findViewById(R.id.ll_title);
        ll_title.setOnClickListener(backClicked);

        btnCancel = (Button) view.findViewById(R.id.cancel_button);
        btnCancel.setOnClickListener(mButtonClicked);
        btnOk = (Button) view.findViewById(R.id.ok_button);
        btnOk.setOnClickListener(mButtonClicked);

        pin = (EditText) view.findViewById(R.id.pin);
        pinConfirmation = (EditText) view.findViewById(R.id.pin_confirmation);
        // The confirmation field shows a Done key, and the Done action is handled by
        // editDoneAction.
        pinConfirmation.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pinConfirmation.setOnEditorActionListener(editDoneAction);
        Context context = getActivity().getApplicationContext();
        // True when a PIN lock is currently saved. It is used below to seed both checkboxes.
        boolean isLock = PinLockManager.isPinlocked(context);

        LinearLayout fingerprint_holder = (LinearLayout)view.findViewById(R.id.fingerprint_holder);
        // The fingerprint row is shown only on API 23+ with sensor hardware. In every other case
        // it is hidden and fingerprint_enable_check stays null, which setControls checks for.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            FingerprintHelper fingerprintHelper = FingerprintHelper.getInstance();
            if(fingerprintHelper.hasHardware())
            {
                fingerprint_holder.setVisibility(View.VISIBLE);
                fingerprint_enable_check = (CheckBox) view.findViewById(R.id.fingerprint_enable_check);
                fingerprint_enable_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Enabling is persisted only when FingerprintHelper reports fingerprint as
                        // available. Otherwise an info dialog opens and the box is unchecked
                        // again, which re-enters this listener with false and stores false.
                        if (isChecked)
                        {
                            FingerprintHelper fingerprintHelper = FingerprintHelper.getInstance();
                            if (fingerprintHelper.isAvailable())
                            {
                                AppPreferences.getInstance().setLockWithFingerprint(true);
                            }
                            else
                            {
                                showFingerprintInfoDialog();
                                fingerprint_enable_check.setChecked(false);
                            }
                        }
                        else
                        {
                            AppPreferences.getInstance().setLockWithFingerprint(false);
                        }
                    }
                });
                // Set after the listener is attached so that a change fires it. The box is checked
                // only when a lock exists and the fingerprint preference is on.
                fingerprint_enable_check.setChecked(isLock && AppPreferences.getInstance().isLockWithFingerprint());
            }
            else
            {
                fingerprint_holder.setVisibility(View.GONE);
            }
        }
        else
        {
            fingerprint_holder.setVisibility(View.GONE);
        }

        pin_enable_check = (CheckBox) view.findViewById(R.id.pin_enable_check);
        // Unchecking clears and disables the fields through setControls and immediately saves the
        // lock as disabled with an empty PIN, without waiting for OK.
        pin_enable_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setControls(isChecked);
                if(!isChecked)
                {
                    PinLockManager.save(getContext(), false, "");
                }
            }
        });
        // CompoundButton notifies listeners only on an actual change, so this runs setControls
        // only if isLock differs from the layout's initial state. The fingerprint listener is
        // already attached, so that call can also write the fingerprint preference.
        pin_enable_check.setChecked(isLock);

        return view;
    }

    /**
     * Cancelable modal built from fingerprint_info_dialog. Its OK button only dismisses it, and
     * nothing is persisted.
     */
    private void showFingerprintInfoDialog()
    {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.setContentView(R.layout.fingerprint_info_dialog);
        dialog.setCancelable(true);
        Button ok =(Button)dialog.findViewById(R.id.ok_button);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyboardHelper.hideKeyboard(getActivity(), pin);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // pin is assigned only in onCreateView, so it is null when no view exists. Otherwise focus
        // is removed from the PIN field and the keyboard is hidden.
        if (pin != null) {
            pin.clearFocus();
            KeyboardHelper.hideKeyboard(getActivity(), pin);
        }
    }

    private void closeWindow() {
        // This throws ClassCastException if the host activity does not implement PinSetupListener.
        PinSetupListener listener = (PinSetupListener) getActivity();
        listener.Finished();
    }

    /**
     * Default callback for button click events.
     */
    View.OnClickListener mButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cancel closes without saving. OK with the PIN box checked closes only if saveData
            // accepts the input. With the box unchecked, OK stores the lock as disabled and
            // closes.
            int id = v.getId();
            switch (id) {
                case R.id.cancel_button: {
                    closeWindow();
                    break;
                }
                case R.id.ok_button: {
                    if(pin_enable_check.isChecked())
                    {
                        saveData();
                    }
                    else
                    {
                        PinLockManager.save(getActivity().getApplicationContext(), false);
                        closeWindow();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Turning the PIN on focuses the field and shows the keyboard; turning it off clears both
     * fields and hides the keyboard. The fingerprint box is enabled only while the PIN is on, and
     * each setChecked here can fire its listener and write the preference.
     */
    private void setControls(boolean checked)
    {
        if(checked)
        {
            pin.requestFocus();
            KeyboardHelper.showKeyboard(getActivity(), pin);
        }
        else
        {
            pin.setText("");
            pinConfirmation.setText("");
            KeyboardHelper.hideKeyboard(getActivity(), pin);
        }

        if(fingerprint_enable_check != null)
        {
            // For example, when the PIN is turned on and fingerprint is available, the box becomes
            // checked and its listener stores true, even if the stored preference was false.
            if(checked && FingerprintHelper.getInstance().isAvailable())
            {
                fingerprint_enable_check.setChecked(true);
            }
            else
            {
                fingerprint_enable_check.setChecked(false);
            }
            fingerprint_enable_check.setEnabled(checked);
        }
        pin.setEnabled(checked);
        pinConfirmation.setEnabled(checked);
    }


    // /////////////////////////////////////////////////////////////////////////
    // utility
    // /////////////////////////////////////////////////////////////////////////

    public boolean saveData() {
        // Both fields come from onCreateView, so this returns false when no view has been created
        // yet.
        if (pin == null || pinConfirmation == null) {
            return false;
        }

        // Error strings and storage use the application instance rather than the fragment's
        // context.
        Context context = CallRecorderApp.getInstance();
        String pinStr = pin.getText().toString();
        String pinConfirmationStr = pinConfirmation.getText().toString();

        // Force the user to set a pin.
        if(TextUtils.isEmpty(pinStr)|| pinStr.length() < 4 || pinStr.length() > 4)
        {
            // Reached whenever the PIN is not exactly four characters long. For example, "123" and
            // "12345" land here, while "1234" passes.
            pin.setError(context.getString(R.string.pin_warning));
            pin.requestFocus();
            return false;
        }

        // An empty confirmation and a mismatch both clear and refocus only the confirmation field,
        // which leaves the entered PIN intact.
        if (TextUtils.isEmpty(pinConfirmationStr)) {
            pinConfirmation.setError(context.getString(R.string.pin_confirmation_warning));
            pinConfirmation.setText("");
            pinConfirmation.requestFocus();
            return false;
        }

        if (!TextUtils.equals(pinStr, pinConfirmationStr)) {
            pinConfirmation.setError(context.getString(R.string.pin_match_warning));
            pinConfirmation.setText("");
            pinConfirmation.requestFocus();
            return false;
        }

        // The PIN is saved with the lock enabled only after every check passes. closeWindow runs
        // before the keyboard is hidden.
        PinLockManager.save(context, true, pinStr);
        closeWindow();
        KeyboardHelper.hideKeyboard(getActivity().getApplicationContext(), pinConfirmation);

        return true;
    }

    // /////////////////////////////////////////////////////////////////////////
    // events
    // /////////////////////////////////////////////////////////////////////////

    TextView.OnEditorActionListener editDoneAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
            // Returning true marks the Done action as handled, so the default Done behaviour does
            // not run. Nothing is validated or saved here.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                getActivity();
                return true;
            }
            return false;
        }
    };

    // /////////////////////////////////////////////////////////////////////////
    // fragment lifecycle
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // /////////////////////////////////////////////////////////////////////////
    // IRecFragment
    // /////////////////////////////////////////////////////////////////////////
    @Override
    public boolean match(Fragment fragment)
    {
        // Matches by type, so any PasswordDialogFragment instance counts as this screen.
        return fragment instanceof PasswordDialogFragment;
    }

    /**
     * Left empty; the keyboard is hidden in onPause, onResume, setControls and saveData instead.
     */
    @Override
    public void hideKeyboard() {
    }

    @Override
    public void setMenuVisibility(boolean visible)
    {
        super.setMenuVisibility(visible);

    }
}

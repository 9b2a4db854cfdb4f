/*
 * Screen for turning a four-character PIN lock, and optionally fingerprint unlock, on or off.
 * onCreateView wires the buttons and checkboxes and sets the PIN checkbox from PinLock, which
 * through setPinEnabled enables or clears the entry fields. Pressing OK with the box checked runs
 * savePin, which validates both fields, stores the PIN through PinLock and then tells the host;
 * pressing OK with the box unchecked disables the lock and finishes. The hosting activity must
 * implement PinEntryHost, because finishHost casts it.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import shared.core.base.ui.KeyboardHelper;

public class PinEntryFragment extends Fragment implements FragmentFilter {

    EditText pinEntry, pinConfirm;
    CheckBox pinCheck, fingerprintCheck;
    Button cancelButton, okButton;

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry on the
            // back stack.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    };

    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_button: {
                    // Cancel saves nothing, but a disable already made by unchecking the box stays
                    // in effect.
                    finishHost();
                    break;
                }
                case R.id.ok_button: {
                    if (pinCheck.isChecked()) {
                        boolean saved = savePin();
                        // On success, savePin has already finished the host. On failure, the
                        // screen stays open with the field error shown.
                        if (saved) {
                            return;
                        }
                    } else {
                        Context context = getActivity().getApplicationContext();
                        PinLock.setPinEnabled(context, false);
                        finishHost();
                    }
                    break;
                }
            }
        }
    };

    TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true consumes the Done action, so the keyboard's default handling does not
            // run; saving still requires the OK button.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                getActivity();
                return true;
            }
            return false;
        }
    };

    private void finishHost() {
        // Throws ClassCastException if the activity does not implement PinEntryHost.
        final PinEntryHost host = (PinEntryHost) getActivity();
        host.onFinished();
    }

    private void setPinEnabled(boolean enabled) {
        if (enabled) {
            pinEntry.requestFocus();
            KeyboardUtils.showKeyboard(getActivity(), pinEntry);
        } else {
            pinEntry.setText("");
            pinConfirm.setText("");
            KeyboardUtils.hideKeyboard(getActivity(), pinEntry);
        }
        // fingerprintCheck exists only on API 23 and above with sensor hardware, hence the null
        // check. Changing its checked state here also fires its listener, which stores the
        // fingerprint preference.
        if (fingerprintCheck != null) {
            if (enabled && FingerprintHelper.getInstance().isAvailable()) {
                fingerprintCheck.setChecked(true);
            } else {
                fingerprintCheck.setChecked(false);
            }
            fingerprintCheck.setEnabled(enabled);
        }
        pinEntry.setEnabled(enabled);
        pinConfirm.setEnabled(enabled);
    }

    private void showFingerprintInfo() {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.setContentView(R.layout.fingerprint_info_dialog);
        dialog.setCancelable(true);
        Button okButton = (Button) dialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public boolean shouldShow(Fragment fragment) {
        return fragment instanceof PinEntryFragment;
    }

    public boolean savePin() {

        // Both fields are null until onCreateView has run.
        if (pinEntry == null || pinConfirm == null) {
            return false;
        }
        Context context = CallRecorderApp.getAppContext();
        final String pin = pinEntry.getText().toString();
        final String confirmed = pinConfirm.getText().toString();

        // Together, the two length checks require exactly four characters; "123" or "12345", for
        // example, falls through to the PIN warning below.
        if (!TextUtils.isEmpty(pin) && pin.length() >= 4 && pin.length() <= 4) {
            // An empty confirmation and a mismatch each clear the confirmation field, move focus
            // to it and return false without saving.
            if (TextUtils.isEmpty(confirmed)) {
                pinConfirm.setError(context.getString(R.string.pin_confirmation_warning));
                pinConfirm.setText("");
                pinConfirm.requestFocus();
                return false;
            }

            if (!TextUtils.equals(pin, confirmed)) {
                pinConfirm.setError(context.getString(R.string.pin_match_warning));
                pinConfirm.setText("");
                pinConfirm.requestFocus();
                return false;
            }
            // Reached only with a four-character PIN that equals its confirmation.
            PinLock.savePinLock(context, true, pin);
            finishHost();

            KeyboardHelper.hideKeyboard(getActivity().getApplicationContext(), pinConfirm);
            return true;
        }
        pinEntry.setError(context.getString(R.string.pin_warning));
        pinEntry.requestFocus();
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.enter_pin_layout, container, false);
        TextView title = (TextView) view.findViewById(android.R.id.title);

        LinearLayout titleLayoutView = (LinearLayout) view.findViewById(R.id.ll_title);
        titleLayoutView.setOnClickListener(backListener);

        cancelButton = (Button) view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(buttonListener);
        okButton = (Button) view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(buttonListener);

        pinEntry = (EditText) view.findViewById(R.id.pin);
        pinConfirm = (EditText) view.findViewById(R.id.pin_confirmation);
        pinConfirm.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pinConfirm.setOnEditorActionListener(editorListener);

        final boolean pinEnabled = PinLock.isPinLocked(getActivity().getApplicationContext());

        LinearLayout fingerHolder = (LinearLayout) view.findViewById(R.id.fingerprint_holder);
        // Fingerprint options need API 23 (M) and sensor hardware; otherwise the holder is hidden
        // and fingerprintCheck stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean fingerScannerPresent = FingerprintHelper.getInstance().hasHardware();
            if (fingerScannerPresent) {
                fingerHolder.setVisibility(View.VISIBLE);

                fingerprintCheck = (CheckBox) view.findViewById(R.id.fingerprint_enable_check);
                fingerprintCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // If FingerprintHelper reports no usable fingerprint, checking the box
                        // shows an info dialog and unchecks it. Unchecking calls this listener
                        // again with false, which stores the preference as off.
                        if (isChecked) {
                            boolean fpAvailable = FingerprintHelper.getInstance().isAvailable();
                            if (fpAvailable) {
                                AppPreferences.getInstance().setLockWithFingerprint(true);
                            } else {
                                showFingerprintInfo();
                                fingerprintCheck.setChecked(false);
                            }
                        } else {
                            AppPreferences.getInstance().setLockWithFingerprint(false);
                        }
                    }
                });
                // The initial state follows the stored preference, but only while the PIN lock is
                // on.
                if (pinEnabled && AppPreferences.getInstance().isLockWithFingerprint()) {
                    fingerprintCheck.setChecked(true);
                } else {
                    fingerprintCheck.setChecked(false);
                }
            } else {
                fingerHolder.setVisibility(View.GONE);
            }
        } else {
            fingerHolder.setVisibility(View.GONE);
        }
        pinCheck = (CheckBox) view.findViewById(R.id.pin_enable_check);
        // The listener is attached before setChecked below, so the initial state also runs it, but
        // only when that state changes. For a saved PIN, it calls setPinEnabled(true), which
        // focuses the field and checks the fingerprint box whenever a sensor is available.
        pinCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPinEnabled(isChecked);
                if (!isChecked) {
                    // Turning the box off removes the lock immediately, without waiting for OK.
                    PinLock.savePinLock(getContext(), false, "");
                }
            }
        });
        pinCheck.setChecked(pinEnabled);
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyboardHelper.hideKeyboard(getActivity(), pinEntry);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(pinEntry != null) {
            // onResume runs after onCreateView, so a keyboard opened by setPinEnabled(true) during
            // setup is closed here.
            pinEntry.clearFocus();
            KeyboardHelper.hideKeyboard(getActivity(), pinEntry);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    public interface PinEntryHost {
        void onFinished();
    }
}

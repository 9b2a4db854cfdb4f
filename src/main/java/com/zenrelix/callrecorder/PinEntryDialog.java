package com.zenrelix.callrecorder;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The lock screen, started by the screens that find PinLock.shouldShowPinLock due. The stored PIN
 * (or a fingerprint, when that option is on and a reader is there) marks the PIN verified and
 * opens CallRecorder; a wrong PIN keeps this screen.
 */
public class PinEntryDialog extends AppCompatActivity {
    private EditText pinEdit;
    private TextView messageText;
    private boolean useFingerprint = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_entry_dialog);
        pinEdit = findViewById(R.id.pin);
        messageText = findViewById(R.id.pin_message);
        findViewById(R.id.ok_button).setOnClickListener(v -> checkPin());
        ImageView fingerprintIcon = findViewById(R.id.fingerprint_icon);
        useFingerprint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && AppPreferences.getInstance(this).isLockWithFingerprint()
                && FingerprintHelper.getInstance().isAvailable();
        if (useFingerprint) {
            fingerprintIcon.setVisibility(View.VISIBLE);
            FingerprintHelper.getInstance().setup(fingerprintIcon, true, 300, new FingerprintHelper.FingerprintCallback() {
                @Override
                public void onComplete() {
                    unlock();
                }

                @Override
                public void onFailure(CharSequence message, boolean canRetry) {
                    if (message != null) messageText.setText(message);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (useFingerprint) FingerprintHelper.getInstance().startListening();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (useFingerprint) FingerprintHelper.getInstance().stopListening();
    }

    private void checkPin() {
        String storedPin = PinLock.getStoredPin(this);
        if (storedPin != null && storedPin.equals(pinEdit.getText().toString())) {
            unlock();
        } else {
            pinEdit.setText("");
            messageText.setText(R.string.pin_wrong);
        }
    }

    private void unlock() {
        PinLock.setPinVerified(true);
        PinLock.recordUnlockTime();
        startActivity(new Intent(this, CallRecorder.class));
        finish();
    }
}

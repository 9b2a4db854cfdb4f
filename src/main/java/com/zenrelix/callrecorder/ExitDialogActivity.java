package com.zenrelix.callrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The exit confirmation that CallRecorder starts for a result on the back key. It shows the exit
 * native ad when one has loaded; OK answers RESULT_OK (the caller then finishes), Cancel and back
 * answer RESULT_CANCELED.
 */
public class ExitDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit_dialog);
        setResult(Activity.RESULT_CANCELED);

        RelativeLayout adHolder = (RelativeLayout) findViewById(R.id.exit_ad_holder);
        NativeExitAd.getInstance().showAd(this, getLayoutInflater(), adHolder);

        findViewById(R.id.exit_ok_button).setOnClickListener(v -> {
            setResult(Activity.RESULT_OK);
            finish();
        });
        findViewById(R.id.exit_cancel_button).setOnClickListener(v -> finish());
    }
}

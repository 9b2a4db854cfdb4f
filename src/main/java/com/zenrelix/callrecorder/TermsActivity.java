/*
 * A consent screen whose Continue button is enabled only while both the terms box and the legal
 * box are checked. Continue returns RESULT_OK, and back presses are ignored, so Continue is the
 * only exit from the screen.
 */
package com.zenrelix.callrecorder;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

public class TermsActivity extends AppCompatActivity {

    /**
     * Shared so callers can start this screen for a result with a known code.
     */
    public static int requestCode = 550;

    private AppCompatCheckBox tosCheckbox;
    private AppCompatCheckBox legalCheckbox;
    private Button continueButton;

    private View.OnClickListener checkboxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateContinueButton();
        }
    };

    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();
        }
    };

    private void updateContinueButton() {
        // Nothing changes until both boxes exist; the button then follows whether both are
        // checked.
        if(legalCheckbox == null || tosCheckbox == null) return;
        if(tosCheckbox.isChecked() && legalCheckbox.isChecked()) {
            continueButton.setEnabled(true);
        } else {
            continueButton.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        // Canceled is the default until Continue sets RESULT_OK.
        setResult(RESULT_CANCELED);
        TextView ppLink = (TextView)findViewById(R.id.pp_link);
        if(ppLink != null) {
            // LinkMovementMethod makes the links in this text respond to taps.
            ppLink.setMovementMethod(LinkMovementMethod.getInstance());
            ppLink.setClickable(true);
        }
        tosCheckbox = (AppCompatCheckBox)findViewById(R.id.tos_checkbox);
        if(tosCheckbox != null) {
            tosCheckbox.setOnClickListener(checkboxListener);
        }
        legalCheckbox = (AppCompatCheckBox)findViewById(R.id.legal_checkbox);
        if(legalCheckbox != null) {
            legalCheckbox.setOnClickListener(checkboxListener);
        }

        continueButton = (Button)findViewById(R.id.continue_btn);
        if(continueButton != null) {
            continueButton.setOnClickListener(continueListener);
        }
    }

    @Override
    public void onBackPressed() {
        // block back button
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The framework restores the checkbox states here, so the button is recomputed to match
        // them.
        updateContinueButton();
    }
}

/*
 * Wizard page with two agreement checkboxes; every click tells the host activity, cast to
 * WizardPageListener in onAttach, whether both boxes are now checked. The result travels as a
 * CheckedLimit in the third argument of onPageResult, and the first two arguments are null.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

public class TermsPageFragment extends Fragment {
    private AppCompatCheckBox tosCheckBox;
    WizardPageListener resultListener = null;
    private AppCompatCheckBox legalCheckBox;

    private void dispatchResult() {
        // Nothing is reported if either checkbox is missing from the layout, and one unchecked box
        // is enough for a false result.
        if (legalCheckBox != null && tosCheckBox != null) {
            if (tosCheckBox.isChecked() && legalCheckBox.isChecked()) {
                if (resultListener != null) {
                    CheckedLimit checkedLimit = new CheckedLimit(true, 0);
                    resultListener.onPageResult(null, null, checkedLimit);
                }
            } else {
                if (resultListener != null) {
                    CheckedLimit checkedLimit = new CheckedLimit(false, 0);
                    resultListener.onPageResult(null, null, checkedLimit);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the activity does not implement WizardPageListener.
        resultListener = (WizardPageListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.wizard_page1, null);
        TextView ppLink = (TextView) view.findViewById(R.id.pp_link);
        if (ppLink != null) {
            // LinkMovementMethod makes links inside the text respond to taps.
            ppLink.setMovementMethod(LinkMovementMethod.getInstance());
            ppLink.setClickable(true);
        }

        tosCheckBox = (AppCompatCheckBox) view.findViewById(R.id.tos_checkbox);
        if(tosCheckBox != null) {
            tosCheckBox.setOnClickListener(checkClickListener);
        }

        legalCheckBox = (AppCompatCheckBox) view.findViewById(R.id.legal_checkbox);
        if(legalCheckBox != null) {
            legalCheckBox.setOnClickListener(checkClickListener);
        }

        return view;
    }

    /**
     * Click listener rather than checked-change listener: only user taps send a report, not
     * programmatic setChecked calls.
     */
    private View.OnClickListener checkClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dispatchResult();
        }
    };
}

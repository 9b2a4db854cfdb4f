/*
 * Wizard page that shows the wizard_page3_new layout and keeps its host activity as wizardHost.
 * The cast to WizardActivity means the page works only inside that activity, and onResume adds
 * nothing beyond the default.
 */
package com.zenrelix.callrecorder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class WizardPage3Fragment extends Fragment {

    WizardPageListener wizardHost;

    public WizardPage3Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wizard_page3_new, null);

        wizardHost = (WizardActivity) getActivity();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }



}

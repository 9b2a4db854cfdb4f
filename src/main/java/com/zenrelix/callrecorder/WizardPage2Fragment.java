/*
 * Wizard page with no logic that only shows the wizard_page2 layout. Because it is inflated
 * without a parent, the root's layout_* attributes from the XML are not applied.
 */
package com.zenrelix.callrecorder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class WizardPage2Fragment extends Fragment {

    public WizardPage2Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wizard_page2, null);

        return view;
    }
}

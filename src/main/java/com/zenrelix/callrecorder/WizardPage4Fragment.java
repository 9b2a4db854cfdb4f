/*
 * Last wizard page. It shows whether the overlay permission and the accessibility service are
 * granted, and offers a switch between manual and automatic recording. Each onResume checks both
 * again, so coming back from the settings refreshes the screen, and it reports a CheckedLimit to
 * the host through onPageResult. When both are granted the switch can be toggled, and each change
 * writes AppPreferences.setRecordCalls. Otherwise the switch is forced checked and disabled.
 */
package com.zenrelix.callrecorder;

import android.content.ContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class WizardPage4Fragment extends Fragment {

    WizardPageListener wizardHost;

    TextView desc2Text;
    TextView desc3Text;

    ImageView icon2Image;
    ImageView icon3Image;

    TextView subtitleText;
    TextView manualLabel;
    TextView autoLabel;

    CheckBox recTypeCheck;

    /**
     * Recomputed from scratch on every onResume.
     */
    boolean permissionsGranted = true;

    /**
     * Makes the switch start checked only the first time both permissions are seen granted, so
     * later resumes keep the user's choice.
     */
    boolean recTypeShown = false;

    public WizardPage4Fragment() {
    }

    /**
     * Runs on every real change of the switch, including setChecked calls from onResume. When the
     * activity is gone or finishing, it falls back to the app instance for preferences. Checked
     * means automatic recording: record calls is stored as true, auto gets text_color_gray and
     * manual gets text_color_full_light_gray. Unchecked does the reverse.
     */
    CompoundButton.OnCheckedChangeListener recTypeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            ContextWrapper appContext = getActivity();
            if (appContext == null || getActivity().isFinishing()){
                appContext = null;
            }
            if (appContext == null) {
                appContext = CallRecorderApp.getInstance();
            }
            if (isChecked) {
                manualLabel.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
                autoLabel.setTextColor(getResources().getColor(R.color.text_color_gray));
                if (appContext != null) {
                    AppPreferences.getInstanceWithContext(appContext).setRecordCalls(true);
                } else {
                    // Reached only when the app instance was also null; the choice is then not
                    // stored.
                    CrashReporter.recordException(new NullPointerException("Context is null"));
                }

            } else {
                manualLabel.setTextColor(getResources().getColor(R.color.text_color_gray));
                autoLabel.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
                if (appContext != null) {
                    AppPreferences.getInstanceWithContext(appContext).setRecordCalls(false);
                } else {
                    CrashReporter.recordException(new NullPointerException("Context is null"));
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wizard_page4, null);

        TextView desc1Text = (TextView)view.findViewById(R.id.desc1);
        desc2Text = (TextView)view.findViewById(R.id.desc2);
        desc3Text = (TextView)view.findViewById(R.id.desc3);

        manualLabel = (TextView)view.findViewById(R.id.rec_type_manual);
        autoLabel = (TextView)view.findViewById(R.id.rec_type_auto);
        recTypeCheck = (CheckBox) view.findViewById(R.id.rec_type_check);

        subtitleText = (TextView)view.findViewById(R.id.subtitle);

        ImageView icon1Image = (ImageView)view.findViewById(R.id.icon1);
        icon2Image = (ImageView)view.findViewById(R.id.icon2);
        icon3Image = (ImageView)view.findViewById(R.id.icon3);

        // The host must be a WizardActivity, or this cast throws.
        wizardHost = (WizardActivity) getActivity();

        recTypeCheck.setOnCheckedChangeListener(recTypeListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        permissionsGranted = true;

        // Before API 23 there is no overlay permission to check, so it counts as granted. The
        // adapter also shows only two pages on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(getActivity())) {
                desc2Text.setTextColor(getResources().getColor(R.color.wizard_green));
                desc2Text.setText(getResources().getText(R.string.enabled));
                icon2Image.setImageResource(R.drawable.tick_3);
            } else {
                desc2Text.setTextColor(getResources().getColor(R.color.wizard_red3));
                desc2Text.setText(getResources().getText(R.string.disabled));
                icon2Image.setImageResource(R.drawable.tick_2);
                permissionsGranted = false;
            }
        }

        // Looks for AccessibilityKeyService among the enabled services using the two name forms
        // that AccessibilityUtils checks.
        if (AccessibilityUtils.isAccessibilityServiceEnabled(getActivity(), AccessibilityKeyService.class)) {
            desc3Text.setTextColor(getResources().getColor(R.color.wizard_green));
            desc3Text.setText(getResources().getText(R.string.enabled));
            icon3Image.setImageResource(R.drawable.tick_3);
        } else {
            desc3Text.setTextColor(getResources().getColor(R.color.wizard_red3));
            desc3Text.setText(getResources().getText(R.string.disabled));
            icon3Image.setImageResource(R.drawable.tick_2);
            permissionsGranted = false;
        }
        // The switch starts checked and is kept checked while a permission is missing. It can be
        // toggled only when both permissions are granted.
        if (permissionsGranted)
        {
            subtitleText.setText(getResources().getText(R.string.all_features));
            // Granted and missing states send different CheckedLimit values to the host.
            wizardHost.onPageResult(new CheckedLimit(false, 8), null, null);
            if (!recTypeShown) {
                recTypeCheck.setChecked(true);
                recTypeShown = true;
            }
            recTypeCheck.setEnabled(true);
            // The label colours are set again from the switch state because the listener fires
            // only on a change, and a resume with no change would otherwise leave them as they
            // were.
            boolean recOn = recTypeCheck.isChecked();
            manualLabel.setTextColor(getResources().getColor(recOn ? R.color.text_color_full_light_gray : R.color.text_color_gray));
            autoLabel.setTextColor(getResources().getColor(recOn ? R.color.text_color_gray : R.color.text_color_full_light_gray));

        }
        else
        {
            subtitleText.setText(getResources().getText(R.string.some_features));
            wizardHost.onPageResult(new CheckedLimit(true, 0), null, null);
            // If the switch was unchecked, this fires the listener, which stores record calls as
            // true.
            recTypeCheck.setChecked(true);
            recTypeCheck.setEnabled(false);
            manualLabel.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
            autoLabel.setTextColor(getResources().getColor(R.color.text_color_gray));
        }

    }
}

/*
 * A settings screen that ties call-recording preferences to widgets: recording on/off, audio
 * source, audio format, quality level, effects, gain and hotkey. onCreateView inflates the layout,
 * finds every widget, fills them from stored values through loadSettings, and only then attaches
 * listeners. Those listeners write each change back, either through saveSetting into the default
 * SharedPreferences or directly into the AppPreferences singleton. The quality seek bar's
 * positions 0–3 also drive updateQualityViews, which highlights one of four markers and fills
 * three info texts. Because values are loaded before listeners exist, filling the widgets does not
 * write the same values straight back.
 */
package com.zenrelix.callrecorder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import lib.common.util.prefs.PrefsUtil;

/**
 * Serves as a FragmentFilter through shouldShow; widget fields stay null until onCreateView has
 * run, so loadSettings, saveSetting and updateQualityViews may only be called after that.
 */
public class RecordSettingsFragment extends Fragment implements FragmentFilter, ProgressListener {
    private View rootView = null;
    private Spinner audioFormatSpinner;
    private Spinner audioSourceSpinner;
    private CheckBox recordCallsCheck;
    private CheckBox fxCheck;
    private SeekBar qualitySeekBar;
    private TextView sampleRateText;
    private TextView bitDepthText;
    private TextView channelsText;
    /**
     * The four dots and the four option labels below pair up with quality positions 0–3 and are
     * always restyled together by updateQualityViews.
     */
    private FrameLayout dotView1;
    private FrameLayout dotView2;
    private FrameLayout dotView3;
    private FrameLayout dotView4;
    private TextView option1Label;
    private TextView option2Label;
    private TextView option3Label;
    private TextView option4Label;
    /**
     * Set to the application context in onCreateView; loadSettings and saveSetting use it to open
     * the default SharedPreferences.
     */
    Context context;
    private CheckBox gainCheck = null;
    private SeekBar gainSeekBar;
    /**
     * Quality level read by loadSettings; moving the seek bar saves the new level but does not
     * update this field.
     */
    int qualityIndex = 0;
    int audioFormatIndex = 0;
    CheckBox hotkeyCheck;
    private MessageHandler playerHandler = new MessageHandler(this);

    public RecordSettingsFragment() {
    }

    /**
     * Maps a stored audio-source value back to a spinner position by scanning
     * R.array.audio_source_values, so the spinner entries must be in the same order as that array.
     * If the value is absent, the selection is left as is; if it occurs twice, the later position
     * wins. For example, with values {1, 4, 7} and a selection of 7, position 2 is chosen.
     */
    private void setAudioSourceSelection(Spinner spinner, int selection) {
        int count = this.getResources().getIntArray(R.array.audio_source_values).length;
        for (int i = 0; i < count; i++) {
            if (this.getResources().getIntArray(R.array.audio_source_values)[i] == selection) {
                spinner.setSelection(i);
            }
        }
    }

    @Override
    public boolean shouldShow(Fragment newFragment) {
        // Returns true only when the incoming fragment is another instance of this class.
        if (newFragment instanceof RecordSettingsFragment) {
            return true;
        }
        return false;
    }

    public CheckBox getRecordCallsCheck(){
        return this.recordCallsCheck;
    }

    private void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.recordCallsCheck.setChecked(prefs.getBoolean("PREF_RECORD_CALLS", true));
        boolean fxEnabled = AppPreferences.getInstance().isFxEnabled();
        this.fxCheck.setChecked(fxEnabled);

        this.qualityIndex = AppPreferences.getInstance().getQualityLevel();
        this.audioFormatIndex = prefs.getInt("PREF_AUDIO_FORMAT", 0);
        // The stored format is used directly as a spinner position; only 0 and 1 are applied, and
        // any other value leaves the spinner where the layout put it.
        if (audioFormatIndex == 0) {
            this.audioFormatSpinner.setSelection(0);
        } else if (audioFormatIndex == 1) {
            this.audioFormatSpinner.setSelection(1);
        }
        // Quality levels 0–3 map one-to-one onto seek bar progress; a value outside that range
        // leaves the bar unchanged.
        if (qualityIndex == 0) {
            qualitySeekBar.setProgress(0);
        }
        if (qualityIndex == 1) {
            qualitySeekBar.setProgress(1);
        }
        if (qualityIndex == 2) {
            qualitySeekBar.setProgress(2);
        }
        if (qualityIndex == 3) {
            qualitySeekBar.setProgress(3);
        }
        // Picks the default source used when no PREF_AUDIO_SOURCE is stored. With native mode
        // above 0 it is 4. With native mode 0, P gets 7; M and later, or LOLLIPOP_MR1 on a board
        // containing "msm89", get 7; everything else gets 4. For example, Android 10 with native
        // mode 0 and nothing stored yields 7.
        int defaultVal = 7;
        int nativeAudioMode = AudioRecordWrapper.getNativeMode();
        if (nativeAudioMode > 0) {
            defaultVal = prefs.getInt("PREF_AUDIO_SOURCE", 4);
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                defaultVal = prefs.getInt("PREF_AUDIO_SOURCE", 7);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ||
                    (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && Build.BOARD.contains("msm89"))) {
                defaultVal = 7;
            } else {
                defaultVal = 4;
            }
        }
        // A stored value always overrides the default computed above.
        setAudioSourceSelection(audioSourceSpinner, prefs.getInt("PREF_AUDIO_SOURCE", defaultVal));
    }

    /**
     * setting selects what is saved: 1 = record calls, 2 = audio source, 3 = audio format, 5 =
     * quality level, 7 = effects. index is read only for code 5, where it is the level itself.
     */
    private void saveSetting(int setting, int index) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (setting == 1) {
            boolean isChecked = this.recordCallsCheck.isChecked();
            editor.putBoolean("PREF_RECORD_CALLS", this.recordCallsCheck.isChecked());
        } else if (setting == 2) {
            int selection = audioSourceSpinner.getSelectedItemPosition();
            int value = this.getResources().getIntArray(R.array.audio_source_values)[selection];
            // On HONEYCOMB and later the array value is stored as is. Below that, only value 7 is
            // handled: it is stored as 1 and the spinner is reset to position 0, while other
            // values are not written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                editor.putInt("PREF_AUDIO_SOURCE", value);
            } else {
                if (value == 7) {
                    editor.putInt("PREF_AUDIO_SOURCE", 1);
                    audioSourceSpinner.setSelection(0);
                }
            }
        } else if (setting == 3) {
            int selection = this.audioFormatSpinner.getSelectedItemPosition();
            // The spinner position is translated through R.array.audio_format_values, so the
            // stored number is the array entry, not the position.
            int intVal = this.getResources().getIntArray(R.array.audio_format_values)[selection];
            editor.putInt("PREF_AUDIO_FORMAT", intVal);
        } else if (setting == 5) {
            editor.putInt("PREF_QUALITY_LEVEL", index);
        }
        // The editor is applied before the effects branch; code 7 writes through AppPreferences,
        // so for that code the editor carries no changes.
        PrefsUtil.apply(editor);
        if (setting == 7) {
            boolean isChecked = this.fxCheck.isChecked();
            AppPreferences.getInstance().setFxEnabled(isChecked);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Tapping the title bar asks the CallRecorder singleton to replace the main fragment with
     * null; any exception is only printed.
     */
    View.OnClickListener titleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                CallRecorder callRecorderActivity = CallRecorder.getInstance();
                callRecorderActivity.replaceMainFragment(null);
            } catch(Exception err) {
                err.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = this.getActivity().getApplicationContext();
        // Inflating with a null parent means layout_* attributes on the layout's root are not
        // applied; the returned view is attached by the fragment framework.
        rootView = inflater.inflate(R.layout.record_settings_new, null);
        LinearLayout titleLine = (LinearLayout) rootView.findViewById(R.id.ll_title);
        titleLine.setOnClickListener(titleClickListener);
        audioSourceSpinner = (Spinner) rootView.findViewById(R.id.audio_source_spinner);
        audioFormatSpinner = (Spinner) rootView.findViewById(R.id.audio_format_spinner);
        recordCallsCheck = (CheckBox) this.rootView.findViewById(R.id.recording_check);
        fxCheck = (CheckBox) this.rootView.findViewById(R.id.fx_check);
        sampleRateText = (TextView) this.rootView.findViewById(R.id.txt2);
        bitDepthText = (TextView) this.rootView.findViewById(R.id.txt3);
        channelsText = (TextView) this.rootView.findViewById(R.id.txt4);

        option1Label = (TextView) this.rootView.findViewById(R.id.txt_desc1);
        option2Label = (TextView) this.rootView.findViewById(R.id.txt_desc2);
        option3Label = (TextView) this.rootView.findViewById(R.id.txt_desc3);
        option4Label = (TextView) this.rootView.findViewById(R.id.txt_desc4);

        dotView1 = (FrameLayout) this.rootView.findViewById(R.id.dot1);
        dotView2 = (FrameLayout) this.rootView.findViewById(R.id.dot2);
        dotView3 = (FrameLayout) this.rootView.findViewById(R.id.dot3);
        dotView4 = (FrameLayout) this.rootView.findViewById(R.id.dot4);
        LinearLayout warningContainer = (LinearLayout) this.rootView.findViewById(R.id.warning_container);

        hotkeyCheck = (CheckBox) this.rootView.findViewById(R.id.hotkey_check);
        boolean hotkeyEnabled = AppPreferences.getInstance().isHotkeyEnabled();
        hotkeyCheck.setChecked(hotkeyEnabled);

        // Gain state is read from AppPreferences before its listeners are attached, so setting the
        // initial values does not trigger a save.
        gainCheck = (CheckBox) this.rootView.findViewById(R.id.gain_check);
        gainCheck.setChecked(AppPreferences.getInstance().isGainEnabled());
        gainSeekBar = (SeekBar) this.rootView.findViewById(R.id.seekbar_gain_level);
        gainSeekBar.incrementProgressBy(10);
        gainSeekBar.setProgress(AppPreferences.getInstance().getGainLevel());

        gainCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance().setGainEnabled(isChecked);
            }
        });

        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, whether from the user or from code, is stored as the gain
                // level.
                AppPreferences.getInstance().setGainLevel(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        qualitySeekBar = (SeekBar) this.rootView.findViewById(R.id.seek_audio_quality);
        // Must run after every widget above has been found, since it dereferences them;
        // updateQualityViews then paints the markers from the stored level.
        loadSettings();
        updateQualityViews(qualityIndex);
        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves the position as the quality level (code 5), then repaints the markers and
                // info texts for it.
                saveSetting(5, progress);
                updateQualityViews(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // && binds tighter than ||, so exactly one check applies: overlay permission on P and
        // earlier, hasRequiredPermissions after P. Without the needed permission, the warning is
        // shown and the record-calls and hotkey boxes are disabled.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && OverlayPermissionFragment.hasOverlayPermission(this.getActivity())
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.P && OverlayPermissionFragment.hasRequiredPermissions(this.getActivity())) {
            warningContainer.setVisibility(View.GONE);
            recordCallsCheck.setEnabled(true);
            hotkeyCheck.setEnabled(true);
        } else {
            warningContainer.setVisibility(View.VISIBLE);
            recordCallsCheck.setEnabled(false);
            hotkeyCheck.setEnabled(false);
        }
        hotkeyCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance().setHotkeyEnabled(isChecked);
                // Besides the stored preference, also sets the static enabled flag on
                // AccessibilityKeyService.
                AccessibilityKeyService.enabled = isChecked;
            }
        });

        // The button inside the warning area starts the permission flow in overlayButtonListener.
        Button alwaysReject = (Button) rootView.findViewById(R.id.button1);
        alwaysReject.setOnClickListener(overlayButtonListener);

        recordCallsCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the record-calls state (code 1); the checkbox is read inside saveSetting,
                // so isChecked here is not used.
                saveSetting(1, 0);
            }
        });

        fxCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Effects toggle is saved through code 7, which goes to AppPreferences rather than
                // SharedPreferences.
                saveSetting(7, 0);
            }
        });

        audioSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                // Saves the audio source (code 2) from the spinner's current position.
                saveSetting(2, 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        audioFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                // Saves the audio format (code 3) from the spinner's current position.
                saveSetting(3, 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
        return rootView;
    }

    /**
     * Casts the host activity to CallRecorder, so this fragment must be hosted by that activity.
     */
    View.OnClickListener overlayButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When this remote-config flag is set, opens the system overlay-permission screen for
            // this package; otherwise starts WizardActivity with extra "skip" set to 1. Either
            // way, the main fragment is then replaced with null.
            if (RemoteConfigHelper.shouldShowPermissionsWarning9(getActivity())) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no activity handles the settings intent, a chooser for it is started with
                    // FLAG_ACTIVITY_NEW_TASK.
                    Intent chooseIntent = Intent.createChooser(intent, "");
                    chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chooseIntent);
                }
                ((CallRecorder)getActivity()).replaceMainFragment(null);
            } else {
                Intent showWizard = new Intent(getActivity(), WizardActivity.class);
                showWizard.putExtra("skip", 1);
                startActivity(showWizard);
                ((CallRecorder)getActivity()).replaceMainFragment(null);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For index 0–3, the matching label grows to 16sp in white and the others become 13sp in
     * pale_white. Dots before the selected one turn white, the selected one red, and later ones
     * black. For example, index 2 gives white, white, red, black. Any other index changes nothing.
     */
    private void updateQualityViews(int index) {
        Resources res = getResources();
        if(index == 0) {
            option1Label.setTextSize(16);
            option2Label.setTextSize(13);
            option3Label.setTextSize(13);
            option4Label.setTextSize(13);
            option1Label.setTextColor(res.getColor(R.color.white));
            option2Label.setTextColor(res.getColor(R.color.pale_white));
            option3Label.setTextColor(res.getColor(R.color.pale_white));
            option4Label.setTextColor(res.getColor(R.color.pale_white));
            dotView1.setBackgroundResource(R.drawable.red_dot);
            dotView2.setBackgroundResource(R.drawable.black_dot);
            dotView3.setBackgroundResource(R.drawable.black_dot);
            dotView4.setBackgroundResource(R.drawable.black_dot);
            // The three info texts per level are: 0 gives "8", "16", "MONO"; 1 gives "11"; 2 gives
            // "22"; 3 gives "44" with "STEREO". The middle text is "16" at every level.
            sampleRateText.setText("8");
            bitDepthText.setText("16");
            channelsText.setText("MONO");
        } else  if(index == 1) {
            dotView1.setBackgroundResource(R.drawable.white_dot);
            dotView2.setBackgroundResource(R.drawable.red_dot);
            dotView3.setBackgroundResource(R.drawable.black_dot);
            dotView4.setBackgroundResource(R.drawable.black_dot);
            option1Label.setTextColor(res.getColor(R.color.pale_white));
            option2Label.setTextColor(res.getColor(R.color.white));
            option3Label.setTextColor(res.getColor(R.color.pale_white));
            option4Label.setTextColor(res.getColor(R.color.pale_white));
            option1Label.setTextSize(13);
            option2Label.setTextSize(16);
            option3Label.setTextSize(13);
            option4Label.setTextSize(13);
            sampleRateText.setText("11");
            bitDepthText.setText("16");
            channelsText.setText("MONO");
        } else  if(index == 2) {
            option1Label.setTextSize(13);
            option2Label.setTextSize(13);
            option3Label.setTextSize(16);
            option4Label.setTextSize(13);
            option1Label.setTextColor(res.getColor(R.color.pale_white));
            option2Label.setTextColor(res.getColor(R.color.pale_white));
            option3Label.setTextColor(res.getColor(R.color.white));
            option4Label.setTextColor(res.getColor(R.color.pale_white));
            dotView1.setBackgroundResource(R.drawable.white_dot);
            dotView2.setBackgroundResource(R.drawable.white_dot);
            dotView3.setBackgroundResource(R.drawable.red_dot);
            dotView4.setBackgroundResource(R.drawable.black_dot);
            sampleRateText.setText("22");
            bitDepthText.setText("16");
            channelsText.setText("MONO");
        } else  if(index == 3) {
            option1Label.setTextSize(13);
            option2Label.setTextSize(13);
            option3Label.setTextSize(13);
            option4Label.setTextSize(16);
            option1Label.setTextColor(res.getColor(R.color.pale_white));
            option2Label.setTextColor(res.getColor(R.color.pale_white));
            option3Label.setTextColor(res.getColor(R.color.pale_white));
            option4Label.setTextColor(res.getColor(R.color.white));
            dotView1.setBackgroundResource(R.drawable.white_dot);
            dotView2.setBackgroundResource(R.drawable.white_dot);
            dotView3.setBackgroundResource(R.drawable.white_dot);
            dotView4.setBackgroundResource(R.drawable.red_dot);
            sampleRateText.setText("44");
            bitDepthText.setText("16");
            channelsText.setText("STEREO");
        }
    }

    @Override
    public void onProgress(int progress, int inputSize, int position) {

    }
}

/*
 * Shows the call-recording settings screen and keeps its widgets in step with stored preferences.
 * onCreateView inflates the layout, binds the widgets, restores their state through getValues, and
 * only then attaches listeners that write each change back. Most changes go through setValues,
 * which takes a numeric action code (1 record calls, 2 audio source, 3 audio format, 5 quality, 7
 * sound effects) and writes the default SharedPreferences. Gain settings, the effects flag and the
 * restored quality level go through the AppPreferences singleton instead. updateQualityDesc
 * redraws the four-step quality legend whenever the level changes, and the context field must be
 * set before getValues or setValues runs.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import lib.common.util.prefs.PrefsUtil;

public class SettingsFragment extends Fragment implements IRecFragment, IPendingTask {
    public static final String TAG = "SettingsFragment";
    /**
     * Static counters shared by every instance; this class only resets them to zero in onResume.
     */
    public static int g_initialization1 = 0;
    public static int g_initialization2 = 0;
    public static int g_initialization3 = 0;
    private View root = null;
    private CheckBox m_recEnabled;
    private CheckBox m_GainEnabled = null;
    private CheckBox m_soundfx;
    private Spinner m_audioSource;
    private Spinner m_audioFormatSpinner;
    private Handler mHandlerPost = new NotificationHandler(this);
    private SeekBar m_audioQualitySeekBar;
    private SeekBar m_GainLevel;
    /**
     * Quality level restored by getValues; the seek bar and updateQualityDesc only react to 0
     * through 3.
     */
    int m_qualitySettings = 0;
    /**
     * Stored audio format; only 0 and 1 move the format spinner.
     */
    int m_audioFormat = 0;
    /**
     * Application context set in onCreateView; getValues and setValues use it to open the default
     * SharedPreferences, so they must not run earlier.
     */
    Context context ;
    private ImageButton ib_help ;
    private View emptyView ;
    private TextView txt2,txt3,txt4,txtdesc1,txtdesc2,txtdesc3,txtdesc4 ;
    private FrameLayout dot1,dot2,dot3,dot4 ;


    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Selects the spinner row whose entry in R.array.audio_source_values equals value, so spinner
     * positions map to stored source constants. If nothing matches, the selection is left alone;
     * if several entries match, the last wins because the loop never stops early. Example: if the
     * array held {1, 4, 7} and value were 7, row 2 would be selected.
     */
    private void FindItemByValue(Spinner spnr, int value) {
        int arrsize = getResources().getIntArray(R.array.audio_source_values).length;

        for (int i=0; i<arrsize; i++) {
            int val = getResources().getIntArray(R.array.audio_source_values)[i];
            if (val==value) {
                spnr.setSelection(i);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Title-bar click asks the CallRecorder singleton to replace the main fragment with null; any
     * exception is printed and swallowed so the click never crashes the screen.
     */
    View.OnClickListener backClicked = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                CallRecorder.getInstance().replaceMainFragment(null) ;
            }
            catch (Exception e ){
                e.printStackTrace();
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity().getApplicationContext() ;

        root = inflater.inflate(R.layout.record_settings_new, null);

        LinearLayout llback = (LinearLayout) root.findViewById(R.id.ll_title);

        llback.setOnClickListener(backClicked);


        m_audioSource = (Spinner)root.findViewById(R.id.audio_source_spinner);
        m_audioFormatSpinner = (Spinner)root.findViewById(R.id.audio_format_spinner);
        m_recEnabled = (CheckBox)root.findViewById(R.id.recording_check);
        m_soundfx = (CheckBox)root.findViewById(R.id.fx_check);

        txt2= (TextView)root.findViewById(R.id.txt2);
        txt3= (TextView)root.findViewById(R.id.txt3);
        txt4= (TextView)root.findViewById(R.id.txt4);


        txtdesc1 = (TextView)root.findViewById(R.id.txt_desc1);
        txtdesc2 = (TextView)root.findViewById(R.id.txt_desc2);
        txtdesc3 = (TextView)root.findViewById(R.id.txt_desc3);
        txtdesc4 = (TextView)root.findViewById(R.id.txt_desc4);


        dot1= (FrameLayout)root.findViewById(R.id.dot1);
        dot2= (FrameLayout)root.findViewById(R.id.dot2);
        dot3= (FrameLayout)root.findViewById(R.id.dot3);
        dot4= (FrameLayout)root.findViewById(R.id.dot4);

        // The gain checkbox and seek bar receive their stored values before their listeners exist,
        // so restoring them does not write the same values straight back.
        m_GainEnabled = (CheckBox)root.findViewById(R.id.gain_check);
        m_GainEnabled.setChecked(AppPreferences.getInstance().isGainEnabled());

        m_GainLevel = (SeekBar)root.findViewById(R.id.seekbar_gain_level);
        m_GainLevel.setProgress(AppPreferences.getInstance().getGainLevel());

        m_GainEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


            AppPreferences.getInstance().setGainEnabled(isChecked);



            }

        });


        // Stores every progress step, including each intermediate step during a drag, not just the
        // value on release.
        m_GainLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                AppPreferences.getInstance().setGainLevel(progress);

            }
        });


        m_audioQualitySeekBar = (SeekBar)root.findViewById(R.id.seek_audio_quality);

        // getValues runs before the quality, recording, effects and spinner listeners below are
        // attached, so restoring those widgets cannot reach setValues; the legend is then drawn
        // for the restored level.
        getValues();
        updateQualityDesc(m_qualitySettings);

        m_audioQualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar position is used directly as the quality level: it is stored under
                // action 5 and the legend is redrawn to match.
                setValues(5, progress);
                updateQualityDesc(progress);
            }
        });

        m_recEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The 0 is ignored for this action; setValues reads the checkbox state itself.
                setValues(1, 0);

            }

        });

        m_soundfx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                setValues(7, 0);

            }

        });

        m_audioSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {


                // The position argument is not used; action 2 reads the spinner's selected
                // position and maps it through R.array.audio_source_values.
                setValues(2, 0);




            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }


        });



        m_audioFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                       int position, long id) {
                setValues(3,0);


            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });



        return root;



    }


    /**
     * Fills the widgets from storage: recording defaults to enabled when unset, effects and
     * quality come from AppPreferences, and format and source come from the default
     * SharedPreferences.
     */
    private void getValues() {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean rec = spref.getBoolean("PREF_RECORD_CALLS", true);
        m_recEnabled.setChecked(rec);

        boolean fxrec = AppPreferences.getInstance().isFxEnabled();
        m_soundfx.setChecked(fxrec);

        m_qualitySettings = AppPreferences.getInstance().getQualityLevel();
        m_audioFormat = spref.getInt("PREF_AUDIO_FORMAT", 0);
        if (m_audioFormat == 0) {
            m_audioFormatSpinner.setSelection(0);
        } else if (m_audioFormat == 1) {
            m_audioFormatSpinner.setSelection(1);
        }


        // A stored level outside 0..3 leaves the seek bar where the layout put it, while
        // m_qualitySettings still holds the stored value.
        if (m_qualitySettings == 0) {
            m_audioQualitySeekBar.setProgress(0);
        }

        if (m_qualitySettings == 1) {
            m_audioQualitySeekBar.setProgress(1);
        }
        if (m_qualitySettings == 2) {
            m_audioQualitySeekBar.setProgress(2);
        }
        if (m_qualitySettings == 3) {
            m_audioQualitySeekBar.setProgress(3);
        }

        boolean nativeAvailable = MyAudioRecord.useNativeAudioRecord() > 0;
        if (nativeAvailable) {
            int audiosource  = spref.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_CALL);
        }

        // Newer devices (and API 22 on msm89xx boards) default to VOICE_COMMUNICATION
        int defAudioSrc = MediaRecorder.AudioSource.VOICE_CALL;
        // A stored "PREF_AUDIO_SOURCE" always wins; this default applies only when nothing is
        // stored. On API 23 and up it is VOICE_COMMUNICATION, otherwise VOICE_CALL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            defAudioSrc = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            if(Build.BOARD.contains("msm89")) {
                defAudioSrc = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            }
        }

        int audiosourceVal  = spref.getInt("PREF_AUDIO_SOURCE", defAudioSrc);
        FindItemByValue(m_audioSource, audiosourceVal);

    }


    /**
     * Writes one setting chosen by action; val is used only by action 5. Any other code still
     * applies an editor with no edits.
     */
    private void setValues(int action, int val) {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = spref.edit();



        if (action == 1) {
            boolean value = m_recEnabled.isChecked();
            editor.putBoolean("PREF_RECORD_CALLS", value);
        }
        else if (action == 2) {

            int selected = m_audioSource.getSelectedItemPosition();
            // The spinner entries must line up by index with R.array.audio_source_values; a
            // position past the array's end would throw.
            int selectedValue = getResources().getIntArray(R.array.audio_source_values)[selected];
            // From API 11 on, the mapped value is stored as is. Below that, only a selected value
            // of 7 is handled, stored as 1 with the spinner reset to row 0, and any other choice
            // is not written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                editor.putInt("PREF_AUDIO_SOURCE", selectedValue);
            }
            else {
                if (selectedValue== 7){
                    editor.putInt("PREF_AUDIO_SOURCE", 1);
                    m_audioSource.setSelection(0);
                }
            }



        }
        else if (action == 3) {



            int selected = m_audioFormatSpinner.getSelectedItemPosition();
            int selectedValue = getResources().getIntArray(R.array.audio_format_values)[selected];
            editor.putInt("PREF_AUDIO_FORMAT", selectedValue);
        }

        else if (action == 5) {
            editor.putInt("PREF_QUALITY_LEVEL", val);
        }


        // Action 7 runs after apply and writes through AppPreferences, so for that code the editor
        // is applied empty.
        PrefsUtil.apply(editor);
        if (action == 7) {
            boolean useFx = m_soundfx.isChecked();
            AppPreferences.getInstance().setFxEnabled(useFx);
        }
    }

    /**
     * Highlights the legend entry for level. The matching description gets size 16 and white text
     * and the others size 13 and pale white. Dots before the level turn white, its own dot red and
     * later ones black. txt2 shows "8", "11", "22" or "44", txt3 always "16", and txt4 "MONO"
     * except "STEREO" at level 3. Levels outside 0..3 change nothing.
     */
    private void updateQualityDesc(int level) {
        Resources res = getResources();
        if (level == 0) {
            txtdesc1.setTextSize(16.0f);
            txtdesc2.setTextSize(13.0f);
            txtdesc3.setTextSize(13.0f);
            txtdesc4.setTextSize(13.0f);
            txtdesc1.setTextColor(res.getColor(R.color.white));
            txtdesc2.setTextColor(res.getColor(R.color.pale_white));
            txtdesc3.setTextColor(res.getColor(R.color.pale_white));
            txtdesc4.setTextColor(res.getColor(R.color.pale_white));
            dot1.setBackgroundResource(R.drawable.red_dot);
            dot2.setBackgroundResource(R.drawable.black_dot);
            dot3.setBackgroundResource(R.drawable.black_dot);
            dot4.setBackgroundResource(R.drawable.black_dot);
            txt2.setText("8");
            txt3.setText("16");
            txt4.setText("MONO");

        }

        else if (level == 1) {
            dot1.setBackgroundResource(R.drawable.white_dot);
            dot2.setBackgroundResource(R.drawable.red_dot);
            dot3.setBackgroundResource(R.drawable.black_dot);
            dot4.setBackgroundResource(R.drawable.black_dot);

            txtdesc1.setTextColor(res.getColor(R.color.pale_white));
            txtdesc2.setTextColor(res.getColor(R.color.white));
            txtdesc3.setTextColor(res.getColor(R.color.pale_white));
            txtdesc4.setTextColor(res.getColor(R.color.pale_white));

            txtdesc1.setTextSize(13.0f);
            txtdesc2.setTextSize(16.0f);
            txtdesc3.setTextSize(13.0f);
            txtdesc4.setTextSize(13.0f);

            txt2.setText("11");
            txt3.setText("16");
            txt4.setText("MONO");
        }

        else if (level == 2) {

            txtdesc1.setTextSize(13.0f);
            txtdesc2.setTextSize(13.0f);
            txtdesc3.setTextSize(16.0f);
            txtdesc4.setTextSize(13.0f);
            txtdesc1.setTextColor(res.getColor(R.color.pale_white));
            txtdesc2.setTextColor(res.getColor(R.color.pale_white));
            txtdesc3.setTextColor(res.getColor(R.color.white));
            txtdesc4.setTextColor(res.getColor(R.color.pale_white));
            dot1.setBackgroundResource(R.drawable.white_dot);
            dot2.setBackgroundResource(R.drawable.white_dot);
            dot3.setBackgroundResource(R.drawable.red_dot);
            dot4.setBackgroundResource(R.drawable.black_dot);

            txt2.setText("22");
            txt3.setText("16");
            txt4.setText("MONO");
        }

        else if (level ==3) {
            txtdesc1.setTextSize(13.0f);
            txtdesc2.setTextSize(13.0f);
            txtdesc3.setTextSize(13.0f);
            txtdesc4.setTextSize(16.0f);
            txtdesc1.setTextColor(res.getColor(R.color.pale_white));
            txtdesc2.setTextColor(res.getColor(R.color.pale_white));
            txtdesc3.setTextColor(res.getColor(R.color.pale_white));
            txtdesc4.setTextColor(res.getColor(R.color.white));
            dot1.setBackgroundResource(R.drawable.white_dot);
            dot2.setBackgroundResource(R.drawable.white_dot);
            dot3.setBackgroundResource(R.drawable.white_dot);
            dot4.setBackgroundResource(R.drawable.red_dot);

            txt2.setText("44");
            txt3.setText("16");
            txt4.setText("STEREO");
        }


    }


    /**
     * Clears the three shared static counters each time the fragment returns to the foreground.
     */
    public void onResume() {
        super.onResume();
        g_initialization1 = 0;
        g_initialization2 = 0;
        g_initialization3 = 0;
    }


    /**
     * Any SettingsFragment counts as a match, whatever its state.
     */
    @Override
    public boolean match(Fragment other) {
        return (other instanceof SettingsFragment);
    }



    public void onPendingTaskStatus(int taskType, int status, int currentStatus) {

    }


    /**
     * Null until onCreateView has bound the view.
     */
    public CheckBox getRecEnabled() {
        return m_recEnabled;
    }



    @Override
    public void hideKeyboard() {

    }




}

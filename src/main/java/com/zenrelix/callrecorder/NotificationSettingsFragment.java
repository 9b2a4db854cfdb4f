/*
 * Settings screen for the recording notification and its optional sound. onCreateView inflates the
 * views, fills the spinner, restores every value in loadSettings and only then attaches listeners,
 * so restoring writes nothing back; the spinner's delayed first selection is skipped through
 * ignoreNextSelection. From Android O the bar-icon option mirrors the importance of the channel
 * "channel_01" and is changed in the system channel settings, opened with request code 880. The
 * MediaPlayer created in onCreate plays the chosen sound at the slider's volume and is released in
 * onDestroy.
 */
package com.zenrelix.callrecorder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lib.common.util.prefs.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsFragment extends Fragment implements ProgressListener, FragmentFilter {

    /* Global private members of the Fragment */
    private View rootView = null;
    private CheckBox notificationBarCheck = null;
    private CheckBox showAfterCallCheck = null;
    private CheckBox playSoundCheck = null;
    private Spinner soundTypeSpinner;
    private SeekBar volumeSeekBar;
    /**
     * Created in onCreate and released in onDestroy; loadSettings uses it through applyVolume, so
     * it must exist before the view is created.
     */
    MediaPlayer mediaPlayer;

    /* Global protected members of the Fragment */
    Context appContext;
    /**
     * True so the first onItemSelected, which the spinner delivers for the selection restored in
     * loadSettings, neither saves nor plays. It is set back to true each time the view is created.
     */
    boolean ignoreNextSelection = true;

    /* Fragment constructor */
    public NotificationSettingsFragment() {

    }

    View.OnClickListener titleClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry.
            FragmentManager fmgr = getFragmentManager();
            fmgr.popBackStack((String)null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    };

    private Handler handler = new MessageHandler(this);

    /* receiver for purchase broadcasts */
    private MessageBroadcastReceiver syncReceiver = null;

    @Override
    public boolean shouldShow(Fragment fragment) {
        return fragment instanceof NotificationSettingsFragment;
    }

    @Override
    public void onProgress(int max, int progress, int type) {

    }

    /**
     * Runs before any listener is attached, so setChecked and setProgress here trigger no saves;
     * applyVolume is called directly because the slider listener that would do it is not set yet.
     */
    private void loadSettings() {

        SharedPreferences prefs = null;

        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        boolean enabled = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            enabled = prefs.getBoolean("PREF_NOTIFY_BAR_ICON", true);
            notificationBarCheck.setChecked(enabled);
        } else {
            NotificationManager notificationManager = (NotificationManager)
                    appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // From O the stored flag is not read; the box shows whether the channel's importance
            // differs from IMPORTANCE_NONE.
            NotificationChannel channel02 = notificationManager.getNotificationChannel(
                    "channel_01");
            enabled = !(channel02.getImportance() == NotificationManager.IMPORTANCE_NONE);
            notificationBarCheck.setChecked(enabled);
        }

        enabled = AppPreferences.getInstance().isNotifyAfterCall();

        enabled = AppPreferences.getInstance().isNotifyBarIconAfterCall();
        showAfterCallCheck.setChecked(enabled);

        enabled = prefs.getBoolean("PREF_NOTIFY_SOUND", false);
        playSoundCheck.setChecked(enabled);

        // The default of 50 maps to a gain of about 0.15 in applyVolume.
        int progress = prefs.getInt("PREF_NOTIFY_SOUND_VOLUME", 50);
        volumeSeekBar.setProgress(progress);
        applyVolume(progress);

        int selection = prefs.getInt("PREF_NOTIFY_SOUND_TYPE", 0);
        // This selection reaches onItemSelected later, where ignoreNextSelection swallows it.
        soundTypeSpinner.setSelection(selection);
    }

    /**
     * Maps positions 0 to 3, in the order setupSoundSpinner adds the labels, to raw sounds; any
     * other position gives 0, for which playSound's resource lookup fails and is logged.
     */
    private int selectedSoundResource() {
        int selectedResource = 0;
        int position = soundTypeSpinner.getSelectedItemPosition();
        if (position == 0) {
            selectedResource = R.raw.beep;
        } else if (position == 1) {
            selectedResource = R.raw.coindrop;
        } else if (position == 2) {
            selectedResource = R.raw.male;
        } else if (position == 3) {
            selectedResource = R.raw.female;
        }
        return selectedResource;
    }

    /**
     * type picks the preference: 1 bar icon, 3 play-sound flag, 4 spinner position, 5 soundVolume;
     * type 2 writes nothing but still applies the editor. soundVolume is read only for type 5.
     */
    private void saveSetting(int type, int soundVolume) {
        SharedPreferences.Editor prefsEditor =
                PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        if(type == 1) {

            prefsEditor.putBoolean("PREF_NOTIFY_BAR_ICON", notificationBarCheck.isChecked());
        } else if(type == 2) {

        } else if (type == 3) {
            prefsEditor.putBoolean("PREF_NOTIFY_SOUND", playSoundCheck.isChecked());
        } else if (type == 4) {
            prefsEditor.putInt("PREF_NOTIFY_SOUND_TYPE", soundTypeSpinner.getSelectedItemPosition());
        } else if (type == 5) {
            prefsEditor.putInt("PREF_NOTIFY_SOUND_VOLUME", soundVolume);
        }
        PrefsUtil.apply(prefsEditor);
    }

    /**
     * Logarithmic gain: progress 0 gives 0, 50 gives 1 - ln 50 / ln 100 ≈ 0.15, 90 gives 0.5 and
     * 99 gives 1.0, so most of the loudness change sits near the top of the slider.
     */
    private void applyVolume(int progress) {
        float volume = (float) (1 - (Math.log(100 - progress) / Math.log(100)));
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * The label order here must match the position mapping in selectedSoundResource.
     */
    private void setupSoundSpinner(View v) {
        List<String> spinnerArray =  new ArrayList<String>();
        spinnerArray.add(getResources().getString(R.string.sound_desc1));
        spinnerArray.add(getResources().getString(R.string.sound_desc2));
        spinnerArray.add(getResources().getString(R.string.sound_desc3));
        spinnerArray.add(getResources().getString(R.string.sound_desc4));

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.sound_type_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.sound_type_spinner_dropdown_item);

        Spinner spinner = (Spinner) v.findViewById(R.id.sound_type_spinner);
        spinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Stops and resets first so the player is back in the idle state that setDataSource requires;
     * prepare runs synchronously, and any failure is logged and no sound plays.
     */
    public void playSound(int soundResource) {
        try {

            AssetFileDescriptor afd;
            afd = getResources().openRawResourceFd(soundResource);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            // The descriptor may be closed once setDataSource has returned.
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e("NotificationSettingst", "Media Player Error", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the channel settings the box is set from the channel's current
        // importance, since the user may have changed it there.
        if (requestCode == 880) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager)
                        appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel02 = notificationManager.getNotificationChannel(
                        "channel_01");
                boolean importanceNone = channel02.getImportance() == NotificationManager.IMPORTANCE_NONE;
                notificationBarCheck.setChecked(!importanceNone);
            }
        }
    }

    /* Start when the Fragment is created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaPlayer = new MediaPlayer();
    }

    /* Start when the Fragment is created and get the fragment view from the XML resource */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        appContext = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.notification_settings_new, null);
        LinearLayout titleMain = (LinearLayout) rootView.findViewById(R.id.ll_title);
        titleMain.setOnClickListener(titleClickListener);

        notificationBarCheck = (CheckBox) rootView.findViewById(R.id.notification_bar_check);
        showAfterCallCheck = (CheckBox) rootView.findViewById(R.id.show_after_call_notification_check);
        playSoundCheck = (CheckBox) rootView.findViewById(R.id.play_sound_check);
        soundTypeSpinner = (Spinner) rootView.findViewById(R.id.sound_type_spinner);
        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.seekBarVolume);

        syncReceiver = new MessageBroadcastReceiver(handler);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(syncReceiver,
                new IntentFilter(AppConstants.purchaseIntentAction));

        setupSoundSpinner(rootView);
        // Reset on every view creation, because the selection restored below fires onItemSelected
        // again.
        ignoreNextSelection = true;
        loadSettings();


        // Each progress change, including every step of a drag, applies the volume, saves it and
        // restarts the sound from the beginning.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyVolume(progress);
                saveSetting(5, progress);
                int soundRes = selectedSoundResource();
                playSound(soundRes);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // Below O the box is a plain stored preference, saved on each change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBarCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveSetting(1, 0);
                }
            });
        } else {
            notificationBarCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click has already toggled the box; it is set back because the real state
                    // comes from the system screen and is read in onActivityResult.
                    notificationBarCheck.setChecked(!notificationBarCheck.isChecked());
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, appContext.getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "channel_01");
                    startActivityForResult(intent, 880);
                }
            });

        }

        showAfterCallCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored through AppPreferences rather than the default preferences file that
                // saveSetting writes.
                AppPreferences.getInstance().setNotifyBarIconAfterCall(isChecked);
            }
        });

        playSoundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSetting(3, 0);
            }
        });

        soundTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.w("NotificationSettingst", "SPINNER Called");
                if(ignoreNextSelection) {
                    ignoreNextSelection = false;
                    return;
                }
                // Only user selections get here: the position is saved and the sound played as a
                // preview.
                saveSetting(4, 0);
                int soundRes = selectedSoundResource();
                playSound(soundRes);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(syncReceiver);
            syncReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the listener keeps a late onItemSelected from playing through a player about
        // to be released.
        soundTypeSpinner.setOnItemSelectedListener(null);
        // A playing sound is stopped and reset before release, and the field is nulled afterwards.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lib.common.util.prefs.PrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for limiting stored recordings by file count (type 1), total size (type 2) or
 * age (type 3). It shows used and free space and runs a cleanup in the background.
 */
public class MemorySettingsFragment extends Fragment implements ProgressListener, FragmentFilter, BackgroundTask.Callback {
    private View rootView = null;
    Context appContext;
    int limitType;
    int fileNumberOption;
    int fileSizeOption;
    int fileDateOption;
    ImageButton fileNumberButton;
    ImageButton spaceUsageButton;
    ImageButton fileDateButton;
    TextView numberLabel;
    TextView spaceLabel;
    TextView dateLabel;
    TextView valueText;
    TextView unitText;
    TextView usedSpaceText;
    TextView usedFilesText;
    TextView freeSpaceText;
    TextView freeHoursText;
    FrameLayout progressUsedLayout;
    FrameLayout freeProgressLayout;
    SeekBar limitSeekBar;
    List<String> fileNumberValues;
    List<String> fileSizeValues;
    List<String> fileDateValues;
    CheckBox memoryLimitCheck;
    boolean useMemoryLimit;
    /**
     * 40 × 1024 × 1024 = 41,943,040 bytes per hour, used only to turn free bytes into hours.
     */
    int memoryLimitBytes = 1024 * 1024 * 40; // estimated bytes per hour of recording
    MemorySettingsFragment fragment;
    Button cleanupButton;
    private BackgroundTask cleanupTask;

    public MemorySettingsFragment() {
        new MessageHandler(this);
    }

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // An IllegalStateException from popping the back stack is swallowed, so a tap at
                // an unsuitable moment does nothing instead of crashing.
                MemorySettingsFragment.this.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
                // ignored
            }
        }
    };


    @Override
    public boolean shouldShow(Fragment fragment) {
        if (fragment instanceof MemorySettingsFragment) {
            return true;
        } else {
            return false;
        }
    }

    View.OnClickListener limitTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each button stores its type through savePreference(2, ...). That call assigns
            // limitType as well.
            if (v.getId() == R.id.ib1) {
                MemorySettingsFragment.this.limitType = 1;
                MemorySettingsFragment.this.updateTypeSelection();
                savePreference(2, 1);
            }
            else if (v.getId() == R.id.ib2) {
                MemorySettingsFragment.this.limitType = 2;
                MemorySettingsFragment.this.updateTypeSelection();
                savePreference(2, 2);
            }
            else if (v.getId() == R.id.ib3) {
                MemorySettingsFragment.this.limitType = 3;
                MemorySettingsFragment.this.updateTypeSelection();
                savePreference(2, 3);
            }
        }
    };


    View.OnClickListener cleanupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_cleanup) {
                runCleanupTask();
            }
        }
    };

    /**
     * Starts the cleanup task and shows a progress dialog. On API 29 and later the fallback
     * location is scanned. A null folder is reported and nothing is started. Any other exception
     * is only printed, so a failed start leaves no dialog and no callback.
     */
    private void runCleanupTask() {
        try {
            String folder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                folder = AppPreferences.getInstanceWithContext(getActivity()).getDefaultLocationFallback();
            }
            else {
                folder = AppPreferences.getInstanceWithContext(getActivity()).getDefaultLocation();
            }
            if (folder == null) {
                CrashReporter.recordException(new NullPointerException("folder is null"));
                return;
            }
            // The fragment field is assigned in onCreate, which runs before any click, so it is
            // set here. It receives onFinished.
            cleanupTask = new BackgroundTask(getActivity().getApplicationContext(), folder, fragment, 0);
            cleanupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // This tag must match the lookup in onFinished, or the dialog is never dismissed.
            String progressTag = "MemorySettingsFragment";
            DialogFragment progress = ProgressDialogFragment.newInstance(
                    R.string.progress_title, R.string.progress_message, true);
            if (progress != null) {
                Log.d("Progress is not null", progressTag);
                progress.show(fragment.getChildFragmentManager(), progressTag);
            } else {
                Log.d("Progress is null", progressTag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Measures the data partition, not the recording folder. Both factors are widened to long
     * before multiplying, so large volumes do not overflow. For example, 1,000,000 blocks × 4096
     * gives 4,096,000,000, which is beyond int range.
     */
    public static long getAvailableSpace() {
        String path = Environment.getDataDirectory().getPath();
        StatFs stats = new StatFs(path);
        long blockSize = stats.getBlockSize();
        long availableBlocks;

        availableBlocks = stats.getAvailableBlocks();

        return availableBlocks * blockSize;
    }

    /**
     * Defaults: limit off, type 1, count option 2 ("100"), size option 0 ("5" MB), date option 0.
     * The checkbox is set before its listener is attached in onCreateView, so loading does not
     * trigger a save.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        useMemoryLimit = prefs.getBoolean("USE_MEMORY_LIMIT", false);
        memoryLimitCheck.setChecked(useMemoryLimit);
        limitType = prefs.getInt("MEMORY_LIMIT_TYPE", 1);
        fileNumberOption = prefs.getInt("FILE_NUMBER_LIMIT_OPTION", 2);
        fileSizeOption = prefs.getInt("FILE_SIZE_LIMIT_OPTION", 0);
        fileDateOption = prefs.getInt("FILE_DATE_LIMIT_OPTION", 0);
    }

    /**
     * Stored options are positions in these lists. Reordering or removing entries changes what
     * saved values mean, and an option past the end makes updateDescription throw.
     */
    private void initOptions() {
        fileNumberValues = new ArrayList<>();
        fileNumberValues.add("10");
        fileNumberValues.add("50");
        fileNumberValues.add("100");
        fileNumberValues.add("200");
        fileNumberValues.add("500");
        fileNumberValues.add("1000");

        fileSizeValues = new ArrayList<>();
        fileSizeValues.add("5");
        fileSizeValues.add("10");
        fileSizeValues.add("50");
        fileSizeValues.add("100");
        fileSizeValues.add("200");
        fileSizeValues.add("500");

        fileDateValues = new ArrayList<>();
        fileDateValues.add(getResources().getString(R.string.mem1));
        fileDateValues.add(getResources().getString(R.string.mem2));
        fileDateValues.add(getResources().getString(R.string.mem3));
        fileDateValues.add(getResources().getString(R.string.mem4));
        fileDateValues.add(getResources().getString(R.string.mem5));
        fileDateValues.add(getResources().getString(R.string.mem6));
    }

    /**
     * Enables or disables every control together with the checkbox, then redraws the icons,
     * because the disabled look uses the "_off" images.
     */
    private void updateEnabledState()
    {
        if (!memoryLimitCheck.isChecked()) {
            fileNumberButton.setEnabled(false);
            spaceUsageButton.setEnabled(false);
            fileDateButton.setEnabled(false);
            limitSeekBar.setEnabled(false);
            cleanupButton.setEnabled(false);
        }
        else {
            cleanupButton.setEnabled(true);
            fileNumberButton.setEnabled(true);
            spaceUsageButton.setEnabled(true);
            fileDateButton.setEnabled(true);
            limitSeekBar.setEnabled(true);
        }
        updateTypeSelection();
    }

    /**
     * Sums the sizes of the listed recordings. A null listing counts as 0 bytes and 0 files. Any
     * failure is only logged, leaving the previous texts on screen.
     */
    private void refreshUsage() {
        try {
            String folderToScan = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                folderToScan = AppPreferences.getInstanceWithContext(getActivity()).getDefaultLocationFallback();
            }
            else {
                folderToScan = AppPreferences.getInstanceWithContext(getActivity()).getDefaultLocation();
            }
            if (folderToScan == null) {
                CrashReporter.recordException(new NullPointerException("folder is null"));
                return;
            }

            RecordingManager recordingManager = null;
            long bytesTotal = 0;
            String usedSpaceString = "0.00";
            recordingManager = new RecordingManager(folderToScan, getActivity().getApplicationContext(), 0);

            File[] files;
            files = recordingManager.listFiles2();
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                        bytesTotal += files[i].length();
                }
            }
            usedSpaceString = AppUtil.formatFileSize(bytesTotal, true);
            usedSpaceText.setText(usedSpaceString);
            if (files != null && files.length > 0) {
                usedFilesText.setText("" + files.length);
            }
            else {
                usedFilesText.setText("0");
            }

            long freeBytes = getAvailableSpace();
            String freeSpaceString = AppUtil.formatFileSize(freeBytes, true);
            // Integer division drops partial hours. For example, 2,097,152,000 free bytes /
            // 41,943,040 = 50.
            int freeHours = (int)(freeBytes/memoryLimitBytes);
            freeSpaceText.setText(freeSpaceString);
            freeHoursText.setText(""+freeHours);

            // Used share of used plus free space. Values below 0.1 get 0.05 added so the used bar
            // stays visible, e.g. 0.02 becomes 0.07.
            float usedRatio = (float) bytesTotal / (freeBytes + bytesTotal);
            if (usedRatio < 0.1) {
                usedRatio += 0.05;
            }
            setUsageBars(usedRatio);
        } catch (Exception e) {
            android.util.Log.e("MemorySettingsFragment", "loadRecordingsFromDir", e);
        }
    }


    /**
     * Highlights the chosen type and moves the seek bar to that type's stored option. When the
     * limit is off, the "_off" images replace the ones just set, so they must come last. Once the
     * seek bar listener is attached, setProgress can fire it, and it writes the same option back.
     */
    private void updateTypeSelection()
    {
        boolean enabled = memoryLimitCheck.isChecked();
        if(limitType == 1) {
            fileNumberButton.setImageResource(R.drawable.file_number_enabled);
            numberLabel.setTextColor(getResources().getColor(R.color.white));
            limitSeekBar.setProgress(fileNumberOption);
            updateDescription(1);
            spaceLabel.setTextColor(getResources().getColor(R.color.pale_white));
            spaceUsageButton.setImageResource(R.drawable.space_usage_disabled);
            dateLabel.setTextColor(getResources().getColor(R.color.pale_white));
            fileDateButton.setImageResource(R.drawable.file_date_disabled);
            if(!enabled) {
                fileNumberButton.setImageResource(R.drawable.file_number_enabled_off);
                spaceUsageButton.setImageResource(R.drawable.space_usage_disabled_off);
                fileDateButton.setImageResource(R.drawable.file_date_disabled_off);
            }
        }
        else if(limitType == 2) {
            spaceUsageButton.setImageResource(R.drawable.space_usage_enabled);
            spaceLabel.setTextColor(getResources().getColor(R.color.white));
            limitSeekBar.setProgress(fileSizeOption);
            fileNumberButton.setImageResource(R.drawable.file_number_disabled);
            numberLabel.setTextColor(getResources().getColor(R.color.pale_white));
            fileDateButton.setImageResource(R.drawable.file_date_disabled);
            dateLabel.setTextColor(getResources().getColor(R.color.pale_white));
            updateDescription(2);
            if(!enabled) {
                fileNumberButton.setImageResource(R.drawable.file_number_disabled_off);
                spaceUsageButton.setImageResource(R.drawable.space_usage_enabled_off);
                fileDateButton.setImageResource(R.drawable.file_date_disabled_off);
            }
        }
        else if(limitType == 3) {
            fileDateButton.setImageResource(R.drawable.file_date_enabled);
            dateLabel.setTextColor(getResources().getColor(R.color.white));
            limitSeekBar.setProgress(fileDateOption);
            fileNumberButton.setImageResource(R.drawable.file_number_disabled);
            numberLabel.setTextColor(getResources().getColor(R.color.pale_white));
            spaceUsageButton.setImageResource(R.drawable.space_usage_disabled);
            spaceLabel.setTextColor(getResources().getColor(R.color.pale_white));
            updateDescription(3);
            if(!enabled) {
                fileNumberButton.setImageResource(R.drawable.file_number_disabled_off);
                spaceUsageButton.setImageResource(R.drawable.space_usage_disabled_off);
                fileDateButton.setImageResource(R.drawable.file_date_enabled_off);
            }
        }
    }

    /**
     * Sent after a cleanup finishes, so receivers of this action can react to the changed files.
     */
    private void sendSyncRequest()
    {
        Intent i = new Intent(AppConstants.syncFileChangedAction);
        i.putExtra("sync_status", 4);
        i.putExtra("index", 0);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
    }

    /**
     * The two bars split the row by weight. For example, 0.3 gives weights 0.3 and 0.7.
     */
    private void setUsageBars(float usedRatio)
    {
        LinearLayout.LayoutParams usedParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, usedRatio);
        progressUsedLayout.setLayoutParams(usedParams);
        LinearLayout.LayoutParams freeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f - usedRatio);
        freeProgressLayout.setLayoutParams(freeParams);
    }

    /**
     * limitTypeValue is read only for optionType 2. Types 3 to 5 store the seek bar's current
     * position as the option for that limit type. Any other optionType commits without changes.
     */
    private void savePreference(int optionType, int limitTypeValue) {
        // mode: 1 means boolean
        // mode: 2 means limitType
        // mode: 3 means fileNumberOption
        // mode: 4 means fileSizeOption
        // mode: 5 means fileDateOption
        SharedPreferences prefs = null;
        SharedPreferences.Editor editor = null;
            prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            editor = prefs.edit();
        int option = limitSeekBar.getProgress();
        if (optionType == 1) {
            editor.putBoolean("USE_MEMORY_LIMIT", memoryLimitCheck.isChecked());
            useMemoryLimit = memoryLimitCheck.isChecked();
        }
        else if (optionType == 2){
            editor.putInt("MEMORY_LIMIT_TYPE", limitTypeValue);
            limitType = limitTypeValue;
        }
        else if (optionType == 3){
            editor.putInt("FILE_NUMBER_LIMIT_OPTION", option);
            fileNumberOption = option;
        }
        else if (optionType == 4){
            editor.putInt("FILE_SIZE_LIMIT_OPTION", option);
            fileSizeOption = option;
        }
        else if (optionType == 5){
            editor.putInt("FILE_DATE_LIMIT_OPTION", option);
            fileDateOption = option;
        }
        PrefsUtil.apply(editor);
    }

    /**
     * The index must be inside the matching list, or get throws. Only sizes carry a unit.
     */
    private void updateDescription(int optionType) {
        if (optionType == 1) {
            valueText.setText("" + fileNumberValues.get(fileNumberOption));
            unitText.setText("");
        } else if (optionType == 2) {
            valueText.setText("" + fileSizeValues.get(fileSizeOption));
            unitText.setText("MB");
        } else if (optionType == 3) {
            valueText.setText("" + fileDateValues.get(fileDateOption));
            unitText.setText("");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so runCleanupTask can pass this fragment as the task callback and use its child
        // fragment manager.
        fragment = this;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onProgress(int newProgress, int thresholdProgress, int maxProgress) {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is kept for preferences, so they are not tied to the activity.
        appContext = this.getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.memory_settings_new, null);
        ((LinearLayout) rootView.findViewById(R.id.ll_title)).setOnClickListener(backListener);
        usedSpaceText = (TextView) rootView.findViewById(R.id.used_space);
        usedFilesText = (TextView) rootView.findViewById(R.id.used_files);
        freeSpaceText = (TextView) rootView.findViewById(R.id.free_space);
        freeHoursText = (TextView) rootView.findViewById(R.id.free_hours);
        progressUsedLayout = (FrameLayout) rootView.findViewById(R.id.progress_used);
        freeProgressLayout = (FrameLayout) rootView.findViewById(R.id.progress_free);

        fileNumberButton = (ImageButton) rootView.findViewById(R.id.ib1);
        fileNumberButton.setOnClickListener(limitTypeListener);
        spaceUsageButton = (ImageButton) rootView.findViewById(R.id.ib2);
        spaceUsageButton.setOnClickListener(limitTypeListener);
        fileDateButton = (ImageButton) rootView.findViewById(R.id.ib3);
        fileDateButton.setOnClickListener(limitTypeListener);
        numberLabel = (TextView) rootView.findViewById(R.id.tv1);
        spaceLabel = (TextView) rootView.findViewById(R.id.tv2);
        dateLabel = (TextView) rootView.findViewById(R.id.tv3);
        valueText = (TextView) rootView.findViewById(R.id.txt_desc1);
        unitText = (TextView) rootView.findViewById(R.id.txt_desc2);
        limitSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar);

        memoryLimitCheck = (CheckBox) rootView.findViewById(R.id.memory_limit_check);
        cleanupButton = (Button) rootView.findViewById(R.id.btn_cleanup);

        // Order matters. The lists must exist before updateEnabledState reads them, preferences
        // must load before the UI shows them, and the listeners are attached afterwards so this
        // initial setup saves nothing.
        initOptions();
        loadPreferences();
        refreshUsage();
        updateEnabledState();

        cleanupButton.setOnClickListener(cleanupListener);

        memoryLimitCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The second argument is ignored for optionType 1.
                savePreference(1, 0);
                updateEnabledState();
            }
        });

        limitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Stores the new position as the option for the active type and re-stores the type
                // itself.
                if (limitType == 1) {
                    savePreference(3, 0);
                    savePreference(2, 1);
                    updateDescription(1);
                } else if (limitType == 2) {
                    savePreference(4, 0);
                    savePreference(2, 2);
                    updateDescription(2);
                } else if (limitType == 3) {
                    savePreference(5, 0);
                    savePreference(2, 3);
                    updateDescription(3);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });



        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onFinished(final BackgroundTask backgroundTask) {
        // Refreshes the figures, closes the dialog found by its tag and marks the next load as a
        // first load, then notifies receivers. A screen left before the task ends has no child
        // fragments to close, but the list is still told of the cleaned files.
        refreshUsage();

        Fragment previous = isAdded() ? getChildFragmentManager().findFragmentByTag("MemorySettingsFragment") : null;
        if (previous != null && previous instanceof ProgressDialogFragment) {
            ProgressDialogFragment df = (ProgressDialogFragment) previous;
            df.dismiss();
        }

        CallRecorder.isFirstLoad = true;
        sendSyncRequest();
    }
}

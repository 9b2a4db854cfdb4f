/*
 * Drives the Dropbox settings screen: onCreateView binds the buttons and checkboxes,
 * loadPreferences copies state from AppPreferences and the default SharedPreferences into fields,
 * and updateViews draws those fields. Checkbox changes go through checkChangeListener to
 * applyOption. applyOption writes the preferences back and, for auto sync and link state, updates
 * the cloud job through CloudStartJobUtil. Linking takes two callbacks: the link click starts
 * Dropbox OAuth and sets pendingLink, and the next onResume reads the token, stores it and marks
 * Dropbox linked. A local broadcast receiver for sync file changes is registered in onCreateView
 * and removed in onDestroyView.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.android.Auth;
import com.squareup.tape.QueueFile;

import lib.common.util.prefs.PrefsUtil;

import java.io.File;
import java.io.IOException;

/**
 * Dropbox settings screen for linking and unlinking, the default-provider toggle and sync options.
 * Which controls are enabled depends on the linked flag read from AppPreferences.
 */
public class DropboxSettingsFragment extends Fragment implements ProgressListener, FragmentFilter {
    RelativeLayout premiumLayout;
    TextView descriptionText;
    LinearLayout linkHolder;
    private View rootView = null;
    private Button linkButton = null;
    private Button unlinkButton = null;
    private Button defaultProviderButton = null;
    /**
     * Holds a reference to this fragment; onCreateView passes it to the MessageBroadcastReceiver
     * it registers.
     */
    private Handler handler = new MessageHandler(this);
    private MessageBroadcastReceiver syncReceiver = null;
    CheckBox autoSyncCheck;
    CheckBox copyCheck;
    CheckBox favoritesCheck;
    CheckBox wifiOnlyCheck;
    LinearLayout wifiOnlyLayout;
    /**
     * linked, autoSync, leaveCopy and optionType are snapshots filled by loadPreferences, and
     * updateViews draws only from them, so reload them before redrawing whenever the stored values
     * may have changed.
     */
    boolean linked = false;
    boolean autoSync = false;
    boolean leaveCopy;
    int optionType;
    /**
     * Application context set in onCreateView; loadPreferences, applyOption and the receiver
     * registration all use it, so none of them may run before onCreateView.
     */
    Context context;
    /**
     * Set when the link button starts OAuth and consumed by the next onResume, which is where the
     * token from the Dropbox auth flow is read.
     */
    private boolean pendingLink = false;

    public DropboxSettingsFragment() {
    }

    /**
     * Only ever hides the banner; nothing here makes it visible again, so once hidden it stays
     * hidden until the view is recreated.
     */
    private void hidePremiumIfPaid(RelativeLayout premiumLayout) {
        if (AppPreferences.getInstance().isPremium() || AppPreferences.getInstance().isSemiPremium()) {
            // User has paid
            premiumLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Missing keys fall back to auto sync off, leave copy off and AppConstants.dropboxSyncAll.
     */
    private void loadPreferences() {
        // Load saved settings
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        linked = AppPreferences.getInstance().isDropboxLinked();
        autoSync =  defaultSharedPreferences.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
        leaveCopy = defaultSharedPreferences.getBoolean("PREF_DROPBOX_LEAVE_COPY", false);
        optionType = defaultSharedPreferences.getInt("PREF_DROPBOX_OPTION_TYPE", AppConstants.dropboxSyncAll);
        AppPreferences.getInstance().getCloudProviderId();
    }

    /**
     * The checkbox listeners are attached before this runs, so each setChecked that changes a box
     * fires checkChangeListener and writes the just-loaded value back; for example, autoSync true
     * re-stores auto sync and calls CloudStartJobUtil.updateJobState(context, true).
     */
    private void updateViews() {
        autoSyncCheck.setChecked(autoSync);
        autoSyncCheck.setEnabled(linked);
        copyCheck.setEnabled(linked);

        // Copy mode
        copyCheck.setChecked(leaveCopy);
        favoritesCheck.setEnabled(linked);
        wifiOnlyCheck.setChecked(AppPreferences.getInstance().isWifiOnlyDropbox());
        wifiOnlyCheck.setEnabled(linked);
        // Favorites only check
        if (optionType == AppConstants.dropboxSyncFavorites) {
            favoritesCheck.setChecked(true);
        } else {
            favoritesCheck.setChecked(false);
        }
        linkButton.setEnabled(!linked);
        unlinkButton.setEnabled(linked);
        defaultProviderButton.setEnabled(linked);
        // When linked, only the unlink button shows; when unlinked, only the link holder shows.
        if (linked) {
            linkHolder.setVisibility(View.GONE);
            unlinkButton.setVisibility(View.VISIBLE);
        } else {
            linkHolder.setVisibility(View.VISIBLE);
            unlinkButton.setVisibility(View.GONE);
        }

        // updateProviderUi(true) means no default provider is set, so the button offers to make
        // one default.
        if (AppPreferences.getInstance().getCloudProviderId() == AppConstants.providerNone) {
            updateProviderUi(true);
        } else {
            updateProviderUi(false);
        }
    }

    View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack, not
            // just this screen.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    };

    View.OnClickListener premiumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), UpgradeActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Empties the Tape queue stored as queue-file in the app's files directory; link and unlink
     * both call it, so no queued entries carry over across a link change. An IOException is only
     * printed.
     */
    private void clearQueueFile() {
        try {
            File fileContainer = new File(getActivity().getFilesDir(), "queue-file");
            QueueFile qFile = new QueueFile(fileContainer);
            qFile.clear();
            qFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checkbox changes are routed through applyOption, which reads the checkbox state itself,
     * except the Wi-Fi box, which writes straight to AppPreferences.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The leave-copy box maps to option 1, auto sync to option 5 and favorites to option 2
            // of applyOption, which reads the box states itself.
            if (buttonView.getId() == R.id.dropbox_copy_check) {
                // Leave copy option
                applyOption(1, 0);
            } else if (buttonView.getId() == R.id.auto_sync_check) {
                // Sync automatically option
                applyOption(5, 0);
            } else if (buttonView.getId() == R.id.wifi_only_check) {
                // Wi-Fi only bypasses applyOption and goes to AppPreferences, not the default
                // SharedPreferences.
                AppPreferences.getInstance().setWifiOnlyDropbox(isChecked);
            } else if (buttonView.getId() == R.id.dropbox_sync_favorites) {
                // Checked stores dropboxSyncFavorites and unchecked stores dropboxSyncAll, so this
                // screen only ever writes one of those two modes.
                if (favoritesCheck.isChecked() == true) {
                    applyOption(2, AppConstants.dropboxSyncFavorites);
                } else {
                    applyOption(2, AppConstants.dropboxSyncAll);
                }
            }
        }
    };

    /**
     * optionId 1 stores the leave-copy flag. 2 stores value as the sync mode. 3 pushes the linked
     * field to AppPreferences and the job state. 5 stores auto sync and updates the job state. Any
     * other id does nothing.
     */
    private void applyOption(int optionId, int value) {
        // Needs both context and the bound checkbox fields, so it can only run after onCreateView.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();

        if (optionId == 1) {
            // Leave copy option
            edit.putBoolean("PREF_DROPBOX_LEAVE_COPY", copyCheck.isChecked());
            PrefsUtil.apply(edit);
        } else if (optionId == 2) {
            // Favorites only mode
            edit.putInt("PREF_DROPBOX_OPTION_TYPE", value);
            PrefsUtil.apply(edit);
        } else if (optionId == 3) {
            // Writes whatever the linked field holds, so callers must set it (unlink) or reload it
            // (onResume) before choosing option 3.
            AppPreferences.getInstance().setDropboxLinked(linked);
            CloudStartJobUtil.updateJobState(context, linked);
        } else if (optionId == 5) {
            // Sync automatically options
            boolean isChecked = autoSyncCheck.isChecked();
            edit.putBoolean("PREF_DROPBOX_AUTO_SYNC", isChecked);
            PrefsUtil.apply(edit);
            // Passes the new checkbox value to CloudStartJobUtil.updateJobState, whereas option 3
            // passes the link state.
            CloudStartJobUtil.updateJobState(context, isChecked);
        }

    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_link: {
                    // Link changed
                    try {
                        clearQueueFile();
                        // The auth result arrives after this screen resumes, so the token is read
                        // in onResume, not here.
                        Auth.startOAuth2Authentication(CallRecorderApp.getAppContext(), "YOUR_DROPBOX_APP_KEY");
                    } catch (IllegalStateException e) {
                    }
                    // pendingLink is set even when the IllegalStateException was caught, so the
                    // next onResume still calls Auth.getOAuth2Token.
                    pendingLink = true;
                }
                break;
                case R.id.btn_unlink: {
                    // Link changed
                    clearQueueFile();
                    AppPreferences.getInstance().setDropboxAccessToken("");
                    // linked must be false before applyOption(3), which writes that field to
                    // AppPreferences and the job state; the reload and redraw then show the
                    // unlinked controls.
                    linked = false;
                    applyOption(3, 0);
                    loadPreferences();
                    updateViews();
                }
                break;
                case R.id.btn_default_provider: {
                    // Toggles the setting: with no default provider it stores providerGdrive and
                    // switches to the non-default look; with any provider set it resets to
                    // providerNone.
                    if (AppPreferences.getInstance().getCloudProviderId() == AppConstants.providerNone) {
                        updateProviderUi(false);
                        AppPreferences.getInstance().setCloudProviderId(AppConstants.providerGdrive);
                    } else {
                        // Unset
                        AppPreferences.getInstance().setCloudProviderId(AppConstants.providerNone);
                        updateProviderUi(true);
                    }
                }
                break;
            }
        }
    };

    /**
     * true shows default_desc_dropbox with the list-ad style and the make-default label; false
     * shows default_desc_not_dropbox with the settings style and set-default label.
     */
    private void updateProviderUi(boolean isNone) {
        if (isNone) {
            // Show - Make default
            descriptionText.setText(R.string.default_desc_dropbox);
            defaultProviderButton.setBackgroundResource(R.drawable.ripple_button_list_ad);
            defaultProviderButton.setText(R.string.default_cloud_provider);
        } else {
            descriptionText.setText(R.string.default_desc_not_dropbox);
            defaultProviderButton.setBackgroundResource(R.drawable.ripple_button_settings);
            defaultProviderButton.setText(R.string.set_default_provider);
        }
    }

    @Override
    public boolean shouldShow(Fragment targetFragment) {
        // Matches any DropboxSettingsFragment instance, subclasses included.
        if (targetFragment instanceof DropboxSettingsFragment) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onProgress(int progressId, int itemCnt, int currentPos) {
        // Progress callbacks only re-check the purchase flags; the progress values are ignored.
        hidePremiumIfPaid(premiumLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the application context for the preference helpers and the LocalBroadcastManager
        // calls.
        context = getActivity().getApplicationContext();
        // Inflated with a null parent, so the root element's layout params are not resolved
        // against container.
        rootView = inflater.inflate(R.layout.dropbox_settings_new, null);
        LinearLayout titleHolder = (LinearLayout)rootView.findViewById(R.id.ll_title);
        titleHolder.setOnClickListener(titleClickListener);

        linkButton = (Button) rootView.findViewById(R.id.btn_link);
        linkButton.setOnClickListener(buttonClickListener);

        descriptionText = (TextView) rootView.findViewById(R.id.txt_default_provider);
        // Premium unlock layout
        premiumLayout = (RelativeLayout) rootView.findViewById(R.id.unlock_premium_dropbox);
        premiumLayout.setOnClickListener(premiumClickListener);

        unlinkButton = (Button) rootView.findViewById(R.id.btn_unlink);
        unlinkButton.setOnClickListener(buttonClickListener);

        defaultProviderButton = (Button) rootView.findViewById(R.id.btn_default_provider);
        defaultProviderButton.setOnClickListener(buttonClickListener);

        copyCheck = (CheckBox) rootView.findViewById(R.id.dropbox_copy_check);
        copyCheck.setOnCheckedChangeListener(checkChangeListener);

        autoSyncCheck = (CheckBox) rootView.findViewById(R.id.auto_sync_check);
        autoSyncCheck.setOnCheckedChangeListener(checkChangeListener);

        favoritesCheck = (CheckBox) rootView.findViewById(R.id.dropbox_sync_favorites);
        favoritesCheck.setOnCheckedChangeListener(checkChangeListener);

        wifiOnlyCheck = (CheckBox) rootView.findViewById(R.id.wifi_only_check);
        wifiOnlyCheck.setOnCheckedChangeListener(checkChangeListener);

        linkHolder = (LinearLayout)rootView.findViewById(R.id.btn_link_holder);

        wifiOnlyLayout = (LinearLayout) rootView.findViewById(R.id.wifi_only_layout);

        // Build.VERSION_CODES.M is API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wi-Fi only option is shown from Android 6 upwards
            wifiOnlyLayout.setVisibility(View.VISIBLE);
        } else {
            wifiOnlyLayout.setVisibility(View.GONE);
        }

        // Registered on every onCreateView and unregistered in onDestroyView, so each view
        // instance has one receiver.
        syncReceiver = new MessageBroadcastReceiver(handler);
        IntentFilter intentFilter = new IntentFilter(AppConstants.syncFileChangedAction);
        LocalBroadcastManager.getInstance(context).registerReceiver(syncReceiver, intentFilter);

        // The views must be bound before updateViews, and loadPreferences fills the fields it
        // draws.
        loadPreferences();

        updateViews();

        hidePremiumIfPaid(premiumLayout);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The null check plus reset makes a repeated call harmless.
        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(syncReceiver);
            syncReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Any stored non-empty token initialises ClientHolder on each resume; failures are
            // printed and do not stop the rest of onResume.
            String accessToken = AppPreferences.getInstance().getDropboxAccessToken();
            if (accessToken != null && accessToken.length() > 0) {
                ClientHolder.init(accessToken);
                ClientHolder.getClient();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pendingLink == true) {
            // Cleared before reading, so a later resume does not read the auth result again.
            pendingLink = false;
            String token = Auth.getOAuth2Token();
            if (token != null && token.length() > 0) {
                // A non-empty token resets the default cloud provider to none, stores the token
                // and marks Dropbox linked; a null or empty token leaves the stored state
                // untouched.
                AppPreferences.getInstance().setCloudProviderId(AppConstants.providerNone);
                AppPreferences.getInstance().setDropboxAccessToken(token);
                AppPreferences.getInstance().setDropboxLinked(true);
            }
        }

        // Reloads, pushes linked to AppPreferences and the job state through option 3, then
        // redraws; this runs on every resume, not only after linking.
        loadPreferences();
        applyOption(3, 0);
        updateViews();
    }
}

/*
 * Settings screen that links and unlinks a Google account for Drive sync and edits the related
 * sync options. Linking starts the Google sign-in activity with request code 1666;
 * onActivityResult passes the result to handleSignInResult, whose success and failure callbacks
 * set linked, persist it through saveSetting(3, ...) and redraw through refreshUi. The listeners,
 * loadPreferences and refreshUi share the fields linked, autoSync and syncOption, and saveSetting
 * needs appContext, which onCreateView sets before any preference is read. A local
 * purchase-broadcast receiver lives from onCreateView to onDestroyView.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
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

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.squareup.tape.QueueFile;

import shared.lib.debug.config.DebugConfig;
import lib.common.util.prefs.PrefsUtil;

import java.io.File;
import java.io.IOException;

public class GoogleDriveFragment extends Fragment implements ProgressListener, FragmentFilter {

    /* Global private members of the Fragment */
    private View rootView = null;
    private Button linkButton = null;
    private Button unlinkButton = null;
    /**
     * Handler given to syncReceiver, which onCreateView registers for purchaseIntentAction
     * broadcasts.
     */
    private Handler handler = new MessageHandler(this);
    private MessageBroadcastReceiver syncReceiver = null;
    private Button defaultProviderButton = null;

    private GoogleSignInClient googleSignInClient;

    /* Global protected members of the Fragment */
    boolean linked = false;
    Context appContext;
    /**
     * Either AppConstants.syncOptionFavorites or syncOptionAll, read from PREF_GDRIVE_OPTION_TYPE
     * with syncOptionAll as the default.
     */
    int syncOption;

    RelativeLayout premiumLayout;
    LinearLayout linkHolder;
    CheckBox favoritesSyncCheck;
    boolean autoSync = false;
    CheckBox autoSyncCheck;
    TextView defaultProviderText;
    LinearLayout wifiOnlyLayout;
    CheckBox wifiOnlyCheck;

    /* Fragment constructor */
    public GoogleDriveFragment() {
    }

    View.OnClickListener titleClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, not just this
            // screen.
            FragmentManager fmgr = getFragmentManager();
            fmgr.popBackStack((String)null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    };


    View.OnClickListener premiumClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), UpgradeActivity.class);
            startActivity(intent);
        }
    };


    /* CheckBox click listener, for auto sync, wifi only and sync favorites options */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // The auto-sync case ignores isChecked because saveSetting(5, ...) reads autoSyncCheck
            // itself; the favorites box maps checked to syncOptionFavorites and unchecked to
            // syncOptionAll.
            if (buttonView.getId() == R.id.auto_sync_check) {
                saveSetting(5, 0);
            } else if (buttonView.getId() == R.id.wifi_only_check) {
                AppPreferences.getInstance().setWifiOnlyGdrive(isChecked);
            } else if (buttonView.getId() == R.id.gdrive_sync_favorites) {
                if (favoritesSyncCheck.isChecked()) {
                    saveSetting(2, AppConstants.syncOptionFavorites);
                } else {
                    saveSetting(2, AppConstants.syncOptionAll);
                }
            }
        }
    };

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            switch (v.getId() /*to get clicked view id**/) {
                case R.id.btn_link:
                    // The queue file is emptied before both linking and unlinking, so nothing
                    // queued under the previous link remains.
                    clearQueueFile();
                    // Request code 1666 is the one onActivityResult matches.
                    startActivityForResult(googleSignInClient.getSignInIntent(), 1666);
                    break;
                case R.id.btn_unlink:
                    clearQueueFile();
                    // Sign-out completes asynchronously, while linked, the stored state and the UI
                    // change at once.
                    signOut();
                    linked = false;
                    saveSetting(3, 0);
                    refreshUi();
                    break;
                case R.id.btn_default_provider:
                    // Pressing while Drive is the default clears it to providerNone, otherwise
                    // Drive becomes the default; the label and styling follow through
                    // updateDefaultProvider.
                    if (AppPreferences.getInstance().getCloudProviderId() == AppConstants.providerGdrive) {
                        updateDefaultProvider(false);
                        AppPreferences.getInstance().setCloudProviderId(AppConstants.providerNone);
                    } else {
                        AppPreferences.getInstance().setCloudProviderId(AppConstants.providerGdrive);
                        updateDefaultProvider(true);
                    }
                    break;
            }
        }
    };


    /**
     * Sign-out is chained to onSignOutComplete, which then revokes access; nothing happens when
     * the client could not be built in onCreateView.
     */
    private void signOut() {
        if (googleSignInClient != null) {
            googleSignInClient.signOut()
                    .addOnCompleteListener(task -> onSignOutComplete(task));
        }
    }


    /**
     * true shows the description and styling for Drive as default, false the prompt to make it the
     * default.
     */
    private void updateDefaultProvider(boolean setTo) {
        if (setTo) {
            defaultProviderText.setText(R.string.default_desc_gdrive);
            defaultProviderButton.setBackgroundResource(R.drawable.ripple_button_list_ad);
            defaultProviderButton.setText(R.string.default_cloud_provider);
        } else {
            defaultProviderText.setText(R.string.default_desc_not_gdrive);
            defaultProviderButton.setBackgroundResource(R.drawable.ripple_button_settings);
            defaultProviderButton.setText(R.string.set_default_provider);
        }
    }

    /**
     * Called when the view is created and again from onProgress, so the banner disappears once a
     * purchase is recorded.
     */
    private void hideLayoutIfPurchased(RelativeLayout premiumLayout) {
        if (AppPreferences.getInstance().isPremium() ||
                AppPreferences.getInstance().isSemiPremium()) {
            premiumLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only fills fields; refreshUi has to run afterwards to show them.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        linked = AppPreferences.getInstance().isGdriveLinked();
        autoSync = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
        syncOption = prefs.getInt("PREF_GDRIVE_OPTION_TYPE", AppConstants.syncOptionAll);
        int cloudProviderId = AppPreferences.getInstance().getCloudProviderId();
    }



    /**
     * Listeners are attached before this runs, so a setChecked that changes a box's state calls
     * checkedChangeListener, which saves the shown value and, for auto sync, updates the sync job.
     * Every option and the default-provider button is enabled only while linked.
     */
    private void refreshUi() {
        autoSyncCheck.setChecked(autoSync);
        autoSyncCheck.setEnabled(linked);
        favoritesSyncCheck.setEnabled(linked);
        wifiOnlyCheck.setChecked(AppPreferences.getInstance().isWifiOnlyGdrive());
        wifiOnlyCheck.setEnabled(linked);

        if (syncOption == AppConstants.syncOptionFavorites) {
            favoritesSyncCheck.setChecked(true);
        } else {
            favoritesSyncCheck.setChecked(false);
        }

        linkButton.setEnabled(!linked);
        unlinkButton.setEnabled(linked);
        defaultProviderButton.setEnabled(linked);

        if (linked) {
            linkHolder.setVisibility(View.GONE);
            unlinkButton.setVisibility(View.VISIBLE);
        } else {
            linkHolder.setVisibility(View.VISIBLE);
            unlinkButton.setVisibility(View.GONE);
        }


        if(AppPreferences.getInstance().getCloudProviderId() == AppConstants.providerGdrive) {
            updateDefaultProvider(true);
        } else {
            updateDefaultProvider(false);
        }

    }

    @Override
    public boolean shouldShow(Fragment fragment) {
        return fragment instanceof GoogleDriveFragment;
    }

    /**
     * Used only as a refresh hook for the premium banner; the arguments are ignored.
     */
    @Override
    public void onProgress(int max, int progress, int type) {
        hideLayoutIfPurchased(premiumLayout);
    }

    /**
     * The account task resolves asynchronously and then runs either onSignedIn or onSignInFailed.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> onSignedIn(googleAccount))
                .addOnFailureListener(exception -> onSignInFailed(exception));
    }

    /**
     * A successful sign-in also makes Drive the default cloud provider before the linked state is
     * saved and the sync job updated.
     */
    private void onSignedIn(GoogleSignInAccount googleAccount) {
        if (DebugConfig.logEnabled) Log.d("GoogleDriveFragment", "Signed in as " + googleAccount.getEmail());

        linked = true;
        AppPreferences.getInstance().setCloudProviderId(AppConstants.providerGdrive);
        saveSetting(3, 0);
        refreshUi();
    }

    private void onSignInFailed(Exception exception) {
        Log.e("GoogleDriveFragment", "Unable to sign in: " + exception.getMessage());
        linked = false;
        saveSetting(3, 0);
        refreshUi();
    }

    /**
     * Revocation starts whether or not sign-out succeeded; its result is only logged.
     */
    private void onSignOutComplete(Task<Void> task) {
        if (DebugConfig.logEnabled) Log.d("GoogleDriveFragment", "unlink - signOut complete");
        googleSignInClient.revokeAccess()
                .addOnCompleteListener(task2 -> {
                    if (DebugConfig.logEnabled) Log.d("GoogleDriveFragment", "unlink - revokeAccess complete");
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled sign-in or missing data counts as not linked and is saved the same way as a
        // failure.
        if (requestCode == 1666) {
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                handleSignInResult(resultData);
            } else {
                linked = false;
                saveSetting(3, 0);
                refreshUi();
            }
        }
    }

    /**
     * Opens the tape queue at queue-file-gdrive in the app's files directory, clears it and closes
     * it; an IOException is only printed.
     */
    private void clearQueueFile() {
        QueueFile queueFile = null;
        try {
            File queueFileName = new File(getActivity().getFilesDir(), "queue-file-gdrive");
            queueFile = new QueueFile(queueFileName);
            queueFile.clear();
            queueFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /* Start when the Fragment is created and get the fragment view from the XML resource */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        appContext = getActivity().getApplicationContext();

        try {
            // Built once per fragment instance, asking for the email and the drive.file scope; a
            // failure leaves googleSignInClient null, which signOut checks.
            if (googleSignInClient == null) {
                GoogleSignInOptions signInOptions =
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                                .build();
                googleSignInClient = GoogleSignIn.getClient(appContext, signInOptions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        rootView = inflater.inflate(R.layout.googledrive_settings_new, null);

        favoritesSyncCheck = (CheckBox) rootView.findViewById(R.id.gdrive_sync_favorites);
        favoritesSyncCheck.setOnCheckedChangeListener(checkedChangeListener);

        wifiOnlyCheck = (CheckBox) rootView.findViewById(R.id.wifi_only_check);
        wifiOnlyCheck.setOnCheckedChangeListener(checkedChangeListener);
        defaultProviderText = (TextView) rootView.findViewById(R.id.txt_default_provider);

        linkHolder = (LinearLayout)rootView.findViewById(R.id.btn_link_holder);

        defaultProviderButton = (Button) rootView.findViewById(R.id.btn_default_provider);
        defaultProviderButton.setOnClickListener(buttonClickListener);

        LinearLayout titleMain = (LinearLayout) rootView.findViewById(R.id.ll_title);
        titleMain.setOnClickListener(titleClickListener);
        linkButton = (Button) rootView.findViewById(R.id.btn_link);
        linkButton.setOnClickListener(buttonClickListener);

        unlinkButton = (Button) rootView.findViewById(R.id.btn_unlink);
        unlinkButton.setOnClickListener(buttonClickListener);

        autoSyncCheck = (CheckBox) rootView.findViewById(R.id.auto_sync_check);
        autoSyncCheck.setOnCheckedChangeListener(checkedChangeListener);
        premiumLayout = (RelativeLayout) rootView.findViewById(R.id.unlock_premium_gdrive);
        premiumLayout.setOnClickListener(premiumClickListener);

        wifiOnlyLayout = (LinearLayout) rootView.findViewById(R.id.wifi_only_layout);

        // The Wi-Fi-only option is shown from API level M, matching AppUtil.isWifiConnected, which
        // reports true below M without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            wifiOnlyLayout.setVisibility(View.VISIBLE);
        } else {
            wifiOnlyLayout.setVisibility(View.GONE);
        }

        // Registered through LocalBroadcastManager on the application context; onDestroyView
        // unregisters it.
        syncReceiver = new MessageBroadcastReceiver(handler);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(syncReceiver,
                new IntentFilter(AppConstants.purchaseIntentAction));
        // loadPreferences must come before refreshUi, which shows the fields it sets.
        loadPreferences();
        refreshUi();
        hideLayoutIfPurchased(premiumLayout);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(syncReceiver);
            syncReceiver = null;
        }
        super.onDestroyView();
    }

    /* Start when the Fragment is destroyed */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * type picks what is written: 2 stores value as the sync option, 3 stores the linked field and
     * switches the sync job to match, 5 stores the auto-sync box and switches the job by it; other
     * types write nothing. value is read only for type 2.
     */
    private void saveSetting(int type, int value) {
        SharedPreferences.Editor prefsEditor =
                PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        if (type == 2) {

            prefsEditor.putInt("PREF_GDRIVE_OPTION_TYPE", value);
            PrefsUtil.apply(prefsEditor);
        } else if (type == 3) {
            prefsEditor.putBoolean("PREF_GDRIVE_LINKED", linked);
            PrefsUtil.apply(prefsEditor);

            CloudStartJobUtil.updateJobState(appContext, linked);
        } else if (type == 5) {
            boolean jobEnabled = autoSyncCheck.isChecked();
            prefsEditor.putBoolean("PREF_GDRIVE_AUTO_SYNC", jobEnabled);
            PrefsUtil.apply(prefsEditor);

            CloudStartJobUtil.updateJobState(appContext, jobEnabled);
        }
    }
}

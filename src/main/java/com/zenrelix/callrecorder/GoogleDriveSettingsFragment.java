/*
 * Links and unlinks a Google Drive account through a GoogleApiClient and keeps the Drive sync
 * options in the default SharedPreferences. onCreateView builds the client once, wires the
 * listeners and registers a local purchase receiver. It then calls getValues to load the stored
 * state into fields, and initControls to draw every control from those fields. A Link click calls
 * connect: onConnected marks the account linked, makes Drive the default provider and redraws the
 * screen. onConnectionFailed either shows an error dialog and resets to unlinked, or starts a
 * resolution whose result in onActivityResult retries connect.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import lib.common.util.prefs.PrefsUtil;
import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.IOException;

public class GoogleDriveSettingsFragment extends Fragment implements IPendingTask, IRecFragment, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "GoogleDriveFragment";
    private static final int REQUEST_LINK_TO_DBX = 0;
    /**
     * Request code passed to startResolutionForResult; onActivityResult matches it to retry the
     * connection after the user resolves the failure.
     */
    protected static final int REQUEST_DRIVE_RESOLUTION = 1666;
    private View root = null;
    private Button btn_link = null;
    private Button btn_unlink = null;
    CheckBox cb_fav_sync;
    /**
     * Handler wrapped by the purchase broadcast receiver created in onCreateView.
     */
    private Handler mHandler = new NotificationHandler(this);
    /**
     * Registered in onCreateView and unregistered and nulled in onDestroyView, so each new view
     * registers its own receiver.
     */
    private FinishBroadcastReceiver receiver = null;
    private Button btn_default_provider = null;
    /**
     * Built only while null, so one client survives view recreation for the life of this fragment
     * instance; onDestroy disconnects it.
     */
    private GoogleApiClient googleApiClient;
    TextView tvDefaultProviderDescription;
    CheckBox cb_auto_sync;

    //context of the whole app
    Context context;

    //linked to gdrive?
    boolean islinked = false;

    //gdrive auto sync enabled?
    boolean isautoenabled = false;

    LinearLayout llLinkHolder;

    //gdrive favorites sync or
    //auto (all) sync?
    int syncOption;

    int defaultCloudProvider;

    RelativeLayout rl_premium;


    /**
     * With a null name and POP_BACK_STACK_INCLUSIVE, every back stack entry is popped, not just
     * this screen.
     */
    View.OnClickListener backClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    };

    View.OnClickListener mPremiumClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mPremiumIntent = new Intent(getActivity(), UpgradeActivity.class);
            startActivity(mPremiumIntent);
        }
    };

    /**
     * Only ever hides the upgrade banner, so a later call through onPendingTaskStatus can hide it
     * but never show it again.
     */
    private void checkPremium(RelativeLayout rl_premium) {
        if (AppPreferences.getInstance().isPremium() || AppPreferences.getInstance().isSemiPremium()) {
            rl_premium.setVisibility(View.GONE);
        }
    }

    /**
     * Both checkboxes share this listener and branch on view id; setChecked calls in initControls
     * also land here when the state changes, writing the same values back.
     */
    CompoundButton.OnCheckedChangeListener m_checkboxlistener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (buttonView.getId() == R.id.auto_sync_check) {

                //save the settings
                isautoenabled = isChecked;
                // Key type 5 stores cb_auto_sync's own checked state; the value argument is
                // ignored for this key.
                setValues(5, 0);

            } else if (buttonView.getId() == R.id.gdrive_sync_favorites) {

                //save the settings
                if (cb_fav_sync.isChecked()) {
                    syncOption = Consts.GDRIVE_OPTION_FAVORITES;
                    setValues(2, Consts.GDRIVE_OPTION_FAVORITES);
                } else {
                    syncOption = Consts.GDRIVE_OPTION_AUTO;
                    setValues(2, Consts.GDRIVE_OPTION_AUTO);
                }
            }
        }
    };


    View.OnClickListener mButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int layoutid = v.getId();
            switch (layoutid) {
                case R.id.btn_link:
                    // Start Drive Authorization which returns API client through callbacks defined in Fragment
                    resetQueueFile();
                    // connect returns at once; the outcome arrives later in onConnected or
                    // onConnectionFailed, which set islinked and redraw.
                    googleApiClient.connect();
                    break;
                case R.id.btn_unlink:
                    // Disconnect the API client
                    resetQueueFile();
                    // islinked is cleared and saved under key type 3 before initControls, so the
                    // redraw enables Link, hides Unlink and disables the sync options.
                    googleApiClient.disconnect();
                    islinked = false;
                    setValues(3, 0);
                    initControls();
                    break;
                case R.id.btn_default_provider:
                    // The label always ends up showing the new provider: if Drive was default, it
                    // is redrawn as not default and the provider becomes Dropbox; otherwise the
                    // provider becomes Drive and it is redrawn as default.
                    boolean prevVal = false;
                    if (AppPreferences.getInstance().getCloudProviderId() == Consts.CLOUD_PROVIDER_GDRIVE) {
                        prevVal = false;
                        updateDefaultProvideInfo(prevVal);
                        AppPreferences.getInstance().setCloudProviderId(Consts.CLOUD_PROVIDER_DROPBOX);
                    } else {
                        prevVal = true;
                        AppPreferences.getInstance().setCloudProviderId(Consts.CLOUD_PROVIDER_GDRIVE);
                        updateDefaultProvideInfo(prevVal);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Application context, used for preferences and for LocalBroadcastManager, so
        // onDestroyView unregisters on the same manager it registered with.
        context = getActivity().getApplicationContext();

        try {
            // Create the API client and bind it to an instance variable.
            // We use this instance as the callback for connection and connection failures.
            // Since no account name is passed, the user is prompted to choose.
            if (googleApiClient == null) {
                // Any exception while building is only printed, leaving googleApiClient null for
                // the click and lifecycle code that uses it.
                googleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        root = inflater.inflate(R.layout.googledrive_settings_new, null);

        cb_fav_sync = (CheckBox) root.findViewById(R.id.gdrive_sync_favorites);
        cb_fav_sync.setOnCheckedChangeListener(m_checkboxlistener);

        tvDefaultProviderDescription = (TextView) root.findViewById(R.id.txt_default_provider);
        llLinkHolder = (LinearLayout) root.findViewById(R.id.btn_link_holder);

        btn_default_provider = (Button) root.findViewById(R.id.btn_default_provider);
        btn_default_provider.setOnClickListener(mButtonClicked);
        LinearLayout mTitleBar = (LinearLayout) root.findViewById(R.id.ll_title);
        mTitleBar.setOnClickListener(backClicked);

        btn_link = (Button) root.findViewById(R.id.btn_link);
        btn_link.setOnClickListener(mButtonClicked);

        btn_unlink = (Button) root.findViewById(R.id.btn_unlink);
        btn_unlink.setOnClickListener(mButtonClicked);

        cb_auto_sync = (CheckBox) root.findViewById(R.id.auto_sync_check);
        cb_auto_sync.setOnCheckedChangeListener(m_checkboxlistener);

        rl_premium = (RelativeLayout) root.findViewById(R.id.unlock_premium_gdrive);
        rl_premium.setOnClickListener(mPremiumClicked);

        receiver = new FinishBroadcastReceiver(mHandler);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(Consts.PURCHASE_INTENT_NAME));
        // getValues must run before initControls, which draws the controls from the fields it
        // fills; checkPremium runs last to hide the banner if needed.
        getValues();
        initControls();
        checkPremium(rl_premium);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }


    //save some settings
    private void setValues(int keytype, int value) {
        // Key type 2 stores value as the option type, 3 stores islinked and 5 stores
        // cb_auto_sync's state; any other key type applies an empty edit.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (keytype == 2) {
            editor.putInt("PREF_GDRIVE_OPTION_TYPE", value);
        } else if (keytype == 3) {
            editor.putBoolean("PREF_GDRIVE_LINKED", islinked);
        } else if (keytype == 5) {
            editor.putBoolean("PREF_GDRIVE_AUTO_SYNC", cb_auto_sync.isChecked());
        }

        PrefsUtil.apply(editor);
    }

    private void getValues() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        islinked = AppPreferences.getInstance().isGdriveLinked();
        isautoenabled = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
        // With no stored option the default is GDRIVE_OPTION_AUTO, so the favorites box starts
        // unchecked.
        syncOption = prefs.getInt("PREF_GDRIVE_OPTION_TYPE", Consts.GDRIVE_OPTION_AUTO);
        defaultCloudProvider = AppPreferences.getInstance().getCloudProviderId();
    }

    /**
     * Every control but the auto sync box's checked state is gated on islinked: when unlinked,
     * both checkboxes, Unlink and the default provider button are disabled and only Link is
     * enabled.
     */
    private void initControls() {
        cb_auto_sync.setChecked(isautoenabled);
        cb_auto_sync.setEnabled(islinked);

        //initialize the checkbox
        cb_fav_sync.setEnabled(islinked);
        //set the checkbox value
        if (syncOption == Consts.GDRIVE_OPTION_FAVORITES) {
            // Any option other than GDRIVE_OPTION_FAVORITES, including the AUTO default, shows
            // unchecked.
            cb_fav_sync.setChecked(true);
        } else {
            cb_fav_sync.setChecked(false);
        }

        //initialize Link and Unlink buttons
        btn_link.setEnabled(!islinked);
        btn_unlink.setEnabled(islinked);

        //initialize the default provider button
        btn_default_provider.setEnabled(islinked);

        // The link holder and the Unlink button are shown alternately, never both.
        if (islinked) {
            llLinkHolder.setVisibility(View.GONE);
            btn_unlink.setVisibility(View.VISIBLE);
        } else {
            llLinkHolder.setVisibility(View.VISIBLE);
            btn_unlink.setVisibility(View.GONE);
        }

        // The button state is read from AppPreferences each time, not from defaultCloudProvider, so a
        // toggle made since getValues is shown.
        if (AppPreferences.getInstance().getCloudProviderId() == Consts.CLOUD_PROVIDER_GDRIVE) {
            updateDefaultProvideInfo(true);
        } else {
            updateDefaultProvideInfo(false);
        }
    }

    private void resetQueueFile() {
        try {
            QueueFile queue;
            // The upload queue lives in a file named queue-file-gdrive in the app's files
            // directory; both link and unlink empty it so no queued entries carry across accounts.
            File queueFile = new File(getActivity().getFilesDir(), "queue-file-gdrive");
            queue = new QueueFile(queueFile);
            queue.clear();
            queue.close();
        } catch (IOException e) {
            // An IOException is only printed, so linking or unlinking goes on even if the queue
            // was not cleared.
            e.printStackTrace();
        }
    }

    /**
     * All three arguments are ignored; any task status just rechecks the premium flags.
     */
    @Override
    public void onPendingTaskStatus(int taskType, int status, int AnswerText) {

        checkPremium(rl_premium);
    }

    /**
     * true means Drive is the default provider, giving the default description and button text;
     * false gives the set-as-default prompt.
     */
    private void updateDefaultProvideInfo(boolean status) {
        if (status) {
            tvDefaultProviderDescription.setText(R.string.default_desc_gdrive);
            btn_default_provider.setBackgroundResource(R.drawable.ripple_button_list_ad);
            btn_default_provider.setText(R.string.default_cloud_provider);
        } else {
            tvDefaultProviderDescription.setText(R.string.default_desc_not_gdrive);
            btn_default_provider.setBackgroundResource(R.drawable.ripple_button_settings);
            btn_default_provider.setText(R.string.set_default_provider);
        }
    }

    @Override
    public boolean match(Fragment fragment) {
        // Matches any instance of this class, whatever its state.
        if (fragment instanceof GoogleDriveSettingsFragment) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void hideKeyboard() {
        //nothing to do here
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Google Drive connected!");
        islinked = true;
        // A successful link always makes Drive the default provider, replacing an earlier Dropbox
        // choice, then saves the linked flag and redraws.
        AppPreferences.getInstance().setCloudProviderId(Consts.CLOUD_PROVIDER_GDRIVE);
        setValues(3, 0);
        initControls();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        try {
            Log.d(TAG, "GoogleApiClient  failed: " + result.toString());
            // Without a resolution the error is shown with request code 0 and the screen is reset
            // to unlinked and saved, so the user can try Link again.
            if (!result.hasResolution()) {

                GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), getActivity(), 0).show();
                islinked = false;
                setValues(3, 0);
                //reset UI
                initControls();
                return;
            }
            // The failure has a resolution. Resolve it.
            // Called typically when the app is not yet authorized, and an  authorization
            // dialog is displayed to the user.
            if (getActivity() != null) {
                Log.d(TAG, "Activity is there...");
                try {
                    // Typically an account or permission prompt; its result comes back under
                    // REQUEST_DRIVE_RESOLUTION in onActivityResult.
                    result.startResolutionForResult(getActivity(), REQUEST_DRIVE_RESOLUTION);
                } catch (Exception e) {
                    // If the resolution cannot start, the error is logged and islinked is left
                    // unchanged.
                    Log.e(TAG, "Exception while starting resolution activity", e);
                }
            } else {
                Log.e(TAG, "Activity is NOT there!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the resolution request is handled; a cancelled result does nothing, so the screen
        // stays unlinked.
        switch (requestCode) {
            case REQUEST_DRIVE_RESOLUTION:
                if (resultCode == Activity.RESULT_OK) {
                    // Make sure the app is not already connected
                    if (!googleApiClient.isConnected()) {
                        googleApiClient.connect();
                    }
                }
                break;
        }
    }
}

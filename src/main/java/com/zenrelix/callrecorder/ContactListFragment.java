/*
 * Shows the device's phone contacts in a list and lets the user pick one of three recording modes
 * for them. onCreateView restores the saved mode into the radio group and the static contactMode.
 * It then binds a cursor adapter if AppPreferences already marks contacts as created; otherwise it
 * registers a local receiver for the contacts-loaded action and leaves binding to onProgress. The
 * adapterSet flag keeps that binding to once. applyFilter and clearFilter pass search text to the
 * adapter's filter, and onDestroy unregisters the receiver and closes the cursor.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ContactListFragment extends Fragment implements ProgressListener {

    View rootView = null;
    private TextView instructionsText;
    private RadioGroup callTypeGroup;

    private ListView contactList = null;
    private Context appContext;
    private ContactCursorAdapter adapter = null;
    Cursor contactsCursor;
    /**
     * Static, so every instance shares the mode. Values 0, 1 and 2 correspond to the stored record
     * types "1", "2" and "3".
     */
    public static int contactMode = 0;
    /**
     * Becomes true once contacts are reported created, even if the cursor was empty and no adapter
     * was built, so later onProgress calls skip rebinding.
     */
    boolean adapterSet = false;
    ProgressBar loadingBar;
    boolean receiverRegistered = false;
    MessageBroadcastReceiver contactsReceiver = null;
    LocalBroadcastManager broadcastManager = null;
    Handler handler;

    public static ContactListFragment newInstance(String someTitle, String someText) {
        ContactListFragment fragment = new ContactListFragment();

        return fragment;
    }

    /**
     * Each button stores its record type at once and refreshes the list so the rows are redrawn
     * under the new mode. rb1 and rb2 share the ignore-contacts instructions, while rb3 shows the
     * record-contacts text.
     */
    RadioGroup.OnCheckedChangeListener modeListener = new RadioGroup.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected
                if(checkedId == R.id.rb1){
                    contactMode = 0;
                    ContactListStore.getInstance(appContext).setRecType("1");
                    instructionsText.setText(getResources().getString(R.string.detail_instructions_ignore_contacts));
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }else if(checkedId == R.id.rb2){
                    contactMode = 1;
                    ContactListStore.getInstance(appContext).setRecType("2");
                    instructionsText.setText(getResources().getString(R.string.detail_instructions_ignore_contacts));
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }else if(checkedId == R.id.rb3){
                    contactMode = 2;
                    ContactListStore.getInstance(appContext).setRecType("3");
                    instructionsText.setText(getResources().getString(R.string.detail_instructions_record_contacts));
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
        }

    };

    /**
     * Builds the adapter only when AppPreferences says contacts are created; otherwise it does
     * nothing and the loading bar stays visible.
     */
    private void bindAdapterIfLoaded() {
        boolean contactsCreated = AppPreferences.getInstance().isContactsCreated();
        if (contactsCreated) {
            CallRecorderApp.getAppContext();
            setupAdapter();
            if(loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
            adapterSet = true;
        }

    }

    private void loadContacts() {
        // Closing the previous cursor first keeps repeated loads from leaving open cursors behind.
        if (contactsCursor != null && !contactsCursor.isClosed()) {
            contactsCursor.close();
        }
        try {
            // legacyDevice means an SDK below 5, which predates ContactsContract, so the older
            // Contacts.Phones provider is queried there. Newer devices query the phones data URI.
            // Both queries sort by name in ascending order.
            if (SdkVersion.legacyDevice) {
                contactsCursor = getActivity().getContentResolver().query(
                        Contacts.Phones.CONTENT_URI,
                        new String[] { Contacts.Phones._ID, Contacts.Phones.NAME, Contacts.Phones.NUMBER, Contacts.Phones.PERSON_ID},
                        null, null, Contacts.Phones.NAME+" ASC");


            } else {
                contactsCursor = getActivity().getContentResolver().query(Uri.parse("content://com.android.contacts/data/phones"),
                        new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.LOOKUP_KEY, Phone.CONTACT_ID},
                        null, null, Phone.DISPLAY_NAME+" ASC");
            }

        } catch (Exception e) {
            // A failed query is only logged, and contactsCursor is not reassigned.
            Log.e("CallRecorder", "Contacts query failed", e);
        }
    }

    private void setupAdapter() {
        loadContacts();
        try {
            // A null or empty cursor leaves adapter null, so the list stays empty and applyFilter
            // and clearFilter do nothing.
            if (contactsCursor != null && contactsCursor.getCount() > 0) {
                adapter = new ContactCursorAdapter(getActivity(), getActivity().getApplicationContext(),
                        contactsCursor, this);
                contactList.setAdapter(adapter);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onProgress(int percent, int indeterminate, int reccount) {
        Log.i("CallRecorder", "RECEIVED CONTACTS_LOADED");
        try {
            // Repeated notifications bind the adapter at most once.
            if (!adapterSet) {
                Log.i("CallRecorder", "SETTING ADAPTER");
                bindAdapterIfLoaded();
            } else {
                Log.i("CallRecorder", "NOT SETTING ADAPTER");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void applyFilter(String searchTerm) {
        try {
            if (adapter != null) {
                // Android's Filter runs the filtering asynchronously and publishes the result back
                // to the adapter.
                adapter.getFilter().filter(searchTerm);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_list, null);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loadingprogressbar);
        boolean contactsCreated = AppPreferences.getInstance().isContactsCreated();
        // When contacts are not ready, the fragment listens for the contacts-loaded action. A
        // receiver left over from an earlier view of this fragment is unregistered first, so it is
        // never registered twice.
        if(!contactsCreated) {
            Log.e("CallRecorder","REGISTERING_RECEIVER");
            if(receiverRegistered) {
                broadcastManager.unregisterReceiver(contactsReceiver);
            }
            receiverRegistered = true;
            handler = new MessageHandler(this);
            contactsReceiver = new MessageBroadcastReceiver(handler);
            broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppConstants.contactsLoadedAction);
            broadcastManager.registerReceiver(contactsReceiver, intentFilter);
        } else {
            if(loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
        }

        contactList = (ListView) rootView.findViewById(R.id.contact_list);
        appContext = getActivity().getApplicationContext();

        instructionsText = (TextView) rootView.findViewById(R.id.detail_incstructions);
        callTypeGroup = (RadioGroup) rootView.findViewById(R.id.rg_call_type);
        // The listener is attached before the saved mode is checked below, so check() also runs it
        // whenever the selection changes. It writes the same record type back and sets the
        // instructions text.
        callTypeGroup.setOnCheckedChangeListener(modeListener);

        // getRecType must return a numeric string, and 999 is treated as type 1. Any value other
        // than 1, 2 or 3 checks no button and leaves the static contactMode unchanged.
        int recType = Integer.parseInt(ContactListStore.getInstance(appContext).getRecType());
        if(recType == 999) {
            recType = 1;
        }
        if(recType == 1){
            contactMode = 0;
            callTypeGroup.check(R.id.rb1);
            instructionsText.setText(getResources().getString(R.string.detail_instructions_ignore_contacts));
        }else if(recType == 2) {
            contactMode = 1;
            callTypeGroup.check(R.id.rb2);
            instructionsText.setText(getResources().getString(R.string.detail_instructions_ignore_contacts));
        }
        if(recType == 3){
            contactMode = 2;
            callTypeGroup.check(R.id.rb3);
            instructionsText.setText(getResources().getString(R.string.detail_instructions_record_contacts));
        }

        // Runs after contactList has been found and the mode has been set. If contacts are not
        // ready yet, it does nothing.
        bindAdapterIfLoaded();


        FrameLayout fl = (FrameLayout) rootView.findViewById(R.id.filter_not_available);
        if(fl != null) {
            // The filter-not-available notice is shown only on Android 9 (API 28) and above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                fl.setVisibility(View.GONE);
            } else {
                fl.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a receiver registered in onCreateView is unregistered. Closing the cursor releases
        // the adapter's data source.
        if(receiverRegistered) {
            broadcastManager.unregisterReceiver(contactsReceiver);
            Log.e("CallRecorder","UNREGISTERING_RECEIVER");
        }

        try {
            if (contactsCursor != null && !contactsCursor.isClosed()) {
                contactsCursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    public void clearFilter() {
        try {
            if (adapter != null) {
                // Filtering with an empty string resets the search.
                adapter.getFilter().filter("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

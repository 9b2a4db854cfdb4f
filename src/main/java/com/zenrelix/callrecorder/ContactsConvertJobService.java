/*
 * Rebuilds the per-contact selection store from the device phone book, then marks the ids saved in
 * three old comma-separated preference lists, running once as a queued background job.
 * startConversion is the entry point. It skips the work during first run or after a recorded
 * conversion, and it checks this class's static alreadyRunning flag together with
 * ContactsConvertService's flag, so only one of the two converters runs at a time. onHandleWork
 * calls importContacts, then convertPreferences only if the import succeeded, then sends a local
 * broadcast. When either step fails it falls back to ContactsLoader.loadContacts.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.app.JobIntentService;

public class ContactsConvertJobService extends JobIntentService {
    /**
     * Set in startConversion and cleared at the end of onHandleWork or when it bails out.
     * ContactsConvertService reads it too, so neither converter starts while the other is marked
     * as running.
     */
    static boolean alreadyRunning = false;
    /**
     * Preference keys in list-index order: positions 0, 1 and 2 are the list numbers passed to
     * ContactListStore in convertPreferences.
     */
    final static String[] contactListKeys = {
            "all_contact_list",
            "contact_contact_list",
            "unknown_contact_list"
    };

    public static String TAG = "ContactsConvertJobService";

    /**
     * Empties the store and writes each phone row's contact id into lists 0, 1 and 2 with value 0,
     * so contacts start unmarked before convertPreferences sets the saved ones. Returns false
     * after any exception, having run ContactsLoader.loadContacts as a fallback. Also returns true
     * when the query gave no cursor.
     */
    private boolean importContacts(Context context) {
        ContactListStore store = ContactListStore.getInstance(context);
        // Clearing first means a rerun never keeps marks from an earlier pass.
        store.clearAll();
        Cursor people = null;
        try {
            // Legacy devices read the old Contacts.Phones table and newer ones read the phones
            // data URI with an extra contact_id column. The column index read in the loop depends
            // on this same flag.
            if (SdkVersion.legacyDevice) {
                String[] projection = new String[]{
                        Contacts.Phones._ID,
                        Contacts.Phones.NAME,
                        Contacts.Phones.NUMBER,
                        Contacts.Phones.PERSON_ID};

                String selection = null;
                String[] selectionArgs = null;

                people = getContentResolver().query(
                        Contacts.Phones.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        Contacts.People.NAME + " ASC");
            } else {
                String[] projection1 = new String[]{
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                        "contact_id"};

                String selection1 = null;

                String[] selectionArgs1 = null;
                people = getContentResolver().
                        query(Uri.parse("content://com.android.contacts/data/phones"),
                                projection1,
                                selection1,
                                selectionArgs1, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            }

            if (people != null) {
                int count = people.getCount();
                Log.i(TAG, "Importing contacts to unknown list, count:" + count);
                // Highest numeric contact id seen, later stored as the last contact id. It stays 0
                // when the cursor is empty or no id parses. Example: ids "7", "12", "12", "3"
                // leave 12.
                int maxContactId = 0;
                for (int i = 0; i < count; i++) {
                    people.moveToPosition(i);
                    // Column 4 is "contact_id" in projection1 and column 3 is PERSON_ID in the
                    // legacy projection. A contact with several numbers
                    // fills several rows, so the same id is saved more than once.
                    String contactId = people.getString(SdkVersion.legacyDevice ? 3 : 4);
                    try {
                        // A non-numeric id throws here and is only logged, so it is left out of
                        // the maximum but still saved below.
                        int contactIdInt = Integer.parseInt(contactId);
                        if (contactIdInt > maxContactId) {
                            maxContactId = contactIdInt;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    store.saveSelection(contactId, 0, 0);
                    store.saveSelection(contactId, 1, 0);
                    store.saveSelection(contactId, 2, 0);
                }
                // Written only when the query returned a cursor, after every row has been stored.
                AppPreferences.getInstanceWithContext(context).setLastContactId(maxContactId);
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
            e.printStackTrace();
            if (people != null) {
                people.close();
            }
            // On failure the loader is run so the contact lists still get filled by that path.
            ContactsLoader.loadContacts(context);
            return false;
        } finally {
            if (people != null) {
                people.close();
            }
        }
        return true;
    }

    /**
     * Copies the old preference lists into the store: the value under contactListKeys[i] is split
     * on commas and each id is set to 1 in list i. A missing or empty value skips that list. On
     * success the created and converted flags are set, which makes later startConversion calls
     * return early.
     */
    private boolean convertPreferences(Context context) {
        ContactListStore store = ContactListStore.getInstance(context);
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            Log.i(TAG, "Starting Conversion...");
            for (int i = 0; i < 3; i++) {
                String saved = sharedPreferences.getString(contactListKeys[i], "");
                if (saved.length() > 0) {
                    String[] selections = saved.split("\\,");
                    Log.i(TAG, "List:" + i + ", number of items:" + selections.length);
                    // split drops trailing empty strings, so a value made only of commas, such as
                    // ",,", yields zero items. For list 0 this is reported and the loader fallback
                    // runs instead of converting.
                    if (i == 0 && selections.length == 0) {
                        CrashReporter.log("Shared Pref is empty while converting.");
                        CrashReporter.recordException(new RuntimeException("ContactsConvertService:Shared Pref is empty while converting."));
                        ContactsLoader.loadContacts(context);
                        return false;
                    }
                    for (int a = 0; a < selections.length; a++) {
                        store.updateSelection(selections[a], i, 1);
                    }
                }
            }
            Log.i(TAG, "Conversion finished...");
            AppPreferences.getInstanceWithContext(context).setContactsCreated(true);
            AppPreferences.getInstanceWithContext(context).setContactsConverted(true);
        } catch (Exception e) {
            CrashReporter.recordException(e);
            e.printStackTrace();
            Log.e(TAG, "Conversion exception fallback....");
            ContactsLoader.loadContacts(context);
            return false;
        }
        return true;
    }

    public static void startConversion(Context context) {
        // isContactsConverted is set by convertPreferences on success, so a finished conversion is
        // not repeated.
        if (AppPreferences.getInstanceWithContext(context).isFirstTime() || AppPreferences.getInstanceWithContext(context).isContactsConverted()) {
            // nothing to do
            Log.i(TAG, "ContactsConvertService: conditions not met....");
            return;
        }

        if (alreadyRunning || ContactsConvertService.alreadyRunning) {
            Log.i(TAG, "ContactsConvertService: alreadyRunning is true, abandoning....");
            return;
        }
        // Set before enqueueing, so a second call made while the job is still queued also returns.
        alreadyRunning = true;

        // 1013 is the job id for this work.
        JobIntentService.enqueueWork(context, ContactsConvertJobService.class, 1013, new Intent());
    }

    private void sendLoadedBroadcast(Context context) {
        Log.i(TAG, "SENDING BROADCAST CONTACTS_LOADED_INTENT FROM SERVICE");
        // The contacts-loaded action carries sync_status 1 and index 0 to receivers in the same
        // process.
        Intent intent = new Intent(AppConstants.contactsLoadedAction);
        intent.putExtra("sync_status", 1);
        intent.putExtra("index", 0);
        androidx.localbroadcastmanager.content.LocalBroadcastManager bc = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
        bc.sendBroadcast(intent);
    }

    @Override
    public void onHandleWork(Intent intent) {
        Context context = this;
        if (context == null) {
            alreadyRunning = false;
            CrashReporter.recordException(new NullPointerException("Context is null"));
            return;
        }

        // The broadcast follows convertPreferences whatever it returns, but neither runs when the
        // import failed.
        if (importContacts(context)) {
            convertPreferences(context);
            sendLoadedBroadcast(context);
        }
        // Cleared on every path so startConversion can queue the job again.
        alreadyRunning = false;
        Log.i(TAG, "Contact Conversion Finished....");
    }
}

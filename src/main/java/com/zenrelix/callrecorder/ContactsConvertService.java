/*
 * Runs the same contact-list conversion as ContactsConvertJobService, but as a started Service
 * whose work happens on a new thread. startConversion checks the first-run and converted flags and
 * refuses to start while either converter's alreadyRunning flag is set. Otherwise it sets its own
 * flag and starts the service. onStartCommand spawns a thread that runs importContacts, then runs
 * convertPreferences and the loaded broadcast only if the import succeeded, and finally clears the
 * flag. Failures in either step hand over to ContactsLoader.loadContacts.
 */
package com.zenrelix.callrecorder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ContactsConvertService extends Service {
    /**
     * Shared guard with ContactsConvertJobService. startConversion sets it and the worker thread
     * clears it, so a start request made during a conversion is dropped rather than queued.
     */
    static boolean alreadyRunning = false;
    /**
     * Order matters: index i here is the list number written by convertPreferences.
     */
    final static String[] contactListKeys = {
            "all_contact_list",
            "contact_contact_list",
            "unknown_contact_list"
    };

    public static String TAG = "CallRecorder";

    /**
     * Resets the store, then stores the contact id of each phone row as 0 in all three lists, with
     * rows sorted by name. Also records the largest numeric id through setLastContactId. Any
     * exception leads to the loader fallback and a false result, which stops the caller from
     * converting preferences.
     */
    private boolean importContacts(Context context) {
        ContactListStore store = ContactListStore.getInstance(context);
        store.clearAll();
        Cursor people = null;
        try {
            // Chooses between the old Contacts API and ContactsContract. The flag also picks the
            // id column index in the loop, so it must stay in step with the two projections.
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
                // Starts at 0, so rows with ids "4", "9" and "x" store 9, and an empty cursor
                // stores 0.
                int maxContactId = 0;
                for (int i = 0; i < count; i++) {
                    people.moveToPosition(i);
                    // Index 4 is "contact_id" in projection1 and index 3 is PERSON_ID in the
                    // legacy projection. Ids repeat once for each phone number of the same contact.
                    String contactId = people.getString(SdkVersion.legacyDevice ? 3 : 4);
                    try {
                        // Ids that fail to parse are logged and left out of the maximum only.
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
                AppPreferences.getInstanceWithContext(context).setLastContactId(maxContactId);
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
            e.printStackTrace();
            if (people != null) {
                people.close();
            }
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
     * Reads the three old comma-separated preference strings and sets each listed id to 1 in the
     * store list with the same index. Empty values are skipped. A failure, or an all-comma value
     * for list 0, runs the loader and returns false without setting the converted flags.
     */
    private boolean convertPreferences(Context context) {
        ContactListStore store = ContactListStore.getInstance(context);
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            Log.i(TAG, "Starting Conversion...");

            for (int i = 0; i < 3; i++) {
                String saved = sharedPreferences.getString(contactListKeys[i], "");
                if (saved.length() > 0) {
                    // A string such as "5,8" gives two ids, while trailing empty pieces are
                    // dropped, so ",," gives none.
                    String[] selections = saved.split("\\,");
                    Log.i(TAG, "List:" + i + ", number of items:" + selections.length);
                    if (i == 0 && selections.length == 0) {
                        CrashReporter.log("Shared Pref is empty while converting.");
                        CrashReporter.recordException(new RuntimeException("ContactsConvertService:Shared Pref is empty while converting."));
                        ContactsLoader.loadContacts(context);
                        return false;
                    }
                    for (int a = 0; a < selections.length; a++) {
                        // importContacts has already written 0 for every id the phone book
                        // returned; this sets the saved ones to 1.
                        store.updateSelection(selections[a], i, 1);
                    }
                }
            }
            Log.i(TAG, "Conversion finished...");
            // Setting both flags makes later startConversion calls return at the first check.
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
        // Skips the work on first run and after a completed conversion.
        if (AppPreferences.getInstanceWithContext(context).isFirstTime() || AppPreferences.getInstanceWithContext(context).isContactsConverted()) {
            // nothing to do
            Log.i(TAG, "ContactsConvertService: conditions not met....");
            return;
        }

        if (alreadyRunning || ContactsConvertJobService.alreadyRunning) {
            Log.i(TAG, "ContactsConvertService: alreadyRunning is true, abandoning....");
            return;
        }
        // The flag is set before the service starts, so repeat calls in between return early.
        alreadyRunning = true;

        Intent service = new Intent(context, ContactsConvertService.class);
        // Only starts the service; the conversion itself begins in onStartCommand.
        context.startService(service);
    }


    private void sendLoadedBroadcast(Context context) {
        Log.i(TAG, "SENDING BROADCAST CONTACTS_LOADED_INTENT FROM SERVICE");
        // Receivers registered with LocalBroadcastManager for the contacts-loaded action get
        // sync_status 1 and index 0.
        Intent intent = new Intent(AppConstants.contactsLoadedAction);
        intent.putExtra("sync_status", 1);
        intent.putExtra("index", 0);
        LocalBroadcastManager bc = LocalBroadcastManager.getInstance(context);
        bc.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final Runnable runnable = new Runnable() {
            public void run() {

                Context context = ContactsConvertService.this;
                if (context == null) {
                    context = ContactsConvertService.this.getApplication();
                }

                if (context == null) {
                    alreadyRunning = false;
                    CrashReporter.recordException(new NullPointerException("Context is null"));
                    return;
                }

                // Preferences are converted and the broadcast sent only after a successful import.
                // The broadcast does not depend on convertPreferences succeeding.
                if (importContacts(context)) {
                    convertPreferences(context);
                    sendLoadedBroadcast(context);
                }
                // Cleared on every path so a later startConversion can run again.
                alreadyRunning = false;
                Log.i(TAG, "Contact Conversion Finished....");
            }
        };

        Thread importerThread = new Thread(runnable);
        importerThread.start();


        // With START_NOT_STICKY, if the process is killed the system does not recreate the service
        // until startService is called again.
        return Service.START_NOT_STICKY;
    }

}

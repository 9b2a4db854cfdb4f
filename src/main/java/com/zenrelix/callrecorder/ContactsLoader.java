/*
 * Reads every phone row from the system contacts provider on a background thread and rebuilds
 * ContactListStore from the contact ids it finds. It records the highest id and completion flags
 * in AppPreferences, then sends a local broadcast that loading finished. doInBackground calls
 * loadContacts, which queries the provider and hands the cursor to importContacts. onPostExecute
 * then runs sendContactsLoadedBroadcast on the main thread. The context is held weakly, and both
 * steps fall back to the application context once it has been collected.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

public class ContactsLoader extends AsyncTask<String, String, String> {
	public static String logTag = "CallRecorder";
	private WeakReference<Context> contextRef;

	public ContactsLoader(Context ctx) {
		contextRef = new WeakReference<Context>(ctx);
	}

	/**
	 * Clears the store, then for each row passes the last column's value to saveSelection three
	 * times: with index 0, 1 and 2 and values 1, 1 and 0. This runs once per phone row, so a
	 * contact with several numbers is passed more than once.
	 */
	private static void importContacts(Context ctx, Cursor cur) {
		try {
			ContactListStore ph = ContactListStore.getInstance(ctx);
			// clear previous contact list in case it was there
			ph.clearAll();

			Log.i(logTag, "Starting contact creation process, count:" + cur.getCount());

			int maxContactId = 0;

			for (int i = 0; i < cur.getCount(); i++) {
				cur.moveToPosition(i);

				// The last projected column is CONTACT_ID in the contacts-data projection and
				// PERSON_ID in the legacy projection.
				String displayName = cur.getString(cur.getColumnCount() - 1);

				try {
					// A non-numeric id is printed and left out of the maximum but is still saved
					// below. Example: ids "3", "12", "7" leave maxContactId at 12; no numeric id
					// leaves it at 0.
					int contactId = Integer.parseInt(displayName);
					if (contactId > maxContactId) {
						maxContactId = contactId;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				ph.saveSelection(displayName, 0, 1);

				ph.saveSelection(displayName, 1, 1);

				ph.saveSelection(displayName, 2, 0);
			}
			cur.moveToFirst();
			// These preferences are written only after every row is saved. An exception part-way
			// through is reported and leaves them unwritten, with the store already cleared.
			AppPreferences.getInstanceWithContext(ctx).setLastContactId(maxContactId);
			AppPreferences.getInstanceWithContext(ctx).setContactsCreated(true);
			AppPreferences.getInstanceWithContext(ctx).setContactsConverted(true);

			Log.i(logTag, "Contact list created");
		} catch (Exception e) {
			CrashReporter.recordException(e);
			Log.e(logTag, "", e);
		}
	}

	private void sendContactsLoadedBroadcast() {
		Log.i(logTag, "SENDING BROADCAST CONTACTS_LOADED_INTENT");

		Context ctx = contextRef.get();
		if (ctx == null) {
			ctx = CallRecorderApp.getAppContext();
		}
		if (ctx == null) {
			return;
		}
		// Receivers of contactsLoadedAction on the local broadcast manager get sync_status 1 and
		// index 0. The broadcast is sent even when loading failed, because loadContacts catches
		// its own errors.
		Intent intent = new Intent(AppConstants.contactsLoadedAction);

		intent.putExtra("sync_status", 1);
		intent.putExtra("index", 0);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	/**
	 * No selection is given, so every phone row is returned, sorted by name ascending.
	 * SdkVersion.legacyDevice chooses between the older Contacts.Phones table and the contacts
	 * data table. The cursor is closed in finally on every path.
	 */
	public static void loadContacts(Context ctx) {
		Cursor cursor = null;
		try {
			// Define the columns to retrieve
			String[] projection = null;
			String[] selectionArgs = null;
			String selection = null;
			String sortOrder = null;

			if(SdkVersion.legacyDevice == true) {
				// uri
				Uri myUri = Contacts.Phones.CONTENT_URI;
				projection = new String[]{
						Contacts.Phones._ID,
						Contacts.Phones.NAME,
						Contacts.Phones.NUMBER,
						Contacts.Phones.PERSON_ID
				};

				// Define the sort order for the query
				sortOrder = Contacts.Phones.NAME
						+ " ASC";

				cursor = ctx.getContentResolver().query(myUri, projection,
						selection, selectionArgs, sortOrder);
			} else {
				Uri myUri = Uri.parse("content://com.android.contacts/data/phones");

				projection = new String[]{
						ContactsContract.Data._ID,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
				};

				// Define the sort order for the query
				sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
						+ " ASC";

				cursor = ctx.getContentResolver().query(myUri, projection,
						selection, selectionArgs, sortOrder);
			}

			if (cursor != null) {
				ContactsLoader.importContacts(ctx, cursor);
			}
		} catch (Exception e) {
			CrashReporter.recordException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	protected String doInBackground(String... params) {
		Context ctx = contextRef.get();
		if(ctx == null) {
			ctx = CallRecorderApp.getAppContext();
		}
		if(ctx == null) {
			return null;
		}
		ContactsLoader.loadContacts(ctx);
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		sendContactsLoadedBroadcast();
	}
}

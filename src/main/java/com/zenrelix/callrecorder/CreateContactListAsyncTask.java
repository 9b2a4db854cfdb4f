/*
 * Rebuilds the contact selection lists in ContactDbList from every phone row in the contacts
 * provider on a background thread, then sends CONTACTS_LOADED_INTENT through
 * LocalBroadcastManager. start queries the same columns as ContactsAdapter, so the contact id is
 * at index 3 or 4. createlists clears the lists, adds every id to lists 0, 1 and 2, and records
 * the highest numeric id and completion flags in AppPreferences.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Contacts;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class CreateContactListAsyncTask extends AsyncTask<String, String, String> {

	public static String TAG = "CallRecorder";

	@Override
	protected String doInBackground(String ... params) {
		start();
		return null;
	}

	@Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

		// onPostExecute runs on the main thread after doInBackground returns, so the broadcast is
		// sent even when the rebuild failed, since those errors are caught.
		sendBroadcast();
    }

	private static void createlists(Cursor cursor) {
		try {
			ContactDbList cdb = ContactDbList.getinstance(CallRecorderApp.getInstance());

			// recreate all lists from scratch
			cdb.deleteLists();

			Log.i(TAG, "Starting contact creation process, count:" + cursor.getCount());

			// Tracks the largest numeric contact id; for example, ids 12, 7 and 30 leave lastId at
			// 30. An id that fails to parse is left out of this maximum but is still added to the
			// lists.
			int lastId = 0;
			for(int i = 0; i < cursor.getCount();i++) {
				cursor.moveToPosition(i);
				String cid = cursor.getString(SdkVersion.legacyDevice ? 3 : 4);
				int nId = 0;
				try {
					nId = Integer.parseInt(cid);
					if (nId > lastId) {
						lastId = nId;
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				// Every contact is added to lists 0 and 1 with value 1 and to list 2 with value 0.
				cdb.addtolist(cid, 0, 1);
				cdb.addtolist(cid, 1, 1);
				cdb.addtolist(cid, 2, 0);

			}
			cursor.moveToFirst();

			// These preferences are set only when the loop completes; an exception earlier jumps
			// past them to the catch.
			AppPreferences.getInstance().setLastContactId(lastId);
			AppPreferences.getInstance().setContactsCreated(true);
			AppPreferences.getInstance().setContactsConverted(true);

			Log.i(TAG, "Contact list created");

		} catch (Exception e) {
			Crashlytics.logException(e);
			Log.e(TAG, "", e);
		}
	}

	private void sendBroadcast() {
		Log.i(TAG, "SENDING BROADCAST CONTACTS_LOADED_INTENT");
		// notify UI listeners
		Context context = CallRecorderApp.getInstance();
		Intent intent = new Intent(Consts.CONTACTS_LOADED_INTENT);
		intent.putExtra("sync_status", 1);
		intent.putExtra("index", 0);
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
		bm.sendBroadcast(intent);
	}


	public static void start() {

		Context context = CallRecorderApp.getInstance();
		Cursor cursor = null;
		try {
			if (SdkVersion.legacyDevice) {
				cursor = context.getContentResolver().query(
						Contacts.Phones.CONTENT_URI,
						new String[]{"_id",
								"name",
								"number",
								"person"},
						null, null, "name"
								+ " ASC");
			} else {
				Uri contentUri3 = Uri.parse("content://com.android.contacts/data/phones");
				cursor = context.getContentResolver().query(
						contentUri3,
						new String[]{
								"_id",
								"display_name",
								"data1",
								"lookup",
								"contact_id"},
						null, null, "display_name"
								+ " ASC");

			}

			if (cursor != null) {
				createlists(cursor);
			}
		} catch(Exception e) {
			Crashlytics.logException(e);
		} finally {
			// The cursor is closed here whatever createlists did, and a failed query is only
			// logged to Crashlytics.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}

/*
 * Decides whether a call with a given number may be recorded. allowsRecording reads the filter id
 * from ContactListStore.getRecType and resolves the number to a contact _ID through
 * lookupContactId. It then checks that id against the store's selections for the list that filter
 * uses; any path that breaks out of the switch allows recording.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Decides, from the selected recording filter and the contact id of a number, the value returned
 * by allowsRecording.
 */
public class CallBlockFilter {
    Context context;

    CallBlockFilter(Context context) {
        this.context = context;
    }

    /**
     * Queries the PhoneLookup filter URI for the encoded number and returns the _ID of the first
     * row. It returns "0" when no row matches or when the query throws; a thrown exception is also
     * reported to CrashReporter.
     */
    private String lookupContactId(String number)
    {
        String id = "0";
        try {
            String[] lookupProjection = new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data._ID};
            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(lookupUri, lookupProjection, null, null, null);
            if (cursor.moveToFirst()) {
                int idxId = cursor.
                        getColumnIndexOrThrow(ContactsContract.Data._ID);
                id = cursor.getString(idxId);
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
        return id;
    }

    public boolean allowsRecording(String number) {
        // Until contacts have been created, every call is recorded and the filter is not
        // consulted.
        if (AppPreferences.getInstance().isContactsCreated() == false){
            return true;
        }
        ContactListStore store = ContactListStore.getInstance(context);
        // getRecType is parsed as an integer, so a non-numeric value throws NumberFormatException
        // out of this method.
        int selectedFilterId = Integer.parseInt(store.getRecType());
        switch(selectedFilterId){
            case 0:
                // we already return true here
                break;
            // Filter 1 records empty numbers and non-contacts, and records a contact unless list 0
            // has unselected entries for its id.
            case 1:
                if (number == null || number.length() == 0) {
                    break;
                }
                String id = lookupContactId(number);
                if (id == null) {
                    break;
                }
                if (id.equalsIgnoreCase("0")) //not a contact
                {
                    break;
                }

                return !store.hasUnselectedEntries(id, 0);
            // Filter 2 is the only one that refuses unknown callers: an empty number or a number
            // with no contact ("0") returns false.
            case 2:
                if (number != null && number.length() != 0) {
                    id = lookupContactId(number);
                    if (id == null) {
                        break;
                    }
                    if (id.equalsIgnoreCase("0")) {
                        return false;
                    }

                    return !store.hasUnselectedEntries(id, 1);
                } else {
                    return false;
                }
            case 3:
                if (number == null || number.length() == 0) {
                    break;
                }
                id = lookupContactId(number);
                if (id == null) {
                    break;
                }
                if (id.equalsIgnoreCase("0")) //not a contact
                {
                    break;
                }
                // Filter 3 records a contact only when it is selected in list 2; empty numbers and
                // non-contacts still fall through to true.
                if (store.isSelected(id, 2)) {
                    break;
                }
                return false;

        }
        return true;
    }
}

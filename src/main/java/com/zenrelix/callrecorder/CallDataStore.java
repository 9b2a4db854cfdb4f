/*
 * Persists per-recording metadata in the default SharedPreferences, keyed by the recording's file
 * path: the serialized CallRecord goes under "rec_" + path and a free-text memo under "note_" +
 * path. Records are written with CallRecord.toString and read back through the CallRecord(String)
 * constructor. Single-field updates such as saveDuration, saveSize and saveStatus load the whole
 * record, change one field and save it again. Contact lookups by phone number are kept in the
 * static contactCache, which fillContactInfo fills and applyCachedContact only reads. getInstance
 * must be called before the cache is used, because that call is what creates it.
 */
package com.zenrelix.callrecorder;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import lib.common.util.prefs.PrefsUtil;

import java.io.File;
import java.util.HashMap;

public class CallDataStore {
    private static CallDataStore instance;
    /**
     * Maps a phone number (CallRecord.name) to a pair whose label is the contact display name and
     * whose value is the contact _ID. It is null until getInstance first runs.
     */
    static HashMap<String, StringPair> contactCache;
    private static String TAG = "CallDataManager";

    /**
     * Creates the instance and the contact cache together on the first call; later calls return
     * the same instance.
     */
    public static CallDataStore getInstance() {
        if (instance == null) {
            instance = new CallDataStore();
            contactCache = new HashMap<>();

        }
        return instance;
    }

    public void removeNote(String key) {
        Context context = CallRecorderApp.getAppContext();
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEditor.remove("note_" + key);
        PrefsUtil.apply(prefsEditor);
    }

    /**
     * Applies an editor built with getPrefsEditor and putRecordInfo; failures are printed and not
     * rethrown.
     */
    public synchronized void commitEditor(SharedPreferences.Editor editor) {
        try {
            PrefsUtil.apply(editor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Re-saves the record under newPath with subtitle set to the new file name and note set to the
     * new path, then carries the memo over if it is non-empty. The old memo must be read before
     * removeRecordInfo, because that call deletes both the old rec_ and note_ entries.
     */
    public void moveRecordingInfo(Context context, String filePath, String newPath) {
        File oldFile = new File(filePath);
        File newFile = new File(newPath);

        CallRecord info = loadRecordInfo(filePath, oldFile);
        info.subtitle = newFile.getName();
        info.note = newPath;
        saveRecordInfo(context, info, newPath);

        String memo = getNote(filePath);
        if (memo != null && memo.length() > 0) {
            saveNote(newPath, memo);
        }
        removeRecordInfo(filePath);
    }

    /**
     * Returns the record unchanged when it has no number. On a cache hit it copies the display
     * name into extra and the contact id into label. Otherwise it queries PhoneLookup and caches
     * the result.
     */
    public CallRecord fillContactInfo(CallRecord rec){
        try {
            if (rec.name == null || rec.name.length() == 0) {
                return rec;
            }

            StringPair contactInfo = contactCache.get(rec.name);
            if (contactInfo != null) {
                rec.extra = contactInfo.label;
                rec.label = contactInfo.value;
                return rec;
            }

            // Look up the contact's display name and ID by phone number
            String[] lookupProjection = new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data._ID};
            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(rec.name));

            ContentResolver resolver = CallRecorderApp.getAppContext().getContentResolver();
            Cursor cursor = resolver.query(lookupUri, lookupProjection, null, null, null);
            if (cursor.moveToFirst()) {
                int idxDisplayName = cursor.
                        getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME);
                int idxId = cursor.
                        getColumnIndexOrThrow(ContactsContract.Data._ID);
                String extraData = cursor.getString(idxDisplayName);
                rec.extra = extraData;
                extraData = cursor.getString(idxId);
                rec.label = extraData;
            }

            // The pair is cached even when the query found no row, holding whatever extra and
            // label the record already had, so later calls for that number skip the query.
            StringPair c = new StringPair();
            c.label = rec.extra;
            c.value = rec.label;
            contactCache.put(rec.name, c);
            cursor.close();
        }
        catch (Exception ex) {
            Log.e(TAG, "getAdditionalData", ex);
        }
        return rec;
    }

    /**
     * Fills a record only from the cache and never queries contacts. It returns null on a cache
     * miss, but returns the record itself when the number is empty.
     */
    public CallRecord applyCachedContact(CallRecord rec){
        try {
            if (rec.name == null || rec.name.length() == 0) {
                return rec;
            }

            StringPair contactInfo = contactCache.get(rec.name);
            if (contactInfo != null) {
                rec.extra = contactInfo.label;
                rec.label = contactInfo.value;
                return rec;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A missing entry is parsed from "". The date falls back to the file's lastModified time in
     * milliseconds, and active, note (the key), subtitle, file and memo are overwritten on every
     * load. Returns null if building the record throws.
     */
    public CallRecord loadRecordInfo(String key, File file) {
        CallRecord rec = null;
        try {
            Context context = CallRecorderApp.getAppContext();
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String jsonRec = preferences.getString("rec_" + key, "");
            rec = new CallRecord(jsonRec);
            if (rec.date == null || rec.date.length() == 0) {
                rec.date = "" + file.lastModified();
            }
            rec.active = false;
            rec.note = key;
            rec.subtitle = file.getName();
            rec.file = file;
            // The memo is looked up by the file's absolute path, so it matches only when keys are
            // absolute paths.
            String memo = getNote(file.getAbsolutePath());
            rec.memo = memo;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rec;
    }

    /**
     * Returns "" when no memo is stored.
     */
    public String getNote(String key) {
        Context context = CallRecorderApp.getAppContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String note = preferences.getString("note_" + key, "");
        return note;
    }

    public void removeRecordInfo(String key) {
        try {
            Context context = CallRecorderApp.getAppContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.remove("rec_" + key);
            prefsEditor.remove("note_" + key);
            prefsEditor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void saveNote(String key, String note) {
        Context context = CallRecorderApp.getAppContext();
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEditor.putString("note_" + key, note);
        PrefsUtil.apply(prefsEditor);
    }

    /**
     * Only stages the record on the caller's editor; nothing is written until that editor is
     * applied, for example through commitEditor.
     */
    public synchronized void putRecordInfo(CallRecord info, String key, SharedPreferences.Editor prefsEditor) {
        if(info == null)
            return;
        try {
            String jsonRec = info.toString();
            prefsEditor.putString("rec_" + key, jsonRec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the number in the record's name and seeds the cache with the given display name and
     * contact id, so fillContactInfo for this number needs no query.
     */
    public void saveRecordWithContact(Context context, String key, String label,
                                      String number, String contactId){
        try {
            File file = new File(key);
            CallRecord rec = loadRecordInfo(key, file);
            rec.name = number;
            saveRecordInfo(context, rec, key);

            StringPair c = new StringPair();
            c.label = label;
            c.value = contactId;
            contactCache.put(number, c);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * A null record is ignored. apply returns before the write reaches disk.
     */
    public synchronized void saveRecordInfo(Context context, CallRecord info, String key) {
        if(info == null)
            return;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = preferences.edit();
            String jsonRec = info.toString();
            prefsEditor.putString("rec_" + key, jsonRec);
            prefsEditor.apply(); //performs disk write asynchronously
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null if obtaining the preferences fails.
     */
    public synchronized SharedPreferences.Editor getPrefsEditor() {
        SharedPreferences.Editor prefsEditor = null;
        try {
            Context context = CallRecorderApp.getAppContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            prefsEditor = preferences.edit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return prefsEditor;
    }


    public void saveDuration(Context context, String key, String duration) {
        CallRecord info;
        info = loadRecordInfo(key, new File(key));
        // The duration string is stored in the record's location field.
        info.location = duration;
        saveRecordInfo(context, info, key);
    }


    public void saveSize(Context context, String key, int size) {
        CallRecord info;
        info = loadRecordInfo(key, new File(key));
        // The file size is stored in the record's priority field.
        info.priority = size;
        saveRecordInfo(context, info, key);
    }

    public void saveStatus(Context context, String key, int status) {
        try {
            CallRecord info = loadRecordInfo(key, new File(key));
            // The upload status (FileOperations STATUS_*) is stored in the record's count field.
            info.count = status;
            saveRecordInfo(context, info, key);
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

}

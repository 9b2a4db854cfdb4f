/*
 * Keeps per-recording metadata and notes in the app's default SharedPreferences, under "rec_" plus
 * the file path for the serialized record and "note_" plus the path for the note text. It also
 * caches contact names and ids by phone number in a static map. getData rebuilds a record from the
 * stored string and the file, setData writes it back, and the update methods chain the two. Bulk
 * writes go through startBatchData, any number of setBatchData calls, then endBatchData on the
 * same editor.
 */
package com.zenrelix.callrecorder;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import lib.common.util.prefs.PrefsUtil;

import java.io.File;
import java.util.HashMap;

public class CallDataManager {
    private static CallDataManager instance = null;
    private static String TAG = CallDataManager.class.getSimpleName();
    //cache real contact data by the phone which is the map item index
    static HashMap<String, UserData> meMap;
    /**
     * Creates the instance and the cache together, so meMap stays null until this has run once.
     */
    public static CallDataManager getInstance() {
        if( instance == null ) {
            instance = new CallDataManager();
            meMap = new HashMap<>();
        }
        return instance;
    }

    public void deleteNote( String fullPath ) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance()).edit();
        editor.remove("note_" + fullPath);
        PrefsUtil.apply(editor);
    }

    public void endBatchData( SharedPreferences.Editor editor ) {
        synchronized( this ) {
            try {
                PrefsUtil.apply(editor);
            } catch (Exception pe)
            {
                pe.printStackTrace();
            }
        }
    }

    public void fileMoved( String oldFullPath, String newFullPath ) {
        //create the new entry
        File newFile = new File( newFullPath );
        File oldFile = new File( oldFullPath );
        RecFileData recordData = getData(oldFullPath, oldFile);
        recordData.filename = newFile.getName();
        recordData.fullPath = newFullPath;
        setData( recordData, newFullPath);
        //copy the note into the new destination
        String note = getNoteText( oldFullPath);
        if( note != null && note.length() > 0 ) {
            saveNote( newFullPath, note);
        }
        //delete old file
        remove( oldFullPath );
    }

    /**
     * Fills name and user_id from the cache when possible, otherwise from a contacts PhoneLookup
     * query on the number. With no phone the record comes back untouched, and any failure is
     * logged and the record returned as it stands.
     */
    public RecFileData getAdditionalContactData(RecFileData recordData) {
        try {
            if( recordData.Phone == null || recordData.Phone.length() == 0 ) {
                return recordData;
            }
            UserData user = meMap.get( recordData.Phone );
            if( user != null ) {
                recordData.name = user.userName;
                recordData.user_id = user.userId;
                return recordData;
            }

            String[] projection = new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID};
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(recordData.Phone));
            Cursor cr = CallRecorderApp.getInstance().getContentResolver().query(uri, projection, null, null, null);
            final Cursor c = cr;
            if (c.moveToFirst()) {
                recordData.name = c.getString(c
                        .getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                recordData.user_id = c.getString(c
                        .getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }
            // Cached even when the cursor was empty; the entry then holds whatever name and id the
            // record already carried.
            UserData globalUser = new UserData();
            globalUser.userName = recordData.name;
            globalUser.userId = recordData.user_id;
            meMap.put( recordData.Phone, globalUser );
            c.close();
        }
            catch (Exception e) {
            Log.e( TAG, "getAdditionalData", e );
        }

        return recordData;
    }

    /**
     * Cache-only variant: an uncached "5551234" yields null, while a record with phone "" comes
     * back unchanged.
     */
    public RecFileData getCacheData( RecFileData recordData ) {
        try {
            if (recordData.Phone == null || recordData.Phone.length() == 0) {
                return recordData;
            }
            UserData user = meMap.get(recordData.Phone);
            if (user != null) {
                recordData.name = user.userName;
                recordData.user_id = user.userId;
                return recordData;
            }
        }  catch ( Exception x ) {
            x.printStackTrace();
        }
        return null;
    }

    /**
     * With no stored record, "" is handed to RecFileData and the timestamp falls back to the
     * file's last-modified value, e.g. 1234 becomes "1234". Path, name, file and note always come
     * from the arguments; null is returned only if something here throws.
     */
    public RecFileData getData( String fullPath, File f ) {
        RecFileData recordData = null;
        try {
            String dataString = PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance()).getString("rec_" + fullPath, "" );
            recordData = new RecFileData(dataString);
            if( recordData.timestamp == null ||  recordData.timestamp.length() == 0 ) {
                recordData.timestamp = "" + f.lastModified();
            }
            recordData.isheader = false;
            recordData.fullPath = fullPath;
            recordData.filename = f.getName();
            recordData.file = f;
            // Looked up under the absolute path, which matches the key saveNote wrote only when
            // fullPath was already absolute.
            recordData.note = getNoteText(f.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordData;
    }

    public String getNoteText( String fullPath ) {
        return PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance()).getString("note_" + fullPath, "");
    }

    public void remove( String fullPath ) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance()).edit();
            editor.remove("rec_" + fullPath);
            editor.remove("note_" + fullPath);
            PrefsUtil.apply(editor);
         }
        catch( Exception x ) {
            x.printStackTrace();
        }
    }

    public void saveNote( String fullPath,  String noteText ) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance()).edit();
        editor.putString("note_" + fullPath, noteText);
        PrefsUtil.apply(editor);
    }

    /**
     * Only stages the record on the caller's editor; nothing is stored until endBatchData applies
     * that editor, and a null record is skipped.
     */
    public  synchronized void setBatchData( RecFileData recordData,  String fullPath, SharedPreferences.Editor editor )  {
        if( recordData == null ) {
            return;
        }
        try {
            String values = recordData.toString();
            editor.putString("rec_" + fullPath, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one record with its own editor; the stored string is recordData.toString(), which
     * getData later feeds back to RecFileData.
     */
    public void  setData( RecFileData recordData,  String fullPath )  {
        synchronized( this ) {
            if (recordData == null) {

                return;
            }

            try {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance()).edit();
                String values = recordData.toString();
                editor.putString("rec_" + fullPath, values);
                PrefsUtil.apply( editor );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Begins a batch; returns null if the editor can't be created, so check the result before
     * passing it to setBatchData.
     */
    public SharedPreferences.Editor startBatchData(  ) {

        synchronized( this ) {
            SharedPreferences.Editor editor = null;
            try {
                editor = PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance()).edit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return editor;
        }
    }

    /**
     * Loading the full record first keeps its other fields when only the duration changes.
     */
    public void updateDuration( String fullPath, String durationString ) {
        RecFileData recData = getData(fullPath, new File(fullPath));
        recData.duration = durationString;
        setData(recData, fullPath);
    }

    public void updateSize( String fullPath, int recordSize ) {
        RecFileData recData = getData(fullPath, new File(fullPath));
        recData.size = recordSize;
        setData(recData, fullPath);
    }

    /**
     * Same read-modify-write as updateDuration, but failures are also reported to Crashlytics.
     */
    public void updateSyncStatus( String fullPath, int syncStatus ) {
        try {
            RecFileData recData = getData( fullPath, new File(fullPath));
            recData.sync_status = syncStatus;
            setData( recData, fullPath );
        } catch( Exception x ) {
            x.printStackTrace();
            Crashlytics.logException( x );
        }
    }
}

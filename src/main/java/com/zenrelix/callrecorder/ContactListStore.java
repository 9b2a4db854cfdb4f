/*
 * Keeps a per-user selected flag (0 or 1) for three tabs, numbered 0, 1 and 2, in three SQLite
 * tables, and keeps a "rec_type" string in the default shared preferences. getInstance must run
 * before saveSelection, clearAll, updateSelection, getRecType or setRecType, because those use the
 * static context it records. isSelected also reaches saveSelection. isSelected and
 * hasUnselectedEntries open the database through CallRecorderApp.getAppContext() instead. The
 * first isSelected lookup for an unknown user seeds rows in all three tables, and updateSelection
 * later rewrites those rows. Exceptions are printed and passed to CrashReporter rather than
 * thrown.
 */
package com.zenrelix.callrecorder;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import lib.common.util.prefs.PrefsUtil;

public class ContactListStore {

    /**
     * Shared instance, created on the first getInstance call without any lock around the creation.
     */
    private static ContactListStore instance;
    /**
     * Null until getInstance runs, then replaced by every later call, so the most recent context
     * passed in is the one used.
     */
    private static Context appContext = null;

    public ContactListStore() {

    }

    /**
     * Returns the same instance on every call but still overwrites appContext each time, even when
     * the instance already exists.
     */
    public static ContactListStore getInstance(final Context context) {
        appContext = context;
        if(instance == null) {
            instance = new ContactListStore();
        }

        return instance;
    }

    /**
     * Always inserts a new row and never updates one; use updateSelection to change a flag that
     * already exists. A tab outside 0..2 writes nothing. A non-numeric id throws
     * NumberFormatException, which is caught and reported, and no row is inserted.
     */
    public synchronized void saveSelection(String userIdStr, int tab, int selected) {
        try {
            int userId = Integer.parseInt(userIdStr);
            // A new DatabaseHelper is built on every call rather than held by the store.
            SQLiteDatabase db = (new DatabaseHelper(appContext)).getDatabase();

            if (tab == 0) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("userid", userId);
                contentValues.put("selected", selected);

                db.insert("all_contact_list", null, contentValues);
            } else if (tab == 1) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("userid", userId);
                contentValues.put("selected", selected);

                db.insert("contact_contact_list", null, contentValues);
            } else if (tab == 2) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("userid", userId);
                contentValues.put("selected", selected);

                db.insert("unknown_contact_list", null, contentValues);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Empties all three tables, so the next isSelected call for any user seeds the default rows
     * again. The delete counts are not used.
     */
    public synchronized void clearAll() {
        try {
            SQLiteDatabase db = (new DatabaseHelper(appContext)).getDatabase();
            int deleted = db.delete("all_contact_list", null, null);
            deleted = db.delete("contact_contact_list", null, null);
            deleted = db.delete("unknown_contact_list", null, null);

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Reads the selected column of the first matching row in the tab's table and returns true only
     * when it is 1. When the user has no row, it seeds defaults and returns them. For example, for
     * a new user "42" and tab 2, it inserts (42,1), (42,1) and (42,0) into the three tables and
     * returns false. For tab 0 or 1 it would return true.
     */
    public boolean isSelected(String userIdStr, int tab) {
        boolean selected = false;
        Cursor cursor = null;
        try {
            int userId = Integer.parseInt(userIdStr);
            SQLiteDatabase db = (new DatabaseHelper(CallRecorderApp.getAppContext())).getDatabase();
            if (tab == 0) {
                cursor = db.rawQuery("SELECT * FROM all_contact_list WHERE userid = " + userId, null);

            } else if (tab == 1) {
                cursor = db.rawQuery("SELECT * FROM contact_contact_list WHERE userid = " + userId, null);
            } else if (tab == 2) {
                cursor = db.rawQuery("SELECT * FROM unknown_contact_list WHERE userid = " + userId, null);
            }

            // When tab is outside 0..2 the cursor is still null here, so this throws; the
            // exception is caught and the method returns false.
            int count = cursor.getCount();
            if(count > 0) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex("selected");
                int state = cursor.getInt(columnIndex);

                if(state == 1) {
                    selected = true;
                }

                // This return sits inside the try, so the finally block still closes the cursor.
                return selected;
            } else {
                // if we don't have an entry for this user
                // write one by default for all 3 tabs
                // as unselected for unknown
                // and selected for all others
                saveSelection(userIdStr, 0, 1);
                saveSelection(userIdStr, 1, 1);
                saveSelection(userIdStr, 2, 0);

            }

            // Reached only after seeding, and it mirrors the seeded defaults: true for tabs 0 and
            // 1, false for tab 2.
            if(tab == 0 || tab == 1) {
                selected = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return selected;
    }

    /**
     * Returns true when any row for this user in the tab's table has selected = 0. Unlike
     * isSelected it seeds nothing, so an unknown user, a bad id, or a tab outside 0..2 all give
     * false.
     */
    public boolean hasUnselectedEntries(String senderId, int tab) {
        boolean hasUnselected = false;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        int count;
        try {
            int userId = Integer.parseInt(senderId);
            db = (new DatabaseHelper(CallRecorderApp.getAppContext())).getDatabase();
            if (tab == 0) {
                cursor = db.rawQuery("SELECT * FROM all_contact_list WHERE userid = " + userId +
                        " AND selected = 0", null);

            } else if (tab == 1) {
                cursor = db.rawQuery("SELECT * FROM contact_contact_list WHERE userid = " + userId +
                        " AND selected = 0", null);
            } else if (tab == 2) {
                cursor = db.rawQuery("SELECT * FROM unknown_contact_list WHERE userid = " + userId +
                        " AND selected = 0", null);
            }

            count = cursor.getCount();
            if(count > 0) {
                hasUnselected = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return hasUnselected;
    }

    /**
     * Returns "999" when no value has been stored.
     */
    public String getRecType() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(appContext);
        return p.getString("rec_type", "999");
    }

    public void setRecType(String type) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("rec_type", type);
        PrefsUtil.apply(editor);
    }

    /**
     * Issues an UPDATE only, so a user with no row in that table is left without one. Call
     * isSelected or saveSelection first to create the row.
     */
    public void updateSelection(String userIdStr, int tab, int selected) {
        try {
            int userId = Integer.parseInt(userIdStr);
            SQLiteDatabase db = (new DatabaseHelper(appContext)).getDatabase();

            if (tab == 0) {
                db.execSQL("UPDATE all_contact_list SET selected = " + selected + " WHERE userid = " + userId);
            } else if (tab == 1) {
                db.execSQL("UPDATE contact_contact_list SET selected = " + selected + " WHERE userid = " + userId);
            } else if (tab == 2) {
                db.execSQL("UPDATE unknown_contact_list SET selected = " + selected + " WHERE userid = " + userId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

}

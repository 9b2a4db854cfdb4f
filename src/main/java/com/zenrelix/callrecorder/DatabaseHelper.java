/*
 * Opens callbox.db at schema version 1, creates four tables the first time the file is made, and
 * hands every caller one process-wide writable database.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Opened lazily by the first helper that asks and then reused for all helpers; nothing here
     * closes it.
     */
    private static SQLiteDatabase sharedDatabase;

    public DatabaseHelper(Context context) {
        super(context, "callbox.db", null, 1);
    }

    /**
     * Synchronized so concurrent first calls open the database only once; later calls ignore the
     * helper passed in.
     */
    public static synchronized SQLiteDatabase getSharedDatabase(DatabaseHelper helper) {
        if (null == sharedDatabase) {
            sharedDatabase = helper.getWritableDatabase();
        }
        return sharedDatabase;
    }

    public SQLiteDatabase getDatabase() {
        return getSharedDatabase(this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // FullPath is the primary key, so a second insert with the same path fails unless a
        // conflict strategy is given.
        db.execSQL("CREATE TABLE callbox (FullPath TEXT PRIMARY KEY,FileName TEXT,Phone TEXT,Type TEXT,Name TEXT,Timestamp TEXT,Duration TEXT,Userid TEXT,Note TEXT,DurationString TEXT,Size INTEGER,Format TEXT,SyncStatus INTEGER )");
        db.execSQL("CREATE TABLE all_contact_list (id INTEGER PRIMARY KEY AUTOINCREMENT,userid INTEGER,selected INTEGER)");
        db.execSQL("CREATE TABLE contact_contact_list (id INTEGER PRIMARY KEY AUTOINCREMENT,userid INTEGER,selected INTEGER)");
        db.execSQL("CREATE TABLE unknown_contact_list (id INTEGER PRIMARY KEY AUTOINCREMENT,userid INTEGER,selected INTEGER)");
    }

    /**
     * Overriding with an empty body replaces the default, which throws on downgrade. A file whose
     * stored version is higher than 1 therefore opens and keeps its schema as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldDbVersion,
                            int currentdVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int currentVersion) {
    }
}

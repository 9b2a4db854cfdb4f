/*
 * Opens callbox.db at version 1, creates the call table and the three contact tables on first
 * open, and hands out one writable database shared by every helper instance.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "callbox.db";

    private static SQLiteDatabase singleDbInstance = null;

    public CallDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The first helper passed in opens the database; later calls return that same handle whichever
     * helper they get.
     */
    public static synchronized SQLiteDatabase getSingleDbInstance( CallDbHelper callDbHelper ) {
        if( singleDbInstance == null ) {
            singleDbInstance = callDbHelper.getWritableDatabase();
        }

        return singleDbInstance;
    }

    public SQLiteDatabase getDbInstance() {
        return getSingleDbInstance( this );
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CallDbData.SQL_CREATE_ENTRIES);
        db.execSQL(CallDbData.SQL_CREATE_ALL_CONTACTS);
        db.execSQL(CallDbData.SQL_CREATE_CONTACTS_CONTACTS);
        db.execSQL(CallDbData.SQL_CREATE_UNKNOWN_CONTACTS);
    }
    /**
     * Empty, so a version change leaves existing tables as they were.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

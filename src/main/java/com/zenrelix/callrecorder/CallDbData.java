/*
 * Holds the SQLite schema as constants: table and column names for the call table and three
 * contact-list tables, plus the CREATE and DROP statements built from them by string
 * concatenation. CallDbHelper runs the four CREATE statements when the database is first made.
 */
package com.zenrelix.callrecorder;

import android.provider.BaseColumns;

/**
 * This class holds helper methods and constants  to help with SQL interaction
 *
 */
public final class CallDbData {

    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private CallDbData() {}

    /**
     * Type fragments start with a space, so "Name" + TEXT_TYPE gives "Name TEXT"; COMMA_SEP
     * carries no space, which SQLite accepts.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";

    /* Inner class that defines the table contents */
    public static class CallboxTable implements BaseColumns {
        public static final String TABLE_NAME = "callbox";
        public static final String COLUMN_FULL_PATH = "FullPath";
        public static final String COLUMN_NAME_FILENAME = "FileName";
        public static final String COLUMN_NAME_PHONE = "Phone";
        public static final String COLUMN_NAME_NAME = "Name";
        public static final String COLUMN_NAME_TIMESTAMP = "Timestamp";
        public static final String COLUMN_NAME_DURATION = "Duration";
        public static final String COLUMN_NAME_USERID = "Userid";
        public static final String COLUMN_NAME_TYPE = "Type";
        public static final String COLUMN_NAME_NOTE = "Note";
        public static final String COLUMN_NAME_DURATION_STRING = "DurationString";
        public static final String COLUMN_NAME_SIZE = "Size";
        public static final String COLUMN_NAME_FORMAT = "Format";
        public static final String COLUMN_NAME_SYNC_STATUS = "SyncStatus";
    }

    /**
     * The three contact tables share one layout: an autoincrement id, a user id and a selected
     * value, the last two stored as INTEGER.
     */
    public static class AllContactsTable implements BaseColumns {
        public static final String TABLE_NAME = "all_contact_list";
        public static final String COLUMN_ID = "id";
        public static final String USER_ID = "userid";
        public static final String USER_SELECTED = "selected";
    }

    public static class ContactsTable implements BaseColumns {
        public static final String TABLE_NAME = "contact_contact_list";
        public static final String COLUMN_ID = "id";
        public static final String USER_ID = "userid";
        public static final String USER_SELECTED = "selected";
    }

    public static class UnknownContactsTable implements BaseColumns {
        public static final String TABLE_NAME = "unknown_contact_list";
        public static final String COLUMN_ID = "id";
        public static final String USER_ID = "userid";
        public static final String USER_SELECTED = "selected";
    }

    /**
     * Builds "CREATE TABLE callbox (FullPath TEXT PRIMARY KEY,FileName TEXT,...,SyncStatus INTEGER
     * )". FullPath as primary key allows one row per path; Size and SyncStatus are INTEGER and
     * every other column is TEXT. BaseColumns._ID is not among the columns.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + CallboxTable.TABLE_NAME + " (" +
                    CallboxTable.COLUMN_FULL_PATH + TEXT_TYPE + " PRIMARY KEY," +
                    CallboxTable.COLUMN_NAME_FILENAME + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_PHONE + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_TYPE + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_TIMESTAMP + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_DURATION + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_USERID + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_NOTE + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_DURATION_STRING + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_SIZE + INT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_FORMAT + TEXT_TYPE + COMMA_SEP +
                    CallboxTable.COLUMN_NAME_SYNC_STATUS + INT_TYPE +
            " )";

    /**
     * The id column spells out its own type, so it gets no TEXT_TYPE or INT_TYPE suffix; the last
     * column has no COMMA_SEP before the closing parenthesis.
     */
    public static final String SQL_CREATE_ALL_CONTACTS =
            "CREATE TABLE " + AllContactsTable.TABLE_NAME + " (" +
                    AllContactsTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    AllContactsTable.USER_ID + INT_TYPE + COMMA_SEP +
                    AllContactsTable.USER_SELECTED + INT_TYPE +
                     ")";

    /**
     * Same layout as the all-contacts table, under its own name.
     */
    public static final String SQL_CREATE_CONTACTS_CONTACTS =
            "CREATE TABLE " + ContactsTable.TABLE_NAME + " (" +
                    ContactsTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    ContactsTable.USER_ID + INT_TYPE + COMMA_SEP +
                    ContactsTable.USER_SELECTED + INT_TYPE +
                     ")";

    public static final String SQL_CREATE_UNKNOWN_CONTACTS =
            "CREATE TABLE " + UnknownContactsTable.TABLE_NAME + " (" +
                    UnknownContactsTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    UnknownContactsTable.USER_ID + INT_TYPE + COMMA_SEP +
                    UnknownContactsTable.USER_SELECTED + INT_TYPE +
                     ")";

    /**
     * Drops only the call table; the three contact tables are left in place by this statement.
     */
    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + CallboxTable.TABLE_NAME;
}

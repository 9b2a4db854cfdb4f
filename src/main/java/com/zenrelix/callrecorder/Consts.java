/*
 * Shared constants for the app: preference keys for two prompt groups, the store link, broadcast
 * or event names, integer message codes for data-change notifications, and codes for cloud
 * options, cloud providers and call types. The values are compared by callers, so changing one
 * breaks any stored or in-flight value that uses the old one.
 */
package com.zenrelix.callrecorder;

public class Consts {
    /**
     * Two parallel key groups, APP_RATER_PREF and UPGRADE_REMINDER_PREF, each with a don't-show
     * flag, a launch count and a first-launch date. The distinct prefixes keep the groups from
     * overwriting each other.
     */
    public static final String DONT_SHOW_AGAIN = "dontshowagain_call_x";
    public static final String LAUNCH_COUNT = "launch_count_call_x";
    public static final String LAUNCH_COUNT_FORCE = "launch_count_callx_force";
    public static final String DATE_FIRST_LAUNCH = "date_firstlaunch_call_x";
    public static final String APP_RATER_PREF = "apprater_call_x";
    public static final String UPGRADE_REMINDER_PREF = "upgrade_reminder_call_x";
    public static final String UPGRADE_REMINDER_DONT_SHOW_AGAIN = "upgrade_reminder_dontshowagain_call_x";
    public static final String UPGRADE_REMINDER_LAUNCH_COUNT = "upgrade_reminder_launch_count_call_x";
    public static final String UPGRADE_REMINDER_DATE_FIRST_LAUNCH = "upgrade_reminder_date_firstlaunch_call_x";


    public static final String MARKET_LINK = "market://details?id=com.zenrelix.callrecorder";

    /**
     * Event names shared between sender and receiver; both sides must read the same field for a
     * message to match.
     */
    public static String PURCHASE_INTENT_NAME = "PURCHASE_INTENT";
    public static String CONTACTS_LOADED_INTENT = "CONTACTS_LOADED_INTENT";
    public static String PLAYER_AD_LOADED = "PLAYER_AD_LOADED";
    public static String AFTER_CALL_AD_LOADED = "AFTER_CALL_AD_LOADED";
    public static String SYNC_INTENT_NAME = "SYNC_INTENT_FILE_CHANGED";
    public static String NATIVE_ADS_LIST_LOADED = "NATIVE_ADS_LIST_LOADED";

    /**
     * Message codes 1 to 11, each distinct, so a handler can switch on them without collisions.
     */
    public static int DATACHANGED_REFRESH_ALL = 1;
    public static int DATACHANGED_FAVORITES_MOVED = 2;
    public static int DATACHANGED_SYNC_STATUS = 3;
    public static int DATACHANGED_FILE_DELETED = 4;
    public static int NOTIFY_REFRESH_GUI = 5;
    public static int NOTIFY_PAYMENT_STATUS_CHANGE = 6;
    public static int DATACHANGED_FROM_SERVICE_REFRESH_ALL = 7;
    public static int NATIVE_ADS_LOADED = 8;
    public static int NATIVE_ADS_LOADING_ERROR = 9;
    public static int PLAYER_AD_LOADED_MSG = 10;
    public static int AFTER_CALL_ADD_IS_LOADED = 11;

    /**
     * MANUAL and FAVORITES share the value 1 and AUTO is 2, so a stored 1 matches either name. The
     * GDRIVE codes repeat the same pattern.
     */
    public static int DROPBOX_OPTION_MANUAL = 1;
    public static int DROPBOX_OPTION_FAVORITES = 1;
    public static int DROPBOX_OPTION_AUTO = 2;

    public static int GDRIVE_OPTION_MANUAL = 1;
    public static int GDRIVE_OPTION_FAVORITES = 1;
    public static int GDRIVE_OPTION_AUTO = 2;

    /**
     * Provider index: 0 selects Dropbox and 1 selects Google Drive.
     */
    public static int CLOUD_PROVIDER_DROPBOX = 0;
    public static int CLOUD_PROVIDER_GDRIVE = 1;

    public static int MCC_INDIA = 404;
    public static int MCC_EGYPT = 602;
    public static int MCC_SERBIA = 220;

    /**
     * Call-type codes 0 to 2, each distinct.
     */
    public static int CALL_TYPE_CALL_RECORDED = 0;
    public static int CALL_TYPE_RECORDING_DISABLED = 1;
    public static int CALL_TYPE_MISSED_CALL = 2;
}

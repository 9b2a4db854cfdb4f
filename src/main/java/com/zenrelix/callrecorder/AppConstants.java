package com.zenrelix.callrecorder;

/**
 * Fields are static but not final, so they are not compile-time constants and cannot serve as
 * switch case labels.
 */
public class AppConstants {
    public static int notFoundCode = 404;
    public static int syncErrorCode = 602;

    public static String syncFileChangedAction = "SYNC_INTENT_FILE_CHANGED";
    /**
     * Both settings fragments register their purchase receivers for this action.
     */
    public static String purchaseIntentAction = "PURCHASE_INTENT";
    public static String contactsLoadedAction = "CONTACTS_LOADED_INTENT";
    public static String nativeAdsLoadedAction = "NATIVE_ADS_LIST_LOADED";
    public static String playerAdLoadedAction = "PLAYER_AD_LOADED";

    public static int modeTwo = 2;
    public static int modeOne = 1;

    /**
     * Stored under PREF_GDRIVE_OPTION_TYPE.
     */
    public static int syncOptionFavorites = 1;
    public static int syncOptionAll = 2;

    /**
     * Stored through AppPreferences.setCloudProviderId.
     */
    public static int providerNone = 0;
    public static int providerGdrive = 1;
    /**
     * The Dropbox screen treats providerNone as Dropbox being the provider, so both are 0.
     */
    public static int providerDropbox = 0;

    /**
     * Stored under PREF_DROPBOX_OPTION_TYPE.
     */
    public static int dropboxSyncFavorites = 1;
    public static int dropboxSyncAll = 2;

    /**
     * Actions reported by the long-press bar; Constants.ACTION_* carry the same values.
     */
    public static int actionMoved = 2;
    public static int actionUploaded = 3;
    public static int actionDeleted = 4;

    /**
     * Message codes the broadcast receivers hand to their handlers. They differ from the
     * sync_status codes (1 to 4, 7) that are passed through as they are.
     */
    public static int MSG_PAYMENT_STATUS_CHANGED = 6;
    public static int MSG_AD_STATUS_PRIMARY = 8;
    public static int MSG_AD_STATUS_SECONDARY = 9;
    public static int MSG_PLAYER_AD_LOADED = 10;
    public static int MSG_AD_STATUS_TERTIARY = 12;
    public static int MSG_MIGRATION_FINISHED = 13;

    public static int codeTwo = 2;
    public static int codeThree = 3;
    public static int codeFour = 4;
    public static int codeSix = 6;
    public static int codeSeven = 7;
    public static int codeEight = 8;
    public static int codeNine = 9;
    public static int codeTen = 10;
    public static int codeEleven = 11;
    public static int codeTwelve = 12;
}

package com.zenrelix.callrecorder;

/**
 * Intent actions and message codes of the main screen and its broadcast receivers. The values
 * are those of AppConstants and Consts that the senders use.
 */
public class Constants {
    public static String ACTION_PENDING_TASK = AppConstants.syncFileChangedAction;
    public static String ACTION_REFRESH_LIST = AppConstants.purchaseIntentAction;
    public static String ACTION_ADS_LOADED = AppConstants.nativeAdsLoadedAction;
    public static String STATUS_ACTION = AppConstants.purchaseIntentAction;

    public static int MSG_PAYMENT_STATUS_CHANGED = AppConstants.MSG_PAYMENT_STATUS_CHANGED;
    public static int MSG_AD_STATUS_ONE = AppConstants.MSG_AD_STATUS_PRIMARY;
    public static int MSG_AD_STATUS_TWO = AppConstants.MSG_AD_STATUS_SECONDARY;
    public static int MSG_AD_STATUS_THREE = AppConstants.MSG_AD_STATUS_TERTIARY;
    public static int MSG_PLAYER_AD_LOADED = AppConstants.MSG_PLAYER_AD_LOADED;

    public static int STATUS_PREMIUM_UPGRADED = AppConstants.MSG_PAYMENT_STATUS_CHANGED;
    public static int STATUS_NATIVE_ADS_LOADED = AppConstants.MSG_AD_STATUS_PRIMARY;
    public static int STATUS_ADS_REFRESHED = AppConstants.MSG_AD_STATUS_SECONDARY;
    public static int STATUS_MIGRATION_FINISHED = AppConstants.MSG_MIGRATION_FINISHED;
    public static int REFRESH_TYPE_SERVICE = Consts.DATACHANGED_FROM_SERVICE_REFRESH_ALL;

    public static int ACTION_DELETE = AppConstants.actionDeleted;
    public static int ACTION_MOVE = AppConstants.actionMoved;
    public static int ACTION_FAVORITE = AppConstants.actionMoved;

    public static int CALL_TYPE_RECORDED = Consts.CALL_TYPE_CALL_RECORDED;
    public static int CALL_TYPE_REC_DISABLED = Consts.CALL_TYPE_RECORDING_DISABLED;
    public static int CALL_TYPE_MISSED = Consts.CALL_TYPE_MISSED_CALL;
}

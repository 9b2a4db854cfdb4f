package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;

/**
 * The app's settings, one member per stored value, kept in the default SharedPreferences under
 * the key names of {@link Preferences}. Other files read some of the same keys directly.
 */
public class AppPreferences {
    private static final int MAX_UPLOAD_RETRIES = 5;
    private static AppPreferences instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public static synchronized AppPreferences getInstanceWithContext(Context context) {
        if (instance == null || instance.prefs != PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null ? context.getApplicationContext() : context)) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public static AppPreferences getInstance(Context context) {
        return getInstanceWithContext(context);
    }

    public static AppPreferences getInstance() {
        return getInstanceWithContext(CallRecorderApp.getAppContext());
    }

    private boolean bool(String key, boolean def) { return prefs.getBoolean(key, def); }
    private int integer(String key, int def) { return prefs.getInt(key, def); }
    private String string(String key, String def) { return prefs.getString(key, def); }
    private void put(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    private void put(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    private void put(String key, long value) { prefs.edit().putLong(key, value).apply(); }
    private void put(String key, String value) { prefs.edit().putString(key, value).apply(); }

    // First start and conversions
    public boolean isFirstTime() { return bool(Preferences.PREF_IS_FIRST_TIME, true); }
    public void setFirstTime(boolean value) { put(Preferences.PREF_IS_FIRST_TIME, value); }
    public boolean isAfterCallSettingsImported() { return bool(Preferences.PREF_AFTER_CALL_SETTINGS_IMPORTED, false); }
    public void setAfterCallSettingsImported(boolean value) { put(Preferences.PREF_AFTER_CALL_SETTINGS_IMPORTED, value); }
    public boolean isSettingsConverted() { return bool(Preferences.SETTINGS_CONVERTED, false); }
    public void setSettingsConverted(boolean value) { put(Preferences.SETTINGS_CONVERTED, value); }
    public boolean isMainListConverted() { return bool(Preferences.PREF_MAIN_LIST_CONVERTED, false); }
    public void setMainListConverted(boolean value) { put(Preferences.PREF_MAIN_LIST_CONVERTED, value); }
    public boolean isFavoritesListConverted() { return bool(Preferences.PREF_FAVORITES_LIST_CONVERTED, false); }
    public void setFavoritesListConverted(boolean value) { put(Preferences.PREF_FAVORITES_LIST_CONVERTED, value); }
    public boolean isContactsConverted() { return bool(Preferences.PREF_CONTACTS_CONVERTED, false); }
    public void setContactsConverted(boolean value) { put(Preferences.PREF_CONTACTS_CONVERTED, value); }
    public boolean isContactsCreated() { return bool(Preferences.PREF_CONTACTS_CREATED, false); }
    public void setContactsCreated(boolean value) { put(Preferences.PREF_CONTACTS_CREATED, value); }
    public boolean isContactsCreationStarted() { return bool(Preferences.PREF_CONTACTS_CREATION_STARTED, false); }
    public void setContactsCreationStarted(boolean value) { put(Preferences.PREF_CONTACTS_CREATION_STARTED, value); }
    public void setLastContactId(int value) { put(Preferences.PREF_LAST_CONTACT_ID, value); }
    public boolean isUpgradeMoveFile() { return bool("PREF_UPGRADE_MOVE_FILE", false); }
    public void setUpgradeMoveFile(boolean value) { put("PREF_UPGRADE_MOVE_FILE", value); }
    public boolean isTermsAccepted() { return bool(Preferences.PREF_TERMS_ACCEPTED, false); }
    public void setTermsAccepted(boolean value) { put(Preferences.PREF_TERMS_ACCEPTED, value); }
    public void setAppUsedTime(int seconds) { put(Preferences.APP_USED_TIME, seconds); }
    public int getScreenSize() { return integer(Preferences.SCREEN_SIZE, 0); }
    public void setScreenSize(int value) { put(Preferences.SCREEN_SIZE, value); }
    public boolean isChangingLocale() { return bool(Preferences.CHANGING_LOCALE, false); }
    public void setChangingLocale(boolean value) { put(Preferences.CHANGING_LOCALE, value); }
    public int getCurrentLanguage() { return integer(Preferences.CURRENT_LANGUAGE, 1); }
    public void setCurrentLanguage(int value) { put(Preferences.CURRENT_LANGUAGE, value); }
    public boolean isGdprHandled() { return bool("PREF_GDPR_HANDLED", false); }
    public void setGdprHandled(boolean value) { put("PREF_GDPR_HANDLED", value); }
    public void setGdprShouldCheck(boolean value) { put("PREF_GDPR_SHOULD_CHECK", value); }
    public void setOverlayPermissionCounter(int value) { put("PREF_OVERLAY_PERMISSION_COUNTER", value); }
    public boolean isShowPrivateCallsInfo() { return bool("PREF_SHOW_PRIVATE_CALLS_INFO", true); }
    public void disablePrivateCallsInfo() { put("PREF_SHOW_PRIVATE_CALLS_INFO", false); }
    public int getWizardType() { return integer("PREF_WIZARD_TYPE", 0); }
    public void setWizardType(int value) { put("PREF_WIZARD_TYPE", value); }

    // Storage: <base>/callx with the allcalls and favorites folders in it
    public String getRootLocation() {
        return string(Preferences.PREF_ROOT_LOCATION, Environment.getExternalStorageDirectory().getPath() + "/callx");
    }
    public String getDefaultLocation() { return string(Preferences.PREF_DEFAULT_LOCATION, getRootLocation() + "/allcalls"); }
    public String getFavoritesLocation() { return string(Preferences.PREF_FAVORITES_LOCATION, getRootLocation() + "/favorites"); }
    public void setStorageLocation(String basePath, int sdCardIndex) {
        String root = basePath + "/callx";
        prefs.edit().putInt(Preferences.SELECTED_SD_CARD, sdCardIndex)
                .putString(Preferences.PREF_ROOT_LOCATION, root)
                .putString(Preferences.PREF_DEFAULT_LOCATION, root + "/allcalls")
                .putString(Preferences.PREF_FAVORITES_LOCATION, root + "/favorites").apply();
    }
    /** The app-specific folder used from API 29 on, where shared storage is scoped. */
    public String getScopedRootLocation() {
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        return base.getPath() + "/callx";
    }
    public String getDefaultLocationFallback() { return getScopedRootLocation() + "/allcalls"; }
    public String getFavoritesLocationFallback() { return getScopedRootLocation() + "/favorites"; }
    public boolean getAllowExternalStorage() { return bool(Preferences.PREF_ALLOW_EXTERNAL_STORAGE, false); }
    public String getFileNoDataRecorded() { return string("PREF_FILE_NO_DATA_RECORDED", null); }
    public void setFileNoDataRecorded(String value) { put("PREF_FILE_NO_DATA_RECORDED", value); }
    public int getNewRecordingsCount() { return integer(Preferences.NEW_RECORDINGS_COUNT, 0); }
    public void setNewRecordingsCount(int value) { put(Preferences.NEW_RECORDINGS_COUNT, value); }

    // Recording
    public boolean isRecordCalls() { return bool(Preferences.PREF_RECORD_CALLS, true); }
    public void setRecordCalls(boolean value) { put(Preferences.PREF_RECORD_CALLS, value); }
    public int getAudioFormat() { return integer(Preferences.PREF_AUDIO_FORMAT, 0); }
    public void setAudioFormat(int value) { put(Preferences.PREF_AUDIO_FORMAT, value); }
    public int getQualityLevel() { return integer(Preferences.PREF_QUALITY_LEVEL, 999); }
    public void setQualityLevel(int value) { put(Preferences.PREF_QUALITY_LEVEL, value); }
    public int getAudioChannels() { return integer(Preferences.AUDIO_CHANNELS, android.media.AudioFormat.CHANNEL_IN_MONO); }
    public void setAudioChannels(int value) { put(Preferences.AUDIO_CHANNELS, value); }
    public int getAudioEncodingBitRate() { return integer(Preferences.AUDIO_ENCODING_BIT_RATE, android.media.AudioFormat.ENCODING_PCM_16BIT); }
    public void setAudioEncodingBitRate(int value) { put(Preferences.AUDIO_ENCODING_BIT_RATE, value); }
    public boolean isGainEnabled() { return bool(Preferences.USE_AUDIO_GAIN, false); }
    public void setGainEnabled(boolean value) { put(Preferences.USE_AUDIO_GAIN, value); }
    public int getGainLevel() { return integer(Preferences.AUDIO_GAIN_LEVEL, getDefaultAudioGainLevel()); }
    public void setGainLevel(int value) { put(Preferences.AUDIO_GAIN_LEVEL, value); }
    public int getDefaultAudioGainLevel() { return integer("DEFAULT_AUDIO_GAIN_LEVEL", 0); }
    public void setDefaultAudioGainLevel(int value) { put("DEFAULT_AUDIO_GAIN_LEVEL", value); }
    public boolean isFxEnabled() { return bool(Preferences.USE_SOUND_FX, true); }
    public void setFxEnabled(boolean value) { put(Preferences.USE_SOUND_FX, value); }
    public boolean isHotkeyEnabled() { return bool("USE_HOTKEY", false); }
    public void setHotkeyEnabled(boolean value) { put("USE_HOTKEY", value); }
    public boolean isSwitchedToMic() { return bool(Preferences.PREF_SWITCHED_TO_MIC, false); }
    public void setSwitchedToMic(boolean value) { put(Preferences.PREF_SWITCHED_TO_MIC, value); }
    public boolean isRecordingWidget() { return bool("PREF_RECORDING_WIDGET", true); }
    public int getWidgetX() { return integer("PREF_WIDGET_X", 0); }
    public void setWidgetX(int value) { put("PREF_WIDGET_X", value); }
    public int getWidgetY() { return integer("PREF_WIDGET_Y", 0); }
    public void setWidgetY(int value) { put("PREF_WIDGET_Y", value); }

    // Notifications
    public boolean isNotifyBarIcon() { return bool(Preferences.PREF_NOTIFY_BAR_ICON, true); }
    public boolean isNotifyBarIconAfterCall() { return bool(Preferences.PREF_NOTIFY_BAR_ICON_AFTER_CALL, true); }
    public void setNotifyBarIconAfterCall(boolean value) { put(Preferences.PREF_NOTIFY_BAR_ICON_AFTER_CALL, value); }
    public boolean isNotifyAfterCall() { return bool(Preferences.PREF_NOTIFY_AFTER_CALL, true); }

    // Player
    public boolean isPlaybackSpeaker() { return bool(Preferences.PREF_PLAYBACK_SPEAKER, true); }
    public void setPlaybackSpeaker(boolean value) { put(Preferences.PREF_PLAYBACK_SPEAKER, value); }
    public int getPlaybackVolumeLevel() { return integer(Preferences.PREF_PLAYBACK_VOLUME_LEVEL, 50); }
    public void setPlaybackVolumeLevel(int value) { put(Preferences.PREF_PLAYBACK_VOLUME_LEVEL, value); }
    public int getPlaybackVolumeLevelEar() { return integer(Preferences.PREF_PLAYBACK_VOLUME_LEVEL_EAR, 50); }
    public void setPlaybackVolumeLevelEar(int value) { put(Preferences.PREF_PLAYBACK_VOLUME_LEVEL_EAR, value); }
    public String getSuggestedContactsJson() { return string("PREF_SUGGESTED_CONTACTS", null); }
    public void setSuggestedContactsJson(String value) { put("PREF_SUGGESTED_CONTACTS", value); }

    // PIN lock
    public boolean isLockWithFingerprint() { return bool(Preferences.LOCK_WITH_FINGERPRINT, false); }
    public void setLockWithFingerprint(boolean value) { put(Preferences.LOCK_WITH_FINGERPRINT, value); }

    // Cloud
    public int getCloudProviderId() { return integer(Preferences.PREF_CLOUD_PROVIDER_ID, AppConstants.providerNone); }
    public void setCloudProviderId(int value) { put(Preferences.PREF_CLOUD_PROVIDER_ID, value); }
    public boolean isDropboxLinked() { return bool(Preferences.PREF_DROPBOX_LINKED, false); }
    public void setDropboxLinked(boolean value) { put(Preferences.PREF_DROPBOX_LINKED, value); }
    public String getDropboxAccessToken() { return string(Preferences.DROPBOX_ACCESS_TOKEN, null); }
    public void setDropboxAccessToken(String value) { put(Preferences.DROPBOX_ACCESS_TOKEN, value); }
    public boolean isDropboxTokenConverted() { return bool(Preferences.DROPBOX_TOKEN_COVERTED, false); }
    public void setDropboxTokenConverted(boolean value) { put(Preferences.DROPBOX_TOKEN_COVERTED, value); }
    public boolean isDropboxTokenError() { return bool(Preferences.DROPBOX_TOKEN_ERROR, false); }
    public void setDropboxTokenError(boolean value) { put(Preferences.DROPBOX_TOKEN_ERROR, value); }
    public boolean isWifiOnlyDropbox() { return bool("PREF_WIFI_ONLY_DROPBOX", false); }
    public void setWifiOnlyDropbox(boolean value) { put("PREF_WIFI_ONLY_DROPBOX", value); }
    public boolean isGdriveLinked() { return bool(Preferences.PREF_GDRIVE_LINKED, false); }
    public void setGdriveLinked(boolean value) { put(Preferences.PREF_GDRIVE_LINKED, value); }
    public boolean isWifiOnlyGdrive() { return bool("PREF_WIFI_ONLY_GDRIVE", false); }
    public void setWifiOnlyGdrive(boolean value) { put("PREF_WIFI_ONLY_GDRIVE", value); }
    public boolean isGdriveRestApiFirstTime() { return bool("PREF_GDRIVE_REST_API_FIRST_TIME", true); }
    public void disableGdriveRestApiFirstTime() { put("PREF_GDRIVE_REST_API_FIRST_TIME", false); }
    public String getGdriveSessionUri() { return string("PREF_GDRIVE_SESSION_URI", null); }
    public void setGdriveSessionUri(String value) { put("PREF_GDRIVE_SESSION_URI", value); }
    public String getGdriveSessionData() { return string("PREF_GDRIVE_SESSION_DATA", null); }
    public void setGdriveSessionData(String value) { put("PREF_GDRIVE_SESSION_DATA", value); }
    /** Server addresses of the cloud calls; the defaults are the providers' own, the start example and tests set a local server. */
    public String getDropboxApiUrl() { return string("PREF_DROPBOX_API_URL", "https://api.dropboxapi.com"); }
    public void setDropboxApiUrl(String value) { put("PREF_DROPBOX_API_URL", value); }
    public String getDropboxContentUrl() { return string("PREF_DROPBOX_CONTENT_URL", "https://content.dropboxapi.com"); }
    public void setDropboxContentUrl(String value) { put("PREF_DROPBOX_CONTENT_URL", value); }
    public String getGdriveRootUrl() { return string("PREF_GDRIVE_ROOT_URL", "https://www.googleapis.com/"); }
    public void setGdriveRootUrl(String value) { put("PREF_GDRIVE_ROOT_URL", value); }
    public String getGdriveUploadUrl() { return string("PREF_GDRIVE_UPLOAD_URL", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable"); }
    public void setGdriveUploadUrl(String value) { put("PREF_GDRIVE_UPLOAD_URL", value); }
    /** Address of the remote ad switches file (SettingsFetchTask); the default is the code's own. */
    public String getAdSwitchesUrl() { return string("PREF_AD_SWITCHES_URL", "https://static.example/callxad2.txt"); }
    public void setAdSwitchesUrl(String value) { put("PREF_AD_SWITCHES_URL", value); }

    /** 0 resets the upload attempt count, 1 counts one more; false once the count passes the limit. */
    public boolean incrementDropboxUploadCount(int step, Context context) {
        return incrementCount(Preferences.DROPBOX_UPLOAD_COUNT, step);
    }
    public boolean incrementGdriveUploadCount(int step) {
        return incrementCount(Preferences.GDRIVE_UPLOAD_COUNT, step);
    }
    private boolean incrementCount(String key, int step) {
        int count = step == 0 ? 0 : integer(key, 0) + step;
        put(key, count);
        return count <= MAX_UPLOAD_RETRIES;
    }

    // Premium and ads
    public boolean isPremium() { return bool(Preferences.PREF_IS_PREMIUM, false); }
    public void setPremium(boolean value) { put(Preferences.PREF_IS_PREMIUM, value); }
    public boolean isSemiPremium() { return bool(Preferences.PREF_IS_SEMIPREMIUM, false); }
    public boolean hasPremiumOrSemiPremium() { return isPremium() || isSemiPremium(); }
    /** Semi-premium goes with a SIM from one of the countries Consts names. */
    public void checkSemiPremiumByMcc() {
        boolean semi = false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        if (operator != null && operator.length() >= 3) {
            try {
                int mcc = Integer.parseInt(operator.substring(0, 3));
                semi = mcc == Consts.MCC_INDIA || mcc == Consts.MCC_EGYPT || mcc == Consts.MCC_SERBIA;
            } catch (NumberFormatException e) {
                semi = false;
            }
        }
        put(Preferences.PREF_IS_SEMIPREMIUM, semi);
    }
    public int getUseListAd() { return integer(Preferences.PREF_USE_LIST_AD, 1); }
    public void setUseListAd(int value) { put(Preferences.PREF_USE_LIST_AD, value); }
    public int getUsePlayerAd() { return integer(Preferences.PREF_USE_PLAYER_AD, 1); }
    public void setUsePlayerAd(int value) { put(Preferences.PREF_USE_PLAYER_AD, value); }
    public int getUseBannerAd() { return integer(Preferences.PREF_USE_BANNER_AD, 1); }
    public void setUseBannerAd(int value) { put(Preferences.PREF_USE_BANNER_AD, value); }
    public int getUseExitDialog() { return integer(Preferences.PREF_USE_EXIT_DIALOG, 1); }
    public void setUseExitDialog(int value) { put(Preferences.PREF_USE_EXIT_DIALOG, value); }
    public void setInterstitialCloseDetail(int value) { put(Preferences.PREF_INTERSTITIAL_CLOSE_DETAIL, value); }
    public void setInterstitialCloseSettings(int value) { put(Preferences.PREF_INTERSTITIAL_CLOSE_SETTINGS, value); }
    public void setInterstitialCloseLpMenu(int value) { put(Preferences.PREF_INTERSTITIAL_CLOSE_LP_MENU, value); }
    public boolean isMainListAds() { return bool("PREF_MAIN_LIST_ADS", true); }
    public void setMainListAds(boolean value) { put("PREF_MAIN_LIST_ADS", value); }
    public boolean isPermissionsWarning9() { return bool("PREF_PERMISSIONS_WARNING_9", true); }
    public void setPermissionsWarning9(boolean value) { put("PREF_PERMISSIONS_WARNING_9", value); }
    public boolean isPermissionsWarning10() { return bool("PREF_PERMISSIONS_WARNING_10", true); }
    public void setPermissionsWarning10(boolean value) { put("PREF_PERMISSIONS_WARNING_10", value); }
    public long getShowOverlayFirebase() { return prefs.getLong("PREF_SHOW_OVERLAY_FIREBASE", 0); }
    public void setShowOverlayFirebase(long value) { put("PREF_SHOW_OVERLAY_FIREBASE", value); }
}

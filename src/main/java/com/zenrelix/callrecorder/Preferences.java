/*
 * Names the SharedPreferences keys used across the app, grouped loosely by area: first-run flags,
 * recording and storage options, notifications, playback, Dropbox and Google Drive sync, ads,
 * localisation and one-time conversion markers. Storage depends only on the string values.
 * Renaming a constant is harmless, but changing a value leaves settings saved under the old key
 * unreachable. Most values repeat their constant name; the few that do not are noted below.
 */
package com.zenrelix.callrecorder;

import android.content.SharedPreferences;

public class Preferences {
	/**
	 * Only the key is fixed here; the type of the stored value is set by whatever code reads and
	 * writes it.
	 */
	public static final String PREF_IS_FIRST_TIME = "PREF_IS_FIRST_TIME";
	public static final String PREF_KITKAT_WARNING = "PREF_KITKAT_WARNING";
	public static final String PREF_CALLDORADO_FIRST_START = "PREF_CALLDORADO_FIRST_START";
    public static final String PREF_CALLDORADO_SETTINGS_IMPORTED = "PREF_CALLDORADO_SETTINGS_IMPORTED";
    public static final String PREF_AFTER_CALL_DISABLED = "PREF_AFTER_CALL_DISABLED";
    public static final String PREF_AFTER_CALL_SETTINGS_IMPORTED = "PREF_AFTER_CALL_SETTINGS_IMPORTED";
	public static final String PREF_ALLOW_EXTERNAL_STORAGE = "PREF_ALLOW_EXTERNAL_STORAGE";

	public static final String PREF_SWITCHED_TO_MIC = "PREF_SWITCHED_TO_MIC";

	/**
	 * The class does not say which preferences file a key lives in; the code using the key chooses
	 * that.
	 */
	public static final String APP_USED_TIME = "APP_USED_TIME";
	public static final String SCREEN_SIZE = "SCREEN_SIZE";
	public static final String LAST_PHONE_NUMBER = "LAST_PHONE_NUMBER";
	public static final String LAST_CALL_TYPE = "LAST_CALL_TYPE";
	public static final String LAST_CALL_STAMP = "LAST_CALL_STAMP";

	/**
	 * Recording quality, storage location and file-limit options.
	 */
	public static final String PREF_QUALITY_LEVEL = "PREF_QUALITY_LEVEL";
	public static final String PREF_DEFAULT_LOCATION = "PREF_DEFAULT_LOCATION";
	public static final String PREF_CARD_LOCATION = "PREF_CARD_LOCATION";
	public static final String PREF_ROOT_LOCATION = "PREF_ROOT_LOCATION";
	public static final String PREF_FAVORITES_LOCATION = "PREF_FAVORITES_LOCATION";
	/**
	 * The name and the key differ: this setting is stored as "PREF_SELECT_SD_CARD", so search for
	 * that string when tracing saved data.
	 */
	public static final String SELECTED_SD_CARD = "PREF_SELECT_SD_CARD";
	public static final String FILE_NUMBER_LIMIT_OPTION = "FILE_NUMBER_LIMIT_OPTION";
	public static final String FILE_DATE_LIMIT_OPTION = "FILE_DATE_LIMIT_OPTION";
	public static final String USE_MEMORY_LIMIT = "USE_MEMORY_LIMIT";
	public static final String FILE_SIZE_LIMIT_OPTION = "FILE_SIZE_LIMIT_OPTION";
	public static final String MEMORY_LIMIT_TYPE = "MEMORY_LIMIT_TYPE" ;
	public static final String USE_AUDIO_GAIN = "USE_AUDIO_GAIN";
	public static final String AUDIO_GAIN_LEVEL = "AUDIO_GAIN_LEVEL" ;
	public static final String USE_SOUND_FX = "USE_SOUND_FX" ;
	public static final String PREF_RECORD_CALLS = "PREF_RECORD_CALLS";
	/**
	 * PhoneListener reads this key through the literal "PREF_SHAKE_TO_RECORD" from the default
	 * preferences, with false as the default, so the two strings must stay identical.
	 */
	public static final String PREF_SHAKE_TO_RECORD = "PREF_SHAKE_TO_RECORD";
	public static final String PREF_SHAKE_SENSITIVITY = "PREF_SHAKE_SENSITIVITY";
    public static final String PREF_NOTIFY_BAR_ICON = "PREF_NOTIFY_BAR_ICON";
    public static final String PREF_NOTIFY_BAR_ICON_AFTER_CALL = "PREF_NOTIFY_BAR_ICON_AFTER_CALL";
    public static final String PREF_NOTIFY_AFTER_CALL = "PREF_NOTIFY_AFTER_CALL";
	public static final String PREF_NOTIFY_SOUND = "PREF_NOTIFY_SOUND";
	public static final String PREF_NOTIFY_SOUND_TYPE = "PREF_NOTIFY_SOUND_TYPE";
	public static final String PREF_NOTIFY_SOUND_VOLUME = "PREF_NOTIFY_SOUND_VOLUME";
	public static final String PREF_PLAYBACK_SPEAKER = "PREF_PLAYBACK_SPEAKER";
	public static final String PREF_PLAYBACK_VOLUME_LEVEL = "PREF_PLAYBACK_VOLUME_LEVEL" ;
	public static final String PREF_PLAYBACK_VOLUME_LEVEL_EAR = "PREF_PLAYBACK_VOLUME_LEVEL_EAR";

	public static final String DROPBOX_ACCESS_TOKEN = "DROPBOX_ACCESS_TOKEN" ;
    public static final String PREF_DROPBOX_OPTION_TYPE = "PREF_DROPBOX_OPTION_TYPE";
    /**
     * Stored without the PREF_ prefix, as "IS_DROPBOX_CONNECTED".
     */
    public static final String PREF_IS_DROPBOX_CONNECTED = "IS_DROPBOX_CONNECTED";
	public static final String PREF_DROPBOX_LINKED = "PREF_DROPBOX_LINKED";
	public static final String PREF_DROPBOX_LEAVE_COPY = "PREF_DROPBOX_LEAVE_COPY";
	public static final String PREF_DROPBOX_AUTO_SYNC = "PREF_DROPBOX_AUTO_SYNC";
	public static final String PREF_DROPBOX_MANUAL_SYNC = "PREF_DROPBOX_MANUAL_SYNC";

	public static final String DROPBOX_TOKEN_COVERTED = "DROPBOX_TOKEN_COVERTED" ;
	public static final String DROPBOX_TOKEN_ERROR = "DROPBOX_TOKEN_ERROR" ;
    public static final String PREF_CLOUD_PROVIDER_ID = "PREF_CLOUD_PROVIDER_ID";
	public static final String PREF_TERMS_ACCEPTED = "PREF_TERMS_ACCEPTED";
	public static final String PREF_SPEED_VALUE = "PREF_SPEED_VALUE";
	public static final String PREF_SET_SPEED = "PREF_SET_SPEED";
	public static final String AUDIO_ENCODING_BIT_RATE = "AUDIO_ENCODING_BIT_RATE";
	public static final String AUDIO_CHANNELS = "AUDIO_CHANNELS";
	public static final String PREF_AUDIO_FORMAT = "PREF_AUDIO_FORMAT";
	public static final String PREF_AUDIO_SOURCE = "PREF_AUDIO_SOURCE";

	// ADs
	public static final String PREF_IS_PREMIUM = "PREF_IS_PREMIUM";
	/**
	 * Ad-related switches; PREF_IS_PREMIUM just above belongs to the same group.
	 */
	public static final String PREF_IS_SEMIPREMIUM = "PREF_IS_SEMIPREMIUM";
	public static final String PREF_USE_ADIN_CUBE = "PREF_USE_ADIN_CUBE";
	public static final String PREF_USE_PLAYER_AD = "PREF_USE_PLAYER_AD";
	public static final String PREF_USE_LIST_AD = "PREF_USE_LIST_AD";
	public static final String PREF_USE_CD = "PREF_USE_CD";
	public static final String PREF_CD_FORCIBLY_DISABLED = "PREF_CD_FORCIBLY_DISABLED";
  public static final String PREF_CD_DISABLED_COUNTRIES = "PREF_CD_DISABLED_COUNTRIES";
	public static final String PREF_USE_BANNER_AD = "PREF_USE_BANNER_AD";
	public static final String PREF_INTERSTITIAL_CLOSE_DETAIL = "PREF_INTERSTITIAL_CLOSE_DETAIL";
	public static final String PREF_INTERSTITIAL_CLOSE_SETTINGS = "PREF_INTERSTITIAL_CLOSE_SETTINGS";
	public static final String PREF_INTERSTITIAL_CLOSE_LP_MENU = "PREF_INTERSTITIAL_CLOSE_LP_MENU";
	public static final String PREF_USE_EXIT_DIALOG = "PREF_USE_EXIT_DIALOG";

	// Sync
	public static final String NEW_RECORDINGS_COUNT = "NEW_RECORDINGS_COUNT";

	// GDrive integration
	public static final String PREF_CALL_RECORDER_FOLDER_DRIVE_ID= "PREF_CALL_U_FOLDER_DRIVE_ID";
	/**
	 * The Drive folder-id constant declared just above is stored as "PREF_CALL_U_FOLDER_DRIVE_ID",
	 * not under its own name; this one and the two after it match their names.
	 */
	public static final String PREF_CALL_X_FOLDER_DRIVE_ID = "PREF_CALL_X_FOLDER_DRIVE_ID";
	public static final String PREF_FAVORITES_FOLDER_DRIVE_ID = "PREF_FAVORITES_FOLDER_DRIVE_ID";
	public static final String PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID = "PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID";

	public static final String PREF_GDRIVE_OPTION_TYPE = "PREF_GDRIVE_OPTION_TYPE";
	public static final String PREF_GDRIVE_MANUAL_SYNC = "PREF_GDRIVE_MANUAL_SYNC";
	public static final String PREF_GDRIVE_AUTO_SYNC = "PREF_GDRIVE_AUTO_SYNC";
	public static final String PREF_GDRIVE_LINKED = "PREF_GDRIVE_LINKED";

	/**
	 * Stored without the PREF_ prefix, as "IS_GDRIVE_CONNECTED", like the Dropbox key.
	 */
	public static final String PREF_IS_GDRIVE_CONNECTED = "IS_GDRIVE_CONNECTED";

	public static final String PREF_LAST_CONTACT_ID = "PREF_LAST_CONTACT_ID";

	public static final String PREF_CONTACTS_CREATED = "PREF_CONTACTS_CREATED";
	public static final String PREF_CONTACTS_CREATION_STARTED = "PREF_CONTACTS_CREATION_STARTED";

	// Localisation
	public static final String CURRENT_LANGUAGE = "CURRENT_LANGUAGE";
	public static final String CHANGING_LOCALE = "CHANGING_LOCALE";

	// Converters
	public static final String PREF_FAVORITES_LIST_CONVERTED ="PREF_FAVORITES_LIST_CONVERTED";
	/**
	 * Conversion markers and upload counters share this group; as with every key here, their
	 * values must not change once data has been saved under them.
	 */
	public static final String PREF_MAIN_LIST_CONVERTED ="PREF_MAIN_LIST_CONVERTED";
	public static final String DROPBOX_UPLOAD_COUNT ="DROPBOX_UPLOAD_COUNT";
    public static final String GDRIVE_UPLOAD_COUNT = "GDRIVE_UPLOAD_COUNT";
    public static final String PREF_CONTACTS_CONVERTED = "PREF_CONTACTS_CONVERTED";
	public static final String SETTINGS_CONVERTED = "SETTINGS_CONVERTED";

	// Other static fields
	public static final String appKey    = "YOUR_DROPBOX_APP_KEY";
	public static final String appSecret = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * Package-private, unlike the public keys, so only classes in com.zenrelix.callrecorder can
	 * use it.
	 */
	static final String LOCK_WITH_FINGERPRINT= "LOCK_WITH_FINGERPRINT";

	SharedPreferences prefs;
}

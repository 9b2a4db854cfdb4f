/*
 * Records one phone call inside an Android service, from the start of capture to the work done
 * after the call. bindAndStart binds to the service and hands the intent extras to startRecording.
 * startRecording builds an AudioInThread encoder and a FileOperations session, creates the output
 * file, starts capture and may play a cue sound; on Android O and later the service then goes to
 * the foreground with a notification. Before O, onStart starts the recording instead. onDestroy
 * stops the recorder, finishes the session, passes the file to cloud sync, enforces storage
 * limits, bumps the new-recordings count and badge, and releases the sound player. Settings read
 * once in onCreate drive all of these steps.
 */
package com.zenrelix.callrecorder;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.File;

public class RecordService extends Service implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {

	private String callType = null;
	private String phoneNumber = null;

	/**
	 * Created on the first cue and reused for later cues; onDestroy stops and releases it.
	 */
	public MediaPlayer beepPlayer = null;

    boolean notifyBarIcon = false;
    boolean notifySound = false;
    /**
     * Set by loadPreferences only for sound types 0 to 3; any other type leaves it at its previous
     * value, which is 0 on a fresh service.
     */
    int soundResId;
    /**
     * Copied from isNotifyAfterCall when preferences load; when true, maybeSaveCall returns at
     * once.
     */
    boolean skipSave = false;
    /**
     * Cue volume in the 0..1 range that MediaPlayer.setVolume expects, derived from a percent
     * preference.
     */
    float soundVolume = 0f;

	Context context;
	private final ServiceBinder binder = new ServiceBinder();

	SharedPreferences preferences;

	/**
	 * Encoder format index passed to initLame; resetAudioFormat forces it to 1 when the encoder
	 * rejects it.
	 */
	int audioFormat = 0;

	/**
	 * Replaced on each startRecording; onDestroy finishes whichever session was created last.
	 */
	private FileOperations recordingSession;
	AudioInThread recorder;

	private void playNotifySound() {
        // The cue plays only when the user enabled it and the account is premium or semi-premium.
        if(!notifySound) {
            return;
        }

        if (!(AppPreferences.getInstanceWithContext(context).hasPremiumOrSemiPremium())) {
            return;
        }

		try {
			// A raw resource shares the APK's file descriptor, so the data source needs its start
			// offset and length. The descriptor can be closed once setDataSource has taken it, and
			// prepare runs synchronously before the first start.
			if (beepPlayer == null) {
				AssetFileDescriptor afd = getResources().openRawResourceFd(soundResId);
				beepPlayer = new MediaPlayer();
                beepPlayer.setVolume(soundVolume, soundVolume);
				beepPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
				beepPlayer.prepare();
			} else {
				// A stopped MediaPlayer must be prepared again before it can start, and seekTo(0)
				// rewinds it so every cue plays from the beginning.
				beepPlayer.stop();
				beepPlayer.prepare();
				beepPlayer.seekTo(0);
			}
		} catch (Exception e) {

		}

		// Start has its own guard: if setup threw, beepPlayer may be null or unprepared, and the
		// exception that follows is swallowed here.
		try {
			beepPlayer.start();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Binds through the application context so the binding does not depend on the caller's
	 * lifetime. Once connected, it starts recording with the intent's extras, goes to the
	 * foreground, then unbinds. On O and later the service stays alive after the unbind because
	 * startForegroundRecording has also started it.
	 */
	public static void bindAndStart(final Context context, final Intent intent) {
		final Context appContext = context.getApplicationContext();
		appContext.bindService(new Intent(context, RecordService.class), new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(final ComponentName name,
					final IBinder service) {
				// Only a ServiceBinder from this class gives access to the instance; any other
				// binder is ignored.
				if (service instanceof ServiceBinder) {
					final RecordService recordService = ((ServiceBinder) service).getService();
					if (recordService != null) {
						// Capture starts before the foreground step, so recording is already
						// running when the notification appears.
						recordService.startRecording(intent.getExtras());
						recordService.startForegroundRecording();
					}
				}

				// disconnect 
				appContext.unbindService(this);
			}
		}, BIND_AUTO_CREATE);
	}
	

	/**
	 * Runs once from onCreate, so preference changes made later do not reach a running service.
	 * Example volume: stored 50 becomes 0.5f and stored 75 becomes 0.75f.
	 */
	private void loadPreferences(Context context) {
		audioFormat = preferences.getInt("PREF_AUDIO_FORMAT", 0);
		notifyBarIcon = preferences.getBoolean("PREF_NOTIFY_BAR_ICON", true);

        boolean isPaid = AppPreferences.getInstanceWithContext(context).isNotifyAfterCall();
        skipSave = isPaid;

        preferences.getInt("PREF_DROPBOX_OPTION_TYPE",
				AppConstants.dropboxSyncAll);
		preferences.getBoolean("PREF_DROPBOX_LINKED",
				false);
		preferences.getBoolean(
				"PREF_DROPBOX_AUTO_SYNC", false);
        notifySound = preferences.getBoolean("PREF_NOTIFY_SOUND", false);
        int soundType = preferences.getInt("PREF_NOTIFY_SOUND_TYPE", 0);
        if(soundType == 0) {
            soundResId = R.raw.beep;
        } else if(soundType == 1) {
            soundResId = R.raw.coindrop;
        } else if(soundType == 2) {
            soundResId = R.raw.male;
        } else if(soundType == 3) {
            soundResId = R.raw.female;
        }
        // The cast to float comes before the division; integer division would turn 50/100 into 0.
        soundVolume = ((float)preferences.getInt("PREF_NOTIFY_SOUND_VOLUME", 50))/100;
	}

	/**
	 * Writes format 1 with a synchronous commit and updates the field, so this service and later
	 * sessions read 1.
	 */
	private void resetAudioFormat() {
        SharedPreferences localPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor  localEditor = localPreferences.edit();
        localEditor.putInt("PREF_AUDIO_FORMAT", 1);
        audioFormat = 1;
        localEditor.commit();

	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Every bind gets the same binder, pointed at this instance.
		binder.setService(this);
		return binder;
	}

	@Override
	public void onCreate() {
		context = getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.loadPreferences(context);
	}

	@Override
	public void onDestroy() {

		Log.i("CallRecorder", "RecordService::onDestroy calling recorder.release(0)");
		super.onDestroy();
		
		Log.i("CallRecorder", "RecordService::onDestroy calling recorder.release(1)");
		try {
			// The recorder is stopped before finishRecording so that the file is complete when the
			// session closes it.
			if (recorder != null) {
				recorder.stopRecording();
				recorder = null;
			}
            // A null result skips all post-call work: sync, limits, count, notification and badge.
            CallRecord result = recordingSession.finishRecording();
            if(result != null) {
                recordingSession.syncAllCallToCloud(result.file);

                RecordingManager manager = null;
                String folder = null;
                // On Android Q and later the fallback location is used as the folder for storage
                // limits.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    folder = AppPreferences.getInstanceWithContext(this).getDefaultLocationFallback();
                } else {
                    folder = AppPreferences.getInstanceWithContext(this).getDefaultLocation();
                }
                if (folder != null) {
                    manager = new RecordingManager(
                            folder,
                            getApplicationContext(), 0);
                    manager.enforceLimits();
                } else {
                    // A missing folder is reported to the crash reporter instead of being thrown,
                    // so the count and badge updates still run.
                    CrashReporter.recordException(new NullPointerException("folder is null"));
                }

                maybeSaveCall(result);
				// update the number of new records
				int count = 1 + AppPreferences.getInstance()
						.getNewRecordingsCount();
				AppPreferences.getInstance().setNewRecordingsCount(count);
                // The post-call notification appears only when this setting is on; the badge is
                // updated either way.
                if(AppPreferences.getInstance().isNotifyBarIconAfterCall()) {
                    RecordingNotifier.saveRecordingAsync(result.location, this, result);
                }
				ShortcutBadger.applyCount(this, count);
			}
			

		} catch (Exception e) {
			Log.e("CallRecorder", "Record Service onDestroy error", e);
		}
		Log.i("CallRecorder", "RecordService::onDestroy calling recorder.release(2)");
		// The player is released even when the recording work above failed or returned nothing.
		if (beepPlayer != null) {
			try {
				Log.i("CallRecorder", "RecordService::onDestroy calling recorder.release()3");
				beepPlayer.stop();
				beepPlayer.release();
				beepPlayer = null;
				Log.i("CallRecorder", "RecordService::onDestroy calling recorder.release()4");
			} catch (Exception e) {
				Log.e("CallRecorder", "Player Release Exception:", e);
			}

		}

	}

    private void maybeSaveCall(CallRecord cr) {
        try {
	        if(skipSave) {
	            return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }

    }

    @Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called when a client binds again.
		return false;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		Log.e("CallRecorder", "RecordService got MediaRecorder onError callback with what: " 
				+ what + " extra: " + extra);
		// Frees the MediaRecorder that raised the error callback.
		mr.release();
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		Log.i("CallRecorder", "RecordService got MediaRecorder onInfo callback with what: " 
				+ what + " extra: " + extra);

	}
	
	private void showForegroundNotification() {
		Notification notification = null;
		try {
			Intent intent = new Intent(this, CallRecorder.class);
			// FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; tapping
			// the notification opens the main screen.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			if (notifyBarIcon) {

                // The new-recordings notification is cleared before the recording notification is
                // shown.
                RecordingNotifier.cancelNewRecordingsNotification(context);
				notification = new NotificationCompat.Builder(this, "channel_01")
				        .setSmallIcon(R.drawable.icon)
						.setContentTitle(context.getString(R.string.in_app_name))
						.setContentText(context.getString(R.string.recording_call))
				        .setContentIntent(pendingIntent)
						.build();
			} else {
				// invisible icon and empty texts when the bar icon is disabled
				notification = new NotificationCompat.Builder(this, "channel_01")
				        .setSmallIcon(R.drawable.empty)
						.setContentTitle("")
						.setContentText("")
				        .setContentIntent(pendingIntent)
						.build();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			notification = null;
		}
		
		// startForeground needs a nonzero notification id; this fixed id identifies the recording
		// notification.
		startForeground(1337, notification);
	}
	
	public void startForegroundRecording() {
		// Only on O and later. After startForegroundService the service must call startForeground
		// within a short time, which showForegroundNotification does right away.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ContextCompat.startForegroundService(this, new Intent(this, RecordService.class));
			showForegroundNotification();
		}
	}
	
	/**
	 * Steps: set up the encoder, open a session, record the number and direction, create the file,
	 * link it to the current call record, configure and start capture, then play the cue. Any
	 * exception stops the recorder.
	 */
	public void startRecording(Bundle extras) {
            File tmpfile = null;
            try {
                recorder = new AudioInThread(context);
                boolean codecSuccess = recorder.initLame(audioFormat);
                if(!codecSuccess) {
                    // Only the stored format changes here; the recorder already created is not set
                    // up again.
                    resetAudioFormat();
                }
                recordingSession = new FileOperations(context);
                if(extras == null) {
                    Log.w("CallRecorder", "Phone number NOT provided!");
                } else {
                    // The caller passes the number under "phonenumber" and the direction under
                    // "calltype" as Strings.
                    phoneNumber = (String) extras.get("phonenumber");
                    callType = (String) extras.get("calltype");

                    recordingSession.setCallDirection(phoneNumber, callType, 0, 0);

                    Log.i("CallRecorder","Phone number:" + phoneNumber);
                }
                // With null extras, phoneNumber keeps whatever the field already held, which is
                // null on a fresh service.
                tmpfile = recordingSession.createRecordFile(phoneNumber);

                // The file is linked to the shared current record before the null check, so that
                // record can get a null file.
                CallRecord currentRecord = CallStateListener.currentRecord;
                if(currentRecord != null) {
                    currentRecord.file = tmpfile;
                }

                // With no file, the recorder is never configured or started and the method returns
                // without the cue.
                if(tmpfile == null) {
                    CrashReporter.recordException(new RuntimeException("tmpfile is null"));
                    Log.e("CallRecorder", "RecordService::tmp file is null");
                    return;
                }

                recorder.configure(tmpfile.getAbsolutePath());

                recorder.start();
                	
                System.currentTimeMillis();


                playNotifySound();

            } catch (Exception e) {
            	CrashReporter.log("Record Service OnStart: phone" + phoneNumber + ", calltype:" + callType + ", file:" + tmpfile);
            	CrashReporter.recordException(e);
                Log.e("CallRecorder", "RecordService::onStart caught unexpected exception", e);
                // Try to release the recorder
                if (recorder != null) {
                    recorder.stopRecording();
                }
            }
	}

	/**
	 * Before O, each start command begins a recording; on O and later recording comes only through
	 * bindAndStart. A null intent gives null extras.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Bundle extras = null;
		try {
			if(intent != null) {
				extras = intent.getExtras();
			}
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
				startRecording(extras);
			} 

		} catch (Exception e) {
			Log.e("CallRecorder", "RecordService::onStart caught unexpected exception", e);
		}
	}
}

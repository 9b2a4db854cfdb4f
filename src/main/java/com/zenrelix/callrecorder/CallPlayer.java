/*
 * Plays one call recording in a full-screen activity and lets the user seek, switch between
 * speaker and earpiece, favorite, share, annotate or delete it. onCreate reads the call details
 * from the intent extras, builds the views and calls createPlayer, which wraps the intent's data
 * path in an AudioPlayerControl. onPrepared applies the saved volume, starts playback and starts
 * two 16 ms loops: one polls the player position into currentPositionMs, the other draws it on the
 * seek bar. Toggling the earpiece stops both loops and rebuilds the player, which resumes at
 * resumePosition. Native and interstitial ads, the rating prompt and the PIN lock are driven from
 * the lifecycle callbacks.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import me.leolin.shortcutbadger.ShortcutBadger;
import shared.lib.debug.config.DebugConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * The activity is its own prepared, info, error and completion listener, so the player built in
 * createPlayer reports back here. It is also a ProgressListener, whose onProgress only renders the
 * native ad.
 */
public class CallPlayer extends AppCompatActivity implements ProgressListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private TextView userNameView;
    private TextView callDateView;
    private ImageView callTypeView;
    private ImageView avatarView;

    private String phone;
    private String contactName;
    private String callDate;
    private String userId;
    private String callType;

    private ViewGroup volumeHolder;

    /**
     * Rebuilt by createPlayer each time the output switches between speaker and earpiece; the
     * previous instance is released first.
     */
    private AudioPlayerControl audioPlayer = null;
    /**
     * Set only in onPrepared. It lets setVolume reach the prepared MediaPlayer, and createPlayer
     * mutes it and drops the reference before building a new player.
     */
    MediaPlayer mediaPlayer = null;
    private TextView durationView;
    private TextView sizeView;
    private SeekBar volumeSeekBar;
    String sizeText;
    /**
     * The location a recording had before a favorite toggle copied it. onDestroy deletes this file
     * when fileMoved is set.
     */
    File recordingFile;
    public FrameLayout fabMenuBackground;
    FloatingActionsMenu floatingMenu;
    CallRecord callRecord;
    FloatingActionButton speakerButton;
    FloatingActionButton favoritesButton;
    /**
     * Position of the recording in the calling list, read from the "index" extra and passed to
     * syncRenamedFile after a favorite toggle.
     */
    private int index = 0;
    /**
     * Kept in step by MenuUpdateListener so onBackPressed can collapse an open floating menu
     * instead of leaving the screen.
     */
    private boolean menuOpen = false;
    /**
     * Runs the delayed registerReceiverTask and showMenuTask, and is handed to the broadcast
     * receiver that is registered when no native ad is ready yet.
     */
    private Handler handler = new MessageHandler(this);

    private MessageBroadcastReceiver playbackReceiver = null;

    /**
     * Ensures the rating dialog is shown at most once per screen, whether from onCompletion or
     * onDestroy.
     */
    boolean ratingPrompted = false;

    /**
     * Playback position in milliseconds saved by toggleEarpiece. onPrepared seeks the new player
     * there when it is above zero.
     */
    int resumePosition = 0;

    private SeekBar progressSeekBar = null;
    private TextView totalTimeView = null;
    private TextView currentTimeView = null;
    private String durationText = null;

    ImageButton rewindButton;
    ImageButton playButton;
    ImageButton forwardButton;
    ImageButton closeButton;

    /**
     * Set by toggleFavorite only after a complete copy exists at the new location. onDestroy
     * relies on it to delete recordingFile.
     */
    boolean fileMoved = false;
    String fileName;
    String fullPath;

    /**
     * True when the small layout was chosen for narrow screens. showNativeAd uses it to choose the
     * matching small ad layout.
     */
    boolean smallAdLayout = false;

    /**
     * Set when the player cannot be built or reports an error. It stops the rating prompt from
     * being shown after a failed playback.
     */
    boolean playerError = false;

    /**
     * True when the screen was opened from the new-recordings notification by a non-premium user.
     * It skips the PIN lock check in onResume and the unlock timestamp in onPause.
     */
    boolean fromNotification = false;

    /**
     * Whole seconds of the last polled position, compared with lastShownSecond so the time label
     * is redrawn only when the second changes.
     */
    int currentSecond = 0;
    int lastShownSecond = 0;

    /**
     * Total length in milliseconds, derived from the "intduration" extra in seconds. It is the
     * progress seek bar's maximum and the upper clamp for the forward button.
     */
    int totalDurationMs;
    int currentPositionMs = 0;

    /**
     * Both handlers are created with the activity on the main thread, so both loops and the seek
     * bar updates run on the main looper.
     */
    private Handler uiHandler = new Handler();
    private Handler progressHandler = new Handler();

    /**
     * Redraws the seek bar from the last polled position about every 16 ms. It stops rescheduling
     * itself once audioPlayer is null, and it is removed explicitly on completion, on earpiece
     * toggle and in onDestroy.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioPlayer == null) {
                return;
            }

            updateProgress(currentPositionMs);

            uiHandler.postDelayed(progressUpdater, 16);

        }
    };

    /**
     * Reads the player position about every 16 ms and derives the whole second used to throttle
     * the time label. For example, 65400 ms gives second 65.
     */
    private Runnable positionPoller = new Runnable() {
        @Override
        public void run() {
            currentPositionMs = audioPlayer.getCurrentPosition();
            progressHandler.postDelayed(positionPoller, 16);

            currentSecond = currentPositionMs / 1000;
        }
    };

    /**
     * Mirrors the player state on the play button: a pause icon while playing, a play icon
     * otherwise.
     */
    public void updatePlayButton() {
        if (audioPlayer.isPlaying()) {
            playButton.setImageResource(R.drawable.ic_pause_white_24dp);
        }
        else {
            playButton.setImageResource(R.drawable.play_button);
        }
    }

    /**
     * The seek bar moves on every call, but the text changes only when the polled second differs
     * from the one last shown. Position 0 always redraws and resets the tracker so a restart shows
     * 00:00 at once.
     */
    public void updateProgress(int pos) {
        progressSeekBar.setProgress(pos);

        if (pos == 0) {
            currentTimeView.setText(AppUtil.formatDuration(pos));
            lastShownSecond = 0;
        } else if (currentSecond != lastShownSecond) {
            currentTimeView.setText(AppUtil.formatDuration(pos));
            lastShownSecond = currentSecond;
        }

    }

    /**
     * Shared by the rewind, play, forward and close buttons, dispatched on the view id. Any
     * exception from the player is caught and printed, so a failed control leaves the screen open.
     */
    View.OnClickListener controlsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int progress = 0;

            int vID = v.getId();

            try {
                if (vID == R.id.av_rew) {
                    // Rewind steps back 5000 ms and seeks no earlier than 0. For example, from
                    // 3200 ms it seeks to 0.
                    progress = audioPlayer.getCurrentPosition() - 5000;
                    progressSeekBar.setProgress(progress);
                    if (progress < 0) {
                        progress = 0;
                    }
                    audioPlayer.seekTo(progress);
                    currentTimeView.setText(formatTime(progress));
                }
                else if (vID == R.id.av_play) {
                    if (audioPlayer.isPlaying()) {
                        audioPlayer.pause();
                        playButton.setImageResource(R.drawable.play_button);
                    }
                    else {
                        // Resuming restarts both polling loops, which onCompletion removed when
                        // the end was reached.
                        audioPlayer.start();

                        uiHandler.post(progressUpdater);
                        progressHandler.post(positionPoller);

                        playButton.setImageResource(R.drawable.ic_pause_white_24dp);
                    }
                }
                else if (vID == R.id.av_forward) {
                    // Forward steps 5000 ms and clamps to the total length. For example, 118000 ms
                    // in a 120000 ms recording seeks to 120000.
                    progress = audioPlayer.getCurrentPosition() + 5000;
                    if (progress > totalDurationMs) {
                        progress = totalDurationMs;
                    }
                    progressSeekBar.setProgress(progress);
                    audioPlayer.seekTo(progress);

                    currentTimeView.setText(formatTime(progress));

                }
                else if (vID == R.id.btn_close) {
                    // Playback is paused before any interstitial appears and the activity
                    // finishes.
                    if (audioPlayer != null) {
                        audioPlayer.pause();
                    }
                    showAdIfReady();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Unified check: show Google ad only when it should be shown and one is ready.
     */
    private boolean shouldShowAd() {
        if (AppPreferences.getInstance().isPremium()) {
            return false;
        }
        if (AppPreferences.getInstance().getUsePlayerAd() == 0) {
            return false;
        }
        if (!InterstitialController.isInstallDelayPassed(getApplicationContext())) {
            return false;
        }
        return NativePlayerAdManager.getInstance().isAdLoaded();
    }

    /**
     * Posted 200 ms after the layout is set. With the player ad setting at 1, it shows a loaded ad
     * at once; otherwise it registers a local receiver for the ad-loaded broadcast and hands that
     * event to the message handler.
     */
    final Runnable registerReceiverTask = new Runnable() {
        @Override
        public void run() {
            if (AppPreferences.getInstance().getUsePlayerAd() == 1) {
                if (shouldShowAd()) {
                    showNativeAd();
                } else {
                    playbackReceiver = new MessageBroadcastReceiver(handler);
                    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(playbackReceiver, new IntentFilter(AppConstants.playerAdLoadedAction));
                }
            } else {
                AppPreferences.getInstance().getUsePlayerAd();
            }
        }
    };


    /**
     * Posted with a 100 ms delay when the menu expands, so the dimming background appears after
     * the menu has opened.
     */
    final Runnable showMenuTask = new Runnable() {
        @Override
        public void run() {
            fabMenuBackground.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Collapsing the menu also calls onMenuCollapsed, which clears menuOpen.
     */
    private void hideMenu() {
        floatingMenu.collapse();
        fabMenuBackground.setVisibility(View.GONE);

    }

    View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                FloatingActionButton button = (FloatingActionButton) v;
                toggleFavorite(button);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    };

    /**
     * Deletes the current file, asks the call list to refresh when it exists, then closes the
     * player.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {

                deleteRecording(callRecord.note);
                if (CallRecorder.getInstance() != null) {
                    CallRecorder.getInstance().refreshAll(0, 0);
                }
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Opens the note editor for this file. When the call list activity exists, it starts the
     * editor so the list receives the result; otherwise this activity starts it directly.
     */
    View.OnClickListener noteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {

                Intent i = new Intent();
                i.setClass(CallPlayer.this, NewNoteActivity.class);
                i.putExtra("file", callRecord.note);
                i.putExtra("name", callRecord.subtitle);
                i.putExtra("disable", "true");

                if (CallRecorder.getInstance() != null) {
                    CallRecorder.getInstance().startActivityForResult(i, NewNoteActivity.requestCode);
                } else {
                    startActivity(i);
                }
                hideMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                // Shares the single recording as an audio attachment with the app name as subject
                // and a signature as body.
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("audio/*");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.in_app_name));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_signature));

                ArrayList<Uri> uris = new ArrayList<Uri>();//convert from paths to Android friendly Parcelable Uri's
                Uri u = null;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                    File fileIn = new File(callRecord.note);
                    u = FileProviderHelper.getShareableUri(CallPlayer.this, "com.zenrelix.callrecorder.fileprovider", fileIn);
                    emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                } else {
                    u = Uri.parse("file://" + callRecord.note);
                }

                uris.add(u);
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivityForResult(Intent.createChooser(emailIntent, ""), 12345);
                hideMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    View.OnClickListener speakerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The icon is read back from the saved preference after the toggle, so it shows
                // the mode now in effect.
                toggleEarpiece();

                if (AppPreferences.getInstance().isPlaybackSpeaker()) {
                    CallPlayer.this.speakerButton.setIcon(R.drawable.high);
                } else {
                    CallPlayer.this.speakerButton.setIcon(R.drawable.play_ear);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Removes the recording through FileOperations, then offers an interstitial if the install
     * delay has passed. Both deleting the current file and deleting the pre-copy original in
     * onDestroy go through here.
     */
    private void deleteRecording(String note) {
        try {
            File theNote = new File(note);

            FileOperations fileManager = new FileOperations(getApplicationContext());
            fileManager.deleteFile(theNote);

            showAdIfReady();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A path containing "callx/allcalls" after its first character counts as the regular folder,
     * so the recording goes to favorites; any other path goes back to the default folder. API 29
     * and up use the fallback locations, as the lists do; older levels use the primary ones. The
     * file is copied, not moved, and the original is deleted in onDestroy once fileMoved is set.
     */
    private void toggleFavorite(FloatingActionButton button) {
        String destFolder;

        try {
            File currentLocation = new File(callRecord.note);

            if (callRecord.note.indexOf("callx/allcalls") > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    destFolder = AppPreferences.getInstance(CallPlayer.this).getFavoritesLocationFallback();
                } else {
                    destFolder = AppPreferences.getInstance(CallPlayer.this).getFavoritesLocation();
                }
                button.setIcon(R.drawable.star_new_full);

            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    destFolder = AppPreferences.getInstance(CallPlayer.this).getDefaultLocationFallback();
                } else {
                    destFolder = AppPreferences.getInstance(CallPlayer.this).getDefaultLocation();
                }
                button.setIcon(R.drawable.star_new);
            }

            button.invalidate();

            if (destFolder == null) {
                Exception e = new NullPointerException("destFolder is null");
                CrashReporter.recordException(e);
                return;
            }

            File newLocation = new File(destFolder + "/" + callRecord.subtitle);
            copyFile(currentLocation, newLocation);
            // copyFile ignores I/O errors, so success is judged here. If the new file is missing
            // or its length differs from the source, nothing is recorded as moved and the original
            // stays in use.
            if (!newLocation.exists() || newLocation.length() != currentLocation.length()) {
                return;
            }
            callRecord.note = newLocation.getAbsolutePath();
            callRecord.subtitle = newLocation.getName();

            // The old path is kept for deletion in onDestroy rather than deleted now, while the
            // player may still be reading it.
            recordingFile = currentLocation;
            fileMoved = true;

            // The stored call details and the list's view of the file are moved to the new path so
            // both follow the recording.
            CallDataStore.getInstance().moveRecordingInfo(CallPlayer.this, currentLocation.getAbsolutePath(), newLocation.getAbsolutePath());

            FileOperations fileManager = new FileOperations(getApplicationContext());
            fileManager.syncRenamedFile(currentLocation, newLocation, index, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the five floating menu buttons and wires them. Tapping the dimmed background
     * collapses the menu just as the back key does.
     */
    private void initFloatingMenu() {

        fabMenuBackground = (FrameLayout)findViewById(R.id.fab_menu_background);

        floatingMenu = (FloatingActionsMenu) findViewById(R.id.floating_menu);
        floatingMenu.setOnFloatingActionsMenuUpdateListener(new MenuUpdateListener());
        speakerButton = (FloatingActionButton) findViewById(R.id.menu_speaker);
        speakerButton.setOnClickListener(speakerClickListener);

        favoritesButton = (FloatingActionButton) findViewById(R.id.menu_favorites);
        favoritesButton.setOnClickListener(favoriteClickListener);

        FloatingActionButton deleteButton = (FloatingActionButton) findViewById(R.id.menu_delete);
        deleteButton.setOnClickListener(deleteClickListener);

        FloatingActionButton shareButton = (FloatingActionButton) findViewById(R.id.menu_share);
        shareButton.setOnClickListener(shareClickListener);

        FloatingActionButton noteButton = (FloatingActionButton) findViewById(R.id.menu_note);
        noteButton.setOnClickListener(noteClickListener);

        fabMenuBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenuBackground.setVisibility(View.GONE);
                floatingMenu.collapse();
            }
        });

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is requested on every API level except 26.
        if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
            // Set portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        try {
            Intent i = getIntent();
            Bundle b = i.getExtras();
            // If the intent has no extras this throws, and the Throwable handler below logs and
            // reports it. The string fields then stay null, but the rest of onCreate still runs.
            boolean testNotification = b.getBoolean("fromnotification", false);

            // From the notification, a non-premium user gets a fresh native ad fetch when the
            // player ad setting is 1, and the launcher badge count is reset to 0.
            if (testNotification && !AppPreferences.getInstance().isPremium()) {
                Log.d("CallxPlayer", "fromNotification is TRUE");

                if (AppPreferences.getInstance().getUsePlayerAd() == 1) {
                    NativePlayerAdManager.getInstance().release();
                    NativePlayerAdManager.getInstance().fetchAd(CallPlayer.this);
                }

                ShortcutBadger.applyCount(CallPlayer.this, 0);

                fromNotification = true;

            } else {
                Log.d("CallxPlayer", "fromNotification is FALSE");
            }
            phone = b.getString("phone");

            contactName = b.getString("name");

            callDate = b.getString("date");

            userId = b.getString("userid");
            durationText = b.getString("intduration");
            fileName = b.getString("filename");
            callType = b.getString("ct");
            index = b.getInt("index");
            fullPath = b.getString("fullpath");
            b.getString("folder");
            callRecord = new CallRecord();
            callRecord.subtitle = fileName;
            callRecord.note = fullPath;

            try {
                String size = b.getString("size");
                // The size extra is a byte count formatted in SI units, for example "1500" becomes
                // "1.5 kB". A value that does not parse is shown as given.
                long fileSize = Long.parseLong(size);

                sizeText = formatFileSize(fileSize, true);
            } catch (Exception e) {
                e.printStackTrace();
                sizeText = b.getString("size");
            }


            b.getString("format");


        } catch (Throwable e) {
            e.printStackTrace();
            Log.e("CallxPlayer", "Na valja");
            CrashReporter.recordException(e);
        }


        // Screens reported under 620 get the compact layout, and smallAdLayout records that for
        // showNativeAd.
        if (AppPreferences.getInstance().getScreenSize() < 620) {
            setContentView(R.layout.call_player_no_ad_small);
            smallAdLayout = true;
        } else {
            setContentView(R.layout.call_player_no_ad);
            smallAdLayout = false;
        }

        handler.postDelayed(registerReceiverTask, 200);

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        userNameView = (TextView) findViewById(R.id.play_user_name);
        avatarView = (ImageView) findViewById(R.id.play_avatar_image);
        callDateView = (TextView) findViewById(R.id.play_call_date);
        callTypeView = (ImageView) findViewById(R.id.play_call_type);
        durationView = (TextView) findViewById(R.id.play_call_duration);
        sizeView = (TextView) findViewById(R.id.play_size);
        volumeHolder = (ViewGroup) findViewById(R.id.volume_holder);

        volumeSeekBar = (SeekBar) findViewById(R.id.seekBarVolume);

        progressSeekBar = (SeekBar) findViewById(R.id.seekBarPlay);
        totalTimeView = (TextView) findViewById(R.id.total_time);
        currentTimeView = (TextView) findViewById(R.id.current_time);
        rewindButton = (ImageButton) findViewById(R.id.av_rew);
        playButton = (ImageButton) findViewById(R.id.av_play);
        forwardButton = (ImageButton) findViewById(R.id.av_forward);
        closeButton = (ImageButton) findViewById(R.id.btn_close);

        closeButton.setOnClickListener(controlsClickListener);
        rewindButton.setOnClickListener(controlsClickListener);
        playButton.setOnClickListener(controlsClickListener);
        forwardButton.setOnClickListener(controlsClickListener);

        try {
            // The duration extra is in whole seconds. For example, "125" gives 125000 ms, shown as
            // "02:05". If it does not parse, totalDurationMs stays 0 and the seek bar maximum is
            // 0.
            int intDuration = Integer.parseInt(durationText);
            totalDurationMs = intDuration * 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }


        String totalDurationTime = formatTime(totalDurationMs);
        totalTimeView.setText(totalDurationTime);
        durationView.setText(totalDurationTime);
        currentTimeView.setText("0:00");
        progressSeekBar.setMax(totalDurationMs);

        // Each volume change is applied at once and saved under the speaker or the earpiece level,
        // whichever mode is active, so each mode keeps its own level for onPrepared to restore.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setVolume(progress);

                if (AppPreferences.getInstance().isPlaybackSpeaker()) {
                    AppPreferences.getInstance().setPlaybackVolumeLevel(progress);
                }
                else {
                    AppPreferences.getInstance().setPlaybackVolumeLevelEar(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags seek the player. The polling loop's setProgress calls arrive
                // with fromUser false, so they do not seek back into the player.
                if (fromUser) {
                    try {
                        progressSeekBar.setProgress(progress);
                        if (audioPlayer != null) {
                            audioPlayer.seekTo(progress);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A missing or empty contact name falls back to the phone number.
        if (contactName == null || contactName.length() == 0) {
            userNameView.setText(phone);
        } else {
            userNameView.setText(contactName);
        }

        callDateView.setText(callDate);
        sizeView.setText(sizeText);

        setInitials();
        initFloatingMenu();

        try {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(userId, avatarView, CallRecorder.getDisplayOptions());

            // Only the exact call type "inc" shows the incoming icon; any other value shows
            // outgoing. A null call type throws and is caught below, so the icon stays unset.
            if (callType.contentEquals("inc")) {
                callTypeView.setImageResource(R.drawable.ic_incoming_call_new);
            } else {
                callTypeView.setImageResource(R.drawable.ic_outgoing_call_new);
            }

        } catch (Exception e) {
            Log.e("CallxPlayer", "Error Setting Image URI");
            e.printStackTrace();
        }

        createPlayer();

    }

    /**
     * Shows the first letter of each of the first two whitespace-separated words. For example, "ab
     * cd ef" gives "a" and "c". A missing name shows "?".
     */
    private void setInitials() {

        TextView firstLetter =  (TextView) findViewById(R.id.first_letter);
        TextView secondLetter =  (TextView) findViewById(R.id.second_letter);

        if (contactName == null || contactName.length() == 0) {
            firstLetter.setText("?");
            secondLetter.setText("");
        } else {
            firstLetter.setText("");
            secondLetter.setText("");
            String[] parts = contactName.split("\\s+");
            if (parts != null && parts.length > 0) {
                if (parts[0] != null && parts[0].length() > 0) {
                    String first = parts[0];
                    firstLetter.setText(parts[0].substring(0, 1));
                }
                if (parts.length > 1
                        && parts[1] != null
                        && parts[1].length() > 0) {

                    String second = parts[1];
                    secondLetter.setText(parts[1].substring(0, 1));
                }
            }

        }
    }

    /**
     * Pads a single digit with a leading zero. For example, 7 gives "07" and 42 gives "42".
     */
    private String twoDigits(int n) {
        if (n == 0) {
            return "00";
        }
        return (n / 10 == 0) ? ("0" + n) : String.valueOf(n);
    }

    /**
     * Hours appear only when at least one full hour has passed. For example, 3725000 ms is 3725 s,
     * giving "01:02:05", while 65000 ms gives "01:05".
     */
    private String formatTime(int timeMs) {
        int seconds = timeMs / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return twoDigits(hours) + ":" + twoDigits(minutes) + ":" + twoDigits(secs);
        }
        return twoDigits(minutes) + ":" + twoDigits(secs);
    }

    /**
     * The exponent is the floor of log base unit of the size and picks the prefix letter. For
     * example, 2500000 bytes in SI gives exponent 2, prefix M, and "2.5 MB". Sizes below one unit
     * are printed in plain bytes.
     */
    private String formatFileSize(long size, boolean si) {
        int unit = si ? 1000 : 1024;
        if (size < unit) return size + " B";
        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
    }


    /**
     * Maps the linear slider to a logarithmic gain of 1 - ln(100 - p) / ln(100). For example, p 0
     * gives 0, p 90 gives 0.5, and p 99 gives 1.0. Nothing is applied until onPrepared has stored
     * mediaPlayer.
     */
    private void setVolume(int progress) {
        double log1 = Math.log(100 - progress) / Math.log(100.0);
        float volume = (float) (1 - log1);

        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }


    @Override
    public void onProgress(int i, int i1, int i2) {
        showNativeAd();
    }

    @Override
    public void onBackPressed() {

        // While the floating menu is open, back only closes it and the screen stays.
        if (menuOpen) {
            hideMenu();

            return;
        }

        if (audioPlayer != null) {
            audioPlayer.pause();
        }

        showAdIfReady();

        super.onBackPressed();
    }

    /**
     * Resets the button and position to the start and stops both loops, so play begins again from
     * 0. After the install delay an interstitial is shown; before it, the rating dialog appears
     * once, and only if no player error occurred.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        updatePlayButton();
        updateProgress(0);
        audioPlayer.seekTo(0);

        uiHandler.removeCallbacks(progressUpdater);
        progressHandler.removeCallbacks(positionPoller);
        Log.w("CallxPlayer", "CallPlayer finished playing");

        if (InterstitialController.isInstallDelayPassed(getApplicationContext())) {
            InterstitialController.showInterstitial(CallPlayer.this);
        }
        else if (!ratingPrompted) {
            if (!playerError) {
                ratingPrompted = true;
                RatingManager.getInstance().showRatingDialog(CallPlayer.this);
            }
        }
    }

    private void showAdIfReady() {
        if (InterstitialController.isInstallDelayPassed(getApplicationContext())) {
            InterstitialController.showInterstitial(this);
        }
    }

    /**
     * Mutes and drops the previous MediaPlayer reference and releases the previous
     * AudioPlayerControl before building a new one from the intent data's encoded path. If the
     * intent has no data, the path stays empty and the failure is reported.
     */
    public void createPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(0f, 0f);
                mediaPlayer = null;
            }

            if (audioPlayer != null) {
                Log.i("CallxPlayer", "CallPlayer onCreate called with aplayer already allocated, destroying old one.");
                audioPlayer.release();
                audioPlayer = null;
            }

            Intent i = getIntent();

            String uri = "";

            try {
                uri = i.getData().getEncodedPath();
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.recordException(e);
            }

            Log.i("CallxPlayer", "CallPlayer onCreate with data: " + uri);
            audioPlayer = new AudioPlayerControl(uri, this);
        } catch (Exception e) {
            Log.e("CallxPlayer", "CallPlayer onCreate failed while creating AudioPlayerControl", e);
            CrashReporter.recordException(e);
            // A failed construction marks the error, so neither onCompletion nor onDestroy shows
            // the rating prompt.
            playerError = true;
        }

    }

    /**
     * Tracks the menu state and, on expand, sets the favorite and speaker icons from the current
     * path and preference. A path in the regular "callx/allcalls" folder shows the empty star; any
     * other path shows the full star.
     */
    class MenuUpdateListener implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
        @Override
        public void onMenuExpanded() {
           try {
               handler.postDelayed(showMenuTask, 100);
               menuOpen = true;

               if (callRecord.note.indexOf("callx/allcalls") > 0) {
                   favoritesButton.setIcon(R.drawable.star_new);
               } else {
                   favoritesButton.setIcon(R.drawable.star_new_full);
               }

               if (AppPreferences.getInstance().isPlaybackSpeaker()) {
                   speakerButton.setIcon(R.drawable.high);
               } else {
                   speakerButton.setIcon(R.drawable.play_ear);
               }
           } catch (Exception e) {
                e.printStackTrace();
           }
        }

        @Override
        public void onMenuCollapsed() {
            menuOpen = false;
            fabMenuBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the whole file through a channel transfer; both streams are closed by
     * try-with-resources. An IOException is ignored, so callers check the destination themselves.
     */
    public void copyFile(File src, File dst) {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {

            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException iOException) {
        }
    }


    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i("CallxPlayer", "CallPlayer onInfo with what " + what + " extra " + extra);
        // Returning false leaves info events unhandled; they are only logged.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("CallxPlayer", "CallPlayer onError with what " + what + " extra " + extra);
        playerError = true;
        // Returning true marks the error as handled, which for a MediaPlayer with this listener
        // set keeps MediaPlayer from going on to call the completion listener.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        Log.i("CallxPlayer", "CallPlayer onPrepared about to construct MediaController object");

        if (mediaPlayer != null) {
            mediaPlayer = null;
        }

        int playerVolume;

        if (AppPreferences.getInstance().isPlaybackSpeaker()) {
            playerVolume = AppPreferences.getInstance().getPlaybackVolumeLevel();
        }
        else {
            playerVolume = AppPreferences.getInstance().getPlaybackVolumeLevelEar();
        }

        volumeSeekBar.setProgress(playerVolume);

        mediaPlayer = mp;
        setVolume(playerVolume);

        if (resumePosition > 0) {
            audioPlayer.seekTo(resumePosition);
        }
        mp.start();

        updatePlayButton();

        uiHandler.post(progressUpdater);
        progressHandler.post(positionPoller);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The PIN check runs on every resume except when opened from the notification. When it is
        // due, the PIN dialog is started and this screen finishes.
        if (!fromNotification) {
            if (PinLock.shouldShowPinLock(getApplicationContext())) {
                startActivity(new Intent(CallPlayer.this, PinEntryDialog.class));
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.i("CallxPlayer", "CallPlayer onDestroy");
        try {
            if (audioPlayer != null) {
                audioPlayer.release();
                audioPlayer = null;
            }

            RecordingNotifier.cancelNewRecordingsNotification(this);

            // The rating dialog is shown on exit only before the install delay has passed, when
            // playback had no error and no prompt was shown yet.
            if (!InterstitialController.isInstallDelayPassed(this) && !playerError) {
                // Prompt for rating app
                if (!ratingPrompted) {
                    ratingPrompted = true;
                    RatingManager.getInstance().showRatingDialog(CallPlayer.this);
                }
            }

            uiHandler.removeCallbacks(progressUpdater);
            progressHandler.removeCallbacks(positionPoller);

            if (fileMoved) {
                deleteRecording(recordingFile.getAbsolutePath());
                if (CallRecorder.getInstance() != null) {
                    CallRecorder.getInstance().refreshAll(0, 0);
                }
            }

            if (playbackReceiver != null) LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(playbackReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    /**
     * Does nothing when no native ad is loaded. Otherwise it inflates the small or regular ad
     * layout to match the screen layout, fills it, and replaces whatever the holder showed before.
     */
    private void showNativeAd() {

        NativeAd unifiedNativeAd = NativePlayerAdManager.getInstance().getAd();

        if (unifiedNativeAd != null) {
            RelativeLayout layoutWithAd = (RelativeLayout) findViewById(R.id.player_ad_holder);
            LayoutInflater inflater = getLayoutInflater();


            // Inflate a layout and add it to the parent ViewGroup.
            if (DebugConfig.logEnabled) {
                Log.d("CallxPlayer", "NativeAd");
            }
            NativeAdView adView = null;

            if (smallAdLayout) {
                adView = (NativeAdView) inflater.inflate(R.layout.google_player_ad_small, layoutWithAd, false);
            }
            else {
                adView = (NativeAdView) inflater.inflate(R.layout.google_player_ad, layoutWithAd, false);
            }

            // Populate the Native Ad View and add it to the ViewGroup.
            populateAdView(unifiedNativeAd, adView);
            layoutWithAd.removeAllViews();
            layoutWithAd.addView(adView);

        }
    }

    /**
     * Populates a [NativeAdView] object with data from a given
     * [NativeAd].
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView the view to be populated
     */
    private void populateAdView(NativeAd nativeAd, NativeAdView adView) {
        try {
            // Set the media view.
            adView.setMediaView(adView.findViewById(R.id.media));

            // Set other ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.title));
            adView.setBodyView(adView.findViewById(R.id.description));
            adView.setCallToActionView(adView.findViewById(R.id.calltoaction));
            adView.setIconView(adView.findViewById(R.id.icon));

            // The headline is guaranteed to be in every NativeAd.
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

            adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

            // These assets aren't guaranteed to be in every NativeAd, so it's important to
            // check before trying to display them.
            if (nativeAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }

            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }

            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(null);
                // The icon loads through Glide with disk caching turned off; a null icon URI
                // leaves the image view cleared.
                Uri mediaUri = nativeAd.getIcon().getUri();
                if (mediaUri != null) {
                    Glide.with(CallPlayer.this).load(mediaUri).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into((ImageView) adView.getIconView());
                }

                adView.getIconView().setVisibility(View.VISIBLE);
            }

            // Registering the ad comes after every asset view is assigned and filled.
            adView.setNativeAd(nativeAd);
        } catch (Exception e) {
            Log.e("CallxPlayer", "populateAdView err", e);
            CrashReporter.recordException(e);
        }
    }

    @Override
    protected void onPause() {
        if (DebugConfig.logEnabled) {
            Log.d("CallxPlayer", "onPause");
        }

        if (!AppPreferences.getInstance().isPremium()) {
            if (AppPreferences.getInstance().getUsePlayerAd() == 1) {
                NativePlayerAdManager.getInstance().release();
                NativePlayerAdManager.getInstance().fetchAd(CallPlayer.this);
            }
        }

        super.onPause();
        // The unlock time is recorded only for normal opens, which keeps it paired with the PIN
        // check in onResume.
        if (!fromNotification) {
            PinLock.recordUnlockTime();
        }

    }

    /**
     * Saves the position, flips the speaker preference, and stops both loops before createPlayer
     * rebuilds playback. The new player's onPrepared seeks back to resumePosition and applies the
     * other mode's saved volume.
     */
    private void toggleEarpiece() {

        try {
            resumePosition = audioPlayer.getCurrentPosition();

            // Flip speaker on or off, update prefs
            if (AppPreferences.getInstance().isPlaybackSpeaker()) {
                AppPreferences.getInstance().setPlaybackSpeaker(false);
            }
            else {
                AppPreferences.getInstance().setPlaybackSpeaker(true);
            }

            // Re-create player for new audio stream
            uiHandler.removeCallbacks(progressUpdater);
            progressHandler.removeCallbacks(positionPoller);
            createPlayer();
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }

    }

}

/*
 * Builds one of three post-call screens from the launching intent's extras, chosen by the
 * "calltype" int in onCreate: a recorded-call panel with play, delete, save, share and note
 * actions; a missed-call panel with dial and SMS shortcuts; or a recording-disabled panel with a
 * switch for call recording. The missed and disabled panels fill in the contact name and a storage
 * bar through refreshInfo, which works on a background thread and posts its results to the main
 * looper. Native ads are shown from onResume once loaded. Until then, a local status receiver is
 * registered and every onProgress callback retries. Most actions start another activity and then
 * finish this one.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.io.File;
import java.sql.Date;
import java.util.List;

/**
 * Screen shown after a call: for a recorded call, a missed call or a call
 * made while recording was disabled.
 */
public class AfterCallActivity extends Activity implements ProgressListener {
    ImageButton deleteButton = null;
    LinearLayout playButton = null;
    ImageButton favoritesButton = null;
    ImageButton shareButton = null;
    ImageButton newNoteButton = null;
    TextView userNameView = null;
    ImageView callTypeView = null;
    TextView durationView = null;
    LinearLayout detailsLayout = null;
    TextView freeSpaceView = null;
    FrameLayout usedProgress = null;
    FrameLayout freeProgress = null;
    private String phoneNumber;
    private String contactName;
    private String fileName;
    /**
     * duration ends up holding display text such as "02:05", while intDuration keeps the raw
     * seconds string such as "125".
     */
    private String duration;
    private String intDuration;
    private String callType;
    private String format;
    private int fileSize;
    private String dateMillis;
    private String dateText;
    /**
     * Both folders are read from preferences once, when the activity object is built, not each
     * time an action runs.
     */
    private String recordingsFolder = AppPreferences.getInstance().getDefaultLocation();
    private String savedFolder = AppPreferences.getInstance().getFavoritesLocation();
    String freeSpaceText = null;
    private static int maxItems = 8;
    private Handler handler = null;
    private Activity activity = null;
    /**
     * 40 MiB, that is 1024 * 1024 * 40 = 41,943,040 bytes.
     */
    int reserveBytes = 1024 * 1024 * 40;
    LocalBroadcastManager localBroadcastManager = null;
    /**
     * Non-null only while registered with the local broadcast manager. registerStatusReceiver is
     * called only when it is null, and both updateAds and onPause set it back to null after
     * unregistering, so at most one receiver is registered at a time.
     */
    private FinishBroadcastReceiver statusReceiver = null;
    /**
     * Set to 2 by the save action just before the screen finishes.
     */
    private int resultCode = 0;

    /**
     * When a PIN lock is active, the user is sent to the PIN entry dialog instead of the main
     * recordings screen. In both cases this screen closes.
     */
    View.OnClickListener detailsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (PinLock.isPinLocked(getApplicationContext())) {
                Intent i = new Intent(getApplicationContext(), PinEntryDialog.class);
                startActivity(i);
            } else {
                Intent i = new Intent(getApplicationContext(), CallRecorder.class);
                startActivity(i);
            }
            finish();
        }
    };

    /**
     * Deletion goes through FileOperations, not through File.delete alone. The screen closes right
     * after.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Every recorded-call action builds its path the same way, from recordingsFolder plus
            // the file name taken from the extras.
            File file = new File(recordingsFolder + "/" + fileName);
            FileOperations fm = new FileOperations(AfterCallActivity.this);
            fm.deleteFile(file);
            finish();
        }
    };

    /**
     * Passes every detail of the call to the player as extras: "size" is sent as a String,
     * "intduration" holds the raw seconds and "index" is fixed at 0. This screen closes once the
     * player is started.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            File file = new File(recordingsFolder + "/" + fileName);
            Intent i = new Intent(getApplicationContext(), CallPlayer.class);
            Uri uri = Uri.fromFile(file);
            i.setData(uri);
            i.putExtra("filename", fileName);
            i.putExtra("fromnotification", true);
            i.putExtra("phone", phoneNumber);
            i.putExtra("name", contactName);
            i.putExtra("date", dateText);
            i.putExtra("duration", duration);
            i.putExtra("intduration", intDuration);
            i.putExtra("ct", callType);
            i.putExtra("size", "" + fileSize);
            i.putExtra("format", format);
            i.putExtra("index", 0);
            i.putExtra("fullpath", file.getAbsolutePath());
            i.putExtra("folder", recordingsFolder);

            startActivity(i);
            finish();
        }
    };

    View.OnClickListener shareClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            File file = new File(recordingsFolder + "/" + fileName);
            ShareCompat.IntentBuilder ib = ShareCompat.IntentBuilder.from(AfterCallActivity.this).setHtmlText(phoneNumber + "<br>" + dateText + "<br><br>" + getString(R.string.share_signature)).setType("message/rfc822").setSubject(getString(R.string.share_email_subject)).setType("audio/*");
            Intent sendableIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ib.addStream(FileProviderHelper.getShareableUri(AfterCallActivity.this, "com.zenrelix.callrecorder.fileprovider", file));
                sendableIntent = ib.getIntent();
                sendableIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                ib.addStream(Uri.parse("file://" + file.getAbsolutePath()));
                sendableIntent = ib.getIntent();
            }
            startActivity(sendableIntent);
        }
    };

    /**
     * Moves the recording into the saved folder. When the move succeeds, the database row and the
     * file record are both re-pointed from the old absolute path to the new one.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            File file = new File(recordingsFolder + "/" + fileName);
            File dest = new File(savedFolder + "/" + fileName);
            // renameTo returns false instead of throwing when the move fails, and then neither the
            // database row nor the file record is touched. resultCode is still set to 2 and the
            // screen still closes.
            boolean renameResult = file.renameTo(dest);
            if (renameResult) {
                CallDataStore.getInstance().moveRecordingInfo(getApplicationContext(), file.getAbsolutePath(), dest.getAbsolutePath());
                FileOperations fm = new FileOperations(getApplicationContext());
                fm.syncRenamedFile(file, dest, 0, false);
            }
            resultCode = 2;
            finish();
        }
    };

    /**
     * Opens the note editor for this recording, passing its absolute path, its file name and its
     * folder. This activity finishes right after starting the editor.
     */
    View.OnClickListener newNoteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(activity, NewNoteActivity.class);

            File file = new File(recordingsFolder + "/" + fileName);
            String fullPath = file.getAbsolutePath();

            intent.putExtra("file", fullPath);
            intent.putExtra("name", fileName);
            intent.putExtra("folder", recordingsFolder);
            startActivityForResult(intent, NewNoteActivity.requestCode);
            finish();
        }
    };

    View.OnClickListener callSmsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call is placed
            // from here. finish runs only if startActivity returns. If no app handles the intent,
            // the exception is logged and the screen stays open.
            if (v.getId() == R.id.call_back) {
                try {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
                    startActivity(callIntent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } else if (v.getId() == R.id.send_sms) {
                try {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                    startActivity(smsIntent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        }
    };

    private void setupMissedCallLayout(Bundle extras) {
        // Missed-call extras use the "phone" key, unlike the "phonenumber" key used by the
        // recording-disabled layout.
        phoneNumber = extras.getString("phone");
        setContentView(R.layout.after_call_menu_missed_call);

        userNameView = (TextView) findViewById(R.id.after_user_name);
        userNameView.setText(phoneNumber);
        usedProgress = (FrameLayout) findViewById(R.id.progress_used);
        freeProgress = (FrameLayout) findViewById(R.id.progress_free);
        freeSpaceView = (TextView) findViewById(R.id.tv_free_space);
        View callreco = findViewById(R.id.call_back);
        callreco.setOnClickListener(callSmsClickListener);
        callreco = findViewById(R.id.send_sms);
        callreco.setOnClickListener(callSmsClickListener);
        // The raw number is shown first. refreshInfo replaces it with a contact name only if the
        // lookup returns a non-empty one.
        refreshInfo();
    }

    private void setupRecDisabledLayout(Bundle extras) {
        phoneNumber = extras.getString("phonenumber");
        duration = extras.getString("duration");
        callType = extras.getString("type");

        setContentView(R.layout.after_call_menu_rec_disabled);

        userNameView = (TextView) findViewById(R.id.after_user_name);
        userNameView.setText(phoneNumber);
        usedProgress = (FrameLayout) findViewById(R.id.progress_used);
        freeProgress = (FrameLayout) findViewById(R.id.progress_free);
        freeSpaceView = (TextView) findViewById(R.id.tv_free_space);
        callTypeView = (ImageView) findViewById(R.id.play_call_type);

        // Any type other than "inc", including an unknown value, shows the outgoing icon. A null
        // type throws NullPointerException here, which ends up in onCreate's catch block.
        if (callType.contentEquals("inc")) {
            callTypeView.setImageResource(R.drawable.ic_incoming_call_new);
        } else {
            callTypeView.setImageResource(R.drawable.ic_outgoing_call_new);
        }

        // The "duration" extra must be a decimal string of seconds, because parseInt throws
        // NumberFormatException on null or any other text.
        String formatedDuration = formatDuration(Integer.parseInt(duration));
        durationView = (TextView) findViewById(R.id.play_call_duration);
        durationView.setText(formatedDuration);

        CheckBox rb = (CheckBox) findViewById(R.id.recording_check);
        rb.setChecked(AppPreferences.getInstance().isRecordCalls());
        // Changing the box writes the recording preference immediately, with no confirmation step.
        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                AppPreferences.getInstance().setRecordCalls(isChecked);
            }
        });
        refreshInfo();
    }

    /**
     * Keeps the contact lookup and the directory scan off the main thread, then posts one Runnable
     * to the main looper, because views may only be changed there. getUsedSpaceRatio writes
     * freeSpaceText before the post, so the Runnable reads the new text.
     */
    private void refreshInfo() {
        new Thread() {
            @Override
            public void run() {
                CallRecord query = new CallRecord();
                query.name = phoneNumber;
                final CallRecord info = CallDataStore.getInstance().fillContactInfo(query);
                Handler handler = new Handler(getMainLooper());
                final float realProportion = getUsedSpaceRatio();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-empty extra from the lookup replaces the number shown; otherwise
                        // the number stays on screen.
                        if ((info.extra != null) && (info.extra.length() > 0)) {
                            userNameView.setText(info.extra);
                        }
                        freeSpaceView.setText(freeSpaceText);
                        updateProgressBars(realProportion);
                    }
                });
            }
        }.start();
    }

    public static long getAvailableBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Block size and block count are widened to long before multiplying. For example,
        // 4096-byte blocks times 1,000,000 blocks is 4,096,000,000, which is past the int range.
        long bytesAvailable = (long) stat.getBlockSize()
                * (long) stat.getAvailableBlocks();
        return bytesAvailable;
    }

    /**
     * Returns the share of the recordings in used-plus-free space. With 50 MB of recordings and
     * 950 MB free, the ratio is 50 / 1000 = 0.05. Any exception during the scan returns 0.0f, and
     * freeSpaceText then keeps its previous value.
     */
    private float getUsedSpaceRatio() {
        long dirBytes;
        long availableBytes;
        try {
            String directory = AppPreferences.getInstance().getDefaultLocation();
            // check size of the directory
            int i = 0;
            dirBytes = 0L;
            // Only direct entries are summed: a subfolder adds the length File reports for the
            // directory entry itself, not its contents. listFiles returns null for a missing or
            // unreadable folder, which leaves the total at 0.
            File[] allDirFiles = new File(directory).listFiles();
            if (allDirFiles != null) {
                for (i = 0; i < allDirFiles.length; i++) {
                    dirBytes += allDirFiles[i].length();
                }
            }
            availableBytes = getAvailableBytes();
            freeSpaceText = AppUtil.formatFileSize(availableBytes, true);
            long limit = availableBytes / reserveBytes;
        } catch (Exception x) {
            Log.e("LongpressMenuFragment", "loadRecordingsFromDir", x);
            return 0.0f;
        }

        // The recordings are counted inside the denominator, so the ratio stays below 1 whenever
        // any free space exists.
        float realProportion = (float) dirBytes / (float) (availableBytes + dirBytes);
        // small recordings would be barely visible, so the ratio is raised
        // a little for the bar to look proportional
        if (realProportion < 0.1) {
            // For example, 0.05 becomes 0.10, while a ratio of exactly 0.1 or more is left
            // unchanged.
            realProportion += 0.05;
        }
        return realProportion;
    }

    /**
     * Both bars use WRAP_CONTENT width with weights that add up to 1, so the parent LinearLayout
     * splits its remaining space between them. A ratio of 0.15 gives the used bar 15% and the free
     * bar 85%.
     */
    private void updateProgressBars(float realProportion) {
        LinearLayout.LayoutParams progressParamsNew = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,
                (float) (realProportion));
        usedProgress.setLayoutParams(progressParamsNew);

        LinearLayout.LayoutParams progressParamsFree = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,
                (float) (1.0 - realProportion));
        freeProgress.setLayoutParams(progressParamsFree);
    }


    /**
     * Reads the recorded call's extras and looks up a contact name on the calling thread, then
     * binds the views and the action listeners. Any exception, such as a missing "duration" or
     * "date" extra, stops setup at that point, leaves the later views without listeners, and is
     * only printed.
     */
    private void setupAfterCallLayout(Bundle extras) {
        try {
            phoneNumber = extras.getString("phone");
            CallRecord info = new CallRecord();
            info.name = phoneNumber;
            // The lookup result is read back from info itself rather than from a returned object.
            CallDataStore.getInstance().fillContactInfo(info);
            if ((info.extra != null) && (info.extra.length() > 0)) {
                contactName = info.extra;
            }

            fileName = extras.getString("filename");
            duration = extras.getString("duration");
            // The same extra is read twice: duration becomes display text (125 becomes "02:05")
            // and intDuration keeps "125" for the player.
            duration = formatDuration(Integer.parseInt(duration));
            callType = extras.getString("type");
            intDuration = extras.getString("duration");
            format = extras.getString("format");
            fileSize = extras.getInt("size");
            dateMillis = extras.getString("date");
            // The "date" extra is epoch milliseconds stored as a String; toLocaleString formats it
            // using the device locale.
            Date dateObj = new Date(Long.parseLong(dateMillis));
            dateText = dateObj.toLocaleString();

            // From this point phoneNumber holds the contact name when one was found. That name is
            // what appears on screen, in the share text and in the "phone" extra sent to the
            // player.
            if (contactName != null && contactName.length() > 0) {
                phoneNumber = contactName;
            }

            setContentView(R.layout.after_call_menu);

            deleteButton = (ImageButton) findViewById(R.id.btn_delete);
            playButton = (LinearLayout) findViewById(R.id.btn_play);
            favoritesButton = (ImageButton) findViewById(R.id.btn_favorites);
            shareButton = (ImageButton) findViewById(R.id.btn_share);
            newNoteButton = (ImageButton) findViewById(R.id.btn_new_note);

            userNameView = (TextView) findViewById(R.id.after_user_name);
            userNameView.setText(phoneNumber);
            durationView = (TextView) findViewById(R.id.play_call_duration);
            durationView.setText(duration);
            detailsLayout = (LinearLayout) findViewById(R.id.calldetails_aftetcall);
            detailsLayout.setOnClickListener(detailsClickListener);
            callTypeView = (ImageView) findViewById(R.id.play_call_type);

            if (callType.contentEquals("inc")) {
                callTypeView.setImageResource(R.drawable.ic_incoming_call_new);
            } else {
                callTypeView.setImageResource(R.drawable.ic_outgoing_call_new);
            }

            deleteButton.setOnClickListener(deleteClickListener);
            playButton.setOnClickListener(playClickListener);
            favoritesButton.setOnClickListener(saveClickListener);
            shareButton.setOnClickListener(shareClickListener);
            newNoteButton.setOnClickListener(newNoteClickListener);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Returns at once for premium users. If no native ad is loaded yet, a status receiver is
     * registered once and the method returns. Once an ad is loaded, the receiver is dropped and an
     * app-install ad is shown in preference to a content ad, each inflated fresh into the holder.
     * If neither ad is available, the holder is left as it was.
     */
    private void updateAds() {

        boolean isPremium = AppPreferences.getInstance().isPremium();
        if (isPremium) {
            return;
        }

        if (GoogleNativePlayerAd.getInstance().isAdLoaded()) {
            if (statusReceiver != null) {
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .unregisterReceiver(statusReceiver);
            }
            statusReceiver = null;
        } else {
            if (statusReceiver == null) {
                registerStatusReceiver();
            }
            return;
        }
        NativeAppInstallAd appInstallAd = GoogleNativePlayerAd.getInstance().getNativeAppInstallAd();
        if (appInstallAd != null) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_holder);
            rl.setVisibility(View.VISIBLE);
            NativeAppInstallAdView adView = (NativeAppInstallAdView) getLayoutInflater()
                    .inflate(R.layout.ad_app_install, rl, false);
            populateAppInstallAd(appInstallAd, adView);
            // Old ad views are removed first, so repeated calls from onResume or onProgress
            // replace the ad instead of stacking copies in the holder.
            rl.removeAllViews();
            rl.addView(adView);
            return;
        } else {
            NativeContentAd contentAd = GoogleNativePlayerAd.getInstance().getNativeContentAd();
            if (contentAd != null) {
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_holder);
                rl.setVisibility(View.VISIBLE);
                NativeContentAdView adView = (NativeContentAdView) getLayoutInflater()
                        .inflate(R.layout.ad_content, rl, false);
                populateContentAd(contentAd, adView);
                rl.removeAllViews();
                rl.addView(adView);
                return;
            }
        }
    }

    /**
     * The receiver holds the handler only through a WeakReference, so the handler field here is
     * what keeps it reachable while the receiver is registered. Only broadcasts with
     * Constants.STATUS_ACTION are delivered.
     */
    private void registerStatusReceiver() {
        handler = new MessageHandler(this);
        statusReceiver = new FinishBroadcastReceiver(handler);
        localBroadcastManager = LocalBroadcastManager
                .getInstance(getApplicationContext());
        localBroadcastManager.registerReceiver(statusReceiver,
                new IntentFilter(Constants.STATUS_ACTION));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        Bundle extras = getIntent().getExtras();

        try {
            // A missing extras bundle throws NullPointerException here, which is logged. An
            // unknown calltype sets no layout at all.
            int type = extras.getInt("calltype");
            if (type == Constants.CALL_TYPE_RECORDED) {
                setupAfterCallLayout(extras);
            } else if (type == Constants.CALL_TYPE_MISSED) {
                setupMissedCallLayout(extras);
            } else if (type == Constants.CALL_TYPE_REC_DISABLED) {
                setupRecDisabledLayout(extras);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // On KitKat and later, the status and navigation bars are made translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks ads every time the screen comes to the front. If onPause removed the receiver
        // while no ad was loaded, this registers it again.
        updateAds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is unregistered on every pause and set to null, so the next updateAds call
        // can register a new one.
        try {
            if (statusReceiver != null) {
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .unregisterReceiver(statusReceiver);
                statusReceiver = null;
            }
        } catch (Exception x) {
            x.printStackTrace();
            Crashlytics.logException(x);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Resets the shared GoogleNativePlayerAd instance on every destroy, including those caused
        // by a configuration change.
        GoogleNativePlayerAd.getInstance().resetAd();
    }

    /**
     * Splits the seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5, printed as
     * "01:02:05", while 65 gives "01:05". Hours appear only when non-zero, and values past 99
     * print with more than two digits.
     */
    private String formatDuration(int totalSecs) {
        int hours = totalSecs / 3600;
        int minutes = (totalSecs % 3600) / 60;
        int seconds = totalSecs % 60;

        String zeroPaddedSeconds = padTwoDigits(seconds);

        if (hours > 0) {
            return padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + zeroPaddedSeconds;
        } else {
            return padTwoDigits(minutes) + ":" + zeroPaddedSeconds;
        }
    }

    /**
     * Pads 0 to 9 to two characters: 0 gives "00", 7 gives "07" and 42 stays "42".
     */
    private String padTwoDigits(int number) {
        if (number == 0) {
            return "00";
        } else if (number / 10 == 0) {
            return "0" + number;
        } else {
            return String.valueOf(number);
        }
    }

    /**
     * Binds each asset view to the ad view before filling it, and calls setNativeAd last. The
     * headline, body, call-to-action and advertiser are set without checks. The first image is
     * used only when the list is non-empty, and the logo view is hidden when there is no logo. Any
     * exception is logged and leaves the view partly filled.
     */
    private void populateContentAd(NativeContentAd nativeContentAd,
                                   NativeContentAdView adView) {

        try {
            TextView headlineView = (TextView) adView
                    .findViewById(R.id.contentad_headline);
            TextView bodyView = (TextView) adView
                    .findViewById(R.id.contentad_body);
            Button callToActionButton = (Button) adView
                    .findViewById(R.id.contentad_call_to_action);
            TextView advertiserView = (TextView) adView
                    .findViewById(R.id.contentad_advertiser);

            adView.setHeadlineView(headlineView);
            adView.setImageView(adView.findViewById(R.id.contentad_image));
            adView.setBodyView(bodyView);
            adView.setCallToActionView(callToActionButton);
            adView.setLogoView(adView.findViewById(R.id.contentad_logo));
            adView.setAdvertiserView(advertiserView);

            // Some assets are guaranteed to be in every NativeContentAd.
            ((TextView) adView.getHeadlineView()).setText(nativeContentAd
                    .getHeadline());
            ((TextView) adView.getBodyView())
                    .setText(nativeContentAd.getBody());
            ((Button) adView.getCallToActionView()).setText(nativeContentAd
                    .getCallToAction());
            ((TextView) adView.getAdvertiserView()).setText(nativeContentAd
                    .getAdvertiser());

            List<NativeAd.Image> images = nativeContentAd.getImages();

            // An empty image list leaves the image view with whatever the layout gave it.
            if (images.size() > 0) {
                ((ImageView) adView.getImageView()).setImageDrawable(images
                        .get(0).getDrawable());
            }

            // Some aren't guaranteed, however, and should be checked.
            NativeAd.Image logoImage = nativeContentAd.getLogo();

            if (logoImage == null) {
                adView.getLogoView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getLogoView()).setImageDrawable(logoImage
                        .getDrawable());
                adView.getLogoView().setVisibility(View.VISIBLE);
            }

            // Assign native ad object to the native view.
            adView.setNativeAd(nativeContentAd);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Follows the same steps as the content ad, plus a choice between a video and a still image.
     * The icon and the first image are read without null or size checks. The star bar shows only
     * for a rating above zero; a null or zero rating hides it.
     */
    private void populateAppInstallAd(NativeAppInstallAd nativeAppInstallAd,
                                      NativeAppInstallAdView adView) {
        try {
            VideoController vc = nativeAppInstallAd.getVideoController();
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });

            TextView headlineView = (TextView) adView
                    .findViewById(R.id.appinstall_headline);
            TextView bodyView = (TextView) adView
                    .findViewById(R.id.appinstall_body);
            Button callToActionButton = (Button) adView
                    .findViewById(R.id.appinstall_call_to_action);

            adView.setHeadlineView(adView
                    .findViewById(R.id.appinstall_headline));
            adView.setBodyView(adView.findViewById(R.id.appinstall_body));
            adView.setCallToActionView(adView
                    .findViewById(R.id.appinstall_call_to_action));
            adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
            adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));

            // Some assets are guaranteed to be in every NativeAppInstallAd.
            ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd
                    .getHeadline());
            ((TextView) adView.getBodyView()).setText(nativeAppInstallAd
                    .getBody());
            ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd
                    .getCallToAction());
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd
                    .getIcon().getDrawable());

            MediaView mediaView = (MediaView) adView
                    .findViewById(R.id.appinstall_media);
            ImageView mainImageView = (ImageView) adView
                    .findViewById(R.id.appinstall_image);

            // Apps can check the VideoController's
            // hasVideoContent property to determine if the NativeAppInstallAd
            // has a video asset.

            if (vc.hasVideoContent()) {
                // With video content, the MediaView is registered and the still image is hidden.
                // Otherwise, the first image is shown and the MediaView is hidden.
                adView.setMediaView(mediaView);
                mainImageView.setVisibility(View.GONE);
            } else {
                adView.setImageView(mainImageView);
                mediaView.setVisibility(View.GONE);

                // At least one image is guaranteed.
                List<NativeAd.Image> images = nativeAppInstallAd.getImages();
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            }

            // These assets aren't guaranteed to be in every
            // NativeAppInstallAd, so it's important to
            // check before trying to display them.
            if (nativeAppInstallAd.getStarRating() != null
                    && nativeAppInstallAd.getStarRating().floatValue() > 0.0f) {
                ((RatingBar) adView.getStarRatingView())
                        .setRating(nativeAppInstallAd.getStarRating()
                                .floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            } else {
                adView.getStarRatingView().setVisibility(View.GONE);
            }

            // Assign native ad object to the native view.
            adView.setNativeAd(nativeAppInstallAd);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onProgress(int what, int minutesAgo, int adAvailFlag) {
        // Each progress callback re-runs updateAds; the three arguments are not read.
        updateAds();
    }
}

/*
 * Main screen of the app: a drawer menu, a tabbed ViewPager whose pages 0 and 1 hold recording
 * lists and page 2 a contact list, a search bar, and an overlay of actions for long-pressed
 * recordings. onCreate inflates the layout and binds the views. On API 23 and later it asks for
 * runtime permissions first, and a full grant posts setupMainContent; on older versions it calls
 * setupMainContent directly. That method runs one-time, preference-driven setup, rebuilds the
 * pager and registers local broadcast receivers. The static fields currentTab and
 * longpressMenuShown are shared by the page, search, back and click handlers to keep the overlay
 * and search bar in step with the visible page. onStart and onStop record lastStopTime, which
 * decides whether ads are released and reloaded.
 */
package com.zenrelix.callrecorder;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.calldorado.Calldorado;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements several callback interfaces so that fragments, the pager, progress reports and list
 * loading all call back into this single activity; each callback is implemented further down.
 */
public class CallRecorder extends AppCompatActivity implements StateListener,
        PinEntryFragment.PinEntryHost,
        RecordingActionsFragment.ActionListener,
        ViewPager.OnPageChangeListener, ProgressListener, RecordingsLoaderFragment.LoadListener
{

    /**
     * Each MessageHandler is built around this activity. refreshHandler is given to both
     * FinishBroadcastReceiver instances, and replaceMainFragment also posts resetBusyRunnable on
     * it.
     */
    private Handler refreshHandler = new MessageHandler(this);
    /**
     * Bound to the main looper in onCreate. The permission callback posts refreshRunnable through
     * it, so setupMainContent runs on the main thread.
     */
    private Handler mainHandler;
    /**
     * Used by onStart to run loadAdsRunnable 100 ms later.
     */
    private Handler adsHandler = new MessageHandler(this);
    /**
     * Used by showPermissionDialog to run the dialog's fragment transaction later, outside the
     * permission callback.
     */
    private Handler dialogHandler = new MessageHandler(this);
    /**
     * Used by setupMainContent to start startCreationTask one second later.
     */
    private Handler asyncHandler = new MessageHandler(this);
    /**
     * Used by setupMainContent to run loadAdsTask ten seconds after setup.
     */
    private Handler pollHandler = new MessageHandler(this);

    {
        // Created but never stored
        new MessageHandler(this);
    }

    /**
     * Assigned from R.id.pager in onCreate. pagerAdapter is rebuilt and re-attached on every run
     * of setupMainContent.
     */
    MyViewPager viewPager;
    MainPagerAdapter pagerAdapter;
    private int refreshCount = 0;
    /**
     * Index of the page the user is on. Only onPageSelected updates it, and setupMainContent
     * resets it to 0. Cases 0 and 1 are treated as RecListFragment pages and case 2 as a
     * ContactListFragment.
     */
    public static int currentTab = 0;
    /**
     * Set to the activity in onCreate and returned by getInstance. A later onCreate overwrites it.
     */
    private static CallRecorder instance = null;
    private int defaultTab = 1;

    /**
     * Registered in setupMainContent for ACTION_PENDING_TASK and ACTION_REFRESH_LIST and
     * unregistered in onDestroy. Before a new instance is made, the previous one is unregistered
     * so that repeated setups do not stack receivers.
     */
    private FinishBroadcastReceiver mainReceiver = null;
    /**
     * Created and registered for ACTION_ADS_LOADED in each onStart and unregistered in onStop, so
     * exactly one is registered while the activity is started.
     */
    private FinishBroadcastReceiver adsReceiver = null;
    /**
     * Time of the last onStop in milliseconds. It starts at 0, so on the first onStart the gap now
     * - 0 is far above adIntervalMs and ads are reloaded. onDestroy resets it to 0.
     */
    private long lastStopTime = 0;
    /**
     * Minimum gap between onStop and the next onStart before cached ads are released and reloaded.
     * Example: stopped at t and restarted at t + 45 000 ms gives a gap of 45 000, which is not
     * above 60 000, so no reload.
     */
    private int adIntervalMs = 60 * 1000;

    /**
     * True while the RecordingActionsFragment overlay is shown. onItemLongPress sets it before
     * committing the overlay, and clearLongpress clears it when it pops that fragment.
     */
    public static boolean longpressMenuShown = false;
    FrameLayout overlayParent;
    /**
     * When true, drawer menu clicks, select-all and the search button return without acting.
     * setupMainContent sets it to false.
     */
    private boolean isBusy = false;

    private static com.nostra13.universalimageloader.core.ImageLoaderConfiguration imageLoaderConfig = null;
    /**
     * Builds the image loader configuration on first call, with ContactPhotoLoader as its
     * downloader, and caches it in a static field. Later calls return the same object whatever
     * context they pass, so the context of the first call is the one the loader keeps. onCreate
     * passes the application context.
     */
    public static com.nostra13.universalimageloader.core.ImageLoaderConfiguration getImageLoader(Context context)
    {
        if(imageLoaderConfig == null)
        {
            com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder builder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context);
            builder.imageDownloader(new ContactPhotoLoader(context));
            imageLoaderConfig = builder.build();
        }


        return imageLoaderConfig;
    }
    private static com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = null;
    /**
     * Built once and cached. Images are cached in memory but not on disk, and they fade in over
     * 500 ms when shown.
     */
    public static com.nostra13.universalimageloader.core.DisplayImageOptions getDisplayOptions() {

        if(imageOptions == null)
        {
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(false);
            builder.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(500));
            imageOptions = builder.build();

        }

        return imageOptions;
    }


    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Converts pixels to density-independent pixels by dividing by the screen density. Example:
     * 1920 px at density 3.0 gives 640 dp.
     */
    private float pxToDp(final float px) {
        return px / getResources().getDisplayMetrics().density;
    }

    /**
     * Applies the colour map first, then makes its library calls with this activity. It needs an
     * application context, so it falls back to CallRecorderApp's context when
     * getApplicationContext returns null.
     */
    private void configureCalldorado()
    {
        setCalldoradoColors();
        Calldorado.o(this);


        Context appContext = getApplicationContext();
        if( appContext == null)
        {
            appContext = CallRecorderApp.getAppContext( );
        }
        // If the after-call-settings-imported flag is set, it is reset to false here, so the flag
        // survives at most until the next setup.
        if(AppPreferences.getInstance(appContext).isAfterCallSettingsImported())
        {
            AppPreferences.getInstance(appContext).setAfterCallSettingsImported(false);
        }

        // The map is sized for its single entry. NOTIFICATION_REMINDERS is set to false and the
        // map is passed to Calldorado.n.
        Map<Calldorado.SettingsToggle, Boolean> toToggle = new HashMap <Calldorado.SettingsToggle, Boolean>(1);
        toToggle.put(Calldorado.SettingsToggle.NOTIFICATION_REMINDERS, false);
        Calldorado.n(this , toToggle);
    }

    /**
     * Returns the activity most recently stored by onCreate, or null if onCreate has not run in
     * this process.
     */
    public static CallRecorder getInstance() {
        return instance;
    }

    /**
     * Six colour elements are mapped to plain white or black: main, tab icon/button text and
     * feature background are white; navigation, accent and main text are black. The map goes to
     * Calldorado.m.
     */
    private void setCalldoradoColors(){
        HashMap<Calldorado.ColorElement, Integer> mainColors = new HashMap<>();
        mainColors.put(Calldorado.ColorElement.MainColor, Color.WHITE);
        mainColors.put(Calldorado.ColorElement.NavigationColor, Color.BLACK);
        mainColors.put(Calldorado.ColorElement.TabIconButtonTextColor, Color.WHITE);
        mainColors.put(Calldorado.ColorElement.FeatureBgColor, Color.WHITE);
        mainColors.put(Calldorado.ColorElement.AccentColor, Color.BLACK);
        mainColors.put(Calldorado.ColorElement.MainTextColor, Color.BLACK);
        Calldorado.m(this, mainColors);
    }


    /**
     * Measures the screen only while the stored size is 1 or less, which means not yet recorded;
     * any larger stored value returns at once. Otherwise it adds a layout listener that removes
     * itself on its first callback, then reads the decor view's bottom in pixels, converts it to
     * dp and stores it. Example: a bottom of 2340 px at density 2.625 stores 891.
     */
    private void saveScreenHeight(final View view)
    {
        if(AppPreferences.getInstance(this).getScreenSize() > 1 )
        {
            return;
        }

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once :
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // Global layout listeners fire on every layout pass, so the listener is
                    // removed before measuring to keep the stored value to a single write. Before
                    // Jelly Bean the removal method has a different name.
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // Here you can get the size
                int height = getWindow().getDecorView().getBottom();
                // The cast truncates the fraction: 891.43 dp is stored as 891.
                int dpheight = (int) pxToDp(height);
                AppPreferences.getInstance().setScreenSize(dpheight);

            }
        });

    }


    /**
     * Does nothing for premium users or while the install delay has not passed. Otherwise it
     * prefetches list ads when the list-ad setting is 1 and main-list ads are enabled, loads
     * interstitials, and fetches player and exit ads when their settings are 1. Every other value
     * skips that ad type.
     */
    private void initAdsAndServices()
    {

        if(AppPreferences.getInstance().isPremium())
        {
            return;
        }
        if(InterstitialController.isInstallDelayPassed(getApplicationContext()) == false)
        {
            return;
        }

        if( AppPreferences.getInstance().getUseListAd() == 1 && AppPreferences.getInstance().isMainListAds())
        {
            NativeListAdManager.getInstance().prefetch(this);

        }

        AppPreferences.getInstance().getUseBannerAd();

        InterstitialController.loadAds(this);

        if( AppPreferences.getInstance().getUsePlayerAd() == 1 )
        {
            NativePlayerAdManager.getInstance().fetchAd(this);
        }
        if( AppPreferences.getInstance().getUseExitDialog() == 1 )
        {
            NativeExitAd.getInstance().loadAd(this);
        }
    }

    /**
     * Entry point for ad preloading; loadAdsRunnable runs it 100 ms after a qualifying onStart.
     */
    private void startServices()
    {
            initAdsAndServices();
    }

    /**
     * Runs cloud-sync checks on a new background thread so that preference reads and service
     * starts do not block the UI. Exceptions are printed and reported, and the thread then ends,
     * so a failure in the Dropbox part skips the Drive and token-error checks.
     */
    private void startBackgroundSync()
    {

        new Thread() {
            @Override
            public void run() {

                try {

                // A linked account whose token has not been converted gets its token restored and
                // marked converted, and any pending Dropbox job is cancelled. A linked account
                // already converted just starts DropboxService. Unlinked accounts take neither
                // branch.
                if(AppPreferences.getInstance(CallRecorder.this).isDropboxLinked() && AppPreferences.getInstance(CallRecorder.this).isDropboxTokenConverted() == false)
                {
                    DropboxTokenLoader.restoreDropboxToken(CallRecorder.this);
                    AppPreferences.getInstance(CallRecorder.this).setDropboxTokenConverted(true);
                    if(SyncJobs.hasDropboxJob(CallRecorder.this))
                    {
                        SyncJobs.cancelDropboxJob(CallRecorder.this);
                    }
                }
                else if(AppPreferences.getInstance(CallRecorder.this).isDropboxLinked() && AppPreferences.getInstance(CallRecorder.this).isDropboxTokenConverted())
                {
                    DropboxService.startService(CallRecorder.this);
                }

                // Runs once, while the first-time flag for the Drive REST path is set. The three
                // stored Drive folder ids are cleared, and a linked Drive account is unlinked, its
                // job cancelled and the user told through notification id 8 and a toast.
                if(AppPreferences.getInstance(CallRecorder.this).isGdriveRestApiFirstTime() == true) {
                    // Clear the stored Google Drive folder ids
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CallRecorder.this);
                    SharedPreferences.Editor edit = preferences.edit();
                    // On Android SharedPreferences, putString with a null value removes the key,
                    // so the folder ids read as absent afterwards.
                    edit.putString("PREF_CALL_X_FOLDER_DRIVE_ID", null);
                    edit.putString("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", null);
                    edit.putString("PREF_FAVORITES_FOLDER_DRIVE_ID", null);
                    edit.apply();
                    // Unlink Google Drive if it is linked
                        if(AppPreferences.getInstance(CallRecorder.this).isGdriveLinked()) {
                            AppPreferences.getInstance(CallRecorder.this).setGdriveLinked(false);
                            if(SyncJobs.hasGdriveJob(CallRecorder.this))
                            {
                                SyncJobs.cancelGdriveJob(CallRecorder.this);

                            }
                            RecordingNotifier.showRecordingNotification(CallRecorder.this, 8, getResources().getString(R.string.gdrive_not_linked));
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    // Toast must be shown from the UI thread, so it is posted with
                                    // runOnUiThread from this background thread.
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.gdrive_not_linked), Toast.LENGTH_LONG).show();

                                }
                            });
                        }
                    // The next startups of the app should not trigger this code
                    AppPreferences.getInstance(CallRecorder.this).disableGdriveRestApiFirstTime();
                }
                    else if(AppPreferences.getInstance(CallRecorder.this).isGdriveLinked())
                    {
                        // Reached only on later launches, after the first-time flag has been
                        // cleared; a linked Drive account then starts its service.
                        GoogleDriveService.runThisService(CallRecorder.this);
                    }


                // The token-error flag is cleared before the notice is shown, so the error is
                // reported once. loadAdsTask checks the same flag, and whichever runs first
                // reports it.
                if(AppPreferences.getInstance(CallRecorder.this).isDropboxTokenError())
                {
                    AppPreferences.getInstance(CallRecorder.this).setDropboxTokenError(false);
                    RecordingNotifier.showRecordingNotification(CallRecorder.this, 4, getResources().getString(R.string.not_linked));
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_linked), Toast.LENGTH_LONG).show();

                        }
                    });
                }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    CrashReporter.recordException(e);
                }

            }
        }.start();
    }

    /**
     * Runs ContactsLoader on AsyncTask.THREAD_POOL_EXECUTOR instead of the default serial
     * executor, so it can run alongside other AsyncTasks.
     */
    final Runnable startCreationTask = new Runnable() {
        @Override
        public void run() {
            new ContactsLoader(CallRecorder.this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);

        }
    };

    /**
     * Runs after permissions are granted, or directly below API 23, and again each time
     * refreshRunnable is posted. It resets the tab and busy state, starts contact creation or
     * conversion, shows warnings, stores first-launch timestamps, opens the terms screen and sets
     * GDPR flags. It then prepares storage, remaps settings, starts background sync, rebuilds the
     * pager and receiver, and schedules ad work and cache clean-up.
     */
    private void setupMainContent() {
        isBusy = false;


        currentTab = 0;
        updatePremiumButton();

        // First launch with no contacts created: creation is marked started and converted, then
        // run one second later. Marking it converted keeps the conversion branch below from firing
        // on later launches.
        if( AppPreferences.getInstance(CallRecorder.this).isFirstTime() == true && AppPreferences.getInstance(CallRecorder.this).isContactsCreated() == false)
        {
            Log.e("CallRecorder", "Starting Creation AsyncTask");

            AppPreferences.getInstance(CallRecorder.this).setContactsCreationStarted(true);
            AppPreferences.getInstance(CallRecorder.this).setContactsConverted(true);
            asyncHandler.postDelayed(startCreationTask, 1000);

        }
        else if(AppPreferences.getInstance(CallRecorder.this).isFirstTime() == false && AppPreferences.getInstance(CallRecorder.this).isContactsConverted() == false)
        {
            Log.e("CallRecorder", "Starting Conversion Service");
            ContactsConvertService.startConversion(this);
        }

        // Restarts a creation that was started earlier but never finished. On a first launch
        // isFirstTime is still true here, because ensureStorageFolders clears it later in this
        // method, so this branch and the first one never both run in one pass.
        if( AppPreferences.getInstance(CallRecorder.this).isFirstTime() == false && AppPreferences.getInstance(CallRecorder.this).isContactsCreationStarted() == true && AppPreferences.getInstance(CallRecorder.this).isContactsCreated() == false) {

            AppPreferences.getInstance(CallRecorder.this).setContactsCreationStarted(true);
            AppPreferences.getInstance(CallRecorder.this).setContactsConverted(true);
            asyncHandler.postDelayed(startCreationTask, 1000);

        }

        // Both warnings replace the contents of R.id.warning_holder. When both apply, the
        // notification warning ends up visible and a back press pops to the permission warning.
        showPermissionWarning();
        showNotificationWarning();

        configureCalldorado();

        // Each first-launch timestamp is written only when its key still reads the default 0, so
        // later setups leave the original time alone. Mode 0 is Context.MODE_PRIVATE.
        long currentMillis = System.currentTimeMillis();
        SharedPreferences appRaterPreferences = getSharedPreferences("apprater_call_x", 0);
        long apprater_date_firstlaunch = appRaterPreferences.getLong("date_firstlaunch_call_x", 0);
        if(apprater_date_firstlaunch == 0)
        {
            SharedPreferences.Editor editor = appRaterPreferences.edit();
            editor.putLong("date_firstlaunch_call_x", currentMillis);
            editor.apply();
        }

        SharedPreferences reminderPreferences = getSharedPreferences("upgrade_reminder_call_x", 0);
        long upgrade_date_firstlaunch = reminderPreferences.getLong("upgrade_reminder_date_firstlaunch_call_x", 0);

        if(upgrade_date_firstlaunch == 0)
        {
            SharedPreferences.Editor editor = reminderPreferences.edit();
            editor.putLong("upgrade_reminder_date_firstlaunch_call_x", currentMillis);
            editor.apply();
        }



        // The terms screen comes first until they are accepted (onActivityResult stores it).
        if(!AppPreferences.getInstance(CallRecorder.this).isTermsAccepted())
        {
            // startActivityForResult returns at once, so the rest of setup continues while the
            // terms screen is shown.
            startActivityForResult(new Intent(this, TermsActivity.class), TermsActivity.requestCode);
        }

        // This is completely for new users
        if(AppPreferences.getInstance(CallRecorder.this).isFirstTime())
        {
            // EU users are flagged for a GDPR check on first launch. Every first-time user is
            // marked handled.
            if(CookiePolicy.isEuUser(getApplicationContext()))
            {
                AppPreferences.getInstance(CallRecorder.this).setGdprShouldCheck(true);
            }

            AppPreferences.getInstance(CallRecorder.this).setGdprHandled(true);

        }
        //If the app is already installed
        else
        {
            // Installs from before GDPR handling get the handled flag set once and are not flagged
            // for a check.
            if(!AppPreferences.getInstance(CallRecorder.this).isGdprHandled())
            {
                    AppPreferences.getInstance(CallRecorder.this).setGdprHandled(true);

            }
        }

        // The upgrade reminder is checked only when the rating prompt is not due, so this pass
        // never triggers both.
        if(!RatingManager.getInstance().shouldShowRating(CallRecorder.this))
        {
            UpgradeReminder.checkUpgradeReminder(CallRecorder.this);
        }

        // Premium status overrides the EU check flag set above.
        if(AppPreferences.getInstance(CallRecorder.this).isPremium())
        {
            AppPreferences.getInstance(CallRecorder.this).setGdprShouldCheck(false);
        }

        // ensureStorageFolders clears isFirstTime on a first launch, so every check of that flag
        // above must stay before this call.
        ensureStorageFolders();
        updateLaunchCounters();
        startBackgroundSync();

        long millis = System.currentTimeMillis();
        // Stores whole seconds since the epoch. Example: 5 000 750 ms becomes 5 000 s, with the
        // remainder dropped.
        int seconds = (int) (millis / 1000);
        AppPreferences.getInstance(CallRecorder.this).setAppUsedTime(seconds);

        try
        {
            // Detaches any adapter from an earlier setup before a new one is made. A failure here
            // is printed and setup goes on.
            viewPager.setAdapter(null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), getApplicationContext());
        // The adapter keeps overlayParent as contentView, the same FrameLayout that
        // onItemLongPress re-ids to host the action overlay.
        pagerAdapter.contentView = overlayParent;
        viewPager.setAdapter(pagerAdapter);
        // With pages 0 to 2 and a limit of 2 on each side, every page stays attached. That lets
        // getPageFragment reach pages 0 and 1 from any selected page.
        viewPager.setOffscreenPageLimit(2);

        tabLayout.setViewPager(viewPager);
        // Page changes go to onPageSelected, which keeps currentTab, the overlay and the search
        // bar consistent.
        viewPager.setOnPageChangeListener(this);

        saveScreenHeight(viewPager);
        if (mainReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mainReceiver);
        }
        // One receiver instance, built on refreshHandler, is registered for both actions.
        // Unregistering it once removes both registrations.
        mainReceiver = new FinishBroadcastReceiver(refreshHandler);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.registerReceiver(mainReceiver, new IntentFilter(Constants.ACTION_PENDING_TASK));
        broadcastManager.registerReceiver(mainReceiver, new IntentFilter(Constants.ACTION_REFRESH_LIST));

        if(AppPreferences.getInstance(this).isChangingLocale())
        {
            // After a language change both recording lists are refreshed once, and the flag is
            // cleared so later setups skip this.
            refreshAll(0, 0);
            AppPreferences.getInstance(this).setChangingLocale(false);
        }

        pollHandler.postDelayed(loadAdsTask, 10000);

        // The cache size check and clean-up run on a separate thread so file work stays off the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheUtils.clearCacheIfLarge(CallRecorder.this);
            }
        }).start();

    }

    /**
     * Posted by onStart only when more than adIntervalMs has passed since the last onStop.
     */
    final Runnable loadAdsRunnable = new Runnable() {

        @Override
        public void run() {

            startServices();

        }
    };
    /**
     * Posted ten seconds after setup. It reports a pending Dropbox token error with notification
     * id 4 only, without the toast used by startBackgroundSync, and then starts SettingsFetchTask
     * on the thread pool executor.
     */
    final Runnable loadAdsTask = new Runnable() {

        @Override
        public void run() {



            if (AppPreferences.getInstance().isDropboxTokenError()) {
                AppPreferences.getInstance().setDropboxTokenError(false);
                RecordingNotifier.showRecordingNotification(CallRecorder.this, 4, getResources().getString(R.string.not_linked));


            }
            final SettingsFetchTask settingsFetchTask = new SettingsFetchTask();
            settingsFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        }
    };

    /**
     * Reloads both recording lists with refreshFolders(true, false). Any exception, such as a page
     * that is null or not a RecListFragment, is logged and the refresh of the remaining page is
     * skipped.
     */
    private void refreshTabs(final int refreshType, final int newFolderId)
    {
        try
        {
            RecListFragment fragment1 = (RecListFragment) pagerAdapter.getPageFragment(viewPager, 0);
            RecListFragment fragment2 = (RecListFragment) pagerAdapter.getPageFragment(viewPager, 1);
            fragment1.refreshFolders(true, false);
            fragment2.refreshFolders(true, false);
            Log.d("CallRecorder", "Refresh all from Service");

        }
        catch (Exception e)
        {
            Log.e("CallRecorder", "RefreshFromService", e);
        }
    }

    /**
     * Chooses the storage paths by API level: on Q and above, the scoped root and the fallback
     * default and favorites locations; below Q, the classic ones. It creates .nomedia markers and
     * folders, runs a one-time migration on Q itself, and on a first launch passes the consent
     * conditions and writes a greeting recording.
     */
    private void ensureStorageFolders() {

        String rootStorageLocation = null;
        String defaultStorageLocation = null;
        String favoritesStorageLocation = null;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
             rootStorageLocation = AppPreferences.getInstance(this).getScopedRootLocation();
             defaultStorageLocation = AppPreferences.getInstance(this).getDefaultLocationFallback();
             favoritesStorageLocation = AppPreferences.getInstance(this).getFavoritesLocationFallback();
         }
        else
         {
             rootStorageLocation = AppPreferences.getInstance(this).getRootLocation();
        defaultStorageLocation = AppPreferences.getInstance(CallRecorder.this).getDefaultLocation();
        favoritesStorageLocation = AppPreferences.getInstance(CallRecorder.this).getFavoritesLocation();
        }
        // If any of the three paths is missing, a NullPointerException is reported without being
        // thrown, and marker creation is skipped. The folder and first-launch steps below still
        // run.
        if(rootStorageLocation == null || defaultStorageLocation == null || favoritesStorageLocation == null)
        {
            CrashReporter.recordException(new NullPointerException("rootStorageLocation or defaultStorageLocation or favoritesStorageLocation is null"));
        }
        else {
            // A .nomedia file is the Android convention that keeps media scanners from indexing a
            // folder's audio.
            String nomediafile = rootStorageLocation + "/.nomedia";
            String defaultNomediafile = defaultStorageLocation + "/.nomedia";
            String favoritesNomediafile = favoritesStorageLocation + "/.nomedia";
            File f = new File(nomediafile);
            File f2 = new File(defaultNomediafile);
            File f3 = new File(favoritesNomediafile);

            // Only the root marker is checked. If it exists, the default and favorites markers are
            // not recreated even when they are missing. createNewFile runs root first, so an
            // IOException there leaves the other two uncreated.
            if (f.exists() == false) {
                try {
                    f2.getParentFile().mkdirs();
                    f3.getParentFile().mkdirs();
                    f.createNewFile();
                    f2.createNewFile();
                    f3.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Start file migration on first app relaunch after running android 10
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // Runs only while the move-files flag is false. The dialog is tagged
            // migration_progress_dialog so onProgress can find and dismiss it on
            // STATUS_MIGRATION_FINISHED. UpgradeMoveFilesService starts even when showing the
            // dialog failed.
            if (AppPreferences.getInstance(this).isUpgradeMoveFile() == false) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager != null) {
                    try {
                        // IllegalStateException is dropped without logging; any other exception is
                        // logged and reported.
                        ProgressDialogFragment pdf = ProgressDialogFragment.newInstance(0, R.string.progress_message, true);
                        pdf.show(fragmentManager, "migration_progress_dialog");
                    } catch (IllegalStateException e) {
                        // ignored
                    } catch (Exception e) {
                        Log.e("CallRecorder", "ProgressFragmentDialog err", e);
                        CrashReporter.recordException(e);
                    }
                }

                UpgradeMoveFilesService.start(this);
            }
        }
        // The recording folders are created whenever both paths are known, even when the root path
        // is null.
        if(defaultStorageLocation != null && favoritesStorageLocation != null) {
            File dirDefault = new File(defaultStorageLocation);
            File favorties = new File(favoritesStorageLocation);
            if(dirDefault.exists() == false) {
                dirDefault.mkdirs();
            }
            if(favorties.exists() == false) {
                favorties.mkdirs();
            }
        }

        // Everything below runs only on a first launch.
        if( AppPreferences.getInstance(CallRecorder.this).isFirstTime() == false) {
            return;
        }

        // Both the EULA and PRIVACY_POLICY conditions are put in the map as true before it is
        // passed to Calldorado.a.
        HashMap<Calldorado.Condition, Boolean> consentConditions = new HashMap<Calldorado.Condition, Boolean>();
        consentConditions.put(Calldorado.Condition.EULA, true);
        consentConditions.put(Calldorado.Condition.PRIVACY_POLICY, true);
        Calldorado.a(this, consentConditions);
        try {
            if (AppPreferences.getInstance(CallRecorder.this).isFirstTime() == true) {
                // The first-time flag is cleared before the copy, so a failed or skipped greeting
                // copy is not retried on later launches.
                AppPreferences.getInstance(CallRecorder.this).setFirstTime(false);
                if(defaultStorageLocation == null)
                {
                    return;
                }

                // Reads the raw greeting resource into memory in 1024-byte chunks. The loop ends
                // when read returns -1, and the stream is closed even if reading fails.
                InputStream is = getResources().openRawResource(R.raw.greeting);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int bytesRead;
                try {
                    while ((bytesRead = is.read(b, 0, b.length)) >= 0) {
                        baos.write(b, 0, bytesRead);
                    }
                } finally {
                    is.close();
                }
                byte[] byteArray = baos.toByteArray();
                long millis = System.currentTimeMillis();
                // The file name embeds the current time. Example: with millis 1234 the file is
                // CALLX_Welcome--inc--1234--102--0--.mp3 in the default folder.
                FileOutputStream fos = new FileOutputStream( defaultStorageLocation + "/CALLX_Welcome--inc--" + millis + "--102--0--.mp3");
                try {
                    fos.write(byteArray);
                } finally {
                    fos.close();
                }

            }
        } catch (Exception e) {
            // Any failure while copying is logged. The first-time flag stays cleared.
            Log.e("CallRecorder", "ERROR Copying greeting file:", e);
        }
    }

    /**
     * Remaps the stored quality level once, guarded by the settings-converted flag: 999 becomes 3,
     * 1 becomes 2, 2 becomes 3 and 3 becomes 1, and any other value is kept. The flag is set in
     * every path that passes the guard, so a second call returns at once. Example: a stored 2 is
     * saved as 3.
     */
    private void updateLaunchCounters()
    {
        if(AppPreferences.getInstance(this).isSettingsConverted() == true)
        {
           return;
        }

        int currentCounter = AppPreferences.getInstance(this).getQualityLevel();

        if(currentCounter == 999)
        {
            AppPreferences.getInstance(this).setQualityLevel(3);
            AppPreferences.getInstance(this).setSettingsConverted(true);
            return;
        }

        if(currentCounter == 1)
        {
            AppPreferences.getInstance(this).setQualityLevel((2));
        }
        else if(currentCounter == 2)
        {
            AppPreferences.getInstance(this).setQualityLevel((3));
        }
        else if(currentCounter == 3)
        {
            AppPreferences.getInstance(this).setQualityLevel((1));
        }


        AppPreferences.getInstance(this).setSettingsConverted(true);
        return;
    }

    /**
     * Premium users see a disabled button with the premium label and icon; others see an enabled
     * upgrade button with its icon on the left. upgradeButton is assigned in bindButtons, so this
     * must not run before bindButtons.
     */
    private void updatePremiumButton()
    {
        if(AppPreferences.getInstance(CallRecorder.this).isPremium())
        {
            upgradeButton.setText(R.string.premium);

            Drawable d = getResources().getDrawable(R.drawable.premium_new);
            upgradeButton.setEnabled(false);
            upgradeButton.setCompoundDrawablesWithIntrinsicBounds(
                    d,null,null,null);

        }
        else
        {
            upgradeButton.setText(R.string.upgrade);
            upgradeButton.setEnabled(true);
            Drawable d = getResources().getDrawable(R.drawable.upgrade_new);
            upgradeButton.setCompoundDrawablesWithIntrinsicBounds(
                    d,null,null,null);

        }
    }

    /**
     * onActivityResult also matches the TermsActivity and NewNoteActivity request codes and the
     * literals 999 and 42, so any new code must not collide with these values.
     */
    private static int exitDialogRequestCode = 770;
    public static int folderRequestCode = 771;

    private void shareApp()
    {
        // Plain-text share intent shown through a chooser. FLAG_ACTIVITY_NEW_TASK is added to the
        // chooser intent.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_this_app_caption));
        i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_callx));

        Intent chooser = Intent.createChooser(i, "Share");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);
    }

    Button homeButton;
    Button settingsButton;
    Button notificationSettingsButton;
    Button memorySettingsButton;
    Button languageButton;
    Button gmailButton;

    Button dropboxButton;
    Button googleDriveButton;
    Button upgradeButton;
    Button shareButton;

    Button adSettingsButton;
    Button pinCodeButton;
    Button callerIdButton;

    Button shakeSettingsButton;

    /**
     * Looks up each drawer button and attaches the shared menuClickListener, so it must run after
     * setContentView. The Drive button is wired and visible only on KitKat and above. The ad
     * settings button is wired and visible only for non-premium EU users; otherwise it is hidden
     * and has no listener.
     */
    void bindButtons()
    {
        homeButton = (Button) findViewById(R.id.button_home);
        homeButton.setOnClickListener(menuClickListener);

        settingsButton = (Button) findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(menuClickListener);

        languageButton = (Button) findViewById(R.id.button_language);
        languageButton.setOnClickListener(menuClickListener);

        pinCodeButton = (Button) findViewById(R.id.button_pin_code_protection);
        pinCodeButton.setOnClickListener(menuClickListener);

        callerIdButton = (Button) findViewById(R.id.caller_id_settings);
        callerIdButton.setOnClickListener(menuClickListener);

        shakeSettingsButton = (Button) findViewById(R.id.button_shake_settings);
        shakeSettingsButton.setOnClickListener(menuClickListener);

        notificationSettingsButton = (Button) findViewById(R.id.button_notification_settings);
        notificationSettingsButton.setOnClickListener(menuClickListener);

        memorySettingsButton = (Button) findViewById(R.id.button_memory_settings);
        memorySettingsButton.setOnClickListener(menuClickListener);

        gmailButton = (Button) findViewById(R.id.button_gmail);
        gmailButton.setOnClickListener(menuClickListener);

        dropboxButton = (Button) findViewById(R.id.button_dropbox);
        dropboxButton.setOnClickListener(menuClickListener);

        googleDriveButton = (Button) findViewById(R.id.button_googledrive);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            googleDriveButton.setOnClickListener(menuClickListener);
            googleDriveButton.setVisibility(View.VISIBLE);
        }
        else
        {
            googleDriveButton.setVisibility(View.GONE);
        }

        upgradeButton = (Button) findViewById(R.id.button_upgrade);
        upgradeButton.setOnClickListener(menuClickListener);

        shareButton = (Button) findViewById(R.id.button_share);
        shareButton.setOnClickListener(menuClickListener);

        adSettingsButton = (Button) findViewById(R.id.button_ad_settings);



        if(AppPreferences.getInstance(CallRecorder.this).isPremium())
        {
            adSettingsButton.setVisibility(View.GONE);
        }
        else if(CookiePolicy.isEuUser(this))
        {
            adSettingsButton.setVisibility(View.VISIBLE);
            adSettingsButton.setOnClickListener(menuClickListener);
        }
        else
        {
            adSettingsButton.setVisibility(View.GONE);
        }

        updatePremiumButton();



    }

    Button.OnClickListener menuClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The drawer is toggled before the busy check, so tapping a drawer item closes the
            // drawer even when the action is then skipped. Any exception in the dispatch is
            // reported rather than thrown.
            try
            {
                int id = view.getId();
                toggleDrawer();
                if (isBusy)
                {
                    return;
                }


                if (longpressMenuShown) {

                    // An open action overlay is dismissed before another screen is shown, which
                    // also resets the current page's selection.
                    clearLongpress(0, 0, 0);

                }

                switch (id)
                {
                    case R.id.button_home:
                        // A null fragment tells replaceMainFragment to pop the whole back stack
                        // and return to the pager.
                        replaceMainFragment(null);
                        break;
                    case R.id.button_settings:
                        Fragment settingsFragment = new RecordSettingsFragment();

                        replaceMainFragment(settingsFragment);
                        break;
                    case R.id.button_language:
                        Fragment languageFragment = new LanguageFragment();
                        replaceMainFragment(languageFragment);
                        break;
                    case R.id.button_pin_code_protection:
                        Fragment pinCodeFragment = new PinEntryFragment();
                        replaceMainFragment(pinCodeFragment);
                        break;
                    case R.id.caller_id_settings:
                        // Calldorado.c is called with this activity, and the overlay permission
                        // counter is reset to 0.
                        Calldorado.c(CallRecorder.this);
                        AppPreferences.getInstance().setOverlayPermissionCounter(0);
                        break;
                    case R.id.button_shake_settings:
                        Fragment shakeSettingsFragment = new ShakeSettingsFragment();
                        replaceMainFragment(shakeSettingsFragment);
                        break;
                    case R.id.button_notification_settings:
                        Fragment notificationSettingsFragment = new NotificationSettingsFragment();
                        replaceMainFragment(notificationSettingsFragment);
                        break;
                    case R.id.button_memory_settings:
                        Fragment memorySettingsFragment = new MemorySettingsFragment();
                        replaceMainFragment(memorySettingsFragment);
                        break;
                    case R.id.button_dropbox:
                        Fragment dropboxFragment = new DropboxSettingsFragment();
                        replaceMainFragment(dropboxFragment);
                        break;

                    case R.id.button_googledrive:
                        Fragment googleDriveFragment = new GoogleDriveFragment();
                        replaceMainFragment(googleDriveFragment);
                        break;
                    case R.id.button_upgrade:
                        Intent i = new Intent(CallRecorder.this, UpgradeActivity.class);
                        CallRecorder.this.startActivity(i);
                        break;
                    case R.id.button_share:
                        shareApp();
                        break;
                    case R.id.button_ad_settings:
                        // Opens the system ads privacy settings. If no activity handles that
                        // action, it retries through a chooser with FLAG_ACTIVITY_NEW_TASK; a
                        // second failure is reported.
                        Intent intent = new Intent("com.google.android.gms.settings.ADS_PRIVACY");
                        try
                        {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Intent intentMaybe = Intent.createChooser(intent, "");
                            intentMaybe.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try
                            {
                                startActivity(intentMaybe);
                            }
                            catch (Exception e2)
                            {
                                CrashReporter.recordException(e2);
                            }
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                CrashReporter.recordException(e);
            }
        }
    };




    /**
     * replaceMainFragment posts this on refreshHandler with a 60 ms delay after each replacement.
     */
    final Runnable resetBusyRunnable = new Runnable() {

        @Override
        public void run()
        {
        }
    };



    /**
     * Shows the overlay permission screen when either check holds: the overlay permission is
     * missing and remote config flag 9 allows the warning, or required permissions are missing and
     * flag 10 allows it. The fragment replaces R.id.warning_holder and is added to the back stack.
     * commitAllowingStateLoss avoids an exception when the state is already saved.
     */
    public void showPermissionWarning() {
        boolean a = false;
        boolean b = false;
        if( !OverlayPermissionFragment.hasOverlayPermission(CallRecorder.this)
                && RemoteConfigHelper.shouldShowPermissionsWarning9(CallRecorder.this))
        {
            a = true;
        }

        if(!OverlayPermissionFragment.hasRequiredPermissions(CallRecorder.this)
                && RemoteConfigHelper.shouldShowPermissionsWarning10(CallRecorder.this)) {
            b = true;
        }

        if( a == true || b == true )
        {
            OverlayPermissionFragment fragment = new OverlayPermissionFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.warning_holder,
                    fragment, "blabla");
            fragmentTransaction.addToBackStack("firstlevel");
            fragmentTransaction.commitAllowingStateLoss();
        }

    }

    /**
     * Shown only where private calls are supported. It uses the same container and tag as the
     * permission warning, so it replaces that warning when both are shown in one setup.
     */
    public void showNotificationWarning() {
        if(!PrivateCallsInfoFragment.isPrivateCallsSupported(this)) {
            return;
        }
        PrivateCallsInfoFragment fragment = new PrivateCallsInfoFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.warning_holder,
                fragment, "blabla");
        fragmentTransaction.addToBackStack("firstlevel");
        fragmentTransaction.commitAllowingStateLoss();
    }


    /**
     * Same reload as refreshTabs, logged at info level. setupMainContent calls it after a language
     * change.
     */
    public void refreshAll(int refreshType, int newFolderId)
    {
        try
        {
            RecListFragment fragment1 = (RecListFragment) pagerAdapter.getPageFragment(viewPager, 0);
            RecListFragment fragment2 = (RecListFragment) pagerAdapter.getPageFragment(viewPager, 1);
            fragment1.refreshFolders(true, false);
            fragment2.refreshFolders(true, false);
            Log.i("CallRecorder", "Refresh all from Service");

        }
        catch (Exception e)
        {
            Log.e("CallRecorder", "refreshAll", e);
        }
    }
    /**
     * Keeps the action overlay in step with the selection list of pageNum. A non-empty list
     * updates the shown overlay's buttons with the count; an empty list dismisses the overlay and
     * returns true. When the overlay is already shown it returns true after the update. Otherwise
     * it builds and commits a new overlay, returning false only when no transaction or overlay
     * container is available.
     */
    boolean onItemLongPress(CallRecord callLogObj, int absPosition, int pageNum) {

        if(ItemListStore.getInstance().getList(pageNum).size() > 0)
        {
            Fragment f = getSupportFragmentManager().findFragmentByTag("LongpressMenuFragment");
            if(f != null)
            {
                ((RecordingActionsFragment) f).updateButtons(ItemListStore.getInstance().getList(pageNum).size());
            }
        }
        else if(ItemListStore.getInstance().getList(pageNum).size() == 0)
        {
            clearLongpress(0, 0, 0);
            return true;
        }

        if (longpressMenuShown == true)
        {
            return true;
        }

        Log.w("CallRecorder", "CallLog just got an item clicked: " + callLogObj.subtitle);


        FragmentManager fm = getSupportFragmentManager();
        fm.findFragmentByTag("LongpressMenuFragment");

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (fragmentTransaction == null) {
            return false;
        }

        if (this.overlayParent == null) {
            return false;
        }

        // Container id unique to the long-pressed item
        int overlayId = absPosition + 100000;
        // The overlay container gets an id based on the item. Example: absPosition 7 gives id
        // 100007. The replace below targets that id, so the id must be set before the transaction
        // is committed.
        this.overlayParent.setId(overlayId);

        // The extra text is shown as the contact name when present, otherwise the record's name.
        String contactNameDisplay = callLogObj.extra == null ? callLogObj.name : callLogObj.extra;
        Date callDate = null;
        try {
            // A missing date is written back into the record as the current millis. A date that
            // fails to parse, for example "abc", falls back to the current time, so callDate is
            // never null below.
            if (callLogObj.date == null)
            {
                callLogObj.date = "" + System.currentTimeMillis();
            }

            callDate = new Date(Long.parseLong(callLogObj.date));
      }
     catch (Exception e) {
         e.printStackTrace();
         callDate = new Date(System.currentTimeMillis());
     }


        // The flag is set before the asynchronous commit, so a second long-press before the
        // fragment attaches takes the early return instead of adding another overlay.
        longpressMenuShown = true;
        // toLocaleString formats the call date in the device's default locale for the overlay's
        // header.
        RecordingActionsFragment fragment = RecordingActionsFragment.newInstance(currentTab, absPosition, callLogObj, callLogObj.subtitle, callLogObj.note, "", "", contactNameDisplay, callDate.toLocaleString());
        fragmentTransaction.replace(overlayId, fragment, "LongpressMenuFragment");
        fragmentTransaction.addToBackStack("firstlevel");
        fragmentTransaction.commitAllowingStateLoss();

        return true;
    }

    /**
     * Premium users never see an interstitial here. Others get
     * InterstitialController.showInterstitial once the install delay has passed. It is called
     * after home navigation, after leaving a detail screen and after every overlay dismissal.
     */
    public void maybeShowAds(int   fromPage) {

        if(AppPreferences.getInstance().isPremium()) {
            return;
        }


        if(InterstitialController.isInstallDelayPassed(getApplicationContext()))
        {
            InterstitialController.showInterstitial(this);
        }

    }



    /**
     * The dialog transaction is posted on dialogHandler instead of run inside the permission
     * callback. It is added with the tag loading and committed allowing state loss; failures are
     * printed.
     */
    public void showPermissionDialog(final String permission) {
        dialogHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PermissionDialogFragment dialogFragment = PermissionDialogFragment.newInstance(permission);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(dialogFragment, "loading");
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Starts the purchase flow on the BillingManager created in the first onResume; before that
     * adManager is null.
     */
    public void refreshAds() {

        adManager.launchPurchaseFlow();

    }
    /**
     * Three cases. With null it pops the whole back stack, ignoring IllegalStateException when the
     * state is saved, and may show an ad. With a FragmentFilter whose shouldShow(current) is true
     * it does nothing. Otherwise it first clears the stack if a FragmentFilter is shown, then
     * replaces R.id.main_holder. Drive settings get the tag GoogleDriveSettingsFragment so they
     * can be found by tag.
     */
    public void replaceMainFragment(Fragment fragment)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.main_holder);

        if( fragment == null)
        {
            try
            {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                maybeShowAds(defaultTab);
            }
            catch (IllegalStateException e) {
            }
        }
        else if((fragment instanceof FragmentFilter) && (((FragmentFilter) fragment).shouldShow(currentFragment)))
        {

        }
        else {
            if(currentFragment instanceof FragmentFilter)
            {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if(fragment instanceof GoogleDriveFragment) {
                fragmentTransaction.replace(R.id.main_holder, fragment, "GoogleDriveSettingsFragment");
            }

            else {
                fragmentTransaction.replace(R.id.main_holder, fragment);
            }

            fragmentTransaction.addToBackStack("firstlevel");
            fragmentTransaction.commitAllowingStateLoss();
        }
        refreshHandler.postDelayed(resetBusyRunnable, 60);
    }

    /**
     * True when R.id.main_holder holds a FragmentFilter. onBackPressed uses it to let the default
     * back handling pop that screen first.
     */
    public boolean isDetailShown()
    {
        Fragment previousFragment = getSupportFragmentManager().findFragmentById(R.id.main_holder);
        if (previousFragment instanceof FragmentFilter)
        {
            return true;
        }

        return false;
    }

    public void toggleDrawer() {
        // The argument is a drawer gravity, and 3 is the value of Gravity.LEFT, so this toggles
        // the left drawer.
        if (drawerLayout.isDrawerOpen(3)) {
            drawerLayout.closeDrawer(3);

        } else {
            drawerLayout.openDrawer(3);

        }
    }

    /**
     * True until the first onLoadFinished.
     */
    public static boolean isFirstLoad = true;
    public static boolean isPaused = false;

    /**
     * If the search bar is hidden, it opens it only when munul is true and returns false either
     * way. If the bar is visible, it resets the current page's filter, clears and hides the bar
     * and returns true. onBackPressed relies on true meaning the bar was open and is now closed.
     * Example: on page 2, closing calls ContactListFragment.clearFilter.
     */
    public boolean toggleSearchBar(boolean munul)
    {
        if( toolbarHolder.getVisibility() == View.GONE)
        {
            if( munul ) {
                if(CallRecorder.longpressMenuShown == true)
                {
                    clearLongpress(0, 0, 0);
                }
                // The toolbar takes the tab strip's current height so it covers the tabs exactly.
                // If the tabs have not been laid out yet, that height is 0.
                int currentHeight = tabLayout.getHeight();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, currentHeight);

                toolbarHolder.setLayoutParams(params);
                toolbarHolder.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                KeyboardUtils.showKeyboard(getApplicationContext(), searchEdit);
            }

            return false;
        }



        switch (currentTab)
        {
            case 0:
            case 1:
                FragmentStatePagerAdapter f1 = pagerAdapter;
                if(f1 != null) {
                    // For a FragmentStatePagerAdapter, instantiateItem returns the fragment
                    // already held for that position. Since offscreen pages are kept, this reuses
                    // the existing page fragment.
                    RecListFragment rlf1 = (RecListFragment) f1.instantiateItem(viewPager, currentTab);
                    rlf1.refreshAdapter();
                }
                break;
            case 2:
                f1 = pagerAdapter;
                if(f1 != null) {
                    ContactListFragment ctf1 = (ContactListFragment) f1.instantiateItem(viewPager, currentTab);
                    ctf1.clearFilter();
                }                break;
        }

        // Clearing the text also fires the TextWatcher with an empty term, which resets the same
        // page's filter a second time.
        searchEdit.setText("");
        toolbarHolder.setVisibility(View.GONE);
        KeyboardUtils.hideKeyboard(getApplicationContext(), searchEdit);
        if(CallRecorder.longpressMenuShown == true)
        {
            clearLongpress(0,0,0);
        }

        return  true;
    }

    ImageButton searchBackButton;
    ImageButton searchClearButton;
    SmartTabLayout tabLayout;
    /**
     * Created once in the first onResume and used by refreshAds.
     */
    BillingManager adManager;
    RelativeLayout toolbarHolder;

    EditText searchEdit;

    ProgressDialogFragment pendingDialog;

    @Override
    public void onPermissionRetry()
    {
        // Re-runs the full permission request; a full grant leads to setupMainContent.
        requestPermissions();
        return;
    }
    @Override
    public void onProgress(int status, int progress, int folderId)
    {
        // Acts on status codes. Premium upgrade updates the button and, once premium, releases
        // every ad manager and redraws page 0's list if its data is ready. Codes 1, 3 and 4 and
        // migration-finished reload both lists, and the migration case also dismisses its progress
        // dialog. Native-ads-loaded rebinds page 0's list. Every path except the upgrade ends with
        // a debug log; exceptions are logged and reported.
        try {
            if(status == Constants.STATUS_PREMIUM_UPGRADED) {
                Log.d("ZenrelixBilling", "Removing ads, user has upgraded to premium version");
                updatePremiumButton();
                if(AppPreferences.getInstance().isPremium()) {
                    NativeExitAd.getInstance().destroyAd();
                    NativePlayerAdManager.getInstance().release();
                    NativeListAdManager.getInstance().release();
                    InterstitialController.clearAds2();
                    RecListFragment listFragment = (RecListFragment) pagerAdapter.getPageFragment(viewPager,0);
                    if(listFragment != null)
                    {
                        CallListAdapter adapter = listFragment.adapter;
                        if(adapter != null) {
                            if (adapter.dataReady == true) {
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }

                }
                // Returns early, so upgrade events skip the trailing log.
                return;
            }
            else if(status == 1)
            {
                refreshTabs(Constants.REFRESH_TYPE_SERVICE, 0);
            }
            else if(status == 3)
            {
                refreshTabs(Constants.REFRESH_TYPE_SERVICE, 0);
            }
             else if(status == 4)
            {
                refreshTabs(Constants.REFRESH_TYPE_SERVICE, 0);
            }
            else if(status == Constants.STATUS_NATIVE_ADS_LOADED) {

                MainPagerAdapter pAdapTmp = pagerAdapter;
                if(pAdapTmp == null){
                    return;
                }
                RecListFragment listFragment = (RecListFragment) pAdapTmp.getPageFragment(viewPager,0);
                boolean shouldInsertAds = false;
                if(listFragment != null) {
                    CallListAdapter adapter = listFragment.adapter;
                    if(adapter != null) {
                        if (adapter.dataReady == true) {
                            // shouldInsertAds becomes true only when listFragment is non-null, so
                            // the block below can use it without a null check.
                            shouldInsertAds = true;
                            adapter.onAdsLoaded();
                        }
                    }

                }
                if(shouldInsertAds) {

                    {
                        // Inserting ads
                        CallListAdapter oldAdapter = (CallListAdapter) listFragment.listView.getAdapter();
                        // retain scroll position
                        int pos = listFragment.listView.getFirstVisiblePosition();
                        // Setting the same adapter again makes the ListView rebuild its rows so
                        // the ads loaded into the adapter appear. The first visible position is
                        // saved before and restored after; for example, row 12 stays at the top.
                        listFragment.listView.setAdapter(oldAdapter);
                        listFragment.listView.setSelection(pos);
                        Log.d("ZenrelixAds", "Native ads loaded, adapter is set, inserting ads");
                    }
                }
                else
                {

                    Log.d("ZenrelixAds", "Native ads loaded, adapter is NOT set, SKIPING inserting ads");
                }
            }
            else if(status == Constants.STATUS_ADS_REFRESHED) {
            } else if (status == Constants.STATUS_MIGRATION_FINISHED) {
                refreshTabs(Constants.REFRESH_TYPE_SERVICE, 0);
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager != null) {
                    // Looks up the dialog by the tag given in ensureStorageFolders and dismisses
                    // it allowing state loss.
                    Fragment prev = fragmentManager.findFragmentByTag("migration_progress_dialog");
                    if (prev instanceof ProgressDialogFragment) {
                        ((ProgressDialogFragment) prev).dismissAllowingStateLoss();
                    }
                }
            }

            Log.d("CallRecorder", "Pending task broadcast received, position:" + progress + "index:" + folderId + "status:" + status);
        }
        catch (Exception e)
        {
            Log.e("CallRecorder", "", e);
            CrashReporter.recordException(e);
        }
    }

    @Override
    public void onLoadFinished(boolean success, int index) {
        Log.e("CallRecorder", "Main Activity On Async Request Complete, index:" + index);
        RecListFragment fragment = (RecListFragment) pagerAdapter.getPageFragment(viewPager, index);
        fragment.loadAdapter();
        fragment.updateEmptyView();
        isFirstLoad = false;
    }



    @Override
    public void onActionComplete(int actionDone, int currentTab, int fragmentId) {
        clearLongpress(actionDone, currentTab, fragmentId);
    }

    @Override
    public void onFinished() {
        // Pops every back-stack entry, leaving only the pager.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    }

    @Override
    public void onPermissionCancel()
    {
        // Declining the permission retry closes the activity.
        finish();
        return;
    }

    /**
     * Posted on mainHandler when every requested permission is granted.
     */
    Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            setupMainContent();
        }
    };

    /**
     * After a delete, move or favorite action, both recording lists are reloaded. The overlay is
     * dismissed only when the action fragment exists and the flag is set. clearPage empties the
     * selection list of the current page.
     */
    public void clearLongpress(int actionDone, int currentTab, int fragmentId) {
        try {
            if (actionDone == Constants.ACTION_DELETE ||
                    actionDone == Constants.ACTION_MOVE ||
                    actionDone == Constants.ACTION_FAVORITE) {
                RecListFragment fragment1 = (RecListFragment) pagerAdapter.getPageFragment(viewPager, 0);
                RecListFragment fragment2 = (RecListFragment) pagerAdapter.getPageFragment(viewPager, 1);
                // Action refreshes call refreshFolders(false, true), unlike the service refreshes,
                // which pass (true, false).
                fragment1.refreshFolders(false, true);
                fragment2.refreshFolders(false, true);
            }

            // The page is picked by the static currentTab. During onPageSelected that is still the
            // page being left, so its selection is the one cleared.
            RecListFragment fragment = (RecListFragment) pagerAdapter.getPageFragment(viewPager, CallRecorder.currentTab);
            Fragment f = getSupportFragmentManager().findFragmentByTag("LongpressMenuFragment");
            if (f != null && f instanceof RecordingActionsFragment) {
                if (longpressMenuShown) {
                    // popBackStack removes only the top entry, which is expected to be the overlay
                    // added in onItemLongPress. Exceptions in this method are swallowed, and
                    // maybeShowAds runs afterwards in every case.
                    getSupportFragmentManager().popBackStack();
                    longpressMenuShown = false;
                    fragment.adapter.clearPage();
                }
            }
        } catch (Exception e) {

        }
        maybeShowAds(refreshCount);

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The terms result is handled first and returns. Any result other than OK reopens
        // TermsActivity, so the screen returns until the user accepts.
        super.onActivityResult(requestCode, resultCode, data);
try {
    if (requestCode == com.zenrelix.callrecorder.TermsActivity.requestCode) {
        if (resultCode == Activity.RESULT_OK) {
            AppPreferences.getInstance().setTermsAccepted(true);
        } else {
            Intent restartTermsActivity = new Intent(this, TermsActivity.class);
            startActivityForResult(restartTermsActivity, com.zenrelix.callrecorder.TermsActivity.requestCode);
        }
        return;
    }
    // Request 999 logs its data. A null data leads to an exception that the outer catch logs.
    if (requestCode == 999) {
        Log.d("CallRecorder", "RECEIVED FOLDER INTENT" + data.toString());
    } else if (requestCode == NewNoteActivity.requestCode || requestCode == folderRequestCode) {

        // Note and folder results reload the current page on OK. They then fall through to the
        // shared OK refresh at the end, which reloads the same page again.
        if (resultCode == Activity.RESULT_OK)
        {
            RecListFragment fragment = (RecListFragment) pagerAdapter.getPageFragment(viewPager, CallRecorder.currentTab);
            fragment.refreshFolders(false, true);
        }
    } else if (requestCode == exitDialogRequestCode) {
        // OK from the exit dialog closes the activity; any other result keeps it open and skips
        // the shared refresh.
        if (resultCode == Activity.RESULT_OK) {
            finish();
        }

        return;
    } else if (requestCode == 42) {
        Uri treeUri = data.getData();
        treeUri.toString();
    }
    // Request codes that did not return above reach this shared refresh when the result is OK.
    if (resultCode == Activity.RESULT_OK)
    {
        RecListFragment fragment = (RecListFragment) pagerAdapter.getPageFragment(viewPager, CallRecorder.currentTab);
        fragment.refreshFolders(false, true);
    }
} catch (Exception e) {
    Log.e("CallRecorder", "Excpetion in onActivityResult", e);
}
    }

    @Override
    public void onBackPressed()
    {
        // Each step consumes the press and returns, in this order: close the drawer, leave a
        // detail screen (then maybe an ad), close the search bar, dismiss the overlay, show the
        // exit dialog when its setting is 1, and only then default back handling.
        try {
            Log.d("CallRecorder", "BACK PRESSED 1");
            if (drawerLayout.isDrawerOpen(3)) {
                drawerLayout.closeDrawer(3);
                return;
            }

            Log.d("CallRecorder", "BACK PRESSED 2");
            if (isDetailShown()) {
                super.onBackPressed();
                maybeShowAds(defaultTab);
                return;
            }

            Log.d("CallRecorder", "BACK PRESSED 3");
            if (toggleSearchBar(false) == true) {
                return;
            }

            Log.d("CallRecorder", "BACK PRESSED 4");
            if (longpressMenuShown == true) {
                clearLongpress(0, 0, 0);
                return;
            }

            Log.d("CallRecorder", "BACK PRESSED 5");
            if (AppPreferences.getInstance().getUseExitDialog() == 1) {
                Intent intent = new Intent(this, ExitDialogActivity.class);
                startActivityForResult(intent, exitDialogRequestCode);
                return;
            }

            Log.d("CallRecorder", "BACK PRESSED 6");
            super.onBackPressed();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // icicle is null only on a fresh start, not after recreation from saved state. That gates
        // the one-time CallerIdService start at the end.
        boolean isCreate = false;
        if (icicle == null) {
            isCreate = true;

        }

        instance = this;

        // Runs before setContentView, so the layout is inflated after the stored language has been
        // applied.
        LanguageFragment.applyStoredLanguage(this);

        try
        {
            // If inflating the layout fails, the error is reported and the activity finishes
            // before any view lookup.
            setContentView(R.layout.main);

        } catch (Exception e) {

            CrashReporter.recordException(e);
            finish();
            return;
        }

        mainHandler = new Handler(getMainLooper());

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The scrim colour 0x80000000 is black with alpha 0x80, which is 128 of 255, or about half
        // opacity.
        drawerLayout.setScrimColor(0x80000000);

        // Content description resources of 0 are passed for the open and close states. syncState
        // runs in onPostCreate, after state restoration.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                0, 0)
        {
        };
        drawerLayout.setDrawerListener(drawerToggle);

        bindButtons();

        com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // The image loader is set up with the shared configuration before the pager and its pages
        // are created.
        imageLoader.init(getImageLoader(getApplicationContext()));

        viewPager = (MyViewPager) findViewById(R.id.pager);
        tabLayout = (SmartTabLayout) findViewById(R.id.sliding_tabs);

        ImageButton ib = (ImageButton) findViewById(R.id.drawer_button);
        ib.setOnClickListener(toolbarClickListener);
        ib = (ImageButton) findViewById(R.id.search_button);
        ib.setOnClickListener(toolbarClickListener);
        ib = (ImageButton) findViewById(R.id.select_all_button);
        ib.setOnClickListener(toolbarClickListener);

        toolbarHolder = (RelativeLayout) findViewById(R.id.main_toolbar_holder);
        searchBackButton = (ImageButton) findViewById(R.id.button_search_back);
        searchBackButton.setOnClickListener(searchClickListener);
        searchClearButton = (ImageButton) findViewById(R.id.button_search_clear);
        searchClearButton.setOnClickListener(searchClickListener);

        overlayParent = (FrameLayout) findViewById(R.id.overlayParent);

        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable s)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Search changes are ignored until setupMainContent has created the adapter. A
                // non-empty term filters the current page; an empty one restores it, with
                // RecListFragment.refreshAdapter for pages 0 and 1 and
                // ContactListFragment.clearFilter for page 2.
                if(pagerAdapter == null) {
                    return;
                }
                String term = searchEdit.getText().toString();
                if (term.length() > 0) {
                    switch (currentTab) {
                        case 0:
                        case 1:
                            RecListFragment rlf1 = (RecListFragment) pagerAdapter.instantiateItem(viewPager, currentTab);
                            rlf1.applyFilter(term);

                            break;
                        case 2:
                            ContactListFragment ctf1 = (ContactListFragment) pagerAdapter.instantiateItem(viewPager, currentTab);
                            ctf1.applyFilter(term);

                            break;
                    }
                }
                else if(term.length() == 0)
                {
                    switch (currentTab) {
                        case 0:
                        case 1:
                            RecListFragment rlf1 = (RecListFragment) pagerAdapter.instantiateItem(viewPager, currentTab);
                            rlf1.refreshAdapter();

                            break;
                        case 2:
                            ContactListFragment ctf1 = (ContactListFragment) pagerAdapter.instantiateItem(viewPager, currentTab);
                            ctf1.clearFilter();
                            break;
                    }
                }

            }
        });

        AppPreferences.getInstance(CallRecorder.this).checkSemiPremiumByMcc();

        // On API 23 and later setupMainContent waits for the permission grant; on older versions
        // it runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        }
        else {
            setupMainContent();
        }

        if (isCreate) {
            CallerIdService.startCallerId(this);
        }

        RemoteConfigHelper.getInstance().initRemoteConfig(getApplicationContext());

    }

    @Override
    public void onDestroy() {
        // Any exception while cleaning up, including from unregistering mainReceiver, is logged,
        // not thrown.
        super.onDestroy();
        try
        {
            lastStopTime = 0;
            if(pendingDialog != null)
            {
                pendingDialog = null;
            }
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mainReceiver);

        }
        catch (Exception e)
        {
            Log.e("CallRecorder", "", e);
        }
    }


    @Override
    public void onPageScrolled(int i1, float v, int i2)
    {
    }

    @Override
    public void onPageScrollStateChanged(int i)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        Log.d("CallRecorder", "Current page:" + position);
        // The overlay and search bar are reset before currentTab changes, so both act on the page
        // being left. Closing the search bar there resets that page's filter.
        if(longpressMenuShown == true)
        {
            clearLongpress(0,0,0);
        }
        toggleSearchBar(false);
        CallRecorder.currentTab = position;

    }

    View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // The back button closes the search bar with its filter reset. The clear button only
            // empties the text, which the TextWatcher turns into a filter reset.
            if( v.getId() == R.id.button_search_back)
            {
                toggleSearchBar(false);
            }
            else if( v.getId() == R.id.button_search_clear)
            {
                searchEdit.setText("");
            }

        }
    };

    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {

            int id = v.getId();

            try {

                // Select-all acts only on the recording pages while not busy; on the contact page
                // it does nothing. The search button opens the search bar unless busy, and the
                // drawer button toggles the drawer. Exceptions are printed.
                if(id == R.id.select_all_button )
                {
                    Log.d("RecListFragment", "mToolbarButtonClicked, 1");

                    if(isBusy)
                    {
                        return;
                    }
                    Log.d("RecListFragment", "mToolbarButtonClicked, 2");



                    switch (currentTab) {
                        case 0:
                        case 1:
                            Log.d("RecListFragment", "mToolbarButtonClicked, 3");
                            RecListFragment fragment1 = (RecListFragment) pagerAdapter.getPageFragment(viewPager,  CallRecorder.currentTab);
                            if(fragment1 != null) {
                                Log.d("RecListFragment", "mToolbarButtonClicked, 4");
                                fragment1.selectAll();
                            }

                            break;
                        case 2:
                            return;
                    }
                }
                else if(id == R.id.search_button )
                {
                    if(isBusy)
                    {
                        return;
                    }
                    toggleSearchBar(true);


                }
                else if( id == R.id.drawer_button)
                {
                    toggleDrawer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onPause() {
        // PinLock.recordUnlockTime runs before super.onPause. A failure in super.onPause is
        // reported, not thrown.
        PinLock.recordUnlockTime();
        try {
            super.onPause();
        }
        catch (Exception e) {
            CrashReporter.recordException(e);
        }


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        drawerToggle.syncState();
    }


    @Override
    public void onResume() {
        try {
            // The billing manager is created and connected once, on the first resume.
            if( adManager == null) {
                adManager = new BillingManager();
                adManager.startConnection(this);
            }
            // Resuming resets the new-recordings count, cancels its notification and clears the
            // launcher badge count to 0.
            AppPreferences.getInstance(this).setNewRecordingsCount(0);
            RecordingNotifier.cancelNewRecordingsNotification(this);
            ShortcutBadger.applyCount(this, 0);

            super.onResume();

            // When call recording is enabled and the settings screen is shown, its checkbox is
            // re-checked if it reads unchecked.
            if(AppPreferences.getInstance(this).isRecordCalls()) {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_holder);
                if(f instanceof RecordSettingsFragment)
                {
                    CheckBox cb = ((RecordSettingsFragment) f).getRecordCallsCheck();
                    if( cb != null && cb.isChecked() == false)
                    {
                        cb.setChecked(true);
                    }
                }
            }

            // When PinLock requires a PIN, the PIN entry screen is started and this activity
            // finishes.
            if(PinLock.shouldShowPinLock(getApplicationContext()))
            {
                Intent i = new Intent(this, PinEntryDialog.class);
                startActivity(i);
                finish();
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }

    }
    @Override
    protected void onStart()
    {
        try
        {
            // The gap since the last stop decides whether ads are reloaded. The ads receiver is
            // registered on every start to pair with the unregister in onStop. super.onStart is
            // called last, inside the try, so an exception before it skips that call.
            long timeNow = System.currentTimeMillis();
            long diff = timeNow - lastStopTime;

            adsReceiver = new FinishBroadcastReceiver(refreshHandler);
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            broadcastManager.registerReceiver(adsReceiver, new IntentFilter(Constants.ACTION_ADS_LOADED));
            Log.d("ZenrelixAds", "last_stop_timestamp" + lastStopTime);


            if(diff > adIntervalMs)
            {
                // All cached ad objects are released before loadAdsRunnable reloads them 100 ms
                // later.
                NativeExitAd.getInstance().destroyAd();
                NativePlayerAdManager.getInstance().release();
                NativeListAdManager.getInstance().release();
                InterstitialController.clearAds2();
                Log.d("ZenrelixAds", "decided to load ads");

                adsHandler.postDelayed(loadAdsRunnable, 100);
            }
            else
            {
                Log.d("AdinCubeNativeAds", "NOT loading ads");
            }
            super.onStart();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }

    }
    @Override
    protected void onStop()
    {
        if(adsReceiver != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            broadcastManager.unregisterReceiver(adsReceiver);
        }

        // Stored after the receiver is removed. onStart uses it to measure the gap before the next
        // start.
        lastStopTime = System.currentTimeMillis();

        super.onStop();
    }
    public void requestPermissions() {

        // Requests four permissions together. When all are granted, refreshRunnable is posted.
        // Otherwise a dialog is shown for the first entry in the denied list; for example, with
        // contacts and phone state both denied, only one dialog appears. When a rationale is due,
        // the request simply continues without explaining.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE)
                .withListener(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if(report.areAllPermissionsGranted()) {
                            mainHandler.post(refreshRunnable);

                        }
                        else
                        {
                            PermissionDeniedResponse response = report.getDeniedPermissionResponses().get(0);
                            showPermissionDialog(response.getPermissionName());
                        }
                    }
                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

}

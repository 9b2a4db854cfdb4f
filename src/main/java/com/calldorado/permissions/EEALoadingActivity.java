/*
 * Shows a loading screen while the Calldorado SDK initializes, and hands off to the DynamicOptIn
 * activity once the shared preference flag sdkIsInitialized is true. onCreate builds the whole
 * view tree in code, or skips it and jumps straight to DynamicOptIn when the flag is already set.
 * Each onResume starts a fresh Timer with two tasks: one polls the flag and the client config's
 * opt-in-ready state, retrying Calldorado.startCalldorado while the SDK is not yet initialized,
 * and one advances a percentage shown inside the spinner. setLoadingVisible swaps between the
 * spinner state and an error state with a Try again button, depending on network availability.
 * onPause cancels the timer.
 */
package com.calldorado.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import common.Logger;
import common.OptInLegalTextHelper;
import common.PlaceholderStrings;
import common.ViewUtils;

import com.calldorado.Calldorado;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.R;
import com.calldorado.android.XMLAttributes;

import java.util.Timer;
import java.util.TimerTask;

public class EEALoadingActivity extends Activity {

    public static final String TAG = "EEALoadingActivity";
    private TextView errorText;
    private RelativeLayout spinnerLayout;
    private TextView messageText;
    /**
     * Created anew on every onResume and set to null in onPause; a cancelled java.util.Timer
     * cannot schedule tasks again, so no instance is reused across resumes.
     */
    Timer timer;
    TextView percentText;
    /**
     * Progress percent shown in percentText, reset to 0 on each resume and raised by 10 per
     * connected second up to 100.
     */
    int timerCounter = 0;
    /**
     * Shared with the polling task, which reads isOptinReady; this activity only ever sets that
     * flag to false, once on create and again on each resume.
     */
    ClientConfig clientConfig;
    /**
     * Holds the Try again button; it is shown together with errorText in place of spinnerLayout
     * and messageText when loading is hidden.
     */
    private RelativeLayout errorLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clientConfig = CalldoradoApplication.getInstance(this).getClientConfig();
        // Opt-in readiness is cleared before any check, so the polling task only sees it as true
        // after it has been set again.
        clientConfig.setOptinReady(false);

        Logger.i(TAG, "Started from " + getIntent().getStringExtra("from"));
        Logger.i(TAG, "onCreate()");

        // When the SDK already reports itself initialized, no views are built and control passes
        // directly to DynamicOptIn, which also finishes this activity.
        SharedPreferences preferences = getSharedPreferences("calldorado", Context.MODE_PRIVATE);
        boolean isInitialized = preferences.getBoolean("sdkIsInitialized", false);
        if (isInitialized) {
            startDynamicOptIn("onCreate()");
            return;
        }

        // Everything inside this try builds the screen; any exception, for instance from decoding
        // or scaling the logo bytes, is logged and the activity is finished.
        try {
            // Sizes are converted from dp so the layout scales with screen density: pad is 32dp,
            // margin is 48dp, and the logo and spinner are both 72dp square.
            int pad = ViewUtils.dpToPx(32, this);
            int margin = ViewUtils.dpToPx(48, this);
            int spinnerPx = ViewUtils.dpToPx(72, this);
            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ScrollView rootView = new ScrollView(this);
            rootView.setLayoutParams(viewParams);
            rootView.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            LinearLayout optinScreenLayout = new LinearLayout(this);
            optinScreenLayout.setOrientation(LinearLayout.VERTICAL);
            optinScreenLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            optinScreenLayout.setPadding(pad, pad * 2, pad, pad * 2);


            rootView.addView(optinScreenLayout, lpView);
            setContentView(rootView);

            // The logo is decoded from raw bytes and scaled to the same 72dp square as the
            // spinner; the divider below is twice that width and 2px tall.
            byte[] input = XMLAttributes.getInstance(this).getLogoBytes();
            Bitmap bmp = BitmapFactory.decodeByteArray(input, 0, input.length);
            Bitmap giant = Bitmap.createScaledBitmap(bmp, spinnerPx, spinnerPx, true);
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(spinnerPx, spinnerPx);
            spinnerParams.gravity = Gravity.CENTER_HORIZONTAL;

            ImageView logo = new ImageView(this);
            logo.setImageBitmap(giant);
            logo.setScaleType(ImageView.ScaleType.FIT_XY);
            optinScreenLayout.addView(logo, spinnerParams);

            LinearLayout.LayoutParams lpViewDivider = new LinearLayout.LayoutParams(spinnerPx * 2, 2);
            lpViewDivider.gravity = Gravity.CENTER_HORIZONTAL;
            lpViewDivider.topMargin = pad;
            View divider = new View(this);
            divider.setBackgroundColor(Color.GRAY);
            optinScreenLayout.addView(divider, lpViewDivider);

            LinearLayout.LayoutParams subHeaderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            subHeaderParams.topMargin = margin;
            TextView subHeader = new TextView(this);
            subHeader.setTextSize(16f);
            subHeader.setTextColor(Color.BLACK);
            subHeader.setGravity(Gravity.CENTER_HORIZONTAL);
            subHeader.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

            // Each text block picks either a standard or an alternative placeholder string,
            // according to clientConfig.useAlternativeTexts().
            if (clientConfig.useAlternativeTexts()) {
                subHeader.setText(PlaceholderStrings.getInstance(this).loadingSubHeaderAlt);
            } else {
                subHeader.setText(PlaceholderStrings.getInstance(this).loadingSubHeader);
            }

            optinScreenLayout.addView(subHeader, subHeaderParams);

            LinearLayout.LayoutParams mainTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mainTextParams.topMargin = pad;
            OptInLegalTextHelper optInLegalTextHelper = new OptInLegalTextHelper(this);


            TextView mainText = new TextView(this);
            mainText.setTextSize(18f);
            mainText.setTextColor(Color.BLACK);
            mainText.setGravity(Gravity.CENTER_HORIZONTAL);
            mainText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

            CharSequence cs;

            // OptInLegalTextHelper merges the title and legal text into one CharSequence, so it is
            // set with BufferType.SPANNABLE to keep any spans it carries.
            if (clientConfig.useAlternativeTexts()) {
                cs = optInLegalTextHelper.buildText(null, PlaceholderStrings.getInstance(this).loadingTitleAlt,
                        PlaceholderStrings.getInstance(this).loadingLegalTextAlt, OptInLegalTextHelper.State.Enabled);
            } else {
                cs = optInLegalTextHelper.buildText(null, PlaceholderStrings.getInstance(this).loadingTitle,
                        PlaceholderStrings.getInstance(this).loadingLegalText, OptInLegalTextHelper.State.Enabled);
            }

            mainText.setText(cs, TextView.BufferType.SPANNABLE);
            optinScreenLayout.addView(mainText, mainTextParams);

            // The field spinnerLayout is this RelativeLayout wrapper, while the local of the same
            // name below is the inflated spinner view; setLoadingVisible toggles the wrapper, with
            // the percent label centred on top of the spinner.
            spinnerLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams spinnerRLParams = new RelativeLayout.LayoutParams(spinnerPx, spinnerPx);
            spinnerRLParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            LinearLayout spinnerLayout = (LinearLayout) View.inflate(this, R.layout.spinner, null);
            this.spinnerLayout.addView(spinnerLayout, spinnerRLParams);

            percentText = new TextView(this);
            // timerCounter is 0 here, so the screen first shows 0%.
            percentText.setText(timerCounter + "%");
            percentText.setTextSize(12f);
            percentText.setTextColor(Color.BLACK);
            percentText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            RelativeLayout.LayoutParams percentRLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            percentRLParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            mainTextParams.topMargin = margin / 2 - percentText.getHeight() / 2;
            this.spinnerLayout.addView(percentText, percentRLParams);


            // spinnerParamsReal is reused for errorLayout further down, so the error button sits
            // at the same position and top margin as the spinner it replaces.
            LinearLayout.LayoutParams spinnerParamsReal = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            spinnerParamsReal.gravity = Gravity.CENTER_HORIZONTAL;
            spinnerParamsReal.topMargin = margin;
            this.spinnerLayout.setVisibility(View.VISIBLE);
            optinScreenLayout.addView(this.spinnerLayout, spinnerParamsReal);

            LinearLayout.LayoutParams bottomTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            bottomTextParams.topMargin = pad / 2;
            messageText = new TextView(this);
            messageText.setTextSize(14f);
            messageText.setTextColor(Color.BLACK);
            messageText.setGravity(Gravity.CENTER_HORIZONTAL);
            messageText.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));

            if (clientConfig.useAlternativeTexts()) {
                messageText.setText(PlaceholderStrings.getInstance(this).loadingMessageAlt);
            } else {
                messageText.setText(PlaceholderStrings.getInstance(this).loadingMessage);
            }

            messageText.setVisibility(View.VISIBLE);
            optinScreenLayout.addView(messageText, bottomTextParams);

            // The Try again button lives inside errorLayout, so it is only reachable while
            // setLoadingVisible(false) is in effect.
            Button tryAgain = new Button(this);
            tryAgain.setBackgroundColor(Color.LTGRAY);
            tryAgain.setTextColor(Color.BLACK);
            tryAgain.setPadding(pad / 2, pad / 4, pad / 2, pad / 4);
            tryAgain.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            tryAgain.setText(PlaceholderStrings.getInstance(this).tryAgainButton);
            tryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click does nothing without network or without an activity context from
                    // CalldoradoPermissionHandler; that context is what startCalldorado below is
                    // given.
                    if (!ViewUtils.isNetworkAvailable(EEALoadingActivity.this) || CalldoradoPermissionHandler.getActivityContext() == null) {
                        Logger.i(TAG, "No network available");
                        return;
                    }

                    SharedPreferences prefs =
                            getSharedPreferences("calldorado", Context.MODE_PRIVATE);
                    boolean isInitialized = prefs.getBoolean("sdkIsInitialized", false);
                    // If initialization finished in the meantime, the click goes straight to the
                    // opt-in; otherwise it retries starting the SDK and switches back to the
                    // spinner so the polling task can pick up the result.
                    if (isInitialized) {
                        Logger.i(TAG, "Starting dynamic opt-in from try again");

                        startDynamicOptIn("try again button");
                        return;
                    } else {
                        Logger.i(TAG, "Finishing from try again");
                        Calldorado.startCalldorado(CalldoradoPermissionHandler.getActivityContext(), null);
                        setLoadingVisible(true);
                    }
                }
            });

            errorText = new TextView(this);
            errorText.setTextSize(14f);
            errorText.setTextColor(Color.RED);
            errorText.setGravity(Gravity.CENTER_HORIZONTAL);
            errorText.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));
            errorText.setText("Error connecting, please check your internet connection and try again.");
            errorText.setVisibility(View.GONE);

            // errorLayout and errorText start out GONE and only appear through
            // setLoadingVisible(false).
            errorLayout = new RelativeLayout(this);
            errorLayout.addView(tryAgain, percentRLParams);
            errorLayout.setVisibility(View.GONE);
            optinScreenLayout.addView(errorLayout, spinnerParamsReal);

            optinScreenLayout.addView(errorText, bottomTextParams);

            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            footerParams.topMargin = margin;
            TextView footer = new TextView(this);
            footer.setTextSize(14f);
            footer.setTextColor(Color.BLACK);
            footer.setGravity(Gravity.CENTER_HORIZONTAL);
            footer.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));

            footer.setText(PlaceholderStrings.getInstance(this).loadingFooter);

            optinScreenLayout.addView(footer, footerParams);

            // Without network at creation, the error state is shown immediately rather than at the
            // first timer tick.
            if (!ViewUtils.isNetworkAvailable(EEALoadingActivity.this)) {
                setLoadingVisible(false);
            }

        } catch (Exception e) {
            Logger.i(TAG, "Finishing from onCreate catch");
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Starts DynamicOptIn with a "from" extra naming this class, then finishes this activity; it
     * is called on the UI thread and also from timer tasks.
     */
    private void startDynamicOptIn(String from) {
        Logger.i(TAG, "Starting dynamic opt-in from " + from);
        Intent flowActivity = new Intent(this, DynamicOptIn.class);
        flowActivity.putExtra("from", "startingDynamicOptIn() in " + EEALoadingActivity.class.getSimpleName());
        startActivity(flowActivity);

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume()");
        SharedPreferences prefs =
                getSharedPreferences("calldorado", Context.MODE_PRIVATE);
        // The flag is checked again here, because it may have been set while the activity was
        // paused.
        boolean isInitialized = prefs.getBoolean("sdkIsInitialized", false);
        if (isInitialized) {
            startDynamicOptIn("onResume()");
            return;
        }

        // Every resume starts from a clean slate: readiness is cleared, a new Timer is created and
        // the counter goes back to 0%, so progress restarts after each pause.
        clientConfig.setOptinReady(false);
        timer = new Timer();
        // The task keeps its own reference to this Timer, so its exception path still cancels the
        // right timer even after onPause has nulled the field or a later resume has replaced it.
        final Timer currentTimer = timer;
        timerCounter = 0;
        percentText.setText(timerCounter + "%");

        // Polls the SDK initialization state and retries starting it while the network is up
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The polling task runs on the Timer thread, first after 3000 ms and then every
                // 2000 ms; a tick without network does nothing.
                if (ViewUtils.isNetworkAvailable(EEALoadingActivity.this)) {
                    try {
                        SharedPreferences prefs =
                                getSharedPreferences("calldorado", Context.MODE_PRIVATE);
                        boolean isInitialized = prefs.getBoolean("sdkIsInitialized", false);
                        if (isInitialized) {
                            // When the SDK is initialized and the opt-in is ready, only this task
                            // is cancelled and the activity finishes; the progress task stops when
                            // onPause cancels the whole timer.
                            if (clientConfig.isOptinReady()) {
                                Logger.i(TAG, "backgroundInitializerTask canceled, optin ready");
                                cancel();
                                finish();
                                return;
                            } else {
                                // Network can drop between the outer check and this one; in that
                                // case the tick falls through to checkForFailure, which then shows
                                // the error state.
                                if (ViewUtils.isNetworkAvailable(EEALoadingActivity.this)) {
                                    startDynamicOptIn("timer1");
                                    return;
                                }
                            }

                            Logger.i(TAG, "backgroundInitializerTask running");
                            checkForFailure();
                        } else {
                            Logger.i(TAG, "backgroundInitializerTask running, sdkIsInitialized false");
                            checkForFailure();
                        }

                    } catch (Exception e) {
                        // Any exception in a tick cancels the whole captured timer, which stops
                        // both tasks, and ends the activity.
                        Logger.i(TAG, "backgroundInitializerTask canceled, exception " + e.getMessage());
                        e.printStackTrace();
                        currentTimer.cancel();
                        finish();
                    }

                } else {
                    Logger.i(TAG, "backgroundInitializerTask running, No network, returning");
                }
            }

            // Re-reads the flag. When the SDK is initialized, it hands off to DynamicOptIn or,
            // without network, shows the error state via runOnUiThread, because views must not be
            // touched from the Timer thread. When it is not initialized, it calls startCalldorado
            // again, so the SDK start is retried every 2 seconds while online.
            private void checkForFailure() {
                Activity activity = EEALoadingActivity.this;
                SharedPreferences prefs =
                        activity.getSharedPreferences("calldorado", Context.MODE_PRIVATE);
                boolean isInitialized = prefs.getBoolean("sdkIsInitialized", false);
                if (isInitialized) {
                    Logger.i(TAG, "checkForFailure timerTask canceled, initFailed");
                    if (ViewUtils.isNetworkAvailable(activity)) {
                        startDynamicOptIn("checkForFailure()");
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingVisible(false);
                            }
                        });
                    }
                    return;
                } else {
                    if (ViewUtils.isNetworkAvailable(activity)) {
                        Calldorado.startCalldorado(CalldoradoPermissionHandler.getActivityContext(), null);
                    } else {
                        Logger.i(TAG, "checkForFailure CDO not started yet and no network available");
                    }
                }
            }
        }, 3000, 2000);

        // Advances the progress percentage shown inside the spinner
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Posted to the UI thread each second after a 1000 ms delay. Without network the
                // tick shows the error state and leaves the counter unchanged; with network it
                // restores the loading state and advances the percentage.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ViewUtils.isNetworkAvailable(EEALoadingActivity.this)) {
                            setLoadingVisible(false);
                            Logger.i(TAG, "uiUpdaterTask running, No network, returning");
                            return;
                        }
                        setLoadingVisible(true);
                        // Ten connected ticks take the counter through 10, 20 and on to 100; the
                        // clamp keeps an eleventh tick at 100 instead of 110.
                        timerCounter += 10;
                        if (timerCounter > 100) {
                            timerCounter = 100;
                        }
                        Logger.i(TAG, "uiUpdaterTask running, timerCounter = " + timerCounter);

                        if (percentText != null) {
                            percentText.setText(timerCounter + "%");
                        }
                    }
                });
            }
        }, 1000, 1000);

    }

    @Override
    protected void onPause() {
        Logger.i(TAG, "onPause()");
        // cancel discards both scheduled tasks and ends the timer thread, though a tick already
        // running can still complete; onResume creates a new Timer.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            System.gc();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Going back reports empty permission and result arrays to CalldoradoPermissionHandler
        // before the default handling closes the activity.
        CalldoradoPermissionHandler.sendCallback(new String[]{}, new int[]{});
        super.onBackPressed();
    }

    /**
     * true shows the spinner and loading message and hides the error text and Try again button;
     * false shows the reverse. Every caller runs it on the UI thread, either directly or through
     * runOnUiThread.
     */
    private void setLoadingVisible(boolean b) {
        if (b) {
            errorText.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            spinnerLayout.setVisibility(View.VISIBLE);
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.VISIBLE);
            spinnerLayout.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
        }
    }
}

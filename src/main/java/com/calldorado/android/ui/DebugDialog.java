package com.calldorado.android.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import core.AdBuffer;
import core.AdBufferItem;
import core.AdBufferListener;
import core.AdProfileList;
import core.AdProfileModel;
import core.CommonUtil;
import core.ConfigSync;
import core.DebugLog;
import core.DrawableFactory;
import core.RippleEffect;
import core.ZoneType;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ad.AdLoadingService;

class DebugDialog extends Dialog implements AdBufferListener {
    private BroadcastReceiver adReceiver;
    private boolean boundToAdLoadingService;
    private AdLoadingService adLoadingService;
    private ServiceConnection serviceConnection;
    private Context context;
    private TextView startCmdIdView;
    private TextView waterfallStatusView;
    private TextView activeWaterfallsView;
    private TextView bufferSizeView;
    private LinearLayout adInfoLayout;
    private TextView adInfoView;
    private LinearLayout contentLayout;
    private LinearLayout adQueueLayout;
    private static final String TAG = DebugDialog.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();

        LinearLayout.LayoutParams wrapWrap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Window features must be requested before content is set; setContentView comes last in
        // this method.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(DrawableFactory.createDialogBackground(this.context));

        LinearLayout dialogLayout = new LinearLayout(this.context);
        LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setLayoutParams(dialogParams);
        dialogLayout.setBackgroundColor(Color.WHITE);

        LinearLayout topLayout = new LinearLayout(this.context);
        topLayout.setOrientation(LinearLayout.VERTICAL);
        TextView topTitle = new TextView(this.context);
        topTitle.setText("Debug Dialog");
        topTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        topTitle.setTextColor(XMLAttributes.getInstance(this.context).getTitleTextColor());
        topTitle.setBackgroundColor(XMLAttributes.getInstance(this.context).getTitleBackgroundColor());
        // dp values are converted to pixels and rounded up, e.g. 20 dp at density 2.0 gives 40 px,
        // and at 1.33 gives 26.6, which rounds to 27 px; with no context the padding falls back to
        // 0.
        topTitle.setPadding(this.context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.context.getResources()
                .getDisplayMetrics())) : 0, this.context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.context.getResources()
                .getDisplayMetrics())) : 0, 0, this.context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.context.getResources()
                .getDisplayMetrics())) : 0);
        topLayout.addView(topTitle);
        dialogLayout.addView(topLayout, wrapWrap); // Top layout


        ScrollView body = new ScrollView(this.context);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 2.0f);
        bodyParams.topMargin = this.context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.context.getResources().getDisplayMetrics())) : 0;
        bodyParams.bottomMargin = this.context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.context.getResources().getDisplayMetrics()))
                : 0;
        // Stretches the content to at least the viewport height when it is shorter than the scroll
        // area.
        body.setFillViewport(true);
        body.setLayoutParams(bodyParams);
        body.setPadding(this.context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.context.getResources()
                .getDisplayMetrics())) : 0, 0, this.context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.context.getResources()
                .getDisplayMetrics())) : 0, 0);

        final ClientConfig clientConfig = CalldoradoApplication.getInstance(this.context).getClientConfig();

        contentLayout = new LinearLayout(this.context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        startCmdIdView = new TextView(this.context);
        startCmdIdView.setTextColor(Color.BLACK);

        activeWaterfallsView = new TextView(this.context);
        activeWaterfallsView.setText("Active wazerfalls");
        activeWaterfallsView.setTextColor(Color.BLACK);

        bufferSizeView = new TextView(this.context);
        bufferSizeView.setText("Buffersize");
        bufferSizeView.setTextColor(Color.BLACK);

        TextView aftercall = new TextView(this.context);
        aftercall.setText("Aftercall created at = " + clientConfig.getAftercallCreatedAt() + "\nLoad type = " + clientConfig.getLoadType());
        aftercall.setTextColor(Color.BLACK);

        LinearLayout debugAdTimeLayout = new LinearLayout(this.context);
        debugAdTimeLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams debugAdTimeParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        TextView debugAdTimeText = new TextView(this.context);
        debugAdTimeText.setText("Set timeout in seconds: ");
        debugAdTimeText.setTextColor(Color.BLACK);
        final EditText editText = new EditText(getContext());
        editText.setHint("(0=default)");
        editText.setTextColor(Color.BLACK);
        Button okButton = new Button(getContext());
        okButton.setText("Ok");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String s = editText.getText().toString();
                // The timeout field doubles as an environment switch: "staging" or "production" in
                // any letter case change the server and report URLs, and only other text is read
                // as a timeout.
                if ("staging".equalsIgnoreCase(s)) {
                    // Both environment branches also clear the synced flag, so the config is not
                    // treated as synced against the newly chosen server.
                    clientConfig.setStaging(true);
                    CalldoradoApplication.serverUrl = "https://staging-traffic.service.example";
                    clientConfig.setSynced(false);
                    clientConfig.setReportUrl("https://staging-traffic.service.example/r/Report.ashx");
                    Toast.makeText(context, "URL used = " + CalldoradoApplication.serverUrl, Toast.LENGTH_SHORT).show();
                } else if ("production".equalsIgnoreCase(s)) {
                    clientConfig.setStaging(false);
                    CalldoradoApplication.serverUrl = "https://traffic.service.example";
                    clientConfig.setReportUrl("https://stats.service.example/r/Report.ashx");
                    clientConfig.setSynced(false);
                    Toast.makeText(context, "URL used = " + CalldoradoApplication.serverUrl, Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(s)) {
                    // Non-numeric text is dropped with no toast or log, and empty text does
                    // nothing at all, so the previous timeout stays in effect.
                    if (!CommonUtil.isNumeric(s)) {
                        return;
                    }

                    // The label gives the unit as seconds and the hint makes 0 mean the default
                    // timeout; the value is stored in the config before the service is told about
                    // it.
                    clientConfig.setDebugAdTimeout(Long.valueOf(s));
                    DebugLog.debug(TAG, "time = " + s);

                    Intent intent = new Intent(getContext(), AdLoadingService.class);

                    // 1. Bind to AdLoadingService
                    getContext().bindService(intent, new ServiceConnection() {

                        @Override
                        public void onServiceConnected(ComponentName className, IBinder service) {
                            DebugLog.debug(TAG, "binding to AdLoadingService to set debug time");
                            DebugLog.debug(TAG, "clientConfig.getDebugAdTimeout() = " + clientConfig.getDebugAdTimeout());
                            boundToAdLoadingService = true;
                            // 1. Get service
                            adLoadingService = ((AdLoadingService.LocalBinder) service).getService();
                            // 2. Update ad loading service with new ad timeout
                            adLoadingService.updateAdTimeout(clientConfig.getDebugAdTimeout());

                            Toast.makeText(getContext(), "Debug time updated = " + s, Toast.LENGTH_SHORT).show();

                            startCmdIdView.setText("start cmd id = " + adLoadingService.getStartCommandId());
                            activeWaterfallsView.setText("Active waterfalls = " + adLoadingService.getActiveWaterfalls());
                            bufferSizeView.setText("Buffersize = " + adLoadingService.getBufferSize());
                            activeWaterfallsView.invalidate();
                            bufferSizeView.invalidate();
                            startCmdIdView.invalidate();
                            getContext().unbindService(this);
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName arg0) {
                            boundToAdLoadingService = false;
                            DebugLog.debug(TAG, "unbinding from AdLoadingService");
                        }
                    }, Context.BIND_AUTO_CREATE);
                }
            }
        });

        debugAdTimeLayout.addView(debugAdTimeText, debugAdTimeParams);
        debugAdTimeLayout.addView(editText, debugAdTimeParams);
        debugAdTimeLayout.addView(okButton, debugAdTimeParams);

        adInfoLayout = new LinearLayout(this.context);
        adInfoLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView adView = new TextView(this.context);
        adView.setText("Displayed ad info = ");
        adView.setTextColor(Color.BLACK);
        adInfoLayout.addView(adView);

        TextView referrer = new TextView(getContext());
        referrer.setTextColor(Color.BLACK);
        referrer.setText("Referrer = " + clientConfig.getReferrer() + "\nTimeAPI = " + clientConfig.getTimeApi() + "\nTimeBroadcast = " + clientConfig.getTimeBroadcast());

        TextView iap = new TextView(this.context);
        iap.setTextColor(Color.BLACK);
        // Premium is shown as the negation of isFreeUser.
        iap.setText("Is premium = " + !clientConfig.isFreeUser() + "\nOwned itens = " + clientConfig.getOwnedItems() + "\nActive subs = " +
                clientConfig.getActiveSubs() + "\nSku from app = " + clientConfig.getSkuFromApp() + "\nSku from cdo = " + clientConfig.getSkuFromCdo());

        TextView targetSdk = new TextView(this.context);
        targetSdk.setTextColor(Color.BLACK);
        targetSdk.setText("Target SDK = " + CommonUtil.getTargetSdk(this.context));

        TextView adSdkDependencies = new TextView(this.context);
        adSdkDependencies.setTextColor(Color.BLACK);
        // Each comma becomes a line break, so every dependency shows on its own line.
        adSdkDependencies.setText("com.google.android.gms:play-services-ads:11.8.0,com.facebook.android:audience-network-sdk:4.27.0,com.mopub:mopub-sdk-banner:4.15.0,com.smaato:soma:6.1.1,com.flurry.android:ads:8.2.0"
                .replace(",", "\n"));

        adInfoView = new TextView(this.context);
        adInfoView.setTextColor(Color.BLACK);
        adInfoLayout.addView(adInfoView);

        TextView adCmpView = new TextView(this.context);
        adCmpView.setTextColor(Color.BLACK);

        StringBuilder adCmpViewString = new StringBuilder();
        adCmpViewString.append("FROM SERVER")
                .append("\nTutela: ")
                .append(clientConfig.getTutelaFromServer())
                .append("\nMarsMedia: ")
                .append(clientConfig.getMarsMediaFromServer())
                .append("\nP3: ")
                .append(clientConfig.getP3FromServer())
                .append("\n\nFROM WEB")
                .append("\nTutela: ")
                .append(CommonUtil.readWebSetting(clientConfig.getWebConfig(), clientConfig.getTutelaKey()))
                .append("\nMarsMedia: ")
                .append(CommonUtil.readWebSetting(clientConfig.getWebConfig(), clientConfig.getMarsMediaKey()))
                .append("\nP3: ")
                .append(CommonUtil.readWebSetting(clientConfig.getWebConfig(), clientConfig.getP3Key()));
        adCmpView.setText(adCmpViewString.toString());

        // While a sync runs the button is disabled and relabelled, so it cannot start a second
        // sync until onFinished restores it.
        final Button updateConfigToBackend = new Button(getContext());
        updateConfigToBackend.setText("Send config");
        updateConfigToBackend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfigSync.start(getContext(), new ConfigSync.Callback() {
                    @Override
                    public void onStarted() {
                        updateConfigToBackend.setEnabled(false);
                        updateConfigToBackend.setText("Sending config...");
                    }

                    @Override
                    public void onFinished() {
                        updateConfigToBackend.setEnabled(true);
                        updateConfigToBackend.setText("Send config");
                    }
                });
            }
        });

        LinearLayout updateConfigLayout = new LinearLayout(getContext());
        updateConfigLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView updateConfigText = new TextView(this.context);
        updateConfigText.setTextColor(Color.BLACK);
        updateConfigText.setText("Debug config");

        final CheckBox updateConfigCheckBox = new CheckBox(getContext());
        updateConfigCheckBox.setChecked(clientConfig.isDebugConfig());
        // The setting is written to the config as soon as the box is toggled, with no confirmation
        // step.
        updateConfigCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clientConfig.setDebugConfig(isChecked);
            }
        });

        // This button runs the same ConfigSync as "Send config" and differs only in its labels.
        final Button updateConfigButton = new Button(getContext());
        updateConfigButton.setText("Update config");
        updateConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfigSync.start(getContext(), new ConfigSync.Callback() {
                    @Override
                    public void onStarted() {
                        updateConfigButton.setEnabled(false);
                        updateConfigButton.setText("Getting config...");
                    }

                    @Override
                    public void onFinished() {
                        updateConfigButton.setEnabled(true);
                        updateConfigButton.setText("Update config");
                    }
                });
            }
        });

        updateConfigLayout.addView(updateConfigText);
        updateConfigLayout.addView(updateConfigCheckBox);
        updateConfigLayout.addView(updateConfigButton);

        TextView clientConfigText = new TextView(this.context);
        clientConfigText.setTextColor(Color.BLACK);
        clientConfigText.setText(clientConfig.toString());

        LinearLayout debugHttpLayout = new LinearLayout(getContext());
        debugHttpLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView debugHttpText = new TextView(this.context);
        debugHttpText.setTextColor(Color.BLACK);
        debugHttpText.setText("Dummy http code");

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        debugHttpLayout.addView(debugHttpText, params);

        final EditText httpCodeInput = new EditText(getContext());
        // The number keyboard limits entry to digits, and empty input is ignored below.
        httpCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        httpCodeInput.setHint("" + clientConfig.getDummyHttpCode());
        debugHttpLayout.addView(httpCodeInput, params);

        Button httpCodeOk = new Button(getContext());
        httpCodeOk.setText("ok");
        httpCodeOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = httpCodeInput.getText().toString();
                if (!TextUtils.isEmpty(code)) {
                    DebugLog.debug(TAG, "Code = " + code);
                    try {
                        clientConfig.setDummyHttpCode(Integer.valueOf(code));
                    } catch (NumberFormatException e) {
                        return;
                    }
                    Toast.makeText(getContext(), "Code set to " + code, Toast.LENGTH_SHORT).show();
                    // The field is cleared and the new code becomes the hint, so the hint always
                    // shows the value last set.
                    httpCodeInput.setText("");
                    httpCodeInput.setHint(code);
                }
            }
        });

        debugHttpLayout.addView(httpCodeOk, params);

        LinearLayout statCard = new LinearLayout(getContext());
        statCard.setOrientation(LinearLayout.HORIZONTAL);

        TextView statCardText = new TextView(this.context);
        statCardText.setTextColor(Color.BLACK);
        statCardText.setText("Stat timer");


        statCard.addView(statCardText, params);

        final EditText statEditText = new EditText(getContext());
        statEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        statEditText.setHint("Milliseconds");
        statCard.addView(statEditText, params);

        Button statOkButton = new Button(getContext());
        statOkButton.setText("ok");
        statOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String statTime = statEditText.getText().toString();
                if (!TextUtils.isEmpty(statTime)) {
                    DebugLog.debug(TAG, "Code = " + statTime);
                    // The hint gives the unit as milliseconds; as with the HTTP code, empty input
                    // changes nothing.
                    try {
                        clientConfig.setStatTimer(Long.valueOf(statTime));
                    } catch (NumberFormatException e) {
                        return;
                    }
                    Toast.makeText(getContext(), "Timer set to " + statTime, Toast.LENGTH_SHORT).show();
                }
            }
        });

        statCard.addView(statOkButton, params);

        LinearLayout waterfalls = new LinearLayout(getContext());
        waterfalls.setOrientation(LinearLayout.VERTICAL);

        final TextView waterfallText = new TextView(this.context);
        waterfallText.setTextColor(Color.BLACK);
        waterfallText.setText("\nWaterfall status:");

        waterfalls.addView(waterfallText, params);

        waterfallStatusView = new TextView(getContext());
        waterfallStatusView.setTextColor(Color.BLACK);

        // This is a snapshot taken when the dialog is created; nothing in this class refreshes the
        // waterfall status afterwards.
        updateWaterfallStatus();

        waterfalls.addView(waterfallStatusView, params);
        contentLayout.addView(waterfalls); // waterfall layout

        contentLayout.addView(createDebugDivider()); // Divider
        contentLayout.addView(targetSdk);

        contentLayout.addView(createDebugDivider()); // Divider
        contentLayout.addView(createDebugDivider()); // Divider
        contentLayout.addView(referrer); // Referrer, timestamps

        contentLayout.addView(createDebugDivider()); // Divider
        contentLayout.addView(startCmdIdView);
        contentLayout.addView(activeWaterfallsView); // Waterfalls
        contentLayout.addView(bufferSizeView); // Buffer size

        contentLayout.addView(createDebugDivider()); // Divider
        contentLayout.addView(aftercall);

        contentLayout.addView(createDebugDivider()); // Divider
        contentLayout.addView(debugAdTimeLayout); // Set ad timeout

        contentLayout.addView(createDebugDivider()); // Divider
        contentLayout.addView(iap); // Purchase info

        contentLayout.addView(createDebugDivider()); // Divider
        contentLayout.addView(adSdkDependencies);

        contentLayout.addView(createDebugDivider()); // Divider
        contentLayout.addView(adInfoLayout);  // ad_loaded

        contentLayout.addView(createDebugDivider()); // Divider
        contentLayout.addView(adCmpView);

        contentLayout.addView(createDebugDivider()); // Divider
        contentLayout.addView(updateConfigToBackend); // Update config on backend
        contentLayout.addView(updateConfigLayout); // update config button
        contentLayout.addView(createDebugDivider()); // Divider
        contentLayout.addView(clientConfigText);
        // Created here but configured and placed in the footer only after the scrolling body has
        // been added.
        Button finalOkButton = new Button(this.context);

        DebugLog.debug(TAG, clientConfig.toString());

        contentLayout.addView(createDebugDivider()); // Divider
        contentLayout.addView(debugHttpLayout);

        contentLayout.addView(statCard);

        body.addView(contentLayout);

        dialogLayout.addView(body, fullParams);

        LinearLayout footerColor = new LinearLayout(this.context);
        LinearLayout.LayoutParams footer = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        finalOkButton.setText(android.R.string.ok);
        finalOkButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        finalOkButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        finalOkButton.setTextColor(XMLAttributes.getInstance(this.context).getButtonTextColor());
        finalOkButton.setBackgroundColor(XMLAttributes.getInstance(this.context).getButtonBackgroundColor());
        finalOkButton.setClickable(true);
        // Returning false leaves the touch unconsumed, so the click listener below still receives
        // the tap and dismisses the dialog; returning true here would swallow the click.
        finalOkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The cast holds because this listener is attached only to finalOkButton.
                        Button button = (Button) v;
                        // 0xAAFFFFFF is ARGB white at alpha 0xAA (170 of 255, about two thirds),
                        // and SRC_ATOP paints it only over the background's existing pixels, so
                        // the pressed state lightens the button without changing its shape.
                        button.getBackground().setColorFilter(
                                0xAAFFFFFF,
                                PorterDuff.Mode.SRC_ATOP);
                        button.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    // CANCEL has to clear the filter as well as UP, otherwise a press that slides
                    // off the button or is taken by the scroll view would leave it tinted.
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                return false;
            }
        });

        finalOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugDialog.this.dismiss();
            }
        });

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        finalOkButton.setPadding(0, this.context != null ? (int) Math.ceil(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, this.context.getResources().getDisplayMetrics())) : 0,
                0, this.context != null ? (int) Math.ceil(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, this.context.getResources().getDisplayMetrics())) : 0);

        finalOkButton.setMinHeight(this.context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                40, this.context.getResources().getDisplayMetrics())) : 0);
        // The ripple style needs API 21 (Lollipop); there the button sits in a FrameLayout painted
        // in the button colour, while older versions get a plain drawable background instead.
        if (Build.VERSION.SDK_INT >= 21) {

            FrameLayout okButtonShadowContainer = new FrameLayout(this.context);
            okButtonShadowContainer.setBackgroundColor(XMLAttributes.getInstance(this.context)
                    .getButtonBackgroundColor());
            okButtonShadowContainer.addView(finalOkButton);
            footerColor.addView(okButtonShadowContainer, params2);

            new RippleEffect().apply(this.context, finalOkButton, XMLAttributes.getInstance(this.context)
                    .getButtonCenterColors());

        } else {
            finalOkButton.setBackgroundDrawable(DrawableFactory.createButtonBackground(this.context));
            footerColor.addView(finalOkButton, params2);
        }
        dialogLayout.addView(footerColor, footer);

        // This bind is undone only in dismiss(), and only when boundToAdLoadingService is true.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                adLoadingService = ((AdLoadingService.LocalBinder) service).getService();
                boundToAdLoadingService = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                boundToAdLoadingService = false;
            }
        };
        Intent intent = new Intent(getContext(), AdLoadingService.class);
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        this.setContentView(dialogLayout);
    }

    /**
     * Shows the load state of every ad profile of the waterfall.
     */
    private void updateWaterfallStatus() {
        AdProfileList profileModels = CalldoradoApplication.getInstance(context).
                getAdManager().getZoneList().getZone(ZoneType.fromId(2)).getProfiles();


        DebugLog.debug(TAG, "adProfileModels size = " + profileModels.size());
        waterfallStatusView.setText("");

        StringBuilder sb = new StringBuilder();

        // Profiles are listed in the order the list returns them, one line each; an empty list
        // leaves the view blank.
        for (AdProfileModel profileModel : profileModels) { //loop through
            DebugLog.info(TAG, profileModel.toString());

            // Completed profiles show their status, and all others show "waiting..." after the
            // provider name.
            if (profileModel.isCompleted()) {
                sb.append(profileModel.getProviderName());
                sb.append(" ");
                sb.append(profileModel.getStatus());
                sb.append("\n");
            } else {
                sb.append(profileModel.getProviderName());
                sb.append(" ");
                sb.append("waiting...\n");
            }
        }

        waterfallStatusView.setText(sb);
        waterfallStatusView.invalidate();
    }

    /**
     * The receiver is registered here and unregistered in onStop; keep the two in step, since
     * LocalBroadcastManager delivers only to receivers registered within this process.
     */
    @Override
    protected void onStart() { // On open
        super.onStart();
        // Register to receive messages.
        // We are registering an observer (adReceiver) to receive Intents
        // with actions named "ad-received-status".
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(adReceiver,
                new IntentFilter("ad-received-status"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(adReceiver);
        super.onStop();
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not bound, so the
     * flag guards the call; it is set only from onServiceConnected, never at bind time.
     */
    @Override
    public void dismiss() { // On close
        DebugLog.debug(TAG, "dismiss, boundToAdLoadingService = " + boundToAdLoadingService);
        if (boundToAdLoadingService) { // Unbind service
            getContext().unbindService(serviceConnection);
        }

        super.dismiss();
    }

    @Override
    public void onAdBufferChanged() {
        // Nothing is drawn unless the service is both bound and referenced, so buffer changes seen
        // before that point leave the section absent.
        if (boundToAdLoadingService && adLoadingService != null) {
            if (adQueueLayout != null) {
                contentLayout.removeView(adQueueLayout);
                contentLayout.invalidate();
            }
            adQueueLayout = new LinearLayout(getContext());
            adQueueLayout.setOrientation(LinearLayout.VERTICAL);
            AdBuffer buffer = adLoadingService.getAdBuffer();
            TextView queueLength = new TextView(getContext());
            queueLength.setTextColor(Color.BLACK);
            queueLength.setText("\n\r---------------------------------------\n\r" + "\nAd queue buffer length is = " + buffer.size() + "\n");
            DebugLog.debug(TAG, "Ad queue buffer length is = " + buffer.size());
            adQueueLayout.addView(queueLength);
            for (AdBufferItem buffBuff: buffer) {
                final TextView textView = new TextView(getContext());
                textView.setText("Ad buffer item = " + buffBuff.toDebugString(getContext()) + "\n\n\r---------------------------------------\n\r\n");
                DebugLog.debug(TAG, "Ad buffer item = " + buffBuff.toDebugString(getContext()));
                textView.setTextColor(Color.BLACK);
                adQueueLayout.addView(textView);
            }
            contentLayout.addView(adQueueLayout);
            contentLayout.invalidate();
        }
    }

    /**
     * A new view is built on each call because an Android view can have only one parent, so one
     * divider cannot be added in several places.
     */
    private TextView createDebugDivider() {
        TextView textView = new TextView(this.context);
        textView.setText("\n\r---------------------------------------\n\r");
        textView.setTextColor(Color.BLACK);
        return textView;
    }

    protected DebugDialog(Context context) {
        super(context);
    }
}

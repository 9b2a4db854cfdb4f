/*
 * Builds a debug page in code that shows the state of the ad waterfall and lets a tester edit it,
 * request a test ad and change load settings. buildView creates the views in a fixed order, so the
 * zone spinner, waterfallAdapter, investigationView and counter views exist before
 * showWaterfallInfo or any service callback uses them. The zone spinner and the add, remove and
 * select handlers keep zoneNames, filteredZones, profileList and the adapter in step, and every
 * edit goes into the ad container's zone list. A local broadcast, registered in onStart and
 * removed in onStop, redraws the waterfall text. Below Lollipop, a bound AdLoadingService also
 * supplies the counters and reports buffer changes through onBufferIncoming.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.CdLog;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.R;
import com.calldorado.android.actionreceiver.chain.ActionChain;
import com.calldorado.android.ad.AdContainer;
import com.calldorado.android.ad.AdDefaults;
import com.calldorado.android.ad.AdLoadingJobService;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ad.AdRequest;
import com.calldorado.android.ad.AdResultSet;
import com.calldorado.android.ad.AdStatus;
import com.calldorado.android.ad.BufferListener;
import com.calldorado.android.ui.debugDialogItems.DebugActivity;
import com.calldorado.android.ui.debugDialogItems.waterfall.DragStartListener;
import com.calldorado.android.ui.debugDialogItems.waterfall.RecyclerListAdapter;
import com.calldorado.android.ui.debugDialogItems.waterfall.SpinnerAdapter;
import com.calldorado.android.ui.debugDialogItems.waterfall.WaterfallActivity;
import com.calldorado.android.ui.debugDialogItems.waterfall.WaterfallTouchCallback;
import com.calldorado.data.AdProfileList;
import com.calldorado.data.AdProfileModel;
import com.calldorado.data.AdZone;
import com.calldorado.data.AdZoneList;
import com.calldorado.util.DisplayUtils;
import queue.AdResultQueue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Listens to the zone spinner through onItemSelected, and acts as the BufferListener the loading
 * service calls when its result buffer changes.
 */
public class AdFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, BufferListener {

    private static final String TAG = "AdFragment";

    /**
     * Set when a test ad is requested. It is consumed by the first global layout of adFrame after
     * the ad view is added, so the page scrolls to the bottom once per request and not on every
     * later layout pass.
     */
    private boolean scrollPending = false;
    /**
     * Created in the constructor and registered only between onStart and onStop.
     */
    private BroadcastReceiver debugReceiver;
    /**
     * Bound in buildView and unbound in onStop, both only below Lollipop.
     */
    private ServiceConnection serviceConnection;
    private TextView activeWaterfallsView;
    private TextView bufferSizeView;
    private TextView investigationView;
    private CalldoradoApplication application;
    private AdContainer adContainer;
    private ClientConfig clientConfig;
    LinearLayout contentLayout;
    private LinearLayout bufferLayout;
    /**
     * Its text is set once in buildCmdIdView. updateCounts only invalidates it.
     */
    private TextView cmdIdView;
    /**
     * Stays null until onServiceConnected runs. refreshBufferList returns early while it is null.
     */
    private AdLoadingService adLoadingService;
    private FrameLayout adFrame;
    private Context context;
    Spinner zoneSpinner;
    /**
     * Holds the zones from the container whose name contains "interstitial", plus the one zone
     * matched by exact name in filterInterstitialZones. It is rebuilt from scratch on every filter
     * pass.
     */
    private AdZoneList filteredZones;
    /**
     * Holds the filteredZones names in the same order, followed by the "+ New Zone" entry. Index i
     * below size - 1 therefore names filteredZones.get(i), and a size of 1 means there are no real
     * zones.
     */
    ArrayList<String> zoneNames;
    /**
     * The list the waterfall adapter shows. When it comes from the container it is the zone's own
     * list, so profiles added to the zone appear without copying.
     */
    private AdProfileList profileList;
    RecyclerView waterfallRecycler;
    RecyclerListAdapter waterfallAdapter;
    /**
     * Assigned in setupWaterfallList after the adapter is built. The adapter's drag callback reads
     * it only when a drag actually starts.
     */
    private ItemTouchHelper touchHelper;
    private ScrollView scrollView;
    /**
     * Kept as one instance so showAdResult can remove it and add it again without stacking
     * duplicate listeners across repeated requests.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener scrollListener = this::scrollToBottomIfPending;


    /**
     * Only creates the callbacks here. No views or context exist yet; the callbacks read fields
     * that buildView sets later.
     */
    public AdFragment() {

        debugReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                CdLog.debug(TAG, "waterfallUpdateReceiver");

                // The profile is read from the broadcast's intent under the same key buildView
                // uses. A missing extra gives null, which showWaterfallInfo accepts.
                final AdProfileModel loadedAdProfile = (AdProfileModel)
                        intent.getSerializableExtra("AD_DEBUG_BROADCAST_EXTRA");

                // Redraws the waterfall text and resets the editor to the default zone's profiles.
                showWaterfallInfo(loadedAdProfile);
            }
        };

        // This connection is used only by the bind call in buildView. applyLoadInterval binds its
        // own separate, one-off connection.
        serviceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                CdLog.debug(TAG, "binding to AdLoadingService to set debug ad info");
                // A static flag shared with DebugActivity. onStop and onBufferIncoming check it
                // before acting.
                DebugActivity.serviceBound = true;
                adLoadingService = ((AdLoadingService.LocalBinder) service).getService();
                // Fills the buffer block before this fragment is registered as listener, so the
                // first view does not wait for a change.
                refreshBufferList();
                // Reads the context field, which buildView sets before the bind call.
                updateCounts(adLoadingService.getActiveWaterfalls(), CalldoradoApplication.getInstance(context).getAdResultQueue().getBufferSize());
                // From this point on, the service can call onBufferIncoming on this fragment.
                adLoadingService.setBufferListener(AdFragment.this);
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                DebugActivity.serviceBound = false;
                CdLog.debug(TAG, "unbinding from AdLoadingService");
            }
        };
    }


    @Override
    protected int getLayoutId() {
        // Returns -1 rather than a layout id. The whole view tree is created in code by buildView.
        return -1;
    }

    @Override
    public void onPageReady() {

    }

    @Override
    public String getPageName() {
        // The same page name newInstance stores under PAGE_NAME_KEY.
        return "Ads";
    }

    @Override
    protected View buildView(View view) {

        // Kept in a field because the dialogs, the service callbacks and onStart/onStop use it
        // later.
        context = getContext();
        application = CalldoradoApplication.getInstance(context);
        adContainer = application.getAdContainer();
        // Ensures the zone list is never null, so the filter, dialogs and selection handlers below
        // can call it directly.
        if (adContainer.getAdZoneList() == null) {
            adContainer.setAdZoneList(new AdZoneList());
        }
        clientConfig = application.getClientConfig();

        zoneSpinner = new Spinner(context);

        // The service is bound only below Lollipop. On newer versions adLoadingService stays null
        // and the counter views keep their placeholder text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Intent serviceIntent = new Intent(context, AdLoadingService.class);
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        scrollView = new ScrollView(context);
        // Height 0 with weight 2 lets the ScrollView take its share of a vertical parent.
        LinearLayout.LayoutParams scrollLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2);
        // A 20dp top margin, rounded up to whole pixels. At density 1.5 this is 30px, and at 2.0
        // it is 40px.
        if(context != null)
            scrollLayoutParams.topMargin = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics()));
        scrollView.setFillViewport(true);
        scrollView.setLayoutParams(scrollLayoutParams);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        contentLayout = new LinearLayout(context);
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These 8dp side margins take effect at the addView call further down. That call replaces
        // the match-parent params set on contentLayout in the meantime.
        contentLayoutParams.setMargins(DisplayUtils.dpToPx(context, 8), 0, DisplayUtils.dpToPx(context, 8), 0);
        // The editor must be built here, before showWaterfallInfo runs, because it creates
        // zoneSpinner, zoneNames and waterfallAdapter.
        contentLayout.addView(buildWaterfallHeader());
        contentLayout.addView(buildWaterfallEditor());
        LinearLayout.LayoutParams contentLayoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(contentLayoutParams1);

        // Creates investigationView, which showWaterfallInfo writes to, so this call must come
        // before it.
        contentLayout.addView(buildCountersView());
        contentLayout.addView(createSeparator());
        contentLayout.addView(buildCmdIdView());
        contentLayout.addView(createSeparator());
        // Both text views must exist before they are added, and before any service callback calls
        // updateCounts.
        initActiveWaterfallsView();
        initBufferSizeView();
        contentLayout.addView(activeWaterfallsView);
        contentLayout.addView(bufferSizeView);

        contentLayout.addView(createSeparator());

        contentLayout.addView(buildAdProvidersView());
        contentLayout.addView(createSeparator());
        contentLayout.addView(buildLoadModeView());

        contentLayout.addView(createSeparator());

        // Reads the profile from the hosting activity's launch intent. It is null when the
        // activity was started without the extra.
        AdProfileModel loadedAdProfile = (AdProfileModel)
                getActivity().getIntent().getSerializableExtra("AD_DEBUG_BROADCAST_EXTRA");
        // Every view that showWaterfallInfo touches exists at this point.
        showWaterfallInfo(loadedAdProfile);

        layout.addView(contentLayout, contentLayoutParams);
        layout.addView(buildRequestAdView());
        layout.addView(createSeparator());
        layout.addView(buildAdRequestDelayView());
        layout.addView(createSeparator());

        scrollView.addView(layout);
        return scrollView;
    }

    /**
     * Builds a row for the ad request delay kept in clientConfig. A stored 0 shows as an unchecked
     * box with the input hidden, and any other value is prefilled and shown.
     */
    private View buildAdRequestDelayView() {


        final LinearLayout layout = new LinearLayout(getFragmentContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        Context paddingContext = getFragmentContext();
        // Adds 5dp of left padding, or none when there is no context.
        layout.setPadding(paddingContext != null
                ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, paddingContext.getResources().getDisplayMetrics())) : 0, 0, 0, 0);

        final TextView label = new TextView(getFragmentContext());
        label.setText("Ad request delay");
        label.setTextColor(Color.BLACK);
        // Despite its name, this holds the configured ad request delay.
        long lastSuccessfulRequestTime = clientConfig.getAdRequestDelay();

        final EditText delayInput = new EditText(getFragmentContext());
        if (lastSuccessfulRequestTime == 0) {
            delayInput.setHint("(0=default)");
        } else {
            delayInput.setText(String.valueOf(lastSuccessfulRequestTime));

        }
        delayInput.setTextColor(Color.BLACK);
        // Numeric input only, so the field normally holds digits.
        delayInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        delayInput.setBackgroundResource(R.drawable.cdo_edit_underline);


        final CheckBox checkBox = new CheckBox(getFragmentContext());
        if (Build.VERSION.SDK_INT >= 23) {
            checkBox.setTextAppearance(R.style.CheckBoxStyleCdo);
        } else {
            checkBox.setTextAppearance(getFragmentContext(), R.style.CheckBoxStyleCdo);
        }
        // The checkbox drawable is looked up by name among the platform's own resources at run
        // time.
        checkBox.setButtonDrawable(Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android"));

        // Registered before the initial setChecked call below. With a non-zero stored delay,
        // setChecked(true) fires this listener, which only shows the input. Unchecking stores 0
        // and hides the input but keeps its text.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    delayInput.setVisibility(View.VISIBLE);
                } else {

                    clientConfig.setAdRequestDelay(0L);
                    delayInput.setVisibility(View.GONE);
                }
            }
        });

        if (lastSuccessfulRequestTime == 0) {
            checkBox.setChecked(false);
            delayInput.setVisibility(View.GONE);
        } else {
            checkBox.setChecked(true);
            delayInput.setVisibility(View.VISIBLE);
        }

        delayInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field leaves the stored delay as it is. Non-empty text is parsed and
                // saved on every edit, so typing "1500" stores 1500L.
                if (s.length() == 0) {
                    label.setVisibility(View.GONE);
                } else {

                    clientConfig.setAdRequestDelay(Long.valueOf(delayInput.getText().toString()));

                }
            }
        });

        layout.addView(label);
        layout.addView(checkBox);
        layout.addView(delayInput);

        return layout;
    }

    /**
     * Holds the request button and adFrame below it. adFrame first shows a progress bar and then
     * the loaded ad view.
     */
    private View buildRequestAdView() {
        final LinearLayout layout = new LinearLayout(getFragmentContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        adFrame = new FrameLayout(getFragmentContext());

        final Button requestAdButton = new Button(getFragmentContext());
        requestAdButton.setText("Request waterfall ad");
        requestAdButton.setTextColor(Color.WHITE);
        requestAdButton.setOnClickListener(view -> onRequestClicked(requestAdButton, view));
        layout.addView(requestAdButton);
        layout.addView(adFrame);

        return layout;
    }

    /**
     * The button stays disabled until showAdResult re-enables it, so only one request runs at a
     * time from this page. The AdRequest gets a callback that passes its AdResultSet to
     * showAdResult, along with the button and progress bar to restore.
     */
    private void onRequestClicked(Button requestAdButton, View v) {
        scrollPending = true;
        requestAdButton.setEnabled(false);
        requestAdButton.setTextColor(Color.GRAY);
        ProgressBar progressBar = new ProgressBar(getFragmentContext());
        adFrame.addView(progressBar);
        adFrame.invalidate();


        new AdRequest(getFragmentContext(), adResultSet -> showAdResult(requestAdButton, progressBar, adResultSet), AdResultSet.AdTrigger.CALL);
        // Scrolls at once so the progress bar is visible. The second scroll, after the ad is laid
        // out, is left to scrollPending.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * The button and progress bar are restored first, so a null result still leaves the page
     * usable.
     */
    private void showAdResult(Button requestAdButton, ProgressBar progressBar, AdResultSet adResultSet) {

        requestAdButton.setEnabled(true);
        requestAdButton.setTextColor(Color.WHITE);
        adFrame.removeView(progressBar);
        adFrame.invalidate();

        if (adResultSet == null) {
            CdLog.debug(TAG, "adResultSet is null..returning");
            return;
        }

        ViewGroup adView = adResultSet.getAdLoader().getAdView();
        boolean adViewIsNull = adView == null;

        boolean adLayoutContainerIsNull = adFrame == null;

        if (adView != null && adFrame != null) {

            // A view can have only one parent. The ad view may still be attached somewhere else,
            // and adding it without detaching it first would throw IllegalStateException.
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }

            CdLog.debug(TAG, "adView=" + adView.toString());
            CdLog.debug(TAG, "adView dim = " + adView.getWidth() + "," + adView.getHeight());
            // Clears any earlier ad so that only one ad view is shown.
            adFrame.removeAllViews();
            // Removing before adding keeps exactly one registration of scrollListener across
            // repeated requests.
            adFrame.getViewTreeObserver().removeGlobalOnLayoutListener(scrollListener);
            adFrame.getViewTreeObserver().addOnGlobalLayoutListener(scrollListener);
            adFrame.addView(adView);


        } else {
            CdLog.warn(TAG, "adView or adLayoutContainer is null    adView = null? " + adViewIsNull +
                    ",        adLayoutContainer = null? " + adLayoutContainerIsNull);
        }
    }

    /**
     * Runs on every global layout of adFrame while the listener is attached. Clearing the flag
     * first makes the scroll happen only once per request.
     */
    private void scrollToBottomIfPending() {
        if (scrollPending) {
            scrollPending = false;
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    }


    /**
     * Points the editor back at the first filtered zone, whose name is zoneNames.get(0), when at
     * least one real zone exists. For example, ["aftercall_enter_interstitial", "+ New Zone"]
     * selects that zone's list. Otherwise it shows an empty list.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (zoneNames != null && zoneNames.size() > 1) {

            profileList = adContainer.getAdZoneList().getZone(zoneNames.get(0)).getAdProfileList();
        } else {
            profileList = new AdProfileList();
            while (profileList.size() > 0) {
                profileList.remove(0);
            }
        }


        // waterfallAdapter was created by buildView, which the code assumes has run before
        // onResume.
        waterfallAdapter.setAdProfileList(profileList);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Uses the context field set by buildView. onStop removes this registration.
        LocalBroadcastManager.getInstance(context).registerReceiver(debugReceiver,
                new IntentFilter("AD_DEBUG_BROADCAST_ACTION"));
    }

    /**
     * The match is case-sensitive. For example, "settings_exit_interstitial" passes, while a zone
     * named "Banner_Interstitial" does not.
     */
    private void filterInterstitialZones() {
        filteredZones = new AdZoneList();
        AdZoneList zoneList = adContainer.getAdZoneList();
        if (zoneList != null) {
            for (AdZone adZone : zoneList) {
                if (adZone.getName().contains("interstitial") || adZone.getName().equals("completed_in_phonebook_business_bottom")) {
                    filteredZones.add(adZone);
                }
            }
        }
    }

    /**
     * The spinner is set up before the list because setupWaterfallList reads zoneNames. The
     * recycler and the add button split the row 9:1, and the row is 150dp tall.
     */
    private View buildWaterfallEditor() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        setupZoneSpinner();
        setupWaterfallList();
        Button addZoneButton = buildAddZoneButton();


        LinearLayout waterfallsLayout = new LinearLayout(context);
        waterfallsLayout.setOrientation(LinearLayout.HORIZONTAL);

        waterfallsLayout.addView(waterfallRecycler, new LinearLayout.
                LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 9));
        waterfallsLayout.addView(addZoneButton, new LinearLayout.
                LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));


        LinearLayout.LayoutParams zoneSpinnerParams = new LinearLayout.
                LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        zoneSpinnerParams.setMargins(0, DisplayUtils.dpToPx(context, 8), 0, DisplayUtils.dpToPx(context, 8));


        layout.addView(zoneSpinner, zoneSpinnerParams);
        layout.addView(waterfallsLayout, new
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 150)));

        return layout;
    }

    private Button buildAddZoneButton() {
        final Button addZoneButton = new Button(context);
        addZoneButton.setText("+");
        addZoneButton.setTextColor(Color.GREEN);
        addZoneButton.setBackgroundColor(Color.rgb(195, 197, 201));
        addZoneButton.setTextSize(32);
        addZoneButton.setOnClickListener(this::onAddZoneClicked);
        return addZoneButton;
    }

    private void onAddZoneClicked(View view) {
        // The "+ New Zone" entry contains "New", so selecting it opens no provider dialog. The
        // cast relies on the spinner adapter holding Strings.
        if (!((String) zoneSpinner.getSelectedItem()).contains("New")) {
            showAddProviderDialog();
        }
    }

    /**
     * Starts with the first filtered zone's profile list, the same choice onResume makes. The
     * adapter forwards drag starts to touchHelper, which is attached to the recycler below.
     */
    public void setupWaterfallList() {
        if (zoneNames.size() > 1) {
            profileList = adContainer.getAdZoneList().getZone(zoneNames.get(0)).getAdProfileList();
        } else {
            profileList = new AdProfileList();
        }

        waterfallAdapter = new RecyclerListAdapter(context, profileList, new DragStartListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                touchHelper.startDrag(viewHolder);
            }
        },1);

        waterfallRecycler = new RecyclerView(context);
        waterfallRecycler.setHasFixedSize(true);
        waterfallRecycler.setAdapter(waterfallAdapter);
        waterfallRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        WaterfallTouchCallback waterfallTouchCallback = new WaterfallTouchCallback(waterfallAdapter);

        touchHelper = new ItemTouchHelper(waterfallTouchCallback);
        touchHelper.attachToRecyclerView(waterfallRecycler);

        waterfallRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // The recycler's grandparent is the editor layout. The request passes up from it
                // to the outer ScrollView, so that vertical scrolling does not steal horizontal
                // swipes or drags. Returning false still lets the recycler handle the touch.
                rv.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }
        });
        waterfallRecycler.setBackgroundColor(Color.rgb(242, 244, 247));
    }

    /**
     * Rebuilds zoneNames as a new list from freshly filtered zones and installs a new adapter.
     * Every caller that changes zones calls this to keep the spinner and zoneNames in step.
     */
    private void setupZoneSpinner() {
        filterInterstitialZones();

        zoneNames = new ArrayList<>();

        for (AdZone adZone : filteredZones) {
            zoneNames.add(adZone.getName());
        }

        zoneNames.add("+ New Zone");

        SpinnerAdapter arrayAdapter = new SpinnerAdapter(context, R.layout.cdo_item_waterfall_zone,
                zoneNames, this::onZoneSelected);

        // Tints the spinner background with the debug text colour.
        zoneSpinner.getBackground().setColorFilter(getResources().
                getColor(R.color.debug_text), PorterDuff.Mode.SRC_ATOP);
        zoneSpinner.setAdapter(arrayAdapter);
        zoneSpinner.setOnItemSelectedListener(this);
    }

    /**
     * The position comes from the SpinnerAdapter callback. With three entries, position 2 (the "+
     * New Zone" entry) opens the add-zone dialog, and positions 0 and 1 remove that zone.
     */
    private void onZoneSelected(int position) {
        if (position == zoneNames.size() - 1) {
            showAddZoneDialog();
        } else {
            removeZoneAt(position);
        }
    }

    /**
     * Offers provider names from one of two string arrays, chosen by whether the selected zone
     * name contains "interstitial" in any case. The zone name is fixed when the dialog opens.
     */
    private void showAddProviderDialog() {
        final AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(getContext()).create();
        LayoutInflater layoutInflater = getLayoutInflater();
        View editView = layoutInflater.inflate(R.layout.cdo_list, null);
        alertDialog.setView(editView);
        alertDialog.setTitle("Add provider");

        ListView listView = (ListView) editView.findViewById(R.id.listView1);
        final String zoneName = zoneNames.get(zoneSpinner.getSelectedItemPosition());
        final String[] items;
        if (zoneName.toLowerCase().contains("interstitial")) {
            items = getResources().getStringArray(R.array.interstitial_items);
        } else {
            items = getResources().getStringArray(R.array.default_items);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long l) {
                if (waterfallAdapter != null) {
                    // The new profile is named by the chosen item. In interstitial zones its ad
                    // type is set to "INTERSTITIAL".
                    AdProfileModel adProfileModel = new AdProfileModel(items[position]);
                    if (zoneName.toLowerCase().contains("interstitial")) {
                        adProfileModel.setAdType("INTERSTITIAL");
                    }
                    // Appends to the end of the zone's own list. The adapter is then pointed at
                    // that same list, and the scroll goes to its last index, which is at least 0
                    // because an item was just added.
                    adContainer.getAdZoneList().getZone(zoneName).getAdProfileList().add(adProfileModel);
                    filterInterstitialZones();
                    profileList = adContainer.getAdZoneList().getZone(zoneName).getAdProfileList();
                    waterfallAdapter.setAdProfileList(profileList);
                    waterfallAdapter.notifyDataSetChanged();
                    waterfallRecycler.smoothScrollToPosition(profileList.size() - 1);
                }

                // Dismisses the dialog even when the adapter is missing and nothing was added.
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

    }

    /**
     * Offers five candidate zone names minus those already in filteredZones. For example, if
     * "aftercall_enter_interstitial" already exists, four remain.
     */
    private void showAddZoneDialog() {
        final List<String> possibleZones = new ArrayList<>();
        possibleZones.add(AdDefaults.getDefaultZoneName());
        possibleZones.add("aftercall_enter_interstitial");
        possibleZones.add("aftercall_exit_interstitial");
        possibleZones.add("settings_enter_interstitial");
        possibleZones.add("settings_exit_interstitial");

        List<String> zoneList = new ArrayList<>();
        for (AdZone adZone : filteredZones) {
            zoneList.add(adZone.getName());
        }
        possibleZones.removeAll(zoneList);

        final AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater layoutInflater = getLayoutInflater();
        View editView = layoutInflater.inflate(R.layout.cdo_list, null);
        alertDialog.setView(editView);
        alertDialog.setTitle("Add zone");

        ListView listView = (ListView) editView.findViewById(R.id.listView1);


        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, possibleZones);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long l) {
                // Adds an empty zone to the container. setupZoneSpinner then filters again and
                // rebuilds zoneNames, so the add on the next line does not survive.
                adContainer.getAdZoneList().add(new AdZone(possibleZones.get(position)));
                zoneNames.add(possibleZones.get(position));
                setupZoneSpinner();
                if (zoneNames.size() > 1) {
                    // After the rebuild, index size - 2 is the last real zone. A new zone that
                    // passes the filter is appended last, so it is selected. For example, with
                    // ["a_interstitial", "b_interstitial", "+ New Zone"], index 1 is chosen.
                    profileList = filteredZones.get(zoneNames.size() - 2).getAdProfileList();
                    zoneSpinner.setSelection(zoneNames.size() - 2);
                }
                waterfallAdapter.setAdProfileList(profileList);
                alertDialog.dismiss();

            }
        });
        // Cancelling with back or an outside tap goes to the first zone of the whole container
        // list, not of the filtered list.
        alertDialog.setOnCancelListener(this::onAddZoneCancelled);
        alertDialog.show();
    }

    private void onAddZoneCancelled(DialogInterface dialogInterface) {
        if (adContainer.getAdZoneList().size() > 0) {
            profileList = adContainer.getAdZoneList().get(0).getAdProfileList();
            waterfallAdapter.setAdProfileList(profileList);
            waterfallAdapter.notifyDataSetChanged();
            zoneSpinner.setSelection(0);
        }
    }

    /**
     * Removes the zone by name, rebuilds the spinner, and shows the first remaining filtered zone,
     * or an empty list when none is left.
     */
    private void removeZoneAt(int position) {

        String zoneToDelete = zoneNames.get(position);

        adContainer.getAdZoneList().removeZone(zoneToDelete);
        filterInterstitialZones();
        setupZoneSpinner();
        if (filteredZones.size() > 0) {
            profileList = filteredZones.get(0).getAdProfileList();
            waterfallAdapter.setAdProfileList(profileList);
            waterfallAdapter.notifyDataSetChanged();
        } else {
            waterfallAdapter.setAdProfileList(new AdProfileList());
            waterfallAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Selecting "+ New Zone" leaves the editor as it is. Any other entry loads that zone's profile
     * list by name.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (!zoneNames.get(position).contains("New")) {
            profileList = adContainer.getAdZoneList().getZone((zoneNames.get(position))).getAdProfileList();
            waterfallAdapter.setAdProfileList(profileList);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }


    /**
     * Two buttons act as a toggle whose enabled states reflect the stored load mode. The interval
     * row is visible only while the mode is 4.
     */
    private View buildLoadModeView() {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout loadIntervalLayout = new LinearLayout(context);
        loadIntervalLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout loadTypeLayout = new LinearLayout(context);
        loadTypeLayout.setOrientation(LinearLayout.HORIZONTAL);

        final Button loadAlwaysButton = new Button(context);
        loadAlwaysButton.setText("Load Always");
        final Button loadOnCallButton = new Button(context);
        loadOnCallButton.setText("Load on call");

        // In mode 4, "Load on call" is clickable and "Load Always" is disabled. Any other mode
        // gives the reverse.
        if (clientConfig.getAdLoadMode() == 4) {
            loadOnCallButton.setEnabled(true);
            loadAlwaysButton.setEnabled(false);
        } else {
            loadOnCallButton.setEnabled(false);
            loadAlwaysButton.setEnabled(true);

        }

        final TextView loadLabel = new TextView(context);
        loadLabel.setText("Load intervals: (sec)");

        loadLabel.setTextColor(Color.BLACK);
        final EditText intervalInputField = new EditText(getContext());
        intervalInputField.setHint("(0=default)");
        intervalInputField.setTextColor(Color.BLACK);

        final Button button = new Button(getContext());
        button.setText("Ok");
        button.setOnClickListener(view -> applyLoadInterval(intervalInputField, view));

        // Clicking "Load Always" stores mode 4 and shows the interval row. Clicking "Load on call"
        // stores mode 3 and hides it.
        loadAlwaysButton.setOnClickListener(view -> setLoadOnCallMode(loadIntervalLayout, loadOnCallButton, loadAlwaysButton, view));

        loadOnCallButton.setOnClickListener(view -> setLoadAlwaysMode(loadIntervalLayout, loadOnCallButton, loadAlwaysButton, view));

        // The same weighted params give the label, input and Ok button equal widths, and likewise
        // the two mode buttons.
        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadIntervalLayout.addView(loadLabel, childParams);
        loadIntervalLayout.addView(intervalInputField, childParams);
        loadIntervalLayout.addView(button, childParams);

        // the interval input is only shown in load mode 4
        loadIntervalLayout.setVisibility(clientConfig.getAdLoadMode() == 4 ? View.VISIBLE : View.GONE);

        loadTypeLayout.addView(loadAlwaysButton, childParams);
        loadTypeLayout.addView(loadOnCallButton, childParams);

        layout.addView(loadTypeLayout, params);
        layout.addView(loadIntervalLayout, params);

        return layout;
    }

    /**
     * Ignores empty or non-numeric input. "30" stores 30L as the debug ad timeout. Below Lollipop
     * it also binds the service once to pass the value on. On newer versions the value is stored
     * but only a toast is shown.
     */
    private void applyLoadInterval(EditText intervalInputField, View view) {
        String time = intervalInputField.getText().toString();

        if (!TextUtils.isEmpty(time)) {
            if (!DisplayUtils.isNumeric(time)) {
                return;
            }
            // Stored before the version check, so the value is kept on all versions.
            clientConfig.setDebugAdTimeout(Long.valueOf(time));

            CdLog.debug(TAG, "time = " + time);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                final String time_ = time;

                Intent serviceIntent = new Intent(context, AdLoadingService.class);
                // A one-off connection, separate from serviceConnection, that unbinds itself once
                // it has pushed the timeout and refreshed the counts.
                context.bindService(serviceIntent, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        CdLog.debug(TAG, "binding to AdLoadingService to set debug time");

                        CdLog.debug(TAG, "clientConfig.getDebugAdTimeout() = " + clientConfig.getDebugAdTimeout());
                        DebugActivity.serviceBound = true;
                        AdLoadingService adLoadingService = ((AdLoadingService.LocalBinder)
                                service).getService();
                        // Passes on the value just stored in clientConfig.
                        adLoadingService.setDebugTimeout(clientConfig.getDebugAdTimeout());
                        Toast.makeText(context, "Debug time updated = " + time_,
                                Toast.LENGTH_SHORT).show();
                        updateCounts(adLoadingService.getActiveWaterfalls(), CalldoradoApplication.getInstance(context).getAdResultQueue().getBufferSize());
                        // Unbinding here keeps this extra connection from outliving its single
                        // use.
                        context.unbindService(this);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        DebugActivity.serviceBound = false;
                        CdLog.debug(TAG, "unbinding from AdLoadingService");
                    }
                }, Context.BIND_AUTO_CREATE);
            } else {
                Toast.makeText(getFragmentContext(), "Can't be after lollipop", Toast.LENGTH_SHORT)
                        .show();
            }

        }
    }

    /**
     * Stores mode 4, shows the interval row, and enables only the "Load on call" button.
     */
    private void setLoadOnCallMode(LinearLayout loadIntervalLayout, Button loadOnCallButton, Button loadAlwaysButton, View view) {
        clientConfig.setAdLoadMode(4);
        loadIntervalLayout.setVisibility(View.VISIBLE);
        loadOnCallButton.setEnabled(true);
        loadAlwaysButton.setEnabled(false);
    }

    /**
     * Stores mode 3, hides the interval row, and enables only the "Load Always" button.
     */
    private void setLoadAlwaysMode(LinearLayout loadIntervalLayout, Button loadOnCallButton, Button loadAlwaysButton, View view) {
        clientConfig.setAdLoadMode(3);
        loadIntervalLayout.setVisibility(View.GONE);
        loadOnCallButton.setEnabled(false);
        loadAlwaysButton.setEnabled(true);
    }

    /**
     * Builds the "Waterfalls:" heading and a button that cancels scheduled ad-loading jobs.
     */
    private View buildWaterfallHeader() {

        LinearLayout layout = new LinearLayout(getFragmentContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);

        TextView waterfallText = new TextView(context);
        waterfallText.setTextColor(Color.BLACK);
        waterfallText.setText("\nWaterfalls:");
        waterfallText.setTypeface(Typeface.DEFAULT_BOLD);
        Button destroyWaterfallButton = new Button(getFragmentContext());
        destroyWaterfallButton.setText("Destroy waterfall");
        destroyWaterfallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On versions below O the button does nothing. Each of the three job cancels has
                // its own try block, so a failure on one does not skip the others.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    JobScheduler mJobScheduler = (JobScheduler) getFragmentContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    try {
                        mJobScheduler.cancel(AdLoadingJobService.getJobId(AdResultSet.AdTrigger.END_CALL));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        mJobScheduler.cancel(AdLoadingJobService.getJobId(AdResultSet.AdTrigger.CALL));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        mJobScheduler.cancel(AdLoadingJobService.getJobId(AdResultSet.AdTrigger.RECOVERED));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        layout.addView(waterfallText);
        layout.addView(destroyWaterfallButton);

        return layout;
    }

    /**
     * investigationView is created empty here and filled by showWaterfallInfo. The counter text is
     * a snapshot taken at build time and is not refreshed later.
     */
    private View buildCountersView() {

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        investigationView = new TextView(getContext());
        investigationView.setTextColor(Color.BLACK);

        layout.addView(investigationView, new
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button customWaterfallBtn = new Button(getContext());
        customWaterfallBtn.setText("Set custom waterfall");
        customWaterfallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WaterfallActivity.class);
                if (getContext() != null) {
                    getContext().startActivity(intent);
                }
            }
        });

        Button resetWaterfallBtn = new Button(getContext());
        resetWaterfallBtn.setText("Reset waterfall");
        // Marks the ad list as not loaded, clears its stored JSON, and asks ActionChain for an
        // update tagged with this class's TAG.
        resetWaterfallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CalldoradoApplication application = CalldoradoApplication.getInstance(getActivity());
                application.getClientConfig().setAdListLoaded(false);

                CdLog.debug(TAG, "Requesting new ad list");
                application.getAdContainer().setAdListJson("");
                ActionChain.requestUpdate(context, TAG);
            }
        });

        final String searchCountersText =
                "\nTotal counters:" +
                        "\nTotalAftercallCounter=" + clientConfig.getTotalAftercallCounter() +
                        "\nTotalInterstitialControllerRequestCounter=" + clientConfig.getTotalInterstitialControllerRequestCounter() +
                        "\nTotalInterstitialDFPRequestCounter=" + clientConfig.getTotalInterstitialDFPRequestCounter() +
                        "\nTotalInterstitialFailed=" + clientConfig.getTotalInterstitialFailed() +
                        "\nTotalInterstitialSuccess=" + clientConfig.getTotalInterstitialSuccess() +
                        "\nTotalLoadscreenStarted=" + clientConfig.getTotalLoadscreenStarted() +
                        "\nTotalTimeouts=" + clientConfig.getTotalTimeouts() +
                        "\nTotalInterstitialsShown=" + clientConfig.getTotalInterstitialsShown();

        TextView searchCountersTextView = new TextView(context);
        searchCountersTextView.setTextColor(Color.BLACK);
        searchCountersTextView.setText(searchCountersText);


        layout.addView(searchCountersTextView);

        return layout;
    }

    /**
     * Shows placeholder text until updateCounts writes the active waterfall count.
     */
    public void initActiveWaterfallsView() {
        activeWaterfallsView = new TextView(context);
        activeWaterfallsView.setText("Active waterfalls");
        activeWaterfallsView.setTextColor(Color.BLACK);
    }

    /**
     * Shows placeholder text until updateCounts writes the buffer size.
     */
    public void initBufferSizeView() {
        bufferSizeView = new TextView(context);
        bufferSizeView.setText("Buffersize");
        bufferSizeView.setTextColor(Color.BLACK);

    }


    /**
     * Shows a fixed, comma-separated provider list with one entry per line.
     */
    public View buildAdProvidersView() {

        String providerText = "com.google.android.gms:play-services-ads:17.1.1,com.facebook.android:audience-network-sdk:5.4.1,com.mopub:mopub-sdk-banner:5.4.1,com.smaato:soma:9.1.3,com.mopub:mopub-sdk-native-video:5.4.1";
        providerText =
                providerText.replace(",", "\n");

        TextView providerTextView = new TextView(context);
        providerTextView.setTextColor(Color.BLACK);
        providerTextView.setText("Ad providers: \n" +
                providerText);

        return providerTextView;
    }

    public View buildCmdIdView() {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        cmdIdView = new TextView(context);
        cmdIdView.setText("Ad loading service start cmd ID = 0");
        cmdIdView.setTextColor(Color.BLACK);
        layout.addView(cmdIdView);

        return layout;
    }

    /**
     * Stores the page name under PAGE_NAME_KEY in the arguments.
     */
    public static AdFragment newInstance() {
        Bundle args = new Bundle();
        args.putString("PAGE_NAME_KEY", "Ads");

        AdFragment fragment = new AdFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Always shows the default zone, and points the editor at that zone's list even when the
     * spinner names another zone. Nothing is touched if the container, its zone list or the
     * default zone is missing. The text lists the zone, call times, trigger, an optional error and
     * one line per profile. Ad type and size follow only when a listed profile has the loaded
     * profile's id and the status "SUCCESS".
     */
    private void showWaterfallInfo(AdProfileModel loadedAdProfileModel) {
        if (adContainer == null || adContainer.getAdZoneList() == null ||
                adContainer.getAdZoneList().getZone(AdDefaults.getDefaultZoneName()) == null) {
            return;
        }
        AdProfileList adProfileModels = adContainer.getAdZoneList().getZone(AdDefaults.getDefaultZoneName()).getAdProfileList();
        profileList = adProfileModels;
        waterfallAdapter.setAdProfileList(profileList);
        CdLog.debug(TAG, "adProfileModels size = " + adProfileModels.size());
        // Cleared first, so the text is fully rebuilt.
        investigationView.setText("");
        final SpannableStringBuilder investigationText = new SpannableStringBuilder();

        investigationText.append("Zone=" + AdDefaults.getDefaultZoneName() + "\n");
        investigationText.append("Latest call start = " +
                getInvestigationValue("INVESTIGATION_KEY_LATEST_CALL_START") +
                ", end = " + getInvestigationValue("INVESTIGATION_KEY_LATEST_CALL_END") + "\n");
        investigationText.append("Waterfall trigger=" +
                getInvestigationValue("INVESTIGATION_KEY_TRIGGER_NAME") + " at " +
                getInvestigationValue("INVESTIGATION_KEY_TRIGGER_TIME_START") + "\n");
        // The error line appears only when a non-empty error is stored.
        if (!TextUtils.isEmpty(getInvestigationValue("INVESTIGATION_KEY_WATERFALL_ERROR"))) {
            investigationText.append("Waterfall error=" +
                    getInvestigationValue("INVESTIGATION_KEY_WATERFALL_ERROR") + "\n");
        }

        boolean adFound = false;
        for (AdProfileModel adProfileModel : adProfileModels) {
            // A null loaded profile matches nothing, but every non-null profile still gets its
            // line in the next branch.
            if (adProfileModel != null && loadedAdProfileModel != null &&
                    adProfileModel.getId() != null &&
                    adProfileModel.getId().equals(loadedAdProfileModel.getId())) {

                investigationText.append(buildModelSpan(adProfileModel));
                // The SUCCESS check reads the list entry's status, while the type and size shown
                // below come from loadedAdProfileModel.
                if (adProfileModel.getStatus().equals("SUCCESS")) {
                    adFound = true;
                }
            } else if (adProfileModel != null) {
                investigationText.append(buildModelSpan(adProfileModel));
            } else {
                CdLog.warn(TAG, "adProfileModel==null, not updating");
            }
        }

        if (adFound) {

            String adTypetext = "\nAd type loaded: " + loadedAdProfileModel.getAdType();
            // A height of -1 prints "Dynamic_height". Otherwise height comes before width, so a
            // height of 250 and width of 300 print "250X300".
            String adDimensiontext = "\nAd size loaded: " +
                    ((loadedAdProfileModel.adHeight == -1) ? "Dynamic_height" :
                            loadedAdProfileModel.adHeight + "X" + loadedAdProfileModel.adWidth);

            if (!loadedAdProfileModel.getAdType().isEmpty()) {
                investigationText.append(adTypetext);
            }
            // A height of 0 leaves out the size line.
            if (loadedAdProfileModel.adHeight != 0) {
                investigationText.append(adDimensiontext);
            }
        }
        investigationView.setText(investigationText, TextView.BufferType.SPANNABLE);
        investigationView.invalidate();
    }

    /**
     * Reads the private "investigation_prefs" store on every call. Times print as HH:mm:ss:SSS in
     * the default locale, and a stored 0 or a missing time prints "-". Missing strings print
     * empty, and an unknown key returns "".
     */
    private String getInvestigationValue(String key) {
        SharedPreferences investigationPrefs =
                getFragmentContext().getSharedPreferences("investigation_prefs", Context.MODE_PRIVATE);

        StringBuilder toReturn = new StringBuilder();
        final SimpleDateFormat timeDateFormat = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());

        if ("INVESTIGATION_KEY_TRIGGER_NAME".equals(key)) {
            toReturn.append(investigationPrefs.getString("INVESTIGATION_KEY_TRIGGER_NAME", ""));
        } else if ("INVESTIGATION_KEY_TRIGGER_TIME_START".equals(key)) {
            long time = investigationPrefs.getLong("INVESTIGATION_KEY_TRIGGER_TIME_START", 0);
            toReturn.append(time == 0 ? "-" : timeDateFormat.format(time));
        } else if ("INVESTIGATION_KEY_LATEST_CALL_START".equals(key)) {
            long time = investigationPrefs.getLong("INVESTIGATION_KEY_LATEST_CALL_START", 0);
            toReturn.append(time == 0 ? "-" : timeDateFormat.format(time));
        } else if ("INVESTIGATION_KEY_LATEST_CALL_END".equals(key)) {
            long time = investigationPrefs.getLong("INVESTIGATION_KEY_LATEST_CALL_END", 0);
            toReturn.append(time == 0 ? "-" : timeDateFormat.format(time));
        } else if ("INVESTIGATION_KEY_WATERFALL_ERROR".equals(key)) {
            toReturn.append(investigationPrefs.getString("INVESTIGATION_KEY_WATERFALL_ERROR", ""));
        }
        return toReturn.toString();
    }

    /**
     * Builds one line per profile: the provider name in bold capitals, a coloured status, then the
     * optional fields. Fields equal to "-", null or 0 are left out, for example "NAME: SUCCESS,
     * s=..., e=... d=120ms.".
     */
    private SpannableStringBuilder buildModelSpan(AdProfileModel profile) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        CdLog.verbose(TAG, profile.toString());

        Spannable wordToSpan = new SpannableString(profile.getProviderName().toUpperCase());
        // The bold span's length comes from the name before it was uppercased.
        wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, profile.getProviderName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(wordToSpan).append(": ");
        wordToSpan = new SpannableString(profile.getStatus());
        if (profile.getStatus().equals(String.valueOf(AdStatus.SUCCESS))) {
            wordToSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 0, profile.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, profile.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (profile.getStatus().startsWith(String.valueOf(AdStatus.FAILED))) {
            wordToSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, profile.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, profile.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (profile.getStatus().equals(String.valueOf(AdStatus.NOT_REQUESTED))) {
            wordToSpan.setSpan(new ForegroundColorSpan(Color.BLUE), 0, profile.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (profile.getStatus().equals(String.valueOf(AdStatus.IN_TRANSIT))) {
            wordToSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, profile.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, profile.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            wordToSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, profile.getStatus().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        spannableStringBuilder.append(wordToSpan);
        // "-" marks a time that was never set.
        if (!"-".equals(profile.getStartTime())) {
            spannableStringBuilder.append(", s=" + profile.getStartTime());
        }
        if (!"-".equals(profile.getEndTime())) {
            spannableStringBuilder.append(" e=" + profile.getEndTime());
        }
        if (!"-".equals(profile.getDuration())) {
            spannableStringBuilder.append(" d=" + profile.getDuration() + "ms.");
        }
        if (profile.getNetwork() != null) {
            spannableStringBuilder.append(", n=" + profile.getNetwork());
        }
        // A rate of 0 is treated as unknown and left out.
        if (profile.getKbps() != 0) {
            spannableStringBuilder.append(", kbps=" + String.valueOf(profile.getKbps()));
        }
        if (profile.getLoadedFrom() != null) {
            spannableStringBuilder.append(", loadedFrom=" + String.valueOf(profile.getLoadedFrom()));
        }
        spannableStringBuilder.append("\n");
        return spannableStringBuilder;
    }


    @Override
    public void onStop() {
        // Removes the registration made in onStart.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(debugReceiver);
        if (DebugActivity.serviceBound) {
            // Unbinds only below Lollipop, matching the only case in which buildView bound the
            // service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                context.unbindService(serviceConnection);
                DebugActivity.serviceBound = false;
            }
        }
        super.onStop();
    }

    /**
     * Writes both counts. cmdIdView is redrawn but its text is not changed.
     */
    private void updateCounts(int active, int buffer) {
        activeWaterfallsView.setText("Active waterfalls = " + active);
        bufferSizeView.setText("Buffersize = " + buffer);
        activeWaterfallsView.invalidate();
        bufferSizeView.invalidate();
        cmdIdView.invalidate();
    }

    /**
     * Does nothing until the service is connected. The previous buffer block is removed first, so
     * repeated calls replace it instead of stacking. A queue of two results gives one length line
     * plus two item lines, appended at the end of contentLayout.
     */
    private void refreshBufferList() {
        if (adLoadingService == null) {
            return;
        }

        if (bufferLayout != null) {
            contentLayout.removeView(bufferLayout);
            contentLayout.invalidate();
        }

        bufferLayout = new LinearLayout(context);
        bufferLayout.setOrientation(LinearLayout.VERTICAL);
        AdResultQueue buffer = CalldoradoApplication.getInstance(context).getAdResultQueue();
        TextView bufferLengthLabel = new TextView(context);
        bufferLengthLabel.setTextColor(Color.BLACK);
        bufferLengthLabel.setText("\nAd queue buffer length is = " + buffer.size() + "\n");

        CdLog.debug(TAG, "Ad queue buffer length is = " + buffer.size());
        bufferLayout.addView(bufferLengthLabel);
        // Walks the application's result queue in its own iteration order.
        for (AdResultSet adResultSet : buffer) {
            TextView bufferInfoLabel = new TextView(context);
            bufferInfoLabel.setText("Ad buffer item = " + adResultSet.getDescription(getContext()));
            CdLog.debug(TAG, "Ad buffer item = " + adResultSet.getDescription(getContext()));
            bufferInfoLabel.setTextColor(Color.BLACK);
            bufferLayout.addView(bufferInfoLabel);
        }

        contentLayout.addView(bufferLayout);
        contentLayout.invalidate();
    }

    @Override
    public void onBufferIncoming() {
        CdLog.debug(TAG, "onBufferIncoming");
        if (DebugActivity.serviceBound) {
            refreshBufferList();
        }
    }

}

/*
 * Feeds a ListView with one page of call recordings, mixing header rows (records flagged active),
 * call rows and native ad rows. reloadData copies the page's records from RecordingState into the
 * adapter's own list. On page 0, insertAdPlaceholders splices in level 1 marker records, and
 * onAdsLoaded later binds them to ads from NativeListAdManager by raising their level and filling
 * adPositions. getItemViewType turns level and the active flag into one of six view types, and
 * getView dispatches on it to getAdRowView, a header binder, or the call-row binder with
 * bindCallRow. Row shapes and the selected look come from setRowBackground, which reads the
 * neighbouring records and the per-page RowInfo list in ItemListStore that queueAd and cancelAd
 * toggle.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import shared.lib.debug.config.DebugConfig;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Keeps its own list of CallRecord references apart from RecordingState's lists: ad markers are
 * inserted and filtered rows dropped only here, and every reload, filter and reset rebuilds it
 * from the source list of pageIndex.
 */
public class CallListAdapter extends ArrayAdapter<CallRecord> implements ProgressListener {
    /**
     * Adapter position of the first ad marker; with adInterval 10 the markers land at 3, 13, 23
     * and so on. It is static and public, so a change affects every instance on its next
     * insertion.
     */
    public static int firstAdPosition = 3;
    /**
     * Length in milliseconds of the BounceIn played on a row's check frame when the row is queued.
     */
    private static int bounceDuration = 400;

    private Context context;

    LayoutInflater inflater;

    // Page index
    int pageIndex;

    /**
     * Set by filter and cleared by resetFilter; resetFilter does nothing while it is false.
     */
    boolean isFiltering = false;
    /**
     * Supplies rowClickListener for the dots menu and contactClickListener for underlined
     * "Private" names.
     */
    private RecListFragment clickListeners;

    /**
     * View type ids. Android's Adapter contract requires each one to lie between 0 and
     * getViewTypeCount() - 1, which is 5 here; levels 1 to 4 on a CallRecord map to the last four.
     */
    private int TYPE_NORMAL = 0;
    private int TYPE_HEADER = 1;
    private int TYPE_AD_PLACEHOLDER = 2;
    private int TYPE_AD_SLOT_3 = 3;
    private int TYPE_AD_SLOT_4 = 4;
    private int TYPE_AD_SLOT_5 = 5;

    // every 10th row is ad row
    private int adInterval = 10;

    // true after the initial ad placeholders are inserted
    boolean headersInserted = false;
    /**
     * reloadData sets this true only when page 0 loads a non-empty list and never clears it; the
     * constructor clears it before the first load.
     */
    boolean dataReady = false;


    // list position -> ad index
    ConcurrentHashMap<Integer, Integer> adPositions = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Used by queueAd to post the bounce animation 100 ms after a row is queued.
     */
    private Handler handler;

    /**
     * Builds the adapter for one page and fills it at once through reloadData, so the rows exist
     * as soon as the constructor returns; the whole setup is wrapped in a try and failures are
     * only printed.
     */
    public CallListAdapter(Context context, int pageIndex, RecListFragment clickListener) {
        // Resource id 0: the superclass's own view creation is not relied on, since getView
        // inflates every layout itself.
        super(context, 0);
        handler = new MessageHandler(this);

        try {
            Resources res = context.getResources();
            inflater = (LayoutInflater) LayoutInflater.from(context);
            this.context = context;
            this.clickListeners = clickListener;

            int checkColorGreen = context.getResources().getColor(R.color.list_green);
            int checkColor = context.getResources().getColor(R.color.primary_accent);
            this.pageIndex = pageIndex;

            dataReady = false;
            reloadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the work queueAd posts: it redraws the row through setRowBackground, which now finds
     * the queued RowInfo and so picks the selected drawable and shows the check frame, then plays
     * a BounceIn on that frame for bounceDuration ms.
     */
    private Runnable createBounceRunnable(final int position, final RowInfo info) {
        Runnable bounceRunnable = new Runnable() {
            @Override
            public void run() {
                // Set the background
                setRowBackground(position, (RelativeLayout) info.headerView, info.checkFrame, null, null);

                YoYo.with(Techniques.BounceIn)
                        .duration(bounceDuration)
                        .interpolate(new AccelerateInterpolator())
                        .playOn(info.checkFrame);
            }
        };
        return bounceRunnable;
    }

    /**
     * Turns a count of seconds into mm:ss, or hh:mm:ss from one hour up. For 75 it gives minutes 1
     * and seconds 15, so "01:15"; for 3725 it gives hours 1, rest 125, minutes 2, seconds 5, so
     * "01:02:05".
     */
    private String formatDuration(int duration) {
        String ret = "";
        int hours = duration / 3600;
        int rest = duration % 3600;
        int minutes = rest / 60;
        int seconds = rest % 60;

        if (hours > 0) {
            ret = padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
        } else {
            ret = padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
        }

        return ret;
    }

    /**
     * Binds one NativeAd to a NativeAdView by registering the holder's views as the headline,
     * call-to-action (the body TextView), icon and media slots, filling them, and registering the
     * ad itself last. Errors are logged and sent to CrashReporter instead of thrown, so a failing
     * ad leaves a partly filled row.
     */
    private void populateAdView(Context context, NativeAd nativeAd,
                                NativeAdView adView, NativeAdViews nativeAdViews) {
        try {
            // Set the media view.
            adView.setMediaView(nativeAdViews.media);

            // Set other ad assets.
            adView.setHeadlineView(nativeAdViews.headline);
            adView.setCallToActionView(nativeAdViews.body);
            adView.setIconView(nativeAdViews.icon);

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

            // A missing call-to-action is made INVISIBLE, so the row keeps its space; a missing
            // icon below is removed with GONE instead.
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

                // The drawable was cleared just above so a recycled row never shows the previous
                // ad's icon; with a null Uri the icon stays empty but is still made visible.
                Uri uri = nativeAd.getIcon().getUri();

                if (uri != null) {
                    // DiskCacheStrategy.NONE keeps ad icons out of Glide's disk cache.
                    Glide.with(context)
                            .load(uri)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                            .into((ImageView) adView.getIconView());
                }

                adView.getIconView().setVisibility(View.VISIBLE);
            }
            adView.setNativeAd(nativeAd);

        } catch (Exception e) {
            Log.e("FileAdapter", "populateAdView err", e);
            CrashReporter.recordException(e);
        }
    }

    /**
     * Picks the drawable that places a row in a rounded group, from the record before it and the
     * one after it. Previous active with next active or missing gives a single row; previous plain
     * with next active or missing, a last row; previous active with next plain, a first row; both
     * plain, a middle (new) row. For call rows, the queued state from hasPendingAd selects the
     * _selected variant and shows checkFrame; a non-null googleAdView switches to the ad drawables
     * instead.
     */
    private void setRowBackground(int position, RelativeLayout callRowHolder, RelativeLayout checkFrame, FrameLayout delimiter, LinearLayout googleAdView) {
        try {

            CallRecord currentItem = null;
            // Position 0 has no predecessor, so a synthetic active record stands in and the top
            // row always opens a group.
            if (position == 0) {
                currentItem = new CallRecord();
                currentItem.active = true;
            } else {
                // previous item
                currentItem = getItem(position - 1);
            }

            // next item
            CallRecord nextItem = null;
            // The last row has no successor; nextItem stays null, and the conditions below treat
            // that like an active neighbour.
            if (position < getCount() - 1) {
                nextItem = getItem(position + 1);
            }

            // Ad rows take the ad backgrounds and return here, so callRowHolder and checkFrame,
            // passed as null for them, are never touched. Only the last-row shape hides the ad
            // delimiter; the other shapes leave it as it was.
            if (googleAdView != null) {
                // && binds tighter than ||, and nextItem.active is only read when nextItem is not
                // null: in the null case either the first clause already matched or the left side
                // of && is false.
                if (currentItem.active && nextItem == null || (currentItem.active && nextItem.active)) {
                    googleAdView.setBackgroundResource(R.drawable.ad_row_background_single);
                    return;
                } else if (!currentItem.active && nextItem == null || (!currentItem.active && nextItem.active)) {
                    googleAdView.setBackgroundResource((R.drawable.ad_row_background_last));
                    if (delimiter != null) {
                        delimiter.setVisibility(View.GONE);
                    }
                    return;
                } else if (currentItem.active && !nextItem.active) {
                    googleAdView.setBackgroundResource((R.drawable.ad_row_background_first));
                    return;
                } else if (!currentItem.active && !nextItem.active) {
                    googleAdView.setBackgroundResource((R.drawable.ad_row_background_new));
                    return;
                }
            }

            // open or closed
            boolean isVisible = true;
            // Selected means some RowInfo with this position is in the page's ItemListStore list.
            isVisible = hasPendingAd(position);

            if (currentItem.active && nextItem == null || (currentItem.active && nextItem.active)) {
                if (isVisible) {
                    callRowHolder.setBackgroundResource(R.drawable.call_row_background_single_selected);
                    checkFrame.setVisibility(View.VISIBLE);
                } else {
                    callRowHolder.setBackgroundResource(R.drawable.call_row_background_single);
                    checkFrame.setVisibility(View.GONE);
                }
                // Single and last rows close their group, so their bottom delimiter is hidden;
                // first and middle rows show it.
                if (delimiter != null) {
                    delimiter.setVisibility(View.GONE);
                }
            } else if (!currentItem.active && nextItem == null || (!currentItem.active && nextItem.active)) {
                if (isVisible) {
                    callRowHolder.setBackgroundResource(R.drawable.call_row_background_last_selected);
                    checkFrame.setVisibility(View.VISIBLE);
                } else {
                    callRowHolder.setBackgroundResource(R.drawable.call_row_background_last);
                    checkFrame.setVisibility(View.GONE);
                }
                if (delimiter != null) {
                    delimiter.setVisibility(View.GONE);
                }
            } else if (currentItem.active && !nextItem.active) {
                if (isVisible) {
                    callRowHolder.setBackgroundResource(R.drawable.call_row_background_first_selected);
                    checkFrame.setVisibility(View.VISIBLE);
                } else {
                    callRowHolder.setBackgroundResource(R.drawable.call_row_background_first);
                    checkFrame.setVisibility(View.GONE);
                }
                if (delimiter != null) {
                    delimiter.setVisibility(View.VISIBLE);
                }
            } else if (!currentItem.active && !nextItem.active) {
                if (isVisible) {
                    callRowHolder.setBackgroundResource(R.drawable.call_row_background_new_selected);
                    checkFrame.setVisibility(View.VISIBLE);
                } else {
                    callRowHolder.setBackgroundResource(R.drawable.call_row_background_new);
                    checkFrame.setVisibility(View.GONE);
                }

                if (delimiter != null) {
                    delimiter.setVisibility(View.VISIBLE);
                }
            } else {
                Log.d("FileAdapter", "BACKGROUND NOT SET, position:" + position);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // The report text carries the position, the views passed in and the size of the page's
            // queued list; it is built in its own try so a second failure still lets the exception
            // be recorded.
            String errText = "";
            try {
                int callRecordingsSize = ItemListStore.getInstance().getList(pageIndex).size();
                errText = "position: " +  position + "; callRowHolder: " + callRowHolder + "; delimiter: "
                + delimiter + "; listsize: " + callRecordingsSize + "; pageIndex: " + pageIndex;
            } catch (Exception e1) {
            }
            CrashReporter.log(errText);
            CrashReporter.recordException(e);
        }
    }

    /**
     * Returns the view for an ad-type row. A level 1 marker, a position missing from adPositions,
     * a missing NativeAdHolder or a holder without a NativeAd each yield a dummy_new row with a
     * null tag; the missing-mapping and missing-holder cases are also reported to CrashReporter.
     * Otherwise a recycled NativeAdView is refilled, or a new google_list_ad layout is inflated
     * and filled.
     */
    private View getAdRowView(View convertView, int position, int type, ViewGroup parent) {
        if (type == TYPE_AD_PLACEHOLDER) {
            Log.e("FileAdapter", "DUMMY AD VIEW AT POSITION:" + position);
            View row = inflater.inflate(R.layout.dummy_new, null, false);
            // A null tag keeps this dummy from passing the NativeAdViews check when it comes back
            // as convertView.
            row.setTag(null);
            return row;
        }
        int adPosition = 0;

        // adPositions is keyed by adapter position and filled by onAdsLoaded, so its entries match
        // rows only while no rows have shifted since that call.
        if (adPositions.containsKey(position)){

            adPosition = adPositions.get(position);
            NativeAdHolder nextAd = NativeListAdManager.getInstance().getAd(adPosition);
            Log.d("FileAdapter", "FOUND ADD AT POSITION:" + position + ", index:" + adPosition);

            if (nextAd != null) {
                boolean recycledAd = false;

                // ListView recycles within one view type, but an ad-slot type can have produced
                // either an ad layout or a dummy row; only a view tagged with NativeAdViews is an
                // ad layout that can be refilled.
                if (convertView != null) {
                    // check if the view can be reused
                    Object viewTag = convertView.getTag();
                    if (viewTag != null) {
                        if (viewTag instanceof  NativeAdViews) {
                            recycledAd = true;
                        }
                    }
                }

                // A recycled ad view is repopulated with the ad for this position and reshaped
                // for its new neighbours.
                if (recycledAd && nextAd.nativeAd != null) {
                    Log.d("FileAdapter", "RECYCLING AD view----------------------!, Type:" + type);
                    NativeAdViews nativeAdViews = (NativeAdViews) convertView.getTag();
                    populateAdView(context, nextAd.nativeAd, (NativeAdView) convertView, nativeAdViews);
                    // The media container doubles as the delimiter that setRowBackground hides for
                    // a last-row shape, so it is made visible again before the new shape is
                    // applied.
                    if (nativeAdViews.mediaContainer != null) {
                        nativeAdViews.mediaContainer.setVisibility(View.VISIBLE);
                    }
                    setRowBackground(position, null, null, nativeAdViews.mediaContainer, nativeAdViews.container);
                    return convertView;
                } else {

                    if (nextAd.nativeAd != null) {

                        if (DebugConfig.logEnabled) {
                            Log.d("FileAdapter", "NativeAd");
                        }

                        // Inflated against the parent for its layout params but not attached; the
                        // NativeAdViews holder stored as the tag caches the asset views for later
                        // recycling.
                        View view = inflater.inflate(R.layout.google_list_ad, parent, false);
                        final NativeAdViews headerViews = new NativeAdViews();
                        headerViews.container = view.findViewById(R.id.ad_row_holder);
                        headerViews.headline = view.findViewById(R.id.ad_title);
                        headerViews.mediaContainer = view.findViewById(R.id.ad_delimiter);
                        headerViews.body = view.findViewById(R.id.txt_cta);
                        headerViews.icon = view.findViewById(R.id.ad_icon);
                        headerViews.media = view.findViewById(R.id.media);
                        view.setTag(headerViews);

                        Log.d("FileAdapter", "Creating new AD view----------------------!, Type:" + type);

                        populateAdView(context,  nextAd.nativeAd, (NativeAdView)view, headerViews);
                        setRowBackground(position, null, null,headerViews.mediaContainer,headerViews.container);

                        Log.d("AcmeNativeAds", "Link" + headerViews.container);

                        return view;

                    } else {
                        if (DebugConfig.logEnabled) {
                            Log.d("FileAdapter", "Ad view not created");
                        }
                        // null NativeAd
                        View row = inflater.inflate(R.layout.dummy_new, null, false);
                        row.setTag(null);
                        return row;
                    }
                }
            } else {
                RuntimeException e = new RuntimeException("setNativeAdRecycle");
                CrashReporter.log("brandNewnativeAd == null, size:" + getCount() + ", position:" + position + "memap size:" + adPositions.size());
                CrashReporter.recordException(e);
            }

        } else {
            Log.e("FileAdapter", "NOT FOUND ADD AT POSITION:" + position);
            RuntimeException e = new RuntimeException("setNativeAdRecycle");
            CrashReporter.log("NOT FOUND ADD AT POSITION, size:" + getCount() +  ", position:" + position  + "memap size:" + adPositions.size());
            CrashReporter.recordException(e);
        }
        // no ad available, show a dummy row
        View row = inflater.inflate(R.layout.dummy_new, null, false);
        row.setTag(null);
        return row;
    }
    /* Convert 8 to 08 */
    private String padTwoDigits(final int i) {
        // 0 gives "00"; any other value whose division by 10 is 0 gets a leading 0, and values of
        // two or more digits come back unchanged, so 123 hours print as "123".
        switch (i) {
            case 0:
                return "00";
            default:
                return i / 10 == 0 ? "0" + i : i + "";
        }
    }

    /**
     * Splices level 1 marker records into a freshly loaded list, then binds them to ads at once if
     * NativeListAdManager already has ads. Nothing happens until InterstitialController reports
     * the install delay passed. Markers are inserted only once per reloadData, because
     * headersInserted is reset only there; a later call just clears adPositions and rebinds if ads
     * are loaded. The pageIndex argument, not the field, picks the source list whose size bounds
     * the loop.
     */
    public void insertAdPlaceholders(int pageIndex) {
        if (!InterstitialController.isInstallDelayPassed(context)) {
            return;
        }
        try {
            // Positions shift whenever markers are inserted, so the old position map is dropped
            // first.
            adPositions.clear();
            int itemCount = getCount();
            // An empty adapter gets no markers and headersInserted stays false, so a later call
            // can still insert them.
            if (itemCount == 0) {
                return;
            }
            if (!headersInserted) {
                headersInserted = true;

                // insert ad placeholder to stop items from displaying without potential ad spaces
                // these items will have to be replaced by some other views when data set will change later on...
                int listSize = RecordingState.getRecordings(pageIndex).size();

                // listSize starts at the source list size, which equals getCount right after
                // reloadData, and grows by one per insert so j keeps pace with the lengthening
                // adapter list. Markers go at positions 3, 13, 23 and so on, with nine records
                // between them, and only in front of an existing row: 3 records get none, 4 get
                // one at 3, and 25 get markers at 3, 13 and 23, for 28 rows.
                for (int i = 0, j = 0; j <  listSize; j++,  i = j) {
                    int delta = i - firstAdPosition;
                    if (i == firstAdPosition ){
                        CallRecord adMarker = new CallRecord();
                        adMarker.level = 1;
                        insert(adMarker, i);
                        listSize +=1;

                    } else if (delta > 0 && delta % adInterval == 0) {
                        // Add ad marker
                        CallRecord adMarker = new CallRecord();
                        adMarker.level = 1;
                        insert(adMarker, i);
                        listSize +=1;
                    }
                }

            }
            if (NativeListAdManager.getInstance().isAdLoaded()) {
                onAdsLoaded();
            }

        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }
    /**
     * Walks every row and hands each row with a level above 0 the next ad from
     * NativeListAdManager, starting again from the first ad because nextIndex is reset to 0.
     * adIndex 0, 1 and 2 become levels 2, 3 and 4, which getItemViewType turns into the three ad
     * slot types, and adPositions maps the position to the adIndex for getAdRowView. When nextAd
     * returns null, the row keeps its level, gets no mapping and is drawn as a dummy row.
     * notifyDataSetChanged is not called here.
     */
    public void onAdsLoaded() {
        Log.d("FileAdapter", "adsLoaded()**********************");

        // region Insert the ads records from the NativeAdManager

        adPositions.clear();
        NativeListAdManager.getInstance().nextIndex = 0;
        // getCount includes the marker rows, unlike the source size used when the markers were
        // inserted.
        int listSize = getCount();

            for (int i = 0, j = 0; j <  listSize; j++,  i = j) {
                CallRecord item = getItem(j);

                if (item.level > 0) {
                    NativeAdHolder adHolder = NativeListAdManager.getInstance().nextAd();
                    if (adHolder != null) {
                        // An adIndex outside 0 to 2 leaves the level unchanged, while the mapping
                        // below is still recorded.
                        if (adHolder.adIndex == 0) {
                            item.level = 2;
                        } else if (adHolder.adIndex == 1) {
                            item.level = 3;
                        } else if (adHolder.adIndex == 2) {
                            item.level = 4;
                        }

                        adPositions.put(j, adHolder.adIndex);
                    }
                }

            }

        //endregion
    }
    /**
     * Rebuilds the rows from RecordingState for pageIndex and resets headersInserted so markers
     * can be inserted again. An empty source returns right after clear, without touching dataReady
     * or calling notifyDataSetChanged here. Page 0 gets ad markers only for non-premium users
     * whose list-ad preference is 1, then sets dataReady and notifies. Page 1 notifies without
     * setting dataReady, and any other page returns without notifying.
     */
    public void reloadData() {

        clear();
        headersInserted = false;

        int listSize = RecordingState.getRecordings(pageIndex).size();
        Log.i("AcmeAds", "Adapter DATA LOADED, Items:" + listSize);
        if (listSize == 0) {
            return;
        }
        for (int i = 0, j = 0; j < RecordingState.getRecordings(pageIndex).size(); j++, i = j) {
            add(RecordingState.getRecordings(pageIndex).get(j));
        }

        if (pageIndex == 0) {
            if (!AppPreferences.getInstance().isPremium() && AppPreferences.getInstance().getUseListAd() == 1) {
                insertAdPlaceholders(pageIndex);
            }
        } else if (pageIndex == 1) {
            notifyDataSetChanged();
            return;
        } else {
            // no more pages
            return;
        }

        dataReady = true;
        notifyDataSetChanged();
    }

    /**
     * Level is checked before the active flag, so a marker or bound ad row never counts as a
     * header; a null item falls back to the normal type, and level 0 or any level above 4 goes on
     * to the active check.
     */
    @Override
    public int getItemViewType(int position) {
        CallRecord item = getItem(position);
        if (item == null) {
            return TYPE_NORMAL;
        }
        int level = item.level;
        if (level == 1) {
            return TYPE_AD_PLACEHOLDER;
        }  else if (level == 2) {
            return TYPE_AD_SLOT_3;
        } else if (level == 3) {
            return TYPE_AD_SLOT_4;
        } else if (level == 4) {
            return TYPE_AD_SLOT_5;
        }

        if (item.active) {
            return TYPE_HEADER;
        }
        return TYPE_NORMAL;
    }

    /**
     * Dispatches on the view type: ad types go to getAdRowView, header records bind a title and a
     * path, and every other record binds a call row. Each branch checks the tag before reusing
     * convertView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        CallRecord item = getItem(position);
        if (item == null) {
            return inflater.inflate(R.layout.dummy, null, false);
        }
        int type = getItemViewType(position);

        if (type == TYPE_AD_PLACEHOLDER || type == TYPE_AD_SLOT_3 || type == TYPE_AD_SLOT_4 || type == TYPE_AD_SLOT_5) {
            View adRow = getAdRowView(convertView, position, type, parent);
            if (adRow != null) {
                adRow.setClickable(true);
            }
            return adRow;
        } else if (type == TYPE_HEADER) {
            RowViewHolder holder = null;
            boolean needsNew = true;
            if (convertView != null) {
                // check if the view can be reused
                Object viewTag = convertView.getTag();
                if (viewTag != null) {
                    if (viewTag instanceof  RowViewHolder) {
                        needsNew = false;
                    }
                }
            }
            if (needsNew) {
                Log.d("FileAdapter", "Creating new HEADER view!**********************");
                // A header holder sets only label1 and label2; its other fields stay null.
                row = inflater.inflate(R.layout.call_day_row_header, parent, false);
                holder = new RowViewHolder();
                holder.label1 = (TextView) row.findViewById(R.id.date); //Day
                holder.label2 = (TextView) row.findViewById(R.id.date_day); //Month
                row.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }

            holder.label1.setText(item.title);
            // The second label is hidden when path is null or empty, so a recycled header never
            // keeps the previous text.
            if (item.path == null || item.path.length() <= 0) {
                holder.label2.setVisibility(View.GONE);
            } else {
                holder.label2.setText(item.path);
                holder.label2.setVisibility(View.VISIBLE);
            }

            return row;
        } else {
            RowViewHolder holder = null;
            boolean needsNew = true;
            if (convertView != null) {
                // check if the view can be reused
                Object viewTag = convertView.getTag();
                if (viewTag != null) {
                    if (viewTag instanceof  RowViewHolder) {
                        needsNew = false;
                    }
                }
            }
            if (needsNew) {
                row = inflater.inflate(R.layout.call_row_new, parent, false);
                holder = new RowViewHolder();

                Log.d("FileAdapter", "Creating new CALL_ROW view!**********************");
                holder.icon1 = (ImageView) row.findViewById(R.id.avatar_image);
                holder.text3 = (TextView) row.findViewById(R.id.call_date);
                holder.text4 = (TextView) row.findViewById(R.id.call_duration);
                holder.icon3 = (ImageView) row.findViewById(R.id.call_type);
                holder.text2 = (TextView) row.findViewById(R.id.phone_number);
                holder.icon2 = (ImageView) row.findViewById(R.id.small_note);
                holder.text1 = (TextView) row.findViewById(R.id.user_name);
                holder.icon4 = (ImageView) row.findViewById(R.id.cloud);
                holder.rowLayout = (RelativeLayout) row.findViewById(R.id.call_row_holder);
                holder.container = (FrameLayout) row.findViewById(R.id.call_delimiter);
                holder.headerLayout = (RelativeLayout) row.findViewById(R.id.check_holder);
                holder.caption = (TextView) row.findViewById(R.id.first_letter);
                holder.subtitle = (TextView) row.findViewById(R.id.second_letter);
                holder.menuButton = (ImageButton) row.findViewById(R.id.dots_menu);
                // menu click handler
                holder.menuButton.setTag(holder);
                holder.text1.setTag(holder);
                row.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }

            // Refreshed on every bind because a recycled holder may have served another position.
            holder.position = position;

            // A record whose flagged field is false is first looked up in CallDataStore. On a
            // miss, a SaveRecordingTask is started with this holder, position, record and adapter,
            // and this bind shows the blank state below.
            if (item.flagged == false) {
                // Check the cache
                CallDataStore cacheInstance = CallDataStore.getInstance();
                CallRecord cachedItem = cacheInstance.applyCachedContact(item);
                if (cachedItem == null) {
                    // Execute the task in background
                    SaveRecordingTask task = new SaveRecordingTask(holder, position, item, context, this);
                    Void[] pars = new Void[0];
                    task.execute(pars);
                } else {
                    // From here on the row binds the cached record; only this local reference
                    // changes, and the adapter list keeps whatever object it held.
                    item = cachedItem;
                    item.flagged = true;
                }
            }

            if (item.flagged) {
                bindCallRow(item, holder, context);
            } else {
                // Unresolved rows show only the raw name in text2 and clear the letters, name and
                // avatar a recycled row may still hold.
                holder.caption.setText("");
                holder.subtitle.setText("");
                holder.text1.setText("");
                holder.text2.setText(item.name);
                holder.icon1.setImageDrawable(null);
            }

            holder.menuButton.setOnClickListener(clickListeners.rowClickListener);
            // The row shape depends on both neighbours, so it is recomputed on every bind, not
            // only when the view is created.
            setRowBackground(position, holder.rowLayout, holder.headerLayout, holder.container, null);

            // item.date must hold epoch milliseconds as a decimal string; it is parsed without a
            // try, so a non-numeric value throws from getView. The text has minute resolution and
            // switches from relative to normal date form for times older than a week.
            holder.text3.setText(DateUtils.getRelativeDateTimeString(context, (Long
                    .parseLong(item.date)), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, 0));

            if ((item.memo != null) && (item.memo.length() > 0)) {
                // Notification View
                if (holder.icon2 != null) {
                    holder.icon2.setVisibility(View.VISIBLE);
                }
            } else {
                // Notification View
                if (holder.icon2 != null) {
                    holder.icon2.setVisibility(View.GONE);
                }
            }

            // "inc" in the number field selects the incoming icon and green text; anything else,
            // null included, gets the outgoing icon in the accent colour.
            if ((item.number != null) && (item.number.contentEquals("inc"))) {
                // Incoming or outgoing
                holder.icon3.setImageResource(R.drawable.inc_nnew);
                holder.text2.setTextColor(context.getResources().getColor(R.color.list_green));
            } else {
                holder.icon3.setImageResource(R.drawable.out_nnew);
                holder.text2.setTextColor(context.getResources().getColor(R.color.primary_accent));
            }

            // item.count values 0, 1 and 2 pick cloud_new, the animated cloud_uploading_animation
            // (started here, so that drawable must be an AnimationDrawable for the cast) and
            // cloud_full_new. Any other value leaves whatever icon a recycled view already had.
            int cloudStateMode = item.count;
            if (cloudStateMode == 0) {
                holder.icon4.setImageResource(R.drawable.cloud_new);
            } else if (cloudStateMode == 1) {
                holder.icon4.setImageResource(R.drawable.cloud_uploading_animation);
                AnimationDrawable frameAnimation = (AnimationDrawable) holder.icon4.getDrawable();
                frameAnimation.start();
            } else if (cloudStateMode == 2) {
                holder.icon4.setImageResource(R.drawable.cloud_full_new);
            }

            // location holds the duration in seconds as text and is written back as "0" when null
            // or empty, which shows as "00:00". If parsing fails, item.state keeps its previous
            // value and that is shown.
            try {
                if ((item.location == null) || (item.location.length() == 0)) {
                    item.location = "0";
                }

                item.state = formatDuration(Integer.parseInt(item.location));
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.text4.setText(item.state);

            return row;
        }
    }

    /**
     * Covers the ids 0 to 5 returned by getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        int ret = 6;
        Log.d("FileAdapter", "getViewTypeCount()");
        return ret;
    }

    /**
     * Empties the page's queued RowInfo list in ItemListStore, so hasPendingAd turns false for
     * every row and the redraw shows them all unselected; the adapter's records are left alone.
     */
    public void clearPage() {
        ItemListStore.getInstance().getList(pageIndex).clear();
        notifyDataSetChanged();
    }

    /**
     * Fills a resolved call row: the avatar from item.label through ImageLoader, the two text
     * lines, the initials and, from Android P on, the clickable underline for "Private".
     */
    public void bindCallRow(CallRecord item, RowViewHolder holder, Context context) {

            // Cleared first so a recycled row does not show another contact's avatar while the new
            // image loads.
            holder.icon1.setImageDrawable(null);
            ImageLoader.getInstance().displayImage(item.label, holder.icon1, CallRecorder.getDisplayOptions());

            if (item.name != null && item.name.contentEquals("Welcome")) {
                item.extra = "CallX";
            }

            // Name
            if ((item.extra != null) && (item.extra.length() != 0)) {
                    holder.text1.setText(item.extra);
                    holder.text2.setText(item.name);
            } else {
                holder.text2.setText(context.getResources().getString(R.string.ignore_contacts));
                holder.text1.setText(item.name);
            }

            // Generate letters
            if ((item.extra == null) || (item.extra.length() == 0)) {
                holder.caption.setText("?");
                holder.subtitle.setText("");
            } else {
                holder.caption.setText("");
                holder.subtitle.setText("");
                String[] splitTokens = item.extra.split("\\s+");
                if (splitTokens != null && splitTokens.length > 0) {
                    if (splitTokens[0] != null && splitTokens[0].length() > 0) {
                        String subtitle1 = splitTokens[0].substring(0, 1);
                        holder.caption.setText(splitTokens[0].substring(0, 1));
                    }
                    if (splitTokens.length > 1 && splitTokens[1] != null && splitTokens[1].length() > 0) {
                        String subtitle2 = splitTokens[1].substring(0, 1);
                        holder.subtitle.setText(splitTokens[1].substring(0, 1));
                    }
                }
            }

        // Below Android P, the underline and listener are never touched. From P on, both states
        // are set explicitly because a recycled view may carry the other one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // "Private" names are underlined and clickable
            if (holder.text1.getText().toString().equals("Private")) {
                holder.text1.setPaintFlags(holder.text1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.text1.setClickable(true);
                holder.text1.setOnClickListener(clickListeners.contactClickListener);
            } else {
                holder.text1.setPaintFlags(holder.text1.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                holder.text1.setClickable(false);
                holder.text1.setOnClickListener(null);
            }
        }
    }
    /**
     * Scans the page's RowInfo list in ItemListStore; true when any entry, including one without a
     * headerView, has this position.
     */
    public boolean hasPendingAd(int position) {
        int callRecordingsSize = ItemListStore.getInstance().getList(pageIndex).size();
        for (int i = 0; i < callRecordingsSize; i++) {
            if (ItemListStore.getInstance().getList(pageIndex).get(i).position == position) {
                return true;
            }
        }
        return false;
    }

    /**
     * Toggles a row's queued state. If cancelAd removes an entry for the position, false is
     * returned. Otherwise info is appended, and the first entry for this position that has a
     * headerView gets a bounce posted 100 ms later, returning true. When no such entry exists,
     * info stays in the list but false is returned.
     */
    public boolean queueAd(int position, RowInfo info) {
        if (cancelAd(position)){
            return false;
        }
        try {
            ItemListStore.getInstance().getList(pageIndex).add(info);
            int callRecordingsSize = ItemListStore.getInstance().getList(pageIndex).size();
            for (int i = 0; i < callRecordingsSize; i++) {
                RowInfo tempInfo = ItemListStore.getInstance().getList(pageIndex).get(i);
                if (tempInfo.position == position) {
                    if (tempInfo.headerView == null) {
                        continue;
                    }
                    Runnable bouncer = createBounceRunnable(position, tempInfo);
                    handler.postDelayed(bouncer, 100);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onProgress(int progress, int position, int pageIndex) {

    }

    /**
     * Replaces the rows with the page's source records whose extra or name contains charText,
     * case-insensitively and as literal text, since Pattern.quote escapes regex characters: "a.b"
     * matches only those three characters. A record matching in both fields is added once because
     * of continue, and no ad markers are inserted.
     */
    public void filter(String charText) {
        try {
            isFiltering = true;
            clear();
            for (int j = 0; j < RecordingState.getRecordings(pageIndex).size(); j++) {
                CallRecord rec = RecordingState.getRecordings(pageIndex).get(j);
                // match in name or extra
                if (rec.extra != null) {
                    if (Pattern.compile(Pattern.quote(charText),
                            Pattern.CASE_INSENSITIVE).matcher(rec.extra).find()) {
                        add(rec);
                        continue;
                    }
                }
                if (rec.name != null) {
                    if (Pattern.compile(Pattern.quote(charText),
                            Pattern.CASE_INSENSITIVE).matcher(rec.name).find()) {
                        add(rec);
                        continue;
                    }
                }
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores every source record of the page without ad markers, which only insertAdPlaceholders
     * adds; it does nothing unless filter ran since the last reset.
     */
    public void resetFilter() {
        if (!isFiltering) {
            return;
        }
        clear();
        isFiltering = false;
        for (int j = 0; j < RecordingState.getRecordings(pageIndex).size(); j++) {
            add(RecordingState.getRecordings(pageIndex).get(j));
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the first entry for this position that has a headerView and redraws that row through
     * its stored views, returning true. Entries without a headerView are skipped and stay. The
     * loop returns right after remove, so shifted indices are never read. If another entry for the
     * position remains, hasPendingAd still finds it and the row keeps the selected look.
     */
    public boolean cancelAd(int position) {
        try {
            int callRecordingsSize = ItemListStore.getInstance().getList(pageIndex).size();
            for (int i = 0; i < callRecordingsSize; i++) {
                RowInfo tempInfo = ItemListStore.getInstance().getList(pageIndex).get(i);
                if (tempInfo.position == position) {
                    if (tempInfo.headerView == null) {
                        continue;
                    }
                    ItemListStore.getInstance().getList(pageIndex).remove(i);
                    setRowBackground(position, (RelativeLayout) tempInfo.headerView, tempInfo.checkFrame, null, null);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}

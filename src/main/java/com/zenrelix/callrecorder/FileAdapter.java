/*
 * Turns the call recordings of one page, read from FileListData, into rows for a list view: day
 * headers, call rows and native ad slots. dataLoaded copies the page's records into the adapter,
 * and on page 0 addAds may insert ad placeholders, which adsLoaded then ties to loaded native ads
 * through meMap, keyed by list position. getView picks the row kind with getItemViewType, reuses
 * the tagged holder of a recycled view, and lets setBackground choose a rounded background from
 * the neighbouring rows. Selection lives in the shared MultiSelectList for mIndex and is changed
 * through selectItem and unselectItem. setSearch and stopSearch swap the adapter's contents
 * between a filtered and a full copy of the same page data.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileAdapter extends ArrayAdapter<RecFileData> implements IPendingTask {

    private static final String TAG = "FileAdapter";

    LayoutInflater mInflater;

    /**
     * Values written into RecFileData.isAd; getItemViewType maps 1 to 4 onto view types 2 to 5,
     * and adsLoaded treats any value above 0 as an ad slot.
     */
    public final static int AD_TYPE_UNKNOWN = 1;
    public final static int AD_TYPE_1 = 2;
    public final static int AD_TYPE_2 = 3;
    public final static int AD_TYPE_3 = 4;

    /**
     * Duration in milliseconds of the bounce animation played on a row's check mark when it
     * becomes selected.
     */
    private static int ANIM_DELAY = 400;

    /**
     * First adapter position that addAds turns into an ad slot; being static, it is shared by
     * every adapter instance.
     */
    public static int adStartFromPosition = 3;

    private int previousPosition = -1;
    Resources resources = null;
    /**
     * Set by setSearch and cleared by stopSearch, which does nothing while it is false.
     */
    boolean searchActive = false;

    private int color_green;
    private int color_red;

    /**
     * Page index that selects both the FileListData source and the MultiSelectList selection list;
     * only page 0 gets ads, and page 1 returns early in dataLoaded.
     */
    int mIndex;

    public int popedPosition = -1;

    /**
     * These ids must stay within 0 to getViewTypeCount() - 1, that is 0 to 5, because the list
     * view keeps a recycling pool per type.
     */
    private int VIEW_TYPE_CALL_ROW = 0;
    private int VIEW_TYPE_HEADER = 1;
    private int VIEW_TYPE_AD_UNKNOWN = 2;
    private int VIEW_TYPE_AD_1 = 3;
    private int VIEW_TYPE_AD_2 = 4;
    private int VIEW_TYPE_AD_3 = 5;

    /**
     * Supplies the dotsSelect click listener set on every call row's menu button.
     */
    private RecListFragment m_parent;

    /**
     * After the first ad slot, addAds inserts another every 7 positions.
     */
    private int adFrequency = 7;
    /**
     * Keeps addAds from inserting placeholders twice for the same data; dataLoaded resets it.
     */
    boolean adsAdded = false;

    boolean dataLoaded = false;


    /**
     * Adapter position to native ad index, rebuilt by adsLoaded and read by setNativeAdRecycle; an
     * ad slot without an entry is drawn as an empty dummy view.
     */
    ConcurrentHashMap<Integer, Integer> meMap = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Runs the delayed selection animations posted by selectItem.
     */
    private Handler mHandler = new NotificationHandler(this);

    /**
     * Resource id 0 is passed because getView inflates its own layouts. The fields must be set
     * before dataLoaded runs, since it reads mIndex; any exception is printed and swallowed, which
     * can leave the adapter only partly set up.
     */
    public FileAdapter(Context ctx, int index, RecListFragment parent) {
        super(ctx, 0);

        try {
            resources = ctx.getResources();
            mInflater = LayoutInflater.from(ctx);
            m_ctx = ctx;
            m_parent = parent;
            color_green = m_ctx.getResources().getColor(R.color.list_green);
            color_red = m_ctx.getResources().getColor(R.color.primary_accent);
            mIndex = index;
            dataLoaded = false;
            dataLoaded();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The runnable redraws the row through setBackground with no delimiter or ad holder, then
     * bounces the check holder; it expects lfd.viewHolder to be the row's RelativeLayout.
     */
    private Runnable createRunnable(final int position, final ListItemRecFileData lfd) {
        Runnable codeToRun = new Runnable() {
            public void run() {
                setBackground(position, (RelativeLayout) lfd.viewHolder, lfd.checkHolder, null, null);
                YoYo.with(Techniques.BounceIn).duration(ANIM_DELAY)
                        .interpolate(new AccelerateInterpolator())
                        .playOn(lfd.checkHolder);

            }
        };
        return codeToRun;
    }


    /**
     * Static so that other code can fill a RecItemViewHolder the same way. The avatar is loaded
     * asynchronously from record.user_id by ImageLoader; the texts and initials are set right
     * away.
     */
    public static void fillRowData(RecFileData record, RecItemViewHolder rowView, Context ctx) {
        // Clearing first keeps a recycled row from showing the previous contact's avatar while the
        // new image loads.
        rowView.AvatarImage.setImageDrawable(null);
        ImageLoader.getInstance().displayImage(record.user_id, rowView.AvatarImage, CallRecorder.getimageoptions());

        // The record whose phone is "Welcome" is always shown under the fixed name "CallX".
        if (record.Phone.contentEquals("Welcome")) record.name = "CallX";

        // With a name, the name is the title and the number the subtitle; without one, the number
        // becomes the title and the subtitle shows the ignore_contacts string.
        if (record.name != null && record.name.length() != 0) {
            rowView.user_name.setText(record.name);
            rowView.phone_number.setText(record.Phone);
        } else {
            rowView.phone_number.setText(ctx.getResources().getString(R.string.ignore_contacts));
            rowView.user_name.setText(record.Phone);

        }
        // Letters special handling
        if (record.name != null && record.name.length() != 0) {
            rowView.firstLetter.setText("");
            rowView.secondLetter.setText("");
            // Initials come from the first character of the first two whitespace-separated words,
            // so "Ann Lee" gives "A" and "L". A name with a leading space, such as " Ann", splits
            // into an empty first word, which leaves the first letter blank and puts "A" in the
            // second.
            String[] separated = record.name.split("\\s+");
            if (separated != null && separated.length > 0) {
                if (separated[0] != null && separated[0].length() > 0) {
                    String stringFirstLetters = separated[0];
                    rowView.firstLetter.setText(separated[0].substring(0, 1));
                }
                if (separated.length > 1) {
                    if (separated[1] != null && separated[1].length() > 0) {
                        String stringSecondLetters = separated[1];
                        rowView.secondLetter.setText(separated[1].substring(0, 1));
                    }
                }
            }
        } else {
            // Rows without a name show "?" in place of initials.
            rowView.firstLetter.setText("?");
            rowView.secondLetter.setText("");
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds and drops the hour field below one hour: 3725
     * gives 1 h, 2 min, 5 s, so "01:02:05", while 125 gives "02:05".
     */
    private String getDurationString(int durationSeconds) {
        int hours = durationSeconds / 3600;
        int minutes = (durationSeconds % 3600) / 60;
        int seconds = durationSeconds % 60;

        if (hours > 0) {
            return twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(seconds);
        }

        return twoDigitString(minutes) + ":" + twoDigitString(seconds);
    }

    private Context m_ctx;

    /**
     * Picks one of four background shapes from the neighbours: single (header before, header or
     * list end after), last (row before, header or end after), first (header before, row after)
     * and middle, the "new" drawables. Ad rows use the ad drawables and return before selection is
     * checked; call rows use the "_selected" variant and show the check holder when isSelected is
     * true. Rows in the middle or at the start of a group show their delimiter, and the last or
     * only row of a group hides it.
     */
    private void setBackground(int position, RelativeLayout holder, RelativeLayout checkHolder, FrameLayout delimiter,
                               RelativeLayout adRowHolder) {
        try {
            // first/last logic
            RecFileData prevItem = null;
            RecFileData nextItem = null;

            // Position 0 has no previous item, so a synthetic header stands in and makes the first
            // row start a group.
            if (position == 0) {
                prevItem = new RecFileData();
                prevItem.isheader = true;
            } else {
                prevItem = getItem(position - 1);
            }

            // For the last row nextItem stays null, and the branches treat that like a following
            // header.
            if (position < getCount() - 1) nextItem = getItem(position + 1);

            if (adRowHolder != null) {
                // && binds tighter than ||, so each test is two alternatives. By the time the
                // third and fourth tests run, both null-next cases have been handled, so
                // nextItem.isheader cannot hit a null there.
                if ((prevItem.isheader && nextItem == null) || (prevItem.isheader && nextItem.isheader)) {
                    adRowHolder.setBackgroundResource(R.drawable.ad_row_background_single);
                    return;
                } else if (prevItem.isheader == false && nextItem == null || prevItem.isheader == false && nextItem.isheader == true) {
                    adRowHolder.setBackgroundResource(R.drawable.ad_row_background_last);
                    if (delimiter != null) delimiter.setVisibility(View.GONE);
                    return;
                } else if (prevItem.isheader == true && nextItem.isheader == false) {
                    adRowHolder.setBackgroundResource(R.drawable.ad_row_background_first);
                    return;
                } else if (prevItem.isheader == false && nextItem.isheader == false) {
                    adRowHolder.setBackgroundResource(R.drawable.ad_row_background_new);
                    return;
                }
            }

            // Selection is looked up only for call rows, after the ad branch has returned.
            boolean selected = isSelected(position);

            if ((prevItem.isheader && nextItem == null) || (prevItem.isheader && nextItem.isheader)) {
                if (selected) {
                    holder.setBackgroundResource(R.drawable.call_row_background_single_selected);
                    checkHolder.setVisibility(View.VISIBLE);
                } else {
                    holder.setBackgroundResource(R.drawable.call_row_background_single);
                    checkHolder.setVisibility(View.GONE);
                }
                if (delimiter != null) delimiter.setVisibility(View.GONE);
            } else if (prevItem.isheader == false && nextItem == null || prevItem.isheader == false && nextItem.isheader == true) {
                if (selected) {
                    holder.setBackgroundResource(R.drawable.call_row_background_last_selected);
                    checkHolder.setVisibility(View.VISIBLE);
                } else {
                    holder.setBackgroundResource(R.drawable.call_row_background_last);
                    checkHolder.setVisibility(View.GONE);
                }
                if (delimiter != null) delimiter.setVisibility(View.GONE);
            } else if (prevItem.isheader == true && nextItem.isheader == false) {
                if (selected) {
                    holder.setBackgroundResource(R.drawable.call_row_background_first_selected);
                    checkHolder.setVisibility(View.VISIBLE);
                } else {
                    holder.setBackgroundResource(R.drawable.call_row_background_first);
                    checkHolder.setVisibility(View.GONE);
                }
                if (delimiter != null) delimiter.setVisibility(View.VISIBLE);
            } else if (prevItem.isheader == false && nextItem.isheader == false) {
                if (selected) {
                    holder.setBackgroundResource(R.drawable.call_row_background_new_selected);
                    checkHolder.setVisibility(View.VISIBLE);
                } else {
                    holder.setBackgroundResource(R.drawable.call_row_background_new);
                    checkHolder.setVisibility(View.GONE);
                }
                if (delimiter != null) delimiter.setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "BACKGROUND NOT SET, position:" + position);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String debugString = "";
            try {
                int size = MultiSelectList.getinstance().getList(mIndex).size();
                debugString = "position: " + position + "; callRowHolder: " + holder + "; delimiter: "
                        + delimiter + "; listsize: " + size
                        + "; pageIndex: " + mIndex;

            } catch (Exception e2) {

            }
            Crashlytics.log(debugString);
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns a dummy_new view with a null tag in three cases: the slot is still AD_TYPE_UNKNOWN,
     * meMap has no entry for the position, or the ad store returns no ad. The null tag keeps a
     * dummy from passing the AdItemViewHolder check when it is later offered as convertView.
     */
    private View setNativeAdRecycle(View convertView, int position, int type) {
        Object rowDataObj = null;
        if (type == VIEW_TYPE_AD_UNKNOWN) {
            Log.e(TAG, "DUMMY AD VIEW AT POSITION:"+position);
            View dummy = mInflater.inflate(R.layout.dummy_new, null, false);
            dummy.setTag(null);
            return dummy;
        }

        if (meMap.containsKey(position) == false) {
            Log.e(TAG, "NOT FOUND ADD AT POSITION:"+position);
            RuntimeException nl = new RuntimeException("setNativeAdRecycle");
            Crashlytics.log("NOT FOUND ADD AT POSITION, size:" + getCount()
                    + ", position:" + position + "memap size:" + meMap.size());
            Crashlytics.logException(nl);

            View dummy = mInflater.inflate(R.layout.dummy_new, null, false);
            dummy.setTag(null);
            return dummy;
        }

        // The index was recorded by adsLoaded when this position was matched to an ad.
        int AdIndex = meMap.get(position);

        GoogleNativeAd brandNewnativeAd = GoogleNativeListAds.getInstance().getAdAtPosition(AdIndex);
        Log.d(TAG, "FOUND ADD AT POSITION:"+position + ", index:"+AdIndex);
        if (brandNewnativeAd == null) {
            RuntimeException nl = new RuntimeException("setNativeAdRecycle");
            Crashlytics.log("brandNewnativeAd == null, size:" + getCount()
                    + ", position:" + position + "memap size:" + meMap.size());
            Crashlytics.logException(nl);
            View dummy = mInflater.inflate(R.layout.dummy_new, null, false);
            dummy.setTag(null);
            return dummy;
        }

        boolean newView = true;

        // A recycled view is reused only if its tag is an AdItemViewHolder; it is then returned as
        // it is, with the content bound when it was created.
        if (convertView != null) {
            rowDataObj = convertView.getTag();
            if (rowDataObj != null && rowDataObj instanceof AdItemViewHolder) newView = false;
        }


        // A new view uses the layout the ad itself names, and its holder is filled with the ad's
        // call to action, title, body and icon.
        if (newView) {
            convertView = mInflater.inflate(brandNewnativeAd.getGoogleNativeLayout(), null, false);
            AdItemViewHolder holder = new AdItemViewHolder();
            holder.adHolder = (RelativeLayout) convertView.findViewById(R.id.ad_row_holder);
            holder.adIcon = (ImageView) convertView.findViewById(R.id.ad_icon);
            holder.adTitle = (TextView) convertView.findViewById(R.id.ad_title);
            holder.adSubtitle = (TextView) convertView.findViewById(R.id.ad_subtitle);
            holder.adDelimiter = (FrameLayout) convertView.findViewById(R.id.ad_delimiter);
            holder.adCtaHolder = (FrameLayout) convertView.findViewById(R.id.btn_cta);
            holder.adCtaText = (TextView) convertView.findViewById(R.id.txt_cta);
            convertView.setTag(holder);
            rowDataObj = holder;

            Log.d(TAG, "Creating new AD view----------------------!, Type:" + type);

            AdItemViewHolder viewHolder = null;
            viewHolder = (AdItemViewHolder) holder;
            viewHolder.position = position;

            viewHolder.adCtaText.setText(brandNewnativeAd.getCallToAction());
            String adTitle = (String) brandNewnativeAd.getAdTitle();
            viewHolder.adTitle.setText(adTitle);
            viewHolder.adSubtitle.setText(brandNewnativeAd.getAdBody());

            Uri iconUri = brandNewnativeAd.getAdIconUri();
            // The icon is cleared before the Glide load so that an ad without an icon URI shows no
            // image; Glide caches the source image on disk.
            viewHolder.adIcon.setImageDrawable(null);
            if (iconUri != null) {
                Glide.with(m_ctx).load(iconUri).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(viewHolder.adIcon);
            }

            Log.d("ExampleNativeAds", "Create Ad" + brandNewnativeAd.getAdTitle());

            // populate and then setAdView hand the finished row view to the ad object.
            brandNewnativeAd.populate(convertView);
            brandNewnativeAd.setAdView(convertView);

        } else {
            Log.d(TAG, "RECYCLING AD view----------------------!, Type:" + type);
        }

        return convertView;

    }

    /**
     * Rebuilds the adapter from FileListData for mIndex. Clearing first drops earlier rows and ad
     * placeholders, and resetting adsAdded lets addAds insert them again. With no records it
     * returns right after clearing; page 1 refreshes without ads; pages other than 0 and 1 return
     * without an explicit refresh; page 0 adds ads only when the user is not premium and
     * getUseListAd() is 1.
     */
    public void dataLoaded() {
        clear();
        adsAdded = false;

        Log.i("ExampleAds", "Adapter DATA LOADED, Items:" + FileListData.getInstance(mIndex).size());
        if (FileListData.getInstance(mIndex).size() == 0) return;

        for (int i = 0; i < FileListData.getInstance(mIndex).size(); i++) {
            add(FileListData.getInstance(mIndex).get(i));
        }
        if (mIndex == 1) {
            notifyDataSetChanged();
            return;
        }

        if (mIndex != 0) return;

        if (MainAppData.getInstance().isPremium() == false &&
                MainAppData.getInstance().getUseListAd() == 1) {
            addAds(mIndex);
        }

        dataLoaded = true;
        notifyDataSetChanged();
    }

    /**
     * Empties this page's selection list and redraws, so every row loses its selected background
     * and check mark.
     */
    public void deselectAll() {
        MultiSelectList.getinstance().getList(mIndex).clear();
        notifyDataSetChanged();
    }

    /**
     * The isAd test comes before isheader, so an item marked as an ad is drawn as an ad whatever
     * its header flag; null items and plain records become call rows.
     */
    @Override
    public int getItemViewType(int position) {
        int typeToReturn;

        RecFileData item = getItem(position);

        if (item == null) {
            typeToReturn = VIEW_TYPE_CALL_ROW;
        } else if (item.isAd == 1) {
            typeToReturn = VIEW_TYPE_AD_UNKNOWN;
        } else if (item.isAd == 2) {
            typeToReturn = VIEW_TYPE_AD_1;
        } else if (item.isAd == 3) {
            typeToReturn = VIEW_TYPE_AD_2;
        } else if (item.isAd == 4) {
            typeToReturn = VIEW_TYPE_AD_3;
        } else if (item.isheader) {
            typeToReturn = VIEW_TYPE_HEADER;
        } else {
            typeToReturn = VIEW_TYPE_CALL_ROW;
        }
        return typeToReturn;
    }

    /**
     * Must cover every id that getItemViewType can return; 6 matches the ids 0 to 5.
     */
    @Override
    public int getViewTypeCount() {
        Log.d(TAG, "getViewTypeCount()");
        return 6;
    }


    /**
     * Null items get a plain dummy layout. Ad slots go to setNativeAdRecycle, headers and call
     * rows are bound here, and a recycled view is reused only when its tag is a RecItemViewHolder.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Object rowDataObj = null;

        final RecFileData rowData = (RecFileData) getItem(position);

        if (rowData == null) {
            return mInflater.inflate(R.layout.dummy, null, false);
        }
        int type = getItemViewType(position);

        if (type == VIEW_TYPE_AD_UNKNOWN
                || type == VIEW_TYPE_AD_1
                || type == VIEW_TYPE_AD_2
                || type == VIEW_TYPE_AD_3) {

            View ret = setNativeAdRecycle(convertView, position, type);
            if (ret != null)
                ret.setClickable(true);
            return ret;
        } else if (type == VIEW_TYPE_HEADER) {

            // Headers and call rows share the RecItemViewHolder class; reuse stays correct because
            // the list view offers a recycled view only from the pool of the same view type.
            boolean newView = true;

            if (convertView != null) {
                rowDataObj = convertView.getTag();
                if (rowDataObj != null && rowDataObj instanceof RecItemViewHolder) newView = false;
            }


            if (newView) {
                Log.d(TAG, "Creating new HEADER view!**********************");

                convertView = mInflater.inflate(R.layout.call_day_row_header, parent, false);
                RecItemViewHolder holder = new RecItemViewHolder();

                holder.dayHeadeTitle = (TextView) convertView.findViewById(R.id.date);
                holder.dayHeadeDesc = (TextView) convertView.findViewById(R.id.date_day);
                convertView.setTag(holder);
                rowDataObj = holder;
            }

            RecItemViewHolder viewHolder = null;
            viewHolder = (RecItemViewHolder) rowDataObj;

            viewHolder.dayHeadeTitle.setText(rowData.headertitle);
            // The day description is hidden when empty, so a recycled header does not keep the
            // previous text.
            if (rowData.dayDesc != null && rowData.dayDesc.length() > 0) {
                viewHolder.dayHeadeDesc.setText(rowData.dayDesc);
                viewHolder.dayHeadeDesc.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dayHeadeDesc.setVisibility(View.GONE);
            }
            return convertView;
        } else {
            boolean newView = true;

            if (convertView != null) {
                rowDataObj = convertView.getTag();
                if (rowDataObj != null && rowDataObj instanceof RecItemViewHolder) newView = false;
            }

            RecItemViewHolder viewHolder = null;
            if (newView) {
                convertView = mInflater.inflate(R.layout.call_row_new, parent, false);
                viewHolder = new RecItemViewHolder();

                Log.d(TAG, "Creating new CALL_ROW view!**********************");

                viewHolder.AvatarImage = (ImageView) convertView.findViewById(R.id.avatar_image);
                viewHolder.call_date = (TextView) convertView.findViewById(R.id.call_date);
                viewHolder.call_duration = (TextView) convertView.findViewById(R.id.call_duration);
                viewHolder.call_type = (ImageView) convertView.findViewById(R.id.call_type);

                viewHolder.phone_number = (TextView) convertView.findViewById(R.id.phone_number);
                viewHolder.noteImageView = (ImageView) convertView.findViewById(R.id.small_note);
                viewHolder.user_name = (TextView) convertView.findViewById(R.id.user_name);
                viewHolder.cloud = (ImageView) convertView.findViewById(R.id.cloud);

                viewHolder.callRowHolder = (RelativeLayout) convertView.findViewById(R.id.call_row_holder);
                viewHolder.delimiter = (FrameLayout) convertView.findViewById(R.id.call_delimiter);
                viewHolder.checkHolder = (RelativeLayout) convertView.findViewById(R.id.check_holder);

                viewHolder.firstLetter = (TextView) convertView.findViewById(R.id.first_letter);
                viewHolder.secondLetter = (TextView) convertView.findViewById(R.id.second_letter);

                viewHolder.dotsButton = (ImageButton) convertView.findViewById(R.id.dots_menu);

                // Tagging the dots button with its holder lets the parent's dotsSelect listener
                // find the row that was tapped.
                viewHolder.dotsButton.setTag(viewHolder);

                convertView.setTag(viewHolder);
                rowDataObj = viewHolder;
            } else {
                viewHolder = (RecItemViewHolder) convertView.getTag();
                rowDataObj = viewHolder;
            }
            viewHolder.position = position;
            RecFileData contactData;
            // If the contact details are not loaded, the cache is tried first; on a miss, a
            // FileDataFetch task is started with this holder and position, and the row shows only
            // the phone number until the task fills it in.
            if (rowData.contactDataLoaded == false) {

                contactData = CallDataManager.getInstance().getCacheData(rowData);
                if (contactData != null) {
                    contactData.contactDataLoaded = true;
                } else {
                    new FileDataFetch(viewHolder, position, rowData, m_ctx).execute();
                    contactData = rowData;
                }
            } else {
                contactData = rowData;
            }

            if (contactData.contactDataLoaded == true) {
                fillRowData(contactData, viewHolder, m_ctx);
            } else {
                viewHolder.firstLetter.setText("");
                viewHolder.secondLetter.setText("");
                viewHolder.user_name.setText("");
                viewHolder.phone_number.setText(contactData.Phone);
                viewHolder.AvatarImage.setImageDrawable(null);

            }

            // The listener is set on each bind because the view may have been recycled from
            // another row.
            viewHolder.dotsButton.setOnClickListener(m_parent.dotsSelect);
            setBackground(position, viewHolder.callRowHolder, viewHolder.checkHolder, viewHolder.delimiter, null);

            // The timestamp is a string parsed as epoch milliseconds; it is shown relative to now
            // at minute resolution, and older than a week as an absolute date.
            viewHolder.call_date.setText(DateUtils.getRelativeDateTimeString(m_ctx,
                    Long.parseLong(contactData.timestamp), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, 0));

            if (contactData.note != null && contactData.note.length() > 0) {
                if (viewHolder.noteImageView != null)
                    viewHolder.noteImageView.setVisibility(View.VISIBLE);
            } else {
                if (viewHolder.noteImageView != null)
                    viewHolder.noteImageView.setVisibility(View.GONE);
            }

            // Only type "inc" counts as incoming, shown with a green number; any other value, null
            // included, is drawn as outgoing in the accent colour.
            if (contactData.type != null && contactData.type.contentEquals("inc")) {
                viewHolder.call_type.setImageResource(R.drawable.inc_nnew);
                viewHolder.phone_number.setTextColor(m_ctx.getResources().getColor(R.color.list_green));
            } else {
                viewHolder.call_type.setImageResource(R.drawable.out_nnew);
                viewHolder.phone_number.setTextColor(m_ctx.getResources().getColor(R.color.primary_accent));
            }

            // Sync status 0 means not uploaded, 1 uploading with an animated icon, and 2 uploaded;
            // any other value leaves whatever icon the recycled view had.
            if (contactData.sync_status == 0) {
                viewHolder.cloud.setImageResource(R.drawable.cloud_new);
            } else if (contactData.sync_status == 1) {
                viewHolder.cloud.setImageResource(R.drawable.cloud_uploading_animation);
                // The cast expects cloud_uploading_animation to be a frame animation; the
                // animation must be started explicitly, or only its first frame shows.
                AnimationDrawable frameAnimation = (AnimationDrawable) viewHolder.cloud.getDrawable();
                frameAnimation.start();
            } else if (contactData.sync_status == 2) {
                viewHolder.cloud.setImageResource(R.drawable.cloud_full_new);
            }

            // A missing or empty duration is treated as "0", which shows "00:00"; a value that
            // does not parse as a number keeps the record's previous durationstring.
            try {
                if (contactData.duration == null || contactData.duration.length() == 0) {
                    contactData.duration = "0";
                }
                contactData.durationstring = getDurationString(Integer.parseInt(contactData.duration));
            } catch (Exception e) {
                e.printStackTrace();
            }

            viewHolder.call_duration.setText(contactData.durationstring);
        }
        return convertView;
    }

    /**
     * Pads single-digit values with a leading zero: 0 gives "00", 7 gives "07", and 42 stays "42".
     */
    private String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * Inserts AD_TYPE_UNKNOWN placeholders at adStartFromPosition and then every adFrequency
     * positions, then binds them to ads at once if the ad store is ready. It exits before touching
     * anything when interstitials are not allowed, and clears meMap before inserting so no stale
     * position links survive.
     */
    public void addAds(int pageIndex) {
        if (InterstitialController.isInterstitialAllowed(m_ctx) == false) return;
        try {
            meMap.clear();

            int count = getCount();
            if (count == 0) return;

            if (adsAdded == false) {
                adsAdded = true;

                int maxListSize = FileListData.getInstance(pageIndex).size();
                int currentAdPosition = 0;

                // i and currentAdPosition advance together, and each insertion grows maxListSize
                // so the loop also covers the shifted items. With 10 records, slots go to 3 (the
                // list grows to 11) and 10 (it grows to 12), so the last slot ends up after the
                // final call row.
                for (int i = 0; i < maxListSize; i++, currentAdPosition++) {

                    int positionOffSet = currentAdPosition - adStartFromPosition;
                    if (currentAdPosition == adStartFromPosition || positionOffSet > 0 && positionOffSet % adFrequency == 0) {
                        RecFileData item = new RecFileData();
                        item.isAd = AD_TYPE_UNKNOWN;
                        insert(item, currentAdPosition);
                        maxListSize++;
                    }
                }
            }
            if (GoogleNativeListAds.getInstance().adsReady == true) {
                adsLoaded();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);


        }
    }

    /**
     * Gives every ad slot, in list order, the next ad from the store, sets its isAd to the type
     * for that ad's index 0, 1 or 2, and records position to index in meMap. A slot for which
     * getNextAd returns null stays unknown and is drawn as a dummy. It does not refresh the list
     * itself.
     */
    public void adsLoaded() {
        Log.d(TAG, "adsLoaded()**********************");

        meMap.clear();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            RecFileData curItem = getItem(i);
            if (curItem.isAd > 0) {
                GoogleNativeAd brandnewNativeAd = GoogleNativeListAds.getInstance().getNextAd();
                if (brandnewNativeAd != null) {
                    if (brandnewNativeAd.index == 0) {
                        curItem.isAd = AD_TYPE_1;
                    } else if (brandnewNativeAd.index == 1) {
                        curItem.isAd = AD_TYPE_2;
                    } else if (brandnewNativeAd.index == 2) {
                        curItem.isAd = AD_TYPE_3;
                    }

                    meMap.put(i, brandnewNativeAd.index);
                }
            }
        }

    }

    /**
     * Scans this page's selection list for an entry recorded at the position, so the cost grows
     * with the number of selected rows.
     */
    public boolean isSelected(int pos) {
        int size = MultiSelectList.getinstance().getList(mIndex).size();
        for (int loop = 0; loop < size; loop++) {
            if (MultiSelectList.getinstance().getList(mIndex).get(loop).position == pos) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPendingTaskStatus(int status, int oldpos, int newpos) {
    }

    /**
     * Works as a toggle: a row that is already selected is unselected and false is returned.
     * Otherwise the entry is added, and if an entry for the position has a row view, its redraw
     * and bounce are posted 100 ms later and true is returned; an entry without a view is still
     * added but returns false and is not animated.
     */
    public boolean selectItem(int position, ListItemRecFileData lfd) {
        if (unselectItem(position)) {
            return false;
        }
        try {

            MultiSelectList.getinstance().getList(mIndex).add(lfd);

            int size = MultiSelectList.getinstance().getList(mIndex).size();
            int pageindex = mIndex;
            for (int loop = 0; loop < size; loop++) {
                ListItemRecFileData listItemRecData = MultiSelectList.getinstance().getList(mIndex).get(loop);
                if (listItemRecData.position == position && listItemRecData.viewHolder != null) {
                    Runnable runnableCode = createRunnable(position, listItemRecData);

                    mHandler.postDelayed(runnableCode, 100);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the first selection entry for the position that has a row view, redraws that row as
     * unselected and returns true; entries whose viewHolder is null are never matched here.
     */
    public boolean unselectItem(int position) {
        try {
            int size = MultiSelectList.getinstance().getList(mIndex).size();
            for (int loop = 0; loop < size; loop++) {
                ListItemRecFileData listItemRecData = MultiSelectList.getinstance().getList(mIndex).get(loop);
                if (listItemRecData.position == position && listItemRecData.viewHolder != null) {
                    MultiSelectList.getinstance().getList(mIndex).remove(loop);
                    setBackground(position, (RelativeLayout) listItemRecData.viewHolder, listItemRecData.checkHolder,
                            null, null);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    String mSearchString;


    /**
     * Fills the adapter with the page's records whose name or phone contains the search text,
     * case-insensitively. Pattern.quote makes the text match literally, so "+1" or "(" are plain
     * characters, and "ann" matches "Joanna". The continue keeps a record that matches on both
     * fields from being added twice. An empty search text matches every record with a non-null
     * name or phone.
     */
    public void setSearch(final String searchString) {

        try {
            mSearchString = searchString;
            searchActive = true;
            clear();
            int size = FileListData.getInstance(mIndex).size();
            for (int loop = 0; loop < size; loop++) {
                RecFileData rd = FileListData.getInstance(mIndex).get(loop);
                if (rd.name != null) {
                    Pattern pattern = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(rd.name);
                    if (matcher.find()) {
                        add(rd);
                        continue;
                    }
                }
                if (rd.Phone != null) {
                    Pattern pattern = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(rd.Phone);
                    if (matcher.find()) {
                        add(rd);
                    }
                }
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the full record list after a search and does nothing when no search is active.
     * Unlike dataLoaded it does not call addAds, so the restored list has no ad placeholders.
     */
    public void stopSearch() {
        if (searchActive == false) return;
        clear();
        searchActive = false;
        for (int i = 0; i < FileListData.getInstance(mIndex).size(); i++) {
            add(FileListData.getInstance(mIndex).get(i));
        }
        notifyDataSetChanged();
    }

    Pattern pattern;

    View dummyView;

}

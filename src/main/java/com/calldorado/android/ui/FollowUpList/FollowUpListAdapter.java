/*
 * Turns a list of FollowUpItem objects into ListView rows of four kinds: contact actions, an ad
 * slot, re-engagement entries and fragment rows that supply their own view. getItemViewType maps
 * each item's numeric type to a row kind. getView then either builds a new row or reuses a
 * recycled one through a ViewHolder stored as the row's tag, and binds the item according to its
 * kind. Header text for type 100 and the ad view both come from the CallerIdActivity instance
 * captured when the adapter is created.
 */
package com.calldorado.android.ui.FollowUpList;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.DebugLog;
import core.AdManager;
import core.ViewUtils;
import core.FollowUpItem;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.android.ui.views.SvgFontView;

import java.util.ArrayList;

public class FollowUpListAdapter extends BaseAdapter{

	private Context context;

	private FollowUpListItemCallback callback;
	private ArrayList<FollowUpItem> dataset;
	
	/**
	 * Read once when the adapter is created, so a later activity instance is not seen by this
	 * adapter.
	 */
	private CallerIdActivity activityInstance = CallerIdActivity.getInstance();
	private static final String TAG = FollowUpListAdapter.class.getSimpleName();

	/**
	 * ListView requires every getItemViewType result to lie in 0 up to getViewTypeCount minus one,
	 * so these four values must stay 0 to 3.
	 */
	private static final int VIEW_TYPE_CONTACT = 0;
	private static final int VIEW_TYPE_AD = 1;
	private static final int VIEW_TYPE_REENGAGEMENT = 2;
	private static final int VIEW_TYPE_FRAGMENT = 3;

	/**
	 * The list is stored as given rather than copied, so changes the caller makes show up after
	 * notifyDataSetChanged; a null list throws right away on size().
	 */
	public FollowUpListAdapter(Context context, ArrayList<FollowUpItem> dataset) {
		DebugLog.d(TAG, "dataset.size = " + dataset.size());
		this.context = context;
		this.dataset = dataset;
	}

	@Override
	public int getCount() {
		return dataset.size();
	}

	@Override
	public Object getItem(int position) {
		return dataset.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an item's id changes when items are inserted or removed
		// before it.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
	    // Must match the number of VIEW_TYPE constants, or recycled rows of one kind could be
	    // handed to another.
	    return 4;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: type 210 gives 2, 230 gives 3, 200 gives 1, and any other value, including 180
		// and 100, gives 0 (contact).
		FollowUpItem item = dataset.get(position);
	    if (item.getType() == 210)
	        return VIEW_TYPE_REENGAGEMENT;
	    if (item.getType() == 230)
	        return VIEW_TYPE_FRAGMENT;
	    if (item.getType() == 200)
	        return VIEW_TYPE_AD;
	    else {
	        return VIEW_TYPE_CONTACT;   
	    }
	}

	/**
	 * Only the fields for the row's own kind are filled in; the rest stay null.
	 */
	static final class ViewHolder {
		SvgFontView contactIcon;
		TextView contactHeader, contactDescription;

		LinearLayout adContainer;

		FrameLayout reEngagementRow;
		SvgFontView reEngagementIcon;
		TextView reEngagementHeader;
		ImageView reEngagementBanner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View actionRow = convertView;
		int viewType = getItemViewType(position);
		ViewHolder viewHolder;

		// ListView only passes back a recycled row of the same view type, so a tag from
		// convertView always holds the fields this kind needs.
		if (actionRow == null || viewType == VIEW_TYPE_FRAGMENT) {
			// no holder yet

			viewHolder = new ViewHolder();
			if (viewType == VIEW_TYPE_AD) {
				BannerViewSimple bannerView = new BannerViewSimple(context);
				actionRow = bannerView;
				viewHolder.adContainer = bannerView.getAdviewContainer();
			} else if (viewType == VIEW_TYPE_FRAGMENT) {
			    // Fragment rows use the item's own view and no holder fields; nothing below binds
			    // this type, so the item's own view is taken even when a row is recycled.
			    actionRow = ((FollowUpItem) getItem(position)).getView();
			}
			else if (viewType == VIEW_TYPE_REENGAGEMENT){
				ReEngagementItemView row = new ReEngagementItemView(context);
				actionRow = row;
				viewHolder.reEngagementRow = row.getItemRow();
				viewHolder.reEngagementIcon = row.getSvgFontView();
				viewHolder.reEngagementHeader = row.getTextHeaderView();
				viewHolder.reEngagementBanner = row.getBannerImageView();
			}
			else {
				FollowUpListItemView row = new FollowUpListItemView(context);
				actionRow = row;
				viewHolder.contactIcon = row.getSvgFontView();
				viewHolder.contactHeader = row.getTextHeaderView();
				viewHolder.contactDescription = row.getTextDescriptionView();
			}
			// Storing the holder as the tag lets a recycled row skip the child lookups.
			actionRow.setTag(viewHolder);

		} else {

			// View is not null
			viewHolder = (ViewHolder) convertView.getTag();

		}

		final FollowUpItem actionObject = (FollowUpItem) getItem(position);

		if (viewType == VIEW_TYPE_CONTACT){
			// Type 180 hides the icon and uses the dark text and background colours, while other
			// types show the icon and reapply the normal style. Both branches set visibility and
			// colour because a recycled row may still carry the other branch's settings.
			if (actionObject.getType() == 180 ) {
				
				viewHolder.contactIcon.setVisibility(View.INVISIBLE);
				
				viewHolder.contactHeader.setTextColor(
						XMLAttributes.getInstance(context).getTextColorDark());
				actionRow.setBackgroundColor(
						XMLAttributes.getInstance(context).getBackgroundColorDark());
				
			} else {
				
				viewHolder.contactIcon.setVisibility(View.VISIBLE);
				ViewUtils.applyStyle(context, actionRow, false);
				
				viewHolder.contactHeader.setTextColor(
						XMLAttributes.getInstance(context).getTextColor());
	
			}
			if ((actionObject.getSvgFontIcon() != null) && !TextUtils.isEmpty(actionObject
					.getSvgFontIcon())) {
                DebugLog.d(TAG, "item.getSvgFontIcon())=" + actionObject.getSvgFontIcon());
                viewHolder.contactIcon.setIcon(actionObject.getSvgFontIcon());
                
                // A custom colour string that fails to parse, or is null or empty, falls back to
                // the top bar colour.
                String callIconColor = CalldoradoApplication.getInstance(context).getConfig().getCustomSmsIconColor();
                if (callIconColor != null && !callIconColor.isEmpty()){
                    try {
                        int actionIconColorParsed = Color.parseColor(callIconColor);
                        viewHolder.contactIcon.setTextColor(actionIconColorParsed);
                    } catch(Exception e){
                        DebugLog.e(TAG, "Failed to parse custom top bar color. Reverting back to default.");
                        viewHolder.contactIcon.setTextColor(
                                XMLAttributes.getInstance(context).getTopBarColor());
                    }
                } else {
                    viewHolder.contactIcon.setTextColor(
                            XMLAttributes.getInstance(context).getTopBarColor());
                }

                viewHolder.contactIcon.setSize(30);
            }
	        
	        DebugLog.d(TAG, "item=" + actionObject.toString());
	        
	        // The description is hidden in every case. For type 100 the header comes from the
	        // activity's first item text (empty when that is null), for other types from the
	        // item's own text, and with no text the header is cleared.
	        if ((!TextUtils.isEmpty(actionObject.getText()) && actionObject.getText() != null)) {
	            if (actionObject.getType()==100) {
	                viewHolder.contactDescription.setVisibility(View.GONE);
	                viewHolder.contactHeader.setText(activityInstance.getItemText(0)==null?"":activityInstance.getItemText(0));
	            }else {
	                viewHolder.contactDescription.setVisibility(View.GONE);
	                viewHolder.contactHeader.setText(actionObject.getText());
	            }
	        } else {
	            viewHolder.contactHeader.setText("");
	        }
	        
			actionRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (callback!= null) {
						FollowUpListItemCallback itemCallback = callback;
					}
				}
			});

		}

		else if (viewType == VIEW_TYPE_AD) {

			// The ad manager keeps a single ad view, and a View can have only one parent, so it is
			// detached from its current parent and the container is emptied before the view is
			// added here. This only happens while the activity reports isInList.
			AdManager aftercallAdManager = activityInstance.getAdManager();
			if (aftercallAdManager != null){
	
				ViewGroup adView = aftercallAdManager.getAdView();
	
				if (adView != null) {
					DebugLog.d(TAG, "adView different from null");
					if (activityInstance.isInList()) {
						DebugLog.d(TAG, "inlist");
						ViewGroup tempLayout = (ViewGroup) adView.getParent();
						if (tempLayout != null) {
							tempLayout.removeView(adView);
						}
						viewHolder.adContainer.removeAllViews();
						viewHolder.adContainer.addView(adView);
					}
				}
			}
		}

		else if (viewType == VIEW_TYPE_REENGAGEMENT) {
			
			// Banner entries show only the banner image; a null bitmap leaves the image view as it
			// was.
			if (actionObject.isBanner()) {
				
				viewHolder.reEngagementIcon.setVisibility(View.GONE);
				viewHolder.reEngagementHeader.setVisibility(View.GONE);
				viewHolder.reEngagementBanner.setVisibility(View.VISIBLE);

				if (actionObject.getBitmap() != null) {
					viewHolder.reEngagementBanner.setImageBitmap(actionObject.getBitmap());
				}
				
			} else {
				
				// Non-banner entries reapply the row style and swap visibility back, because a
				// recycled row may have been a banner before.
				ViewUtils.applyStyle(context, viewHolder.reEngagementRow, false);
	
				viewHolder.reEngagementIcon.setVisibility(View.VISIBLE);
		    	viewHolder.reEngagementHeader.setVisibility(View.VISIBLE);
		    	viewHolder.reEngagementBanner.setVisibility(View.GONE);
		    	
				if (actionObject.getSvgFontIcon() != null) {
		        	
					viewHolder.reEngagementIcon.setIcon(actionObject.getSvgFontIcon());
					
					// The colour is chosen the same way as for contact icons: a parsed custom
					// string, otherwise the top bar colour.
					String callIconColor = CalldoradoApplication.getInstance(context).getConfig().getCustomSmsIconColor();
	                if (callIconColor != null && !callIconColor.isEmpty()){
	                    try {
	                        int actionIconColorParsed = Color.parseColor(callIconColor);
	                        viewHolder.reEngagementIcon.setTextColor(actionIconColorParsed);
	                    } catch(Exception e){
	                        DebugLog.e(TAG, "Failed to parse custom reengagement action icon color. Reverting back to default.");
	                        viewHolder.reEngagementIcon.setTextColor(
	                                XMLAttributes.getInstance(context).getTopBarColor());
	                    }
	                } else {
	                    viewHolder.reEngagementIcon.setTextColor(
	                            XMLAttributes.getInstance(context).getTopBarColor());
	                }
		        	
		        	viewHolder.reEngagementIcon.setSize(30);
				}
	
		    	// With no text the header keeps whatever text and colour it already had.
		    	if ((actionObject.getText() == null) || TextUtils.isEmpty(actionObject.getText())){
		        	return actionRow;
				}
				
		        viewHolder.reEngagementHeader.setTextColor(
		        		XMLAttributes.getInstance(context).getTextColor());
		        viewHolder.reEngagementHeader.setText(actionObject.getText());
				
			}

		}
		return actionRow;
	}

	/**
	 * Stores the callback that the contact rows' click listener reads when a row is tapped.
	 */
	public void setCallback(FollowUpListItemCallback callback) {
		this.callback = callback;
	}
}

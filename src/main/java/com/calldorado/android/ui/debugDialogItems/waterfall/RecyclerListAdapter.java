/*
 * Binds an editable list of ad profiles to a RecyclerView on the debug waterfall screen. Each row
 * shows a name, a drag handle, a delete control and three check boxes, and in mode 1 a colored
 * status line. Edits act on the AdProfileList held by reference, so removals, moves, clears and
 * network-box toggles change that list itself. Touching the handle passes the holder to the
 * DragStartListener, and the removeAt and moveItem callbacks apply removals and position swaps.
 * The mode given to the constructor picks one layout for every row.
 */
package com.calldorado.android.ui.debugDialogItems.waterfall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.view.i;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calldorado.android.CdLog;
import com.calldorado.android.R;
import com.calldorado.data.AdProfileList;
import com.calldorado.data.AdProfileModel;

import java.util.Collections;

public class RecyclerListAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

	private static final String TAG = "RecyclerListAdapter";
	/**
	 * 0 selects the first row layout; any other value is treated as 1, which also turns on the
	 * status line in onBindViewHolder.
	 */
	private int viewType;

	Context context;
	AdProfileList profiles;

	final DragStartListener listener;

	public RecyclerListAdapter(Context context, AdProfileList profiles, DragStartListener listener, int viewType) {
		this.context = context;
		this.profiles = profiles;
		this.listener = listener;
		this.viewType = viewType;
	}

	/**
	 * Every position returns the same type, so all rows share one layout.
	 */
	@Override
	public int getItemViewType(int position) {
		if (viewType == 0)
			return viewType;
		else
			return 1;
	}

	/**
	 * Both layouts go into the same holder class, which looks up the same ids in either one.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ItemViewHolder viewHolder;
		if (viewType == 0) {
			viewHolder = new ItemViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.cdo_item_waterfall, parent, false));

		} else {
			viewHolder = new ItemViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.cdo_item_waterfall2, parent, false));


		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, final int position) {
		final ItemViewHolder holder = (ItemViewHolder) baseHolder;
		// item is read once at bind time, while the network and dialog callbacks look the item up
		// again through the holder's current position, since rows can move after binding.
		final AdProfileModel item = profiles.get(position);
		holder.title.setText(item.getName());


		// Start a drag whenever the handle view is touched
		holder.handle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed.
				if (i.a(event) == MotionEvent.ACTION_DOWN) {
					listener.onStartDrag(holder);
				}
				return false;
			}
		});

		holder.deleteButton.setOnClickListener(v -> onDeleteClicked(holder, v));

		// The listeners are attached before setChecked, so binding fires them. These two only log,
		// using the holder's position at that moment.
		holder.getNfCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Responds to switch being checked/unchecked
				if (isChecked) {
					CdLog.debug(TAG, "cb ticked at " + holder.getAdapterPosition());
				} else {
					CdLog.debug(TAG, "cb unticked at " + holder.getAdapterPosition());
				}
			}
		});

		holder.getNfCheckBox().setChecked(item.isNofillEnabled());

		holder.getTestAdCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					CdLog.debug(TAG, "cb testAd items checked at " + holder.getAdapterPosition());
				} else {
					CdLog.debug(TAG, "cb testAd items UNchecked at " + holder.getAdapterPosition());
				}
			}
		});

		holder.getTestAdCheckBox().setChecked(item.isTestAdsEnabled());

		holder.getNfCheckBox().setChecked(item.isNofillEnabled());

		if (viewType == 1) {

			String status1 = profiles.get(holder.getAdapterPosition()).getStatus();
			holder.statusText.setText(status1);
			// Cleared first because holders are recycled: a row that once showed an error would
			// otherwise keep its dialog listener after rebinding to a success or nofill status.
			holder.statusText.setOnClickListener(null);
			// The checks run in order, so a status containing SUCCESS is green even if it also
			// contains NOT. Anything matching none of the three substrings counts as an error, and
			// its raw text is replaced by a prompt.
			if (status1.contains("SUCCESS")) {
				holder.statusText.setTextColor(Color.GREEN);

			} else if (status1.contains("NOT") || status1.contains("nofill")) {
				holder.statusText.setTextColor(context.getResources().getColor(R.color.progress_bar_interstitial));

			} else {
				holder.statusText.setText("ERROR\nTap for details");
				holder.statusText.setTextColor(Color.RED);

				holder.statusText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle("Error");
						// The status is fetched again at tap time through the current position, so
						// the dialog shows the full text hidden behind the prompt.
						alertDialog.setMessage(profiles.get(holder.getAdapterPosition()).getStatus());
						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						alertDialog.show();
					}
				});
			}
		}


		holder.getTestAdCheckBox().setChecked(item.isTestAdsEnabled());

		holder.getNetworkCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Skips holders no longer tied to a position, such as a row being removed, so the
				// list is never indexed with -1.
				final int pos = holder.getAdapterPosition();
				if (pos == RecyclerView.NO_POSITION) {
					return;
				}
				if (isChecked) {
					CdLog.debug(TAG, "cb Network items checked at " + pos);
                    profiles.get(pos).setNetworkEnabled(true);
				} else {
					CdLog.debug(TAG, "cb Network items UNchecked at " + pos);
                    profiles.get(pos).setNetworkEnabled(false);
				}
			}
		});

		// Setting the state after the listener is attached writes the item's own value back to it
		// through the guarded path above.
		holder.getNetworkCheckBox().setChecked(item.isNetworkEnabled());
	}

	/**
	 * Both calls read the holder position before the adapter is notified, so they name the same
	 * row.
	 */
	private void onDeleteClicked(ItemViewHolder holder, View view) {
		profiles.remove(holder.getAdapterPosition());
		notifyItemRemoved(holder.getAdapterPosition());
	}

	@Override
	public final void removeAt(int position) {
		profiles.remove(position);
		notifyItemRemoved(position);
	}

	@Override
	public final void moveItem(int fromPosition, int toPosition) {
		// AdProfileList is used as a java.util.List here. Collections.swap exchanges only the two
		// entries, so moving 2 to 3 swaps them.
		Collections.swap(profiles, fromPosition, toPosition);
		notifyItemMoved(fromPosition, toPosition);
	}

	@Override
	public int getItemCount() {
		// A null list reports zero rows instead of failing.
		return (profiles == null ? 0 : profiles.size());
	}

	public final void setProfiles(AdProfileList profiles) {
		this.profiles = profiles;
		// notifyDataSetChanged rebinds every row, since the old and new lists are not compared.
		notifyDataSetChanged();
	}

	/**
	 * The size is taken before the loop because the list shrinks on each pass. With 3 profiles,
	 * three remove(0) calls empty the list, then one notifyItemRangeRemoved(0, 3) follows.
	 */
	public final void clearAll() {
		int size = profiles.size();
		if (size > 0) {
			CdLog.debug(TAG, "Clearing size is " + size);
			for (int i = 0; i < size; i++) {
				profiles.remove(0);
			}
			notifyItemRangeRemoved(0, size);
		}
	}

	/**
	 * Holds the row views found by id in either layout; statusText is read only when the adapter
	 * mode is 1.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {

		public final TextView title;
		public TextView deleteButton;
		public TextView statusText;
		private CheckBox nfCheckBox, testAdCheckBox, networkCheckBox;
		public final ImageView handle;

		public ItemViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.text);
			deleteButton = itemView.findViewById(R.id.delete);
			handle = itemView.findViewById(R.id.handle);
			nfCheckBox = itemView.findViewById(R.id.item_waterfall_nf_cb);
			testAdCheckBox = itemView.findViewById(R.id.item_waterfall_test_ad_cb);
			statusText = itemView.findViewById(R.id.item_waterfall_status);
			networkCheckBox = itemView.findViewById(R.id.item_waterfall_network_cb);
		}

		public final CheckBox getNfCheckBox() {
			return nfCheckBox;
		}

		public final CheckBox getTestAdCheckBox() {
			return testAdCheckBox;
		}

		public final CheckBox getNetworkCheckBox() {
			return networkCheckBox;
		}
	}
}

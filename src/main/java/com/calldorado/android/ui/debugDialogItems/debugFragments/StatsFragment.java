/*
 * Builds a debug page entirely in code for inspecting and driving the local stats queue. Buttons
 * list the stored events, request a dispatch and insert 250 test events, while text views show
 * memory, the last dispatch time and source, and the scheduled work status. onCreateView must run
 * first, because it sets the context and client config fields and creates every text view that
 * refreshLocalStats and the send handler later write to. Two check boxes write straight into the
 * shared ClientConfig, and one of them also resets and reschedules the dispatch timer. Events are
 * read back through the StatsStore singleton, the same store the generator inserts into.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.n;
import androidx.work.o;

import com.calldorado.analytics.AnalyticsHelper;
import com.calldorado.analytics.AnalyticsTracker;
import com.calldorado.analytics.StatsBatch;
import com.calldorado.analytics.StatsCommunicationService;
import com.calldorado.analytics.StatsEvent;
import com.calldorado.analytics.StatsStore;
import com.calldorado.android.CdLog;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.ui.debugDialogItems.DebugDialogHelper;
import com.calldorado.android.ui.debugDialogItems.StatsRecord;
import com.calldorado.util.ServiceHelper;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class StatsFragment extends BaseFragment {
	static final String TAG = "StatsFragment";
	/**
	 * Set in onCreateView and reused by every click handler and by refreshLocalStats, so none of
	 * them may run before the view is created.
	 */
	Context context;

	TextView statsSendSizeText;
	TextView availableMemoryText;

	ClientConfig clientConfig;

	private TextView localStatsText;
	private TextView eventsListedText;
	private TextView lastStatsSentText;
	private  TextView workManagerStatusText;

	/**
	 * The whole view tree is built here in code; the inflated argument is never read.
	 */
	@Override
	protected View onCreateView(View _inflated) {

		context = getContext();

		clientConfig = CalldoradoApplication.getInstance(context).getClientConfig();

		final LinearLayout wrapper = new LinearLayout(context);
		LinearLayout.LayoutParams llParms = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.setLayoutParams(llParms);


		Button statsGetButton = new Button(context);

		statsGetButton.setText("Get all stats");



		statsGetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the store on the UI thread and fills both the event list and the running
				// total.
				refreshLocalStats();
			}
		});

		wrapper.addView(statsGetButton);


		Button statsSendButton = new Button(context);

		statsSendButton.setText("Send Stats");

		statsSendButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(View v) {
				CdLog.debug(TAG, "send stats pressed");
				StatsStore store = StatsStore.getInstance(context);
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memoryInfo);
				// The first argument is 80 percent of the available memory reported by
				// ActivityManager, rounded to a long: 1,000,000,000 bytes becomes 800,000,000. The
				// row limit from ClientConfig is the second bound.
				final int rowLimit = CalldoradoApplication.getInstance(context).getClientConfig().getStatsRowLimit();
				StatsBatch batch = store.getBatch(Math.round(memoryInfo.availMem * 0.8), rowLimit);
				// The batch is only measured here. Its payload's byte length and its size feed the
				// labels, the log and the toast, and nothing below receives it.
				availableMemoryText.setText("Stats send size: " + batch.getPayload().getBytes().length + " bytes");
				statsSendSizeText.setText("Available memory size: " + memoryInfo.availMem + " bytes");

				CdLog.debug(TAG, "RowLimit = " + rowLimit);
				CdLog.debug(TAG, "Stats send = " + batch.size());
				Toast.makeText(context, "Send-stat job enqueued for " + batch.size() + " stats", Toast.LENGTH_SHORT).show();



				// The dispatch request and the work schedule receive only the context and the tag,
				// so what is actually sent is decided outside this handler.
				StatsCommunicationService.enqueueDispatch(context);
				ServiceHelper.scheduleStatsWork(context, TAG);


			}
		});
		wrapper.addView(statsSendButton);
		wrapper.addView(createSeparator());



		Button createStats = new Button(context);

		createStats.setText("Generate 250 random test stats");

		createStats.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(View v) {
				CdLog.debug(TAG, "create stats pressed");
				StatsStore store = StatsStore.getInstance(context);
				Random random = new Random();
				int rand;
				for (int i = 0; i < 250; i++) {
					// nextInt(6) yields 0 to 5, so each test count is 5 to 10, stored as a string;
					// refreshLocalStats later parses these counts back into ints.
					rand = random.nextInt(6) + 5;
					// The loop index goes into each name, so one press inserts Event 0 through
					// Event 249, and repeated presses reuse the same names.
					StatsEvent event = new StatsEvent("Event " + String.valueOf(i), System.currentTimeMillis(), "xxx", String.valueOf(rand));
					store.insert(event);
				}

				Toast.makeText(context, "Created 250 stats", Toast.LENGTH_SHORT).show();
			}
		});

		wrapper.addView(createStats);

		wrapper.addView(createSeparator());

		statsSendSizeText = new TextView(context);
		statsSendSizeText.setText("Stats send size:");
		statsSendSizeText.setTextColor(Color.BLACK);

		wrapper.addView(statsSendSizeText);

		lastStatsSentText = new TextView(context);
		lastStatsSentText.setTextColor(Color.BLACK);
		final Calendar cal = Calendar.getInstance();
		// A missing last_stats_dispatch preference falls back to 0, which the Calendar shows as
		// the epoch moment in the device's time zone.
		cal.setTimeInMillis(PreferenceManager.getDefaultSharedPreferences(context).getLong("last_stats_dispatch", 0));
		// Fields are joined without zero padding, and Calendar.MONTH is zero-based, hence the plus
		// one below: 9:05:03 on the 4th of July renders as 9:5:3, 4/7.
		String hour = cal.get(Calendar.HOUR_OF_DAY) + ":";
		hour += cal.get(Calendar.MINUTE) + ":";
		hour += cal.get(Calendar.SECOND) + ", ";
		hour += cal.get(Calendar.DAY_OF_MONTH) + "/";
		hour += (cal.get(Calendar.MONTH) + 1);
		lastStatsSentText.setText("Last stats sent at: " + hour);
		wrapper.addView(lastStatsSentText);

		final TextView whatSendLastTime = new TextView(context);
		whatSendLastTime.setTextColor(Color.BLACK);
		// Shows nothing after the label when last_work_manager_activator was never written.
		whatSendLastTime.setText("Last stats sent from: " + PreferenceManager.getDefaultSharedPreferences(context).getString("last_work_manager_activator", ""));
		wrapper.addView(whatSendLastTime);

		// This call waits on the work status futures while the view is still being built.
		wrapper.addView(createWorkManagerStatusView());

		availableMemoryText = new TextView(context);
		availableMemoryText.setTextColor(Color.BLACK);
		availableMemoryText.setText("Available memory size:");
		wrapper.addView(availableMemoryText);

		wrapper.addView(createSeparator());

		LinearLayout dispatchStatsLl = new LinearLayout(getContext());
		dispatchStatsLl.setOrientation(LinearLayout.HORIZONTAL);
		CheckBox dispatchStatsCheckBox = new CheckBox(getContext());
		// The checked state is restored before the listener is attached, so showing the saved flag
		// does not trigger a reschedule.
		dispatchStatsCheckBox.setChecked(clientConfig.isFrequentStatsDispatch());
		dispatchStatsCheckBox.setTextColor(Color.BLACK);

		// setButtonTintList exists only from API 21, so older devices keep the default box color.
		// Both entries of the list are dark gray, so the tint does not change with state.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dispatchStatsCheckBox.setButtonTintList(new ColorStateList(new int[][]{
					new int[]{0},
					new int[]{1}
			}, new int[]{
					Color.DKGRAY,
					Color.DKGRAY
			}));
		}
		dispatchStatsCheckBox.setText("Dispatch every 15 min");
		dispatchStatsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is stored before the timer reset and the reschedule, and all three run
				// on every toggle in either direction.
				clientConfig.setFrequentStatsDispatch(isChecked);
				AnalyticsHelper.resetDispatchTimer();

				AnalyticsTracker.rescheduleDispatch(context);
			}
		});

		dispatchStatsLl.addView(dispatchStatsCheckBox);

		wrapper.addView(dispatchStatsLl);


		localStatsText = new TextView(context);
		wrapper.addView(localStatsText);

		wrapper.addView(createSeparator());


		LinearLayout haltStatsLl = new LinearLayout(getContext());
		haltStatsLl.setOrientation(LinearLayout.HORIZONTAL);
		CheckBox haltStatsCheckBox = new CheckBox(getContext());
		// As above, the saved halt flag is restored before the listener exists; toggling only
		// writes the flag and schedules nothing.
		haltStatsCheckBox.setChecked(clientConfig.isStatsHalted());
		haltStatsCheckBox.setTextColor(Color.BLACK);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			haltStatsCheckBox.setButtonTintList(new ColorStateList(new int[][]{
					new int[]{0},
					new int[]{1}
			}, new int[]{
					Color.DKGRAY,
					Color.DKGRAY
			}));
		}
		haltStatsCheckBox.setText("Halt stats");
		haltStatsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				clientConfig.setStatsHalted(isChecked);
			}
		});

		haltStatsLl.addView(haltStatsCheckBox);

		wrapper.addView(haltStatsLl);

		wrapper.addView(createSeparator());

		eventsListedText = new TextView(context);
		eventsListedText.setText("All events listed: \n");
		eventsListedText.setTextColor(Color.BLACK);
		wrapper.addView(eventsListedText);


		// The wrapper goes inside the shared debug container, and the container is what the
		// fragment returns.
		ViewGroup returnView = DebugDialogHelper.createContainer(context);
		returnView.addView(wrapper);
		return returnView;
	}

	/**
	 * Builds the status line by blocking on two ListenableFuture results looked up under the tags
	 * stats_constraints and stats_verifier, using only the first entry of each list. Any exception
	 * is printed and ends further lookups, so the text may hold only the constrained part or
	 * nothing after the label. If both lists are null or empty, the line reads just the label.
	 */
	private View createWorkManagerStatusView() {
		String status = "";
		workManagerStatusText = new TextView(context);
		workManagerStatusText.setTextColor(Color.BLACK);

		final ListenableFuture<List<n>> workStatusesConstraints = o.a()
				.b("stats_constraints");
		final ListenableFuture<List<n>> workStatusesVerifier = o.a()
				.b("stats_verifier");
		try {
			List<n> workStatusConstraints = workStatusesConstraints.get();
			if (workStatusConstraints != null && workStatusConstraints.size() > 0) {
				status = "Constrained: " + workStatusConstraints.get(0).a().toString();
			}

			List<n> workStatusVerifier = workStatusesVerifier.get();
			if (workStatusVerifier != null && workStatusVerifier.size() > 0) {
				status = status + " Verifier: " + workStatusVerifier.get(0).a().toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		workManagerStatusText.setText("WorkManager status: " + status);

		return workManagerStatusText;
	}

	@Override
	public void updatePage() {

	}

	/**
	 * The page name stored in the arguments matches the one getPageName returns.
	 */
	public static StatsFragment newInstance() {
		Bundle args = new Bundle();
		args.putString("PAGE_NAME_KEY", "Stats");
		StatsFragment myFragment = new StatsFragment();
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public String getPageName() {
		return "Stats";
	}

	/**
	 * Needs eventsListedText and localStatsText from onCreateView. With an empty store, the list
	 * keeps its heading and the total shows 0. Otherwise the heading is cleared and lines are
	 * appended. The pre-increment test lets records 1 to 99 through and breaks on the 100th, so at
	 * most 99 entries are shown and summed. Each count must be a numeric string, or
	 * Integer.parseInt throws.
	 */
	public final void refreshLocalStats() {
		int localStatsCurrent = 0;
		int eventsListed = 0;
		eventsListedText.setText("All events listed: \n");
		eventsListedText.setTextColor(Color.BLACK);
		final List<StatsRecord> allEvents = StatsStore.getInstance(context).getAll();
		if (!allEvents.isEmpty()) {
			eventsListedText.setText("");
			for (StatsRecord item : allEvents) {
				if (++eventsListed < 100) {

					eventsListedText.append("\n " + item.getName() + " " + item.getCount());
					localStatsCurrent = localStatsCurrent + Integer.parseInt(item.getCount());

				} else {
					break;
				}
			}
		}

		// The total covers only the listed records: after 250 generated events, only the first 99
		// returned by getAll are summed.
		localStatsText.setText("Current local stats: " + String.valueOf(localStatsCurrent));
	}

	/**
	 * Returns -1, since onCreateView builds every view in code.
	 */
	@Override
	protected int getLayoutId() {
		return -1;
	}


}

package com.jalralin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.jalralin.internal.InsightSettings;

import java.util.concurrent.TimeUnit;

/**
 * Implementation of a background job used by SDK. This Worker restarts itself with specific periodicity
 */
public class InsightWorker extends Worker {

	private static final boolean DEBUG = false;
	private static final String TAG = "InsightWorker";
	/**
	 * Same text as TAG, so the unique work name and the request tag are identical.
	 */
	public static final String UNIQUE_WORK_NAME = "InsightWorker";

	/**
	 * .Constructor for SDK worker
	 *
	 * @param context Application context
	 * @param workerParams Work parameters
	 */
	public InsightWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {

		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {

		// Each run builds a new request for this same class, tagged TAG and delayed by
		// InsightSettings.WORKER_DELAY milliseconds. The request is passed with UNIQUE_WORK_NAME
		// and REPLACE, and that is how the worker restarts itself.
		WorkManager.getInstance(
				getApplicationContext()
		).enqueueUniqueWork(
				UNIQUE_WORK_NAME,
				ExistingWorkPolicy.REPLACE,
				new OneTimeWorkRequest
						.Builder(
								InsightWorker.class
						).addTag(TAG)
						.setInitialDelay(
								InsightSettings.WORKER_DELAY,
								TimeUnit.MILLISECONDS
						).build()
		);

		return Result.success();
	}
}

/*
 * Applies per-app defaults to stored mediation data and decides when to refresh it.
 * getMediationData reads the stored data and puts in the default provider when the stored one is
 * out of range, and the default keywords when none are stored. The getNewMediationData overloads
 * check how long ago the last update was. When it is too long and the network is up, they start
 * MediationUpdateService with the app keyword.
 */
package com.zenrelix.lib.ads;

import android.content.Context;
import android.text.TextUtils;

import com.zenrelix.lib.util.NetworkUtils;

public class MediationWrapper {
    public final String appKeyword;
    public int publisherCount;
    public int defaultPublisher;
    public String defaultKeywords;
    private static final long HOURS_BETWEEN_UPDATES = 8L;

    /**
     * Field defaults are set first and then overridden. publisherCount is always taken as given,
     * defaultPublisher only when it is 0 or more, and defaultKeywords only when it is not empty.
     */
    public MediationWrapper(String appKeyword, int publisherCount, int defaultPublisher, String defaultKeywords) {
        this.publisherCount = 1;
        this.defaultPublisher = 0;
        this.defaultKeywords = "Android application";
        this.appKeyword = appKeyword;
        this.publisherCount = publisherCount;
        if (defaultPublisher >= 0) {
            this.defaultPublisher = defaultPublisher;
        }
        if (!TextUtils.isEmpty(defaultKeywords)) {
            this.defaultKeywords = defaultKeywords;
        }
    }

    private boolean newDataRequred(Context context, long intervalHours) {
        long lastUpdateMills = MediationSettingsHolder.getKeywordsDate(context);
        // A date of 0 or less, meaning never updated, always asks for new data.
        if (lastUpdateMills <= 0L) return true;

        long currentMills = System.currentTimeMillis();
        // Whole hours, rounded down. With an 8-hour interval, 7 h 59 min ago gives 7, so no
        // update; exactly 8 h gives 8, so an update is due. A stored time in the future gives a
        // negative duration, which also means no update.
        long durationInHours = (currentMills - lastUpdateMills) / (60 * 60 * 1000);
        if (intervalHours > durationInHours) {
            return false;
        }

        return true;
    }

    public MediationData getMediationData(Context context) {
        MediationData mediationData = MediationSettingsHolder.getMediationData(context);

        if (mediationData.provider < 0) {
            mediationData.provider = defaultPublisher;
        }

        // Together with the check above, this keeps provider within 0 to publisherCount - 1. For
        // example, with 3 publishers, a stored 5 becomes defaultPublisher.
        if (mediationData.provider >= publisherCount) {
            mediationData.provider = defaultPublisher;
        }

        if (TextUtils.isEmpty(mediationData.keywords)) {
            mediationData.keywords = defaultKeywords;
        }

        return mediationData;
    }

    public void getNewMediationData(Context context) {

        // Uses the fixed 8-hour interval. The overload below takes the interval from the caller.
        boolean updateNeeded = newDataRequred(context, HOURS_BETWEEN_UPDATES);

        if (updateNeeded) {
            if (NetworkUtils.isNetworkOK(context)) {
                MediationUpdateService.runThisService(context, appKeyword);
            }
        }
    }

    public void getNewMediationData(Context context, long intervalHours) {

        boolean updateNeeded = newDataRequred(context, intervalHours);

        if (updateNeeded) {
            if (NetworkUtils.isNetworkOK(context)) {
                MediationUpdateService.runThisService(context, appKeyword);
            }
        }
    }
}

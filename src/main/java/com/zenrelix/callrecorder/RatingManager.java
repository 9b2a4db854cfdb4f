package com.zenrelix.callrecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import lib.common.util.prefs.PrefsUtil;

/**
 * The rate-app prompt, kept in the Consts.APP_RATER_PREF preferences. Every playback that
 * reaches showRatingDialog counts one launch. The prompt is due from LAUNCHES_UNTIL_PROMPT
 * launches on (the player asks only within the first day after install), unless the user rated
 * or chose "no thanks".
 */
public class RatingManager {

    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    private static RatingManager instance = null;

    public static synchronized RatingManager getInstance() {
        if (instance == null) {
            instance = new RatingManager();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Consts.APP_RATER_PREF, Context.MODE_PRIVATE);
    }

    public boolean shouldShowRating(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(Consts.DONT_SHOW_AGAIN, false)) {
            return false;
        }
        return prefs.getLong(Consts.LAUNCH_COUNT, 0) >= LAUNCHES_UNTIL_PROMPT;
    }

    public void showRatingDialog(final Activity activity) {
        try {
            final SharedPreferences prefs = prefs(activity);
            if (prefs.getBoolean(Consts.DONT_SHOW_AGAIN, false)) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(Consts.LAUNCH_COUNT, prefs.getLong(Consts.LAUNCH_COUNT, 0) + 1);
            PrefsUtil.apply(editor);

            if (!shouldShowRating(activity) || activity.isFinishing()) {
                return;
            }

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.rate_title)
                    .setMessage(R.string.rate_message)
                    .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setDontShowAgain(activity);
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.MARKET_LINK)));
                            } catch (Exception e) {
                                Log.e("RatingManager", "no store app", e);
                            }
                        }
                    })
                    .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Asked again after as many launches as the first time.
                            SharedPreferences.Editor e = prefs.edit();
                            e.putLong(Consts.LAUNCH_COUNT, 0);
                            PrefsUtil.apply(e);
                        }
                    })
                    .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setDontShowAgain(activity);
                        }
                    })
                    .show();
        } catch (Exception e) {
            Log.e("RatingManager", "rating dialog failed", e);
        }
    }

    private void setDontShowAgain(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putBoolean(Consts.DONT_SHOW_AGAIN, true);
        PrefsUtil.apply(editor);
    }
}

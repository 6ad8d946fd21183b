package com.ryanharter.hashnote.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ryanharter.hashnote.R;

public class AppRater {

    public static final String PREFS_NAME = "apprater";
    public static final String PREF_DONT_SHOW_AGAIN = "dontshowagain";
    public static final String PREF_LAUNCH_COUNT = "launch_count";
    public static final String PREF_FIRST_LAUNCH = "date_firstlaunch";

    public static final int DAYS_UNTIL_PROMPT = 3;
    public static final int LAUNCHES_UNTIL_PROMPT = 7;

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Counts this launch and remembers the first one. Once both the launch count and the days
     * since the first launch are reached, the rating dialog shows on every launch until the user
     * rates or declines. After that nothing is counted any more.
     */
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        editor.putLong(PREF_LAUNCH_COUNT, launchCount);

        long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_FIRST_LAUNCH, firstLaunch);
        }
        editor.commit();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_MILLIS) {
            showRateDialog(context, prefs.edit());
        }
    }

    /**
     * Rate now opens the store page and, like No thanks, stops all later prompts. Later only
     * dismisses, so the dialog comes back on a later launch.
     */
    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        String appName = context.getString(R.string.app_name);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.rate_title, appName))
                .setMessage(context.getString(R.string.rate_message, appName))
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
                        editor.commit();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.rate_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
                        editor.commit();
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }
}

/*
 * Asks the user once whether to allow analytics and keeps the answer in the default shared
 * preferences. app_launched checks the asked flag and shows the dialog only while that flag is
 * unset. Each dialog button sets the asked flag and writes the enabled flag as true or false.
 * isAnalyticsEnabled reads the enabled flag with a default of true, so analytics count as on until
 * the user declines.
 */
package com.ryanharter.hashnote.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ryanharter.hashnote.R;

public class AnalyticsUtils {

    /**
     * Only the dialog buttons set this to true; while it is false or absent, every call to
     * app_launched shows the dialog again.
     */
    public static final String PREF_ASKED = "analytics_hasbeenasked";
    public static final String PREF_ENABLED = "analytics_enabled";

    public static void app_launched(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean(PREF_ASKED, false)) {
            showOptOutDialog(context, prefs.edit());
        }
    }

    /**
     * With a null editor the dialog still appears, but neither button writes the flags, so the
     * user is asked again on the next launch.
     */
    public static void showOptOutDialog(Context context, final SharedPreferences.Editor editor) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_analytics)
                .setTitle(R.string.analytics_optout_title)
                .setMessage(R.string.analytics_optout_message)
                .setPositiveButton(R.string.analytics_optout_allow,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (editor != null) {
                                    editor.putBoolean(PREF_ASKED, true);
                                    editor.putBoolean(PREF_ENABLED, true);
                                    // commit writes both values together and synchronously, before
                                    // the dialog is dismissed.
                                    editor.commit();
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.analytics_optout_decline,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (editor != null) {
                                    editor.putBoolean(PREF_ASKED, true);
                                    editor.putBoolean(PREF_ENABLED, false);
                                    editor.commit();
                                }
                                dialog.dismiss();
                            }
                        })
                .create();
        dialog.show();
    }

    public static boolean isAnalyticsEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is true, so before any answer, or after a dialog shown with a null editor,
        // analytics report as enabled.
        return prefs.getBoolean(PREF_ENABLED, true);
    }
}

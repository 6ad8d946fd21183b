/*
 * Calls AppRater.app_launched on a real activity and checks when the rating dialog appears. Time
 * passing is simulated by editing the first-launch time stored under AppRater.PREFS_NAME. Because
 * launch() clears recorded dialogs before each batch, a null result means that batch showed no
 * dialog.
 */
package com.ryanharter.hashnote.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    private static AlertDialog launch(Activity activity, int times) {
        ShadowAlertDialog.reset();
        for (int i = 0; i < times; i++) {
            AppRater.app_launched(activity);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the button's handler and any preference write finish before the next launch.
        TestSupport.idle();
    }

    /** The rating dialog needs seven launches and three days; Later asks again, No thanks never. */
    @Test
    public void asksAfterSevenLaunchesAndThreeDaysUntilNoThanks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Seven launches on the same day are not enough, because the three days have not passed.
        assertNull(launch(activity, 7));

        // Clearing the preferences restarts the launch count, and the single launch after it
        // begins a fresh one.
        activity.getSharedPreferences(AppRater.PREFS_NAME, 0).edit().clear().commit();
        launch(activity, 1);
        // three days pass
        SharedPreferences prefs = activity.getSharedPreferences(AppRater.PREFS_NAME, 0);
        // Moving the stored first-launch time back by three days meets the elapsed-time condition
        // without waiting.
        prefs.edit().putLong(AppRater.PREF_FIRST_LAUNCH, prefs.getLong(AppRater.PREF_FIRST_LAUNCH, 0) - Duration.ofDays(3).toMillis()).commit();
        // That earlier launch plus these five makes six, one short; the next launch is the seventh
        // and shows the dialog.
        assertNull(launch(activity, 5));
        AlertDialog dialog = launch(activity, 1);
        assertEquals(activity.getString(R.string.rate_title), shadowOf(dialog).getTitle());
        press(dialog, DialogInterface.BUTTON_NEUTRAL);

        // After Later, the very next launch asks again; pressing the negative button there sets
        // the don't-show flag, and no further launch shows a dialog.
        press(launch(activity, 1), DialogInterface.BUTTON_NEGATIVE);
        assertNull(launch(activity, 1));
        assertTrue(prefs.getBoolean(AppRater.PREF_DONT_SHOW_AGAIN, false));
    }
}

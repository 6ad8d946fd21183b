/*
 * Robolectric tests that tap the settings screen's preference rows as a user would, then check the
 * effects outside the screen: the share intent from export, the notes stored by import, the
 * ad-removal checkbox and MainActivity's banner, and the sync account flow. Most tests call
 * start() first, which builds the activity, idles, and then captures the default
 * SharedPreferences. The pref and click helpers look preferences up in the fragment at
 * android.R.id.content, so activity must already be set. tearDown clears the owned in-app items so
 * that one test's purchases can't leak into the next.
 */
package com.ryanharter.hashnote.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.github.rharter.inappbillingutils.IabHelper;
import com.google.ads.AdView;
import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.TestSupport;
import com.ryanharter.hashnote.model.Note;
import com.ryanharter.hashnote.provider.NoteContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.runAsyncTasksInline();
    }

    @After
    public void tearDown() {
        // IabHelper keeps its owned-SKU set in a static field, so without this clear an item owned
        // in one test would still appear in later tests' inventory queries.
        IabHelper.resetForTest();
    }

    private void start() {
        // setup() drives the activity through create, start and resume and makes it visible; idle
        // then lets callbacks posted to the main looper run before any assertion.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestSupport.idle();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private PreferenceFragment fragment() {
        // The fragment sits in android.R.id.content, the activity's own content container; this
        // returns null until a fragment has been added there.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(String key) {
        return fragment().findPreference(key);
    }

    /** Taps the preference's row in the settings list, as a user does. */
    private void click(String key) {
        // The click goes through the ListView's item click rather than calling the Preference
        // directly, so it takes the same route as a tap on the row.
        ListView list = fragment().getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity against the Preference that findPreference returns; if
            // no row holds it, nothing is clicked, but idle still runs.
            if (adapter.getItem(i) == pref(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        // Idling after the click makes any dialog, toast or started intent it causes visible to
        // the caller's assertions.
        TestSupport.idle();
    }

    private int noteCount() {
        // Only rows with note_deleted=0 are counted, so notes saved by saveNote with deleted set
        // to true never add to the total.
        Cursor c = activity.getContentResolver().query(NoteContract.Notes.CONTENT_URI, null, "note_deleted=0", null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private void saveNote(String content, boolean deleted) {
        Note n = new Note();
        n.setContent(content);
        n.setDeleted(deleted);
        // The note is saved through the activity's context, so start() must run before this is
        // called.
        n.save(activity);
    }

    /** Whether MainActivity's grid shows the ad banner. */
    private static boolean mainHasBanner() {
        // A fresh MainActivity is built on each call, so the result reflects the ads setting as it
        // is stored at that moment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return hasBanner(main);
    }

    private static boolean hasBanner(MainActivity main) {
        ViewGroup content = main.findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Only direct children of R.id.content are checked; an AdView nested any deeper would
            // not count.
            if (content.getChildAt(i) instanceof AdView) return true;
        }
        return false;
    }

    @Test
    public void exportSharesLiveNotesOnePerLine() {
        start();
        saveNote("first #a", false);
        saveNote("gone", true);
        saveNote("second @b", false);

        // Three notes are saved and the middle one is deleted, so the shared text holds only the
        // two live notes, in the order they were saved, each followed by a newline.
        click("pref_export");

        // Export starts a chooser, and the intent that carries the text is wrapped in the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("first #a\nsecond @b\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void importStoresEachNonEmptyLine() {
        start();
        click("pref_import");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("one #a\n\ntwo @b");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(2, noteCount());
        assertEquals(activity.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());

        // The toast reset lets the null check below see only toasts from the second import.
        ShadowToast.reset();
        click("pref_import");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The new dialog's text is never set, so this import adds no notes and shows no success
        // toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(2, noteCount());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void removeAdsUnpaidFailsPurchaseAndStaysUnchecked() {
        // Only create() runs here, so the checkbox is checked before start and resume: it is
        // disabled and shows the updating-purchases summary until the billing answers arrive.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).create();
        activity = controller.get();
        CheckBoxPreference ads = (CheckBoxPreference) pref("ads_disabled");
        assertFalse(ads.isEnabled());
        assertEquals(activity.getString(R.string.updating_purchases), ads.getSummary());

        // After resume and idle, the setup and inventory callbacks posted on the main looper have
        // run, and the checkbox is enabled.
        controller.start().resume().visible();
        TestSupport.idle();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(ads.isEnabled());
        // With nothing owned, the purchase flow reports billing unavailable at once, so the box
        // stays unchecked. The default of true in getBoolean makes the check fail unless false was
        // actually stored.
        click("ads_disabled");
        assertFalse(ads.isChecked());
        assertFalse(prefs.getBoolean("ads_disabled", true));
        assertTrue(mainHasBanner());
    }

    @Test
    public void removeAdsOwnedChecksBoxAndHidesBanner() {
        // disable_ads is marked owned before any activity is built, so every inventory query in
        // this test sees it.
        IabHelper.addOwnedForTest("disable_ads");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        assertTrue(hasBanner(main.get()));
        // MainActivity showed the banner on this first launch even with the item owned. It is
        // paused and stopped, not destroyed, so it can be restarted later.
        main.pause().stop();
        start();
        CheckBoxPreference ads = (CheckBoxPreference) pref("ads_disabled");
        assertTrue(ads.isChecked());
        // An owned item can be unchecked and checked again without a purchase flow, and each click
        // writes the preference.
        click("ads_disabled");
        assertFalse(ads.isChecked());
        assertFalse(prefs.getBoolean("ads_disabled", true));
        click("ads_disabled");
        assertTrue(ads.isChecked());
        assertTrue(prefs.getBoolean("ads_disabled", false));
        // The stopped MainActivity drops the banner when it is restarted now that the preference
        // is true, and a freshly built one shows none either.
        main.restart().start().resume();
        TestSupport.idle();
        assertFalse(hasBanner(main.get()));
        assertFalse(mainHasBanner());
    }

    @Test
    public void enableSyncPicksAccountRegistersAndSyncs() {
        Account account = new Account("me@example.com", "com.google");
        start();
        // The account is added only after start(), but before the picker is opened.
        shadowOf(AccountManager.get(activity)).addAccount(account);
        Preference sync = pref("sync_enabled");

        click("sync_enabled");
        // Enabling sync starts the account picker for a result instead of choosing an account
        // directly.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(picker.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        TestSupport.idle();
        assertEquals(account.name, prefs.getString("selected_account_preference", null));
        assertEquals(activity.getString(R.string.sync_using, account.name), sync.getSummary());
        // Picking an account also starts the push registration service, requests exactly one sync
        // and turns automatic sync on for the notes authority.
        Intent push = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", push.getAction());
        assertEquals("com.ryanharter.hashnote.GCMIntentService", push.getComponent().getClassName());
        assertEquals(1, ShadowContentResolver.getStatus(account, NoteContract.CONTENT_AUTHORITY).syncRequests);
        assertTrue(ContentResolver.getSyncAutomatically(account, NoteContract.CONTENT_AUTHORITY));

        // Unchecking removes the stored account and puts back the default summary.
        click("sync_enabled");
        assertFalse(prefs.contains("selected_account_preference"));
        assertEquals(activity.getString(R.string.pref_summary_sync), sync.getSummary());

        // Enabling again opens the picker again; one that returns nothing stores nothing and
        // turns sync back off.
        click("sync_enabled");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        TestSupport.idle();
        assertFalse(prefs.contains("selected_account_preference"));
        // The box and its stored value are both false; the default of true in getBoolean would
        // expose a missing write.
        assertFalse(((CheckBoxPreference) sync).isChecked());
        assertFalse(prefs.getBoolean("sync_enabled", true));
    }
}

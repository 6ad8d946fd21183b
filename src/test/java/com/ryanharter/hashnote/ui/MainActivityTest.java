/*
 * Exercises the main screen: a grid of notes read from the provider, a filter drawer of hashtags
 * and mentions, search, sync and new-note menu items, and swipe-to-delete with undo. Static
 * helpers read the grid and drawer back as strings, tap rows, run menu items, send touch gestures
 * and query the provider directly. The note editor is driven through EditNoteActivityTest's
 * helpers so edits made there can be checked in the grid. First launch adds five sample notes,
 * which several assertions count on.
 */
package com.ryanharter.hashnote.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoView;
import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.TestSupport;
import com.ryanharter.hashnote.Theme;
import com.ryanharter.hashnote.provider.NoteContract;
import com.ryanharter.hashnote.util.AnalyticsUtils;
import com.ryanharter.hashnote.util.AppRater;
import com.ryanharter.hashnote.widget.StyledAutoCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String LUNCH = "Lunch with @anna #work";
    private static final String MEETING = "Team meeting notes: agenda from @alex #work";

    @Before
    public void setUp() {
        TestSupport.runAsyncTasksInline();
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    static GridView grid(MainActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** The notes in the grid, in its order. */
    static List<String> notes(MainActivity activity) {
        ListAdapter adapter = grid(activity).getAdapter();
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Column 1 of each row's cursor holds the note text these tests compare against.
            notes.add(((Cursor) adapter.getItem(i)).getString(1));
        }
        return notes;
    }

    static ListView drawer(MainActivity activity) {
        // The filter fragment's root view is itself the drawer list.
        return (ListView) activity.getFragmentManager().findFragmentById(R.id.fragment_filter).getView();
    }

    static TextView drawerRow(MainActivity activity, int position) {
        ListView drawer = drawer(activity);
        // A fresh row is built for the position, with no recycled view, and its text view holds
        // the shown name.
        return drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.text);
    }

    static List<String> drawerNames(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < drawer(activity).getAdapter().getCount(); i++) {
            names.add(drawerRow(activity, i).getText().toString());
        }
        return names;
    }

    /** Taps the drawer row with this name, which toggles its check. */
    static void tapDrawer(MainActivity activity, String name) {
        ListView drawer = drawer(activity);
        // The name must be in the drawer; its index is the position the click is sent for, with
        // the adapter's own id for that row.
        int position = drawerNames(activity).indexOf(name);
        drawer.performItemClick(drawerRow(activity, position), position, drawer.getAdapter().getItemId(position));
        TestSupport.idle();
    }

    static Menu menu(MainActivity activity) {
        return shadowOf(activity).getOptionsMenu();
    }

    static void select(MainActivity activity, int itemId) {
        menu(activity).performIdentifierAction(itemId, 0);
        TestSupport.idle();
    }

    static List<String> query(Uri uri, String column, String selection, String... args) {
        // Returns one column of every matching row; args fill the selection's ? placeholders in
        // order.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{column}, selection, args, null);
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    @Test
    public void startShowsSampleNotesAndDrawer() {
        // A note with timestamps of 1000 ms, older than anything the first launch adds, so it
        // should sort last.
        ContentValues old = new ContentValues();
        old.put("note_content", "Old note");
        old.put("note_created_at", 1000L);
        old.put("note_updated_at", 1000L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(NoteContract.Notes.CONTENT_URI, old);
        // Read before start so the later checks compare against it instead of an absolute count.
        int tracked = EasyTracker.getInstance().getActiveActivityCount();

        MainActivity activity = start();
        List<String> notes = notes(activity);
        // Five sample notes plus the old one; the old one, with the earliest timestamps, is at
        // index 5.
        assertEquals(6, notes.size());
        assertTrue(notes.contains("Buy milk, eggs and bread #shopping"));
        assertEquals("Old note", notes.get(5));
        // Section headers come before their entries, each section sorted; index 5 is #work, whose
        // row colour is checked next.
        assertEquals(Arrays.asList("Hashtags", "#family", "#remember", "#shopping", "#tips", "#work",
                "Mentions", "@alex", "@mom"), drawerNames(activity));
        assertEquals(Theme.lightColorForString("#work"), drawerRow(activity, 5).getCurrentTextColor());
        // The default passed is true, so reading false proves a false value was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("disable_ads_purchased", true));
        assertTrue(((ViewGroup) activity.findViewById(R.id.content)).getChildAt(1) instanceof AdView);
        assertEquals(tracked + 1, EasyTracker.getInstance().getActiveActivityCount());

        // First launch asks about analytics; declining turns analytics off.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.analytics_optout_title), shadowOf(question).getTitle());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(AnalyticsUtils.isAnalyticsEnabled(activity));

        ShadowAlertDialog.reset();
        // Second launch: no new samples, no analytics question, the tracker count still one above
        // where it started, and the rate prompt's launch counter at 2.
        MainActivity again = start();
        assertEquals(6, notes(again).size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(tracked + 1, EasyTracker.getInstance().getActiveActivityCount());
        assertEquals(2, again.getSharedPreferences(AppRater.PREFS_NAME, 0).getLong(AppRater.PREF_LAUNCH_COUNT, 0));
    }

    /** An install from before sample versioning counts as having sample set 1. */
    @Test
    public void installFromBeforeSampleVersionsGetsNoSamples() {
        // The 'Hashnote' preferences with first_run false mark an install that ran before sample
        // versions existed.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Hashnote", 0);
        prefs.edit().putBoolean("first_run", false).commit();

        MainActivity activity = start();
        assertEquals(0, notes(activity).size());
        // Migration records sample set 1 and removes the old flag, so no samples are added for
        // this install.
        assertEquals(1, prefs.getInt("sample_version", 0));
        assertFalse(prefs.contains("first_run"));
    }

    @Test
    public void newNoteIsStoredAndStartsWithTheFilterTags() {
        MainActivity main = start();
        select(main, R.id.new_note);
        // The started intent goes through open, which also checks that the manifest sends it to
        // the editor.
        EditNoteActivity editor = EditNoteActivityTest.open(shadowOf(main).getNextStartedActivity());
        EditNoteActivityTest.type(EditNoteActivityTest.text(editor), LUNCH);
        EditNoteActivityTest.press(editor, R.id.actionbar_done);

        assertTrue(editor.isFinishing());
        // The new note is first in the grid and its tags appear in the drawer.
        assertEquals(LUNCH, notes(main).get(0));
        assertTrue(drawerNames(main).containsAll(Arrays.asList("#work", "@anna")));

        // With #work checked, a new note starts with that tag already in its text.
        tapDrawer(main, "#work");
        select(main, R.id.new_note);
        editor = EditNoteActivityTest.open(shadowOf(main).getNextStartedActivity());
        assertEquals("#work", EditNoteActivityTest.text(editor).getText().toString().trim());
    }

    @Test
    public void tappedNoteIsEditedAndItsOldTagGoes() {
        MainActivity main = start();
        GridView grid = grid(main);
        // Index of the sample meeting note in the grid, and the row id used below to query its
        // content and tags.
        int position = notes(main).indexOf(MEETING);
        long id = grid.getAdapter().getItemId(position);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, id);
        EditNoteActivity editor = EditNoteActivityTest.open(shadowOf(main).getNextStartedActivity());
        StyledAutoCompleteTextView text = EditNoteActivityTest.text(editor);
        assertEquals(MEETING, text.getText().toString());
        // Replaces the last five characters, the trailing '#work', with '#home'.
        text.getText().replace(text.length() - 5, text.length(), "#home");
        EditNoteActivityTest.press(editor, R.id.actionbar_done);

        String edited = MEETING.replace("#work", "#home");
        assertEquals(Collections.singletonList(edited), query(NoteContract.Notes.buildNoteUri(id), "note_content", null));
        assertEquals(Collections.singletonList("#home"), query(NoteContract.Notes.buildHashtagUri(id), "hashtag_name", null));
        // The meeting note held the only #work tag here, so after the edit the tag's row is gone
        // from the provider and, below, from the drawer.
        assertTrue(query(NoteContract.Hashtags.CONTENT_URI, "_id", "hashtag_name=?", "#work").isEmpty());
        // The edited note moves to the front of the grid.
        assertEquals(edited, notes(main).get(0));
        assertFalse(drawerNames(main).contains("#work"));
    }

    /** Swipes the grid's child at this index to the right, as a finger does, and lets the animation end. */
    static void swipe(GridView grid, int child) {
        View row = grid.getChildAt(child);
        // Starts 5 px inside the row's left edge, at its vertical middle.
        float x = row.getLeft() + 5;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each a tenth of the row's width further right; the UP at 110 ms
        // ends one full width to the right.
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * row.getWidth() / 10f, y, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + row.getWidth(), y, 0));
        animate();
    }

    static void animate() {
        // Advances the main looper by one second of clock time so animations and posted steps
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.idle();
    }

    @Test
    public void swipedNoteIsDeletedUnlessUndone() {
        MainActivity main = start();
        ContentValues old = new ContentValues();
        // Every note gets updated_at 1000, so a later value shows the delete moved the timestamp
        // forward.
        old.put("note_updated_at", 1000L);
        main.getContentResolver().update(NoteContract.Notes.CONTENT_URI, old, null, null);
        animate();
        GridView grid = grid(main);
        String first = notes(main).get(0);
        long id = grid.getAdapter().getItemId(0);

        swipe(grid, 0);
        ContextualUndoView row = (ContextualUndoView) grid.getChildAt(0);
        // After one swipe the row shows its undo view in place of the note.
        assertFalse(row.isContentDisplayed());
        row.findViewById(R.id.row_undo_button).performClick();
        animate();
        assertTrue(row.isContentDisplayed());

        // The second swipe's touch commits the pending delete of the first row and leaves the
        // second pending: five notes become four.
        swipe(grid, 0);
        swipe(grid, 1);
        assertEquals(4, notes(main).size());
        assertFalse(notes(main).contains(first));
        // The deleted note stays as a row flagged deleted and dirty with a newer timestamp, not
        // removed from the provider.
        assertEquals(Collections.singletonList("1"), query(NoteContract.Notes.CONTENT_URI, "note_deleted",
                "_id=? AND note_dirty=1 AND note_updated_at>1000", String.valueOf(id)));

        // Two deletions before the list has reloaded: touching the grid again deletes the row
        // still waiting for undo, and the next swipe deletes the row swiped before it.
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        List<String> shown = notes(main);
        swipe(grid, 0);
        swipe(grid, 1);
        swipe(grid, 2);
        // Trace: shown[0] and shown[2] end up deleted while shown[1] stays, and the grid shows
        // shown[1] and shown[3].
        assertEquals(Arrays.asList(shown.get(1), shown.get(3)), notes(main));
        List<String> deleted = query(NoteContract.Notes.CONTENT_URI, "note_content", "note_deleted=1");
        assertTrue(deleted.containsAll(Arrays.asList(shown.get(0), shown.get(2))));
        assertFalse(deleted.contains(shown.get(1)));
    }

    @Test
    public void drawerChecksNarrowTheGrid() {
        EditNoteActivityTest.store(LUNCH);
        MainActivity main = start();
        // Tapping the section header does not narrow the grid: five samples plus LUNCH remain.
        tapDrawer(main, "Hashtags");
        assertEquals(6, notes(main).size());
        tapDrawer(main, "#work");
        assertEquals(new HashSet<>(Arrays.asList(LUNCH, MEETING)), new HashSet<>(notes(main)));
        // Checks combine: #work and @anna together leave only notes carrying both.
        tapDrawer(main, "@anna");
        assertEquals(Collections.singletonList(LUNCH), notes(main));
        // Unchecking both restores the full grid.
        tapDrawer(main, "#work");
        tapDrawer(main, "@anna");
        assertEquals(6, notes(main).size());
    }

    @Test
    public void searchNarrowsTheGridUntilClosed() {
        EditNoteActivityTest.store(LUNCH);
        MainActivity main = start();
        MenuItem search = menu(main).findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("lunch", false);
        TestSupport.idle();
        assertEquals(Collections.singletonList(LUNCH), notes(main));

        // Closing search clears the filter.
        search.collapseActionView();
        TestSupport.idle();
        assertEquals(6, notes(main).size());
    }

    @Test
    public void syncItemShowsWithAnAccountAndRequestsASync() {
        MainActivity main = start();
        // Hidden while no account is chosen.
        assertFalse(menu(main).findItem(R.id.sync).isVisible());

        Account account = new Account("me@example.com", "com.google");
        shadowOf(AccountManager.get(main)).addAccount(account);
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("selected_account_preference", account.name).commit();
        // The menu is rebuilt after the preference changes so the item's visibility is worked out
        // again.
        main.invalidateOptionsMenu();
        TestSupport.idle();
        assertTrue(menu(main).findItem(R.id.sync).isVisible());

        select(main, R.id.sync);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "com.ryanharter.hashnote");
        assertEquals(1, status.syncRequests);
        // The request made from the menu is expedited.
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
    }
}

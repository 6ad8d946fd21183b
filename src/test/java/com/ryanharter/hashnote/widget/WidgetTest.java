/*
 * Acts as launcher and widget host for WidgetProvider. addWidget binds id 7 and broadcasts the
 * update, and the tests then read the resulting views, click their buttons and drive the service
 * that fills the list. The list's service intent is read by reflection from its mRemoteAdapter's
 * mIntent field. Async tasks run inline, so work started by the factory or provider finishes
 * within idle().
 */
package com.ryanharter.hashnote.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.TestSupport;
import com.ryanharter.hashnote.Theme;
import com.ryanharter.hashnote.provider.NoteContract;
import com.ryanharter.hashnote.ui.EditNoteActivity;
import com.ryanharter.hashnote.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Broadcasts and started activities all go through this application, so its shadow records
     * every intent the tests inspect.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.runAsyncTasksInline();
    }

    /** As the launcher: binds widget id 7 to the provider, sends it the update and returns its views. */
    private View addWidget() {
        ComponentName provider = new ComponentName(mApp, WidgetProvider.class);
        // The id is bound before the update is sent, so the manager has views for id 7 once the
        // provider has handled the broadcast.
        shadowOf(AppWidgetManager.getInstance(mApp)).bindAppWidgetId(7, provider);
        mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 7 }));
        TestSupport.idle();
        return shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(7);
    }

    private Intent clicked(View view) {
        view.performClick();
        // Takes the next activity started through the application off the shadow's queue; it is
        // null if the click started none.
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void updateBuildsWidgetWhoseButtonsOpenAppAndEditor() {
        View widget = addWidget();

        Intent service = ReflectionHelpers.getField(
                ReflectionHelpers.getField(widget.findViewById(R.id.list), "mRemoteAdapter"), "mIntent");
        // The adapter intent must name WidgetService and carry widget id 7. Without that extra,
        // the service returns no factory, as the second test shows.
        assertEquals(WidgetProvider.WidgetService.class.getName(), service.getComponent().getClassName());
        assertEquals(7, service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        assertEquals(MainActivity.class.getName(),
                clicked(widget.findViewById(R.id.logo_button)).getComponent().getClassName());
        Intent newNote = clicked(widget.findViewById(R.id.new_note_button));
        assertEquals(Intent.ACTION_EDIT, newNote.getAction());
        assertEquals(NoteContract.Notes.CONTENT_URI, newNote.getData());
        // Resolving with the MIME type derived from the notes URI shows that the package manager
        // sends this edit intent to EditNoteActivity.
        newNote.setDataAndType(newNote.getData(), newNote.resolveType(mApp));
        assertEquals(EditNoteActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(newNote, 0).activityInfo.name);
    }

    @Test
    public void serviceListsLiveNotesNewestFirstAndRowOpensNote() {
        // 27 notes, each newer than the last; the newest one is deleted.
        for (int i = 1; i <= 27; i++) {
            ContentValues values = new ContentValues();
            values.put("note_content", "note " + i + " #tag @who");
            values.put("note_created_at", i);
            values.put("note_updated_at", i);
            values.put("note_deleted", i == 27);
            mApp.getContentResolver().insert(NoteContract.Notes.CONTENT_URI, values);
        }
        ListView list = addWidget().findViewById(R.id.list);
        Intent service = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mRemoteAdapter"), "mIntent");
        WidgetProvider.WidgetService widgetService =
                Robolectric.buildService(WidgetProvider.WidgetService.class, service).create().get();
        // An intent without the widget id extra yields no factory.
        assertNull(widgetService.onGetViewFactory(new Intent(mApp, WidgetProvider.WidgetService.class)));

        RemoteViewsFactory factory = widgetService.onGetViewFactory(service);
        TestSupport.idle();
        // Twenty-six live notes give a count of 25, so the list shows at most 25 rows, newest
        // first, with note 26 at position 0.
        assertEquals(25, factory.getCount());

        // As the host's adapter does, the row is applied as a collection item inside the list.
        RemoteViews rv = factory.getViewAt(0);
        rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = rv.apply(mApp, list);
        Spanned text = (Spanned) ((TextView) row.findViewById(android.R.id.text1)).getText();
        assertEquals("note 26 #tag @who", text.toString());
        TextAppearanceSpan[] spans = text.getSpans(0, text.length(), TextAppearanceSpan.class);
        // There are two spans, one for #tag and one for @who. Each is colored by
        // Theme.colorForString of exactly the text it covers.
        assertEquals(2, spans.length);
        for (TextAppearanceSpan span : spans) {
            String tag = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            assertEquals(Theme.colorForString(tag), span.getTextColor().getDefaultColor());
        }

        // Tapped as a child of the list, so the list's template takes the row's fill-in intent.
        ReflectionHelpers.callInstanceMethod(ViewGroup.class, list, "addViewInLayout",
                ClassParameter.from(View.class, row), ClassParameter.from(int.class, 0),
                ClassParameter.from(ViewGroup.LayoutParams.class, new AbsListView.LayoutParams(-1, -2)));
        // Position 0 and id 0 match the row added at index 0, so the click reaches that row's
        // fill-in intent.
        list.performItemClick(row, 0, 0);
        Intent open = shadowOf(mApp).getNextStartedActivity();
        // The started intent opens the editor on note 26, which shows that the row points at that
        // note.
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, open).setup().get();
        TestSupport.idle();
        assertEquals("note 26 #tag @who", ((TextView) editor.findViewById(R.id.edit_text)).getText().toString());

        // A changed note reloads the list.
        ContentValues values = new ContentValues();
        values.put("note_content", "edited");
        // Id 26 is the note shown in row 0, so after idle the factory serves its new text there.
        mApp.getContentResolver().update(NoteContract.Notes.buildNoteUri(26), values, null, null);
        TestSupport.idle();
        TextView first = factory.getViewAt(0).apply(mApp, list).findViewById(android.R.id.text1);
        assertEquals("edited", first.getText().toString());
    }
}

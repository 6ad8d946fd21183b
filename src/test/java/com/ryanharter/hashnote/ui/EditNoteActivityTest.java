/*
 * Tests the note editor and provides static helpers that MainActivityTest reuses: open starts the
 * editor from an intent after checking the manifest routes it there, and text, type, press and
 * popupShown drive the edit field and action bar. The tests cover cancelling an edit, the hashtag
 * and mention buttons with their suggestions and token colours, and storing text shared from
 * another app.
 */
package com.ryanharter.hashnote.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.text.Editable;
import android.text.style.TextAppearanceSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.TestSupport;
import com.ryanharter.hashnote.Theme;
import com.ryanharter.hashnote.model.Hashtag;
import com.ryanharter.hashnote.model.Note;
import com.ryanharter.hashnote.provider.NoteContract;
import com.ryanharter.hashnote.widget.StyledAutoCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditNoteActivityTest {

    @Before
    public void setUp() {
        TestSupport.runAsyncTasksInline();
    }

    /** Starts the editor as the system would for this intent, after checking the manifest routes it here. */
    public static EditNoteActivity open(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        // resolveType gives the intent's MIME type, which for a content URI comes from the
        // provider; the copy carries it so resolveActivity matches the manifest's type filters,
        // while the editor is started with the intent as given.
        Intent typed = new Intent(intent).setType(intent.resolveType(app));
        ResolveInfo info = app.getPackageManager().resolveActivity(typed, 0);
        assertEquals(EditNoteActivity.class.getName(), info.activityInfo.name);
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, intent).setup().windowFocusChanged(true).get();
        // The window manager tells the window it is shown (Robolectric's does not), so the popup can show.
        editor.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Runs main-looper work posted up to 100 ms ahead before the editor is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.idle();
        return editor;
    }

    public static StyledAutoCompleteTextView text(Activity editor) {
        return editor.findViewById(R.id.edit_text);
    }

    /** Taps Done or Cancel in the editor's action bar. */
    public static void press(Activity editor, int id) {
        // Done and Cancel live in the action bar's custom view, not the options menu, so they are
        // found and clicked there.
        editor.getActionBar().getCustomView().findViewById(id).performClick();
        TestSupport.idle();
    }

    public static Note store(String content) {
        Note note = new Note();
        note.setContent(content);
        note.save(RuntimeEnvironment.getApplication());
        return note;
    }

    @Test
    public void cancelLeavesTheNoteAsItWas() {
        Note note = store("Lunch with @anna #work");
        EditNoteActivity editor = open(new Intent(Intent.ACTION_EDIT, NoteContract.Notes.buildNoteUri(note.getId())));
        assertEquals("Lunch with @anna #work", text(editor).getText().toString());

        text(editor).setText("Lunch with @bob #home");
        press(editor, R.id.actionbar_cancel);

        assertTrue(editor.isFinishing());
        Note stored = Note.findById(editor, note.getId());
        // Cancel keeps content and timestamp, and the typed #home tag was never stored: its lookup
        // comes back with id 0.
        assertEquals("Lunch with @anna #work", stored.getContent());
        assertEquals(note.getUpdatedAt(), stored.getUpdatedAt());
        assertEquals(0, Hashtag.findByName(editor, "#home").getId());
    }

    /** Types at the cursor, as the keyboard does. */
    public static void type(StyledAutoCompleteTextView text, String s) {
        // Inserting at the selection start leaves the cursor after the new text, so repeated calls
        // append in order.
        text.getText().insert(text.getSelectionStart(), s);
        TestSupport.idle();
    }

    /** Suggestions are filtered on a worker thread; waits until the popup shows, at most a second. */
    public static boolean popupShown(StyledAutoCompleteTextView text) throws InterruptedException {
        // At most 100 rounds of 10 ms, about one second, idling each round so the filter's result
        // can be delivered.
        for (int i = 0; i < 100 && !text.isPopupShowing(); i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        return text.isPopupShowing();
    }

    @Test
    public void markerButtonsSuggestionsAndColouredTokens() throws Exception {
        store("Lunch with @anna #work");
        // Editing the notes directory URI, not a single note's, opens an empty editor for a new
        // note.
        StyledAutoCompleteTextView text = text(open(new Intent(Intent.ACTION_EDIT, NoteContract.Notes.CONTENT_URI)));
        type(text, "Lunch ");
        // The hash button inserts a bare # at the cursor: 'Lunch ' becomes 'Lunch #'.
        text.getRootView().findViewById(R.id.insert_hash_tag).performClick();
        assertEquals("Lunch #", text.getText().toString());
        type(text, "wo");

        // Typing 'wo' after # should offer only #work, the one hashtag stored by the note above.
        assertTrue(popupShown(text));
        assertEquals(1, text.getAdapter().getCount());
        assertEquals("#work", text.getAdapter().getItem(0).toString());
        TextView suggestion = text.getAdapter().getView(0, null, (ViewGroup) text.getParent()).findViewById(android.R.id.text1);
        assertEquals(Theme.colorForString("#work"), suggestion.getCurrentTextColor());
        text.setListSelection(0);
        text.performCompletion();
        // Completion replaces '#wo' with the tag and a trailing space.
        assertEquals("Lunch #work ", text.getText().toString());

        text.setSelection(0);
        // With the cursor moved to 0 the mention button inserts @ there, not at the end.
        text.getRootView().findViewById(R.id.insert_at_mention).performClick();
        assertEquals("@Lunch #work ", text.getText().toString());
        text.setText("with @anna #work");
        assertEquals(Arrays.asList("@anna", "#work"), styledTokens(text));
    }

    /** The text each coloured span covers, checking that its colour is the token's. */
    public static List<String> styledTokens(StyledAutoCompleteTextView text) {
        List<String> tokens = new ArrayList<>();
        Editable e = text.getText();
        // The list keeps the order getSpans returns, which the test compares against the token
        // order in the text.
        for (TextAppearanceSpan span : e.getSpans(0, e.length(), TextAppearanceSpan.class)) {
            String token = e.subSequence(e.getSpanStart(span), e.getSpanEnd(span)).toString();
            assertEquals(Theme.colorForString(token), span.getTextColor().getDefaultColor());
            tokens.add(token);
        }
        return tokens;
    }

    @Test
    public void sharedTextOpensTheEditorAndDoneStoresIt() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "from another app #shared");
        EditNoteActivity editor = open(share);
        // trim allows for whitespace the editor may put around the shared text.
        assertEquals("from another app #shared", text(editor).getText().toString().trim());
        press(editor, R.id.actionbar_done);

        assertTrue(editor.isFinishing());
        Cursor c = editor.getContentResolver().query(NoteContract.Notes.CONTENT_URI, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("from another app #shared", c.getString(c.getColumnIndex("note_content")).trim());
        // Only one row: the shared note is the sole note in the provider.
        assertEquals(1, c.getCount());
        assertTrue(Hashtag.findByName(editor, "#shared").getId() > 0);

        Intent image = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "a picture");
        // A non-text share leaves the editor empty; it is built directly rather than through open,
        // so manifest routing is not checked for it.
        assertEquals("", text(Robolectric.buildActivity(EditNoteActivity.class, image).setup().get()).getText().toString());
    }
}

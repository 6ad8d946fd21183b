/*
 * Tests the editor's autocomplete field using helpers from EditNoteActivityTest. A stored note
 * supplies the tokens that can be suggested, the editor is opened with an edit intent on the notes
 * URI, and typed text checks when filtering starts and which ranges get styled.
 */
package com.ryanharter.hashnote.widget;

import android.content.Intent;

import com.ryanharter.hashnote.TestSupport;
import com.ryanharter.hashnote.provider.NoteContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.ryanharter.hashnote.ui.EditNoteActivityTest.open;
import static com.ryanharter.hashnote.ui.EditNoteActivityTest.popupShown;
import static com.ryanharter.hashnote.ui.EditNoteActivityTest.store;
import static com.ryanharter.hashnote.ui.EditNoteActivityTest.styledTokens;
import static com.ryanharter.hashnote.ui.EditNoteActivityTest.text;
import static com.ryanharter.hashnote.ui.EditNoteActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StyledAutoCompleteTextViewTest {

    @Before
    public void setUp() {
        TestSupport.runAsyncTasksInline();
    }

    /** In the editor: suggestions only while the cursor ends a #/@ token of two characters or more; spans follow edits. */
    @Test
    public void suggestsOnlyInsideATokenAndRestylesAfterEdits() throws Exception {
        store("Lunch with @anna #work");
        StyledAutoCompleteTextView text = text(open(new Intent(Intent.ACTION_EDIT, NoteContract.Notes.CONTENT_URI)));
        type(text, "@");
        // A lone @ is below the two-character threshold, so no filtering happens yet.
        assertFalse(text.enoughToFilter());
        type(text, "a");
        assertTrue(popupShown(text));
        // Only @anna from the stored note matches @a, because #work starts with a different sign.
        assertEquals(1, text.getAdapter().getCount());
        assertEquals("@anna", text.getAdapter().getItem(0).toString());
        // The space ends the token, which closes the popup.
        type(text, "n ");
        assertFalse(text.isPopupShowing());
        type(text, "an");
        // "an" after a space has no # or @, so it is not a token and does not filter.
        assertFalse(text.enoughToFilter());

        // The text is now "@an an", and only the part that starts with @ is styled.
        assertEquals(Arrays.asList("@an"), styledTokens(text));
        // Replacing "@an" (characters 0 to 3) with #work restyles the new token, and no span for
        // the old one is left behind.
        text.getText().replace(0, 3, "#work");
        assertEquals("#work an", text.getText().toString());
        assertEquals(Arrays.asList("#work"), styledTokens(text));
    }
}

/*
 * Converts notes to and from plain text with one note per line. getExportString queries the notes
 * provider for rows whose note_deleted is 0 and appends a newline after each content. importNotes
 * splits such text on newlines and saves each non-empty line as a new note, returning how many it
 * saved.
 */
package com.ryanharter.hashnote.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ryanharter.hashnote.model.Note;
import com.ryanharter.hashnote.provider.NoteContract;

import java.util.ArrayList;
import java.util.List;

public class ExportUtils {

    public static String getExportString(Context context) {
        ContentResolver r = context.getContentResolver();

        String[] projection = {
            "_id", "note_content", "note_deleted"
        };

        Cursor c = r.query(NoteContract.Notes.CONTENT_URI, projection, "note_deleted=0", null, null);

        List<String> noteContent = new ArrayList<>();
        if (c != null && c.moveToFirst()) {
            do {
                // Index 1 is note_content, following the order of the projection above.
                final String content = c.getString(1);
                noteContent.add(content);
            } while (c.moveToNext());
        }
        if (c != null) c.close();

        final StringBuilder sb = new StringBuilder();
        for (String note : noteContent) {
            sb.append(note);
            sb.append('\n');
        }

        return sb.toString();
    }

    public static int importNotes(Context context, String importString) {
        // Blank lines split to empty strings, which the isEmpty check skips: "a\n\nb\n" gives "a",
        // "", "b" and imports 2 notes.
        String[] notes = importString.split("\n");

        int noteCount = 0;
        for (int i = 0; i < notes.length; i++) {
            String content = notes[i];
            if (!TextUtils.isEmpty(content)) {
                Note note = new Note();
                note.setContent(content);
                note.save(context);
                noteCount++;
            }
        }

        return noteCount;
    }
}

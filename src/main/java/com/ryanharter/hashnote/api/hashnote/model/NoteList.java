package com.ryanharter.hashnote.api.hashnote.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for NoteList.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Hashnote.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class NoteList extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<Note> notes;
    static {
        // keeps Note referenced so it is not stripped from the build
        Data.nullOf(Note.class);
    }

    /**
     * @return value or {@code null} for none
     */
    public List<Note> getNotes() {
        // This is null when the JSON had no "notes" key, so callers must check for null rather
        // than expect an empty list.
        return notes;
    }

    /**
     * @param notes notes or {@code null} for none
     */
    public NoteList setNotes(List<Note> notes) {
        this.notes = notes;
        return this;
    }

    @Override
    public NoteList set(String fieldName, Object value) {
        // This returns this object, narrowed so chained calls keep the NoteList type.
        return (NoteList) super.set(fieldName, value);
    }

    @Override
    public NoteList clone() {
        // The cast holds because the clone keeps the runtime class.
        return (NoteList) super.clone();
    }

}

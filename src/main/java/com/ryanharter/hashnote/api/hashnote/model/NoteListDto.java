/*
 * JSON wrapper that carries a list of NoteDto objects under the key notes.
 */
package com.ryanharter.hashnote.api.hashnote.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class NoteListDto extends GenericJson {

    /**
     * Null when the JSON has no notes key, which is not the same as an empty list.
     */
    @Key
    private List<NoteDto> notes;

    public List<NoteDto> getNotes() {
        return notes;
    }

    public NoteListDto setNotes(List<NoteDto> notes) {
        this.notes = notes;
        return this;
    }

    @Override
    public NoteListDto set(String fieldName, Object value) {
        return (NoteListDto) super.set(fieldName, value);
    }

    @Override
    public NoteListDto clone() {
        return (NoteListDto) super.clone();
    }
}

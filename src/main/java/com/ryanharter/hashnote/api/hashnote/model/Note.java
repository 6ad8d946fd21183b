package com.ryanharter.hashnote.api.hashnote.model;

import com.google.api.client.json.GenericJson;

/**
 * JSON model of a note in a NoteList. No field is read by name, so every key it arrives with is
 * kept as an unknown key of the GenericJson.
 */
public final class Note extends GenericJson {

    @Override
    public Note set(String fieldName, Object value) {
        return (Note) super.set(fieldName, value);
    }

    @Override
    public Note clone() {
        return (Note) super.clone();
    }
}

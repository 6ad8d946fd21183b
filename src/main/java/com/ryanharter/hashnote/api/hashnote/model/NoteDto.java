/*
 * JSON model of one note: its text content, id, owner, and creation and update timestamps. Each
 * @Key field maps to the JSON key of the same name. The DateTime fields are read from and written
 * as RFC 3339 strings. Setters return this, and set and clone narrow their return types, so calls
 * chain without casts.
 */
package com.ryanharter.hashnote.api.hashnote.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public final class NoteDto extends GenericJson {

    @Key
    private String content;

    /**
     * Stays null when the JSON has no createdAt key, so callers must check for null before reading
     * it.
     */
    @Key
    private DateTime createdAt;

    @Key
    private String id;

    @Key
    private String owner;

    @Key
    private DateTime updatedAt;

    public String getContent() {
        return content;
    }

    public NoteDto setContent(String content) {
        this.content = content;
        return this;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public NoteDto setCreatedAt(DateTime createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public String getId() {
        return id;
    }

    public NoteDto setId(String id) {
        this.id = id;
        return this;
    }

    public String getOwner() {
        return owner;
    }

    public NoteDto setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public NoteDto setUpdatedAt(DateTime updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    @Override
    public NoteDto set(String fieldName, Object value) {
        // A field name that matches a @Key field sets that field; any other name is kept as an
        // unknown key in the GenericJson map.
        return (NoteDto) super.set(fieldName, value);
    }

    @Override
    public NoteDto clone() {
        return (NoteDto) super.clone();
    }
}

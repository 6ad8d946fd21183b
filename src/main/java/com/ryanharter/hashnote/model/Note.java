/*
 * Represents a note with a local id, content, timestamps, a server id and sync flags, and converts
 * it to and from cursor rows, ContentValues and the NoteDto used by the remote API. Rows come in
 * through createNoteFromCursor, which reads only the columns present, or findById, which uses a
 * fixed projection. save writes through the notes content provider after stamping the update time
 * and sync id, inserting when the id is 0 and otherwise updating by URI. The instance getHashtags
 * and getMentions scan the content for #word and @word tokens and resolve each to a stored Hashtag
 * or Mention, while the static variants delegate to TagUtils.
 */
package com.ryanharter.hashnote.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.api.client.util.DateTime;
import com.ryanharter.hashnote.api.hashnote.model.NoteDto;
import com.ryanharter.hashnote.provider.NoteContract;
import com.ryanharter.hashnote.util.TagUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Note {

    /**
     * Projection for findById. It leaves out the deleted, dirty, server id and sync id columns, so
     * notes loaded that way keep default values for those fields.
     */
    private static final String[] NOTE_PROJECTION = new String[] {
            "_id",
            "note_content",
            "note_created_at",
            "note_updated_at"
    };

    private long mId;
    private String mContent;
    private Date mCreatedAt;
    private Date mUpdatedAt;
    private String mServerId;
    private boolean mDeleted;
    private boolean mDirty;
    private long mSyncId;

    /**
     * Each field is set only when the cursor has its column (getColumnIndex gives -1 otherwise),
     * so partial projections work. The flags are true only when the stored int is exactly 1, and
     * the sync id is not read here.
     */
    public static Note createNoteFromCursor(Cursor c) {
        Builder builder = new Builder();

        int i;

        if ((i = c.getColumnIndex("_id")) != -1)
            builder.id(c.getLong(i));

        if ((i = c.getColumnIndex("note_content")) != -1)
            builder.content(c.getString(i));

        if ((i = c.getColumnIndex("note_created_at")) != -1)
            builder.createdAt(new Date(c.getLong(i)));

        if ((i = c.getColumnIndex("note_updated_at")) != -1)
            builder.updatedAt(new Date(c.getLong(i)));

        if ((i = c.getColumnIndex("note_deleted")) != -1)
            builder.deleted(c.getInt(i) == 1);

        if ((i = c.getColumnIndex("note_dirty")) != -1)
            builder.dirty(c.getInt(i) == 1);

        if ((i = c.getColumnIndex("note_server_id")) != -1)
            builder.serverId(c.getString(i));

        return builder.create();
    }

    /**
     * Builds a new unsaved Note with id 0, so a later save inserts it. The dto's created and
     * updated times must be non-null because getValue is called on them.
     */
    public static Note createNoteFromNoteDto(NoteDto dto) {
        Note note = new Note();
        note.setServerId(dto.getId());
        note.setCreatedAt(new Date(dto.getCreatedAt().getValue()));
        note.setUpdatedAt(new Date(dto.getUpdatedAt().getValue()));
        note.setContent(dto.getContent());

        return note;
    }

    public static Note findById(Context context, long id) {
        Note note;
        // A non-positive id returns an empty Note with no query.
        if (id <= 0) {
            note = new Note();
        } else {
            note = new Note();

            Uri uri = NoteContract.Notes.buildNoteUri(id);
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(uri, NOTE_PROJECTION, null, null, null);

            if (c.moveToNext()) {
                note.setId(c.getLong(c.getColumnIndex("_id")));
                note.setContent(c.getString(c.getColumnIndex("note_content")));
                long time = c.getLong(c.getColumnIndex("note_created_at"));
                note.setCreatedAt(new Date(time));
                time = c.getLong(c.getColumnIndex("note_updated_at"));
                note.setUpdatedAt(new Date(time));
            }
            c.close();
        }
        return note;
    }

    /**
     * A null server id or timestamp is left unset on the dto; content is always copied, even when
     * null.
     */
    public NoteDto getNoteDto() {
        NoteDto dto = new NoteDto();
        if (mServerId != null) {
            dto.setId(mServerId);
        }
        dto.setContent(mContent);
        if (mCreatedAt != null) {
            dto.setCreatedAt(new DateTime(mCreatedAt));
        }
        if (mUpdatedAt != null) {
            dto.setUpdatedAt(new DateTime(mUpdatedAt));
        }

        return dto;
    }

    public boolean save(Context context) {
        return save(context, true);
    }

    /**
     * The dirty argument, not the mDirty field, is stored in note_dirty. The created time is set
     * only on the first save, while the updated time is reset on every save and the sync id copies
     * its milliseconds, so a save at time 1000 ms gives syncId 1000. An insert always reports
     * true, and an update reports false when no row changed.
     */
    public boolean save(Context context, boolean dirty) {
        if (mCreatedAt == null) {
            mCreatedAt = new Date();
        }

        mUpdatedAt = new Date();
        mSyncId = mUpdatedAt.getTime();
        if (mId == 0) {
            Uri uri = insert(context, dirty);
            // The id taken from the new row's URI makes the next save an update.
            mId = NoteContract.Notes.getNoteId(uri);
        } else {
            int cols = update(context, dirty);
            if (cols <= 0)
                return false;
        }
        return true;
    }

    /**
     * Deletes the row for the current id and returns the number of rows the resolver reports as
     * removed.
     */
    public int delete(Context context) {
        ContentResolver cr = context.getContentResolver();
        return cr.delete(NoteContract.Notes.buildNoteUri(getId()), null, null);
    }

    private Uri insert(Context context, boolean dirty) {
        ContentValues values = new ContentValues();
        values.put("note_content", mContent);
        values.put("note_created_at", mCreatedAt.getTime());
        values.put("note_updated_at", mUpdatedAt.getTime());
        values.put("note_deleted", mDeleted);
        values.put("note_dirty", dirty);

        if (mServerId != null) values.put("note_server_id", mServerId);
        // The server id and sync id are written only when set, so an update leaves those stored
        // columns unchanged when they are absent.
        if (mSyncId > 0) values.put("note_sync_id", mSyncId);

        ContentResolver cr = context.getContentResolver();
        return cr.insert(NoteContract.Notes.CONTENT_URI, values);
    }

    private int update(Context context,  boolean dirty) {
        ContentValues values = new ContentValues();
        values.put("_id", mId);
        values.put("note_content", mContent);
        values.put("note_created_at", mCreatedAt.getTime());
        values.put("note_updated_at", mUpdatedAt.getTime());
        values.put("note_deleted", mDeleted);
        values.put("note_dirty", dirty);

        if (mServerId != null) values.put("note_server_id", mServerId);
        if (mSyncId > 0) values.put("note_sync_id", mSyncId);

        ContentResolver cr = context.getContentResolver();
        return cr.update(NoteContract.Notes.buildNoteUri(mId), values, null, null);
    }

    public List<Hashtag> getHashtags(Context context) {
        List<Hashtag> tags = new ArrayList<Hashtag>();

        Pattern p = Pattern.compile("(\\s|\\A)(#\\w+)");
        Matcher m = p.matcher(mContent);

        while (m.find()) {
            tags.add(Hashtag.findByName(context, m.group(2)));
        }

        return tags;
    }

    public static List<String> getHashtags(String content) {
        return TagUtils.getHashtags(content);
    }

    public List<Mention> getMentions(Context context) {
        List<Mention> tags = new ArrayList<>();

        Pattern p = Pattern.compile("(\\s|\\A)(@\\w+)");
        Matcher m = p.matcher(mContent);

        while (m.find()) {
            tags.add(Mention.findByName(context, m.group(2)));
        }

        return tags;
    }

    public static List<String> getMentions(String content) {
        return TagUtils.getMentions(content);
    }

    /**
     * Unlike insert and update, this uses the mDirty field and leaves out an unset id, null dates,
     * a null server id and a non-positive sync id.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (mId > 0) values.put("_id", mId);
        values.put("note_content", mContent);
        values.put("note_deleted", mDeleted);
        values.put("note_dirty", mDirty);
        if (mCreatedAt != null) values.put("note_created_at", mCreatedAt.getTime());
        if (mUpdatedAt != null) values.put("note_updated_at", mUpdatedAt.getTime());
        if (mServerId != null) values.put("note_server_id", mServerId);
        if (mSyncId > 0) values.put("note_sync_id", mSyncId);

        return values;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
    }

    public Date getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        mUpdatedAt = updatedAt;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String serverId) {
        mServerId = serverId;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    public boolean isDirty() {
        return mDirty;
    }

    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    public long getSyncId() {
        return mSyncId;
    }

    public void setSyncId(long syncId) {
        mSyncId = syncId;
    }

    @Override
    public String toString() {
        return "Note(id=" + mId
                + ", content=" + mContent
                + ", createdAt=" + mCreatedAt
                + ", updatedAt=" + mUpdatedAt
                + ")";
    }

    /**
     * Sets fields on a single Note one call at a time. create returns that same instance, so calls
     * made after create still change it, and a null boxed argument fails when the setter unboxes
     * it.
     */
    public static class Builder {

        Note mNote;

        public Builder() {
            mNote = new Note();
        }

        public Builder id(Long id) {
            mNote.setId(id);
            return this;
        }

        public Builder content(String content) {
            mNote.setContent(content);
            return this;
        }

        public Builder createdAt(Date createdAt) {
            mNote.setCreatedAt(createdAt);
            return this;
        }

        public Builder updatedAt(Date updatedAt) {
            mNote.setUpdatedAt(updatedAt);
            return this;
        }

        public Builder serverId(String serverId) {
            mNote.setServerId(serverId);
            return this;
        }

        public Builder deleted(Boolean deleted) {
            mNote.setDeleted(deleted);
            return this;
        }

        public Builder dirty(Boolean dirty) {
            mNote.setDirty(dirty);
            return this;
        }

        public Builder syncId(Long syncId) {
            mNote.setSyncId(syncId);
            return this;
        }

        public Note create() {
            return mNote;
        }
    }
}

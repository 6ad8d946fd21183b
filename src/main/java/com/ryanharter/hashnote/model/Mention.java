/*
 * Models a stored @-mention as an id and a name, read and written through the mentions content
 * provider and passed between components as a Parcelable. Lookups by name or id start from an
 * empty Mention and fill it from the first matching row, so a miss returns an object with id 0
 * rather than null. save uses that id 0 to choose between an insert, which records the new row's
 * id, and an update. VALID_PATTERN finds mentions in text, and the VALID_MENTION_GROUP constants
 * index its groups.
 */
package com.ryanharter.hashnote.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ryanharter.hashnote.provider.NoteContract;

import java.util.regex.Pattern;

public class Mention implements Parcelable, Tag {

    /**
     * Group indexes into VALID_PATTERN: the character before the mention, the run of at signs, and
     * the name.
     */
    public static final int VALID_MENTION_GROUP_BEFORE = 1;
    public static final int VALID_MENTION_GROUP_AT = 2;
    public static final int VALID_MENTION_GROUP_MENTION = 3;

    /**
     * The ASCII at sign and the fullwidth at sign, both accepted as a mention prefix.
     */
    private static final String AT_SIGNS_CHARS = "@＠";
    public static final Pattern AT_SIGNS = Pattern.compile("[" + AT_SIGNS_CHARS + "]");

    public static final Pattern VALID_PATTERN = Pattern.compile(
            "([^a-z0-9_!#$%&*" + AT_SIGNS_CHARS + "]|^)"
                    + "(" + AT_SIGNS + "+)" + "([a-z0-9_]+)", Pattern.CASE_INSENSITIVE);

    private static final String[] MENTION_PROJECTION =
            { "_id", "mention_name" };

    private long mId;
    private String mName;

    public Mention() {}

    public static Mention fromCursor(Cursor c) {
        Mention mention = new Mention();
        mention.setId(c.getLong(c.getColumnIndex("_id")));
        mention.setName(c.getString(c.getColumnIndex("mention_name")));
        return mention;
    }

    /**
     * A null name returns an empty Mention with no query. Otherwise the name is set before
     * querying, so a miss still carries the requested name with id 0; the match on mention_name is
     * exact.
     */
    public static Mention findByName(Context context, String name) {
        Mention mention;
        if (name == null) {
            mention = new Mention();
        } else {
            mention = new Mention();
            mention.setName(name);

            Uri uri = NoteContract.Mentions.CONTENT_URI;
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(uri, MENTION_PROJECTION, "mention_name=?",
                    new String[] { name }, null);

            if (c.moveToNext()) {
                mention.setId(c.getLong(c.getColumnIndex("_id")));
                mention.setName(c.getString(c.getColumnIndex("mention_name")));
            }
            c.close();
        }
        return mention;
    }

    /**
     * An id of 0 returns an empty Mention with no query; the comparison unboxes id, so it must not
     * be null.
     */
    public static Mention findById(Context context, Integer id) {
        Mention mention;
        if (id == 0) {
            mention = new Mention();
        } else {
            mention = new Mention();

            Uri uri = NoteContract.Mentions.buildMentionUri(id);
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(uri, MENTION_PROJECTION, null, null, null);

            if (c.moveToNext()) {
                mention.setId(c.getLong(c.getColumnIndex("_id")));
                mention.setName(c.getString(c.getColumnIndex("mention_name")));
            }
            c.close();
        }
        return mention;
    }

    /**
     * Returns true after any insert; an update counts as success only when at least one row
     * changed.
     */
    public boolean save(Context context) {
        boolean success = true;
        if (mId == 0) {
            Uri uri = insert(context);
            // The id taken from the inserted row's URI makes the next save an update instead of a
            // second insert.
            mId = NoteContract.Mentions.getMentionId(uri);
        } else {
            int cols = update(context);
            success = cols > 0;
        }
        return success;
    }

    private Uri insert(Context context) {
        ContentValues values = new ContentValues();
        values.put("mention_name", mName);

        ContentResolver cr = context.getContentResolver();
        return cr.insert(NoteContract.Mentions.CONTENT_URI, values);
    }

    private int update(Context context) {
        ContentValues values = new ContentValues();
        // The id is written into the values as well as targeted through the row URI.
        values.put("_id", mId);
        values.put("mention_name", mName);

        ContentResolver cr = context.getContentResolver();
        return cr.update(NoteContract.Mentions.buildMentionUri(mId), values, null, null);
    }

    @Override
    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    @Override
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written id then name, the same order the Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mId);
        out.writeString(mName);
    }

    public static final Parcelable.Creator<Mention> CREATOR = new Parcelable.Creator<Mention>() {
        @Override
        public Mention createFromParcel(Parcel in) {
            return new Mention(in);
        }

        @Override
        public Mention[] newArray(int size) {
            return new Mention[size];
        }
    };

    private Mention(Parcel in) {
        mId = in.readLong();
        mName = in.readString();
    }

    /**
     * Returns the name, which is null for a Mention that was never given one.
     */
    @Override
    public String toString() {
        return mName;
    }
}

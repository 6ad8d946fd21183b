/*
 * Models a stored hashtag as an id and a name, built either from the current row of a cursor or by
 * looking a name up through the content resolver. VALID_PATTERN finds hashtags in note text: a run
 * of ASCII or full-width hash signs, preceded by line start or a character that cannot belong to a
 * word or another tag, then letters, digits or underscores, case-insensitively. For example, in
 * "buy #milk" the groups are " ", "#" and "milk", while "a#milk" has no match, since "a" may not
 * precede the hash run.
 */
package com.ryanharter.hashnote.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ryanharter.hashnote.provider.NoteContract;

import java.util.regex.Pattern;

public class Hashtag implements Tag {

    /**
     * Group numbers in VALID_PATTERN: the preceding character or line start, the run of hash
     * signs, then the name.
     */
    public static final int VALID_HASHTAG_GROUP_BEFORE = 1;
    public static final int VALID_HASHTAG_GROUP_HASH = 2;
    public static final int VALID_HASHTAG_GROUP_TAG = 3;

    private static final String HASH_SIGNS_CHARS = "#＃";
    public static final Pattern HASH_SIGNS = Pattern.compile("[" + HASH_SIGNS_CHARS + "]");

    /**
     * HASH_SIGNS is joined in through its pattern text, so group 2 is the same character class as
     * HASH_SIGNS, repeated.
     */
    public static final Pattern VALID_PATTERN = Pattern.compile(
            "([^a-z0-9_!#$%&*" + HASH_SIGNS_CHARS + "]|^)"
                    + "(" + HASH_SIGNS + "+)" + "([a-z0-9_]+)", Pattern.CASE_INSENSITIVE);

    private static final String[] HASHTAG_PROJECTION =
            { "_id", "hashtag_name" };

    private long mId;
    private String mName;

    /**
     * The cursor must already be on a row and must carry both the "_id" and "hashtag_name"
     * columns.
     */
    public static Hashtag fromCursor(Cursor c) {
        Hashtag hashtag = new Hashtag();
        hashtag.setId(c.getLong(c.getColumnIndex("_id")));
        hashtag.setName(c.getString(c.getColumnIndex("hashtag_name")));
        return hashtag;
    }

    /**
     * A null name returns an empty hashtag. An unknown name returns a hashtag with that name but
     * id 0.
     */
    public static Hashtag findByName(Context context, String name) {
        Hashtag hashtag = new Hashtag();
        if (name != null) {
            hashtag.setName(name);

            Uri uri = NoteContract.Hashtags.CONTENT_URI;
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(uri, HASHTAG_PROJECTION, "hashtag_name=?",
                    new String[] { name }, null);

            if (c != null) {
                // Only the first matching row is read; with no match the id keeps its default of
                // 0.
                if (c.moveToNext()) {
                    hashtag.setId(c.getLong(c.getColumnIndex("_id")));
                    hashtag.setName(c.getString(c.getColumnIndex("hashtag_name")));
                }
                c.close();
            }
        }
        return hashtag;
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

    /**
     * The name, which the editor's suggestion filter matches against.
     */
    @Override
    public String toString() {
        return mName;
    }
}

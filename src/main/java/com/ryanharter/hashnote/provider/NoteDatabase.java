/*
 * Opens note.db and builds its schema: a notes table, hashtag and mention tables, two link tables
 * joining notes to each, and an fts3 table holding a searchable copy of each note body. Triggers
 * do most of the bookkeeping. Inserts, updates and deletes on notes are mirrored into the search
 * table. Deleting a note removes its link rows, which in turn removes any hashtag or mention left
 * with no links, and deleting a hashtag or mention removes its links. onUpgrade walks an older
 * schema forward by falling through the version cases, and a version it does not know leads to
 * dropping everything and calling onCreate. The Tables join strings expose the link structure for
 * queries.
 */
package com.ryanharter.hashnote.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.ryanharter.hashnote.Log;

public class NoteDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "note.db";
    /**
     * Must stay equal to VER_PUSH, because onUpgrade drops all data whenever the target version is
     * anything other than VER_PUSH.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Schema versions that an installed database may already be at; onUpgrade uses them as switch
     * cases to decide which migration steps still apply.
     */
    private static final int VER_LAUNCH = 4;
    private static final int VER_CLEANUP = 5;
    private static final int VER_SYNC = 6;
    private static final int VER_PUSH = 7;

    interface Tables {
        String NOTES = "notes";
        String HASHTAGS = "hashtags";
        String MENTIONS = "mentions";
        String NOTES_HASHTAGS = "notes_hashtags";
        String NOTES_MENTIONS = "notes_mentions";
        String NOTES_SEARCH = "notes_search";

        /**
         * The left outer joins keep notes that have no hashtags, with null hashtag columns, while
         * a note that has three hashtags yields three rows.
         */
        String NOTES_JOIN_HASHTAGS = NOTES
                + " LEFT OUTER JOIN " + NOTES_HASHTAGS + " ON " + NOTES + "._ID=" + NOTES_HASHTAGS + "." + NotesHashtags.NOTE_ID
                + " LEFT OUTER JOIN " + HASHTAGS + " ON " + NOTES_HASHTAGS + "." + NotesHashtags.HASHTAG_ID + "=" + HASHTAGS + "._ID";

        String NOTES_JOIN_MENTIONS = NOTES
                + " LEFT OUTER JOIN " + NOTES_MENTIONS + " ON " + NOTES + "._ID=" + NOTES_MENTIONS + "." + NotesMentions.NOTE_ID
                + " LEFT OUTER JOIN " + MENTIONS + " ON " + NOTES_MENTIONS + "." + NotesMentions.MENTION_ID + "=" + MENTIONS + "._ID";

        String HASHTAGS_JOIN_NOTES = HASHTAGS
                + " LEFT OUTER JOIN " + NOTES_HASHTAGS + " ON " + HASHTAGS + "._ID=" + NOTES_HASHTAGS + "." + NotesHashtags.HASHTAG_ID
                + " LEFT OUTER JOIN " + NOTES + " ON " + NOTES_HASHTAGS + "." + NotesHashtags.NOTE_ID + "=" + NOTES + "._ID";

        String MENTIONS_JOIN_NOTES = MENTIONS
                + " LEFT OUTER JOIN " + NOTES_MENTIONS + " ON " + MENTIONS + "._ID=" + NOTES_MENTIONS + "." + NotesMentions.MENTION_ID
                + " LEFT OUTER JOIN " + NOTES + " ON " + NOTES_MENTIONS + "." + NotesMentions.NOTE_ID + "=" + NOTES + "._ID";

        /**
         * Matches each full-text row to its note through note_id, so search results can carry the
         * note's own columns.
         */
        String NOTES_SEARCH_JOIN_NOTES = NOTES_SEARCH
                + " LEFT OUTER JOIN " + NOTES + " ON " + NOTES_SEARCH + "." + NotesSearch.NOTE_ID + "=" + NOTES + "." + NoteContract.Notes._ID;
    }

    /**
     * Column-constraint clauses appended after each link column's type in the CREATE statements
     * below.
     */
    private interface References {
        String NOTE_ID = "REFERENCES " + Tables.NOTES + "(" + NoteContract.Notes._ID + ")";
        String HASHTAG_ID = "REFERENCES " + Tables.HASHTAGS + "(" + NoteContract.Hashtags._ID + ")";
        String MENTION_ID = "REFERENCES " + Tables.MENTIONS + "(" + NoteContract.Mentions._ID + ")";
    }

    private interface Qualified {
        String HASHTAGS_HASHTAG_ID = Tables.HASHTAGS + "." + NoteContract.Hashtags._ID;
        String MENTIONS_MENTION_ID = Tables.MENTIONS + "." + NoteContract.Mentions._ID;
        String NOTES_HASHTAGS_HASHTAG_ID = Tables.NOTES_HASHTAGS + "." + NotesHashtags.HASHTAG_ID;
        String NOTES_HASHTAGS_NOTE_ID = Tables.NOTES_HASHTAGS + "." + NotesHashtags.NOTE_ID;
        String NOTES_MENTIONS_MENTION_ID = Tables.NOTES_MENTIONS + "." + NotesMentions.MENTION_ID;
        String NOTES_MENTIONS_NOTE_ID = Tables.NOTES_MENTIONS + "." + NotesMentions.NOTE_ID;
        /**
         * Not a qualified column but a column list, notes_search(note_id,body), which fixes the
         * order that the insert trigger's VALUES must follow.
         */
        String NOTES_SEARCH = Tables.NOTES_SEARCH + "(" + NotesSearch.NOTE_ID + "," + NotesSearch.BODY + ")";
        String NOTES_SEARCH_NOTE_ID = Tables.NOTES_SEARCH + "." + NotesSearch.NOTE_ID;
    }

    private interface Triggers {
        String NOTES_HASHTAGS_DELETE = "notes_hashtags_delete";
        String NOTES_MENTIONS_DELETE = "notes_mentions_delete";
        String HASHTAGS_DELETE = "hashtags_delete";
        String HASHTAGS_NOTES_DELETE = "hashtags_notes_delete";
        String MENTIONS_DELETE = "mentions_delete";
        String MENTIONS_NOTES_DELETE = "mentions_notes_delete";
        String NOTES_SEARCH_DELETE = "notes_search_delete";
        String NOTES_SEARCH_INSERT = "notes_search_insert";
        String NOTES_SEARCH_UPDATE = "notes_search_update";
    }

    public interface NotesSearch {
        String BODY = "body";
        String NOTE_ID = "note_id";
    }

    public interface NotesHashtags {
        String NOTE_ID = "note_id";
        String HASHTAG_ID = "hashtag_id";
    }

    public interface NotesMentions {
        String NOTE_ID = "note_id";
        String MENTION_ID = "mention_id";
    }

    public NoteDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New rows start with dirty set to 1, deleted set to 0, sync id set to -1 and server id
        // set to null, unless the insert supplies these values.
        db.execSQL("CREATE TABLE " + Tables.NOTES + " ("
                + NoteContract.Notes._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NoteContract.Notes.NOTE_CONTENT + " TEXT NOT NULL,"
                + NoteContract.Notes.NOTE_CREATED_AT + " INTEGER NOT NULL,"
                + NoteContract.Notes.NOTE_UPDATED_AT + " INTEGER NOT NULL,"
                + NoteContract.Notes.NOTE_SERVER_ID + " TEXT DEFAULT NULL,"
                + NoteContract.Notes.NOTE_DIRTY + " BOOLEAN NOT NULL DEFAULT 1,"
                + NoteContract.Notes.NOTE_DELETED + " BOOLEAN NOT NULL DEFAULT 0,"
                + NoteContract.Notes.NOTE_SYNC_ID + " INTEGER NOT NULL DEFAULT -1"
                + ")");

        // The REPLACE conflict clause makes a second insert of an existing name replace the old
        // row rather than fail, so each name occurs once.
        db.execSQL("CREATE TABLE " + Tables.HASHTAGS + " ("
                + NoteContract.Hashtags._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NoteContract.Hashtags.HASHTAG_NAME + " TEXT NOT NULL,"
                + "UNIQUE (" + NoteContract.Hashtags.HASHTAG_NAME + ") ON CONFLICT REPLACE"
                + ")");

        db.execSQL("CREATE TABLE " + Tables.MENTIONS + " ("
                + NoteContract.Mentions._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NoteContract.Mentions.MENTION_NAME + " TEXT NOT NULL,"
                + "UNIQUE (" + NoteContract.Mentions.MENTION_NAME + ") ON CONFLICT REPLACE"
                + ")");

        // Holds one row per note and hashtag pair; inserting the same pair again replaces the
        // existing row rather than adding a duplicate.
        db.execSQL("CREATE TABLE " + Tables.NOTES_HASHTAGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NotesHashtags.NOTE_ID + " INTEGER NOT NULL " + References.NOTE_ID + ","
                + NotesHashtags.HASHTAG_ID + " INTEGER NOT NULL " + References.HASHTAG_ID + ","
                + "UNIQUE (" + NotesHashtags.NOTE_ID + "," + NotesHashtags.HASHTAG_ID
                        + ") ON CONFLICT REPLACE"
                + ")");

        db.execSQL("CREATE TABLE " + Tables.NOTES_MENTIONS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NotesMentions.NOTE_ID + " INTEGER NOT NULL " + References.NOTE_ID + ","
                + NotesMentions.MENTION_ID + " INTEGER NOT NULL " + References.MENTION_ID + ","
                + "UNIQUE (" + NotesMentions.NOTE_ID + "," + NotesMentions.MENTION_ID
                + ") ON CONFLICT REPLACE"
                + ")");

        // Runs after every base table exists, because each trigger body names tables created
        // above.
        createNoteSearch(db);
        createDeleteTriggers(db);
        createReverseDeleteTriggers(db);
    }

    private void createNoteSearch(SQLiteDatabase db) {
        // Keeps one full-text row per note, keyed by note_id and filled only by the triggers
        // below.
        db.execSQL("CREATE VIRTUAL TABLE " + Tables.NOTES_SEARCH + " USING fts3("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NotesSearch.BODY + " TEXT NOT NULL,"
                + NotesSearch.NOTE_ID + " INTEGER NOT NULL " + References.NOTE_ID + ","
                + "UNIQUE (" + NotesSearch.NOTE_ID + ") ON CONFLICT REPLACE"
                + ")");

        // Copies the new note's _ID and content, in the same order as the column list in
        // Qualified.NOTES_SEARCH.
        db.execSQL("CREATE TRIGGER " + Triggers.NOTES_SEARCH_INSERT + " AFTER INSERT ON "
                + Tables.NOTES + " BEGIN INSERT INTO " + Qualified.NOTES_SEARCH + " "
                + " VALUES(new." + NoteContract.Notes._ID + ", new."
                + NoteContract.Notes.NOTE_CONTENT + "); END;");

        db.execSQL("CREATE TRIGGER " + Triggers.NOTES_SEARCH_DELETE + " AFTER DELETE ON "
                + Tables.NOTES + " BEGIN DELETE FROM " + Tables.NOTES_SEARCH + " "
                + " WHERE " + Qualified.NOTES_SEARCH_NOTE_ID + "=old."
                + NoteContract.Notes._ID + "; END;");

        // Fires on any update to a note, including changes only to sync columns, and rewrites the
        // body each time.
        db.execSQL("CREATE TRIGGER " + Triggers.NOTES_SEARCH_UPDATE + " AFTER UPDATE ON "
                + Tables.NOTES + " BEGIN UPDATE " + Tables.NOTES_SEARCH + " SET "
                + NotesSearch.BODY + "=new." + NoteContract.Notes.NOTE_CONTENT + " WHERE "
                + NotesSearch.NOTE_ID + "=old." + NoteContract.Notes._ID + "; END;");

    }

    private void createDeleteTriggers(SQLiteDatabase db) {
        // Deleting note rows here also fires HASHTAGS_DELETE and MENTIONS_DELETE for each link row
        // removed.
        db.execSQL("CREATE TRIGGER " + Triggers.NOTES_HASHTAGS_DELETE + " AFTER DELETE ON "
                + Tables.NOTES + " BEGIN DELETE FROM " + Tables.NOTES_HASHTAGS + " "
                + "WHERE " + Qualified.NOTES_HASHTAGS_NOTE_ID + "=old." + NoteContract.Notes._ID + "; END;");

        db.execSQL("CREATE TRIGGER " + Triggers.NOTES_MENTIONS_DELETE + " AFTER DELETE ON "
                + Tables.NOTES + " BEGIN DELETE FROM " + Tables.NOTES_MENTIONS + " "
                + "WHERE " + Qualified.NOTES_MENTIONS_NOTE_ID + "=old." + NoteContract.Notes._ID + "; END;");

        // Runs after the link row is already gone. For example, if hashtag 3 is linked to notes 1
        // and 2, deleting note 1 keeps hashtag 3 because note 2 still references it, and deleting
        // note 2 then removes it.
        db.execSQL("CREATE TRIGGER " + Triggers.HASHTAGS_DELETE + " AFTER DELETE ON "
                + Tables.NOTES_HASHTAGS + " BEGIN DELETE FROM " + Tables.HASHTAGS + " WHERE "
                + Qualified.HASHTAGS_HASHTAG_ID + "=old." + NotesHashtags.HASHTAG_ID
                + " AND " + Qualified.HASHTAGS_HASHTAG_ID + " NOT IN (SELECT DISTINCT "
                + NotesHashtags.HASHTAG_ID + " FROM " + Tables.NOTES_HASHTAGS + "); END;");

        db.execSQL("CREATE TRIGGER " + Triggers.MENTIONS_DELETE + " AFTER DELETE ON "
                + Tables.NOTES_MENTIONS + " BEGIN DELETE FROM " + Tables.MENTIONS + " WHERE "
                + Qualified.MENTIONS_MENTION_ID + "=old." + NotesMentions.MENTION_ID
                + " AND " + Qualified.MENTIONS_MENTION_ID + " NOT IN (SELECT DISTINCT "
                + NotesMentions.MENTION_ID + " FROM " + Tables.NOTES_MENTIONS + "); END;");
    }

    /**
     * Uses the same types and defaults as onCreate, so upgraded and freshly created notes tables
     * match. Existing rows receive dirty 1, deleted 0, server id null and sync id -1.
     */
    private void addSyncColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN " + NoteContract.Notes.NOTE_DELETED + " BOOLEAN NOT NULL DEFAULT 0;");
        db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN " + NoteContract.Notes.NOTE_DIRTY + " BOOLEAN NOT NULL DEFAULT 1;");
        db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN " + NoteContract.Notes.NOTE_SERVER_ID + " TEXT DEFAULT NULL;");
        db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN " + NoteContract.Notes.NOTE_SYNC_ID + " INTEGER NOT NULL DEFAULT -1;");
    }

    /**
     * Deleting a hashtag or mention removes every link row that still points at it.
     */
    private void createReverseDeleteTriggers(SQLiteDatabase db) {
        db.execSQL("CREATE TRIGGER " + Triggers.HASHTAGS_NOTES_DELETE + " AFTER DELETE ON "
                + Tables.HASHTAGS + " BEGIN DELETE FROM " + Tables.NOTES_HASHTAGS + " "
                + "WHERE " + Qualified.NOTES_HASHTAGS_HASHTAG_ID + "=old." + NoteContract.Hashtags._ID + "; END;");

        db.execSQL("CREATE TRIGGER " + Triggers.MENTIONS_NOTES_DELETE + " AFTER DELETE ON "
                + Tables.MENTIONS + " BEGIN DELETE FROM " + Tables.NOTES_MENTIONS + " "
                + "WHERE " + Qualified.NOTES_MENTIONS_MENTION_ID + "=old." + NoteContract.Mentions._ID + "; END;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Set only when the old version matches no known case.
        boolean dropAll = false;

        // each step falls through to the next so older databases get every migration
        switch (oldV) {
            // Tracing the fall-through: version 4 runs all three steps, version 5 skips the
            // trigger step, version 6 runs only the server id update, and version 7 runs nothing.
            case VER_LAUNCH:
                createReverseDeleteTriggers(db);
            case VER_CLEANUP:
                addSyncColumns(db);
            case VER_SYNC:
                // Overwrites the server id of every existing note with 0.
                db.execSQL("UPDATE " + Tables.NOTES + " SET " + NoteContract.Notes.NOTE_SERVER_ID + "=0;");
            case VER_PUSH:
                break;
            // Any other old version, such as 3, is treated as unknown and rebuilt.
            default:
                dropAll = true;
                break;
        }

        // if new version is not known or we're recovering from an unknown old version,
        // destroy the old data and rebuild.
        if (newV != VER_PUSH || dropAll) {
            Log.w("Destroying old data during upgrade");

            // The IF EXISTS clauses keep this from failing when a table or trigger is absent, for
            // instance when dropping a table has already removed that table's triggers.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.HASHTAGS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.MENTIONS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTES_HASHTAGS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTES_MENTIONS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTES_SEARCH);

            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.NOTES_HASHTAGS_DELETE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.NOTES_MENTIONS_DELETE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.HASHTAGS_DELETE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.HASHTAGS_NOTES_DELETE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.MENTIONS_DELETE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.MENTIONS_NOTES_DELETE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.NOTES_SEARCH_DELETE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.NOTES_SEARCH_INSERT);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.NOTES_SEARCH_UPDATE);

            // Recreates an empty schema, so every note, hashtag and mention from before is lost.
            onCreate(db);
        }
    }

    /**
     * Deletes the database file by name, without needing a helper instance, so the next open
     * through this helper calls onCreate.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }

}

/*
 * Checks how NoteDatabase upgrades a database. The test writes note.db by hand in the layout of an
 * older schema version, opens it through NoteDatabase, and compares the result with a freshly
 * created database. schema reduces a database to a sorted list of its sqlite_master entries plus
 * the notes column definitions, so two databases match when they have the same tables, triggers,
 * indexes and columns. Versions 4 to 6 must keep their one note; version 3 must come back empty.
 */
package com.ryanharter.hashnote.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Opening a database left by an older version of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteDatabaseTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void upgradeFrom4To6KeepsNotesAndEndsWithCurrentSchema() {
        // The reference schema is read first; createOldDatabase later deletes this file, so each
        // round starts over.
        List<String> current = schemaOfFreshDatabase();
        for (int version = 4; version <= 6; version++) {
            createOldDatabase(version);
            // Opening a file whose stored version is below the helper's version makes
            // SQLiteOpenHelper run the upgrade.
            NoteDatabase helper = new NoteDatabase(ctx);
            SQLiteDatabase db = helper.getWritableDatabase();
            assertEquals("from " + version, current, schema(db));
            // Every start version must end with the same single row: note_content, note_server_id,
            // note_dirty, note_deleted and note_sync_id, joined by '|'.
            assertEquals("from " + version, Arrays.asList("kept #tag|0|1|0|-1"), rows(db,
                    "SELECT note_content || '|' || note_server_id || '|' || note_dirty || '|' || note_deleted"
                            + " || '|' || note_sync_id FROM notes"));
            // The helper is closed before the next round deletes and rebuilds the file.
            helper.close();
        }
    }

    @Test
    public void upgradeFromUnknownVersionRebuildsEmptyDatabase() {
        List<String> current = schemaOfFreshDatabase();
        // Version 3 is older than the three upgrade starts tested above, and the result must still
        // have the current schema, with no notes.
        createOldDatabase(3);
        NoteDatabase helper = new NoteDatabase(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(current, schema(db));
        assertEquals(Collections.emptyList(), rows(db, "SELECT note_content FROM notes"));
        helper.close();
    }

    private List<String> schemaOfFreshDatabase() {
        NoteDatabase helper = new NoteDatabase(ctx);
        List<String> schema = schema(helper.getWritableDatabase());
        helper.close();
        return schema;
    }

    /** Every table, trigger and index by name, with the columns of notes (in any order). */
    private static List<String> schema(SQLiteDatabase db) {
        // sqlite_master also lists the tables SQLite creates behind the fts3 table, so those must
        // match too.
        List<String> schema = rows(db, "SELECT type || ' ' || name FROM sqlite_master");
        // notnull is quoted because it is an SQLite keyword, and a column without a default shows
        // as an empty string.
        schema.addAll(rows(db, "SELECT name || ' ' || type || ' ' || \"notnull\" || ' ' || ifnull(dflt_value, '')"
                + " FROM pragma_table_info('notes')"));
        // Sorting makes the comparison ignore the order of creation and of columns.
        Collections.sort(schema);
        return schema;
    }

    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        return rows;
    }

    /**
     * note.db as an older version left it, holding one note. Version 4 has no reverse delete
     * triggers and no sync columns; 5 adds the triggers, 6 the columns.
     */
    private void createOldDatabase(int version) {
        // Removes whatever the helper made before, so the hand-built file starts from nothing.
        NoteDatabase.deleteDatabase(ctx);
        File file = ctx.getDatabasePath("note.db");
        // SQLite does not create missing directories, so the databases directory is made first.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, note_content TEXT NOT NULL,"
                + " note_created_at INTEGER NOT NULL, note_updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE VIRTUAL TABLE notes_search USING fts3(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " body TEXT NOT NULL, note_id INTEGER NOT NULL REFERENCES notes(_id), UNIQUE (note_id) ON CONFLICT REPLACE)");
        // The three triggers keep notes_search in step with notes on insert, delete and update.
        db.execSQL("CREATE TRIGGER notes_search_insert AFTER INSERT ON notes BEGIN"
                + " INSERT INTO notes_search(note_id, body) VALUES(new._id, new.note_content); END;");
        db.execSQL("CREATE TRIGGER notes_search_delete AFTER DELETE ON notes BEGIN"
                + " DELETE FROM notes_search WHERE note_id=old._id; END;");
        db.execSQL("CREATE TRIGGER notes_search_update AFTER UPDATE ON notes BEGIN"
                + " UPDATE notes_search SET body=new.note_content WHERE note_id=old._id; END;");
        for (String tag : new String[]{"hashtag", "mention"}) {
            // For "hashtag" this gives hashtags, notes_hashtags and hashtag_id; for "mention" it
            // gives mentions, notes_mentions and mention_id.
            String tags = tag + "s", links = "notes_" + tags, id = tag + "_id";
            db.execSQL("CREATE TABLE " + tags + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + tag + "_name TEXT NOT NULL,"
                    + " UNIQUE (" + tag + "_name) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE " + links + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " note_id INTEGER NOT NULL REFERENCES notes(_id), " + id + " INTEGER NOT NULL REFERENCES " + tags + "(_id),"
                    + " UNIQUE (note_id," + id + ") ON CONFLICT REPLACE)");
            db.execSQL("CREATE TRIGGER " + links + "_delete AFTER DELETE ON notes BEGIN"
                    + " DELETE FROM " + links + " WHERE note_id=old._id; END;");
            // When a link is deleted, its tag goes too, but only if no other link still uses that
            // tag.
            db.execSQL("CREATE TRIGGER " + tags + "_delete AFTER DELETE ON " + links + " BEGIN DELETE FROM " + tags
                    + " WHERE _id=old." + id + " AND _id NOT IN (SELECT " + id + " FROM " + links + "); END;");
            if (version >= 5) {
                // From version 5 on, deleting a tag also deletes the links that point to it.
                db.execSQL("CREATE TRIGGER " + tags + "_notes_delete AFTER DELETE ON " + tags + " BEGIN"
                        + " DELETE FROM " + links + " WHERE " + id + "=old._id; END;");
            }
        }
        if (version >= 6) {
            // Version 6 adds the four sync columns with their defaults, so the note inserted below
            // gets those values.
            for (String column : new String[]{"note_deleted BOOLEAN NOT NULL DEFAULT 0",
                    "note_dirty BOOLEAN NOT NULL DEFAULT 1", "note_server_id TEXT DEFAULT NULL",
                    "note_sync_id INTEGER NOT NULL DEFAULT -1"}) {
                db.execSQL("ALTER TABLE notes ADD COLUMN " + column);
            }
        }
        ContentValues note = new ContentValues();
        note.put("note_content", "kept #tag");
        note.put("note_created_at", 1L);
        note.put("note_updated_at", 2L);
        // The note is inserted after the triggers exist, so notes_search gets its row as well.
        db.insert("notes", null, note);
        // SQLiteOpenHelper compares this user version with its own version to decide whether to
        // call onUpgrade.
        db.setVersion(version);
        db.close();
    }
}

/*
 * Serves notes, hashtags and mentions from a SQLite database through content URIs. Each request
 * URI is turned into a code by sUriMatcher. Queries go through buildExpandedSelection, which joins
 * the link tables and hides soft-deleted single notes. Updates and deletes go through
 * buildSimpleSelection, which targets one table. Inserting a note, or updating one note's content,
 * parses its hashtags and mentions with TagUtils and keeps the hashtags, mentions and link tables
 * in step. The helper in mOpenHelper is shared by every call and is replaced when the whole
 * database is deleted through the base content URI.
 */
package com.ryanharter.hashnote.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ryanharter.hashnote.util.SelectionBuilder;
import com.ryanharter.hashnote.util.TagUtils;

import java.util.List;

public class NoteProvider extends ContentProvider {

    /**
     * Set in onCreate and replaced by deleteDatabase. Each operation asks it for a database at
     * call time, so calls made after a replacement use the new helper.
     */
    private NoteDatabase mOpenHelper;

    /**
     * Match codes are grouped by hundreds: 1xx for note URIs, 2xx for hashtag URIs, 3xx for
     * mention URIs and 4xx for orphan cleanup. They only need to be distinct within sUriMatcher.
     */
    private static final int NOTES = 100;
    private static final int NOTES_ID = 101;
    private static final int NOTES_ID_HASHTAGS = 102;
    private static final int NOTES_ID_MENTIONS = 103;
    private static final int NOTES_SEARCH = 104;
    private static final int NOTES_DIRTY = 105;
    private static final int NOTES_SERVER_ID = 106;

    private static final int HASHTAGS = 200;
    private static final int HASHTAGS_ID = 201;
    private static final int HASHTAGS_ID_NOTES = 202;

    private static final int MENTIONS = 300;
    private static final int MENTIONS_ID = 301;
    private static final int MENTIONS_ID_NOTES = 302;

    private static final int DELETE_ORPHANED_HASHTAGS = 400;
    private static final int DELETE_ORPHANED_MENTIONS = 401;

    /**
     * Table-qualified id columns for the where clauses of joined selections, where a bare _id
     * would be ambiguous between notes, hashtags and mentions.
     */
    private interface Qualified {
        String NOTES_ID = "notes._id";

        String HASHTAGS_ID = "hashtags._id";

        String MENTIONS_ID = "mentions._id";
    }

    /**
     * Built once when the class loads and shared by every provider method.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        // With NO_MATCH as the root code, an unregistered URI matches as -1. That value reaches
        // the default branch of each switch, which throws UnsupportedOperationException.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = NoteContract.CONTENT_AUTHORITY;

        // note URIs
        matcher.addURI(authority, "notes", NOTES);
        // A '#' segment matches digits only, so notes/42 gives NOTES_ID. Literal segments such as
        // dirty and server_id cannot be taken as an id.
        matcher.addURI(authority, "notes/#", NOTES_ID);
        matcher.addURI(authority, "notes/#/hashtags", NOTES_ID_HASHTAGS);
        matcher.addURI(authority, "notes/#/mentions", NOTES_ID_MENTIONS);
        // A '*' segment matches any text, so the search query and the server id are read back from
        // the last path segment by NoteContract.
        matcher.addURI(authority, "notes/search/*", NOTES_SEARCH);
        matcher.addURI(authority, "notes/dirty", NOTES_DIRTY);
        matcher.addURI(authority, "notes/server_id/*", NOTES_SERVER_ID);

        // hashtag URIs
        matcher.addURI(authority, "hashtags", HASHTAGS);
        matcher.addURI(authority, "hashtags/#", HASHTAGS_ID);
        matcher.addURI(authority, "hashtags/#/notes", HASHTAGS_ID_NOTES);
        // deleteOrphans is not numeric, so it never collides with hashtags/#.
        matcher.addURI(authority, "hashtags/deleteOrphans", DELETE_ORPHANED_HASHTAGS);

        // mention URIs
        matcher.addURI(authority, "mentions", MENTIONS);
        matcher.addURI(authority, "mentions/#", MENTIONS_ID);
        matcher.addURI(authority, "mentions/#/notes", MENTIONS_ID_NOTES);
        matcher.addURI(authority, "mentions/deleteOrphans", DELETE_ORPHANED_MENTIONS);


        return matcher;
    }


    @Override
    public boolean onCreate() {
        // Only the helper is created here; the database is fetched per operation with
        // getReadableDatabase or getWritableDatabase. Returning true reports a successful start.
        mOpenHelper = new NoteDatabase(getContext());
        return true;
    }

    /**
     * Closes the helper before NoteDatabase deletes the database, so no open connection is left
     * behind. A fresh helper is then created, because every later call still reads mOpenHelper.
     */
    private void deleteDatabase(){
        mOpenHelper.close();
        Context context = getContext();
        NoteDatabase.deleteDatabase(context);
        mOpenHelper = new NoteDatabase(getContext());
    }

    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case NOTES:
                return "vnd.android.cursor.dir/vnd.hashnote.note";
            case NOTES_ID:
                return "vnd.android.cursor.item/vnd.hashnote.note";
            case NOTES_ID_HASHTAGS:
                return "vnd.android.cursor.dir/vnd.hashnote.hashtag";
            case NOTES_ID_MENTIONS:
                return "vnd.android.cursor.dir/vnd.hashnote.mention";
            case NOTES_SEARCH:
                return "vnd.android.cursor.dir/vnd.hashnote.note";
            case NOTES_DIRTY:
                return "vnd.android.cursor.dir/vnd.hashnote.note";
            case NOTES_SERVER_ID:
                return "vnd.android.cursor.item/vnd.hashnote.note";
            case HASHTAGS:
                return "vnd.android.cursor.dir/vnd.hashnote.hashtag";
            case HASHTAGS_ID:
                return "vnd.android.cursor.item/vnd.hashnote.hashtag";
            case HASHTAGS_ID_NOTES:
                return "vnd.android.cursor.dir/vnd.hashnote.note";
            case MENTIONS:
                return "vnd.android.cursor.dir/vnd.hashnote.mention";
            case MENTIONS_ID:
                return "vnd.android.cursor.item/vnd.hashnote.mention";
            case MENTIONS_ID_NOTES:
                return "vnd.android.cursor.dir/vnd.hashnote.note";
            case DELETE_ORPHANED_HASHTAGS:
                return null;
            case DELETE_ORPHANED_MENTIONS:
                return null;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);

        }
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        SelectionBuilder builder = buildExpandedSelection(uri);
        return builder.where(selection, selectionArgs).query(db, columns, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        final int match = sUriMatcher.match(uri);
        // parseBoolean ignores case. So caller_is_syncadapter=TRUE sets shouldSync to false, while
        // an absent, empty or other value such as yes leaves it true.
        String syncToNetwork = uri.getQueryParameter("caller_is_syncadapter");

        Uri retVal;
        boolean shouldSync = true;
        if (!TextUtils.isEmpty(syncToNetwork)) {
            if(Boolean.parseBoolean(syncToNetwork)){
                shouldSync = false;
            }
        }
        switch (match) {
            case NOTES: {
                // insertOrThrow throws on failure, so the method ends before any hashtag or
                // mention is linked.
                long id = db.insertOrThrow("notes", null, values);

                // parse hashtags
                List<String> hashtags = TagUtils.getHashtags(values.getAsString("note_content"));
                // For each parsed name, the hashtags table is searched by hashtag_name. The
                // existing row is reused, or a new row is created, and then a link row ties it to
                // the new note.
                for (String hashtag : hashtags) {
                    Cursor cursor = buildExpandedSelection(NoteContract.Hashtags.CONTENT_URI)
                            .where("hashtag_name=?", hashtag)
                            .query(db, new String[]{BaseColumns._ID}, null);
                    int hashId;
                    // No row has this name yet. A hashtags row is created and its URI is notified,
                    // so observers of that hashtag see it appear.
                    if (cursor.getCount() == 0) {
                        // create the hashtag
                        ContentValues hashValues = new ContentValues();
                        hashValues.put("hashtag_name", hashtag);
                        hashId = (int)db.insertOrThrow("hashtags", null, hashValues);
                        getContext().getContentResolver().notifyChange(NoteContract.Hashtags.buildHashtagUri(hashId), null);
                    } else {
                        // The first matching row's _id, in column 0, is reused.
                        cursor.moveToFirst();
                        hashId = cursor.getInt(0);
                    }
                    cursor.close();

                    // create the notes_hashtags relation
                    ContentValues noteValues = new ContentValues();
                    noteValues.put("hashtag_id", hashId);
                    noteValues.put("note_id", id);
                    // insert, unlike insertOrThrow, returns -1 rather than throwing. A link row
                    // that fails is skipped and the loop moves on to the next name.
                    db.insert("notes_hashtags", null, noteValues);
                }

                // parse mentions
                List<String> mentions = TagUtils.getMentions(values.getAsString("note_content"));
                // Mentions follow the same find-or-create-then-link steps as hashtags, using the
                // mentions and notes_mentions tables.
                for (String mention : mentions) {
                    Cursor cursor = buildExpandedSelection(NoteContract.Mentions.CONTENT_URI)
                            .where("mention_name=?", mention)
                            .query(db, new String[]{BaseColumns._ID}, null);
                    int mentionId;
                    if (cursor.getCount() == 0) {
                        // create the mention
                        ContentValues mentionValues = new ContentValues();
                        mentionValues.put("mention_name", mention);
                        mentionId = (int)db.insertOrThrow("mentions", null, mentionValues);
                        getContext().getContentResolver().notifyChange(NoteContract.Mentions.buildMentionUri(mentionId), null);
                    } else {
                        cursor.moveToFirst();
                        mentionId = cursor.getInt(0);
                    }
                    cursor.close();

                    // create the notes_mentions relation
                    ContentValues noteValues = new ContentValues();
                    noteValues.put("mention_id", mentionId);
                    noteValues.put("note_id", id);
                    db.insert("notes_mentions", null, noteValues);
                }

                // Only the note URI carries the sync flag. The two-argument notifyChange calls for
                // tag URIs do not take it.
                getContext().getContentResolver().notifyChange(uri, null, shouldSync);
                // The result is the new note's URI, built from the row id returned by
                // insertOrThrow.
                retVal = NoteContract.Notes.buildNoteUri(id);
                break;
            }
            case NOTES_ID_HASHTAGS: {
                // A link row is inserted directly. The values must carry both note_id and
                // hashtag_id, because the note id in the URI is not added to them.
                db.insertOrThrow("notes_hashtags", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The returned URI is built from the hashtag_id value, not from the new link row's
                // id.
                retVal = NoteContract.Hashtags.buildNoteUri(values.getAsInteger("hashtag_id"));
                break;
            }
            case NOTES_ID_MENTIONS: {
                db.insertOrThrow("notes_mentions", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                retVal = NoteContract.Mentions.buildNoteUri(values.getAsInteger("mention_id"));
                break;
            }
            // A bare hashtags row is inserted with no note link and no parsing.
            case HASHTAGS: {
                long id = db.insertOrThrow("hashtags", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                retVal = NoteContract.Hashtags.buildHashtagUri(id);
                break;
            }
            case MENTIONS: {
                long id = db.insertOrThrow("mentions", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                retVal = NoteContract.Mentions.buildMentionUri(id);
                break;
            }
            // Matched codes that name queries or single rows, such as NOTES_ID, NOTES_SEARCH or
            // NOTES_DIRTY, cannot be inserted into and throw here.
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        return retVal;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).update(db, values);

        // The flag is parsed as in insert: only a value that parses as true turns network sync
        // off.
        String syncToNetwork = uri.getQueryParameter("caller_is_syncadapter");
        boolean shouldSync = true;
        if (!TextUtils.isEmpty(syncToNetwork)) {
            if(Boolean.parseBoolean(syncToNetwork)){
                shouldSync = false;
            }
        }

        final int match = sUriMatcher.match(uri);
        switch(match){
            case NOTES_ID:
                // Only single-note updates touch links. Other URIs just update and notify, and so
                // does an update that neither sets the content nor deletes the note.
                if (!values.containsKey("note_content") && values.getAsBoolean("note_deleted") != Boolean.TRUE) break;
                // The note id is read from the URI path, and the link reconciliation below works
                // on that note only.
                int noteID = (int)NoteContract.Notes.getNoteId(uri);

                // get hashtags currently associated with note
                SelectionBuilder expandedBuilder = buildExpandedSelection(NoteContract.Notes.buildHashtagUri(noteID));
                // Column 0 is read as the hashtag id and column 1 as the hashtag name of each link
                // the note has now.
                Cursor current = expandedBuilder.query(db, new String[]{BaseColumns._ID, "hashtag_name"}, null);

                // get hashtags in the newly edited note
                List<String> hashtags = TagUtils.getHashtags(values.getAsString("note_content"));

                // keep hashtags still in the note, drop relations to the others
                if (current.moveToFirst()) {
                    do {
                        String hashtagName = current.getString(1);
                        // Trace: the note is linked to a and b, and the new content has b and c.
                        // Row a is not in the list, so its link is deleted and a is notified. Row
                        // b is in the list and is taken out of it, leaving only c to be linked
                        // below. When note_deleted is true, every current link is dropped.
                        if (hashtags.contains(hashtagName) && values.getAsBoolean("note_deleted") != Boolean.TRUE) {
                            // This removes items from the list that TagUtils returned, so that
                            // list must allow removal.
                            hashtags.remove(hashtagName);
                        } else {
                            int hashId = current.getInt(0);

                            // remove hashtag-note relationship
                            new SelectionBuilder().table("notes_hashtags")
                                    .where("hashtag_id=?", String.valueOf(hashId))
                                    .where("note_id=?", String.valueOf(noteID))
                                    .delete(db);

                            // The hashtag's URI is notified, so views of its notes refresh.
                            getContext().getContentResolver().notifyChange(NoteContract.Hashtags.buildHashtagUri(hashId), null);
                        }
                    } while (current.moveToNext());
                }
                current.close();

                // Each remaining name gets a link, reusing its hashtags row if the name is known,
                // as insert() does.
                if (values.getAsBoolean("note_deleted") != Boolean.TRUE) {
                    for (String hashtag : hashtags) {
                        ContentValues hashtagInsertValues = new ContentValues();
                        hashtagInsertValues.put("hashtag_name", hashtag);
                        Cursor known = buildExpandedSelection(NoteContract.Hashtags.CONTENT_URI)
                                .where("hashtag_name=?", hashtag).query(db, new String[]{BaseColumns._ID}, null);
                        // The name is looked up first, so an existing hashtag keeps its id. Only
                        // an unknown name gets a new row, and that insert throws on failure.
                        int hashId = known.moveToFirst() ? known.getInt(0) : (int)db.insertOrThrow("hashtags", null, hashtagInsertValues);
                        known.close();
                        // The hashtag is notified even when its row was reused, since it now links
                        // one more note.
                        getContext().getContentResolver().notifyChange(NoteContract.Hashtags.buildHashtagUri(hashId), null);

                        ContentValues noteValues = new ContentValues();
                        noteValues.put("hashtag_id", hashId);
                        noteValues.put("note_id", noteID);
                        // Here insert returns -1 rather than throwing, so a link row that fails
                        // does not stop the other names.
                        db.insert("notes_hashtags", null, noteValues);
                    }
                }

                // get mentions currently associated with note
                expandedBuilder = buildExpandedSelection(NoteContract.Notes.buildMentionUri(noteID));
                current = expandedBuilder.query(db, new String[]{BaseColumns._ID, "mention_name"}, null);

                // get mentions in the newly edited note
                List<String> mentions = TagUtils.getMentions(values.getAsString("note_content"));

                // keep mentions still in the note, drop relations to the others
                if (current.moveToFirst()) {
                    do {
                        String mentionName = current.getString(1);
                        // As with hashtags, a mention is kept only if it is still parsed from the
                        // content and the note is not being deleted.
                        if (mentions.contains(mentionName) && values.getAsBoolean("note_deleted") != Boolean.TRUE) {
                            mentions.remove(mentionName);
                        } else {
                            int mentionId = current.getInt(0);

                            // remove mention-note relationship
                            new SelectionBuilder().table("notes_mentions")
                                    .where("mention_id=?", String.valueOf(mentionId))
                                    .where("note_id=?", String.valueOf(noteID))
                                    .delete(db);

                            getContext().getContentResolver().notifyChange(NoteContract.Mentions.buildMentionUri(mentionId), null);
                        }
                    } while (current.moveToNext());
                }
                current.close();

                // New mention links are added only when the note is not being deleted, reusing a
                // mentions row whose name is known.
                if (values.getAsBoolean("note_deleted") != Boolean.TRUE) {
                    for (String mention : mentions) {
                        ContentValues mentionInsertValues = new ContentValues();
                        mentionInsertValues.put("mention_name", mention);
                        Cursor known = buildExpandedSelection(NoteContract.Mentions.CONTENT_URI)
                                .where("mention_name=?", mention).query(db, new String[]{BaseColumns._ID}, null);
                        int mentionId = known.moveToFirst() ? known.getInt(0) : (int)db.insertOrThrow("mentions", null, mentionInsertValues);
                        known.close();
                        getContext().getContentResolver().notifyChange(NoteContract.Mentions.buildMentionUri(mentionId), null);

                        ContentValues noteValues = new ContentValues();
                        noteValues.put("mention_id", mentionId);
                        noteValues.put("note_id", noteID);
                        db.insert("notes_mentions", null, noteValues);
                    }
                }
        }
        // This runs for every URI, even when retVal is 0. So observers of the updated URI are
        // always told, with the sync flag from caller_is_syncadapter.
        getContext().getContentResolver().notifyChange(uri, null, shouldSync);
        return retVal;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // This starts at 1 and is only replaced by the default branch's row count. A
        // whole-database delete and the orphan cleanups all return 1.
        int retVal = 1;

        String syncToNetwork = uri.getQueryParameter("caller_is_syncadapter");
        // Unlike insert and update, the default here is no sync. Only a present value that does
        // not parse as true turns sync on: an absent value gives false, =false gives true, and
        // =true gives false.
        boolean shouldSync = false;
        if (!TextUtils.isEmpty(syncToNetwork)) {
            if(Boolean.parseBoolean(syncToNetwork)){
                shouldSync = false;
            }else{
                shouldSync = true;
            }
        }

        // Uri.equals compares the full string. So only the bare base URI wipes the whole database,
        // and any added path or query string sends the URI to the matcher instead.
        if(uri.equals(NoteContract.BASE_CONTENT_URI)){
            deleteDatabase();
            getContext().getContentResolver().notifyChange(uri, null, shouldSync);
        }else {
            final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

            final int match = sUriMatcher.match(uri);
            switch (match) {
                case DELETE_ORPHANED_HASHTAGS:
                    // Drops every hashtag that no live note links to. Raw SQL returns no row
                    // count, so retVal stays 1 and no change is notified.
                    db.execSQL("DELETE FROM hashtags  WHERE hashtags._id NOT IN (" +
                            "SELECT notes_hashtags.hashtag_id FROM notes_hashtags" +
                            " JOIN notes ON notes_hashtags.note_id=notes._ID" +
                            " WHERE note_deleted =0);");
                    break;
                case DELETE_ORPHANED_MENTIONS:
                    // This mirrors the hashtag cleanup: it removes mentions with no link to a note
                    // whose note_deleted is 0.
                    db.execSQL("DELETE FROM mentions  WHERE mentions._id NOT IN (" +
                            "SELECT notes_mentions.mention_id FROM notes_mentions" +
                            " JOIN notes ON notes_mentions.note_id=notes._ID" +
                            " WHERE note_deleted =0);");
                    break;
                default:
                    // Every other URI deletes rows from the single table chosen by
                    // buildSimpleSelection, and an unmatched URI throws there. For notes/# this
                    // removes the note row, not just its soft-delete flag.
                    SelectionBuilder builder = buildSimpleSelection(uri);
                    retVal = builder.where(selection, selectionArgs).delete(db);
                    getContext().getContentResolver().notifyChange(uri, null, shouldSync);
                    switch (match) {
                        // After a single note is deleted, the full hashtag and mention lists are
                        // notified as well, since that note may have been among their links.
                        case NOTES_ID:
                            getContext().getContentResolver().notifyChange(NoteContract.Hashtags.CONTENT_URI, null);
                            getContext().getContentResolver().notifyChange(NoteContract.Mentions.CONTENT_URI, null);
                            break;
                    }
            }
        }
        return retVal;
    }

    /**
     * Write-side selections each name one real table plus key conditions, with no note_deleted
     * filter. Sub-URIs point at link rows, so deleting notes/5/hashtags removes that note's links
     * and leaves the hashtags in place. NOTES_SEARCH and NOTES_DIRTY are absent, so updating or
     * deleting through them throws.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case NOTES: {
                return builder.table("notes");
            }
            case NOTES_ID: {
                final long noteId = NoteContract.Notes.getNoteId(uri);
                return builder.table("notes")
                        .where(BaseColumns._ID + "=?", String.valueOf(noteId));
            }
            case NOTES_ID_HASHTAGS: {
                final long noteId = NoteContract.Notes.getNoteId(uri);
                return builder.table("notes_hashtags")
                        .where("note_id=?", String.valueOf(noteId));
            }
            case NOTES_ID_MENTIONS: {
                final long noteId = NoteContract.Notes.getNoteId(uri);
                return builder.table("notes_mentions")
                        .where("note_id=?", String.valueOf(noteId));
            }
            case NOTES_SERVER_ID: {
                final String serverId = NoteContract.Notes.getServerId(uri);
                return builder.table("notes")
                        .where("note_server_id=?", serverId);
            }
            case HASHTAGS: {
                return builder.table("hashtags");
            }
            case HASHTAGS_ID: {
                final long hashtagId = NoteContract.Hashtags.getHashtagId(uri);
                return builder.table("hashtags")
                        .where(BaseColumns._ID + "=?", String.valueOf(hashtagId));
            }
            case HASHTAGS_ID_NOTES: {
                final long hashtagId = NoteContract.Hashtags.getHashtagId(uri);
                return builder.table("notes_hashtags")
                        .where("hashtag_id=?", String.valueOf(hashtagId));
            }
            case MENTIONS: {
                return builder.table("mentions");
            }
            case MENTIONS_ID: {
                final long mentionId = NoteContract.Mentions.getMentionId(uri);
                return builder.table("mentions")
                        .where(BaseColumns._ID + "=?", String.valueOf(mentionId));
            }
            case MENTIONS_ID_NOTES: {
                final long mentionId = NoteContract.Mentions.getMentionId(uri);
                return builder.table("notes_mentions")
                        .where("mention_id=?", String.valueOf(mentionId));
            }
            // Selects soft-deleted notes joined through their links to hashtags. The _id column is
            // qualified because several of the joined tables have one.
            case DELETE_ORPHANED_HASHTAGS: {
                return builder.table("notes LEFT OUTER JOIN notes_hashtags ON notes._ID=notes_hashtags.note_id"
                        + " LEFT OUTER JOIN hashtags ON notes_hashtags.hashtag_id=hashtags._ID")
                        .mapToTable(BaseColumns._ID, "notes")
                        .mapToTable(BaseColumns._ID, "hashtags")
                        .where("note_deleted=1");
            }
            case DELETE_ORPHANED_MENTIONS: {
                    return builder.table("notes LEFT OUTER JOIN notes_mentions ON notes._ID=notes_mentions.note_id"
                            + " LEFT OUTER JOIN mentions ON notes_mentions.mention_id=mentions._ID")
                            .mapToTable(BaseColumns._ID, "notes")
                            .mapToTable(BaseColumns._ID, "mentions")
                            .where("note_deleted=1");
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * Read-side selections. Single notes exclude soft-deleted rows, and the sub-URIs join notes to
     * hashtags or mentions through their link tables. The _id column is mapped to a table so that
     * it is not ambiguous in a join. The plain notes list has no note_deleted filter.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case NOTES: {
                return builder.table("notes");
            }
            case NOTES_ID: {
                final long noteId = NoteContract.Notes.getNoteId(uri);
                // A soft-deleted note reads as no row through notes/#, even though update and
                // delete still reach it.
                return builder.table("notes")
                        .where("note_deleted=0")
                        .where(BaseColumns._ID + "=?", String.valueOf(noteId));
            }
            case NOTES_ID_HASHTAGS: {
                final long noteId = NoteContract.Notes.getNoteId(uri);
                // The LEFT OUTER JOINs keep the note row even when it has no links, in which case
                // the hashtag columns are null.
                return builder.table("notes LEFT OUTER JOIN notes_hashtags ON notes._ID=notes_hashtags.note_id"
                        + " LEFT OUTER JOIN hashtags ON notes_hashtags.hashtag_id=hashtags._ID")
                        .mapToTable(BaseColumns._ID, "notes")
                        .mapToTable(BaseColumns._ID, "hashtags")
                        .where(Qualified.NOTES_ID + "=?", String.valueOf(noteId));
            }
            case NOTES_ID_MENTIONS: {
                final long noteId = NoteContract.Notes.getNoteId(uri);
                return builder.table("notes LEFT OUTER JOIN notes_mentions ON notes._ID=notes_mentions.note_id"
                        + " LEFT OUTER JOIN mentions ON notes_mentions.mention_id=mentions._ID")
                        .mapToTable(BaseColumns._ID, "notes")
                        .mapToTable(BaseColumns._ID, "mentions")
                        .where(Qualified.NOTES_ID + "=?", String.valueOf(noteId));
            }
            // Selects notes whose note_dirty flag is 1.
            case NOTES_DIRTY: {
                return builder.table("notes")
                        .where("note_dirty=1");
            }
            case NOTES_SEARCH:{
                final String query = NoteContract.Notes.getSearchQuery(uri);
                // The MATCH operator runs SQLite full-text matching on body, so the URI's search
                // text follows full-text query syntax. The join back to notes supplies the note
                // columns for each hit.
                return builder.table("notes_search LEFT OUTER JOIN notes ON notes_search.note_id=notes._id")
                        .mapToTable(BaseColumns._ID, "notes")
                        .where("body MATCH ?", query);
            }
            case NOTES_SERVER_ID: {
                final String serverId = NoteContract.Notes.getServerId(uri);
                // Matches a note by its note_server_id text rather than by its local _id.
                return builder.table("notes")
                        .where("note_server_id=?", serverId);
            }
            case HASHTAGS: {
                return builder.table("hashtags");
            }
            case HASHTAGS_ID: {
                final long hashtagId = NoteContract.Hashtags.getHashtagId(uri);
                return builder.table("hashtags")
                        .where(BaseColumns._ID + "=?", String.valueOf(hashtagId));
            }
            case HASHTAGS_ID_NOTES: {
                final long hashtagId = NoteContract.Hashtags.getHashtagId(uri);
                // The filter is on hashtags._id, so joined rows that have no hashtag drop out,
                // leaving only notes linked to this hashtag. Soft-deleted notes are not filtered
                // out here.
                return builder.table("notes LEFT OUTER JOIN notes_hashtags ON notes._ID=notes_hashtags.note_id"
                        + " LEFT OUTER JOIN hashtags ON notes_hashtags.hashtag_id=hashtags._ID")
                        .mapToTable(BaseColumns._ID, "notes")
                        .mapToTable(BaseColumns._ID, "hashtags")
                        .where(Qualified.HASHTAGS_ID + "=?", String.valueOf(hashtagId));
            }
            case MENTIONS: {
                return builder.table("mentions");
            }
            case MENTIONS_ID: {
                final long mentionId = NoteContract.Mentions.getMentionId(uri);
                return builder.table("mentions")
                        .where(BaseColumns._ID + "=?", String.valueOf(mentionId));
            }
            case MENTIONS_ID_NOTES: {
                final long mentionId = NoteContract.Mentions.getMentionId(uri);
                // As for hashtags, filtering on mentions._id keeps only notes linked to this
                // mention, soft-deleted ones included.
                return builder.table("notes LEFT OUTER JOIN notes_mentions ON notes._ID=notes_mentions.note_id"
                        + " LEFT OUTER JOIN mentions ON notes_mentions.mention_id=mentions._ID")
                        .mapToTable(BaseColumns._ID, "notes")
                        .mapToTable(BaseColumns._ID, "mentions")
                        .where(Qualified.MENTIONS_ID + "=?", String.valueOf(mentionId));
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

}

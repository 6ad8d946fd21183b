/*
 * Checks NoteProvider through the application's ContentResolver, using the URI builders in
 * NoteContract. Small helpers keep each test short. note builds note values with fixed timestamps,
 * and insert and update go through the notes URIs, with update asserting one changed row. id looks
 * up a tag row's _id by name. column reads one column as a sorted list, so results compare without
 * depending on row order. The tests follow hashtag and mention rows and their links through note
 * changes, and they cover the query URIs, orphan and whole-database deletes, the type of each URI,
 * and the sync flag on change notifications.
 */
package com.ryanharter.hashnote.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ryanharter.hashnote.provider.NoteContract.Hashtags;
import com.ryanharter.hashnote.provider.NoteContract.Mentions;
import com.ryanharter.hashnote.provider.NoteContract.Notes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The provider as the app reaches it: through the ContentResolver, from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteProviderTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void insertUpdateAndDeleteKeepTagsAndLinksInStep() {
        // bread and cheese both carry #shared, so the hashtag table must hold it once, next to
        // #old.
        long bread = insert(note("bread #shared @bob"));
        long cheese = insert(note("cheese #shared"));
        long apple = insert(note("apple #old"));
        // a known name is reused, not inserted again
        assertEquals(Arrays.asList("#old", "#shared"), column(Hashtags.CONTENT_URI, "hashtag_name"));

        // adding tags that other notes already have links them to the same rows; #old is orphaned
        update(apple, note("apple #shared @bob"));
        // #old lost its only note and is gone, and apple now links to the same #shared row the
        // others use.
        assertEquals(Arrays.asList("#shared"), column(Hashtags.CONTENT_URI, "hashtag_name"));
        assertEquals(Arrays.asList("#shared"), column(Notes.buildHashtagUri(apple), "hashtag_name"));
        assertEquals(Arrays.asList("@bob"), column(Notes.buildMentionUri(apple), "mention_name"));
        // The #shared row's note list now holds all three notes.
        assertEquals(Arrays.asList("apple #shared @bob", "bread #shared @bob", "cheese #shared"),
                column(Hashtags.buildNoteUri(id(Hashtags.CONTENT_URI, "hashtag_name", "#shared")), "note_content"));
        assertEquals(Arrays.asList("apple #shared @bob", "bread #shared @bob"),
                column(Mentions.buildNoteUri(id(Mentions.CONTENT_URI, "mention_name", "@bob")), "note_content"));

        // an update that leaves the content alone keeps the links
        ContentValues synced = new ContentValues();
        // Changing only note_dirty leaves note_content alone, so the links must stay as they were.
        synced.put("note_dirty", false);
        update(apple, synced);
        assertEquals(Arrays.asList("#shared"), column(Notes.buildHashtagUri(apple), "hashtag_name"));
        assertEquals(Arrays.asList("@bob"), column(Notes.buildMentionUri(apple), "mention_name"));

        // removing them from one note keeps them for the others
        update(apple, note("apple"));
        // #shared still lists bread and cheese, and @bob lists only bread.
        assertEquals(Arrays.asList("bread #shared @bob", "cheese #shared"),
                column(Hashtags.buildNoteUri(id(Hashtags.CONTENT_URI, "hashtag_name", "#shared")), "note_content"));
        assertEquals(Arrays.asList("bread #shared @bob"),
                column(Mentions.buildNoteUri(id(Mentions.CONTENT_URI, "mention_name", "@bob")), "note_content"));

        // marking a note deleted drops all its links
        ContentValues deleted = note("bread #shared @bob");
        deleted.put("note_deleted", true);
        // Setting note_deleted drops bread's links even though its content still has the tags;
        // @bob had no other note, so the mentions table empties.
        update(bread, deleted);
        assertEquals(Collections.emptyList(), column(Notes.buildHashtagUri(bread), "hashtag_name"));
        assertEquals(Collections.emptyList(), column(Mentions.CONTENT_URI, "mention_name"));

        // deleting a note removes it, its links and its search row
        assertEquals(1, cr.delete(Notes.buildNoteUri(cheese), null, null));
        assertEquals(Arrays.asList("apple", "bread #shared @bob"), column(Notes.CONTENT_URI, "note_content"));
        assertEquals(Collections.emptyList(), column(Hashtags.CONTENT_URI, "hashtag_name"));
        assertEquals(Collections.emptyList(), column(Notes.buildSearchUri("cheese"), "body"));
    }

    @Test
    public void queriesSelectByUri() {
        // synced has a server id and note_dirty false, edited uses the defaults, and gone is
        // marked deleted.
        ContentValues synced = note("synced");
        synced.put("note_server_id", "s1");
        synced.put("note_dirty", false);
        long syncedId = insert(synced);
        long editedId = insert(note("edited words"));
        ContentValues gone = note("gone words");
        gone.put("note_deleted", true);
        long goneId = insert(gone);

        assertEquals(Arrays.asList("synced"), column(Notes.buildNoteUri(syncedId), "note_content"));
        // A note marked deleted is not returned through its item URI.
        assertEquals(Collections.emptyList(), column(Notes.buildNoteUri(goneId), "note_content"));
        // edited appears here without setting note_dirty, so a new note counts as dirty unless the
        // values say otherwise.
        assertEquals(Arrays.asList("edited words", "gone words"), column(Notes.buildDirtyUri(), "note_content"));
        // The server-id URI answers with the local _id.
        assertEquals(Arrays.asList(String.valueOf(syncedId)), column(Notes.buildServerNoteUri("s1"), "_id"));

        // the full-text index follows edits
        assertEquals(Arrays.asList("edited words", "gone words"), column(Notes.buildSearchUri("words"), "note_content"));
        // After the edit, "text" finds only the edited note and "words" finds only gone, so the
        // search includes notes marked deleted.
        update(editedId, note("edited text"));
        assertEquals(Arrays.asList(String.valueOf(editedId)), column(Notes.buildSearchUri("text"), "_id"));
        assertEquals(Arrays.asList("gone words"), column(Notes.buildSearchUri("words"), "note_content"));
    }

    @Test
    public void deleteOrphansRemoveTagsOfDeletedNotes() {
        // kept and gone share #keep and @kim; only gone has #old and @ann.
        insert(note("kept #keep @kim"));
        ContentValues gone = note("gone #old @ann #keep @kim");
        gone.put("note_deleted", true);
        insert(gone);
        // tags that no note links to at all
        ContentValues lone = new ContentValues();
        lone.put("hashtag_name", "#lone");
        // These two tags are inserted straight into the tag tables, with no note linked.
        cr.insert(Hashtags.CONTENT_URI, lone);
        lone = new ContentValues();
        lone.put("mention_name", "@lone");
        cr.insert(Mentions.CONTENT_URI, lone);

        // After both orphan deletes, only the tags of the kept note may remain: #old, @ann and
        // both lone tags must go.
        cr.delete(Hashtags.buildOrphanUri(), null, null);
        cr.delete(Mentions.buildOrphanUri(), null, null);
        assertEquals(Arrays.asList("#keep"), column(Hashtags.CONTENT_URI, "hashtag_name"));
        assertEquals(Arrays.asList("@kim"), column(Mentions.CONTENT_URI, "mention_name"));
    }

    @Test
    public void deleteOfTheBaseUriEmptiesTheDatabase() {
        insert(note("kept #keep @kim"));
        // Deleting the base content URI must clear the notes and the tag tables alike.
        cr.delete(Uri.parse(NoteContract.BASE_CONTENT_URI.toString()), null, null);
        assertEquals(Collections.emptyList(), column(Notes.CONTENT_URI, "note_content"));
        assertEquals(Collections.emptyList(), column(Hashtags.CONTENT_URI, "hashtag_name"));
    }

    @Test
    public void getTypeNamesEachUri() {
        // Each row pairs a URI with its expected type. Lists of notes, including search and dirty
        // results and a tag's notes, use Notes.CONTENT_TYPE; single notes and server-id lookups
        // use the item type.
        Object[][] types = {
                {Notes.CONTENT_URI, Notes.CONTENT_TYPE},
                {Notes.buildNoteUri(1), Notes.CONTENT_ITEM_TYPE},
                {Notes.buildHashtagUri(1), Hashtags.CONTENT_TYPE},
                {Notes.buildMentionUri(1), Mentions.CONTENT_TYPE},
                {Notes.buildSearchUri("a b"), Notes.CONTENT_TYPE},
                {Notes.buildDirtyUri(), Notes.CONTENT_TYPE},
                {Notes.buildServerNoteUri("s1"), Notes.CONTENT_ITEM_TYPE},
                {Hashtags.CONTENT_URI, Hashtags.CONTENT_TYPE},
                {Hashtags.buildHashtagUri(1), Hashtags.CONTENT_ITEM_TYPE},
                {Hashtags.buildNoteUri(1), Notes.CONTENT_TYPE},
                {Mentions.CONTENT_URI, Mentions.CONTENT_TYPE},
                {Mentions.buildMentionUri(1), Mentions.CONTENT_ITEM_TYPE},
                {Mentions.buildNoteUri(1), Notes.CONTENT_TYPE},
        };
        for (Object[] type : types) {
            assertEquals(type[0].toString(), type[1], cr.getType((Uri) type[0]));
        }
        // Orphan URIs have no type: getType answers null for them instead of throwing.
        assertNull(cr.getType(Hashtags.buildOrphanUri()));
        assertNull(cr.getType(Mentions.buildOrphanUri()));
        try {
            // A path the provider does not match must throw UnsupportedOperationException.
            cr.getType(Notes.CONTENT_URI.buildUpon().appendPath("x").build());
            fail("unknown uri");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void syncAdapterChangesAskForNoNetworkSync() {
        // The caller_is_syncadapter parameter marks changes made by the sync adapter; their
        // notifications must carry syncToNetwork false.
        Uri fromAdapter = Notes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        long id = Notes.getNoteId(cr.insert(fromAdapter, note("remote")));
        assertEquals(false, syncRequested(fromAdapter));
        Uri noteFromAdapter = Notes.buildNoteUri(id).buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        cr.update(noteFromAdapter, note("remote edit"), null, null);
        assertEquals(false, syncRequested(noteFromAdapter));

        // A local insert and update, through URIs without that parameter, must notify with
        // syncToNetwork true.
        insert(note("local"));
        assertEquals(true, syncRequested(Notes.CONTENT_URI));
        update(id, note("local edit"));
        assertEquals(true, syncRequested(Notes.buildNoteUri(id)));
    }

    /** The syncToNetwork flag of the last change notified for uri. */
    private Boolean syncRequested(Uri uri) {
        Boolean sync = null;
        for (ShadowContentResolver.NotifiedUri notified : shadowOf(cr).getNotifiedUris()) {
            // A later notification for the same uri overwrites an earlier one, so the last one
            // wins; null means the uri was never notified.
            if (notified.uri.equals(uri)) sync = notified.syncToNetwork;
        }
        return sync;
    }

    private static ContentValues note(String content) {
        ContentValues values = new ContentValues();
        values.put("note_content", content);
        values.put("note_created_at", 1L);
        values.put("note_updated_at", 2L);
        return values;
    }

    private long insert(ContentValues values) {
        return Notes.getNoteId(cr.insert(Notes.CONTENT_URI, values));
    }

    private void update(long id, ContentValues values) {
        // Each update here targets one existing note, so exactly one changed row is required.
        assertEquals(1, cr.update(Notes.buildNoteUri(id), values, null, null));
    }

    private long id(Uri uri, String nameColumn, String name) {
        try (Cursor c = cr.query(uri, new String[]{"_id"}, nameColumn + "=?", new String[]{name}, null)) {
            // Fails with the name as its message when no row matches.
            assertTrue(name, c.moveToFirst());
            return c.getLong(0);
        }
    }

    /** The non-null values of one column, sorted. */
    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = cr.query(uri, new String[]{column}, null, null, null)) {
            while (c.moveToNext()) {
                if (!c.isNull(0)) values.add(c.getString(0));
            }
        }
        Collections.sort(values);
        return values;
    }
}

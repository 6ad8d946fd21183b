/*
 * Defines the URI scheme, MIME types, column names and default sort orders for notes, hashtags and
 * mentions under one content authority. Each nested class pairs a CONTENT_URI with builders that
 * append path segments to it, and with getters that read values back out of a URI by fixed segment
 * position. The builders and getters therefore have to agree on segment order: the id always sits
 * at segment 1, and the search query or server id sits at segment 2. The column interfaces are
 * shared with NoteDatabase, which uses the same names when it creates its tables.
 */
package com.ryanharter.hashnote.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class NoteContract {

    public static final String CONTENT_AUTHORITY = "com.ryanharter.hashnote";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // paths
    private static final String PATH_NOTES = "notes";
    private static final String PATH_HASHTAGS = "hashtags";
    private static final String PATH_MENTIONS = "mentions";
    private static final String PATH_SEARCH = "search";
    private static final String PATH_DIRTY = "dirty";
    private static final String PATH_SERVER_ID = "server_id";
    private static final String PATH_DELETE_ORPHANS = "deleteOrphans";

    interface NotesColumns {
        String NOTE_CONTENT = "note_content";
        String NOTE_CREATED_AT = "note_created_at";
        String NOTE_UPDATED_AT = "note_updated_at";
        String NOTE_SERVER_ID = "note_server_id";
        String NOTE_DELETED = "note_deleted";
        String NOTE_DIRTY = "note_dirty";
        String NOTE_SYNC_ID = "note_sync_id";

        /**
         * Shares the notes column interface but is not among the columns that NoteDatabase creates
         * for the notes table.
         */
        String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
    }
    public static class Notes implements NotesColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTES).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.hashnote.note";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.hashnote.note";

        /**
         * Orders notes by last update, newest first.
         */
        public static final String DEFAULT_SORT = NOTE_UPDATED_AT + " DESC";

        public static Uri buildNoteUri(long noteId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(noteId)).build();
        }

        public static Uri buildHashtagUri(long noteId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(noteId)).appendPath(PATH_HASHTAGS).build();
        }

        public static Uri buildMentionUri(long noteId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(noteId)).appendPath(PATH_MENTIONS).build();
        }

        public static Uri buildSearchUri(String query) {
            // The query becomes a single path segment that Uri.Builder encodes, so "a b" is stored
            // as a%20b, and getPathSegments hands back the decoded "a b".
            return CONTENT_URI.buildUpon().appendPath(PATH_SEARCH).appendPath(query).build();
        }

        public static Uri buildDirtyUri() {
            return CONTENT_URI.buildUpon().appendPath(PATH_DIRTY).build();
        }

        public static Uri buildServerNoteUri(String serverId) {
            return CONTENT_URI.buildUpon().appendPath(PATH_SERVER_ID).appendPath(serverId).build();
        }

        /**
         * Reads segment 1, so notes/5 and notes/5/mentions both give 5. A URI with a non-numeric
         * segment 1, such as notes/dirty, throws NumberFormatException, and a URI with only one
         * segment throws IndexOutOfBoundsException.
         */
        public static long getNoteId(Uri uri) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        /**
         * For notes/search/foo the segments are [notes, search, foo], so index 2 is "foo".
         */
        public static String getSearchQuery(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        /**
         * Uses the same index as getSearchQuery, because notes/server_id/{id} has the same shape.
         */
        public static String getServerId(Uri uri) {
            return uri.getPathSegments().get(2);
        }

    }

    interface HashtagsColumns {
        String HASHTAG_NAME = "hashtag_name";
    }
    public static class Hashtags implements HashtagsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_HASHTAGS).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.hashnote.hashtag";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.hashnote.hashtag";

        public static final String DEFAULT_SORT = HASHTAG_NAME + " ASC";

        public static Uri buildHashtagUri(long hashtagId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(hashtagId)).build();
        }

        /**
         * Produces hashtags/{id}/notes, and getHashtagId reads the id back from segment 1.
         */
        public static Uri buildNoteUri(long hashtagId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(hashtagId)).appendPath(PATH_NOTES).build();
        }

        public static long getHashtagId(Uri uri) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        /**
         * The result, hashtags/deleteOrphans, carries no id, so getHashtagId must not be called on
         * it.
         */
        public static Uri buildOrphanUri() {
            return CONTENT_URI.buildUpon().appendPath(PATH_DELETE_ORPHANS).build();
        }
    }

    interface MentionsColumns {
        String MENTION_NAME = "mention_name";
    }
    public static class Mentions implements MentionsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MENTIONS).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.hashnote.mention";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.hashnote.mention";

        public static final String DEFAULT_SORT = MENTION_NAME + " ASC";

        public static Uri buildMentionUri(long mentionId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(mentionId)).build();
        }

        public static Uri buildNoteUri(long mentionId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(mentionId)).appendPath(PATH_NOTES).build();
        }

        public static long getMentionId(Uri uri) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        public static Uri buildOrphanUri() {
            return CONTENT_URI.buildUpon().appendPath(PATH_DELETE_ORPHANS).build();
        }
    }

    /**
     * Prevents instantiation, since the class only holds constants and static helpers.
     */
    private NoteContract() {}

}

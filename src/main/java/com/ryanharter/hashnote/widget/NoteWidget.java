/*
 * Supplies the rows of a home-screen note list widget from the notes provider. A CursorLoader
 * queries notes not marked deleted, most recently updated first. Rows appear only after start is
 * called: when the load completes, the cursor is stored and the widget manager is told the list's
 * data changed, so the host reloads the rows. Each row shows a note's content with its hashtags
 * and mentions colored by Theme.colorForString, and carries the note id in a fill-in intent for
 * the list's click template. The shared cursor is read and replaced under the object's lock.
 */
package com.ryanharter.hashnote.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.Theme;
import com.ryanharter.hashnote.model.Note;
import com.ryanharter.hashnote.provider.NoteContract;

public class NoteWidget implements RemoteViewsService.RemoteViewsFactory, Loader.OnLoadCompleteListener<Cursor> {

    /**
     * Caps the row count: with 40 matching notes getCount returns 25, and because the query sorts
     * by note_updated_at descending, those are the 25 newest.
     */
    private static final int MAX_NOTES = 25;

    private final Context mContext;
    private final int mWidgetId;
    private final AppWidgetManager mWidgetManager;
    private final CursorLoader mLoader;
    /**
     * Null until the first load completes; readers check isCursorValid first and hold the lock,
     * since the loader callback replaces this field.
     */
    private Cursor mCursor;

    public NoteWidget(Context context, int widgetId) {
        mContext = context.getApplicationContext();
        mWidgetId = widgetId;
        mWidgetManager = AppWidgetManager.getInstance(mContext);
        mLoader = new CursorLoader(mContext, NoteContract.Notes.CONTENT_URI, NotesQuery.PROJECTION, "note_deleted = 0", null, "note_updated_at DESC");
        // The id 0 here only registers the listener; onLoadComplete does not look at which loader
        // called it.
        mLoader.registerListener(0, this);
    }

    public void start() {
        // Starting this cursor loader will cause it to load data. Upon completing, the
        // Loader.OnLoadCompleteListener interface will be notified
        mLoader.reset();
        mLoader.startLoading();
    }

    public boolean isCursorValid() {
        return mCursor != null && !mCursor.isClosed();
    }

//------------------------------
// RemoteViewsFactory implementation
//------------------------------

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        if (mLoader != null) {
            mLoader.reset();
        }
    }

    @Override
    public void onDataSetChanged() {
        // do nothing
    }

    @Override
    public synchronized int getCount() {
        // Before the first load, or once the cursor is closed, the count is 0 and the list shows
        // empty.
        return !isCursorValid() ? 0 : Math.min(mCursor.getCount(), MAX_NOTES);
    }

    @Override
    public synchronized RemoteViews getViewAt(int position) {
        RemoteViews rv = null;
        // An invalid cursor or a position the cursor cannot reach leaves this row as null.
        if (isCursorValid() && mCursor.moveToPosition(position)) {
            rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_row);
            // A null content column becomes empty text, so the tag scans below find nothing and
            // add no spans.
            String content = mCursor.isNull(NotesQuery.CONTENT) ? "" : mCursor.getString(NotesQuery.CONTENT);
            SpannableStringBuilder text = SpannableStringBuilder.valueOf(content);

            for (String tag : Note.getHashtags(text.toString())) {
                final ColorStateList textColor = ColorStateList.valueOf(Theme.colorForString(tag));

                int index = 0, fromIndex = 0;
                while ((index = text.toString().indexOf(tag, fromIndex)) > -1) {
                    // Searching resumes just past each match: for tag #x in "#x and #x", spans
                    // cover 0–2 and then 7–9, and the loop ends when indexOf returns -1.
                    fromIndex = index + tag.length();
                    // A span object can only be attached once, so each occurrence gets its own
                    TextAppearanceSpan span = new TextAppearanceSpan(null, 0, -1, textColor, textColor);
                    text.setSpan(span, index, fromIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                }
            }
            // Mentions are colored occurrence by occurrence in the same way. Spans do not change
            // the characters, so this pass searches the same string as the hashtag pass.
            for (String mention : Note.getMentions(text.toString())) {
                final ColorStateList textColor = ColorStateList.valueOf(Theme.colorForString(mention));

                int index = 0, fromIndex = 0;
                while ((index = text.toString().indexOf(mention, fromIndex)) > -1) {
                    fromIndex = index + mention.length();
                    TextAppearanceSpan span = new TextAppearanceSpan(null, 0, -1, textColor, textColor);
                    text.setSpan(span, index, fromIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }

            rv.setTextViewText(android.R.id.text1, text);

            Bundle extras = new Bundle();
            // The note id travels as item_id. The host merges this fill-in intent with the list's
            // template, so tapping a row sends the template's edit intent with this id added.
            extras.putInt("item_id", mCursor.getInt(NotesQuery._ID));
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            rv.setOnClickFillInIntent(android.R.id.text1, fillInIntent);
        }
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public synchronized long getItemId(int position) {
        // When no row can be read, the position is returned, so the value is a note id only while
        // the cursor is valid.
        return isCursorValid() && mCursor.moveToPosition(position) ? mCursor.getLong(NotesQuery._ID) : position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

//------------------------------
// OnLoadCompleteListener<Cursor> implementation
//------------------------------

    @Override
    public synchronized void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        // Watching the notes URI lets provider changes notify this cursor; the host is then told
        // to reload the list's rows.
        mCursor = cursor;

        mCursor.setNotificationUri(mContext.getContentResolver(), NoteContract.Notes.CONTENT_URI);
        mWidgetManager.notifyAppWidgetViewDataChanged(mWidgetId, R.id.list);
    }

    /**
     * Interface for documenting the notes query
     */
    private interface NotesQuery {
        String[] PROJECTION = new String[] {
                "_id",
                "note_content",
        };

        int _TOKEN = 1;

        /**
         * Column indexes matching the PROJECTION order: _id at 0 and note_content at 1.
         */
        int _ID = 0;
        int CONTENT = 1;

    }
}

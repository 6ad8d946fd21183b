/*
 * Shows, as a DashClock extension, the notes tagged with a hashtag chosen in the default shared
 * preferences. On first connect it watches the notes content URI so that note changes trigger
 * updates. Each update reads the preference, looks up the hashtag, queries that hashtag's notes
 * and publishes their count together with their text joined by newlines. An id of 0 from the
 * hashtag lookup hides the extension.
 */
package com.ryanharter.hashnote.dashclock;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.model.Hashtag;
import com.ryanharter.hashnote.provider.NoteContract;

public class Extension extends DashClockExtension {

    /**
     * Preference key holding the hashtag name; getNotesAndPublishUpdate falls back to "#remember"
     * when it is unset.
     */
    public static final String PREF_HASHTAG = "pref_hashtag";

    /**
     * Columns requested for each tagged note; only note_content is read from the cursor.
     */
    private static final String[] PROJECTION = {
            "_id",
            "note_content"
    };

    @Override
    protected void onInitialize(boolean isReconnect) {
        super.onInitialize(isReconnect);
        // Watch URIs are registered only on the first connection, not again on reconnects.
        if (!isReconnect) {
            String[] uris = { NoteContract.Notes.CONTENT_URI.toString() };
            addWatchContentUris(uris);
        }
    }

    @Override
    protected void onUpdateData(int reason) {
        getNotesAndPublishUpdate();
    }

    private void getNotesAndPublishUpdate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String name = prefs.getString(PREF_HASHTAG, "#remember");
        Hashtag hashtag = Hashtag.findByName(this, name );
        // An id of 0 is treated as no matching hashtag, so a hidden extension is published instead
        // of querying notes.
        if (hashtag.getId() == 0) {
            publishUpdate(new ExtensionData().visible(false));
        } else {
            ContentResolver cr = getContentResolver();
            Uri uri = NoteContract.Hashtags.buildNoteUri(hashtag.getId());
            Cursor notes = cr.query(uri, PROJECTION, null, null, null);
            // The count is taken before iterating and drives visibility, the status text and the
            // expanded title.
            int count = notes.getCount();
            StringBuilder content = new StringBuilder();
            while (notes.moveToNext()) {
                // A newline goes between notes but not before the first, so notes "a" and "b" give
                // "a\nb".
                if (content.length() > 0) {
                    content.append("\n");
                }
                content.append(notes.getString(notes.getColumnIndex("note_content")));
            }
            notes.close();

            // With zero notes the data is still published, but as not visible.
            publishUpdate(new ExtensionData()
                    .visible(count > 0)
                    .icon(R.drawable.ic_dashclock_extension)
                    .status(Integer.toString(count))
                    .expandedTitle(getString(R.string.dashclock_title, hashtag.getName(), count))
                    .expandedBody(content.toString())
                    .clickIntent(new Intent(Intent.ACTION_VIEW, NoteContract.Notes.CONTENT_URI)));
        }
    }
}

/*
 * Shows the notes in a grid, colors each known hashtag and mention in a note's text, and lets a
 * row be swiped away with an undo before the note is flagged deleted in the content provider. Data
 * comes from three chained loaders: the hashtag load fills a name cache and restarts the mention
 * loader, whose load fills a second cache and restarts the note loader, so notes bind only after
 * both caches are filled. Content observers registered in onAttach force the matching loader to
 * reload, and a hashtag or mention change ripples down the same chain. The note query uses the
 * live search text first, then the tag set through filter(), then all undeleted notes. Taps and
 * the new-note item go to the host activity through Callbacks.
 */
package com.ryanharter.hashnote.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoView;
import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.Theme;
import com.ryanharter.hashnote.model.Hashtag;
import com.ryanharter.hashnote.model.Mention;
import com.ryanharter.hashnote.model.Note;
import com.ryanharter.hashnote.provider.NoteContract;
import com.ryanharter.hashnote.util.SyncUtils;

import java.util.Date;
import java.util.HashMap;

public class NoteListFragment extends Fragment implements LoaderManager
        .LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * No-op implementation held whenever no activity is attached, so mCallbacks is never null and
     * selections made then go nowhere.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onNoteSelected(long noteId) {

        }
    };

    private ContextualUndoAdapter mUndoAdapter;
    private CursorAdapter mAdapter;
    private GridView mGrid;

    /**
     * Hashtags keyed by name, read by bindView to choose which tags get colored; each hashtag load
     * replaces the whole map, and a duplicate name keeps the last row read.
     */
    private HashMap<String, Hashtag> mHashtagCache = new HashMap<String, Hashtag>();
    /**
     * Same rule for mentions; each mention load replaces this map.
     */
    private HashMap<String, Mention> mMentionCache = new HashMap<String, Mention>();

    /**
     * Tag set by filter(); onCreateLoader uses it only when there is no search text.
     */
    private String mFilter;

    private Callbacks mCallbacks = sDummyCallbacks;

    private long mSelectedNoteId;

    /**
     * Cursor the note adapter shows; deleteItem reads rows from it by position and then replaces
     * it with its trimmed copy.
     */
    private Cursor mNoteCursor;
    private AdView mAdView;
    /**
     * Live search text, null when empty; it takes precedence over mFilter when the note loader is
     * built.
     */
    private String mSearchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        reloadFromArguments(getArguments());
    }

    /**
     * Runs from onCreate, so the adapter exists before onViewCreated wraps it; the token set here
     * is how the mention step and the note observer reach the note loader.
     */
    protected void reloadFromArguments(Bundle arguments) {
        mAdapter = new NotesAdapter(getActivity());
        mNoteQueryToken = NotesQuery._TOKEN;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_ad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundResource(R.color.bg_list);
        mGrid = (GridView) view.findViewById(android.R.id.list);
        mGrid.setOnItemClickListener(this);

        // The grid gets the undo wrapper, not mAdapter: a swiped row turns into row_undo with its
        // button, and NoteDeleteItemCallback runs when the deletion goes through.
        mUndoAdapter = new ContextualUndoAdapter(mAdapter, R.layout.row_undo, R.id.row_undo_button,
                new NoteDeleteItemCallback());
        mUndoAdapter.setAbsListView(mGrid);
        mGrid.setAdapter(mUndoAdapter);

        // Clears hashtag colors until the next hashtag load fills the map again.
        mHashtagCache = new HashMap<String, Hashtag>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement Callbacks, so a wrong host fails at attach rather than at the
        // first tap.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;

        // Passing true also reports changes to URIs below each base, such as a single note's URI;
        // all three observers are removed in onDetach.
        activity.getContentResolver().registerContentObserver(NoteContract.Notes.CONTENT_URI,
                true, mObserver);
        activity.getContentResolver().registerContentObserver(NoteContract.Hashtags.CONTENT_URI,
                true, mHashtagObserver);
        activity.getContentResolver().registerContentObserver(NoteContract.Mentions.CONTENT_URI,
                true, mMentionObserver);
    }

    @Override
    public void onDestroy() {
        if(mAdView != null) {
            mAdView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = sDummyCallbacks;

        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        getActivity().getContentResolver().unregisterContentObserver(mHashtagObserver);
        getActivity().getContentResolver().unregisterContentObserver(mMentionObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the visible rows with the current caches before the reload below finishes.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        // Each resume reloads from the hashtag step, which chains to mentions and then notes, so
        // list and colors are rebuilt together.
        getLoaderManager().restartLoader(HashtagsQuery._TOKEN, new Bundle(), this);
        updateAdVisibility();
        // Rebuilds the menu so the sync item's visibility reflects the current setting.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.note_list, menu);

        // The sync item stays hidden unless SyncUtils reports sync as enabled; this is checked
        // again each time the menu is rebuilt.
        if (!SyncUtils.isSyncEnabled(getActivity())) {
            menu.findItem(R.id.sync).setVisible(false);
        }

        final MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's own handling; the list already
                // follows each change of text.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only the note loader restarts on a text change; the hashtag and mention caches
                // stay as they are.
                mSearchQuery = TextUtils.isEmpty(newText) ? null : newText;
                // An empty query becomes null, which shows the unsearched or filtered list again.
                getLoaderManager().restartLoader(NotesQuery._TOKEN, null, NoteListFragment.this);
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search view expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing search drops the text and reloads, falling back to the tag filter or the
                // full list.
                mSearchQuery = null;
                getLoaderManager().restartLoader(NotesQuery._TOKEN, null, NoteListFragment.this);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.new_note:
                // Sends NEW_NOTE, id 0, in place of a real note id.
                mCallbacks.onNoteSelected(NEW_NOTE);
                break;
            case R.id.sync:
                SyncUtils.requestSync(getActivity(), SyncUtils.IMMEDIATE);
                break;
            default:
                // Items not handled here go to the superclass, and its result is returned.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public void filter(String tag) {
        mFilter = tag;
        // Forces the hashtag loader rather than the note loader so the change runs through the
        // chain; the note loader's restart at its end calls onCreateLoader again, which reads the
        // new mFilter. Before the first load there is no loader, and the tag takes effect on the
        // next onResume.
        Loader<Cursor> loader = getLoaderManager().getLoader(HashtagsQuery._TOKEN);
        if (loader != null) loader.forceLoad();
    }

    public void updateAdVisibility() {
        // Does nothing unless the fragment is resumed; ads_disabled defaults to false, so ads show
        // unless that preference is set.
        if (isResumed()) {
            boolean adsDisabled = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean("ads_disabled", false);
            showAd(!adsDisabled);
        }
    }

    public void showAd(boolean visible) {
        if (visible) {
            // The ad view is built once; later calls while it is visible leave it alone.
            if (mAdView == null) {
                String adUnitId = getString(R.string.ad_unit);
                mAdView = new AdView(getActivity(), AdSize.BANNER, adUnitId);
                // The ad is appended as the last child of the content layout.
                LinearLayout layout = (LinearLayout) getView().findViewById(R.id.content);
                layout.addView(mAdView);
                // Initiate a generic request to load it with an ad
                AdRequest adRequest = new AdRequest();
                mAdView.loadAd(adRequest);
            }
        } else {
            if (mAdView != null) {
                mAdView.destroy();
                ((ViewGroup) mAdView.getParent()).removeView(mAdView);
                // Cleared after removal so a later showAd(true) builds a new view.
                mAdView = null;
            }
        }
    }

    private class NotesAdapter extends CursorAdapter {

        public NotesAdapter(Context context) {
            // Starts with no cursor and auto-requery off; rows arrive only through changeCursor
            // from loads and swapCursor from deletes.
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return getActivity().getLayoutInflater().inflate(R.layout.row_note, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView text = (TextView) view.findViewById(R.id.text);

            // Copies the note text into a builder so color spans can be added over it.
            SpannableStringBuilder ssb = SpannableStringBuilder.valueOf(cursor.getString(
                    NotesQuery.CONTENT));
            for (String str : Note.getHashtags(ssb.toString())) {
                if (mHashtagCache == null) continue;

                Hashtag hashtag = mHashtagCache.get(str);
                // Tags found in the text but absent from the cache stay uncolored.
                if (hashtag == null) continue;

                int color = Theme.colorForString(hashtag.getName());
                ColorStateList csl = ColorStateList.valueOf(color);

                int index = 0;
                // Colors every occurrence, searching again from the end of the last match: for
                // text "#a then #a" and tag "#a", matches cover 0 to 2 and 8 to 10, then indexOf
                // returns -1 and the loop ends.
                while ((index = ssb.toString().indexOf(str, index)) > -1) {
                    int end = index + str.length();
                    // A span instance can only cover one range, so each occurrence gets its own
                    TextAppearanceSpan span = new TextAppearanceSpan(null, 0, -1, csl, csl);
                    ssb.setSpan(span, index, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    index = end;
                }
            }

            // Mentions get the same treatment on the same builder; spans don't change its
            // characters, so the indexes still line up.
            for (String str : Note.getMentions(ssb.toString())) {
                if (mMentionCache == null) continue;

                Mention mention = mMentionCache.get(str);
                if (mention == null) continue;

                int color = Theme.colorForString(mention.getName());
                ColorStateList csl = ColorStateList.valueOf(color);

                int index = 0;
                while ((index = ssb.toString().indexOf(str, index)) > -1) {
                    int end = index + str.length();
                    TextAppearanceSpan span = new TextAppearanceSpan(null, 0, -1, csl, csl);
                    ssb.setSpan(span, index, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    index = end;
                }
            }

            text.setText(ssb);
            text.setMovementMethod(null);
        }
    }

    /**
     * Implemented by the host activity, which receives note ids from taps and the new-note item.
     */
    public interface Callbacks {
        public void onNoteSelected(long noteId);
    }

    /**
     * {@link Cursor} projection for querying directly through {@link android.content.ContentResolver}.
     */
    private interface NotesQuery {
        String[] PROJECTION = {
                "_id",
                "note_content"
        };

        /**
         * Column indexes into PROJECTION; they must follow its order.
         */
        int _ID = 0;
        int CONTENT = 1;

        /**
         * Loader ids 1, 2 and 3 keep the three queries apart in onCreateLoader and onLoadFinished.
         */
        int _TOKEN = 1;
    }

    private interface HashtagsQuery {
        String[] PROJECTION = {
                "_id",
                "hashtag_name",
        };

        int _ID = 0;
        int NAME = 1;

        int _TOKEN = 2;
    }

    /**
     * Id the mention step and mObserver use to reach the note loader; set to NotesQuery._TOKEN in
     * reloadFromArguments.
     */
    private int mNoteQueryToken;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;

        final Activity activity = getActivity();
        if (id == NotesQuery._TOKEN) {
            // Search text wins over the tag filter. It is bound as an argument wrapped in
            // wildcards, so "milk" becomes "%milk%" and matches notes containing it anywhere; all
            // three note queries exclude deleted notes.
            if (!TextUtils.isEmpty(mSearchQuery)) {
                loader = new CursorLoader(activity, NoteContract.Notes.CONTENT_URI,
                        NotesQuery.PROJECTION,
                        "note_deleted=0 AND note_content like ?",
                        new String[]{
                                "%" + mSearchQuery + "%"
                        },
                        "note_updated_at DESC");
            } else if (!TextUtils.isEmpty(mFilter)) {
                // The tag is carried by the search URI built from it, and only undeleted notes are
                // asked for.
                loader = new CursorLoader(activity, NoteContract.Notes.buildSearchUri(mFilter),
                        NotesQuery.PROJECTION,
                        "note_deleted=0",
                        null, "note_updated_at DESC");
            } else {
                loader = new CursorLoader(activity, NoteContract.Notes.CONTENT_URI,
                        NotesQuery.PROJECTION, "note_deleted = 0",
                        null, "note_updated_at DESC");
            }
        } else if (id == HashtagsQuery._TOKEN) {
            // Hashtags and mentions load in full, sorted by name; only id and name are read.
            loader = new CursorLoader(activity, NoteContract.Hashtags.CONTENT_URI,
                    HashtagsQuery.PROJECTION,
                    null, null, "hashtag_name ASC");
        } else if (id == MentionsQuery._TOKEN) {
            loader = new CursorLoader(activity, NoteContract.Mentions.CONTENT_URI,
                    MentionsQuery.PROJECTION,
                    null, null, "mention_name ASC");
        }

        // Null for an id none of the three queries use.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Results that arrive after detach are dropped.
        if (getActivity() == null) return;

        int token = cursorLoader.getId();
        if (token == NotesQuery._TOKEN) {
            // The previous note cursor is closed before the adapter takes the new one.
            if (mNoteCursor != null) mNoteCursor.close();
            mNoteCursor = cursor;
            mAdapter.changeCursor(mNoteCursor);
        } else if (token == HashtagsQuery._TOKEN) {
            // A fresh map replaces the old one, so names gone from the provider lose their color.
            mHashtagCache = new HashMap<String, Hashtag>();
            while (cursor.moveToNext()) {
                Hashtag hashtag = new Hashtag();
                hashtag.setId(cursor.getLong(HashtagsQuery._ID));
                hashtag.setName(cursor.getString(HashtagsQuery.NAME));
                mHashtagCache.put(hashtag.getName(), hashtag);
            }
            // Next step of the chain: mentions load only after hashtags.
            getLoaderManager().restartLoader(MentionsQuery._TOKEN, null, this);
        } else if (token == MentionsQuery._TOKEN) {
            mMentionCache = new HashMap<String, Mention>();
            while (cursor.moveToNext()) {
                Mention mention = Mention.fromCursor(cursor);
                mMentionCache.put(mention.getName(), mention);
            }
            // Last step: the note loader restarts once both caches are filled, so rows bind with
            // current colors.
            getLoaderManager().restartLoader(mNoteQueryToken, null, this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // A reset of any of the three loaders clears the note list.
        if (mNoteCursor != null) {
            mNoteCursor.close();
            mNoteCursor = null;
        }

        mAdapter.changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Under the undo wrapper a row is a ContextualUndoView; a tap opens the note only while
        // the row shows the note, not the undo bar.
        if(view instanceof ContextualUndoView) {
            ContextualUndoView v = (ContextualUndoView) view;
            if(v.isContentDisplayed()) {
                Cursor c = (Cursor) mAdapter.getItem(position);
                // The id is read by column name from the adapter's cursor, which getItem has moved
                // to the tapped row.
                long noteId = c.getLong(c.getColumnIndex("_id"));
                mCallbacks.onNoteSelected(noteId);
            }
        } else {
            Cursor c = (Cursor) mAdapter.getItem(position);
            long noteId = c.getLong(c.getColumnIndex("_id"));
            mCallbacks.onNoteSelected(noteId);
        }
    }

    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Changes reported after detach are ignored.
            if (getActivity() == null) return;
            // A note change reloads only the note loader; the caches stay as they are.
            Loader<Cursor> loader = getLoaderManager().getLoader(mNoteQueryToken);
            if (loader != null) loader.forceLoad();
        }
    };

    private final ContentObserver mHashtagObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null) return;

            // A hashtag change starts the chain at its top, so mentions and notes reload after it.
            Loader<Cursor> loader = getLoaderManager().getLoader(HashtagsQuery._TOKEN);
            if (loader != null) loader.forceLoad();
        }
    };

    private interface MentionsQuery {
        int _TOKEN = 3;

        String[] PROJECTION = {
                "_id",
                "mention_name",
        };

        int _ID = 0;
        int NAME = 1;
    }

    /**
     * Id sent for the new-note action.
     */
    private static final long NEW_NOTE = 0L;

    private final ContentObserver mMentionObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null) return;

            // A mention change reloads mentions, whose completion restarts the note loader.
            Loader<Cursor> loader = getLoaderManager().getLoader(MentionsQuery._TOKEN);
            if (loader != null) loader.forceLoad();
        }
    };

    private class NoteDeleteItemCallback implements ContextualUndoAdapter.DeleteItemCallback {
        @Override
        public void deleteItem(int position) {

            // Copy every row except the given position into an in-memory cursor so the row disappears
            // right away, before the provider update and the reload it triggers.
            MatrixCursor c = new MatrixCursor(mNoteCursor.getColumnNames());

            // Example: with four rows and position 2, rows 0, 1 and 3 are copied, giving a
            // three-row cursor.
            mNoteCursor.moveToFirst();
            do {
                if(mNoteCursor.getPosition() != position) {
                    MatrixCursor.RowBuilder builder = c.newRow();
                    // Only the two projected columns are copied, matching the column names taken
                    // from mNoteCursor.
                    builder.add(mNoteCursor.getInt(NotesQuery._ID));
                    builder.add(mNoteCursor.getString(NotesQuery.CONTENT));
                }
            } while(mNoteCursor.moveToNext());

            // swapCursor leaves the old cursor open, unlike changeCursor. mNoteCursor must stay
            // readable for the row lookup below.
            mAdapter.swapCursor(c);

            // The old cursor, still open, is moved back to the swiped row to read the note being
            // deleted.
            mNoteCursor.moveToPosition(position);
            int id = mNoteCursor.getInt(NotesQuery._ID);
            Note note = Note.createNoteFromCursor(mNoteCursor);
            // Later positions index the copy the adapter now shows, until the next load.
            mNoteCursor = c;
            // The note is updated rather than removed from the provider, with these flags set.
            note.setDeleted(true);
            note.setDirty(true);
            // The sync id is the current time in milliseconds, and so is the update time, which
            // makes the deletion newer than the server's copy.
            note.setSyncId(new Date().getTime());
            note.setUpdatedAt(new Date(note.getSyncId()));

            ContentResolver cr = getActivity().getContentResolver();
            ContentValues values = note.toContentValues();
            // The update targets the note's own URI, built from the id read before mNoteCursor was
            // replaced.
            cr.update(NoteContract.Notes.buildNoteUri(id), values, null, null);
        }
    }
}

/*
 * Shows a list of every hashtag and mention, each group under a header row, and lets the user
 * check several at once. Each click reports the checked names, joined by "|", to the host's
 * onFilter. Two cursor loaders on the activity's LoaderManager fill mHashtags and mMentions, and
 * MenuAdapter rebuilds its rows from both lists only once both exist. Content observers registered
 * in onAttach force the matching loader to reload when the provider reports a change under the
 * hashtag or mention URI, which in turn rebuilds the list.
 */
package com.ryanharter.hashnote.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.Theme;
import com.ryanharter.hashnote.model.Hashtag;
import com.ryanharter.hashnote.model.Mention;
import com.ryanharter.hashnote.provider.NoteContract;

import java.util.ArrayList;
import java.util.List;

public class FilterListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private List<Hashtag> mHashtags;
    private List<Mention> mMentions;

    private MenuAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);

        // The cast needs the fragment_list layout's root view to be a ListView.
        ListView list = (ListView) v;
        list.setDivider(getResources().getDrawable(R.drawable.bg_filter_list_divider));
        list.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.filter_list_divider_height));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new MenuAdapter(getActivity());
        setListAdapter(mAdapter);
        // Multiple-choice mode makes getCheckedItemPositions in onListItemClick hold every checked
        // row, not just the last one.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The loaders run on the activity's LoaderManager, the same manager the observers query
        // with getLoader; savedInstanceState is passed as the args bundle, which onCreateLoader
        // ignores.
        getActivity().getLoaderManager().restartLoader(HASHTAGS_TOKEN, savedInstanceState, this);
        getActivity().getLoaderManager().restartLoader(MENTIONS_TOKEN, savedInstanceState, this);
    }

    private Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
        // Passing true also delivers changes made under descendant URIs.
        activity.getContentResolver().registerContentObserver(NoteContract.Hashtags.CONTENT_URI, true, mHashtagObserver);
        activity.getContentResolver().registerContentObserver(NoteContract.Mentions.CONTENT_URI, true, mMentionObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
        getActivity().getContentResolver().unregisterContentObserver(mHashtagObserver);
        getActivity().getContentResolver().unregisterContentObserver(mMentionObserver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Builds the filter from every checked body row and skips headers even when they are
        // checked. With the rows [header, work, home, header, bob] and positions 1 and 4 checked,
        // the query is "work|bob"; with nothing checked, it is the empty string.
        String query = "";
        SparseBooleanArray items = l.getCheckedItemPositions();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItemViewType(i) != MenuAdapter.TYPE_HEADER &&
                    items.get(i)) {
                // The separator goes only between names, never in front of the first one.
                if (query.length() > 0) query += "|";
                query += ((MenuRow) mAdapter.getItem(i)).name;
            }
        }

        mCallbacks.onFilter(query);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // Ids other than the two tokens produce a null loader.
        Loader<Cursor> loader = null;
        switch (id) {
            case HASHTAGS_TOKEN:
                loader = new CursorLoader(getActivity(), NoteContract.Hashtags.CONTENT_URI, HashtagsQuery.PROJECTION, null, null, "hashtag_name ASC");
                break;

            case MENTIONS_TOKEN:
                loader = new CursorLoader(getActivity(), NoteContract.Mentions.CONTENT_URI, MentionsQuery.PROJECTION, null, null, "mention_name ASC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int token = loader.getId();
        switch (token) {
            case HASHTAGS_TOKEN:
                // Each load replaces its own list; the adapter then rebuilds every row once both
                // lists are present.
                mHashtags = new ArrayList<Hashtag>();
                while (cursor.moveToNext()) {
                    mHashtags.add(Hashtag.fromCursor(cursor));
                }
                mAdapter.notifyDataSetChanged();
                break;

            case MENTIONS_TOKEN:
                mMentions = new ArrayList<Mention>();
                while (cursor.moveToNext()) {
                    mMentions.add(Mention.fromCursor(cursor));
                }
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private final static int HASHTAGS_TOKEN = 1;
    private final static int MENTIONS_TOKEN = 2;

    /**
     * The Handler is created on the thread that constructs the fragment, so onChange runs there.
     * forceLoad re-queries even when the loader already holds data, and the null check covers
     * changes that arrive before onActivityCreated has started the loader.
     */
    private final ContentObserver mHashtagObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            Loader<Cursor> loader = getActivity().getLoaderManager().getLoader(HASHTAGS_TOKEN);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    private final ContentObserver mMentionObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            Loader<Cursor> loader = getActivity().getLoaderManager().getLoader(MENTIONS_TOKEN);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    private interface HashtagsQuery {
        int _TOKEN = HASHTAGS_TOKEN;

        int _ID = 0;
        int NAME = 1;

        String[] PROJECTION = new String[] { "_id", "hashtag_name" };
    }

    private interface MentionsQuery {
        int _TOKEN = MENTIONS_TOKEN;

        int _ID = 0;
        int NAME = 1;

        String[] PROJECTION = new String[] { "_id", "mention_name" };
    }

    public interface Callbacks {
        public void onFilter(String query);
    }

    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onFilter(String query) {
        }
    };

    /**
     * Presents the rows in a fixed order: a hashtags header, the hashtags, a mentions header, then
     * the mentions, which are the positions onListItemClick walks.
     */
    private class MenuAdapter extends ArrayAdapter<MenuRow> {
        private LayoutInflater mLayoutInflater;

        public static final int TYPE_HEADER = 0;
        public static final int TYPE_BODY = 1;

        public MenuAdapter(Context context) {
            // Passes no layout resource because getView inflates its own header or body layout for
            // each row.
            super(context, 0);
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).isHeader? TYPE_HEADER : TYPE_BODY;
        }

        @Override
        public long getItemId(int position) {
            // MenuRow does not override hashCode, so the id is the row object's identity hash, and
            // it changes whenever the rows are rebuilt.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            int type = getItemViewType(position);
            // Each call inflates a new view, choosing the header layout for header rows and the
            // item layout otherwise.
            if (type == TYPE_HEADER) {
                v = mLayoutInflater.inflate(R.layout.sliding_menu_item_header, parent, false);
            } else {
                v = mLayoutInflater.inflate(R.layout.sliding_menu_item, parent, false);
            }

            TextView text = (TextView) v.findViewById(R.id.text);
            MenuRow item = getItem(position);
            text.setText(item.name);

            // Only body rows are colored by name; headers keep the layout's color.
            if (type == TYPE_BODY) {
                text.setTextColor(Theme.lightColorForString(item.name));
            }

            return v;
        }

        @Override
        public void notifyDataSetChanged() {
            // Rows are rebuilt only once both lists have loaded; until then, the call just passes
            // through to the superclass.
            if (mHashtags != null && mMentions != null) {
                // With notify-on-change off, clear and add do not call this override again, which
                // would otherwise rebuild the rows recursively in the middle of a rebuild.
                setNotifyOnChange(false);
                clear();
                // Header rows use id 0 and are flagged as headers so that getItemViewType and
                // onListItemClick can tell them apart.
                add(new MenuRow(0, getString(R.string.hashtags), true));
                for (Hashtag h : mHashtags) {
                    add(new MenuRow(h.getId(), h.getName()));
                }

                add(new MenuRow(0, getString(R.string.mentions), true));
                for (Mention m : mMentions) {
                    add(new MenuRow(m.getId(), m.getName()));
                }
                setNotifyOnChange(true);
            }
            super.notifyDataSetChanged();
        }
    }

    /**
     * Holds one list row; the two-argument constructor makes a body row and the three-argument one
     * can mark a header.
     */
    private class MenuRow {

        public long id;
        public String name;
        public boolean isHeader;

        public MenuRow(long id, String name) {
            this(id, name, false);
        }

        public MenuRow(long id, String name, boolean isHeader) {
            this.id = id;
            this.name = name;
            this.isHeader = isHeader;
        }

    }
}

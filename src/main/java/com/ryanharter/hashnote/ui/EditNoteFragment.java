/*
 * Lets the user edit one note's text in a styled autocomplete field, then either saves it or drops
 * it and reports back to the hosting activity. newInstance stores the note id and optional
 * starting text, and onCreate reads them back. onCreateView binds the views and the insert
 * buttons, and onActivityCreated wires up the tokenizer, the styler and the done/cancel controls,
 * loads the note and starts two cursor loaders. Each loader appends hashtag or mention rows to the
 * shared mTags list, which then backs the suggestion adapter. mCursorPos carries a pending caret
 * position from onActivityCreated to onResume.
 */
package com.ryanharter.hashnote.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.Theme;
import com.ryanharter.hashnote.model.Hashtag;
import com.ryanharter.hashnote.model.Mention;
import com.ryanharter.hashnote.model.Note;
import com.ryanharter.hashnote.model.Tag;
import com.ryanharter.hashnote.provider.NoteContract;
import com.ryanharter.hashnote.widget.StyledAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for editing a note's content, with autocompletion and coloring
 * of hashtags and mentions.
 */
public class EditNoteFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_NOTE_ID = "note";
    /**
     * Shares the key "content" with STATE_CONTENT without clashing, because one lives in the
     * arguments bundle and the other in the saved-state bundle.
     */
    private static final String ARG_INITIAL_CONTENT = "content";
    private static final String STATE_CONTENT = "content";

    /**
     * These are the loader ids passed to restartLoader; onCreateLoader and onLoadFinished switch
     * on them to tell the hashtag query from the mention query.
     */
    private final static int HASHTAGS_TOKEN = 1;
    private final static int MENTIONS_TOKEN = 2;

    private StyledAutoCompleteTextView mEditText;
    private Button mHashtag;
    private Button mAtMention;

    private Note mNote;
    private long mNoteId;
    private String mInitialContent;
    /**
     * A value of -1 means no caret move is pending; any value of 0 or more is applied once in
     * onResume and then reset.
     */
    private int mCursorPos = -1;

    /**
     * Holds hashtags and mentions together; each finished load appends to it, so the order follows
     * whichever load finishes first.
     */
    private List<Tag> mTags = new ArrayList<Tag>();

    /**
     * The content is stored only when it is non-null, so getString in onCreate returns null for a
     * note opened without starting text.
     */
    public static EditNoteFragment newInstance(long noteId, String content) {
        EditNoteFragment f = new EditNoteFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_NOTE_ID, noteId);
        if (content != null) args.putString(ARG_INITIAL_CONTENT, content);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to -1 when the fragment was created without arguments.
        mNoteId = (getArguments() != null) ? getArguments().getLong(ARG_NOTE_ID) : -1;
        mInitialContent = (getArguments() != null) ? getArguments().getString(ARG_INITIAL_CONTENT) : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The tokenizer decides which stretch of text around the caret is completed, and the
        // styler gives each token a span colored from its text.
        mEditText.setTokenizer(mTagTokenizer);
        mEditText.setStyler(new StyledAutoCompleteTextView.TextStyler() {

            @Override
            public Object getSpanForToken(CharSequence token) {
                ColorStateList color = ColorStateList.valueOf(Theme.colorForString(token.toString()));
                // A null family, style 0 and size -1 leave the font as it is, so only the color
                // changes; the same color is used for normal and link text.
                return new TextAppearanceSpan(null, 0, -1, color, color);
            }
        });

        ActionBar actionBar = getActivity().getActionBar();
        // With an action bar, done and cancel sit in a custom bar view; without one, only the
        // layout's save button is wired, so that path has no cancel control.
        if (actionBar != null) {
            // Custom done/cancel view for the action bar
            LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customActionBarView = inflater.inflate(R.layout.actionbar_custom_view_done_cancel, null);
            customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // saveNote copies the field's current text into mNote and persists it before
                    // the note's id is passed to the host.
                    saveNote();
                    mCallbacks.onFinishedEditing(mNote.getId());
                }
            });
            customActionBarView.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel drops the note without saving and reports 0 instead of a note id.
                    mNote = null;
                    mCallbacks.onFinishedEditing(0);
                }
            });

            // Show the custom action bar view and hide the normal Home icon and title.
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
                            | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setCustomView(
                    customActionBarView,
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // getView() is available here because onActivityCreated runs after onCreateView has
            // returned the layout.
            Button save = (Button) getView().findViewById(R.id.save);
            save.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    saveNote();
                    mCallbacks.onFinishedEditing(mNote.getId());
                }
            });
        }

        // query for the note
        mNote = Note.findById(getActivity(), mNoteId);

        // On restore, the saved text replaces the stored content, the loaders are not restarted
        // from here, and mCursorPos stays -1, so onResume leaves the caret where it is.
        if (savedInstanceState != null) {
            mEditText.setText(savedInstanceState.getString(STATE_CONTENT));
        } else {
            // If initial content was passed, use it as the note's content
            if (!TextUtils.isEmpty(mInitialContent)) {
                // Changes only the in-memory note, prefixing a space; for example, "#work" becomes
                // " #work". Nothing is persisted until saveNote runs.
                mNote.setContent(" " + mInitialContent);
            }
            mEditText.setText(mNote.getContent()); // TODO: handle error case where no note entity comes back

            // Asks onResume to put the caret at the start of the text.
            mCursorPos = 0;

            // find tags
            getLoaderManager().restartLoader(HASHTAGS_TOKEN, null, this);
            getLoaderManager().restartLoader(MENTIONS_TOKEN, null, this);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching the view to the fragment framework.
        View v = inflater.inflate(R.layout.fragment_edit_note, container, false);

        mEditText = (StyledAutoCompleteTextView) v.findViewById(R.id.edit_text);
        mHashtag = (Button) v.findViewById(R.id.insert_hash_tag);
        mAtMention = (Button) v.findViewById(R.id.insert_at_mention);

        // setup button handlers
        mHashtag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Editable text = mEditText.getText();
                // Inserts the hash_tag string at the start of the current selection; any selected
                // text is kept rather than replaced.
                text.insert(mEditText.getSelectionStart(), getActivity().getString(R.string.hash_tag));
            }
        });

        mAtMention.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Editable text = mEditText.getText();
                text.insert(mEditText.getSelectionStart(), getActivity().getString(R.string.at_mention));
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the live text of the field, which onActivityCreated puts back in preference to the
        // note's stored content.
        outState.putString(STATE_CONTENT, mEditText.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus is requested before the caret is placed and the soft keyboard is asked for, since
        // SHOW_IMPLICIT targets the focused field.
        mEditText.requestFocus();

        // The pending position is consumed once, so later resumes do not move the caret again.
        if (mCursorPos > -1) {
            mEditText.setSelection(mCursorPos);
            mCursorPos = -1;
        }

        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Until the fragment is attached, and again after it is detached, calls go to a no-op object,
     * so the click handlers never need a null check.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast when the host activity does not implement Callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;

        // hide the soft keyboard when we no longer need it
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * Copies the field's text into mNote and persists it.
     */
    private void saveNote() {
        mNote.setContent(mEditText.getText().toString());
        mNote.save(getActivity());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ids other than the two tokens produce a null loader.
        Loader<Cursor> loader = null;
        switch (id) {
            case HASHTAGS_TOKEN:
                // Sorted by name in ascending order; the projection's column order matches the
                // indices in HashtagsQuery, with _ID at 0 and NAME at 1.
                loader = new CursorLoader(getActivity(), NoteContract.Hashtags.CONTENT_URI, HashtagsQuery.PROJECTION, null, null, "hashtag_name ASC");
                break;

            case MENTIONS_TOKEN:
                loader = new CursorLoader(getActivity(), NoteContract.Mentions.CONTENT_URI, MentionsQuery.PROJECTION, null, null, "mention_name ASC");
                break;

        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader's id is the token it was started with, which tells which model type to build
        // from the cursor.
        int token = loader.getId();
        switch (token) {
            // Rows are read with moveToNext from the cursor's current position and appended to
            // mTags.
            case HASHTAGS_TOKEN:
                while (data.moveToNext()) mTags.add(Hashtag.fromCursor(data));
                break;

            case MENTIONS_TOKEN:
                while (data.moveToNext()) mTags.add(Mention.fromCursor(data));
                break;
        }

        // A new adapter is built after each load, so the field's suggestions reflect every tag
        // gathered so far.
        TagAdapter adapter = new TagAdapter(getActivity(), mTags);
        mEditText.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Swaps in a fresh empty list instead of clearing the old one.
        mTags = new ArrayList<Tag>();
    }

    /**
     * All four methods scan the text relative to the cursor index and treat '#' and '@' as tag
     * markers and a space as the end of a tag.
     */
    private StyledAutoCompleteTextView.Tokenizer mTagTokenizer = new StyledAutoCompleteTextView.Tokenizer() {

        @Override
        public boolean isToken(CharSequence text, int cursor) {
            // Scans backward from the cursor and reports true only when a marker appears before
            // any space. For "hi #wo" with the cursor at 6, it sees 'o', 'w' and then '#', so it
            // returns true; for "hi wo", it meets the space first and returns false.
            int i = cursor;

            while (i > 0) {
                char c = text.charAt(--i);

                if (c == ' ')
                    // end of tag name
                    return false;
                else if (c == '#' || c == '@')
                    // is tag
                    return true;
            }

            return false;
        }

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            // Scans backward to the nearest marker without stopping at spaces and returns that
            // marker's index. For "a #b c" with the cursor at 6, it returns 2, and it returns 0
            // when no marker is found.
            int i = cursor;

            while (i > 0) {
                char c = text.charAt(--i);

                if (c == '#' || c == '@')
                    // start of tag name
                    return i;
            }

            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            // Returns the index of the first space at or after the cursor, or the text length if
            // there is none. For "#wo rk" with the cursor at 1, it returns 3.
            int i = cursor;
            int len = text.length();

            while (i < len) {
                if (text.charAt(i) == ' ') {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // Skips trailing spaces only to find the last real character; the text that is
            // returned keeps those spaces.
            int i = text.length();

            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }

            // Appends one space unless the last non-space character is a marker, so "#work"
            // becomes "#work " while a lone "#" comes back unchanged; empty or all-space text also
            // gets a space.
            if (i <= 0
                    || (text.charAt(i - 1) != '#' && text.charAt(i - 1) != '@')) {
                // keep any spans when appending the space
                if (text instanceof Spanned) {
                    // Rebuilds the text as a SpannableString with the space added and copies the
                    // original spans across, so the token's color span survives.
                    SpannableString sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                    text = sp;
                } else {
                    text = text + " ";
                }
            }
            return text;
        }
    };

    /**
     * Adapter that colors each tag suggestion according to its name.
     */
    private class TagAdapter extends ArrayAdapter<Tag> {

        /**
         * Lists suggestions in the platform's one-line dropdown row, with each name colored by
         * Theme.colorForString.
         */
        private Context mContext;
        private LayoutInflater mInflater;

        public TagAdapter(Context context, List<Tag> objects) {
            super(context, android.R.layout.simple_dropdown_item_1line, objects);
            init(context);
        }

        private void init(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Reuses the recycled row when one is given and otherwise inflates a new one.
            if (convertView == null) {
                view = mInflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            } else {
                view = convertView;
            }

            String name = getItem(position).getName();
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setText(name);
            text.setTextColor(ColorStateList.valueOf(Theme.colorForString(name)));

            return view;
        }
    }

    /**
     * The constants in both query interfaces are column positions in PROJECTION and must stay in
     * step with its order.
     */
    private interface HashtagsQuery {
        int _TOKEN = HASHTAGS_TOKEN;

        int _ID = 0;
        int NAME = 1;

        String[] PROJECTION = new String[] {
                "_id",
                "hashtag_name"
        };
    }

    private interface MentionsQuery {
        int _TOKEN = MENTIONS_TOKEN;

        int _ID = 0;
        int NAME = 1;

        String[] PROJECTION = new String[] {
                "_id",
                "mention_name"
        };
    }

    /**
     * Implemented by the host activity; it receives the saved note's id on done or save, and 0 on
     * cancel.
     */
    public interface Callbacks {
        void onFinishedEditing(long noteId);
    }

    /**
     * A do-nothing implementation used while no activity is attached.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onFinishedEditing(long noteId) {
        }
    };
}

package com.ryanharter.hashnote.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * An AutoCompleteTextView that, like MultiAutoCompleteTextView, completes only the token at the
 * cursor, and that styles every token in its text with a span from a {@link TextStyler}.
 */
public class StyledAutoCompleteTextView extends AutoCompleteTextView {

    private Tokenizer mTokenizer;
    private TextStyler mStyler;

    /**
     * The spans set by the last restyle, removed again before the next one.
     */
    private final List<Object> mSpans = new ArrayList<Object>();
    private boolean mRestyling = false;

    public StyledAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public StyledAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StyledAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                restyle(s);
            }
        });
    }

    public void setTokenizer(Tokenizer tokenizer) {
        mTokenizer = tokenizer;
        restyle(getText());
    }

    public void setStyler(TextStyler styler) {
        mStyler = styler;
        restyle(getText());
    }

    /**
     * Only a token at the cursor at least the threshold long, marker included, is filtered.
     */
    @Override
    public boolean enoughToFilter() {
        Editable text = getText();
        int end = getSelectionEnd();
        if (end < 0 || mTokenizer == null || !mTokenizer.isToken(text, end)) {
            return false;
        }

        int start = mTokenizer.findTokenStart(text, end);
        return end - start >= getThreshold();
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        Filter filter = getFilter();
        if (enoughToFilter()) {
            int end = getSelectionEnd();
            int start = mTokenizer.findTokenStart(text, end);
            filter.filter(text.subSequence(start, end), this);
        } else {
            dismissDropDown();
            if (filter != null) {
                filter.filter(null);
            }
        }
    }

    /**
     * Replaces the token from its start to the cursor with the terminated suggestion.
     */
    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();

        Editable editable = getText();
        int end = getSelectionEnd();
        int start = mTokenizer.findTokenStart(editable, end);
        editable.replace(start, end, mTokenizer.terminateToken(text));
    }

    /**
     * Every '#' or '@' starts a token that runs to the tokenizer's token end. A bare marker is
     * left alone, and a marker inside a token does not start another one.
     */
    private void restyle(Editable text) {
        if (mRestyling || mStyler == null || mTokenizer == null || text == null) {
            return;
        }

        mRestyling = true;
        try {
            for (Object span : mSpans) {
                text.removeSpan(span);
            }
            mSpans.clear();

            int len = text.length();
            int p = 0;
            while (p < len) {
                char c = text.charAt(p);
                if (c == '#' || c == '@') {
                    int end = mTokenizer.findTokenEnd(text, p);
                    if (end - p > 1) {
                        Object span = mStyler.getSpanForToken(text.subSequence(p, end));
                        text.setSpan(span, p, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mSpans.add(span);
                        p = end;
                        continue;
                    }
                }
                p++;
            }
        } finally {
            mRestyling = false;
        }
    }

    /**
     * Finds the token being typed and ends a chosen completion.
     */
    public interface Tokenizer {
        /**
         * Whether the text just before cursor is part of a token.
         */
        boolean isToken(CharSequence text, int cursor);

        int findTokenStart(CharSequence text, int cursor);

        int findTokenEnd(CharSequence text, int cursor);

        CharSequence terminateToken(CharSequence text);
    }

    /**
     * Gives the span that styles one token. Each call must return a new span.
     */
    public interface TextStyler {
        Object getSpanForToken(CharSequence token);
    }
}

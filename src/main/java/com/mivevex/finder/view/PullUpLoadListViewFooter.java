/*
 * Inflates its layout into itself in the constructor and keeps the progress bar and the text found
 * there. updateView then shows the bar only in LOADING and replaces the text on every call.
 */
package com.mivevex.finder.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivevex.finder.R;

/**
 * List footer: a progress bar while loading, and a text.
 */
public class PullUpLoadListViewFooter extends LinearLayout {
    public enum State {LOADING, NOT_LOADING}

    private ProgressBar mProgressBar;
    private TextView mTextView;

    public PullUpLoadListViewFooter(Context context) {
        super(context);
        // 12 dp in pixels, e.g. 36 px at density 3.0; the cast drops any fraction.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setGravity(Gravity.CENTER);
        setPadding(padding, padding, padding, padding);
        LayoutInflater.from(context).inflate(R.layout.view_pull_up_footer, this, true);
        mProgressBar = (ProgressBar) findViewById(R.id.pullUpFooterProgress);
        mTextView = (TextView) findViewById(R.id.pullUpFooterText);
    }

    public void updateView(State state, String text) {
        // GONE, unlike INVISIBLE, frees the bar's space so the centered text moves into it.
        mProgressBar.setVisibility(state == State.LOADING ? View.VISIBLE : View.GONE);
        mTextView.setText(text);
    }
}

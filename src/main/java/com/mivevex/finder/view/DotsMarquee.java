/*
 * mStep reposts itself every 400 ms on the view's handler and cycles the text through one, two and
 * three dots. startMarquee removes any pending step before posting, so repeated starts never run
 * two loops. Stopping or detaching removes it, and mDots keeps its count across a stop and a later
 * start.
 */
package com.mivevex.finder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text of one to three dots that grows while the marquee runs, showing that work goes on.
 */
public class DotsMarquee extends TextView {
    private static final int MAX_DOTS = 3;
    private static final int STEP_MS = 400;
    private int mDots = 0;

    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            // The count goes 0→1, 1→2, 2→3, 3→1, so after the first step the text is never empty.
            mDots = (mDots % MAX_DOTS) + 1;
            setText("...".substring(0, mDots));
            postDelayed(this, STEP_MS);
        }
    };

    public DotsMarquee(Context context) {
        super(context);
    }

    public DotsMarquee(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotsMarquee(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startMarquee() {
        removeCallbacks(mStep);
        post(mStep);
    }

    public void stopMarquee() {
        removeCallbacks(mStep);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the step before super keeps the self-posting loop from outliving the view.
        removeCallbacks(mStep);
        super.onDetachedFromWindow();
    }
}

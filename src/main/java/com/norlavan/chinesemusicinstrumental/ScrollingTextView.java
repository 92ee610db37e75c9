package com.norlavan.chinesemusicinstrumental;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that always has focus, allowing a scrolling marquee text to run in a list.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @return Always TRUE
     * @see TextView#isFocused()
     */
    @Override
    public boolean isFocused() {
        // A marquee only scrolls while the view reports focus, so this returns true even in a list
        // where rows never take focus.
        return true;
    }

    /**
     * If gaining focus, the super class implementation is called.
     *
     * @param focused            TRUE, if gaining focus
     * @param direction          The direction focus has moved when requestFocus() is called to give this view focus
     * @param previouslyFocusedRect The rectangle, in this view's coordinates, of the previously focused view
     * @see TextView#onFocusChanged(boolean, int, Rect)
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // Loss of focus is ignored, so the marquee keeps running.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * If this window has focus, the super class implementation is called.
     *
     * @param hasWindowFocus  TRUE, if this window has focus
     * @see TextView#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Loss of window focus is ignored for the same reason, so the marquee does not stop when a
        // dialog appears.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}

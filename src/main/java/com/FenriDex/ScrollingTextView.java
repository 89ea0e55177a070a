package com.FenriDex;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link TextView} that always reports itself as focused so that its text keeps scrolling.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context,
                           AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    // you need to override the isFocused method to return true to enable scrolling
    @Override
    public boolean isFocused() {
        return true;
    }

    // only pass focus gains on to the superclass
    @Override
    protected void onFocusChanged(boolean focused,
                                  int direction,
                                  Rect previouslyFocusedRect) {
        // A focus loss would stop the marquee, so only focus gains reach TextView.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    // call super only when you have the focus
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Passing on a window focus loss would pause scrolling, so it is dropped.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}

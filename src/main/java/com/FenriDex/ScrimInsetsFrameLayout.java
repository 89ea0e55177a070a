/*
 * A FrameLayout that paints a drawable over the system-window inset strips at its edges, on top of
 * its children. The drawable comes from the first attribute of its styleable. fitSystemWindows
 * stores the insets, turns on drawing only when a drawable exists, and schedules a redraw. draw
 * then paints the drawable once for each inset strip.
 */
package com.FenriDex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A {@link android.widget.FrameLayout} that draws a scrim on the system window
 * insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect bounds;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.bounds = new Rect();
        this.initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(final Context context,
                                  final AttributeSet attrs,
                                  final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.bounds = new Rect();
        this.initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(final Context context,
                                  final AttributeSet attrs,
                                  final int defStyle) {
        // Index 0 of this styleable is read as the scrim drawable.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null)
            return;
        this.scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until fitSystemWindows has supplied insets and found a drawable.
        this.setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas c) {
        super.draw(c);

        final int width = this.getWidth();
        final int height = this.getHeight();

        if (this.insets != null && this.scrimDrawable != null) {
            int sc = c.save();
            // Translating by the scroll offset keeps the scrim fixed on the visible edges while
            // content scrolls.
            c.translate(this.getScrollX(), this.getScrollY());

            // top
            this.bounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(c);

            // bottom
            this.bounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(c);

            // left
            this.bounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(c);

            // right
            this.bounds.set(width - this.insets.right, this.insets.top, width,
                    height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(c);

            // Undoes the translation so that later drawing on this canvas is not shifted.
            c.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // The insets are copied because the caller owns the passed Rect.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so the children are not given them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering as the callback lets the drawable trigger redraws of this view while it is
        // attached.
        if (this.scrimDrawable != null)
            this.scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null)
            this.scrimDrawable.setCallback(null);
    }

    public interface OnInsetsCallback {
    }

    public void setOnInsetsCallback(final OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}

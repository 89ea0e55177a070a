/*
 * A LinearLayout that paints a drawable over the system-window inset strips at its edges, after
 * its children have drawn. It reads the drawable from the same styleable as the frame-layout
 * variant, at index 0. fitSystemWindows stores the insets, turns on drawing only when a drawable
 * exists, and posts a redraw. draw then fills the top, bottom, left and right strips.
 */
package com.FenriDex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link android.widget.LinearLayout} that draws a scrim on the system window
 * insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect bounds;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.bounds = new Rect();
        this.initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context,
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
        // Drawing stays off until insets arrive in fitSystemWindows.
        this.setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas c) {
        super.draw(c);

        final int width = this.getWidth();
        final int height = this.getHeight();

        if (this.insets != null && this.scrimDrawable != null) {
            int sc = c.save();
            // The translation cancels out any scroll offset, so the strips stay on the visible
            // edges.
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

            // Restores the canvas to the state saved above, translation included.
            c.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // The insets are copied so that later changes to the caller's Rect do not alter them.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so the children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null)
            this.scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the callback on detach stops the drawable from holding on to and invalidating a
        // detached view.
        if (this.scrimDrawable != null)
            this.scrimDrawable.setCallback(null);
    }

    public interface OnInsetsCallback {
    }

    public void setOnInsetsCallback(final OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}

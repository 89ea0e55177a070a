/*
 * A RelativeLayout that paints a drawable over the system-window insets around its edges, after
 * its children. Its drawable is index 0 of the frame-layout variant's styleable. fitSystemWindows
 * copies the insets, enables drawing only if a drawable was found, and posts an invalidate. draw
 * then sets the drawable's bounds to each of the four strips in turn and paints it.
 */
package com.FenriDex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A {@link android.widget.RelativeLayout} that draws a scrim on the system window
 * insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect bounds;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.bounds = new Rect();
        this.initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(final Context context,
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
        // No drawing happens until fitSystemWindows supplies insets and finds a drawable.
        this.setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas c) {
        super.draw(c);

        final int width = this.getWidth();
        final int height = this.getHeight();

        if (this.insets != null && this.scrimDrawable != null) {
            int sc = c.save();
            // Adding the scroll offset keeps the scrim on the visible edges rather than on
            // scrolled content.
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

            // Restoring to the saved count undoes the translation for later drawing.
            c.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // The insets are copied because the Rect passed in belongs to the caller.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so the children are not given them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering as the drawable's callback lets its invalidations redraw this view.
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

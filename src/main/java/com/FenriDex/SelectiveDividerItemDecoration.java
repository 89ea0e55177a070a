package com.FenriDex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A divider implementation for a {@code RecyclerView} that lets each item's view holder
 * elect whether a divider is drawn before it. The list is either vertical or horizontal.
 *
 * This class takes the {@code ListView} divider {@code drawable} from the current theme and
 * adds the {@code material_padding} dimension as extra space at the start and end of the list
 * and before divided items.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;

    private Drawable divider;
    private int orientation;
    private boolean leadingDivider;
    private boolean defaultSelectable;
    private int edgeSpacing;
    private int padding;

    /**
     * The divider comes from the theme's listDivider. Any orientation other than 0 or 1 throws
     * IllegalArgumentException.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With a leading divider, the start spacing goes on position 1 instead of position 0.
        leadingDivider = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = padding;
    }

    /**
     * Holders that do not implement DividerSelectable use defaultSelectable, which stays false
     * unless it is assigned.
     */
    private boolean isItemDivided(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof DividerSelectable) {
            DividerSelectable divideable = (DividerSelectable) viewHolder;
            return divideable.isSelectable();
        }
        return defaultSelectable;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        //align start and end of list
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int before = 0;
        int after = 0;
        // This is an else-if, so an item that is both the first spaced item and the last item gets
        // only the start spacing. With 2 items and leadingDivider, position 1 gets before =
        // edgeSpacing and no after.
        if (position == (leadingDivider ? 1 : 0)) {
            before = edgeSpacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            after = edgeSpacing;
        }

        // Position 0 never gets a divider. NO_POSITION, which is -1, falls through to plain
        // spacing too.
        if (position > 0 && isItemDivided(view, parent)) {
            before += padding;
            if (orientation == VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // For example, padding 16 and a divider 2 px tall give a divided position 1 a top
                // offset of 16 + 16 + 2 = 34.
                outRect.set(0, before + divider.getIntrinsicHeight(), 0, after);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(before + divider.getIntrinsicWidth(), 0, after, 0);
            }
        } else {
            if (orientation == VERTICAL) {
                outRect.set(0, before, 0, after);
            } else {
                outRect.set(before, 0, after, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();
            // Every attached child is checked; only adapter position 0 is skipped, matching
            // getItemOffsets, since the first attached child changes once the list has scrolled.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) <= 0 || !isItemDivided(child, parent))
                    continue;

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider ends at the item's top edge, in the space getItemOffsets reserved.
                // Adding 0.5f before the int cast rounds a non-negative translation to the nearest
                // pixel, so the divider follows item animations.
                int bottom = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                int top = bottom - dividerHeight;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        } else { //horizontal

            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) <= 0 || !isItemDivided(child, parent))
                    continue;

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int right = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                int left = right - dividerWidth;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    public interface DividerSelectable {
        boolean isSelectable();
    }
}

/*
 * Checks the app's custom views under Robolectric with the app theme: the scrim layouts that paint
 * their system-window insets, the marquee text view that holds on to focus, and the list
 * decoration that puts dividers only before items that ask for one. Drawing is captured by
 * canvases that record each rectangle instead of painting it. list builds a laid-out RecyclerView
 * whose items each say, through Holder, whether they take a divider.
 */
package com.FenriDex;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	/** Records each rectangle drawn and the colour it was drawn in. */
	static class RecordingCanvas extends Canvas
	{
		/**
		 * Each entry reads like [0,0][100,10]#80ff0000: left-top, then right-bottom, then the
		 * paint colour in hex, so a whole drawing compares as a list of strings.
		 */
		final List<String> rects = new ArrayList<String>();

		@Override
		public void drawRect(Rect r, Paint paint)
		{
			rects.add(r.toShortString() + "#" + Integer.toHexString(paint.getColor()));
		}
	}

	/**
	 * Wrapped in the app theme so that the views, and the lookups of android.R.attr.listDivider,
	 * resolve the theme's values.
	 */
	private final ContextThemeWrapper context = new ContextThemeWrapper((Application) RuntimeEnvironment.getApplication(), R.style.AppTheme);

	@Test
	public void scrimLayoutsPaintTheInsetsTheyAreGiven() throws Exception
	{
		// The inset colour is half-transparent red, which shows up as 80ff0000 in each recorded
		// rectangle.
		final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80ff0000").build();
		for (Class<?> cls : new Class<?>[] {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class})
		{
			// Each layout is built through its (Context, AttributeSet) constructor, so the inset
			// colour is read from the attributes as inflation would read it.
			final ViewGroup layout = (ViewGroup) cls.getConstructor(android.content.Context.class, AttributeSet.class).newInstance(context, attrs);
			layout.layout(0, 0, 100, 200);

			RecordingCanvas canvas = new RecordingCanvas();
			layout.draw(canvas);
			assertEquals(cls.getSimpleName() + " draws nothing before insets", 0, canvas.rects.size());

			final Rect insets = new Rect(5, 10, 7, 20);
			final java.lang.reflect.Method fit = cls.getDeclaredMethod("fitSystemWindows", Rect.class);
			fit.setAccessible(true);
			assertEquals(Boolean.TRUE, fit.invoke(layout, insets));
			// The rectangle passed in is zeroed after the call, so the drawing below still showing
			// 5, 10, 7 and 20 proves the layout kept its own copy.
			insets.set(0, 0, 0, 0);
			// Once it has insets, the layout must turn drawing on, or draw would never reach the
			// scrim.
			assertFalse(layout.willNotDraw());

			canvas = new RecordingCanvas();
			layout.draw(canvas);
			// Insets of left 5, top 10, right 7 and bottom 20 on a 100 by 200 layout give a top
			// band down to y 10 and a bottom band from 200 - 20 = 180. Side bands run between y 10
			// and 180, one from x 0 to 5 and one from 100 - 7 = 93 to 100.
			assertEquals(cls.getSimpleName(), Arrays.asList("[0,0][100,10]#80ff0000", "[0,180][100,200]#80ff0000",
					"[0,10][5,180]#80ff0000", "[93,10][100,180]#80ff0000"), canvas.rects);
		}
	}

	@Test
	public void scrollingTextViewKeepsFocusForItsMarquee()
	{
		final ScrollingTextView view = new ScrollingTextView(context);
		final List<Boolean> changes = new ArrayList<Boolean>();
		view.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				changes.add(hasFocus);
			}
		});

		// The view is focused as soon as it is built, without any request.
		assertTrue(view.isFocused());
		// The loss of focus is swallowed, so the listener sees only the gain: a single true.
		view.onFocusChanged(false, View.FOCUS_DOWN, null);
		view.onFocusChanged(true, View.FOCUS_DOWN, null);
		assertEquals(Arrays.asList(true), changes);

		view.setPressed(true);
		// A lost window focus would normally clear the pressed state, so the view keeping it shows
		// that the loss is not passed on.
		view.onWindowFocusChanged(false);
		assertTrue("a window focus loss is dropped", view.isPressed());
		view.onWindowFocusChanged(true);
		assertTrue(view.isFocused());
	}

	/**
	 * Tells the decoration, through isSelectable, whether a divider goes before this item.
	 */
	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerSelectable
	{
		final boolean divided;

		Holder(View view, boolean divided)
		{
			super(view);
			this.divided = divided;
		}

		@Override
		public boolean isSelectable()
		{
			return divided;
		}
	}

	/**
	 * Builds a list with one 20-pixel item per flag, in the given orientation, measured and laid
	 * out at 500 by 500 so that every item is placed and child i is position i.
	 */
	private RecyclerView list(final int orientation, final boolean... divided)
	{
		final RecyclerView recycler = new RecyclerView(context);
		recycler.setLayoutManager(new LinearLayoutManager(context, orientation, false));
		recycler.setAdapter(new RecyclerView.Adapter<Holder>()
		{
			@Override
			public Holder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				final View view = new View(context);
				view.setLayoutParams(new RecyclerView.LayoutParams(20, 20));
				return new Holder(view, divided[viewType]);
			}

			@Override
			public int getItemViewType(int position)
			{
				// Each position has its own view type, so onCreateViewHolder can read that
				// position's flag from divided. Binding does nothing, so a holder's flag is fixed
				// once, when it is created.
				return position;
			}

			@Override
			public void onBindViewHolder(Holder holder, int position)
			{
			}

			@Override
			public int getItemCount()
			{
				return divided.length;
			}
		});
		recycler.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 500, 500);
		return recycler;
	}

	@Test
	public void dividerOffsetsSpaceTheEndsAndTheDividedItems()
	{
		final int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		for (int orientation : new int[] {RecyclerView.VERTICAL, RecyclerView.HORIZONTAL})
		{
			final RecyclerView recycler = list(orientation, true, true, false, true);
			final SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, orientation);
			final android.content.res.TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
			// The divider's thickness along the list's axis: its height in a vertical list, its
			// width in a horizontal one.
			final int size = orientation == RecyclerView.VERTICAL ? a.getDrawable(0).getIntrinsicHeight() : a.getDrawable(0).getIntrinsicWidth();
			a.recycle();

			// For example, with a padding of 16 and a 2-pixel divider, the flags true, true,
			// false, true would give 0,0 then 34,0 then 0,0 then 18,16.
			final List<String> offsets = new ArrayList<String>();
			for (int i = 0; i < 4; i++)
			{
				final Rect out = new Rect();
				decoration.getItemOffsets(out, recycler.getChildAt(i), recycler, new RecyclerView.State());
				offsets.add(orientation == RecyclerView.VERTICAL ? out.top + "," + out.bottom : out.left + "," + out.right);
				// Offsets lie only along the list's axis; across it they stay zero.
				assertEquals(0, orientation == RecyclerView.VERTICAL ? out.left + out.right : out.top + out.bottom);
			}
			// Position 0 gets nothing (the leading divider moves the start spacing to position 1);
			// a divided item gets padding and the divider before it; the last one gets the end spacing.
			assertEquals(Arrays.asList("0,0", (2 * padding + size) + ",0", "0,0", (padding + size) + "," + padding), offsets);
		}

		try
		{
			// Orientation 2 is neither VERTICAL nor HORIZONTAL, so the constructor must reject it.
			new SelectiveDividerItemDecoration(context, null, 2);
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	@Test
	public void dividersAreDrawnInTheGapOnlyBeforeDividedItemsAfterTheFirst()
	{
		// Same flags as above: dividers are expected before positions 1 and 3 only, since position
		// 0 comes first and position 2 is not divided.
		final RecyclerView recycler = list(RecyclerView.VERTICAL, true, true, false, true);
		final List<String> drawn = new ArrayList<String>();
		final SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, RecyclerView.VERTICAL);
		// The theme's divider is a GradientDrawable, which fills its bounds with drawRect.
		decoration.onDraw(new Canvas()
		{
			@Override
			public void drawRect(android.graphics.RectF r, Paint paint)
			{
				drawn.add((int) r.top + "-" + (int) r.bottom);
			}
		}, recycler, new RecyclerView.State());
		// Each divider ends at its item's top edge, in the space the offsets reserve, not on the item.
		final android.content.res.TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
		final int size = a.getDrawable(0).getIntrinsicHeight();
		a.recycle();
		final int one = recycler.getChildAt(1).getTop(), three = recycler.getChildAt(3).getTop();
		assertEquals(Arrays.asList((one - size) + "-" + one, (three - size) + "-" + three), drawn);
	}
}

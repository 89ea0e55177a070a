package com.FenriDex;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours from the app's themes, for the parts the screens colour themselves (the controls bar).
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource (for example a style) that a theme attribute points at, or 0 if the theme does
	 * not set it.
	 */
	public static int resolveThemeAttr(Context context, int attr)
	{
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The context's theme with the style themeResId laid over it, as a view themed with it sees it.
	 */
	public static Resources.Theme getThemeResource(Context context, int themeResId)
	{
		final Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * The colour that reads on the theme's background: its primary text colour (white if unset).
	 */
	public static int getContrastColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/**
	 * The colour mixed half and half with the theme's background (colorPrimary); the colour itself
	 * if the theme has no background colour.
	 */
	public static int blendColors(Resources.Theme theme, int color)
	{
		final int background = getColor(theme, R.attr.colorPrimary, color);

		return Color.argb((Color.alpha(background) + Color.alpha(color)) / 2,
				(Color.red(background) + Color.red(color)) / 2,
				(Color.green(background) + Color.green(color)) / 2,
				(Color.blue(background) + Color.blue(color)) / 2);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor)
	{
		final TypedArray values = theme.obtainStyledAttributes(new int[] { attr });

		try
		{
			return values.getColor(0, defaultColor);
		}
		finally
		{
			values.recycle();
		}
	}
}

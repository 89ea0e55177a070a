package com.FenriDex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The base of the station screens. It sets the screen's layout through the setContentView() hook,
 * makes the layout's toolbar (R.id.toolbar) the action bar, shows Up when the parent screen is
 * reachable and goes there on Up, and tells the screen its toolbar colours once it is built.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	private Toolbar toolbar;

	/**
	 * Tells whether a screen's parent (one of its getParentClassNamesArray() classes) is an
	 * activity of this app, so that Up can go there.
	 */
	public static class ParentChecker
	{
		/**
		 * The style names the Up affordance the screen asks for; every screen asks for "material",
		 * the toolbar's arrow, so the answer does not depend on it.
		 */
		public boolean check(Context context, String style)
		{
			return context instanceof AndromoActivity && ((AndromoActivity)context).getParentIntent() != null;
		}
	}

	/** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	/** The screen's title and kind as an analytics service would log them; no such service is in the app. */
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** True if the window's status bar should take the toolbar's colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screen's parents, the first declared one being where Up goes. */
	public abstract String[] getParentClassNamesArray();

	/** A detail screen's Up just closes it, going back to the screen that opened it. */
	protected abstract boolean isDetailActivity();

	/** Whether Up is shown. */
	protected abstract boolean isParentReachable();

	/** Whether the layout's toolbar is used as the action bar; if not, it is hidden. */
	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView();

		toolbar = (Toolbar)findViewById(R.id.toolbar);

		if (toolbar != null && !isToolbarEnabled())
		{
			toolbar.setVisibility(View.GONE);
			toolbar = null;
		}

		if (toolbar != null)
		{
			setSupportActionBar(toolbar);

			final ActionBar actionBar = getSupportActionBar();

			if (actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * Once the screen's own onCreate has built its views, the screen gets the toolbar's background
	 * colour (-1 if it has none) and -1 for the text colour, which it takes from the toolbar theme.
	 * The ad load follows after the first frame.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		final Drawable background = toolbar != null ? toolbar.getBackground() : null;
		final int backColor = background instanceof ColorDrawable ? ((ColorDrawable)background).getColor() : -1;

		if (backColor != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			getWindow().setStatusBarColor(backColor);
		}

		onToolbarSwatchReady(backColor, -1);

		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					onDelayedAdLoad();
				}
			}
		});
	}

	/** The toolbar's background and text colours, -1 for either that is not known. */
	protected void onToolbarSwatchReady(int backColor, int textColor)
	{
	}

	/** Called once the screen is up; the screens load their ad here. */
	public void onDelayedAdLoad()
	{
	}

	public void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * The screens' onCreateOptionsMenu(Menu) inflates the menu and ends here. With tintIcons the
	 * item icons take the toolbar theme's text colour; the screens pass false and keep their own.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
	{
		final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if (tintIcons && themeResId != 0)
		{
			final int color = ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, themeResId));

			for (int i = 0; i < menu.size(); i++)
			{
				final Drawable icon = menu.getItem(i).getIcon();

				if (icon != null)
				{
					icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			final Intent parent = isDetailActivity() ? null : getParentIntent();

			if (parent != null)
			{
				parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(parent);
			}

			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * An intent for the first of getParentClassNamesArray() that is an activity of this app, or
	 * null if none is.
	 */
	Intent getParentIntent()
	{
		final String[] classNames = getParentClassNamesArray();

		if (classNames != null)
		{
			for (String className : classNames)
			{
				final ComponentName component = new ComponentName(this, className);

				try
				{
					getPackageManager().getActivityInfo(component, 0);
					return new Intent().setComponent(component);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// Not part of this app; try the next one.
				}
			}
		}

		return null;
	}
}

package com.FenriDex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's start command: runs the app under Robolectric with the stub station server, shows
 * the launcher, opens the station named by -Dstation and prints what each screen shows, then plays
 * the station and shows the track info of its first entry. The screen is tall enough for the
 * launcher to list every station.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		final StationHarness app = new StationHarness();
		print("Launcher", Robolectric.buildActivity(MainActivity.class).setup().get());

		for (Class<?> station : MainActivity.STATIONS)
		{
			if (station.getSimpleName().equals(System.getProperty("station", "")))
			{
				// The host's media player plays every entry as an hour-long stream.
				ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
				final Activity screen = app.open(station.asSubclass(Activity.class)).get();
				print(station.getSimpleName(), screen);

				screen.findViewById(R.id.play).performClick();
				app.settle();
				app.idleFor(3000);
				print(station.getSimpleName() + ", playing for 3 s", screen);

				final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
				((AudioListAdapter.ContextMenuListener) screen).onCreateTrackContextMenu(menu, 0);
				for (int i = 0; i < menu.size(); i++)
				{
					if (menu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_track_info)))
					{
						screen.onContextItemSelected(menu.getItem(i));
						app.waitFor("track info", () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
						System.out.println("==== Track info of the first entry");
						print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "");
					}
				}
			}
		}
	}

	static void print(String heading, Activity activity)
	{
		System.out.println("==== " + heading + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i), indent + (view instanceof android.widget.ListView || view.getClass().getSimpleName().equals("RecyclerView") ? "  - " : ""));
			}
		}
	}
}

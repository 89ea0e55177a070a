package com.FenriDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Shared setup of the station tests: the stub station server, the launcher, and the services a
 * screen starts and binds, run as the system would run them (an IntentService's intents on its
 * worker thread, one instance per service); then what the tests read and do on a screen.
 */
class StationHarness
{
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioService> audioController;
	final AudioService audioService;
	final StubStationServer server;
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
	private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<ActivityController<?>>();
	private int startId;

	StationHarness() throws Exception
	{
		server = StubStationServer.start();
		final Intent bind = new Intent("com.FenriDex.audio.action.START", null, app, AudioService.class);
		audioController = Robolectric.buildService(AudioService.class, bind).create();
		services.put(AudioService.class, audioController);
		audioService = audioController.get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, AudioService.class), audioService.onBind(bind));
	}

	/** Opens the station from the launcher, as a tap on its row does, and runs what it starts. */
	<T extends Activity> ActivityController<T> open(Class<T> station)
	{
		final Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) launcher.findViewById(android.R.id.list);
		final int row = java.util.Arrays.asList(MainActivity.STATIONS).indexOf(station);
		assertTrue(station + " is listed", row >= 0);
		list.performItemClick(list.getChildAt(row), row, row);
		final Intent intent = shadowOf(launcher).getNextStartedActivity();
		final ActivityController<T> controller = Robolectric.buildActivity(station, intent).setup();
		screens.add(controller);
		settle();
		return controller;
	}

	/** Closes the screens opened, so their receivers leave the app-wide LocalBroadcastManager. */
	void close()
	{
		for (ActivityController<?> screen : screens)
		{
			if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
		}
	}

	/** Lets the media player know each url, as entries of the given length (a stream: a long one). */
	static void media(int millis, String... urls)
	{
		for (String url : urls)
		{
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(millis, 0));
		}
	}

	/** Runs the main looper and every service intent started, until nothing more happens. */
	void settle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
		{
			deliver(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void deliver(Intent intent)
	{
		try
		{
			final Class<?> cls = Class.forName(intent.getComponent().getClassName());
			ServiceController<?> controller = services.get(cls);
			if (controller == null)
			{
				controller = Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create();
				services.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			if (controller.get() instanceof IntentService)
			{
				final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(controller.get())).idle();
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Runs the app until the condition holds (background tasks included), for ten seconds at most. */
	void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			settle();
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** Runs the app for the given time on the main looper's clock. */
	void idleFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** The row of an entry in the screen's list, scrolled into view. */
	static View row(Activity screen, int position)
	{
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.scrollToPosition(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The title an entry's row shows. */
	static String rowTitle(Activity screen, int position)
	{
		return ((TextView) row(screen, position).findViewById(R.id.title)).getText().toString();
	}

	/** The title of an entry as the list's adapter holds it. */
	static String itemTitle(Activity screen, int index)
	{
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(index)).title;
	}

	/** The text of one of the screen's views. */
	static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text of a view in a dialog, a view or a screen; "" while it is not shown. */
	static String shownText(Object in, int id)
	{
		final View found = (in instanceof Dialog ? ((Dialog) in).getWindow().getDecorView() : in instanceof View ? (View) in
				: ((Activity) in).getWindow().getDecorView()).findViewById(id);
		return found.isShown() ? ((TextView) found).getText().toString() : "";
	}

	/** The text of a view in a dialog; "" when the view itself is not set visible. */
	static String visibleText(Dialog dialog, int id)
	{
		final TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** Clicks one of the screen's views and runs what it starts. */
	void tap(Activity screen, int id)
	{
		screen.findViewById(id).performClick();
		settle();
	}

	/** Picks an options-menu item of the screen and runs what it starts. */
	void menu(Activity screen, int id)
	{
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		settle();
	}

	/** Picks an entry's context-menu item, as the screen builds it: the group is the action (4 share, 6 track info). */
	static void contextMenu(Activity screen, int group, int index)
	{
		final RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	/** Asks for an entry's track info from its context menu. */
	static void askTrackInfo(Activity screen, int index)
	{
		contextMenu(screen, 6, index);
	}

	/** Opens an entry's track-info dialog and waits until it shows. */
	Dialog showTrackInfo(Activity screen, int index) throws InterruptedException
	{
		// Robolectric prepares a managed dialog only when it creates it, so the last one is removed first.
		screen.removeDialog(2);
		ShadowDialog.reset();
		askTrackInfo(screen, index);
		waitFor("track info shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** An entry's track info as shown: its title, its stream's status and any more fields asked, joined by "|". */
	String trackInfo(Activity screen, int index, int... more) throws InterruptedException
	{
		final Dialog dialog = showTrackInfo(screen, index);
		String info = shownText(dialog, R.id.title_text) + "|" + shownText(dialog, R.id.shoutcast_text);
		for (int id : more)
		{
			info += "|" + shownText(dialog, id);
		}
		return info;
	}

	/**
	 * Checks the job "entries expanded, saved, loaded from the edited file next time, refresh expands them again, Up
	 * goes to the launcher": count entries, rows a and b titled, the saved file holding savedUrl (unless null), and
	 * row 0's title first, edited in the file, shown on the next opening.
	 */
	<T extends Activity> void checkExpandedSavedLoaded(Class<T> station, int count, int a, String titleA, int b, String titleB,
			String savedUrl, String first) throws IOException
	{
		Activity screen = open(station).get();
		assertEquals("a fresh start plays", AudioService.PlayerState.Playing, audioService.getPlayerState());
		assertEquals(count, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(titleA, rowTitle(screen, a));
		assertEquals(titleB, rowTitle(screen, b));

		final File saved = new File(screen.getFilesDir(), station.getSimpleName() + "_playlist.json");
		final String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		if (savedUrl != null) assertTrue(json.contains(savedUrl));
		Files.write(saved.toPath(), json.replace("\"" + first + "\"", "\"" + first + " (saved)\"").getBytes(StandardCharsets.UTF_8));

		screen = open(station).get();
		assertEquals("loaded from its file", first + " (saved)", rowTitle(screen, 0));

		menu(screen, R.id.refresh);
		assertEquals("expanded again", first, rowTitle(screen, 0));

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** Checks "a tapped entry plays": the player plays, the bar shows its title and, after millis, a time matching the pattern. */
	void checkTapPlays(Activity screen, int position, String title, long millis, String time)
	{
		row(screen, position).performClick();
		settle();
		assertEquals(AudioService.PlayerState.Playing, audioService.getPlayerState());
		assertEquals(title, text(screen, R.id.track_title));
		idleFor(millis);
		assertTrue(text(screen, R.id.time_current), text(screen, R.id.time_current).matches(time));
	}

	/** Checks "pause pauses, play plays again" from the controls bar. */
	void checkPauseAndPlay(Activity screen)
	{
		tap(screen, R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, audioService.getPlayerState());
		tap(screen, R.id.play);
		assertEquals(AudioService.PlayerState.Playing, audioService.getPlayerState());
	}

	/**
	 * Checks "previous, next, repeat one, shuffle, share" while title plays: previous goes to before, the indicators
	 * go on from the mode set, share sends url.
	 */
	void checkSkipModesShare(Activity screen, String title, String before, String url)
	{
		tap(screen, R.id.prev);
		assertEquals(before, audioService.getCurrentItem().title);
		tap(screen, R.id.next);
		assertEquals(title, audioService.getCurrentItem().title);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, audioService.getPlaylist().playbackOrder);
		tap(screen, R.id.indicator_repeat);
		assertEquals("the indicator goes on from one", Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
		tap(screen, R.id.indicator_shuffle);
		assertEquals("the indicator turns shuffle off", Playlist.PlaybackOrder.SEQUENTIAL, audioService.getPlaylist().playbackOrder);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains(url));
	}

	/** Checks "track info shows a stream's listeners and bitrate": with a listener on url, entry index's info starts with start and holds each of held. */
	void checkStreamInfo(Activity screen, String url, int index, String start, String... held) throws IOException, InterruptedException
	{
		try (InputStream listener = new URL(url).openStream())
		{
			listener.read();
			final String info = trackInfo(screen, index);
			assertTrue(info, info.startsWith(start));
			for (String part : held)
			{
				assertTrue(info, info.contains(part));
			}
		}
	}

	/** Checks "the fallback on a bad page": while the station's status page is bad, entry index's info (and fields more) is fallback. */
	void checkFallback(Activity screen, int index, String fallback, int... more) throws InterruptedException
	{
		final String station = screen.getClass().getSimpleName();
		server.setStatusPage(station, false);
		try
		{
			assertEquals(fallback, trackInfo(screen, index, more));
		}
		finally
		{
			server.setStatusPage(station, true);
		}
	}
}

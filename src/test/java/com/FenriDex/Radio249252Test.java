/*
 * Opens Radio249252, whose entries include a .pls that its playlist service expands and saves to
 * Radio249252_playlist.json. It checks loading from that file on the next open, refreshing,
 * playback controls, the menus, and track info, including a bad status page. first holds the first
 * screen, and last always holds the screen opened most recently, so that tearDown stops it.
 */
package com.FenriDex;

import static com.FenriDex.StationHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Radio249252 opened from the launcher: a .pls among its entries, expanded by its playlist service. */
@RunWith(RobolectricTestRunner.class)
public class Radio249252Test
{
	static final String URL = "http://127.0.0.1:8765/Radio249252/";

	private StationHarness app;
	private ActivityController<Radio249252> first;
	private ActivityController<Radio249252> last;
	private Radio249252 screen;

	@Before
	public void setUp() throws Exception
	{
		app = new StationHarness();
		// An hour each: the shadow player ends a -1 entry at once.
		StationHarness.media(3600000, URL + "rock_stream1", URL + "rock_stream2", URL + "talk");
		last = first = app.open(Radio249252.class);
		screen = first.get();
	}

	/** The local broadcast manager outlives the test: its screens stop, so their receivers go. */
	@After
	public void tearDown()
	{
		// Pausing and stopping the last screen removes its receivers, which would otherwise stay
		// in the shared manager and hear the next test's broadcasts.
		last.pause().stop();
	}

	@Test
	public void entriesAreExpandedSavedLoadedNextTimeRefreshedAndUpGoesToTheLauncher() throws Exception
	{
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("rock 2", shownText(row(screen, 1), R.id.title));
		assertEquals("Talk", shownText(row(screen, 2), R.id.title));

		// Stopping the first screen and letting things settle lets the expanded list reach its
		// file. The file is then edited so that the next open shows rock one only if it really
		// reads the file.
		first.pause().stop();
		app.settle();
		final File saved = new File(screen.getFilesDir(), "Radio249252_playlist.json");
		Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), "UTF-8").replace("\"rock 1\"", "\"rock one\"").getBytes("UTF-8"));
		screen = (last = app.open(Radio249252.class)).get();
		assertEquals("loaded from its file", "rock one", shownText(row(screen, 0), R.id.title));

		app.menu(screen, R.id.refresh);
		// Refresh expands the .pls again and replaces the edited title.
		assertEquals("expanded again", "rock 1", shownText(row(screen, 0), R.id.title));

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTappedEntryPlaysAndTheControlsAct() throws Exception
	{
		row(screen, 2).performClick();
		app.settle();
		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		assertEquals("Talk", shownText(screen, R.id.track_title));
		// 2.5 s of playback shows as 0:02.
		app.idleFor(2500);
		assertEquals("0:02", shownText(screen, R.id.time_current));

		app.checkPauseAndPlay(screen);
		// Previous from Talk goes to rock 2, and next comes back to Talk.
		app.tap(screen, R.id.prev);
		assertEquals("rock 2", app.audioService.getCurrentItem().title);
		assertEquals("rock 2", shownText(screen, R.id.track_title));
		app.tap(screen, R.id.next);
		assertEquals("Talk", app.audioService.getCurrentItem().title);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, app.audioService.getPlaybackOrder());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.audioService.getPlaylist().repeatMode);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// Share sends "Listening to", the title and the stream address as one text.
		assertEquals("Listening to Talk " + URL + "talk", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		app.tap(screen, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
	}

	@Test
	public void trackInfoShowsTheListenersAndBitrate() throws Exception
	{
		try (InputStream listener = new URL(URL + "talk").openStream())
		{
			listener.read();
			final String info = app.trackInfo(screen, 2);
			// With one open listener, the info shows the title, the description, the online
			// status, a listener count of one, and a bitrate of 128.
			assertTrue(info, info.startsWith("Talk\n\ntalk|The stream is online\nListeners: 1 (1 in all)") && info.endsWith("Bitrate: 128 kbps"));
		}
	}

	/** Unlike Radio249243, a bad page shows nothing but takes the progress down; it is remembered, and the next request opens the fallback at once. */
	@Test
	public void aBadPageTakesTheProgressDownAndItsStreamFallsBackAfterwards() throws Exception
	{
		// With the status page turned off, the lookup shows progress dialog 3. Once trackInfoTask
		// is null, 100 ms more lets the dismissal run.
		app.server.setStatusPage("Radio249252", false);
		askTrackInfo(screen, 2);
		assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
		app.waitFor("lookup ended", () -> screen.trackInfoTask == null);
		app.idleFor(100);
		assertNull("no progress left up", shadowOf(screen).getDialogById(3));

		// The page is back, but the stream's earlier failure is remembered: no lookup starts and
		// the fallback text shows at once.
		app.server.setStatusPage("Radio249252", true);
		askTrackInfo(screen, 2);
		assertNull("no lookup", screen.trackInfoTask);
		assertEquals("Talk|", app.trackInfo(screen, 2));
	}
}

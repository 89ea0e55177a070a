package com.FenriDex;

import static com.FenriDex.StationHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Radio249257 (a .pls among its entries, so it expands), opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Radio249257Test
{
	private static final String URL = "http://127.0.0.1:8765/Radio249257/";

	private StationHarness app;
	private Radio249257 screen;

	@Before
	public void setUp() throws Exception
	{
		app = new StationHarness();
		StationHarness.media(600000, URL + "rock_stream1", URL + "rock_stream2", URL + "talk");
		StationHarness.media(5000, URL + "intro.mp3");
	}

	private void open()
	{
		screen = app.open(Radio249257.class).get();
	}

	@After
	public void close()
	{
		app.close();
	}

	@Test
	public void entriesAreExpandedSavedLoadedNextTimeAndRefreshedAndUpGoesToTheLauncher() throws Exception
	{
		open();
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("rock 1", rowTitle(screen, 0));
		assertEquals("Talk", rowTitle(screen, 2));

		final File saved = new File(screen.getFilesDir(), "Radio249257_playlist.json");
		final String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		assertTrue(json.contains("rock_stream2"));
		Files.write(saved.toPath(), json.replace("\"rock 1\"", "\"rock 1 (saved)\"").getBytes(StandardCharsets.UTF_8));

		open();
		assertEquals("loaded from its file", "rock 1 (saved)", rowTitle(screen, 0));

		app.menu(screen, R.id.refresh);
		assertEquals("expanded again", "rock 1", rowTitle(screen, 0));

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTappedEntryPlaysAndTheControlsActAndTheTimeBlinksOnlyWhilePaused() throws Exception
	{
		open();
		row(screen, 3).performClick();
		app.settle();
		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		assertEquals("Intro", text(screen, R.id.track_title));
		app.idleFor(2500);
		assertEquals("0:02", text(screen, R.id.time_current));
		assertTrue(screen.findViewById(R.id.time_current).isShown());

		app.tap(screen, R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, app.audioService.getPlayerState());
		app.idleFor(500);
		assertFalse("blinks while paused", screen.findViewById(R.id.time_current).isShown());
		app.tap(screen, R.id.play);
		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		assertTrue(screen.findViewById(R.id.time_current).isShown());
		app.tap(screen, R.id.prev);
		assertEquals("Talk", app.audioService.getCurrentItem().title);
		app.tap(screen, R.id.next);
		assertEquals("Intro", app.audioService.getCurrentItem().title);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getPlaylist().repeatMode);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, app.audioService.getPlaylist().playbackOrder);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains(URL + "intro.mp3"));

		app.tap(screen, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
	}

	/** Unlike Radio249243, a bad status page is asked again next time, and a file shows only its entry. */
	@Test
	public void trackInfoShowsTheStreamsListenersAndBitrateFallsBackAndAsksAgain() throws Exception
	{
		open();
		try (InputStream listener = new URL(URL + "talk").openStream())
		{
			listener.read();
			final String info = app.trackInfo(screen, 2);
			assertTrue(info, info.startsWith("Talk\n\ntalk|"));
			assertTrue(info, info.contains("1") && info.contains("128"));
		}

		app.server.setStatusPage("Radio249257", false);
		assertEquals("Talk|", app.trackInfo(screen, 2));
		app.server.setStatusPage("Radio249257", true);
		assertTrue("asked again", app.trackInfo(screen, 2).contains("128"));

		assertEquals("Intro|", app.trackInfo(screen, 3));
	}
}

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The reference station screen, opened from the launcher and used as a listener would. */
@RunWith(RobolectricTestRunner.class)
public class Radio249243Test
{
	private static final String URL = "http://127.0.0.1:8765/Radio249243/";

	private StationHarness app;
	private Radio249243 screen;

	@Before
	public void setUp() throws Exception
	{
		app = new StationHarness();
		StationHarness.media(3600000, URL + "jazz_stream1", URL + "jazz_stream2", URL + "news_stream1", URL + "lounge");
		StationHarness.media(5000, URL + "jingle.mp3");
	}

	@After
	public void close()
	{
		app.close();
	}

	private ActivityController<Radio249243> open()
	{
		final ActivityController<Radio249243> controller = app.open(Radio249243.class);
		screen = controller.get();
		return controller;
	}

	@Test
	public void entriesAreExpandedSavedLoadedNextTimeAndRefreshedAndUpGoesToTheLauncher() throws Exception
	{
		open();
		assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("jazz 1", rowTitle(screen, 0));
		assertEquals("news 1", rowTitle(screen, 2));

		final File saved = new File(screen.getFilesDir(), "Radio249243_playlist.json");
		final String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		assertTrue(json.contains("jazz_stream2"));
		Files.write(saved.toPath(), json.replace("\"jazz 1\"", "\"jazz 1 (saved)\"").getBytes(StandardCharsets.UTF_8));

		open();
		assertEquals("loaded from its file", "jazz 1 (saved)", rowTitle(screen, 0));

		app.menu(screen, R.id.refresh);
		assertEquals("expanded again", "jazz 1", rowTitle(screen, 0));

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTappedEntryPlaysAndTheControlsAct() throws Exception
	{
		open();
		row(screen, 4).performClick();
		app.settle();
		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		assertEquals("Station jingle", text(screen, R.id.track_title));
		app.idleFor(3000);
		assertTrue(text(screen, R.id.time_current), text(screen, R.id.time_current).matches("0:0[23]"));

		app.tap(screen, R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, app.audioService.getPlayerState());
		app.tap(screen, R.id.play);
		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		app.tap(screen, R.id.prev);
		assertEquals("Lounge", app.audioService.getCurrentItem().title);
		app.tap(screen, R.id.next);
		assertEquals("Station jingle", app.audioService.getCurrentItem().title);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getPlaylist().repeatMode);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, app.audioService.getPlaylist().playbackOrder);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains(URL + "jingle.mp3"));

		contextMenu(screen, 4, 3);
		final String sharedEntry = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(sharedEntry, sharedEntry.contains(URL + "lounge"));

		app.tap(screen, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
		app.tap(screen, R.id.play);
		app.menu(screen, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
		app.menu(screen, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheStreamsListenersAndBitrateOrFallsBack() throws Exception
	{
		open();
		try (InputStream listener = new URL(URL + "lounge").openStream())
		{
			listener.read();
			final String info = app.trackInfo(screen, 3);
			assertTrue(info, info.startsWith("Lounge\n\nlounge|"));
			assertTrue(info, info.contains(screen.getString(R.string.metadata_current_listeners, 1, 1))
					&& info.contains(screen.getString(R.string.metadata_bitrate, 128)));
		}

		app.server.setStatusPage("Radio249243", false);
		assertEquals("news 1|", app.trackInfo(screen, 2));
		app.server.setStatusPage("Radio249243", true);
	}
}

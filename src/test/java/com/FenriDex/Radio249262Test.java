package com.FenriDex;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio249262 (entries expanded from a .pls), opened from the launcher and used as a listener would. */
@RunWith(RobolectricTestRunner.class)
public class Radio249262Test
{
	private static final String URL = "http://127.0.0.1:8765/Radio249262/";

	private StationHarness app;
	private Radio249262 screen;

	@Before
	public void setUp() throws Exception
	{
		app = new StationHarness();
		StationHarness.media(3600000, URL + "rock_stream1", URL + "rock_stream2", URL + "talk");
		StationHarness.media(5000, URL + "promo.mp3");
	}

	private void open()
	{
		screen = app.open(Radio249262.class).get();
	}

	@After
	public void tearDown()
	{
		app.close();
	}

	@Test
	public void entriesAreExpandedSavedLoadedNextTimeAndRefreshedAndUpGoesToTheLauncher() throws Exception
	{
		open();
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("rock 1", rowTitle(screen, 0));
		assertEquals("Promo", rowTitle(screen, 3));

		final File saved = new File(screen.getFilesDir(), "Radio249262_playlist.json");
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
	public void aTappedEntryPlaysAndTheControlsAct() throws Exception
	{
		open();
		row(screen, 3).performClick();
		app.settle();
		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		assertEquals("Promo", text(screen, R.id.track_title));
		app.idleFor(3000);
		assertTrue(text(screen, R.id.time_current), text(screen, R.id.time_current).matches("0:0[23]"));

		app.tap(screen, R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, app.audioService.getPlayerState());
		app.tap(screen, R.id.play);
		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		app.tap(screen, R.id.prev);
		assertEquals("Talk", app.audioService.getCurrentItem().title);
		app.tap(screen, R.id.next);
		assertEquals("Promo", app.audioService.getCurrentItem().title);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getPlaylist().repeatMode);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, app.audioService.getPlaylist().playbackOrder);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains(URL + "promo.mp3"));

		app.tap(screen, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
	}

	@Test
	public void trackInfoShowsTheStreamsListenersAndBitrateOrFallsBackAndAsksAgainAfterABadPage() throws Exception
	{
		open();
		try (InputStream listener = new URL(URL + "talk").openStream())
		{
			listener.read();
			final String info = app.trackInfo(screen, 2, R.id.artist_text);
			assertTrue(info, info.startsWith("Talk\n\ntalk|") && info.contains("128"));

			app.server.setStatusPage("Radio249262", false);
			assertEquals("Talk||", app.trackInfo(screen, 2, R.id.artist_text));
			// Unlike Radio249243, this screen keeps no record of the bad page and asks again.
			app.server.setStatusPage("Radio249262", true);
			assertTrue(app.trackInfo(screen, 2, R.id.artist_text).startsWith("Talk\n\ntalk|"));
		}
		finally
		{
			app.server.setStatusPage("Radio249262", true);
		}
	}

	@Test
	public void aFilesTrackInfoKeepsTheEntrysTitleAndShowsTheFilesTags() throws Exception
	{
		ShadowMediaMetadataRetriever.addMetadata(URL + "promo.mp3", METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(URL + "promo.mp3", METADATA_KEY_ARTIST, "Band");
		open();
		assertEquals("Promo||Band", app.trackInfo(screen, 3, R.id.artist_text));
	}
}

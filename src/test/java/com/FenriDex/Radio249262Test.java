/*
 * Tests the Radio249262 screen, whose entries are expanded from a .pls into four rows: two rock
 * streams, Talk and a Promo file. setUp registers media without opening the screen, so a test can
 * register tags before calling open(). The expansion test hands the class to a helper that opens
 * it itself. tearDown leaves cleanup to the harness.
 */
package com.FenriDex;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static com.FenriDex.StationHarness.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		// Four rows after expansion; the other arguments are titles, rows and a stream path the
		// helper checks.
		app.checkExpandedSavedLoaded(Radio249262.class, 4, 0, "rock 1", 3, "Promo", "rock_stream2", "rock 1");
	}

	@Test
	public void aTappedEntryPlaysAndTheControlsAct() throws Exception
	{
		open();
		// After 3000 ms the expected time is written as "0:0[23]", so either 0:02 or 0:03 passes.
		app.checkTapPlays(screen, 3, "Promo", 3000, "0:0[23]");
		app.checkPauseAndPlay(screen);
		app.checkSkipModesShare(screen, "Promo", "Talk", URL + "promo.mp3");
		app.tap(screen, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
	}

	@Test
	public void trackInfoShowsTheStreamsListenersAndBitrateOrFallsBackAndAsksNoMoreAfterABadPage() throws Exception
	{
		open();
		// Reading one byte of the talk stream keeps a listener connected until both track-info
		// checks end.
		try (InputStream listener = new URL(URL + "talk").openStream())
		{
			listener.read();
			final String info = app.trackInfo(screen, 2, R.id.artist_text);
			// The info is the assertion message, so a mismatch shows the whole text.
			assertTrue(info, info.startsWith("Talk\n\ntalk|") && info.contains("128"));

			app.checkFallback(screen, 2, "Talk||", R.id.artist_text);
			// Once the fallback is set, the same "Talk||" text comes back without the page being
			// asked again.
			assertEquals("not asked again", "Talk||", app.trackInfo(screen, 2, R.id.artist_text));
		}
	}

	@Test
	public void aFilesTrackInfoKeepsTheEntrysTitleAndShowsTheFilesTags() throws Exception
	{
		// Tags are registered before open(). The file's own title tag is not shown; the entry's
		// "Promo" is kept alongside the artist "Band".
		ShadowMediaMetadataRetriever.addMetadata(URL + "promo.mp3", METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(URL + "promo.mp3", METADATA_KEY_ARTIST, "Band");
		open();
		assertEquals("Promo||Band", app.trackInfo(screen, 3, R.id.artist_text));
	}
}

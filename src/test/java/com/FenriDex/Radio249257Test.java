/*
 * Tests the Radio249257 screen, whose entries include a .pls that gets expanded, through
 * StationHarness helpers. setUp only registers media. Tests that need the screen call open()
 * themselves, while checkExpandedSavedLoaded is handed the class and opens it on its own. close()
 * leaves cleanup to the harness.
 */
package com.FenriDex;

import static com.FenriDex.StationHarness.*;
import static org.junit.Assert.*;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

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
		// The three streams get 600000 ms, ten minutes each, and the intro file 5000 ms.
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
		// After expansion the list has four rows. The rest of the arguments are titles, a row and
		// a stream path that the helper checks.
		app.checkExpandedSavedLoaded(Radio249257.class, 4, 0, "rock 1", 2, "Talk", "rock_stream2", "rock 1");
	}

	@Test
	public void aTappedEntryPlaysAndTheControlsActAndTheTimeBlinksOnlyWhilePaused() throws Exception
	{
		open();
		app.checkTapPlays(screen, 3, "Intro", 2500, "0:02");
		// The time is shown while playing, before the pause.
		assertTrue(screen.findViewById(R.id.time_current).isShown());

		app.tap(screen, R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, app.audioService.getPlayerState());
		app.idleFor(500);
		// 500 ms after pausing, isShown is false: the time is blinking.
		assertFalse("blinks while paused", screen.findViewById(R.id.time_current).isShown());
		app.tap(screen, R.id.play);
		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		// Checked right after play with no idling, so the time reappears at once.
		assertTrue(screen.findViewById(R.id.time_current).isShown());
		app.checkSkipModesShare(screen, "Intro", "Talk", URL + "intro.mp3");

		app.tap(screen, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
	}

	/** A bad status page is remembered and not asked again; a file shows its entry with its tags. */
	@Test
	public void trackInfoShowsTheStreamsListenersAndBitrateFallsBackAndAsksNoMore() throws Exception
	{
		open();
		// The talk stream, row 2, has its status page read. Its info starts with "Talk\n\ntalk|"
		// and shows 1 listener and 128 kbps.
		app.checkStreamInfo(screen, URL + "talk", 2, "Talk\n\ntalk|", "1", "128");
		app.checkFallback(screen, 2, "Talk|");
		// The same fallback text comes back without a good page being used again.
		assertEquals("not asked again", "Talk|", app.trackInfo(screen, 2));

		// With only an artist tag registered, the file's info is its entry title, an empty field
		// and "Host".
		ShadowMediaMetadataRetriever.addMetadata(URL + "intro.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
		assertEquals("Intro||Host", app.trackInfo(screen, 3, R.id.artist_text));
	}
}

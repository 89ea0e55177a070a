/*
 * Tests the Radio249263 screen, whose three entries come straight from its arrays: Classic and
 * Oldies streams and an Intro file. setUp registers media only, and each test calls open(), so
 * tags can be set before the screen exists. The tests check the launch state, a tapped entry with
 * its controls, track info with its fallback, and a file's tags. tearDown hands cleanup to the
 * harness.
 */
package com.FenriDex;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static com.FenriDex.StationHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio249263 (entries built straight from its arrays), opened from the launcher and used as a listener would. */
@RunWith(RobolectricTestRunner.class)
public class Radio249263Test
{
	private static final String URL = "http://127.0.0.1:8765/Radio249263/";

	private StationHarness app;
	private Radio249263 screen;

	@Before
	public void setUp() throws Exception
	{
		app = new StationHarness();
		StationHarness.media(3600000, URL + "classic", URL + "oldies");
		StationHarness.media(5000, URL + "intro.mp3");
	}

	private void open()
	{
		screen = app.open(Radio249263.class).get();
	}

	@After
	public void tearDown()
	{
		app.close();
	}

	@Test
	public void entriesComeStraightFromItsArraysWithoutRefreshAndTheFirstPlaysAtOnceAndUpGoesToTheLauncher() throws Exception
	{
		open();
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Classic", rowTitle(screen, 0));
		assertEquals("Intro", rowTitle(screen, 2));
		// No Radio249263_playlist.json exists, since nothing was expanded to save.
		assertFalse("nothing to expand or save", new File(screen.getFilesDir(), "Radio249263_playlist.json").exists());
		// A fresh MenuBuilder is filled by calling onCreateOptionsMenu directly, so the absence of
		// refresh is read from what the screen itself inflates.
		final Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.refresh));

		// Nothing was tapped, so a playing state and the "Classic" title show that launching
		// started the first entry.
		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		assertEquals("Classic", text(screen, R.id.track_title));

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTappedEntryPlaysAndTheControlsAct() throws Exception
	{
		open();
		// Intro, row 2, is checked after 3000 ms, with "0:0[23]" passing either 0:02 or 0:03.
		app.checkTapPlays(screen, 2, "Intro", 3000, "0:0[23]");
		app.checkPauseAndPlay(screen);
		app.checkSkipModesShare(screen, "Intro", "Oldies", URL + "intro.mp3");

		app.tap(screen, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
	}

	@Test
	public void trackInfoShowsTheStreamsListenersAndBitrateOrFallsBackAndThenAsksNoMore() throws Exception
	{
		open();
		final String info = app.trackInfo(screen, 1, R.id.artist_text);
		// Oldies' info carries its title and a bitrate of "128 kbps" from the status page.
		assertTrue(info, info.startsWith("Oldies") && info.contains("128 kbps"));
		app.checkFallback(screen, 1, "Oldies||", R.id.artist_text);
		// After the fallback, a repeated request gives "Oldies||" again without asking the page.
		assertEquals("a bad page is not asked again", "Oldies||", app.trackInfo(screen, 1, R.id.artist_text));
	}

	@Test
	public void aFilesTrackInfoKeepsTheEntrysTitleAndShowsTheFilesTags() throws Exception
	{
		// The tagged title is ignored in favour of the entry's "Intro", while the artist "Band" is
		// shown.
		ShadowMediaMetadataRetriever.addMetadata(URL + "intro.mp3", METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(URL + "intro.mp3", METADATA_KEY_ARTIST, "Band");
		open();
		assertEquals("Intro||Band", app.trackInfo(screen, 2, R.id.artist_text));
	}
}

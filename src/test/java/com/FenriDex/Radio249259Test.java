/*
 * Tests the Radio249259 screen, whose three entries come straight from its arrays: two ten-minute
 * streams and a 5000 ms greeting file. setUp opens the screen through a StationHarness, and
 * close() hands cleanup back to it. The tests cover the launch state, a tapped entry with its
 * controls, and the track-info dialog. The track-info test also covers the toast shown when the
 * status page is bad.
 */
package com.FenriDex;

import static com.FenriDex.StationHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Radio249259 (its entries straight from its arrays, nothing to expand), opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Radio249259Test
{
	private static final String URL = "http://127.0.0.1:8765/Radio249259/";

	private StationHarness app;
	private Radio249259 screen;

	@Before
	public void setUp() throws Exception
	{
		app = new StationHarness();
		StationHarness.media(600000, URL + "classic", URL + "folk");
		StationHarness.media(5000, URL + "greeting.mp3");
		screen = app.open(Radio249259.class).get();
	}

	@After
	public void close()
	{
		app.close();
	}

	/** Unlike Radio249243, nothing is expanded or saved, and a fresh start plays the first entry. */
	@Test
	public void entriesComeFromTheArraysTheFirstPlaysAtOnceAndUpGoesToTheLauncher() throws Exception
	{
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Folk", rowTitle(screen, 1));
		// No Radio249259_playlist.json in the files directory: nothing was expanded, so nothing
		// was saved.
		assertFalse(new File(screen.getFilesDir(), "Radio249259_playlist.json").exists());
		// The service's current item and the on-screen title are both checked, showing that the
		// first entry plays with no tap.
		assertEquals("Classic", app.audioService.getCurrentItem().title);
		assertEquals("Classic", text(screen, R.id.track_title));

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTappedEntryPlaysAndTheControlsAct() throws Exception
	{
		row(screen, 2).performClick();
		app.settle();
		assertEquals("Greeting", text(screen, R.id.track_title));
		// 2500 ms into the 5000 ms greeting reads "0:02".
		app.idleFor(2500);
		assertEquals("0:02", text(screen, R.id.time_current));

		app.checkPauseAndPlay(screen);
		// After the greeting, the skip checks use Folk as the neighbouring entry and the
		// greeting's URL for sharing.
		app.checkSkipModesShare(screen, "Greeting", "Folk", URL + "greeting.mp3");

		app.tap(screen, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
	}

	/** Unlike Radio249243, a bad status page first gives a toast; the stream's name alone comes after. */
	@Test
	public void trackInfoShowsTheStreamsListenersAndBitrateOrFallsBack() throws Exception
	{
		app.checkStreamInfo(screen, URL + "folk", 1, "Folk\n\nfolk|", "1", "128");

		// Turning the status page off makes the next request fail, and the screen reports that
		// with the get_track_info_failed toast. waitFor polls until that toast is the latest one.
		app.server.setStatusPage("Radio249259", false);
		askTrackInfo(screen, 1);
		final String failed = screen.getString(R.string.get_track_info_failed);
		app.waitFor("failure told", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// The page is good again here, yet the info stays "Folk|": after the failure, the stream's
		// name alone is what is shown.
		app.server.setStatusPage("Radio249259", true);
		assertEquals("Folk|", app.trackInfo(screen, 1));

		// Only an artist tag is set, giving "Greeting", an empty field and "Choir".
		ShadowMediaMetadataRetriever.addMetadata(URL + "greeting.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
		assertEquals("Greeting||Choir", app.trackInfo(screen, 2, R.id.artist_text));
	}
}

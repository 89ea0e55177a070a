/*
 * Opens the Radio249245 screen, whose list comes from a .pls that its playlist service expands,
 * and checks expansion and saving, playback controls, and track info. The track info is checked
 * for a stream with a listener, for the fallback after a bad page, and for a file whose tags
 * cannot be read.
 */
package com.FenriDex;

import static com.FenriDex.StationHarness.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio249245 opened from the launcher: its list comes from a .pls its playlist service expands. */
@RunWith(RobolectricTestRunner.class)
public class Radio249245Test
{
	private static final String URL = "http://127.0.0.1:8765/Radio249245/";

	private StationHarness app;
	private Radio249245 screen;

	@After
	public void close()
	{
		app.close();
	}

	@Before
	public void setUp() throws Exception
	{
		app = new StationHarness();
		// The streams run for a minute and the promo for five seconds.
		StationHarness.media(60000, URL + "rock_stream1", URL + "rock_stream2", URL + "talk");
		StationHarness.media(5000, URL + "promo.mp3");
	}

	private void open()
	{
		screen = app.open(Radio249245.class).get();
	}

	@Test
	public void entriesAreExpandedSavedLoadedNextTimeAndRefreshedAndUpGoesToTheLauncher() throws Exception
	{
		app.checkExpandedSavedLoaded(Radio249245.class, 4, 1, "rock 2", 3, "Promo", null, "rock 1");
	}

	@Test
	public void aTappedEntryPlaysAndTheControlsAct() throws Exception
	{
		open();
		app.checkTapPlays(screen, 3, "Promo", 2500, "0:02");
		app.checkPauseAndPlay(screen);
		app.checkSkipModesShare(screen, "Promo", "Talk", URL + "promo.mp3");

		app.tap(screen, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
	}

	@Test
	public void trackInfoShowsTheStreamsListenersAndBitrateAndFallsBackForGoodAfterABadPage() throws Exception
	{
		open();
		// An open connection that has read one byte counts as a listener on the stub server while
		// track info is fetched. try-with-resources closes it afterwards.
		try (InputStream listener = new URL(URL + "talk").openStream())
		{
			listener.read();
			final String info = app.trackInfo(screen, 2);
			assertTrue(info, info.startsWith("Talk\n\ntalk|") && info.contains("128"));

			app.checkFallback(screen, 2, "Talk|");
			// After the fallback, the same entry's info comes straight from the fallback text,
			// with no new lookup.
			assertEquals("not asked again", "Talk|", app.trackInfo(screen, 2));
		}
	}

	@Test
	public void aFileWhoseTagsCannotBeReadShowsItsOwnTitleAndDescription() throws Exception
	{
		// The metadata retriever throws on the promo file, so the dialog must fall back to the
		// entry's own title and description.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL + "promo.mp3"), new IllegalArgumentException());
		open();
		assertEquals("Promo|", app.trackInfo(screen, 3));
		assertEquals("The station's promo", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
	}
}

/*
 * Opens Radio249250, whose list is built straight from its resource arrays with no expansion and
 * no saved file. It checks the rows, that the first entry plays on open, taps and controls, stream
 * info with its fallback, and a file's tags shown next to its description.
 */
package com.FenriDex;

import static com.FenriDex.StationHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio249250 opened from the launcher: its list is built straight from its arrays. */
@RunWith(RobolectricTestRunner.class)
public class Radio249250Test
{
	private static final String URL = "http://127.0.0.1:8765/Radio249250/";

	private StationHarness app;
	private Radio249250 screen;

	@After
	public void close()
	{
		app.close();
	}

	@Before
	public void setUp() throws Exception
	{
		app = new StationHarness();
		// A length of -1 ends a stream at once under ShadowMediaPlayer; these play for a minute.
		StationHarness.media(60000, URL + "country", URL + "classics");
		StationHarness.media(5000, URL + "greeting.mp3");
	}

	private void open()
	{
		screen = app.open(Radio249250.class).get();
	}

	@Test
	public void entriesAreBuiltFromTheArraysWithNoFileTheFirstPlaysOnOpenAndUpGoesToTheLauncher() throws Exception
	{
		open();
		// Three rows come straight from the arrays, and the first one, Country, is already playing
		// once the screen opens.
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Classics", rowTitle(screen, 1));
		assertEquals("Greeting", rowTitle(screen, 2));
		assertEquals("Country", app.audioService.getCurrentItem().title);
		assertEquals("Country", text(screen, R.id.track_title));

		open();
		// After a second open there is still no playlist file, because this list is never saved.
		assertFalse(new File(screen.getFilesDir(), "Radio249250_playlist.json").exists());

		// The home item leads up to MainActivity.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTappedEntryPlaysAndTheControlsAct() throws Exception
	{
		open();
		app.checkTapPlays(screen, 2, "Greeting", 2500, "0:02");
		app.checkPauseAndPlay(screen);
		app.checkSkipModesShare(screen, "Greeting", "Classics", URL + "greeting.mp3");

		app.tap(screen, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
	}

	@Test
	public void trackInfoShowsTheStreamsListenersAndBitrateOrFallsBack() throws Exception
	{
		open();
		// Entry 0 is a stream, so its info should include the bitrate from the stub server. Entry
		// 1 checks the fallback.
		app.checkStreamInfo(screen, URL + "country", 0, "Country\n\ncountry|", "128");
		app.checkFallback(screen, 1, "Classics|");
	}

	@Test
	public void aFileShowsItsOwnTitleAndDescriptionAndItsTags() throws Exception
	{
		// An artist tag is registered for the greeting file, so the dialog shows both the tag and
		// the entry's own description.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(URL + "greeting.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
		open();
		assertEquals("Greeting|", app.trackInfo(screen, 2));
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Choir", shownText(dialog, R.id.artist_text));
		assertEquals("The station's greeting", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}
}

/*
 * Tests the Radio249261 screen, whose three entries come straight from its arrays: Country and
 * Oldies streams and a Station ID file. open() registers an hour of media for each and opens the
 * screen. close() destroys the screen only if a test has not already done so. The tests cover
 * launch state, a tapped entry and its controls, track info for streams and the file, and sharing
 * with navigation up.
 */
package com.FenriDex;

import static com.FenriDex.StationHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio249261 from the launcher: two streams and a file, built straight from its arrays. */
@RunWith(RobolectricTestRunner.class)
public class Radio249261Test
{
	private static final String URL = StubStationServer.BASE_URL + "/Radio249261/";

	private StationHarness app;
	private ActivityController<Radio249261> controller;
	private Radio249261 screen;

	@Before
	public void open() throws Exception
	{
		app = new StationHarness();
		// An hour each: ShadowMediaPlayer ends an entry of length -1 at once.
		StationHarness.media(3600000, URL + "country", URL + "oldies", URL + "station_id.mp3");
		controller = app.open(Radio249261.class);
		screen = controller.get();
	}

	/** Stops the screen, so its receivers leave the app-wide LocalBroadcastManager before the next test. */
	@After
	public void close()
	{
		if (!screen.isDestroyed()) controller.pause().stop().destroy();
	}

	// Radio249261's own: nothing to expand, so no refresh and no saved file; a fresh start plays the first entry.
	@Test
	public void entriesComeStraightFromTheArraysAndTheFirstPlays()
	{
		assertEquals("Country Oldies Station ID", itemTitle(screen, 0) + " " + itemTitle(screen, 1) + " " + itemTitle(screen, 2));
		// With nothing to expand, the options menu has no refresh item.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		assertTrue(app.audioService.isPlaying());
		assertEquals("Country", text(screen, R.id.track_title));

		controller.pause().stop().destroy();
		app.settle();
		// Destroying and settling still leaves no Radio249261_playlist.json behind.
		assertFalse(app.app.getFileStreamPath("Radio249261_playlist.json").exists());
	}

	@Test
	public void tapPlaysAndTheControlsAct()
	{
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		// Settling and then idling 2000 ms lets Oldies, row 1, show as playing at "0:02".
		app.settle();
		app.idleFor(2000);
		assertEquals("Oldies", text(screen, R.id.track_title));
		assertEquals("0:02", text(screen, R.id.time_current));

		app.checkPauseAndPlay(screen);
		// From Oldies, next moves to Station ID and prev returns to Oldies.
		app.tap(screen, R.id.next);
		assertEquals("Station ID", text(screen, R.id.track_title));
		app.tap(screen, R.id.prev);
		assertEquals("Oldies", text(screen, R.id.track_title));
		app.tap(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, app.audioService.getPlaybackOrder());
		app.tap(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getPlaylist().repeatMode);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// Share sends "Listening to Oldies" and its URL.
		assertEquals("Listening to Oldies " + URL + "oldies", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		app.tap(screen, R.id.stop);
		assertFalse(app.audioService.isActive());
		assertEquals("", text(screen, R.id.track_title));
	}

	@Test
	public void liveStreamInfoShowsListenersAndBitrateOrTheEntryWhenThePageIsBad() throws Exception
	{
		assertTrue(visibleText(app.showTrackInfo(screen, 1), R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));

		// The page is restored in finally, so a throwing showTrackInfo cannot leave it bad for
		// later tests.
		app.server.setStatusPage("Radio249261", false);
		final Dialog dialog;
		try
		{
			dialog = app.showTrackInfo(screen, 0);
		}
		finally
		{
			app.server.setStatusPage("Radio249261", true);
		}
		assertEquals("Country", visibleText(dialog, R.id.title_text));
		// With the page bad, row 0 still shows its title "Country" and an empty stream text.
		assertEquals("", visibleText(dialog, R.id.shoutcast_text));
	}

	// Radio249261's own: a file's track info is the entry's own title and description, with its tags when read.
	@Test
	public void fileInfoShowsTheEntryItselfAndItsTagsWhenTheFileCanBeRead() throws Exception
	{
		ShadowMediaMetadataRetriever.addMetadata(URL + "station_id.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		Dialog dialog = app.showTrackInfo(screen, 2);
		assertEquals("Station ID", visibleText(dialog, R.id.title_text));
		assertEquals("Band", visibleText(dialog, R.id.artist_text));
		// The dialog shows the entry's own title and description along with the file's artist tag.
		assertEquals("The station's call sign", visibleText(dialog, R.id.description_text));

		// Once the file's tags cannot be read, a dialog still opens with the entry title, and the
		// toast reset beforehand shows that no toast was raised.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL + "station_id.mp3"), new IllegalArgumentException());
		ShadowToast.reset();
		dialog = app.showTrackInfo(screen, 2);
		assertEquals("Station ID", visibleText(dialog, R.id.title_text));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void shareSendsTheEntryAndUpReturnsToTheLauncher()
	{
		contextMenu(screen, 4, 0);
		assertEquals("Listening to Country " + URL + "country", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Going up starts MainActivity and finishes this screen.
		assertTrue(screen.isFinishing());
	}
}

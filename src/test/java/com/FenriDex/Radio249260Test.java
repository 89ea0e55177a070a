/*
 * Tests the Radio249260 screen, whose .pls entry is expanded by its playlist service into four
 * rows: two rock streams, Talk and a Promo file. open() starts the harness, registers media and
 * waits for the expansion, so every test starts from a full list. The private helpers read the
 * RecyclerView and the ACTION_SEND intent a share starts. Tests that destroy the screen themselves
 * are covered by close(), which only tears down a screen still alive.
 */
package com.FenriDex;

import static com.FenriDex.StationHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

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

/** Radio249260 from the launcher: a .pls entry that its playlist service expands, two streams and a file. */
@RunWith(RobolectricTestRunner.class)
public class Radio249260Test
{
	/**
	 * Built on the stub server's base URL, so entry URLs match what the server serves.
	 */
	private static final String URL = StubStationServer.BASE_URL + "/Radio249260/";

	private StationHarness app;
	private ActivityController<Radio249260> controller;
	private Radio249260 screen;

	@Before
	public void open() throws Exception
	{
		app = new StationHarness();
		// An hour each: ShadowMediaPlayer ends an entry of length -1 at once.
		StationHarness.media(3600000, URL + "rock_stream1", URL + "rock_stream2", URL + "talk");
		// The promo file lasts 10000 ms; the streams get an hour.
		StationHarness.media(10000, URL + "promo.mp3");
		controller = app.open(Radio249260.class);
		screen = controller.get();
		// Expansion finishes after creation, so the test waits for four rows instead of asserting
		// them at once.
		app.waitFor("the .pls expanded into the list", () -> rows() == 4);
	}

	private RecyclerView list()
	{
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private int rows()
	{
		// Before an adapter is set the count is taken as 0, so waitFor keeps polling instead of
		// failing on null.
		return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
	}

	/** Stops the screen, so its receivers leave the app-wide LocalBroadcastManager before the next test. */
	@After
	public void close()
	{
		// In the saved-list test the first controller is already destroyed and replaced, so only
		// the live one is torn down here.
		if (!screen.isDestroyed()) controller.pause().stop().destroy();
	}

	private String shared()
	{
		final Intent send = shadowOf(screen).getNextStartedActivity();
		// Fails unless the next started activity is a send intent; only then is its text returned.
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void entriesAreExpandedSavedThenLoadedFromTheFileAndRefreshedFromTheServer() throws Exception
	{
		assertEquals("rock 1 rock 2 Talk Promo", itemTitle(screen, 0) + " " + itemTitle(screen, 1) + " " + itemTitle(screen, 2) + " " + itemTitle(screen, 3));
		// Destroying the screen and settling lets the expanded list be written to
		// Radio249260_playlist.json.
		controller.pause().stop().destroy();
		app.settle();
		final File file = app.app.getFileStreamPath("Radio249260_playlist.json");
		// Renaming "rock 1" to "rock one" in the saved file shows whether the next screen loads
		// from the file: "rock one" means it did. Refresh then restores "rock 1" from the server.
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("rock 1", "rock one"));

		controller = app.open(Radio249260.class);
		screen = controller.get();
		app.waitFor("the saved list loaded", () -> rows() == 4 && itemTitle(screen, 0).equals("rock one"));

		app.menu(screen, R.id.refresh);
		app.waitFor("the list expanded again", () -> itemTitle(screen, 0).equals("rock 1"));
	}

	@Test
	public void tapPlaysAndTheControlsAct() throws Exception
	{
		list().getChildAt(0).performClick();
		app.settle();
		// Two seconds of play shows as "0:02".
		app.idleFor(2000);
		assertEquals("rock 1", text(screen, R.id.track_title));
		assertEquals("0:02", text(screen, R.id.time_current));
		assertTrue(app.audioService.isPlaying());

		app.tap(screen, R.id.pause);
		assertTrue(app.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		app.tap(screen, R.id.play);
		assertTrue(app.audioService.isPlaying());
		app.tap(screen, R.id.next);
		assertEquals("rock 2", text(screen, R.id.track_title));
		app.tap(screen, R.id.prev);
		assertEquals("rock 1", text(screen, R.id.track_title));
		app.menu(screen, R.id.share);
		assertEquals("Listening to rock 1 " + URL + "rock_stream1", shared());

		// The shuffle and repeat indicators are tapped, not menu items. Repeat-one also shows the
		// repeating_current_song toast.
		app.tap(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, app.audioService.getPlaybackOrder());
		app.tap(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getPlaylist().repeatMode);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

		app.tap(screen, R.id.stop);
		assertFalse(app.audioService.isActive());
		// After stop the service is inactive and the title is cleared to an empty string.
		assertEquals("", text(screen, R.id.track_title));
	}

	@Test
	public void liveStreamInfoShowsListenersAndBitrateOrTheEntryWhenThePageIsBad() throws Exception
	{
		Dialog dialog = app.showTrackInfo(screen, 2);
		assertTrue(visibleText(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
		assertTrue(visibleText(dialog, R.id.shoutcast_text).contains("Listeners: "));

		// The finally block turns the page back on even if showTrackInfo throws, so later tests
		// see a good page.
		app.server.setStatusPage("Radio249260", false);
		try
		{
			dialog = app.showTrackInfo(screen, 1);
		}
		finally
		{
			app.server.setStatusPage("Radio249260", true);
		}
		// With a bad page, row 1 shows its entry: title "rock 2", empty stream text and the
		// description "Rock all day".
		assertEquals("rock 2", visibleText(dialog, R.id.title_text));
		assertEquals("", visibleText(dialog, R.id.shoutcast_text));
		assertEquals("Rock all day", visibleText(dialog, R.id.description_text));
	}

	// Radio249260's own: a file without a title tag shows the entry's title; a file that can't be read, a toast.
	@Test
	public void fileInfoFallsBackToTheEntryTitleAndToastsWhenTheFileCannotBeRead() throws Exception
	{
		// No title tag is registered, so the dialog takes "Promo" from the entry and "Band" from
		// the file's tags.
		ShadowMediaMetadataRetriever.addMetadata(URL + "promo.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		final Dialog dialog = app.showTrackInfo(screen, 3);
		assertEquals("Promo", visibleText(dialog, R.id.title_text));
		assertEquals("Band", visibleText(dialog, R.id.artist_text));

		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL + "promo.mp3"), new IllegalArgumentException());
		// Toasts are reset first, so waitFor only accepts a toast raised by this request.
		ShadowToast.reset();
		askTrackInfo(screen, 3);
		app.waitFor("the failure told", () -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareSendsTheEntryAndUpReturnsToTheLauncher()
	{
		contextMenu(screen, 4, 2);
		// The share from the context menu sends Talk's title and URL.
		assertEquals("Listening to Talk " + URL + "talk", shared());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Going up starts MainActivity and finishes this screen.
		assertTrue(screen.isFinishing());
	}
}

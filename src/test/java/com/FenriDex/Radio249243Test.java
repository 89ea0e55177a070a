/*
 * Opens the Radio249243 screen through StationHarness and uses it as a listener would: expansion
 * and saving of its list, taps and controls, the share and context menus, and track info from the
 * stub server. setUp registers media lengths for every address the list can play, and close shuts
 * the harness after each test.
 */
package com.FenriDex;

import static com.FenriDex.StationHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
		// The streams run for an hour and the jingle for five seconds, so nothing ends during a
		// test unless it is meant to.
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
		app.checkExpandedSavedLoaded(Radio249243.class, 5, 0, "jazz 1", 2, "news 1", "jazz_stream2", "jazz 1");
	}

	@Test
	public void aTappedEntryPlaysAndTheControlsAct() throws Exception
	{
		open();
		app.checkTapPlays(screen, 4, "Station jingle", 3000, "0:0[23]");
		app.checkPauseAndPlay(screen);
		app.checkSkipModesShare(screen, "Station jingle", "Lounge", URL + "jingle.mp3");

		// Action 3 of entry 4's context menu starts a share whose text must hold the lounge
		// stream's address.
		contextMenu(screen, 4, 3);
		final String sharedEntry = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(sharedEntry, sharedEntry.contains(URL + "lounge"));

		// Stop is checked twice, from the button and then from the menu after a fresh play.
		app.tap(screen, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
		app.tap(screen, R.id.play);
		app.menu(screen, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
		app.menu(screen, R.id.goto_current_track);
		// With playback stopped there is no current track, so going to it shows only a toast.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheStreamsListenersAndBitrateOrFallsBack() throws Exception
	{
		open();
		app.checkStreamInfo(screen, URL + "lounge", 3, "Lounge\n\nlounge|", screen.getString(R.string.metadata_current_listeners, 1, 1),
				screen.getString(R.string.metadata_bitrate, 128));
		app.checkFallback(screen, 2, "news 1|");
	}
}

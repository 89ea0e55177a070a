/*
 * Drives the Radio249254 screen through a StationHarness against a local station server. setUp
 * registers media for two streams and a file, then opens the screen. The tests check the rows
 * built from the station's arrays, the playback controls, a second screen opened from the
 * service's foreground notification, and the track-info dialog. `opened` and `back` hold the same
 * controller unless the notification test replaces `back`, so tearDown stops a second screen only
 * when there is one.
 */
package com.FenriDex;

import static com.FenriDex.StationHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio249254 opened from the launcher: its entries come straight from its arrays, nothing to expand. */
@RunWith(RobolectricTestRunner.class)
public class Radio249254Test
{
	/**
	 * Base of every entry's URL; an entry's path such as "pop", "classic" or "promo.mp3" is
	 * appended to it.
	 */
	private static final String URL = "http://127.0.0.1:8765/Radio249254/";

	private StationHarness app;
	private ActivityController<Radio249254> opened;
	private ActivityController<Radio249254> back;
	private Radio249254 screen;

	@Before
	public void setUp() throws Exception
	{
		app = new StationHarness();
		// The two streams get an hour (3600000 ms) and the promo file 5000 ms, which is long
		// enough for it to reach "0:02" after 2500 ms of idling.
		StationHarness.media(3600000, URL + "pop", URL + "classic");
		StationHarness.media(5000, URL + "promo.mp3");
		// Both fields start on the same controller; only theNotificationsScreenShowsWhatPlays
		// points `back` at another one.
		back = opened = app.open(Radio249254.class);
		screen = opened.get();
	}

	/** The local broadcast manager outlives the test: its screens stop, so their receivers go. */
	@After
	public void tearDown()
	{
		opened.pause().stop();
		// Compared by reference, so a screen that is still shared is not paused and stopped twice.
		if (back != opened) back.pause().stop();
	}

	/** Unlike Radio249243's, its list is ready at once, so a fresh launch plays the first entry. */
	@Test
	public void entriesComeFromItsArraysTheFirstPlaysAndUpGoesToTheLauncher()
	{
		// Three rows: Pop, Classic and the promo file. Row 1 gives the title check and row 2 the
		// description check.
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Classic", shownText(row(screen, 1), R.id.title));
		assertEquals("The station's promo", shownText(row(screen, 2), R.id.description));
		// Nothing was tapped, so playing state and the "Pop" title show that launching alone
		// started the first entry.
		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		assertEquals("Pop", shownText(screen, R.id.track_title));

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Checked after going up: the status is still UNKNOWN, so the list never went through its
		// playlist manager.
		assertEquals("its playlist service is not asked", PlaylistStatus.UNKNOWN, Radio249254_PlaylistManager.getStatus(screen));
	}

	@Test
	public void aTappedEntryPlaysAndTheControlsAct()
	{
		row(screen, 2).performClick();
		app.settle();
		assertEquals("Promo", shownText(screen, R.id.track_title));
		// 2500 ms into the file shows as whole seconds, "0:02".
		app.idleFor(2500);
		assertEquals("0:02", shownText(screen, R.id.time_current));

		app.tap(screen, R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, app.audioService.getPlayerState());
		app.idleFor(500);
		// 500 ms after pausing, the current time is hidden; after play and another 500 ms it is
		// back.
		assertEquals("blinks while paused", View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		app.tap(screen, R.id.play);
		app.idleFor(500);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		// From Promo, row 2, prev moves to Classic, and next returns to Promo.
		app.tap(screen, R.id.prev);
		assertEquals("Classic", shownText(screen, R.id.track_title));
		app.tap(screen, R.id.next);
		assertEquals("Promo", app.audioService.getCurrentItem().title);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, app.audioService.getPlaybackOrder());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getPlaylist().repeatMode);

		// The share text is "Listening to " followed by the title, a space and the entry's URL.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Promo " + URL + "promo.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		app.tap(screen, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
	}

	/** Back from the notification, a new screen takes up the service's playlist and shows what plays. */
	@Test
	public void theNotificationsScreenShowsWhatPlays()
	{
		// The intent saved in the last foreground notification's content PendingIntent starts the
		// second screen as a tap on the notification would.
		back = Robolectric.buildActivity(Radio249254.class,
				shadowOf(shadowOf(app.audioService).getLastForegroundNotification().contentIntent).getSavedIntent()).setup();
		screen = back.get();
		app.settle();
		assertEquals("Pop", shownText(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		app.tap(screen, R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, app.audioService.getPlayerState());
	}

	/** A bad page is remembered: the next request does not ask the server again. */
	@Test
	public void trackInfoShowsTheListenersAndBitrateAndFallsBackForGoodAfterABadPage() throws Exception
	{
		// Opening the classic stream and reading one byte keeps one listener connected, which the
		// status page reports as "Listeners: 1 (1 in all)". The try block holds that connection
		// until both track-info checks end.
		try (InputStream listener = new URL(URL + "classic").openStream())
		{
			listener.read();
			final String info = app.trackInfo(screen, 1);
			// The whole info text is the assertion message, so a failed match shows what the
			// dialog held.
			assertTrue(info, info.startsWith("Classic\n\nclassic|The stream is online\nListeners: 1 (1 in all)") && info.endsWith("Bitrate: 128 kbps"));

			// Once checkFallback has run, a further request still yields "Classic|", the name
			// alone.
			app.checkFallback(screen, 1, "Classic|");
			assertEquals("Classic|", app.trackInfo(screen, 1));
		}
	}

	/** Unlike Radio249243, a file whose tags cannot be read still gets the dialog, with its own title and description. */
	@Test
	public void aFileWithoutReadableTagsShowsItsOwnTitleAndDescription() throws Exception
	{
		// Registering an exception for the promo's data source makes reading its tags fail. The
		// dialog still shows the entry's own title and description.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL + "promo.mp3"), new IllegalArgumentException());
		assertEquals("Promo|", app.trackInfo(screen, 2));
		assertEquals("The station's promo", shownText(ShadowDialog.getLatestDialog(), R.id.description_text));
	}
}

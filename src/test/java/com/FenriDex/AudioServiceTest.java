/*
 * Drives AudioService under Robolectric with the intents the station screen sends, and checks what
 * it broadcasts and what state it is left in. setUp registers one local receiver that turns each
 * broadcast into a single string in heard, then creates the service with a START intent and takes
 * the instance from its binder. Tests then step through start, which clears heard, delivers an
 * optional command, advances the main looper by the given milliseconds and returns what was heard.
 * play wraps start to do what the screen does before a PLAY. Every playlist entry is registered
 * with ShadowMediaPlayer as one second long, so looper time alone makes entries end.
 */
package com.FenriDex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playback service, started and bound with the intents that Radio249243 builds. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Each title t becomes the data source URL + t + ".mp3". That same string is the key
	 * ShadowMediaPlayer looks up, so the addException and addMediaInfo calls in the tests must
	 * build it the same way.
	 */
	private static final String URL = "http://127.0.0.1:8765/audio/";
	private static final String PREFIX = "com.FenriDex.Radio249243.PlaylistManager.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in the order they arrive. Each start call returns a copy and the next call clears
	 * the list, so a step only ever sees its own broadcasts.
	 */
	private final List<String> heard = new ArrayList<String>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp()
	{
		// Listens to the four service broadcasts. Adding the default category lets broadcasts that
		// carry it still match the filter.
		final IntentFilter filter = new IntentFilter("com.FenriDex.broadcast.STATE_CHANGED");
		filter.addAction("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.FenriDex.broadcast.POSITION_CHANGED");
		filter.addAction("com.FenriDex.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				final String state = intent.getStringExtra("com.FenriDex.extra.STATE");
				final String text = intent.getStringExtra("com.FenriDex.extra.NOW_PLAYING_TEXT");
				final String error = intent.getStringExtra("com.FenriDex.extra.ERROR_MESSAGE");
				// Takes the first extra present, in the order state, then now-playing text, then
				// error message. A broadcast with none of these is a position update, recorded as
				// "at " plus the seek position, or "at -1" if that extra is missing; after
				// resetPlayback this gives "at 0".
				heard.add(state != null ? state : text != null ? text : error != null ? error
						  : "at " + intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", -1));
			}
		}, filter);

		final Intent bind = new Intent("com.FenriDex.audio.action.START", null, app, AudioService.class);
		bind.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
		// The service gets its START intent and player type 3 at creation. The tests then reach
		// the live instance through the binder's serviceRef and call its methods directly.
		controller = Robolectric.buildService(AudioService.class, bind).create();
		service = (AudioService)((ServiceBinder)controller.get().onBind(bind)).serviceRef.get();
	}

	/** A playlist of the screen Radio249243 whose entries last a second each. */
	private static Playlist playlist(String id, String... titles)
	{
		final String[] files = new String[titles.length];
		final String[] types = new String[titles.length];
		for (int i = 0; i < titles.length; i++)
		{
			files[i] = URL + titles[i] + ".mp3";
			types[i] = "AUDIO_FILE";
			// MediaInfo(1000, 0) gives each entry a duration of 1000 ms and no preparation delay,
			// so one second of looper time is enough to finish an entry.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		return new Playlist.PlaylistBuilder(id, "Radio249243/radio_playlist_10").addTracks(files, titles, titles, types).build();
	}

	private List<String> start(Intent intent, long millis)
	{
		heard.clear();
		// A null intent delivers no command, so the call only lets time pass. Completion and
		// position events still run during the idle and are returned.
		if (intent != null) controller.withIntent(intent).startCommand(0, 1);
		// idleFor runs every main-looper task scheduled within the span, including player
		// completion and error callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return new ArrayList<String>(heard);
	}

	/** As the screen's play button and entries do: hand over the playlist, then PLAY an index. */
	private List<String> play(Playlist playlist, int index)
	{
		// The playlist, player type and start-paused flag are set before PLAY is delivered, so the
		// command acts on this playlist and starts playing instead of staying paused.
		service.setPlaylist(playlist);
		service.playerType = 3;
		service.setStartPaused(false);
		return start(new Intent(service.getPlayAction(), null, app, service.getClass())
					 .putExtra("com.FenriDex.extra.TRACK_INDEX", index).putExtra("com.FenriDex.extra.PLAYER_TYPE", 3), 0);
	}

	private Intent action(String action)
	{
		return new Intent(action, null, app, service.getClass());
	}

	@Test
	public void playsPausesStopsAndGoesOnByThePlaylistsRules()
	{
		final Playlist playlist = playlist("com.FenriDex.Radio249243", "A", "B", "C");

		// A new entry reports its title, then Preparing, then Playing. The foreground notification
		// must reopen the Radio249243 screen, marked as coming from the notification.
		assertEquals(asList("A", "Preparing", "Playing"), play(playlist, 0));
		final Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals("com.FenriDex.Radio249243", screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));

		start(null, 400);
		// 400 ms of looper time on a playing entry moves the position to 400.
		assertEquals(400, service.getPosition());
		service.resetPlayback();
		assertEquals(asList("at 0"), start(null, 0));

		assertEquals(asList("Paused"), start(action(service.getPauseAction()), 0));
		// PLAY of the entry already loaded after a pause reports only Playing, with no title and
		// no Preparing.
		assertEquals(asList("Playing"), play(playlist, playlist.getCurrentIndex()));

		// An entry that ends gives way to the next; ONE_TRACK plays it again; after the last, OFF stops.
		assertEquals(asList("B", "Preparing", "Playing"), start(null, 1000));
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertEquals(asList("B", "Preparing", "Playing"), start(null, 1000));
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		assertEquals(asList("C", "Preparing", "Playing"), start(action(service.getNextAction()), 0));
		// C is the last entry and repeat is OFF, so its end stops playback and takes the service
		// out of the foreground.
		assertEquals(asList("Stopped"), start(null, 1000));
		assertTrue(shadowOf(service).isForegroundStopped());

		// PREVIOUS after the stop goes from C back to B and prepares it again.
		assertEquals(asList("B", "Preparing", "Playing"), start(action(service.getPreviousAction()), 0));
		assertEquals(asList("Stopped"), start(action(service.getStopAction()), 0));
		// STOP also clears the current item.
		assertEquals(null, service.getCurrentItem());
	}

	@Test
	public void reportsSourcesThatFail()
	{
		final Playlist playlist = playlist("com.FenriDex.Radio249243", "Refused", "Broken", "Next");
		// Refused fails when its data source is set. Broken prepares, then raises a media error
		// 500 ms into its one second.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "Refused.mp3"), new IOException("refused"));
		final ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
		broken.scheduleErrorAtOffset(500, 1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "Broken.mp3"), broken);

		// A source that cannot be set reports its title, then Stopped, then the error text, and
		// never Preparing.
		assertEquals(asList("Refused", "Stopped", "Unable to play Refused"), play(playlist, 0));
		play(playlist, 1);
		// The error at 500 ms ends Broken before its end at 1000 ms, so the step reports Stopped
		// and the error, not the next entry.
		assertEquals(asList("Stopped", "Unable to play Broken"), start(null, 1000));
	}

	/** The screen's download-and-play intent names a playlist that the service does not hold. */
	@Test
	public void loadsThePlaylistItIsAskedToPlay()
	{
		final Playlist station = playlist("com.FenriDex.Radio249243", "X", "Y");
		final Intent load = new Intent(PREFIX + "action.LOAD").setClassName(app, "com.FenriDex.Radio249243_PlaylistManager");
		final Intent intent = new Intent("com.FenriDex.audio.action.PLAY", null, app, AudioService.class)
			.putExtra("com.FenriDex.extra.TRACK_INDEX", 1)
			.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3)
			.putExtra("com.FenriDex.extra.PLAYLIST_ID", station.id)
			.putExtra("com.FenriDex.extra.PLAYLIST_MANAGER_PREFIX", PREFIX)
			.putExtra("com.FenriDex.extra.TITLE", "Y")
			.putExtra("com.FenriDex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));

		// The service holds no playlist with this id, so the PLAY broadcasts nothing. It starts
		// the PendingIntent's LOAD service and keeps the requested title while it waits.
		assertEquals(asList(), start(intent, 0));
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertEquals("Y", service.getTrackTitle());
		AudioService.onPlaylistLoaded(station);
		// When the awaited playlist arrives, the service plays the requested index 1, which is Y,
		// and adopts that playlist.
		assertEquals(asList("Y", "Preparing", "Playing"), start(null, 0));
		assertEquals(station, service.getPlaylist());

		// The service now holds Radio249245's playlist, so the same intent waits again. The
		// PLAYLIST_NOT_LOADED broadcast under PREFIX makes it stop and report the load failure.
		service.setPlaylist(playlist("com.FenriDex.Radio249245", "Z"));
		start(intent, 0);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		assertEquals(asList("Stopped", "Unable to load the station's playlist."), start(null, 0));

		// A STOP ends the wait: the playlist handed over afterwards is not played.
		start(intent, 0);
		start(action("com.FenriDex.audio.action.STOP"), 0);
		AudioService.onPlaylistLoaded(station);
		start(null, 0);
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
	}
}

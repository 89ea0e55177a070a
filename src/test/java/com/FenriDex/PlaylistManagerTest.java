/*
 * Runs every playlist service in SERVICES through LOAD, SAVE and EXPAND against the stub station
 * server, and checks the broadcasts each one sends. start builds one service by class name, works
 * out its action prefix and registers a receiver that records each broadcast as its short name
 * plus any status. request sets the action and filename, calls the service's worker method
 * directly on the test thread, then idles the main looper so that local broadcasts arrive. It
 * returns them joined with ", ". Files live in the application's private storage and are shared by
 * every service in a loop.
 */
package com.FenriDex;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The 24 playlist services, driven with the intents the screens send, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/** Each service with the station its actions and broadcasts are named after. */
	private static final String[][] SERVICES = {
		{ "PlaylistManager", "Shoutcastradio_1586274372_1393bdce52" },
		{ "ShoutcastradioPlaylistManager", "Shoutcastradio_1586274698_cdff476984" },
		{ "Radio249243" }, { "Radio249245" }, { "Radio249250" }, { "Radio249251" }, { "Radio249252" },
		{ "Radio249253" }, { "Radio249254" }, { "Radio249257" }, { "Radio249259" }, { "Radio249260" },
		{ "Radio249261" }, { "Radio249262" }, { "Radio249263" },
		{ "Shoutcastradio_1586274260_b983a7d9c3" }, { "Shoutcastradio_1586274286_536317a011" },
		{ "Shoutcastradio_1586274335_ac2a678c7a" }, { "Shoutcastradio_1586274442_f064b98770" },
		{ "Shoutcastradio_1586274509_772acf30d2" }, { "Shoutcastradio_1586274536_f63a7aed1d" },
		{ "Shoutcastradio_1600787209_5f72551f56" }, { "Shoutcastradio_1600787760_2c58360a3e" },
		{ "Shoutcastradio_1600787805_5f84ad087c" } };
	/**
	 * Extras use this one prefix for every service, while actions and broadcasts carry the station
	 * name.
	 */
	private static final String EXTRA = "com.FenriDex.PlaylistManager.extra.";
	/**
	 * One day in milliseconds, used as a maximum playlist age.
	 */
	private static final long DAY = 86400000L;

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<String>();
	private Service service;
	private String prefix;

	@BeforeClass
	public static void startServer() throws IOException
	{
		StubStationServer.start();
	}

	private void start(String[] entry) throws Exception
	{
		final String station = entry[entry.length - 1];
		// With two elements the first is the class name. With one element the class is the station
		// plus "_PlaylistManager", so {"Radio249243"} gives
		// com.FenriDex.Radio249243_PlaylistManager with the prefix
		// com.FenriDex.Radio249243.PlaylistManager.
		final String name = entry.length > 1 ? entry[0] : station + "_PlaylistManager";
		service = Robolectric.buildService(Class.forName("com.FenriDex." + name).asSubclass(Service.class)).create().get();
		prefix = "com.FenriDex." + station + ".PlaylistManager.";

		final IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
		{
			filter.addAction(prefix + "broadcast." + broadcast);
		}
		// A new receiver is registered for each service, but all of them add to the same heard
		// list.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				final String status = intent.getStringExtra(EXTRA + "STATUS");
				// The prefix is stripped from the action, so prefix + "broadcast.ERROR" with
				// status ERROR_LOADING is recorded as "ERROR ERROR_LOADING".
				heard.add(intent.getAction().replace(prefix + "broadcast.", "") + (status == null ? "" : " " + status));
			}
		}, filter);
	}

	/** Runs one request on the service's worker method and returns the broadcasts it sent. */
	private String request(String action, String filename, Intent intent) throws Exception
	{
		intent.setAction(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
		// getDeclaredMethod finds only methods declared on the class itself, so each service class
		// must declare onHandleIntent. setAccessible allows the call whatever its access.
		final Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		// Local broadcasts are delivered through the main looper, so heard stays empty until this
		// idle.
		shadowOf(Looper.getMainLooper()).idle();
		final String result = String.join(", ", heard);
		heard.clear();
		return result;
	}

	private String load(String filename, long maxAgeMillis) throws Exception
	{
		// A maximum age of 0 loads a file however old it is, while DAY rejects one older than a
		// day as STALE.
		return request("LOAD", filename, new Intent().putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
	}

	/** EXPAND of the loaded playlist with Radio249243's arrays, saving it after. */
	private String expand(String filename) throws Exception
	{
		// Every service expands with Radio249243's resource arrays, so the checks afterwards
		// expect the same five entries for each station.
		return request("EXPAND", filename, new Intent()
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio249243_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio249243_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio249243_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio249243_track_types)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void cancel()
	{
		// CANCEL goes through onStartCommand, not the worker method. It takes effect before the
		// next request, so both the LOAD and the EXPAND that follow report that they were
		// cancelled.
		service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
	}

	@Test
	public void eachServiceExpandsSavesAndLoads() throws Exception
	{
		new Playlist.PlaylistStore(new Playlist.PlaylistBuilder("seed", "Radio249243/radio_playlist_10").build()).write(context, "seed.json");
		// A player that holds the seed takes the expanded playlist.
		final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();

		for (String[] entry : SERVICES)
		{
			start(entry);
			final String station = entry[entry.length - 1];
			assertEquals(station, "PLAYLIST_LOADED", load("seed.json", 0L));
			// The seed playlist is set anew each time, so the size check after expand counts only
			// this service's result.
			player.get().setPlaylist(new Playlist.PlaylistBuilder("seed", "seed").build());
			assertEquals(station, "PLAYLIST_EXPANDED, PLAYLIST_SAVED", expand("expanded.json"));
			assertEquals(station, 5, player.get().getPlaylist().size());
			assertEquals(station, "PLAYLIST_SAVED", request("SAVE", "saved.json", new Intent()));
			// saved.json was just written, so it is within a day and loads.
			assertEquals(station, "PLAYLIST_LOADED", load("saved.json", DAY));

			final Playlist.PlaylistStore store = new Playlist.PlaylistStore();
			store.read(context, "saved.json");
			final Playlist saved = store.toPlaylist(context);
			assertEquals(station, "seed", saved.id);
			assertEquals(station, 5, saved.size());
			assertEquals(station, "jazz 2", saved.getItem(1).title);
			assertEquals(station, "http://127.0.0.1:8765/Radio249243/news_stream1", saved.getItemUri(2));
			// Deleting saved.json means the next service's SAVE and LOAD cannot pass on a file
			// left by an earlier one.
			context.deleteFile("saved.json");
		}
		player.destroy();
	}

	@Test
	public void eachServiceReportsWhatItCannotDo() throws Exception
	{
		new Playlist.PlaylistStore(new Playlist.PlaylistBuilder("old", "old").build()).write(context, "old.json");
		// old.json is two days old: too old for a DAY limit, but loaded with 0.
		context.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * DAY);
		try (java.io.FileOutputStream bad = context.openFileOutput("bad.json", Context.MODE_PRIVATE))
		{
			// A lone "{" is not a whole JSON document, so loading it reports ERROR_LOADING through
			// PLAYLIST_NOT_LOADED.
			bad.write("{".getBytes());
		}

		for (String[] entry : SERVICES)
		{
			start(entry);
			final String station = entry[entry.length - 1];
			// An empty filename fails as an ERROR broadcast, while a name with no file behind it
			// gives PLAYLIST_NOT_LOADED NOT_FOUND.
			assertEquals(station, "ERROR ERROR_LOADING", load("", DAY));
			assertEquals(station, "PLAYLIST_NOT_LOADED NOT_FOUND", load("missing.json", DAY));
			assertEquals(station, "PLAYLIST_NOT_LOADED STALE", load("old.json", DAY));
			assertEquals(station, "PLAYLIST_LOADED", load("old.json", 0L));
			assertEquals(station, "ERROR ERROR_SAVING", request("SAVE", "", new Intent()));
			// Radio249243's addresses go offline only for this EXPAND and come back at once, so
			// the next service in the loop still expands.
			StubStationServer.start().setOffline("Radio249243", true);
			assertEquals(station, "ERROR ERROR_EXPANDING", expand("expanded.json"));
			StubStationServer.start().setOffline("Radio249243", false);
			assertEquals(station, "PLAYLIST_NOT_LOADED ERROR_LOADING", load("bad.json", 0L));
			cancel();
			assertEquals(station, "ERROR CANCELLED_LOADING", load("old.json", 0L));
			assertEquals(station, "ERROR CANCELLED_EXPANDING", request("EXPAND", "", new Intent()));
		}
	}
}

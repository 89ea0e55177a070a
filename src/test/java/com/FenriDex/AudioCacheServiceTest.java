/*
 * Drives AudioCacheService under Robolectric against the stub station server and collects its
 * local broadcasts in a list. The framework does not run the worker intents the service starts:
 * the test takes each one from the shadow application's started-service queue with next() and runs
 * it with run(), so each run(next()) must follow the call that started that worker. await() idles
 * the main looper until a wanted action has arrived. The three tests cover download, save, load
 * and delete, cancelling a paced download, and the error report for a 404 and for an html url.
 */
package com.FenriDex;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Commands are named CACHE + "action." + name and broadcasts CACHE + "broadcast." + name.
	 */
	private static final String CACHE = "com.FenriDex.AudioCache.";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * await scans this list from its start, so an action received earlier in the same test matches
	 * again; the error test clears the list for each url for this reason.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		StubStationServer.start();
		IntentFilter filter = new IntentFilter("com.FenriDex.FileDownloader.broadcast.PROGRESS");
		for (String name : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE" })
		{
			filter.addAction(CACHE + "broadcast." + name);
		}
		// An intent that carries a category matches only a filter that holds it, so broadcasts
		// sent with the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The service is only created, never started; start() hands it each command directly with
		// start id 1.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	// The broadcast manager outlives the test's application.
	@After
	public void tearDown()
	{
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private void start(Intent intent)
	{
		service.onStartCommand(intent, 0, 1);
	}

	private Intent command(String action, String extra, String value)
	{
		return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(extra, value);
	}

	private Intent next()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Hands a started worker's intent to a new instance of that IntentService. */
	private static void run(Intent intent) throws Exception
	{
		IntentService worker = (IntentService)Robolectric.buildService(
				Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create().get();
		// onHandleIntent is protected, so it is reached by reflection and runs on the test thread,
		// without IntentService's own worker thread.
		Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		method.setAccessible(true);
		method.invoke(worker, intent);
	}

	private Intent await(String action) throws InterruptedException
	{
		// It tries 500 times with a 20 ms pause, about ten seconds, before failing.
		for (int i = 0; i < 500; i++)
		{
			// Posted broadcasts are delivered only when the main looper runs, so it is idled
			// before each scan.
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received)
			{
				if (intent.getAction().equals(action)) return intent;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + action);
	}

	@Test
	public void downloadsSavesLoadsAndDeletes() throws Exception
	{
		service.setCurrentFile("test_cache.dat");
		// setCurrentFile starts a worker of its own, and running it first leaves the download's
		// worker as the next started service.
		run(next());
		String uri = StubStationServer.BASE_URL + "/cache/song.mp3?bytes=20000";
		Intent play = new Intent(app, AudioCacheService.class);
		start(command("DOWNLOAD", "com.FenriDex.extra.FROM_URI", uri).putExtra("com.FenriDex.extra.AUTOPLAY", true)
				.putExtra("com.FenriDex.extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0)));
		run(next());

		String path = await(CACHE + "broadcast.DOWNLOADED").getStringExtra("com.FenriDex.extra.TO_PATH");
		assertEquals(20000, await("com.FenriDex.FileDownloader.broadcast.PROGRESS").getLongExtra("com.FenriDex.extra.TOTAL_BYTES", 0));
		assertEquals(20000, new File(path).length());
		assertTrue(service.isCached(uri));
		assertEquals(play.getComponent(), next().getComponent());
		assertTrue(service.startDownload(uri));
		assertTrue("no Downloading left up for a file already cached", shadowOf(service).isForegroundStopped());
		assertEquals(path, await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra("com.FenriDex.extra.TO_PATH"));

		// The last download's end saves the cache map; the loader reads it back.
		run(next());
		await(CACHE + "broadcast.SAVED");
		start(command("LOAD_CACHE", "com.FenriDex.extra.FILENAME", "test_cache.dat"));
		// The in-memory map is cleared, so the map checked below can only have come from the
		// loader's read of the file.
		AudioCacheService.putCacheMap("test_cache.dat", null);
		run(next());
		AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
		assertTrue(loaded.isCached(uri));
		assertEquals(path, loaded.getFilePath(uri));
		await(CACHE + "broadcast.LOADED");

		// Deleting a file on disk needs no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(command("DELETE", "com.FenriDex.extra.FROM_URI", uri));
		await(CACHE + "broadcast.DELETED");
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		final String uri = StubStationServer.BASE_URL + "/cache/long.mp3?bytes=800000&pace=50";
		service.startDownload(uri);
		final Intent download = next();
		final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// The paced download blocks while it runs, so it gets its own thread and the test stays
		// free to cancel it.
		Thread thread = new Thread(() -> downloader.onHandleIntent(download));
		thread.start();
		await("com.FenriDex.FileDownloader.broadcast.PROGRESS");

		service.cancelDownload(uri);
		// The cancel reaches the running downloader as a started intent, handed to the same
		// instance.
		downloader.onStartCommand(next(), 0, 2);
		thread.join(3000);
		assertFalse(thread.isAlive());
		// Idling delivers the cancellation to the service before its state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
		// Neither the finished file nor its ".part" file may remain after a cancel.
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getFilePath(uri) + ".part").exists());
	}

	@Test
	public void failingAndNonAudioUrlsAreReported() throws Exception
	{
		// One url answers with status 404; the other serves an html page instead of audio.
		for (String path : new String[] { "/cache/gone.mp3?status=404", "/cache/7.html" })
		{
			String uri = StubStationServer.BASE_URL + path;
			received.clear();
			service.startDownload(uri);
			run(next());
			Intent error = await(CACHE + "broadcast.ERROR");
			assertEquals(uri, error.getStringExtra("com.FenriDex.extra.FILE"));
			assertTrue(error.getStringExtra("com.FenriDex.extra.ERROR_MESSAGE").contains(uri));
			assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
			assertFalse(service.isCached(uri));
		}
	}
}

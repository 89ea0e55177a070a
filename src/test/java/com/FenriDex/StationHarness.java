package com.FenriDex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Shared setup of the station tests: the stub station server, the launcher, and the services a
 * screen starts and binds, run as the system would run them (an IntentService's intents on its
 * worker thread, one instance per service).
 */
class StationHarness
{
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioService> audioController;
	final AudioService audioService;
	final StubStationServer server;
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
	private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<ActivityController<?>>();
	private int startId;

	StationHarness() throws Exception
	{
		server = StubStationServer.start();
		final Intent bind = new Intent("com.FenriDex.audio.action.START", null, app, AudioService.class);
		audioController = Robolectric.buildService(AudioService.class, bind).create();
		services.put(AudioService.class, audioController);
		audioService = audioController.get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, AudioService.class), audioService.onBind(bind));
	}

	/** Opens the station from the launcher, as a tap on its row does, and runs what it starts. */
	<T extends Activity> ActivityController<T> open(Class<T> station)
	{
		final Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) launcher.findViewById(android.R.id.list);
		final int row = java.util.Arrays.asList(MainActivity.STATIONS).indexOf(station);
		assertTrue(station + " is listed", row >= 0);
		list.performItemClick(list.getChildAt(row), row, row);
		final Intent intent = shadowOf(launcher).getNextStartedActivity();
		final ActivityController<T> controller = Robolectric.buildActivity(station, intent).setup();
		screens.add(controller);
		settle();
		return controller;
	}

	/** Closes the screens opened, so their receivers leave the app-wide LocalBroadcastManager. */
	void close()
	{
		for (ActivityController<?> screen : screens)
		{
			if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
		}
	}

	/** Lets the media player know each url, as entries of the given length (a stream: a long one). */
	static void media(int millis, String... urls)
	{
		for (String url : urls)
		{
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(millis, 0));
		}
	}

	/** Runs the main looper and every service intent started, until nothing more happens. */
	void settle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
		{
			deliver(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void deliver(Intent intent)
	{
		try
		{
			final Class<?> cls = Class.forName(intent.getComponent().getClassName());
			ServiceController<?> controller = services.get(cls);
			if (controller == null)
			{
				controller = Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create();
				services.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			if (controller.get() instanceof IntentService)
			{
				final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(controller.get())).idle();
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Runs the app until the condition holds (background tasks included), for ten seconds at most. */
	void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			settle();
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** Runs the app for the given time on the main looper's clock. */
	void idleFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}
}

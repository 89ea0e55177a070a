/*
 * Starts SetRingtoneService with the extras that set() puts on its intent, and records which local
 * broadcasts it sends back. set() registers a receiver for the success and error actions, runs
 * onHandleIntent synchronously and idles the main looper so the broadcasts arrive. It then
 * unregisters the receiver and returns the action names heard. The test sets an alarm sound from
 * the stub server and reads it back, then checks that a 404 reports an error and sets nothing.
 */
package com.FenriDex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ringtone service, started with the intent the screens build (their menu items are off). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns the heard actions joined by commas, for example "RINGTONE_SET" on success, "ERROR"
	 * on failure, or an empty string if nothing was sent.
	 */
	private String set(String url, int type)
	{
		final List<String> heard = new ArrayList<String>();
		final IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		final BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Keeps only the part after the action's last dot, so the result does not depend
				// on the action prefix.
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		final Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_ITEM", new AudioItem(url, "Jingle", "", AudioItem.TrackType.AUDIO_FILE));
		intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_FOLDER", "Radio249243/radio_playlist_10");
		intent.putExtra("com.FenriDex.SetRingtoneService.RINGTONE_TYPE", type);
		// onHandleIntent is called directly on the created service, so the work finishes on the
		// test thread before the looper is idled.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Idling delivers the queued local broadcasts before the receiver is removed;
		// unregistering first would lose them.
		shadowOf(Looper.getMainLooper()).idle();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		return String.join(",", heard);
	}

	@Test
	public void anEntryBecomesTheSoundOfItsTypeOrAnErrorIsReported() throws Exception
	{
		StubStationServer.start();

		// The alarm sound read back through the content resolver must be 3000 bytes, the size
		// named in the URL's query.
		assertEquals("RINGTONE_SET", set(StubStationServer.BASE_URL + "/Radio249243/jingle.mp3?bytes=3000", RingtoneManager.TYPE_ALARM));
		try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)))
		{
			assertEquals(3000, sound.readAllBytes().length);
		}
		// Only the alarm type was set, so the ringtone default is still null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		// A 404 from the server gives only ERROR and leaves the ringtone unset.
		assertEquals("ERROR", set(StubStationServer.BASE_URL + "/Radio249243/gone.mp3?status=404", RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}

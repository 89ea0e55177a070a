package com.FenriDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio249260 from the launcher: a .pls entry that its playlist service expands, two streams and a file. */
@RunWith(RobolectricTestRunner.class)
public class Radio249260Test
{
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
		StationHarness.media(10000, URL + "promo.mp3");
		controller = app.open(Radio249260.class);
		screen = controller.get();
		app.waitFor("the .pls expanded into the list", () -> rows() == 4);
	}

	private RecyclerView list()
	{
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private int rows()
	{
		return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
	}

	/** Stops the screen, so its receivers leave the app-wide LocalBroadcastManager before the next test. */
	@After
	public void close()
	{
		if (!screen.isDestroyed()) controller.pause().stop().destroy();
	}

	private String row(int index)
	{
		return ((AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(index)).title;
	}

	private String shown(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		app.settle();
	}

	private void menu(int id)
	{
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		app.settle();
	}

	private void contextMenu(int group, int index)
	{
		final RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	/** Opens the track-info dialog of an entry and waits for what it shows. */
	private Dialog trackInfo(int index) throws InterruptedException
	{
		// Robolectric prepares a managed dialog only when it creates it.
		screen.removeDialog(Radio249260.DIALOG_TRACK_INFO);
		ShadowDialog.reset();
		contextMenu(6, index); // the track-info group
		app.waitFor("track info shown", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		final TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private String shared()
	{
		final Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void entriesAreExpandedSavedThenLoadedFromTheFileAndRefreshedFromTheServer() throws Exception
	{
		assertEquals("rock 1 rock 2 Talk Promo", row(0) + " " + row(1) + " " + row(2) + " " + row(3));
		controller.pause().stop().destroy();
		app.settle();
		final File file = app.app.getFileStreamPath("Radio249260_playlist.json");
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("rock 1", "rock one"));

		controller = app.open(Radio249260.class);
		screen = controller.get();
		app.waitFor("the saved list loaded", () -> rows() == 4 && row(0).equals("rock one"));

		menu(R.id.refresh);
		app.waitFor("the list expanded again", () -> row(0).equals("rock 1"));
	}

	@Test
	public void tapPlaysAndTheControlsAct() throws Exception
	{
		list().getChildAt(0).performClick();
		app.settle();
		app.idleFor(2000);
		assertEquals("rock 1", shown(R.id.track_title));
		assertEquals("0:02", shown(R.id.time_current));
		assertTrue(app.audioService.isPlaying());

		click(R.id.pause);
		assertTrue(app.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(app.audioService.isPlaying());
		click(R.id.next);
		assertEquals("rock 2", shown(R.id.track_title));
		click(R.id.prev);
		assertEquals("rock 1", shown(R.id.track_title));
		menu(R.id.share);
		assertEquals("Listening to rock 1 " + URL + "rock_stream1", shared());

		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, app.audioService.getPlaybackOrder());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getPlaylist().repeatMode);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

		click(R.id.stop);
		assertFalse(app.audioService.isActive());
		assertEquals("", shown(R.id.track_title));
	}

	@Test
	public void liveStreamInfoShowsListenersAndBitrateOrTheEntryWhenThePageIsBad() throws Exception
	{
		Dialog dialog = trackInfo(2);
		assertTrue(text(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
		assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: "));

		app.server.setStatusPage("Radio249260", false);
		try
		{
			dialog = trackInfo(1);
		}
		finally
		{
			app.server.setStatusPage("Radio249260", true);
		}
		assertEquals("rock 2", text(dialog, R.id.title_text));
		assertEquals("", text(dialog, R.id.shoutcast_text));
		assertEquals("Rock all day", text(dialog, R.id.description_text));
	}

	// Radio249260's own: a file without a title tag shows the entry's title; a file that can't be read, a toast.
	@Test
	public void fileInfoFallsBackToTheEntryTitleAndToastsWhenTheFileCannotBeRead() throws Exception
	{
		ShadowMediaMetadataRetriever.addMetadata(URL + "promo.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		final Dialog dialog = trackInfo(3);
		assertEquals("Promo", text(dialog, R.id.title_text));
		assertEquals("Band", text(dialog, R.id.artist_text));

		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL + "promo.mp3"), new IllegalArgumentException());
		ShadowToast.reset();
		contextMenu(6, 3);
		app.waitFor("the failure told", () -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareSendsTheEntryAndUpReturnsToTheLauncher()
	{
		contextMenu(4, 2);
		assertEquals("Listening to Talk " + URL + "talk", shared());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}

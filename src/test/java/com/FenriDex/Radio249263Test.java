package com.FenriDex;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio249263 (entries built straight from its arrays), opened from the launcher and used as a listener would. */
@RunWith(RobolectricTestRunner.class)
public class Radio249263Test
{
	private static final String URL = "http://127.0.0.1:8765/Radio249263/";

	private StationHarness app;
	private Radio249263 screen;

	@Before
	public void setUp() throws Exception
	{
		app = new StationHarness();
		StationHarness.media(3600000, URL + "classic", URL + "oldies");
		StationHarness.media(5000, URL + "intro.mp3");
	}

	private void open()
	{
		screen = app.open(Radio249263.class).get();
	}

	@After
	public void tearDown()
	{
		app.close();
	}

	private View entry(int position)
	{
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.scrollToPosition(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String row(int position)
	{
		return ((TextView) entry(position).findViewById(R.id.title)).getText().toString();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void tap(int id)
	{
		screen.findViewById(id).performClick();
		app.settle();
	}

	@Test
	public void entriesComeStraightFromItsArraysWithoutRefreshAndTheFirstPlaysAtOnceAndUpGoesToTheLauncher() throws Exception
	{
		open();
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Classic", row(0));
		assertEquals("Intro", row(2));
		assertFalse("nothing to expand or save", new File(screen.getFilesDir(), "Radio249263_playlist.json").exists());
		final Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.refresh));

		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		assertEquals("Classic", text(R.id.track_title));

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTappedEntryPlaysAndTheControlsAct() throws Exception
	{
		open();
		entry(2).performClick();
		app.settle();
		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		assertEquals("Intro", text(R.id.track_title));
		app.idleFor(3000);
		assertTrue(text(R.id.time_current), text(R.id.time_current).matches("0:0[23]"));

		tap(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, app.audioService.getPlayerState());
		tap(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		tap(R.id.prev);
		assertEquals("Oldies", app.audioService.getCurrentItem().title);
		tap(R.id.next);
		assertEquals("Intro", app.audioService.getCurrentItem().title);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getPlaylist().repeatMode);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, app.audioService.getPlaylist().playbackOrder);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains(URL + "intro.mp3"));

		tap(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, app.audioService.getPlayerState());
	}

	/** The track-info dialog of an entry: its title, its shoutcast text and its artist, as shown. */
	private String trackInfo(int index) throws Exception
	{
		final RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		ShadowDialog.reset();
		screen.onContextItemSelected(item);
		app.waitFor("track info shown", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		final TextView shoutcast = (TextView) dialog.findViewById(R.id.shoutcast_text);
		final TextView artist = (TextView) dialog.findViewById(R.id.artist_text);
		final String info = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
				+ (shoutcast.isShown() ? shoutcast.getText() : "") + "|" + (artist.isShown() ? artist.getText() : "");
		// Removed, not dismissed: under Robolectric a dialog shown again is not prepared again.
		screen.removeDialog(2);
		return info;
	}

	@Test
	public void trackInfoShowsTheStreamsListenersAndBitrateOrFallsBackAndThenAsksNoMore() throws Exception
	{
		open();
		final String info = trackInfo(1);
		assertTrue(info, info.startsWith("Oldies") && info.contains("128 kbps"));
		try
		{
			app.server.setStatusPage("Radio249263", false);
			assertEquals("Oldies||", trackInfo(1));
			app.server.setStatusPage("Radio249263", true);
			assertEquals("a bad page is not asked again", "Oldies||", trackInfo(1));
		}
		finally
		{
			app.server.setStatusPage("Radio249263", true);
		}
	}

	@Test
	public void aFilesTrackInfoKeepsTheEntrysTitleAndShowsTheFilesTags() throws Exception
	{
		ShadowMediaMetadataRetriever.addMetadata(URL + "intro.mp3", METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(URL + "intro.mp3", METADATA_KEY_ARTIST, "Band");
		open();
		assertEquals("Intro||Band", trackInfo(2));
	}
}

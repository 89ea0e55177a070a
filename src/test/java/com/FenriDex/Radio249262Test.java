package com.FenriDex;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio249262 (entries expanded from a .pls), opened from the launcher and used as a listener would. */
@RunWith(RobolectricTestRunner.class)
public class Radio249262Test
{
	private static final String URL = "http://127.0.0.1:8765/Radio249262/";

	private StationHarness app;
	private Radio249262 screen;

	@Before
	public void setUp() throws Exception
	{
		app = new StationHarness();
		StationHarness.media(3600000, URL + "rock_stream1", URL + "rock_stream2", URL + "talk");
		StationHarness.media(5000, URL + "promo.mp3");
	}

	private void open()
	{
		screen = app.open(Radio249262.class).get();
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
	public void entriesAreExpandedSavedLoadedNextTimeAndRefreshedAndUpGoesToTheLauncher() throws Exception
	{
		open();
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("rock 1", row(0));
		assertEquals("Promo", row(3));

		final File saved = new File(screen.getFilesDir(), "Radio249262_playlist.json");
		final String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		assertTrue(json.contains("rock_stream2"));
		Files.write(saved.toPath(), json.replace("\"rock 1\"", "\"rock 1 (saved)\"").getBytes(StandardCharsets.UTF_8));

		open();
		assertEquals("loaded from its file", "rock 1 (saved)", row(0));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		app.settle();
		assertEquals("expanded again", "rock 1", row(0));

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTappedEntryPlaysAndTheControlsAct() throws Exception
	{
		open();
		entry(3).performClick();
		app.settle();
		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		assertEquals("Promo", text(R.id.track_title));
		app.idleFor(3000);
		assertTrue(text(R.id.time_current), text(R.id.time_current).matches("0:0[23]"));

		tap(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, app.audioService.getPlayerState());
		tap(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, app.audioService.getPlayerState());
		tap(R.id.prev);
		assertEquals("Talk", app.audioService.getCurrentItem().title);
		tap(R.id.next);
		assertEquals("Promo", app.audioService.getCurrentItem().title);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, app.audioService.getPlaylist().repeatMode);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, app.audioService.getPlaylist().playbackOrder);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains(URL + "promo.mp3"));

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
	public void trackInfoShowsTheStreamsListenersAndBitrateOrFallsBackAndAsksAgainAfterABadPage() throws Exception
	{
		open();
		try (InputStream listener = new URL(URL + "talk").openStream())
		{
			listener.read();
			final String info = trackInfo(2);
			assertTrue(info, info.startsWith("Talk\n\ntalk|") && info.contains("128"));

			app.server.setStatusPage("Radio249262", false);
			assertEquals("Talk||", trackInfo(2));
			// Unlike Radio249243, this screen keeps no record of the bad page and asks again.
			app.server.setStatusPage("Radio249262", true);
			assertTrue(trackInfo(2).startsWith("Talk\n\ntalk|"));
		}
		finally
		{
			app.server.setStatusPage("Radio249262", true);
		}
	}

	@Test
	public void aFilesTrackInfoKeepsTheEntrysTitleAndShowsTheFilesTags() throws Exception
	{
		ShadowMediaMetadataRetriever.addMetadata(URL + "promo.mp3", METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(URL + "promo.mp3", METADATA_KEY_ARTIST, "Band");
		open();
		assertEquals("Promo||Band", trackInfo(3));
	}
}

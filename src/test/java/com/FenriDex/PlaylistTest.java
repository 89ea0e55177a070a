/*
 * Tests Playlist and AudioItem directly: moving between entries under each repeat mode and
 * shuffle, looking entries up, expanding .pls links through the stub server, cancelling, and
 * passing an AudioItem through a Parcel. The builder helper uses each file name as its title and
 * description, and marks names containing "pls" as live streams.
 */
package com.FenriDex;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The playlist rules the screens and the services rest on: navigation, expansion, parcels. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static Playlist.PlaylistBuilder builder(String... files)
	{
		final String[] types = new String[files.length];
		// For example, "a.pls" becomes LIVE_STREAM and "a.mp3" becomes AUDIO_FILE.
		for (int i = 0; i < files.length; i++) types[i] = files[i].contains("pls") ? "LIVE_STREAM" : "AUDIO_FILE";
		return new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, types);
	}

	@Test
	public void advancesAndGoesBackByRepeatMode()
	{
		final Playlist playlist = builder("a.mp3", "b.mp3", "c.mp3").build();
		// A new playlist has no current entry, so the first manual advance lands on index 0.
		assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setCurrentIndex(2);
		// From the last index, a manual advance under the default repeat mode fails.
		assertFalse(playlist.advance(Playlist.AdvanceMode.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK makes an automatic advance stay on the same entry, here index 2.
		assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
		assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
	}

	@Test
	public void shufflePlaysEachEntryOnceAndGoesBack()
	{
		final Playlist playlist = builder("a.mp3", "b.mp3", "c.mp3", "d.mp3").build();
		playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		final Set<Integer> played = new HashSet<Integer>();
		for (int i = 0; i < 4; i++)
		{
			assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
			played.add(playlist.getCurrentIndex());
		}
		// Four advances over four entries give four different indexes, and a fifth advance fails.
		assertEquals(4, played.size());
		assertFalse(playlist.advance(Playlist.AdvanceMode.MANUAL));

		final int last = playlist.getCurrentIndex();
		// Going back and then forward returns to the same entry, so shuffle keeps its order.
		playlist.previous();
		playlist.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(last, playlist.getCurrentIndex());
	}

	@Test
	public void findsEntriesAndTellsPlaylistsApart()
	{
		final Playlist playlist = builder("a.mp3", "b.mp3").build();
		final Playlist reloaded = builder("b.mp3").build();
		assertEquals(1, playlist.indexOf(new AudioItem("b.mp3", "b.mp3", "", AudioItem.TrackType.AUDIO_FILE)));
		// Looking up an item needs more than the file: a different title on the same file is not
		// found. Looking up a bare file name finds it.
		assertEquals(-1, playlist.indexOf(new AudioItem("b.mp3", "other", "", AudioItem.TrackType.AUDIO_FILE)));
		assertEquals(1, playlist.indexOf("b.mp3"));
		// Playlists with the same id count as the same playlist, yet they do not match while their
		// entries differ.
		assertTrue(playlist.isSameAs(reloaded));
		assertFalse(playlist.matches(reloaded));
	}

	@Test
	public void expansionFailsOnWhatTheServerCannotGiveAndOnCancel() throws Exception
	{
		StubStationServer.start();
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Radio249243_track_types, R.array.Radio249243_track_files));
		// The .pls link asking for two entries expands to two items, plus b.mp3, which gives
		// three.
		assertEquals(3, builder(StubStationServer.BASE_URL + "/S/a.pls?entries=2", "b.mp3").build().size());
		// A 404 from the server makes build return null instead of a partial playlist.
		assertNull(builder(StubStationServer.BASE_URL + "/S/gone.pls?status=404").build());

		final Playlist.PlaylistBuilder cancelled = builder(StubStationServer.BASE_URL + "/S/a.pls");
		cancelled.cancel();
		assertNull(cancelled.build());
	}

	@Test
	public void audioItemSurvivesAParcel()
	{
		final AudioItem item = new AudioItem("http://host/a", "A", "About A", AudioItem.TrackType.LIVE_STREAM);
		item.artist = "Artist";
		final Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.sameAs(item));
		assertEquals("Artist", copy.artist);
		assertTrue(copy.trackType.isLiveStream());
	}
}

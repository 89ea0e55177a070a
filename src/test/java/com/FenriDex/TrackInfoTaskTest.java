/*
 * Drives the two kinds of track-info task against the stub station server and Robolectric's
 * media-metadata shadow, checking which callbacks fire and with what values. Each callback object
 * appends a one-line summary to the shared calls list. run executes a task on its own thread,
 * waits for it and idles the main looper so the callbacks are delivered, then hands back and
 * clears what was recorded, so each assertion sees only one task's calls.
 */
package com.FenriDex;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	/**
	 * Filled by the callbacks on the main looper and emptied by run after each task; its order is
	 * the order in which the callbacks fired.
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Flattens the stream metadata into one line, in the order online, current, total, peak, max
	 * listeners, bitrate, name, so a whole result compares as one string.
	 */
	private final LiveStreamInfoTask.LiveStreamInfoTaskCallback live = new LiveStreamInfoTask.LiveStreamInfoTaskCallback()
	{
		public void onInfoSuccess(String url, StreamMetadata m)
		{
			calls.add("success " + m.online + " " + m.currentListeners + " " + m.totalListeners + " " + m.peakListeners
					+ " " + m.maxListeners + " " + m.bitrate + " " + m.getName());
		}

		// Records only whether the raw page was the stub's plain HTML page, which the server sends
		// while a station's status line is turned off.
		public void onInfoComplete(String url, StreamMetadata m, String html)
		{
			calls.add("complete " + (html != null && html.contains("No status here")));
		}

		public void onInfoError(String url)
		{
			calls.add("error");
		}
	};

	private final AssetInfoTask.AssetInfoTaskCallback file = new AssetInfoTask.AssetInfoTaskCallback()
	{
		public void onInfoSuccess(String url, AudioMetadata m)
		{
			calls.add(m.title + " " + m.artist + " " + m.album + " " + m.year);
		}

		public void onInfoError(String url)
		{
			calls.add("error");
		}
	};

	// Runs the task as the screens do, cancelled at once if asked, and delivers its result.
	@SafeVarargs
	private final <P> List<String> run(TrackInfoTask<P, ?> task, boolean cancel, P... params) throws Exception
	{
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		task.executeOnExecutor(executor, params);
		if (cancel)
		{
			// Cancelled as soon as it is handed to the executor, the task is expected to call back
			// nothing at all, as the last case of the first test checks.
			task.cancel(true);
		}
		executor.shutdown();
		assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
		// The callbacks are posted to the main looper, so nothing reaches calls until the looper
		// is idled after the executor has finished.
		shadowOf(getMainLooper()).idle();
		final List<String> result = new ArrayList<String>(calls);
		calls.clear();
		return result;
	}

	@Test
	public void liveStreamReadsStatusPage() throws Exception
	{
		final StubStationServer server = StubStationServer.start();
		final String stream = StubStationServer.BASE_URL + "/trackinfo/Night_Song";
		// Two listeners from one client: two current, one unique.
		final InputStream first = new URL(stream).openStream();
		final InputStream second = new URL(stream).openStream();
		// Reading a byte from each connection makes sure the server has counted both, since it
		// counts a listener before it sends the stream's headers.
		first.read();
		second.read();
		// The server's status line reads 2,1,2,500,1,128,Night Song: both connections count as
		// current and as the peak, but as one client, since they share the address and User-Agent.
		// The name comes from the path, with its underscore turned into a space. Success comes
		// before complete.
		assertEquals(List.of("success 1 2 1 2 500 128 Night Song", "complete false"), run(new LiveStreamInfoTask(live), false, stream));
		first.close();
		second.close();

		// With the plain page the task reports an error, yet still completes, passing on the page
		// that says there is no status.
		server.setStatusPage("trackinfo_plain", false);
		assertEquals(List.of("error", "complete true"),
				run(new LiveStreamInfoTask(live), false, StubStationServer.BASE_URL + "/trackinfo_plain/stream"));

		// Binding port 0 and closing the socket yields a local port that nothing listens on, so
		// the connection fails: error, then complete without that page.
		final ServerSocket socket = new ServerSocket(0);
		final int closedPort = socket.getLocalPort();
		socket.close();
		assertEquals(List.of("error", "complete false"), run(new LiveStreamInfoTask(live), false, "http://127.0.0.1:" + closedPort + "/"));

		assertEquals(List.of(), run(new LiveStreamInfoTask(live), true, stream));
	}

	@Test
	public void fileTagsComeFromTheMetadataRetriever() throws Exception
	{
		final File asset = File.createTempFile("track", ".mp3");
		// The shadow matches metadata by data source, so the descriptor, offset and length
		// registered here must be the ones the task gives the retriever.
		final AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(asset, ParcelFileDescriptor.MODE_READ_ONLY), 0, asset.length());
		final DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Asset Song");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
		// Only title and artist were registered, so album and year come back null.
		assertEquals(List.of("Asset Song Band null null"), run(new AssetInfoTask(file), false, afd));

		final String tagged = StubStationServer.BASE_URL + "/trackinfo/tagged.mp3";
		final String broken = StubStationServer.BASE_URL + "/trackinfo/broken.mp3";
		ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_TITLE, "Remote Song");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		// Remote metadata is keyed by the url itself. The plain file has none registered and so
		// yields all nulls, while the broken one makes the retriever throw and ends in the error
		// callback.
		assertEquals(List.of("Remote Song null null null"), run(new HttpTrackInfoTask(file), false, tagged));
		assertEquals(List.of("null null null null"), run(new HttpTrackInfoTask(file), false, StubStationServer.BASE_URL + "/trackinfo/plain.mp3"));
		assertEquals(List.of("error"), run(new HttpTrackInfoTask(file), false, broken));
	}
}

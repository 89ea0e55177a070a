package com.FenriDex;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's playlist: its entries, the current one, and the way to the next one by playback
 * order and repeat mode. Built by a PlaylistBuilder from the station's resource arrays, or read
 * back by a PlaylistStore from the JSON file its playlist service saved.
 */
public class Playlist
{
	public enum PlaybackOrder
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** MANUAL: the listener asked for the next track. AUTOMATIC: the current track ended. */
	public enum AdvanceMode
	{
		MANUAL,
		AUTOMATIC
	}

	/** Where the playlist came from: the app builds the stations' playlists itself. */
	public enum PlaylistSource
	{
		AUTOMATIC
	}

	public final String id;
	public final String name;
	/** The assets folder that holds the playlist's own files is named after the playlist. */
	public final String folder;
	public final String title;
	public final String description;
	public final String serverUrlPath;
	public final int version;
	public final PlaylistSource source;
	public PlaybackOrder playbackOrder;
	public RepeatMode repeatMode;
	/** The player's state for this playlist, as the screen last saw it in the service. */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** The shuffle order, kept while the playback order stays SHUFFLE. */
	private List<Integer> shuffled;

	private Playlist(PlaylistBuilder builder, List<AudioItem> items)
	{
		id = builder.id;
		name = builder.name;
		folder = builder.name;
		title = builder.title;
		description = builder.description;
		serverUrlPath = builder.serverUrlPath;
		version = builder.version;
		source = builder.source;
		playbackOrder = builder.playbackOrder;
		repeatMode = builder.repeatMode;
		this.items = items;
	}

	/**
	 * Called before two playlists are compared. The model keeps nothing that must be loaded first,
	 * so there is nothing to do.
	 */
	public static void checkLoaded()
	{
	}

	/** True when an entry of the station's arrays must be fetched to be known (see PlaylistBuilder). */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
	{
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(trackTypesResId);
		final String[] files = resources.getStringArray(filesResId);

		for (int i = 0; i < files.length; i++)
		{
			if (mustFetch(files[i], types[i])) return true;
		}
		return false;
	}

	/** A live stream published as a playlist file (.pls, .m3u) on its server. */
	private static boolean mustFetch(String file, String trackType)
	{
		final String path = file.split("[?#]", 2)[0].toLowerCase(Locale.US);
		return AudioItem.TrackType.valueOf(trackType).isLiveStream()
			   && (path.endsWith(".pls") || path.endsWith(".m3u"));
	}

	/** Same playlist: the same id, whatever its entries (before and after expanding or reloading). */
	public boolean isSameAs(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same playlist object. */
	public boolean matches(Playlist other)
	{
		return this == other;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).sameAs(item)) return i;
		}
		return -1;
	}

	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/** An index out of range leaves the playlist with no current entry (-1). */
	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next entry in playback order and returns whether there is one. A track that
	 * ends under ONE_TRACK is played again; after the last entry only ALL_TRACKS starts over.
	 * With no current entry, the first in playback order becomes current.
	 */
	public boolean advance(AdvanceMode mode)
	{
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return true;
		}
		return step(1);
	}

	/** Moves to the previous entry in playback order; before the first only ALL_TRACKS wraps. */
	public boolean previous()
	{
		return step(-1);
	}

	private boolean step(int direction)
	{
		final int count = items.size();
		if (count == 0) return false;

		final List<Integer> order = order();
		int position = isValidIndex(currentIndex) ? order.indexOf(currentIndex) + direction : 0;

		if (position < 0 || position >= count)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = (position + count) % count;
		}
		currentIndex = order.get(position);
		return true;
	}

	private List<Integer> order()
	{
		if (playbackOrder != PlaybackOrder.SHUFFLE) shuffled = null;

		if (shuffled == null)
		{
			final List<Integer> order = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++) order.add(i);
			if (playbackOrder != PlaybackOrder.SHUFFLE) return order;

			Collections.shuffle(order);
			shuffled = order;
		}
		return shuffled;
	}

	/**
	 * Builds a playlist from a station's four resource arrays (files, titles, descriptions, track
	 * types). An entry that must be fetched to be known, a live stream published as a playlist
	 * file (.pls, .m3u) on the station's server, is fetched over HTTP by build() and replaced by
	 * the entries it lists. cancel() may be called from another thread while build() runs.
	 */
	public static class PlaylistBuilder
	{
		private enum BuildState
		{
			NEW,
			STARTED,
			BUILDING,
			BUILT,
			CANCELLED
		}

		private static final int TIMEOUT_MILLIS = 15000;
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

		public String id;
		public String name;
		public String title;
		public String description;
		public String serverUrlPath;
		public int version;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/** Each entry: file, title, description, track type. */
		private final List<String[]> entries = new ArrayList<String[]>();
		private volatile BuildState state = BuildState.NEW;
		private HttpURLConnection connection;

		/** A playlist of the given screen, named by its class unless the id is set. */
		public PlaylistBuilder(Context context)
		{
			this(context.getClass().getName(), null);
		}

		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
											 int descriptionsResId, int trackTypesResId)
		{
			final Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId),
							 resources.getStringArray(titlesResId),
							 resources.getStringArray(descriptionsResId),
							 resources.getStringArray(trackTypesResId));
		}

		/** The four arrays run in parallel; each type is an AudioItem.TrackType name. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			for (int i = 0; i < files.length; i++)
			{
				entries.add(new String[] { files[i], titles[i], descriptions[i], trackTypes[i] });
			}
			setState(BuildState.STARTED);
			return this;
		}

		/** The playlist, or null when it was cancelled or an entry could not be fetched. */
		public Playlist build()
		{
			if (!setState(BuildState.BUILDING)) return null;

			final List<AudioItem> items = new ArrayList<AudioItem>();
			try
			{
				for (String[] entry : entries)
				{
					final AudioItem.TrackType type = AudioItem.TrackType.valueOf(entry[3]);

					if (mustFetch(entry[0], entry[3])) items.addAll(fetch(entry, type));
					else items.add(new AudioItem(entry[0], entry[1], entry[2], type));
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			return setState(BuildState.BUILT) ? new Playlist(this, items) : null;
		}

		public synchronized void cancel()
		{
			state = BuildState.CANCELLED;
			if (connection != null) connection.disconnect();
		}

		public boolean isCancelled()
		{
			return state == BuildState.CANCELLED;
		}

		public boolean isStarted()
		{
			return state == BuildState.STARTED;
		}

		public boolean isBuilding()
		{
			return state == BuildState.BUILDING;
		}

		/** A cancelled builder stays cancelled. */
		private synchronized boolean setState(BuildState next)
		{
			if (state == BuildState.CANCELLED) return false;
			state = next;
			return true;
		}

		/** The entries a .pls (FileN=, TitleN=) or .m3u (#EXTINF:length,title, then the url) lists. */
		private List<AudioItem> fetch(String[] entry, AudioItem.TrackType type) throws IOException
		{
			final URL url = new URL(entry[0]);
			final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);

			synchronized (this)
			{
				if (state == BuildState.CANCELLED) throw new IOException("Cancelled: " + url);
				this.connection = connection;
			}
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException(url + " answered " + connection.getResponseCode());
				}

				final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				final Map<Integer, String> plsFiles = new TreeMap<Integer, String>();
				final Map<Integer, String> plsTitles = new TreeMap<Integer, String>();
				final List<AudioItem> items = new ArrayList<AudioItem>();
				final boolean isPls = url.getPath().toLowerCase(Locale.US).endsWith(".pls");
				String m3uTitle = null;

				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					line = line.trim();
					final Matcher pls = PLS_LINE.matcher(line);

					if (isPls)
					{
						if (pls.matches()) (pls.group(1).equalsIgnoreCase("File") ? plsFiles : plsTitles).put(Integer.valueOf(pls.group(2)), pls.group(3).trim());
					}
					else if (line.startsWith("#EXTINF:"))
					{
						m3uTitle = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						items.add(listedItem(url, line, m3uTitle, entry, type));
						m3uTitle = null;
					}
				}
				for (Map.Entry<Integer, String> file : plsFiles.entrySet())
				{
					items.add(listedItem(url, file.getValue(), plsTitles.get(file.getKey()), entry, type));
				}
				return items;
			}
			finally
			{
				connection.disconnect();
			}
		}

		/** A listed entry keeps the station entry's title when the playlist file gives none. */
		private static AudioItem listedItem(URL playlistUrl, String file, String title, String[] entry, AudioItem.TrackType type)
			throws IOException
		{
			return new AudioItem(new URL(playlistUrl, file).toString(), TextUtils.isEmpty(title) ? entry[1] : title, entry[2], type);
		}
	}

	/**
	 * Saves a playlist to a JSON file in the app's files folder and reads it back, with the file's
	 * last-modified time. Another thread may set state to CANCELLED; the read then gives nothing.
	 */
	public static class PlaylistStore
	{
		public enum StoreState
		{
			IDLE,
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile StoreState state = StoreState.IDLE;
		/** When the file was last written; read() and write() set it. */
		public long savedTimeMillis;
		private Playlist playlist;

		public PlaylistStore()
		{
		}

		public PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A file that holds no playlist
		 * leaves the store FAILED without throwing.
		 */
		public void read(Context context, String filename) throws IOException
		{
			state = StoreState.READING;
			savedTimeMillis = context.getFileStreamPath(filename).lastModified();

			final ByteArrayOutputStream text = new ByteArrayOutputStream();
			try
			{
				final InputStream in = context.openFileInput(filename);
				try
				{
					final byte[] buffer = new byte[8192];
					for (int n = in.read(buffer); n >= 0 && state != StoreState.CANCELLED; n = in.read(buffer))
					{
						text.write(buffer, 0, n);
					}
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				finish(StoreState.FAILED);
				throw e;
			}

			try
			{
				playlist = fromJson(new JSONObject(text.toString("UTF-8")));
				finish(StoreState.DONE);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				finish(StoreState.FAILED);
			}
		}

		/** The playlist that read() found. */
		public Playlist toPlaylist(Context context)
		{
			return playlist;
		}

		public void write(Context context, String filename) throws IOException
		{
			state = StoreState.WRITING;
			try
			{
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(toJson(playlist).toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
			}
			catch (IOException | JSONException e)
			{
				finish(StoreState.FAILED);
				throw e instanceof IOException ? (IOException)e : new IOException(e);
			}
			savedTimeMillis = context.getFileStreamPath(filename).lastModified();
			finish(StoreState.DONE);
		}

		public boolean isReading()
		{
			return state == StoreState.READING;
		}

		public boolean isWriting()
		{
			return state == StoreState.WRITING;
		}

		public boolean isCancelled()
		{
			return state == StoreState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == StoreState.FAILED;
		}

		/** A cancelled store stays cancelled. */
		private synchronized void finish(StoreState next)
		{
			if (state != StoreState.CANCELLED) state = next;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			final JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				items.put(new JSONObject()
					.put("uri", item.uri)
					.put("title", item.title)
					.put("description", item.description)
					.put("trackType", item.trackType.name()));
			}
			return new JSONObject()
				.put("id", playlist.id)
				.put("name", playlist.name)
				.put("title", playlist.title)
				.put("description", playlist.description)
				.put("serverUrlPath", playlist.serverUrlPath)
				.put("version", playlist.version)
				.put("source", playlist.source.name())
				.put("playbackOrder", playlist.playbackOrder.name())
				.put("repeatMode", playlist.repeatMode.name())
				.put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			final PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("name", null));
			builder.title = json.optString("title", null);
			builder.description = json.optString("description", null);
			builder.serverUrlPath = json.optString("serverUrlPath", null);
			builder.version = json.optInt("version");
			builder.source = PlaylistSource.valueOf(json.getString("source"));
			builder.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
			builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));

			final JSONArray array = json.getJSONArray("items");
			final List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++)
			{
				final JSONObject item = array.getJSONObject(i);
				items.add(new AudioItem(item.getString("uri"), item.optString("title", null), item.optString("description", null),
										AudioItem.TrackType.valueOf(item.getString("trackType"))));
			}
			return new Playlist(builder, items);
		}
	}
}

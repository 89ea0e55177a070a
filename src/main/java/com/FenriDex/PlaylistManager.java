package com.FenriDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

	/**
	 * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand and reaches the
	 * queue only as a no-op.
	 */
	public static final String ACTION_LOAD = "com.FenriDex.Shoutcastradio_1586274372_1393bdce52.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.FenriDex.Shoutcastradio_1586274372_1393bdce52.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.FenriDex.Shoutcastradio_1586274372_1393bdce52.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.FenriDex.Shoutcastradio_1586274372_1393bdce52.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through the LocalBroadcastManager, so only receivers in this app
	 * process get them.
	 */
	public static final String BCAST_ERROR = "com.FenriDex.Shoutcastradio_1586274372_1393bdce52.PlaylistManager.broadcast.ERROR";
	public static final String BCAST_PLAYLIST_LOADED = "com.FenriDex.Shoutcastradio_1586274372_1393bdce52.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_SAVED = "com.FenriDex.Shoutcastradio_1586274372_1393bdce52.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BCAST_PLAYLIST_EXPANDED = "com.FenriDex.Shoutcastradio_1586274372_1393bdce52.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = "com.FenriDex.Shoutcastradio_1586274372_1393bdce52.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Status extra is always returned for error broadcasts
	public static final String EXTRA_STATUS = "com.FenriDex.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.FenriDex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.FenriDex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.FenriDex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.FenriDex.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Name of the preferences file that holds the status; getPrefix builds on it.
	 */
	private static final String SHARED_PREFS_FILE_NAME = "com.FenriDex.Shoutcastradio_1586274372_1393bdce52.PlaylistManager";
	private static final String SHARED_PREFS_FIELD_STATUS = "STATUS";

	/**
	 * Written on the main thread by onStartCommand and read by the worker thread, so these fields
	 * are volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Most recent status; broadcastError and the NOT_LOADED broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so that it outlives a service instance between the load intent and later expand or
	 * save intents.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public PlaylistManager() {
		super("Shoutcastradio_1586274372_1393bdce52_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the freshness check off, so any saved playlist is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the store and returns a playlist only if the read succeeded and is fresh enough; in
	 * every other case it returns null and the status says why: NOT_FOUND, STALE or ERROR_LOADING,
	 * or nothing new when the store was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		if ((store = new Playlist.PlaylistStore()) != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				store.read(this, filename);

				// A cancelled or failed store yields no playlist; a failed read is recorded as
				// ERROR_LOADING.
				if (store.isCancelled() || store.hasFailed()) {
					if (!store.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long ageMillis = currentTimeMillis - store.savedTimeMillis;
					// With a max age of 86400000 ms, a file saved 3600000 ms ago passes; one saved
					// 90000000 ms ago, or with a save time after now (negative age), is STALE.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is recorded as NOT_FOUND and not printed, unlike other read
				// errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN if the key was never written; writeStatus stores only enum names, so
	 * valueOf gets back a real constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_FIELD_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_FIELD_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return SHARED_PREFS_FILE_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename; such input and a failed write both
	 * reach ERROR_SAVING and an error broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the field and the shared preferences, so readers in other components see the
	 * same state.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(SHARED_PREFS_FIELD_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String field, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(field, status.name());
				// commit writes at once, so a status read right after this sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, adding the filename and playlist id only when they are not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store is not cancelled while the status is SAVING, so a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING && store != null && (store.isReading() || store.isWriting())) {
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (builder != null && (builder.isStarted() || builder.isBuilding())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is one day (86400000 ms); createLoadIntent always
				// sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				// An empty filename fails at once, before any read, with ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// A store cancelled during the load is reported as a cancelled load.
				if (cancelled || store != null && store.isCancelled() || builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Setting currentPlaylist before the broadcast lets a receiver call
				// getCurrentPlaylist and get this playlist.
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// NOT_FOUND, STALE and ERROR_LOADING all end here; EXTRA_STATUS tells them
					// apart.
					Intent broadcast = new Intent();
					broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				// Expanding works on the playlist from an earlier load; with none, it falls to the
				// ERROR_EXPANDING branch at the end.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					Playlist newPlaylist = null;
					// Each id defaults to 0, which names no resource, so a caller needs to pass
					// all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not caught here; with the flag set it reaches
					// savePlaylist, which records ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;

					} else if (oldPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new builder keeps the old id and name and copies the server
							// path, title, description and version, so only the tracks come from
							// the resource arrays.
							builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (builder != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								final Playlist.PlaylistBuilder playlistBuilder = builder;
								playlistBuilder.serverUrlPath = oldPlaylist.serverUrlPath;
								playlistBuilder.title = oldPlaylist.title;
								playlistBuilder.description = oldPlaylist.description;
								playlistBuilder.version = oldPlaylist.version;
								newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel from onStartCommand while tracks were being added is reported with
					// the old playlist's id.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Gets the expanded playlist, before currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after AudioService has the new
							// playlist and just before the broadcast, so receivers read the
							// expanded one.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so the stored status moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					// No loaded playlist, so the error broadcast carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if no load or expand has run, savePlaylist
				// sees null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The worker reads these flags after each phase and turns them into
				// CANCELLED_LOADING or CANCELLED_EXPANDING.
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the store and builder again if they
				// are still running.
				stopSelf();
			}
		}
		// The cancel intent is also queued here, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}

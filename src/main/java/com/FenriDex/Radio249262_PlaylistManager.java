/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The loaded or expanded playlist is kept in a
 * static field, so expand and save act on whatever the last successful load or expansion produced.
 * Every status change is written synchronously to private SharedPreferences, which the static
 * helpers read, so other components can poll progress without binding. Cancel requests are caught
 * in onStartCommand on the main thread, which sets the volatile flag and cancels the active store
 * or builder while the worker is still running.
 */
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

public class Radio249262_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist; it stays null until a load or expansion succeeds.
	 */
	private static Playlist currentPlaylist;

	// Used to expand the current playlist with tracks from string array
	// resources.
	private volatile Playlist.PlaylistBuilder builder = null;
	// When loading a playlist from file storage (or saving it) we'll use a
	// PlaylistStore object.
	private volatile Playlist.PlaylistStore store = null;
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the stored preference, and
	 * the error and not-loaded broadcasts report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by onStartCommand on the main thread and read by the worker thread, hence volatile; this
	 * class never clears it, so once set it holds for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
	 * broadcast can use it.
	 */
	private LocalBroadcastManager broadcaster;

	public Radio249262_PlaylistManager(){
		super("Radio249262_PlaylistManager");
	}

	/**
	 * Builds the LOAD request for a named file; its zero max age makes loadPlaylist skip the
	 * staleness check, which only runs for values above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.FenriDex.Radio249262.PlaylistManager.action.LOAD", null, context,
				Radio249262_PlaylistManager.class);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
		// Normal file contents don't go stale.
		intent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null if the read was cancelled or failed, the file is missing or unreadable, or the
	 * contents are older than maxAgeMillis. After a cancelled read the status stays as it was; a
	 * failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A fresh store per call; the field is also what onStartCommand and onDestroy cancel while
		// the read is running.
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The clock is read before the file, so the age is measured from the start of the
				// read.
				long now = System.currentTimeMillis();
				store.read(this, filename);
				// A cancelled read returns null without changing status, leaving onHandleIntent to
				// see store.isCancelled() and set CANCELLED_LOADING.
				if (!store.isCancelled() && store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (store.isCancelled() || store.hasFailed())
					return playlist;

				long playlistAgeMillis = (now - store.savedTimeMillis);
				// A saved time in the future gives a negative age and also counts as stale.
				// Example: with the 86400000 ms default, a file saved 90000000 ms before now is
				// STALE.
				if (maxAgeMillis > 0
						&& (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = store.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Also tell AudioService about our playlist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Updates the field and the stored preference together, so the worker's broadcasts and other
	 * components' getStatus calls see the same value.
	 */
	private void setStatus(PlaylistStatus status_) {
		status = status_;

		saveStatusPref("STATUS", status_);

	}

	/**
	 * Returns UNKNOWN when nothing is stored; because preferences persist, the result is the last
	 * recorded status, possibly from an earlier run of the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper fromCaller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = fromCaller.getSharedPreferences(
				"com.FenriDex.Radio249262.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String prefStatus = prefs.getString("STATUS", status.name());
				// The stored string must match a PlaylistStatus constant name, since valueOf
				// throws IllegalArgumentException otherwise; renaming a constant affects values
				// already saved.
				status = PlaylistStatus.valueOf(prefStatus);
			}
		}
		return status;
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.FenriDex.Radio249262.PlaylistManager",
				MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() stores the value synchronously, so the new status is readable before
				// setStatus returns and before any broadcast that follows.
				editor.commit();
			}
		}
	}
	/**
	 * Common prefix of the action and broadcast names used here; for example, appending
	 * "action.LOAD" gives the LOAD action string.
	 */
	public static String getActionPrefix() {
		return "com.FenriDex.Radio249262" + ".PlaylistManager" + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an ERROR
	 * broadcast before storage is touched; otherwise status moves SAVING, then SAVED or
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so onDestroy can see a write in progress; onDestroy leaves the store
		// alone while status is SAVING.
		store = new Playlist.PlaylistStore(playlistToSave);

		if (store == null)
			return;
		try {
			store.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Broadcasts to any who care that the playlist has been saved.
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.FenriDex.Radio249262.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);

	}

	// Broadcasts to any who care that we've stopped loading, expanding or
	// saving and have
	// set a status that indicates what happened. Also provides any available
	// identifying info
	// like the filename or the playlist ID.
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.FenriDex.Radio249262.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn what went wrong only from this status name, so setStatus must run before
		// this is called, as every caller here does.
		intent.putExtra("com.FenriDex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted preference rather than the field, so they work from any
	 * component holding a context.
	 */
	static boolean isExpanding(ContextWrapper fromCaller) {
		return getStatus(fromCaller) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper fromCaller) {
		PlaylistStatus status = getStatus(fromCaller);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper fromCaller) {
		PlaylistStatus status = getStatus(fromCaller);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get the LocalBroadcastManager instance so we can broadcast a
		// progress update.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// It's better to wait for the store to finish writing to disk than to
		// break
		// off, interrupting it and leaving a half-written file which can't be
		// read.
		if (this.status != PlaylistStatus.SAVING) {
			if (store != null && (store.isReading() || store.isWriting())) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;

			}
		}
		// Unlike the store, the builder is cancelled whatever the status.
		if (builder != null) {
			if (builder.isBuilding() || builder.isStarted()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles "load", "expand", "save" and "cancel" playlist request intents
	 * passed via startService(), one at a time on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.FenriDex.Radio249262.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename is checked, so a bad request goes
				// LOADING, then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME");
				// The 86400000 ms default applies only when the extra is absent; createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(
						"com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked before the result, so a cancelled read reports
				// CANCELLED_LOADING through an ERROR broadcast even though loadPlaylist left the
				// status unchanged.
				if (cancelled || (store != null && store.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						// Broadcast the playlist to anyone who's interested.
						Intent bintent = new Intent();
						bintent
								.setAction("com.FenriDex.Radio249262.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bintent.addCategory(Intent.CATEGORY_DEFAULT);

						// The current playlist is replaced before the broadcast is sent, so
						// receivers that call getCurrentPlaylist get this one.
						setCurrentPlaylist(playlist);

						bintent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
						bintent.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcaster.sendBroadcast(bintent);
					}

					return;
				} else {

					// Broadcast playlist not loaded.
					Intent bintent = new Intent();
					bintent
							.setAction("com.FenriDex.Radio249262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist set, e.g. NOT_FOUND or STALE,
					// letting receivers tell a missing file from an old one.
					bintent.putExtra("com.FenriDex.PlaylistManager.extra.STATUS", status.name());
					bintent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(bintent);
				}

			} else if ("com.FenriDex.Radio249262.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = "";
				Playlist toExpand = getCurrentPlaylist();
				Playlist expanded = null;
				if (toExpand != null) {
					playlistId = toExpand.id;
					// Missing resource IDs default to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an ID with no array, so callers must pass
					// all four.
					int filesResId = intent.getIntExtra(
							"com.FenriDex.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.FenriDex.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.FenriDex.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so SAVE_AFTER_EXPANDING without a filename
					// reaches savePlaylist and ends in ERROR_SAVING; an empty filename skips
					// saving.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancelled expansion reports the cancellation once and stops there.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else if (toExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder is seeded with the current playlist's id, name,
							// description, server path, title and version before the tracks from
							// the four resource arrays are added.
							builder = new Playlist.PlaylistBuilder(
									toExpand.id, toExpand.name);
							if (builder != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descrs = res
										.getStringArray(descriptionsResId);
								String[] trackTypeCodes = res
										.getStringArray(trackTypesResId);

								builder.description = toExpand.description;
								builder.serverUrlPath = toExpand.serverUrlPath;
								builder.title = toExpand.title;
								builder.version = toExpand.version;
								expanded = builder.addTracks(files, titles, descrs,
										trackTypeCodes).build();
							}
						}
					}

					// Checked after building because onStartCommand or onDestroy may cancel the
					// builder while addTracks or build is running.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}

					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Also tell AudioService that the playlist has been
						// expanded.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							// Broadcast the playlist to anyone who's
							// interested.
							Intent bintent = new Intent();
							bintent
									.setAction("com.FenriDex.Radio249262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before sending, as in the load path, so receivers read the
							// expanded playlist.
							setCurrentPlaylist(expanded);

							bintent.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
							broadcaster.sendBroadcast(bintent);
						}

						// Saving follows the EXPANDED broadcast, so status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries neither filename nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.FenriDex.Radio249262.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and turns a null current playlist or filename
				// into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist toSave = getCurrentPlaylist();
				String playlistToSaveFilename = intent
						.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME");
				savePlaylist(toSave, playlistToSaveFilename);
			}
			else if ("com.FenriDex.Radio249262.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		} // if (intent != null) {

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// takes effect while the worker is busy with an earlier request instead of waiting its
			// turn.
			if ("com.FenriDex.Radio249262.PlaylistManager.action.CANCEL".equals(action)) {
				// We don't just cancel loading, expanding or saving but
				// anything active.
				cancelled = true;
				if (this.store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}

				if (this.builder != null) {
					this.builder.cancel();
				}

				// stopSelf() destroys the service, which runs onDestroy's cancellation checks;
				// requests still queued are not handled.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on, so it also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}

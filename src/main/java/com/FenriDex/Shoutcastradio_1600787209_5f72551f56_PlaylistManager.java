/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread, one intent at a
 * time. Results go out as local broadcasts, and the finished playlist is kept in a static field
 * that outlives each service instance. LOAD publishes that playlist, while EXPAND and SAVE read
 * it, so they need a prior LOAD or a call to setCurrentPlaylist. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, which the static is* helpers read from
 * any Context. CANCEL is acted on in onStartCommand on the main thread, so it can reach a loader
 * or expander that a running request is still using.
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

public class Shoutcastradio_1600787209_5f72551f56_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts are built on PREFIX, while extras use the shorter EXTRA_PREFIX, so
	 * receivers must use these constants rather than rebuilding the keys.
	 */
	private static final String PREFIX = "com.FenriDex.Shoutcastradio_1600787209_5f72551f56.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.FenriDex.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.FenriDex.Shoutcastradio_1600787209_5f72551f56.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name; readStatus turns it back into an enum with
	 * valueOf.
	 */
	private static final String STATUS_PREFERENCE = "STATUS";
	/**
	 * Default for missing resource-id extras in EXPAND; the id is passed straight to
	 * getStringArray, so an EXPAND intent needs all four ids.
	 */
	private static final int NO_EXPANSION_RES_ID = 0;

	/**
	 * Broadcast actions are this prefix followed by "broadcast." and a name, so callers can match
	 * them through this value.
	 */
	static public String getPrefix() {
		return PREFIX;
	}

	// ACTION Intent actions
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	/**
	 * SAVE writes the current playlist, LOAD reads a file and can publish it, and EXPAND rebuilds
	 * the current playlist from resource arrays.
	 */
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	// BROADCAST Intent actions
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries EXTRA_STATUS, plus the filename or playlist id when broadcastError is given them.
	 */
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// EXTRA Intent extras
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both are assigned on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never reset, so every later LOAD or EXPAND handled by this instance
	 * reports itself cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the loaded or expanded playlist survives the service stopping once its queue is
	 * empty; LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;

	public Shoutcastradio_1600787209_5f72551f56_PlaylistManager() {
		super("Shoutcastradio_1600787209_5f72551f56_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All result broadcasts go through this local manager, so only receivers registered in
		// this app's process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * This is called by the system when another activity or service attempts to
	 * start the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;

		if (intent != null) {
			action = intent.getAction();
			// CANCEL has to act here because onHandleIntent is busy with the running request, and
			// queued intents wait behind it.
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The intent still goes to super below, so it is queued and later reaches the
				// empty CANCEL branch of onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Assembles a single Intent suitable for loading the specified filename
	 * with a maximum age 0, which is interpreted as an indefinite age (the file
	 * can have any age).
	 * 
	 * @param context
	 *            The origin Context
	 * @param filename
	 *            The filename for the file to be loaded
	 * @return An Intent that can be used to start this Service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 skips the age test in loadPlaylist, so a file of any age is accepted.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1600787209_5f72551f56_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}

	/*
	 * This is the method called after receiving an Intent. It handles the
	 * LOAD, EXPAND and SAVE actions and broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		long loadMaxAge = 0;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// A maxAge of 0 specifies that any age should be loaded.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is
				// one day.
				loadMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);
				// A null or empty filename skips loading and is reported as ERROR_LOADING through
				// BROADCAST_ERROR.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, loadMaxAge);

					// A cancellation of the service, the loader or the
					// expander reports the load as cancelled.
					if (cancelled == true
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancellation wins even when a playlist was read, so that playlist is
						// neither stored nor broadcast, although loadPlaylist has already passed
						// it to AudioService.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The playlist is null if it was missing, stale or
						// could not be loaded
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast the loaded playlist.
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The static is set before broadcasting so a receiver calling
								// getCurrentPlaylist gets the new playlist; the status stays
								// FRESH, as loadPlaylist set it.
								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							return;
						} else {
							// The desired playlist wasn't found, was stale or
							// could not be loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left, such as NOT_FOUND, STALE or
							// ERROR_LOADING, so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
							return;
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// This local shadows the static field and is filled through getCurrentPlaylist;
				// when it is null the request ends with ERROR_EXPANDING and no filename or id.
				Playlist currentPlaylist = getCurrentPlaylist();
				Resources resources;
				String[] files, titles, descriptions, types;

				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							NO_EXPANSION_RES_ID);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							NO_EXPANSION_RES_ID);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, NO_EXPANSION_RES_ID);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							NO_EXPANSION_RES_ID);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylistAfterExpanding = false;
					// A null filename also passes this test, so a save can be requested with null,
					// which savePlaylist reports as ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylistAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A CANCEL received before building starts stops here without touching the
					// resources.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null
							&& (resources = getResources()) != null) {
						// Stored in the field so onStartCommand and onDestroy can cancel it while
						// addTracks or build runs.
						expander = new Playlist.PlaylistBuilder(
								currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources
									.getStringArray(descriptionsResId);
							types = resources.getStringArray(typesResId);
							// Metadata is copied from the current playlist, and the tracks come
							// only from the four resource arrays.
							expander.description = currentPlaylist.description;
							expander.version = currentPlaylist.version;
							expander.title = currentPlaylist.title;
							expander.serverUrlPath = currentPlaylist.serverUrlPath;
							playlist = expander.addTracks(files, titles,
									descriptions, types).build();
						}

					}

					// An expander cancelled during the build is reported as cancelled even if
					// build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before the broadcast and
						// before the static field is replaced.
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast the new expanded playlist.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							Shoutcastradio_1600787209_5f72551f56_PlaylistManager.currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast, so the stored status moves on
						// to SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static holds, which may be null; savePlaylist then reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* Nothing to do here */
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename is reported through BROADCAST_ERROR,
		// and no file is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing; onDestroy leaves it alone while the status
			// is SAVING.
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				// On success the status becomes SAVED before the SAVED broadcast, and an
				// IOException turns it into ERROR_SAVING.
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}

	}

	/**
	 * 
	 * @return The loaded Playlist, or null if loading was cancelled or
	 *         failed, or the file was missing or stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		long now, fileAge;
		Playlist playlist = null;
		// Each load starts with a new store, replacing any earlier loader that onStartCommand
		// could cancel.
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so time spent reading does not count toward
				// the file's age.
				now = System.currentTimeMillis();
				playlistLoader.read(this, filename);

				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed()) {
					// Cancelled or failed: no playlist is returned
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Check for the requested last modified date on
					// the playlist file. If too old, don't return the
					// playlist
					fileAge = now
							- (playlistLoader.savedTimeMillis);
					// With a max age of 86,400,000, a file saved two hours earlier has an age of
					// 7,200,000 and is loaded, while one saved 25 hours earlier is STALE. A
					// negative age, meaning a save time after now, is also STALE, and a max age of
					// 0 accepts any age.
					if (maxAgeInMilliSecs > 0
							&& (fileAge < 0 || fileAge > maxAgeInMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// with the other order the more specific catch could not be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every status change is written to preferences too, so the static readers see the worker's
	 * progress.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFERENCE, status);
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that is not an enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(name, status.name());
				// commit writes synchronously on the worker thread, so a readStatus that follows
				// sees the new value.
				prefsEdit.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String playlistName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only when known, so receivers must allow for a missing filename or
		// playlist id.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		// Cancel a pending or running load or expansion when the service is
		// torn down; a save in progress is left alone.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		// The expander is cancelled only while it is started or building; a finished build is left
		// alone.
		if (expander != null && (expander.isStarted() || expander.isBuilding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @param currentPlaylist
	 *            the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
		Shoutcastradio_1600787209_5f72551f56_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks use the persisted status, so they work from any Context without a running
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

}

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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. The status
 * is written to shared preferences so other components can read it through getStatus, and results
 * go out as local broadcasts. Cancelling happens in onStartCommand, because a queued cancel intent
 * would only be handled after the running request finished.
 */
public class Shoutcastradio_1586274286_536317a011_PlaylistManager extends IntentService {

	// Name of the shared preferences that hold the status
	private static final String KEY_ROOT = "com.FenriDex.Shoutcastradio_1586274286_536317a011.PlaylistManager";

	private static final String ACTION_ROOT = KEY_ROOT + ".action.";
	// Action that loads a playlist
	private static final String ACTION_LOAD = ACTION_ROOT + "LOAD";
	// Action that fills the current playlist with the tracks from the resource arrays
	private static final String ACTION_EXPAND = ACTION_ROOT + "EXPAND";
	// Action that saves the current playlist
	private static final String ACTION_SAVE = ACTION_ROOT + "SAVE";
	// Cancel action to cancel long operations such as loading or expanding a playlist
	private static final String ACTION_CANCEL = ACTION_ROOT + "CANCEL";

	// Broadcast Intents
	private static final String BROADCAST_ROOT = KEY_ROOT + ".broadcast.";
	// Broadcast action that is sent when a playlist has been successfully loaded
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ROOT + "PLAYLIST_LOADED";
	// Broadcast action that is sent when a playlist has been successfully saved
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ROOT + "PLAYLIST_SAVED";
	// Broadcast action that is sent when a playlist could not be loaded
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ROOT + "PLAYLIST_NOT_LOADED";
	// Broadcasts error info regarding playlist tasks
	private static final String BROADCAST_ERROR = BROADCAST_ROOT + "ERROR";
	// Broadcast action that is sent when a playlist has been successfully expanded
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ROOT + "PLAYLIST_EXPANDED";

	private static final String EXTRA_ROOT = "com.FenriDex.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_ROOT + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT + "PLAYLIST_ID";

	// @brief  Maximum age of playlist, in milliseconds. The default is 24 hours.
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ROOT + "MAX_AGE_MILLISECS";
	// @brief  Resource ID of a string array containing the filenames of the playlist
	private static final String EXTRA_FILES_RESID = EXTRA_ROOT + "FILES_RES_ID";
	// @brief  Resource ID of a string array containing the titles of the playlist
	private static final String EXTRA_TITLES_RESID = EXTRA_ROOT + "TITLES_RES_ID";
	// @brief  Resource ID of a string array containing the descriptions of the playlist
	private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_ROOT + "DESCRIPTIONS_RES_ID";
	// @brief  Resource ID of a string array containing the track types of the playlist
	private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_ROOT + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_ROOT + "STATUS";
	/**
	 * Key inside the KEY_ROOT preferences. The value is the enum constant's name and is read back
	 * with valueOf, so renaming a PlaylistStatus constant makes a stored status throw
	 * IllegalArgumentException.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives the service instance between requests. It is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. It is only ever set
	 * to true, and a new service instance starts with false.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getPrefix() {
        return KEY_ROOT + ".";
    }

	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

	    SharedPreferences sharedPrefs = context.getSharedPreferences(KEY_ROOT,
	            Context.MODE_PRIVATE);
	    if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
		    status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
	    }

        return status;

    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

	}

	/**
	 * Creates an intent that, when started, loads a playlist
	 *
	 * @param context  The context
	 * @param filename The filename of the playlist to load
	 *
	 * @return An intent that loads a playlist when started
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// Without this extra, onHandleIntent would apply its 24 hour default.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1586274286_536317a011_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;

	}

	public Shoutcastradio_1586274286_536317a011_PlaylistManager() {
		super("Shoutcastradio_1586274286_536317a011_PlaylistManager");
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			// SAVING is set before the write starts so that onDestroy leaves a store that is still
			// writing alone.
			setStatus(PlaylistStatus.SAVING);

			// Kept in a field so onStartCommand can reach it while the write runs.
			playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

	}

	/**
	 * Loads the saved playlist file. If the playlist is older than the max age
	 * allowed then loading does not occur.
	 *
	 * @param filename      The filename of the playlist to load
	 * @param maxAgeMillisecs The maximum age of the playlist, in milliseconds
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		// Returns null when the file is stale, missing, unreadable, cancelled or failed. A
		// cancelled read leaves the status at LOADING; a failed one sets ERROR_LOADING.
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {

			try {

				// Taken before the read, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();

				playlistStore.read(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

					// For example, a playlist written 30 minutes ago gives an age of 1,800,000,
					// which is within the 86,400,000 default. A negative age, from a timestamp
					// later than now, is treated as stale.
					long age = (now - playlistStore.savedTimeMillis);

                    // Playlist is valid only if it is not too old
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist = playlistStore.toPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before currentPlaylist is set and before the broadcast
					// goes out.
					AudioService.onPlaylistLoaded(playlist);

				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;

	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is allowed to finish. Loads and builds are cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isReading() || playlistStore.isWriting())) {
			playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}

		if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isBuilding())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

		    String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				// A null or empty filename gives ERROR_LOADING. A missing max age extra means 24
				// hours.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000L is the number of milliseconds in a 24 hour period
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel may arrive while the read runs. It takes precedence even if a
					// playlist was read.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
					    if (playlist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so that receivers see the new playlist.
                            currentPlaylist = playlist;
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
	                    }

					} else {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers get the reason, for example STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);

					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs an earlier successful load. Without one, the error broadcast
				// carries no filename or id.
				Playlist playlist = currentPlaylist;

                if (playlist != null) {

                    String playlistId = playlist.id;
					// Every array ID must be supplied, because getStringArray throws
					// Resources.NotFoundException for 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) &&
	                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {

                            Resources resources = getResources();
                            if (resources != null) {

                                // Only id and name go through the constructor. The other metadata
                                // is copied below.
                                playlistBuilder = new Playlist.PlaylistBuilder(playlist.id,
                                	playlist.name
				                );

                                if (playlistBuilder != null) {

	                                String[] files = resources.getStringArray(filesResId);
	                                String[] titles = resources.getStringArray(titlesResId);
	                                String[] descriptions = resources.getStringArray(descriptionsResId);
	                                String[] trackTypes = resources.getStringArray(trackTypesResId);

		                            playlistBuilder.title = playlist.title;
		                            playlistBuilder.serverUrlPath = playlist.serverUrlPath;
		                            playlistBuilder.description = playlist.description;
		                            playlistBuilder.version = playlist.version;
		                            expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
                                            .build();
	                            }

                            }

                        }
                    }

                    // A cancel can arrive during addTracks or build, so this is checked before any
                    // success is reported.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {

	                    setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }

                        // Saving overwrites EXPANDED with SAVING and then with SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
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
				// A null current playlist leads to ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread as soon as the intent arrives, so it reaches a
		// request that is still running. The cancel intent is still passed to super, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}

			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}

			// Without a start ID, stopSelf requests a stop whatever intents are still queued.
			stopSelf();

		}

		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * The field feeds the status extra of broadcasts, and the preference is what getStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {

		SharedPreferences sharedPrefs = getSharedPreferences(KEY_ROOT,
				Context.MODE_PRIVATE
		);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}

	}

	private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status at the moment of the call, so setStatus must come before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);

    }

	private void broadcastSaved(String filename) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);

	}

}

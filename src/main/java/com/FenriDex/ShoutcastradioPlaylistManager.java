/*
 * IntentService that loads, expands and saves playlists on its worker thread, handling one queued
 * intent at a time. onHandleIntent picks a branch by action, and each step records a
 * PlaylistStatus in the volatile field and in SharedPreferences, so the static isLoading, isSaving
 * and isExpanding checks can read progress without a service instance. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name. The static currentPlaylist links
 * the steps: a load sets it, an expand reads and replaces it, and a save writes it. A cancel
 * intent is acted on in onStartCommand on the main thread, which marks the running loader or
 * builder as cancelled.
 */
package com.FenriDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles playlist loading, expanding and saving in a background service.
 */
public class ShoutcastradioPlaylistManager extends IntentService {

	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.FenriDex.Shoutcastradio_1586274698_cdff476984.PlaylistManager.action";
	private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.FenriDex.Shoutcastradio_1586274698_cdff476984.PlaylistManager.broadcast";
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.FenriDex.PlaylistManager.extra";
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.FenriDex.Shoutcastradio_1586274698_cdff476984.PlaylistManager";
	/**
	 * Key prefix exposed through getPrefsKeyPrefix; the status itself is stored under the bare
	 * STATUS key.
	 */
	private static final String PREFIX = PLAYLIST_MANAGER_PREFS_NAME + ".";
	private static final String STATUS = "STATUS";
	
	/**
	 * Holds the last value passed to setStatus and is read by broadcastError; it is volatile
	 * because onDestroy runs on the main thread while intents run on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives a single service instance and can be handed between a load, an expand
	 * and a save started separately.
	 */
	private static Playlist currentPlaylist;	
	/**
	 * Replaced on every load and save so that onStartCommand and onDestroy can mark the store
	 * currently in use as CANCELLED.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a cancel intent and never cleared on this instance; the load and expand branches
	 * check it.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager localBroadcastManager;

	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + ".LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + ".EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + ".SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + ".CANCEL";

	/**
	 * Broadcast actions
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".ERROR";

	/**
	 * Extra info types
	 */
	private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + ".STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	/**
	 * Maximum age in milliseconds of a saved playlist;
	 * an older one is treated as stale
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	
	
	/**
	 * The string names the IntentService worker thread; UNKNOWN is held in memory only until the
	 * first setStatus stores a status.
	 */
	public ShoutcastradioPlaylistManager() {
		super("Shoutcastradio_1586274698_cdff476984_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}
	
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, ShoutcastradioPlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 turns the staleness check off; without this extra, onHandleIntent would
		// default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Loads a saved playlist.
	 * 
	 * @param filename Filename of the saved playlist
	 * @param maxAgeMilliSecs Ignore the saved playlist if it's older than this. Pass in 0 to skip the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// The store is placed in the field before reading so that a cancel can mark it while read
		// is still running.
		loader = new Playlist.PlaylistStore();
		Playlist.PlaylistStore store = loader;
		
		Playlist playlist = null;
		
		if (store != null) {
			PlaylistStatus errorStatus;
			try {
				// The time is taken before the read, so the read's own duration does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();

				loader.read(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.savedTimeMillis;
					
					// Example: with maxAgeMilliSecs 86,400,000 and a playlist saved 25 hours ago,
					// age is 90,000,000, which is greater, so the status is STALE and null is
					// returned; a negative age, from a saved time in the future, is also stale.
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
						// Saved playlist is too old
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
					playlist = loader.toPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					
					// AudioService gets the loaded playlist here, before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				
				// On cancel this returns null without setting a status, leaving the one the caller
				// set; a failure without a cancel sets ERROR_LOADING.
				if (!loader.isCancelled() && loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(errorStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus committed, giving UNKNOWN if none was ever stored; valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStoredStatus (ContextWrapper cw) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains(STATUS))) {
			storedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return storedStatus;
	}

	public static String getPrefsKeyPrefix() {
		return PREFIX;
	}

	/**
	 * Lets other code supply the playlist that the expand and save actions work on, without
	 * loading it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Saves the specified playlist to a file.
	 * 
	 * @param playlist Playlist to save
	 * @param filename Name of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING with an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
		
			if (loader == null) {
				return;
			}

			try {
				// On success the method returns after the SAVED broadcast; an IOException falls
				// through to the same error path as bad input.
				loader.write(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	
	}

	/**
	 * Every change is committed to SharedPreferences at once, so the static status checks see it
	 * even while this service is still working.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		putStoredStatus(STATUS, status);
	}
	
	/**
	 * Broadcasts to all listeners that a playlist has been saved.
	 * 
	 * @param filename Name of file where the playlist is saved
	 */
	private void broadcastPlaylistSaved(
			String filename) {
		Intent intent = new Intent();
		intent.setAction (BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, which blocks the calling worker thread until the preference is
	 * on disk.
	 */
	private void putStoredStatus (String prefKey, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(prefKey, value.name());
				editor.commit();
			}
		}
	}

    /**
     * Carries the current status name so receivers can tell which step failed; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction (BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must run before any intent is handled, because every broadcast goes through this manager
		// and stays inside the app's process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A read or write in progress is marked CANCELLED unless the status is SAVING, so a save
		// that has started is allowed to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isReading() || loader.isWriting())
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		
		if ((builder != null) && (builder.isStarted() || builder.isBuilding())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	static boolean isExpanding (ContextWrapper cw) {
		return (getStoredStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving, since an expand may save
	 * its result afterwards.
	 */
	static boolean isLoading (ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving (ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Runs on the worker thread; a null intent, or an action that matches no branch, does
		// nothing.
		if (intent != null) {
			final String action = intent.getAction();
		
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the maximum age defaults to DateUtils.DAY_IN_MILLIS,
				// which is 86,400,000 ms.
				long ageInMilliSecs

					= intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}
				else {
					Playlist template = loadPlaylist(filename, ageInMilliSecs);

					// A cancel wins even when a playlist was loaded: the status becomes
					// CANCELLED_LOADING, an error is broadcast, and currentPlaylist is left
					// unchanged.
					if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (template != null) {
						if (template != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction (BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is set before the broadcast, so a receiver can call
							// getCurrentPlaylist as soon as it is notified.
							currentPlaylist = template;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, template.id);
							
							localBroadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						// The status that loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING, travels with this broadcast so receivers can tell why
						// nothing was loaded.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist already placed in currentPlaylist by a load or by
				// setCurrentPlaylist; without one the result is ERROR_EXPANDING.
				Playlist template = currentPlaylist;
				
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = template.id;
				
				// Each id defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for id 0, so callers must pass all four.
				int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty filename; a null filename passes this
				// test but savePlaylist then reports ERROR_SAVING.
				boolean shouldSaveAfterExpanding

					= (!"".equals(filename))
						&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
								false);

				Playlist newPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				}
				else if (template != null) {
					Resources res = getResources();
					
					if (res != null) {
						final String[] urls;
						final String[] titles;
						final String[] descriptions;
						final String[] trackTypes;
		
						// The builder goes into the field before it adds tracks, so a cancel from
						// onStartCommand or onDestroy can reach it while it is building.
						builder = new Playlist.PlaylistBuilder(template.id, template.name);
					
						if (builder != null) {
							
							urls = res.getStringArray(playlistFilesResId);
							titles = res.getStringArray(playlistTitlesResId);
							descriptions = res.getStringArray(playlistDescriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);

							// Copies the template's metadata so the expanded playlist keeps its
							// version, title, description and server path along with its id and
							// name.
							builder.version = template.version;
							builder.title = template.title;
							builder.description = template.description;
							builder.serverUrlPath = template.serverUrlPath;
							
							newPlaylist = builder.addTracks(urls, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel is checked before a null result, so a cancelled build reports
				// CANCELLED_EXPANDING and not ERROR_EXPANDING.
				if ((builder != null) && (builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					// EXPANDED is stored first; an optional save then moves the status on to
					// SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist, before currentPlaylist is replaced
					// by it.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						
						localBroadcastManager.sendBroadcast(expandedIntent);
					}
					
					if (shouldSaveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored even if the filename or currentPlaylist is missing, and
				// savePlaylist then replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, before it is queued, so the flags
		// reach work already running on the worker thread; the cancel intent is still queued
		// afterwards, and onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
			
			// Asks the service to stop; onDestroy then cancels any read, write or build that is
			// still in progress.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags,
			startId);
	}
}

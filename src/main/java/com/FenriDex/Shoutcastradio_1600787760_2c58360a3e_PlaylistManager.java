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
 * An {@link IntentService} subclass for managing loading, saving, and expanding of {@link Playlist}s.
 */
public class Shoutcastradio_1600787760_2c58360a3e_PlaylistManager extends IntentService {
	/** Common prefix of the action and broadcast names */
	private static final String NAME_PREFIX = "com.FenriDex.Shoutcastradio_1600787760_2c58360a3e.PlaylistManager.";
	/** Known {@link Intent} actions (the actions that this class handles) */
	private static final String ACTION_PREFIX = NAME_PREFIX + "action.";
	/**
	 * Each action is matched by exact string in onHandleIntent and onStartCommand, so a renamed
	 * value must match what callers put on their intents.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	/** Known {@link Intent} extras */
	private static final String EXTRA_PREFIX = "com.FenriDex.PlaylistManager.extra.";
	/**
	 * Extras use a shorter prefix than actions and broadcasts. Senders and receivers must use
	 * these exact keys.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Age limit in milliseconds. Zero or less means no limit. If the extra is missing, the limit
	 * is one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/** Known {@link Intent} broadcasts */
	private static final String BROADCAST_PREFIX = NAME_PREFIX + "broadcast.";
	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/** Preferences name */
	private static final String PREFERENCES_NAME = "com.FenriDex.Shoutcastradio_1600787760_2c58360a3e.PlaylistManager";
	/** Preferences key of the stored status */
	private static final String PREF_STATUS = "STATUS";
	/** Current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Current {@link Playlist} */
	private static Playlist currentPlaylist;
	/** {@link Playlist.PlaylistStore} to use while saving or loading */
	private volatile Playlist.PlaylistStore store;
	/** {@link Playlist.PlaylistBuilder} to use while expanding */
	private volatile Playlist.PlaylistBuilder builder;
	/** Cancelled flag */
	private volatile boolean cancelled;
	/** Local manager object to use for broadcasting messages */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates a new instance of {@link Shoutcastradio_1600787760_2c58360a3e_PlaylistManager} (sets the thread name, etc.).
	 */
	public Shoutcastradio_1600787760_2c58360a3e_PlaylistManager() {
		// IntentService handles queued intents one at a time on a worker thread with this name, so
		// loads, expansions and saves never overlap.
		super(Shoutcastradio_1600787760_2c58360a3e_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns an {@link Intent} to load the specified XML playlist file by filename or URL.
	 * 
	 * @param context The current {@link Context}.
	 * @param filenameOrUrl The filename or URL of the XML playlist file to load (including the filename extension).
	 * @return An {@link Intent} to load the specified XML playlist file by filename or URL.
	 */
	static Intent createLoadIntent(Context context, String filenameOrUrl) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1600787760_2c58360a3e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filenameOrUrl);
		// Zero turns off the freshness check. Without it, onHandleIntent would apply its one-day
		// default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the specified XML playlist file by filename or URL.
	 * 
	 * @param filenameOrUrl The filename or URL of the XML playlist file to load (including the filename extension).
	 * @param staleAfterMillisecs The number of milliseconds after which the playlist is no longer fresh, or a value of
	 *            zero for no limit.
	 * @return The loaded {@link Playlist}, or <b>null</b> if no file was loaded (e.g. the file was not
	 *         found or some sort of error occurred while loading it).
	 */
	private Playlist loadPlaylist(String filenameOrUrl, long staleAfterMillisecs) {
		Playlist result = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		// Kept in a field so onStartCommand and onDestroy can cancel this load from the main
		// thread.
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// Taken before load() runs, so the age is measured from when loading started.
				long timeNow = System.currentTimeMillis();
				store.read(this, filenameOrUrl);
				// Go on only if loading was neither cancelled nor failed
				if (!store.isCancelled() && !store.hasFailed()) {
					// Is it still fresh?
					long loadTimeMillis = timeNow - store.savedTimeMillis;
					// A limit of zero or less accepts a cached playlist of any age.
					if (staleAfterMillisecs > 0) {
						// A timestamp in the future gives a negative age, which also counts as
						// stale. Example: limit 86,400,000 and age 90,000,000 means stale.
						if (loadTimeMillis < 0 || loadTimeMillis > staleAfterMillisecs) {
							// Nope, it's too old!
							setStatus(PlaylistStatus.STALE);
							// Returns null with status STALE. onHandleIntent then sends
							// PLAYLIST_NOT_LOADED carrying that status.
							return result;
						}
					}
					// Yes, it's still fresh! Get the loaded playlist.
					result = store.toPlaylist(this);
					// Status is FRESH before AudioService is told, so anything it reads from the
					// preferences already shows the load as done.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else if (!store.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass of it.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Did something go wrong?
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			}
		}
		return result;
	}

	/**
	 * Returns the current {@link PlaylistStatus} from the preferences store.
	 * 
	 * @param context The {@link ContextWrapper} to use for the {@link SharedPreferences} handle.
	 * @return The current {@link PlaylistStatus} from the preferences store.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. The status lives in preferences so static callers can read it
		// without a service instance.
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws on a name that is not a current constant, so renaming a
			// PlaylistStatus constant breaks values already stored.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Returns the common prefix of the action and broadcast names.
	 * 
	 * @return The common prefix of the action and broadcast names.
	 */
	public static String getNamePrefix() {
		return NAME_PREFIX;
	}

	/**
	 * Sets the current {@link Playlist}.
	 * 
	 * @param playlist The {@link Playlist} to use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it outlives each service instance. IntentService stops itself once its queue
		// is empty.
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified {@link Playlist} to the specified XML file.
	 * 
	 * @param playlist The {@link Playlist} to save.
	 * @param filename The XML filename to use (including the filename extension).
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename reports ERROR_SAVING without touching
		// storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistStore(playlist);
		if (store != null) {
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
	}

	/**
	 * Sets the current {@link PlaylistStatus} and saves it.
	 * 
	 * @param newStatus The current {@link PlaylistStatus}.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds broadcastError and onDestroy. The stored copy feeds the static status
		// queries.
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	/**
	 * Broadcasts the event that the given filename has been saved.
	 * 
	 * @param filename The filename that was saved.
	 */
	private void broadcastSaved(String filename) {
		// Construct the intent object
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		// LocalBroadcastManager requires every category on the intent to be in the receiver's
		// filter, so receivers must declare CATEGORY_DEFAULT.
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add the filename to the intent
		localIntent.putExtra(EXTRA_FILENAME, filename);
		
		// Broadcasts the intent to receivers in this application
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Saves the specified status to the preferences store.
	 * 
	 * @param key The current status key to use.
	 * @param newStatus The current status to save.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
		SharedPreferences.Editor editor = null;
		if (prefs != null) {
			editor = prefs.edit();
		}
		if (editor != null) {
			editor.putString(key, newStatus.name());
			// commit() writes synchronously on the worker thread, so the status is stored before
			// the next broadcast goes out.
			editor.commit();
		}
	}

	/**
	 * Broadcasts the event that an error has occurred.
	 * 
	 * @param filename The filename of the record which caused the failure.
	 * @param guidOrId The GUID/ID of the record which caused the failure.
	 */
	private void broadcastError(String filename, String guidOrId) {
		// Construct the intent object
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add the status, filename, and playlist ID to the intent
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (guidOrId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, guidOrId);
		}

		// Broadcasts the intent to receivers in this application
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Returns the current {@link Playlist}.
	 * 
	 * @return The current {@link Playlist}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns <b>true</b> if the current playlist is being expanded, <b>false</b> otherwise.
	 * 
	 * @param context The {@link ContextWrapper} to use for the {@link SharedPreferences} handle.
	 * @return <b>true</b> if the current playlist is being expanded, <b>false</b> otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns <b>true</b> if the current playlist is being loaded or expanded, <b>false</b> otherwise.
	 * 
	 * @param context The {@link ContextWrapper} to use for the {@link SharedPreferences} handle.
	 * @return <b>true</b> if the current playlist is being loaded or expanded, <b>false</b> otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns <b>true</b> if the current playlist is being saved or expanded, <b>false</b> otherwise.
	 * 
	 * @param context The {@link ContextWrapper} to use for the {@link SharedPreferences} handle.
	 * @return <b>true</b> if the current playlist is being saved or expanded, <b>false</b> otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Setup the broadcaster
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Request the loader to stop (if we're not saving the playlist)
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isReading() || store.isWriting()) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		// Request the expander to stop
		if (builder != null) {
			if (builder.isStarted() || builder.isBuilding()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("boxing")
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent == null) {
			return;
		}

		// Which action?
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Process the intent extras
			setStatus(PlaylistStatus.LOADING);
			String filenameOrUrl = intent.getStringExtra(EXTRA_FILENAME);
			// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. This fits in an int before it is
			// widened to long.
			long staleAfterMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			// Filename and/or URL supplied?
			if (filenameOrUrl == null || "".equals(filenameOrUrl)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filenameOrUrl, null);
				return;
			}
			// Yes! Try to load the playlist
			Playlist playlist = loadPlaylist(filenameOrUrl, staleAfterMillisecs);
			// Cancellation is checked after loading and takes priority over any result. The status
			// becomes CANCELLED_LOADING even if a playlist was loaded.
			if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filenameOrUrl, null);
				return;
			}
			// Are we loading a new playlist?
			if (playlist != null) {
				// Yes! Make it the current playlist, then broadcast its ID
				if (playlist != null) {
					// Construct the intent object
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Set the current playlist
					currentPlaylist = playlist;

					// Add the filename and playlist ID to the intent
					localIntent.putExtra(EXTRA_FILENAME, filenameOrUrl);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					// Broadcasts the intent to receivers in this application
					broadcastManager.sendBroadcast(localIntent);
				}
			} else {
				// Nope! Construct the intent object
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Add the status and filename to the intent
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filenameOrUrl);

				// Broadcasts the intent to receivers in this application
				broadcastManager.sendBroadcast(localIntent);
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			// Process the intent extras
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always starts from whatever playlist was last loaded or set.
			Playlist template = currentPlaylist;
			// Is there a playlist to expand?
			if (template == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = template.id;
			// Each resource ID defaults to 0, which is not a valid ID, and getStringArray throws
			// for it. Callers must supply all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check. savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterPreparing = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			// Try to prepare the playlist
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, template.id);
				return;
			} else {
				if (template != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Setup the expander
						builder = new Playlist.PlaylistBuilder(template.id, template.name);
						if (builder != null) {
							// Prepare the playlist
							String[] trackFiles = resources.getStringArray(filesResId);
							String[] trackTitles = resources.getStringArray(titlesResId);
							String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Local copy of the volatile field.
							Playlist.PlaylistBuilder playlistBuilder = builder;
							playlistBuilder.title = template.title;
							playlistBuilder.serverUrlPath = template.serverUrlPath;
							playlistBuilder.description = template.description;
							playlistBuilder.version = template.version;
							playlist = playlistBuilder.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
									.build();
						}
					}
				}
			}
			// onStartCommand can cancel the builder from the main thread while it is building, so
			// this check runs after build().
			if (builder != null && builder.isCancelled()) {
				// Fail! Request canceled, broadcast error
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is given the expanded playlist before currentPlaylist is replaced below.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					// Construct the intent object
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Set the current playlist
					currentPlaylist = playlist;

					// Add the playlist ID to the intent
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					// Broadcasts the intent to receivers in this application
					broadcastManager.sendBroadcast(localIntent);
				}
				// Should we save the playlist immediately?
				if (saveAfterPreparing) {
					// Yes! Save the playlist now
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			// Try to save the playlist
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		// The real work is done in onStartCommand on the main thread. By the time this queued
		// intent is reached, any earlier work is already over.
		if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
			return;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Process the intent extras
		String action;
		if (intent == null) {
			// null; continue as if service started normally
		} else {
			// There is an intent
			action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a running load or
			// expansion sees the cancel right away. The cancelled flag is never reset in this
			// class.
			if (ACTION_CANCEL.equals(action)) {
				// Yes! Request cancel and stop the service
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stops the service even with other intents still queued. onDestroy then repeats
				// the cancel requests.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}

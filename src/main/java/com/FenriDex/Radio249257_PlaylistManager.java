package com.FenriDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Asynchronous service for loading, expanding and saving playlists.
 */
public class Radio249257_PlaylistManager extends IntentService
{
	// Intent actions
	private static final String ACTION_PREFIX = "com.FenriDex.";
	/**
	 * Actions use the station prefix, but the EXTRA_ keys below use only ACTION_PREFIX, so senders
	 * and receivers must use these constants rather than rebuilding the strings.
	 */
	private static final String ACTION_RADIOSTATION_PREFIX = "com.FenriDex.Radio249257.";
	static final String ACTION_COMPONENT_PREFIX = ACTION_RADIOSTATION_PREFIX + "PlaylistManager.";
	static final String ACTION_LOAD = ACTION_COMPONENT_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_COMPONENT_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_COMPONENT_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_COMPONENT_PREFIX + "action.CANCEL";
	
	// Broadcast actions!
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_COMPONENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_COMPONENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_COMPONENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_COMPONENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_ERROR = ACTION_COMPONENT_PREFIX + "broadcast.ERROR";

	// Extra keys
	static final String EXTRA_PREFIX = ACTION_PREFIX + "PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// Extras - Resource IDs
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	// Inter-activity message extras
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Response extras!
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Preference keys
	// - Playlist Manager preferences
	static final String PREFS = ACTION_RADIOSTATION_PREFIX + "PlaylistManager";
	/**
	 * Key inside the PREFS file; its value is a PlaylistStatus name, read back by getStoredStatus.
	 */
	public static final String PREF_STATUS = "STATUS";
	
	// Playlist Manager status values
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Expose access to current playlist
	private static Playlist currentPlaylist = null;
	
	// Handle asynchronous broadcasts
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// --- File operations ---
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	
	// --- Initialisation ---
	public Radio249257_PlaylistManager()
	{
		super("Radio249257_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Save broadcast manager for later use!
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread as soon as an intent arrives, while onHandleIntent takes intents one
	 * at a time on a worker thread. A CANCEL therefore takes effect here without waiting behind
	 * the operation it cancels.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Indicate that we have cancelled this operation.
				this.cancelled = true;
				if (this.playlistStore != null)
				{
					// Cancel the playlist file operation, if possible!
					this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (this.playlistBuilder != null)
				{
					// Cancel expanding playlist, if possible!
					this.playlistBuilder.cancel();
				}
				// Stop this service!
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; another read or write is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (this.playlistStore != null)
			{
				if (this.playlistStore.isReading() || this.playlistStore.isWriting())
				{
					// Cancel loading the playlist!
					this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
		if (this.playlistBuilder != null)
		{
			if (this.playlistBuilder.isBuilding() || this.playlistBuilder.isStarted())
			{
				// Cancel expanding the playlist!
				this.playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				// Without EXTRA_MAX_AGE_MILLISECS the limit is 86400000 ms, one day; 0 or less
				// accepts any age.
				final String filename = intent
						.getStringExtra(Radio249257_PlaylistManager.EXTRA_FILENAME);
				// Get the playlist max age!
				long maxAgeInMillis = intent.getLongExtra(
						Radio249257_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A missing or empty filename is reported as ERROR_LOADING without creating a
				// store.
				if (filename != null && !"".equals(filename))
				{
					// Load the playlist
					final Playlist playlist = this.loadPlaylist(filename, maxAgeInMillis);
					// Any of the three cancel signals wins over a loaded playlist, which is then
					// discarded.
					if (!this.cancelled
							&& (this.playlistStore == null || !this.playlistStore.isCancelled())
							&& (this.playlistBuilder == null || !this.playlistBuilder.isCancelled()))
					{
						// A null playlist carries its reason in status: NOT_FOUND, STALE or
						// ERROR_LOADING from loadPlaylist.
						if (playlist != null)
						{
							if (playlist != null)
							{
								// - Notify that the playlist has been loaded!
								Intent localIntent = new Intent();
								localIntent
										.setAction(Radio249257_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
								localIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								localIntent
										.putExtra(
												Radio249257_PlaylistManager.EXTRA_FILENAME,
												filename);
								localIntent
										.putExtra(
												Radio249257_PlaylistManager.EXTRA_PLAYLIST_ID,
												playlist.id);
								// - Broadcast message to any registered broadcast receivers!
								broadcastManager.sendBroadcast(localIntent);
							}
						}
						else
						{
							// Broadcast the fact that the playlist failed to load!
							Intent localIntent = new Intent();
							localIntent
									.setAction(Radio249257_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(
									Radio249257_PlaylistManager.EXTRA_STATUS,
									status.name());
							localIntent
									.putExtra(
											Radio249257_PlaylistManager.EXTRA_FILENAME,
											filename);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						// This operation was cancelled...
						this
								.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			// Expand current playlist?
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Read the shared static once, so a concurrent setCurrentPlaylist cannot change
				// which playlist is expanded.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null)
				{
					final String playlistId = oldPlaylist.id;
					Playlist expandedPlaylist = null;
					// Supply the resource IDs for the arrays pertaining to expanding the playlist!
					int filesResId = intent.getIntExtra(
							Radio249257_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							Radio249257_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(
									Radio249257_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent
							.getIntExtra(
									Radio249257_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
									0);
					String filename = intent
							.getStringExtra(Radio249257_PlaylistManager.EXTRA_FILENAME);
					// A null filename still allows saving here, and savePlaylist then reports
					// ERROR_SAVING; only an empty string turns saving off.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(
									Radio249257_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false));
					if (this.cancelled)
					{
						// Report that the expanding step was cancelled.
						this
								.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,
								oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						// Check if we can expand the playlist!
						Resources r = this.getResources();
						if (r != null)
						{
							// Create a playlist builder to do the job!
							this.playlistBuilder = new Playlist.PlaylistBuilder(
									oldPlaylist.id,
									oldPlaylist.name);
							if (this.playlistBuilder != null)
							{
								// getStringArray throws Resources.NotFoundException for the
								// default ID 0, so all four array IDs must be in the intent.
								String[] files = r.getStringArray(filesResId);
								String[] titles = r
										.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] trackTypes = r
										.getStringArray(trackTypesResId);
								// Carry over the old playlist's settings
								this.playlistBuilder.description = oldPlaylist.description;
								this.playlistBuilder.source = oldPlaylist.source;
								this.playlistBuilder.serverUrlPath = oldPlaylist.serverUrlPath;
								this.playlistBuilder.title = oldPlaylist.title;
								// Build and return the new playlist!
								expandedPlaylist = this.playlistBuilder.addTracks(
										files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a builder cancelled mid-way is
					// reported as CANCELLED_EXPANDING even if build returned a playlist.
					if (this.playlistBuilder != null
							&& this.playlistBuilder.isCancelled())
					{
						// The expanding operation was cancelled!
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							// - Notify that the playlist has been expanded!
							Intent localIntent = new Intent();
							localIntent
									.setAction(Radio249257_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
							localIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, as in LOAD, so receivers see the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra(
									Radio249257_PlaylistManager.EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							// - Broadcast message to any registered broadcast receivers!
							broadcastManager.sendBroadcast(localIntent);
						}
						// Runs after the EXPANDED broadcast, so status then moves on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
						{
							// Save the expanded playlist as well!
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					// No current playlist to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Do we have a playlist to save?
				final Playlist existingPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(Radio249257_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever playlist is current; with none loaded or no filename this ends in
				// ERROR_SAVING.
				this.savePlaylist(existingPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/*
				 * Don't do anything here! The cancel operation is handled by the time the 
				 * onStartCommand() event handler is fired, so that we can interrupt current 
				 * operations more quickly.
				*/
			}
		}
	}

	/**
	 * Reports the current status name; filename and playlist id are added only when non-null, so
	 * receivers must allow either to be absent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(Radio249257_PlaylistManager.ACTION_BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(
				Radio249257_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(Radio249257_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(Radio249257_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastSaved(final String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(Radio249257_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(Radio249257_PlaylistManager.EXTRA_FILENAME, filename);
		// Broadcast message to any registered broadcast receivers!
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Kept both in memory and in shared preferences so the static is...() helpers can read it
	 * without a service instance.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.saveStatus(PREF_STATUS, status);
	}
	
	// Get stored status
	static PlaylistStatus getStoredStatus(ContextWrapper c)
	{
		// UNKNOWN when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
	        if (sharedPref.contains(PREF_STATUS))
	        {
	        	String value = sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	        	// valueOf throws IllegalArgumentException if the stored text is not a
	        	// PlaylistStatus name.
	        	result = PlaylistStatus.valueOf(value);
	        }
		}
		return result;
	}
	
	// Save the Playlist Manager status
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPref = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString(key,status.name());
				// commit() writes synchronously, so the stored status is current when setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	public static String getActionPrefix()
	{
		return ACTION_COMPONENT_PREFIX;
	}
	
	static Intent createLoadIntent(Context c, String filename)
	{
		Intent intent = new Intent(Radio249257_PlaylistManager.ACTION_LOAD, null, c, Radio249257_PlaylistManager.class);
		intent.putExtra(Radio249257_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check, so the file loads however old it is.
		intent.putExtra(Radio249257_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so the playlist outlives the service instance and is shared by every caller in the
	 * process.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist.
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	// Load a playlist from a file!
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis)
	{
		Playlist playlist = null;
		// Save current playlist store for later use!
		this.playlistStore = new Playlist.PlaylistStore();
		if (this.playlistStore != null)
		{
			// The time is taken before reading the file, so the time spent loading does not count
			// toward the age.
			try
			{
				// Grab the current time!
				final long now = System.currentTimeMillis();

				// - Load the file into the playlist store!
				this.playlistStore.read(this, filename);

				// Continue only if loading was neither cancelled nor failed
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())
				{
					final long timestamp = this.playlistStore.savedTimeMillis;
					final long age = now - timestamp;
					// Example: with a max age of 86400000, a playlist saved 90000000 ms ago is
					// STALE. A timestamp in the future gives a negative age and is also STALE
					// unless the max age is 0 or less.
					if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis))
					{
						// - Get the playlist!
						playlist = this.playlistStore.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// The playlist is stale!
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!this.playlistStore.isCancelled())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when the file is stale, not found, failed, cancelled or hit an I/O error.
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces any load store, so a cancel during saving targets this store.
			this.playlistStore = new Playlist.PlaylistStore(
					playlist);
			if (this.playlistStore != null)
			{
				try
				{
					this.playlistStore.write(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
					// Returning skips the error report below; every other path, including invalid
					// arguments and an IOException, ends in ERROR_SAVING.
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * These read the persisted status, so they reflect the last operation even after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		PlaylistStatus currentStatus = getStoredStatus(c);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus currentStatus = getStoredStatus(c);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus currentStatus = getStoredStatus(c);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
}
////////////////////////////////////////////////////////////////////////////////////////////////////
//                              E N D   O F   F I L E                                             //
////////////////////////////////////////////////////////////////////////////////////////////////////

/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist file, expanding
 * the cached playlist from string-array resources, and saving the cached playlist. Each step
 * records a PlaylistStatus in private shared preferences, so other components can poll it through
 * readStatus and the isLoading/isSaving/isExpanding helpers, and reports its outcome as a local
 * broadcast. A successful load or expand stores its result in the static currentPlaylist, which
 * later expand and save intents read, so a load (or setCurrentPlaylist) must come before them.
 * Cancellation is handled in onStartCommand on the main thread, which flags the in-flight store or
 * builder while the worker thread is still busy.
 */
package com.FenriDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.FenriDex.Playlist.PlaylistBuilder;
import com.FenriDex.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249259_PlaylistManager extends IntentService {
	
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread; volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written to preferences, used to fill EXTRA_STATUS on
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the cached playlist outlives the service instance, which the IntentService
	 * destroys once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	// used for loading/saving playlists off the UI thread
	private volatile PlaylistStore playlistLoader;
	
	// used for building playlists off the UI thread
	private volatile PlaylistBuilder playlistExpander;
	
	// local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns null when the load is cancelled, fails, finds no file or finds a stale file. On a
	 * cancel the status stays whatever the caller set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {

		Playlist playlist = null;
		playlistLoader = new PlaylistStore();
		
		if(playlistLoader != null) {
			try {
				// Captured before the read, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				
				playlistLoader.read(this, fileName);
			
				// On a cancel no status is set here; onHandleIntent detects it through
				// isCancelled.
				if(!playlistLoader.isCancelled()) {  // was the load cancelled?
					if(!playlistLoader.hasFailed()) {  // did the load fail?

						// Example with the one-day default of 86400000 ms: a file saved 90000000
						// ms ago gives loadAge 90000000, which exceeds the maximum, so the result
						// is STALE and null. A save time in the future gives a negative age and is
						// also STALE. A maxAge of 0 skips the check.
						long loadAge = now - playlistLoader.savedTimeMillis;
							
						if ((maxAgeInMilliseconds > 0) && (loadAge < 0 || loadAge > maxAgeInMilliseconds)) {
							// The load succeeded, but the playlist file is too old.
							// We don't want stale data.  Only report success if the file is newer than the maximum age.
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistLoader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent caches the playlist and
							// broadcasts it.
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}

			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; this separates a missing
				// file from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	
	/**
	 * Builds an explicit load intent with a max age of 0, which turns off the staleness check so a
	 * saved file of any age is accepted.
	 */
	static Intent loadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD);
		intent.setClass(context,  Radio249259_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored. Stored values come from writeStatus using
	 * name(), so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(p != null) {
			if(p.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(p.getString(PREFS_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Static so the static action and broadcast constants below can call it during class
	 * initialisation.
	 */
	public static String getPackagePrefix() {
		return "com.FenriDex.Radio249259.PlaylistManager.";
	}

	// Shared preferences constants
	private final static String PREFS_NAME = "com.FenriDex.Radio249259.PlaylistManager";
	private final static String PREFS_STATUS = "STATUS";
	 
	// Intent action constants
	private final static String ACTION_CANCEL_SERVICE = getPackagePrefix() + "action.CANCEL";
	private final static String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	public final static String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	public final static String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

	public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	
	// Intent extra constants
	static final String EXTRA_PLAYLIST_ID = "com.FenriDex.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.FenriDex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.FenriDex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.FenriDex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.FenriDex.PlaylistManager.extra.STATUS";
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end in
		// a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Radio249259_PlaylistManager() {
		// The name is passed to the IntentService for its worker thread.
		super("Radio249259_PlaylistManager");
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null file name or an empty file name sets ERROR_SAVING and sends an
		// error broadcast. A null name is left out of the broadcast extras.
		if((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// SAVING must be set before writing, because onDestroy does not cancel the store while the
		// status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new PlaylistStore(playlist);
		if(playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persists the status with commit, which writes synchronously, so other components reading
		// preferences see it at once.
		writeStatus(PREFS_STATUS, status);
	}
	
	private void broadcastError(String fileName, String playlistId) {
	// raise error event
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the current status so receivers can tell which step failed or was cancelled.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// broadcastManager is set in onCreate, so broadcasts only work after the service is
		// created.
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void writeStatus(String name, PlaylistStatus newStatus) {
		SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(p != null) {
			SharedPreferences.Editor edit = p.edit();
			if(edit != null) {
				edit.putString(name, newStatus.name());
				edit.commit();
			}
		}
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        
        // get a reference to the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
    }

	@Override
	public void onDestroy() {
		
		// Unless a save is in progress, marks an active read or write as cancelled. An expansion
		// that has started or is building is cancelled whatever the status.
		if((status != PlaylistStatus.SAVING) &&
				(playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = PlaylistStore.StoreState.CANCELLED;
		}
		
		if(playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The IntentService delivers intents here one at a time, in arrival order, on its worker
		// thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				// Missing or empty file names fail immediately, before PlaylistStore is touched.
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeInMilliseconds);
					// Checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if(cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						
					} else if (playlist == null) {
						// send a broadcast to indicate that the playlist was not loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {

						// send a broadcast to indicate that the playlist was loaded successfully
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// cache the loaded playlist
						    setCurrentPlaylist(playlist);
							
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept for the error broadcasts after the build.
					String playlistId = currentPlaylist.id;
					
					// build the audio playlist from resources files
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Example: with a null file name, "".equals(null) is false, so the flag stays
					// true. If SAVE_AFTER_EXPANDING is also set, savePlaylist is then called and
					// rejects the null name with ERROR_SAVING.
					boolean savePlaylist = ! "".equals(savePlaylistFileName);
					savePlaylist = savePlaylist && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if(currentPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							
							playlistExpander = new PlaylistBuilder(
										currentPlaylist.id, currentPlaylist.name);

							if(playlistExpander != null) {

								String[] filesPaths = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// carry the current playlist's attributes over to the expanded one
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.serverUrlPath = currentPlaylist.serverUrlPath;
								playlistExpander.version = currentPlaylist.version;

								playlist = playlistExpander.
										addTracks(filesPaths, titles, descriptions, trackTypes).
										build();
							}
						}
					}
					// The !cancelled guard stops a second broadcast when the service-level cancel
					// was already reported above.
					if(!cancelled && playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
							
					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before the broadcast is sent and the cache is
						// updated.
						AudioService.onPlaylistExpanded(playlist);
						
						// expansion succeeded. generate and send broadcast.
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						    // cache the expanded playlist
							setCurrentPlaylist(playlist);
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						if(savePlaylist) {
							// save the playlist after creating.
							savePlaylist(playlist, savePlaylistFileName);
						}
						
					} else if(!cancelled) {
						// expansion failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Reached when getStringArray or the builder produced no playlist and
						// there was no cancel.
						broadcastError(null, playlistId);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is cached; a null cache ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), fileName);
				
			} else if (ACTION_CANCEL_SERVICE.equals(action)) {
				// do nothing at the moment.
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread, so the cancel takes effect even while the worker
		// thread is busy with an earlier intent. The cancel intent is still queued by
		// super.onStartCommand.
		if((intent != null) && ACTION_CANCEL_SERVICE.equals(intent.getAction())) {
			cancelled = true;
			if(playlistLoader != null) {
				playlistLoader.state = PlaylistStore.StoreState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service also triggers onDestroy, which repeats the cancellation checks.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}

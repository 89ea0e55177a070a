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
 * An IntentService subclass for loading, expanding and saving playlists in the background.
 * Driven by intent actions and extended data. Communicates to clients via local broadcast intents.
 */
public class Radio249251_PlaylistManager extends IntentService {
	
	/** broadcast when a playlist is loaded  */
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** broadcast when a playlist is expanded  */
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** broadcast when a playlist is saved  */
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** broadcast when a playlist is not loaded  */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** broadcast when an error has occurred */
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/** name of the shared preferences file holding the status */
	private static final String PREFS_NAME = "com.FenriDex.Radio249251.PlaylistManager";
	/** name for the current status preference */
	private static final String PREF_STATUS = "STATUS";
	/** status enum of this service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
     * parameter names
     */
	/** prefix for extra names */
	private static final String PACKAGE_NAME = "com.FenriDex.PlaylistManager";
    /** minimum allowable age before a playlist is considered stale */
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
    /** extra playlist filename */
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";
	/** extra playlist id */
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".extra.PLAYLIST_ID";
	/** extra status name */
	private static final String EXTRA_STATUS = PACKAGE_NAME + ".extra.STATUS";
	/** files array id */
	private static final String EXTRA_FILES = PACKAGE_NAME + ".extra.FILES_RES_ID";
	/** titles array id */
	private static final String EXTRA_TITLES = PACKAGE_NAME + ".extra.TITLES_RES_ID";
	/** descriptions array id */
	private static final String EXTRA_DESCRIPTIONS = PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
	/** track types array id */
	private static final String EXTRA_TRACK_TYPES = PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
	/** flag indicating whether to save the playlist after expanding it */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";
	/** prefix for actions */
	static final String ACTION_PREFIX = getActionPrefix();
	/** return the action prefix */
	public static String getActionPrefix() { return "com.FenriDex.Radio249251.PlaylistManager."; }
	/** action to load a playlist */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** action to expand a playlist */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** action to save a playlist */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** action to cancel loading or expanding a playlist */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/** current playlist */
	private static Playlist currentPlaylist;
	/* playlist store for loading and saving */
	private volatile Playlist.PlaylistStore playlistStore;
	/** playlist builder for expanding inputs into playlists */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/** cancelled flag */
	private volatile boolean cancelled;
	/* local broadcast manager */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent that starts this service loading the given
	 * playlist file. 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The intent is built for this class only, so the load action always reaches this service.
		Intent service = new Intent(ACTION_LOAD, null, context, Radio249251_PlaylistManager.class);
        service.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off, since loadPlaylist checks age only when the max age is above
        // 0. Without this extra the load action falls back to one day.
        service.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L); // NEVER stale
        return service;
	}
	
	/**
	 * Load a playlist by attempting to read it from internal storage.
	 * 
	 * @param filename name of playlist file
	 * @param maxAgeMillis max age (checked if && only if > 0)
	 * @return the loaded playlist instance, null if none loaded/created
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A new store is made for each load and kept in the field so onStartCommand and onDestroy
		// can mark it cancelled while it reads.
		playlistStore = new Playlist.PlaylistStore();
		Playlist playlist = null;
        if (playlistStore != null) {
			try {
				// Taken before the read, so the age is measured from when the load began.
				long millisNow = System.currentTimeMillis();
				playlistStore.read(this, filename);
				// A cancelled read changes no status and a failed one sets ERROR_LOADING; both
				// return null and the caller then reports a cancel or NOT_LOADED.
				if (!playlistStore.isCancelled() && playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!playlistStore.isCancelled()) {
					// Example: timestamp 1,000, now 86,401,001 and max 86,400,000 give an age of
					// 86,400,001, which is STALE. A timestamp in the future gives a negative age
					// and is also STALE.
					long playlistAge = (millisNow - playlistStore.savedTimeMillis);
					// check age if max age is > 0
					if (maxAgeMillis > 0 && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a playlist within age is returned. A stale one yields null, so the
						// caller broadcasts NOT_LOADED with status STALE.
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// make sure the audioservice has the playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is not logged; the caller broadcasts NOT_LOADED with status
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return playlist;
	}

	/** 
	 * Read the current status.
	 * 
	 * @param parent the context wrapper used to read the preferences.
	 * @return current status
	 */
	static PlaylistStatus readStatus(ContextWrapper parent) {
		// UNKNOWN is returned until some status has been persisted.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted value rather than the instance field, so any component can query the
		// status without a service instance.
		SharedPreferences preferences = parent.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a stored name with no matching constant,
			// so renaming a constant breaks values already saved.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
     * Constructor for creating an instance of this service.
     */
    public Radio249251_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio249251_PlaylistManager");
        
    }
    
    /** set the current playlist */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
	 * Saves the loaded/created playlist to internal storage. 
	 * Status can be checked to assess the outcome of the save.
	 * </p>
	 * @param playlist a loaded/created playlist
	 * @param filename the filename for saving to internal storage
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input fails without touching storage; the error broadcast carries the
		// filename even when it is null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistStore(playlist);
		if (playlistStore == null) return;
		try {
			playlistStore.write(this, filename);
			// SAVED is set and broadcast only when write returns without throwing.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when write threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/** put status to IO instance variable and persist it */
    private void setStatus(PlaylistStatus value) {
		// The field serves onDestroy and the broadcasts; the preference serves readStatus.
		this.status = value;
    	putStatusPref(PREF_STATUS, value);
	}
	
	/** broadcast that playlist is saved */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** set an value for a persisted status  property */
    private void putStatusPref(String name, PlaylistStatus value) {
    	SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		} 
	}

	/** broadcast that an error has occurred */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status, so setStatus must run before this method.
		intent.putExtra(Radio249251_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/** return the current playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** is the playlist manager expanding a playlist? */
	static boolean isExpanding(ContextWrapper parent) {
		return readStatus(parent) == PlaylistStatus.EXPANDING;
	}
	
	/** is the playlist manager loading or expanding a playlist? */
	static boolean isLoadingOrExpanding(ContextWrapper parent) {
		PlaylistStatus check = readStatus(parent);
		return check == PlaylistStatus.LOADING || check == PlaylistStatus.EXPANDING;
	}
	
	/** is the playlist manager saving or expanding a playlist? */
	static boolean isSavingOrExpanding(ContextWrapper parent) {
		PlaylistStatus check = readStatus(parent);
		return check == PlaylistStatus.SAVING || check == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent, which broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here, so a write is not cut off when the service
		// stops.
		if (status != PlaylistStatus.SAVING) {
			// stop playlist store if it's already doing work
			if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		// stop playlist builder if it's already doing work
		if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isBuilding())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		     final String action = intent.getAction();
		     if (ACTION_LOAD.equals(action)) {
		    	 setStatus(PlaylistStatus.LOADING);       	 
		    	 String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	 // 86,400,000 ms = 24 × 60 × 60 × 1000, one day. It applies only when the extra is
		    	 // absent.
		    	 long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 86400000L); // default = 1 DAY
		    	 if ((filename == null) || ("".equals(filename))) {
		    		 setStatus(PlaylistStatus.ERROR_LOADING);
		    		 broadcastError(filename, null);
		    		 return;
		    	 }
		    	 Playlist playlistToReturn = loadPlaylist(filename, maxAgeMillis);
		    	 // Checked after the load, so a cancel that arrived during the read wins over any
		    	 // result.
		    	 if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
		    	 		(playlistBuilder != null && playlistBuilder.isCancelled())) {
		    		 setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		 broadcastError(filename, null);
		    		 return;
		    	 }
		    	 if (playlistToReturn == null) {
		    		 Intent notLoaded = new Intent();
	    		 	 notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);		
	    		 	 notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	    		 	 notLoaded.putExtra(EXTRA_STATUS, status.name());
	    		 	 notLoaded.putExtra(EXTRA_FILENAME, filename);
	    		 	 broadcastManager.sendBroadcast(notLoaded);
	    		 	 return;
		    	 }
		    	 if (playlistToReturn != null) {
		    		 // notify receivers that playlist was loaded fresh
	    		 	 Intent loaded = new Intent();
	    		 	 loaded.setAction(BROADCAST_PLAYLIST_LOADED);		
	    		 	 loaded.addCategory(Intent.CATEGORY_DEFAULT);
	    		 	 // The current playlist is replaced only on a successful load.
	    		 	 currentPlaylist = playlistToReturn;
	    		 	 loaded.putExtra(EXTRA_FILENAME, filename);
	    		 	 loaded.putExtra(EXTRA_PLAYLIST_ID, playlistToReturn.id);
	    		 	 broadcastManager.sendBroadcast(loaded);
		    	 }
		     } else if (ACTION_EXPAND.equals(action)) {
		    	 setStatus(PlaylistStatus.EXPANDING);
		    	 // set variables for playlist expander
		    	 Playlist inputPlaylist = currentPlaylist;
		    	 if (inputPlaylist == null) {
		    		 setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		 broadcastError(null, null);
		    		 return;
		    	 }
		    	 String sourceId = inputPlaylist.id;
		    	 // Each array id must be supplied. 0 is not a valid resource id, and
		    	 // getStringArray throws Resources.NotFoundException for an id it cannot find.
		    	 int filesId = intent.getIntExtra(EXTRA_FILES, 0);
		    	 int titlesId = intent.getIntExtra(EXTRA_TITLES, 0);
		    	 int contentDescriptionIds = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
		    	 int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
		    	 String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	 // An empty filename disables saving. A null one does not, and savePlaylist then
		    	 // reports ERROR_SAVING.
		    	 boolean saveAfterExpanding = filename != null && "".equals(filename) ? false :
		    		 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    	 Playlist returnPlaylist = null;
	    		 if (cancelled) {
		    		 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		 broadcastError(null, inputPlaylist.id);
		    		 return;
		    	 } else if (inputPlaylist != null) {
		    		 Resources res = getResources();
		    		 if (res != null) {
			    		 playlistBuilder = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
			    		 if (playlistBuilder != null) {
			    			 String[] files = res.getStringArray(filesId);
			    			 String[] titles = res.getStringArray(titlesId); 			 
			    			 String[] contentDescriptions = res.getStringArray(contentDescriptionIds);
			    			 String[] trackTypes = res.getStringArray(trackTypesId);
			    			 playlistBuilder.title = inputPlaylist.title;
			    			 playlistBuilder.serverUrlPath = inputPlaylist.serverUrlPath;
			    			 playlistBuilder.description = inputPlaylist.description;
			    			 playlistBuilder.version = inputPlaylist.version;
			    			 returnPlaylist = playlistBuilder.addTracks(files, titles, contentDescriptions, trackTypes).build();
			    		 }
		    		 }
		    	 }
		    	 // check for cancellation
		    	 if (playlistBuilder != null && playlistBuilder.isCancelled()) {
		    		 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		 broadcastError(null, sourceId);
		    		 return;
		    	 }	 	 
		    	 
		    	 // check success
		    	 if (returnPlaylist != null) {
		    		 // update the audio service
		    		 setStatus(PlaylistStatus.EXPANDED);
		    		 // AudioService receives the expanded playlist.
		    		 AudioService.onPlaylistExpanded(returnPlaylist);
		    		 // notify receivers that playlist was expanded
		    		 if (returnPlaylist != null) {
			    		 Intent expanded = new Intent();
			    		 expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);		
			    		 expanded.addCategory(Intent.CATEGORY_DEFAULT);
			    		 // Replaced before the broadcast so receivers calling getCurrentPlaylist
			    		 // see the expanded playlist.
			    		 currentPlaylist = returnPlaylist;
			    		 expanded.putExtra(EXTRA_PLAYLIST_ID, returnPlaylist.id);
			    		 broadcastManager.sendBroadcast(expanded);
		    		 }
	    			 // Saving follows the expanded broadcast, so the status moves EXPANDED,
	    			 // SAVING, then SAVED or ERROR_SAVING.
	    			 if (saveAfterExpanding) {
	    				 savePlaylist(returnPlaylist, filename);
	    			 }
		    	 } else {
		    		 // expansion failed
		    		 setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		 broadcastError(null, sourceId);
		    	 }
		     } else if (ACTION_SAVE.equals(action)) {
		    	 // savePlaylist may overwrite this with ERROR_SAVING when there is no playlist or
		    	 // filename.
		    	 setStatus(PlaylistStatus.SAVING);
		    	 Playlist playlist = currentPlaylist;
				 String filename = intent.getStringExtra(EXTRA_FILENAME);
				 savePlaylist(playlist, filename);
				 return;
		     } else if (ACTION_CANCEL.equals(action)) {
		    	 // cancellation is handled in onStartCommand
	     	 }

		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread while the worker may be busy, so the flags
			// take effect mid-task. cancelled stays true for the life of this instance.
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Stops the service even with intents still queued; onDestroy then cancels a running
			// builder.
			stopSelf();
		}
		// Every intent, the cancel one included, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * Runs playlist work off the main thread as an IntentService, choosing between load, expand and
 * save by the intent's action. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll it through the static getStatus helpers, and each
 * outcome goes out as a local broadcast. A loaded playlist is kept in a static field, and
 * expanding or saving works on whatever that field holds, so a load must succeed first. A cancel
 * request is handled in onStartCommand on the main thread, which sets the cancelled flag and
 * cancels the current store and builder while the worker thread is still running.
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

public class Radio249243_PlaylistManager extends IntentService
{
	/**
	 * Kept in step with the preference value by setStatus, and read by broadcastError for
	 * EXTRA_STATUS, so every path sets the status before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand, on the main thread, and read on the worker thread; no code here
	 * clears it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * The store and builder fields are volatile because onStartCommand and onDestroy cancel them
	 * from the main thread while onHandleIntent is using them.
	 */
	private volatile Playlist.PlaylistStore playlistStorage;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every instance of the service and stays set after the service
	 * stops; the load, expand and save actions all read or replace it.
	 */
	private static Playlist loadedPlaylist;

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	public static String getActionPrefix()
	{
		return "com.FenriDex.Radio249243.PlaylistManager.";
	}

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "com.FenriDex.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.FenriDex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.FenriDex.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.FenriDex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.FenriDex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    public Radio249243_PlaylistManager()
    {
        super("Radio249243_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();

    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	protected void onHandleIntent(Intent intent)
	{
    	if (intent != null)
    	{
	        final String action = intent.getAction();
	
	        if (ACTION_LOAD.equals(action))
	        {
	        	// Written before any work starts, so isLoadingOrExpanding reports true for the
	        	// whole load.
	        	setStatus(PlaylistStatus.LOADING);

	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	        												  DEFAULT_MAX_AGE_MILLISECS);

	        	// A missing or empty filename ends the load with ERROR_LOADING; a null name is
	        	// simply left out of the error broadcast.
	        	if (filename == null || filename.equals(""))
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        	else
	        	{
		        	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

		        	// Cancellation is checked only after loadPlaylist returns, and it wins over a
		        	// playlist that was read successfully.
		        	if (cancelled
		        		|| (playlistStorage != null && playlistStorage.isCancelled())
		        		|| (playlistBuilder != null && playlistBuilder.isCancelled()))
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	}
		        	else if (playlist != null)
		        	{
				        final Intent broadcast;
		        		
		    			if (playlist != null)
		    			{
		    				broadcast = new Intent();
		    				broadcast.setAction(BROADCAST_LOADED);
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				
		    				// The static field is set before the broadcast goes out, so receivers
		    				// that call getLoadedPlaylist see the new playlist.
		    				loadedPlaylist = playlist;
		    				broadcast.putExtra(EXTRA_FILENAME, filename);
		    				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    				
		    				broadcastManager.sendBroadcast(broadcast);
		    			}
		        	}
		        	else
		        	{
		        		// Reached for STALE, NOT_FOUND and ERROR_LOADING alike.
		        		// Receivers tell these apart by EXTRA_STATUS.
		        		final Intent broadcast = new Intent();
		        		broadcast.setAction(BROADCAST_NOT_LOADED);
		        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	broadcast.putExtra(EXTRA_STATUS, status.name());
		        		broadcast.putExtra(EXTRA_FILENAME, filename);
		        		broadcastManager.sendBroadcast(broadcast);
		        	}
	        	}
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);

	        	// This local shadows the static field of the same name for the rest of the branch.
	        	final Playlist loadedPlaylist = getLoadedPlaylist();
	        	final Playlist builtPlaylist;
	        	String loadedPlaylistId = null;

	        	if (loadedPlaylist != null)
	        	{
		        	loadedPlaylistId = loadedPlaylist.id;

		        	// The four array IDs default to 0 when absent; getStringArray throws
		        	// Resources.NotFoundException for an ID that doesn't exist, so callers must
		        	// supply all four.
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		        	final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			        // A null filename passes this test, because "".equals(null) is false;
			        // savePlaylist then rejects it and reports ERROR_SAVING.
			        final boolean save = (!"".equals(saveFilename)
					        			  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

		        	if (cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, loadedPlaylist.id);
		        		builtPlaylist = null;
		        		return;
		        	}
		        	else if (loadedPlaylist != null)
		        	{
			        	final Resources resources = getResources();
			        	
			        	if (resources != null)
			        	{
			        		// Stored in the field rather than a local so that onStartCommand and
			        		// onDestroy can cancel a build that is in progress.
			        		playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id,
		                    											   loadedPlaylist.name);

			        		if (playlistBuilder != null)
			        		{
								final String[] files = resources.getStringArray(filesResId);
								final String[] fileTitles = resources.getStringArray(titlesResId);
								final String[] fileDescriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								final Playlist.PlaylistBuilder builder = playlistBuilder;
								// The expanded playlist takes over the loaded playlist's metadata;
								// only the tracks come from the four resource arrays.
								builder.title = loadedPlaylist.title;
								builder.description = loadedPlaylist.description;
								builder.serverUrlPath = loadedPlaylist.serverUrlPath;
								builder.version = loadedPlaylist.version;
								
								builtPlaylist = builder.addTracks(files,
																  fileTitles,
																  fileDescriptions,
																  trackTypes)
											.build();
			        		}
			        		else builtPlaylist = null;
			        	}
			        	else builtPlaylist = null;
		        	}
		        	else builtPlaylist = null;
	
		        	// Checked after the build returns, so a cancel that lands during the build
		        	// gives CANCELLED_EXPANDING even when a playlist came back.
		        	if (playlistBuilder != null && playlistBuilder.isCancelled())
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, loadedPlaylistId);
		        	}
		        	else if (builtPlaylist != null)
		        	{
		        		setStatus(PlaylistStatus.EXPANDED);
		        		
		        		// Receives the expanded playlist; builtPlaylist replaces the loaded one
		        		// in the static field just after.
		        		AudioService.onPlaylistExpanded(builtPlaylist);
	
		    			if (builtPlaylist != null)
		    			{
		    		        final Intent broadcast = new Intent();
		    		        broadcast.setAction(BROADCAST_EXPANDED);
		    		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
		    		    	// The static field is replaced only after AudioService has received
		    		    	// the expanded playlist.
		    		    	Radio249243_PlaylistManager.loadedPlaylist = builtPlaylist;
		    		        broadcast.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
	
		    		        broadcastManager.sendBroadcast(broadcast);
		    			}
		    			
		    			// The save runs after the expand broadcast and moves the status on to
		    			// SAVING and then SAVED or ERROR_SAVING, so the status left at the end
		    			// comes from the save, not EXPANDED.
		    			if (save) savePlaylist(builtPlaylist, saveFilename);
		        	}
		        	else
		        	{
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, loadedPlaylistId);
		        	}
	        	}
	        	else
	        	{
		        	// No playlist has been loaded, so the error broadcast carries neither a
		        	// filename nor an ID.
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
	        	}
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	        	setStatus(PlaylistStatus.SAVING);

				// Saves the static playlist as it is; if it is null or the filename is missing,
				// the result is ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// cancellation is handled in onStartCommand
	        }
    	}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the work in progress; the intent is still
		// passed to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistStorage != null) playlistStorage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			if (playlistBuilder != null) playlistBuilder.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// An active store is left alone while saving, so a write in progress isn't cut off; any
		// other read or write, and any started or building builder, is cancelled.
		if (status != PlaylistStatus.SAVING
			&& playlistStorage != null
			&& (playlistStorage.isReading() || playlistStorage.isWriting()))
		{
			playlistStorage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (playlistBuilder != null
			&& (playlistBuilder.isStarted() || playlistBuilder.isBuilding()))
		{
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
    
    /**
     * Sets the max age to 0, which turns off the staleness check, so any saved copy is accepted
     * however old it is.
     */
    static Intent createLoadIntent(final Context context,
    							   final String filename)
    {
    	final Intent intent = new Intent(ACTION_LOAD,
    									 null,
    									 context,
    									 Radio249243_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
    }
    
	private Playlist loadPlaylist(final String filename,
			  					  final long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Each load gets a new store, kept in the field so a cancel can reach it during the read.
		playlistStorage = new Playlist.PlaylistStore();
		
		if (playlistStorage != null)
		{
			try
			{
				// The clock is read before the read starts, so time spent reading doesn't count
				// toward the playlist's age.
				final long curTimeMillisec = System.currentTimeMillis();
				playlistStorage.read(this, filename);
				
				// If the store was cancelled, the status stays as it was; if it failed without
				// throwing, the status becomes ERROR_LOADING. Null is returned either way.
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
				{
					final long age = curTimeMillisec - playlistStorage.savedTimeMillis;
					
					// With the default max age of 86,400,000 ms, a copy saved 25 h earlier has an
					// age of 90,000,000 ms and is STALE. A negative age, meaning a saved time
					// later than now, is also STALE, and the method returns null in both cases.
					if (maxAgeMillis > 0
						&& (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStorage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it in the static field.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!playlistStorage.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// While this write runs the status is SAVING, which stops onDestroy from cancelling
			// the store.
			playlistStorage = new Playlist.PlaylistStore(playlist);
					
			if (playlistStorage != null)
			{
				try
				{
					playlistStorage.write(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
					
					// Success returns here; every failure, including a null playlist or filename,
					// falls through to the ERROR_SAVING broadcast below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every call comes from the worker thread, so the blocking commit in saveStatus doesn't hold
	 * up the UI.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		saveStatus("STATUS", status);
	}

	/**
	 * Reads the status that setStatus persisted, so callers outside the service can check
	 * progress; a missing key gives UNKNOWN, and a stored name that isn't a PlaylistStatus makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.FenriDex.Radio249243.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	private void saveStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.FenriDex.Radio249243.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

			if (sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString(statusKey, status.name());

				// commit writes synchronously, so the new status is in the preferences before the
				// broadcast that follows is sent.
				sharedPreferencesEditor.commit();
			}
		}
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			   || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			   || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(final String filename, final String playlistId)
	{
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the current status field, so the status that explains the error must be set before
        // this is called.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename)
	{
        final Intent broadcast = new Intent();
        
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
	}
}

/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist, EXPAND
 * rebuilds the shared playlist with tracks from string-array resources, and SAVE writes the shared
 * playlist to a file. Each stage is recorded by setStatus, both in a field and under "STATUS" in
 * SharedPreferences, so the static readStatus helpers can report it to other components without a
 * service instance. Outcomes go out as local broadcasts, and successful LOAD and EXPAND results
 * are kept in the static sharedPlaylist that later EXPAND and SAVE jobs read. CANCEL is acted on
 * in onStartCommand on the main thread, setting flags that the worker checks after loading and
 * around building.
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

public class Radio249260_PlaylistManager
extends IntentService
{
    /**
     * Static so it outlives any one service instance; replaced only by a successful LOAD or
     * EXPAND, or by setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Both job objects are volatile fields so onStartCommand and onDestroy, on the main thread,
     * can cancel whatever the worker is running.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistStore playlistReader;
    /**
     * Holds the last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio249260_PlaylistManager()
    {
        super("Radio249260_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any saved file is accepted
     * however old; an intent without this extra would get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.FenriDex.Radio249260.PlaylistManager.action.LOAD", null, context, Radio249260_PlaylistManager.class);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, the file is stale, missing, or cannot be
     * read. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. On cancel it stays at the
     * caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field rather than a local so a CANCEL arriving mid-read can mark this
        // store cancelled.
        this.playlistReader = new Playlist.PlaylistStore();
        Playlist result;
        if (this.playlistReader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The clock is read before the read starts, so the time the read takes does not
                // count toward the file's age.
                long curTimeMillisec = System.currentTimeMillis();
                this.playlistReader.read(this, filename);
	            if (this.playlistReader.isCancelled() == false && this.playlistReader.hasFailed() == false) {
	                // Example with maxAgeMillis 86400000: a file saved 2 hours earlier has age
	                // 7200000, which passes and gives FRESH, while one saved 25 hours earlier
	                // gives STALE.
	                long age = curTimeMillisec - this.playlistReader.savedTimeMillis;
	                // a positive max age rejects files older than it (or dated in the future)
	                if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
	                {
	                    playlist = this.playlistReader.toPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    // AudioService is told before the caller sends PLAYLIST_LOADED and before
	                    // sharedPlaylist is replaced.
	                    AudioService.onPlaylistLoaded(playlist);
	                    result = playlist;
	                }
	                else
	                {
	                    setStatus(PlaylistStatus.STALE);
	                    result = playlist;
	                }
	            }
	            else
	            {
	                if (this.playlistReader.isCancelled() == false) setStatus(PlaylistStatus.ERROR_LOADING);
	                result = playlist;
	            }
	            return result;
            }
            catch (FileNotFoundException e)
            {
	            errorStatus = PlaylistStatus.NOT_FOUND;
	            result = playlist;
            }
            catch (IOException e)
            {
	            result = playlist;
	            e.printStackTrace();
	            errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks, since the try block returns on every other
            // path.
            setStatus(errorStatus);
        }
        else
        {
            result = playlist;
        }

        return result;
    }

    /**
     * Reads the persisted value, so it reports the last status any instance wrote, even after the
     * service has stopped; if the key is absent it reports UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.FenriDex.Radio249260.PlaylistManager", 0);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
        	status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return "com.FenriDex.Radio249260.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist p)
    {
        sharedPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename skips the store entirely and reports
     * ERROR_SAVING; otherwise a successful write ends in SAVED plus PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist p, String filename)
    {
        if ((p != null) && (filename != null) && (!"".equals(filename)))
        {
        	setStatus(PlaylistStatus.SAVING);
        	// Kept in the field like a load's store; onDestroy leaves it alone while the status is
        	// SAVING.
        	this.playlistReader = new Playlist.PlaylistStore(p);
        	if (this.playlistReader != null)
        	{
            	try
            	{
                    this.playlistReader.write(this, filename);
		            setStatus(PlaylistStatus.SAVED);
		            broadcastPlaylistSaved(filename);
	            }
		        catch (IOException e)
		        {
		            e.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
			        broadcastError(filename, null);
		        }
        	}
        }
        else
        {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference always move
     * together.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so the new status is in storage before the worker moves to its
     * next step.
     */
    private void saveStatus(String statusKey, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.FenriDex.Radio249260.PlaylistManager", 0);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString(statusKey, status.name());
	            sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Receivers read the failure kind from the STATUS extra, so callers must call setStatus before
     * this, as every shown call does.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.FenriDex.Radio249260.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.FenriDex.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
        	broadcast.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both this and isSavingOrExpanding read storage on each call instead of the field, so they
     * work from any ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status != PlaylistStatus.LOADING) && (status != PlaylistStatus.EXPANDING)) { return false;
    	}
        return true;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status != PlaylistStatus.SAVING) && (status != PlaylistStatus.EXPANDING)) { return false;
        }
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, and the service lifecycle runs onCreate before
        // any onHandleIntent call.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running read, or a write outside SAVING, is marked cancelled. While the status is
        // SAVING, the store's state is left unchanged.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistReader != null) && ((this.playlistReader.isReading() || this.playlistReader.isWriting()))) {
            this.playlistReader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        
        if ((this.playlistExpander != null) && (this.playlistExpander.isStarted() || this.playlistExpander.isBuilding())) {
            this.playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            Playlist playlist;
            if ("com.FenriDex.Radio249260.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME");
                // Falls back to one day (86400000 ms) when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename)))
                {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
                }
                else
                {
	                playlist = loadPlaylist(filename, maxAgeMillis);
	                // Any of three cancel signals counts: the flag set by onStartCommand, the
	                // store's own state, or a cancelled expander held by this instance.
	                if (!this.cancelled
	                        && ((this.playlistReader == null) || (!this.playlistReader.isCancelled()))
	                        && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
	                {
	                	if (playlist != null)
		                {
		                    if (playlist != null)
		                    {
		                        Intent broadcast = new Intent();
		                        broadcast.setAction("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                        broadcast.addCategory("android.intent.category.DEFAULT");
		                        sharedPlaylist = playlist;
		                        broadcast.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
		                        broadcast.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                        this.broadcastManager.sendBroadcast(broadcast);
		                    }
	                	}
	                	else
	                	{
	                    	Intent broadcast = new Intent();
	                    	broadcast.setAction("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    	broadcast.addCategory("android.intent.category.DEFAULT");
	                    	// This carries whatever loadPlaylist left: STALE, NOT_FOUND or
	                    	// ERROR_LOADING.
	                    	broadcast.putExtra("com.FenriDex.PlaylistManager.extra.STATUS", this.status.name());
	                    	broadcast.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
	                        this.broadcastManager.sendBroadcast(broadcast);
	                	}
	                }
	                else
	                {
		                // This overwrites any status loadPlaylist left, so a cancelled load always
		                // reports CANCELLED_LOADING.
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
	                }
	            }
                return;
            }
            else if ("com.FenriDex.Radio249260.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND depends on an earlier LOAD or setSharedPlaylist; with nothing shared it
                // reports ERROR_EXPANDING with no playlist id.
                Playlist loadedPlaylist = sharedPlaylist;
                if (loadedPlaylist != null)
                {
                    String loadedPlaylistId = loadedPlaylist.id;
                    int defaultResId = 0;
                    // Every one of the four ids must name a string-array resource, since each is
                    // passed straight to getStringArray.
                    int filesResId = intent.getIntExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID", defaultResId);
                    int titlesResId = intent.getIntExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID", defaultResId);
                    int descriptionsResId = intent.getIntExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", defaultResId);
                    int trackTypesResId = intent.getIntExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", defaultResId);
                    String saveFilename = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME");
                    boolean saveResult = false;
                    // Saving is considered only for a non-empty name. A null name still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        saveResult = intent.getBooleanExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveResult);
                    }
                    Playlist builtPlaylist;
                    if (this.cancelled)
                    {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, loadedPlaylist.id);
		                builtPlaylist = null;
		                return;
	                }
	                else if (loadedPlaylist != null)
	                {
	                    Resources resources = getResources();
	                    if (resources != null)
	                    {
	                        // The rebuilt playlist keeps the loaded playlist's id and name, copies
	                        // its description, server path, title and version, and takes its
	                        // tracks from the four arrays.
	                        this.playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
	                        if (this.playlistExpander != null)
	                        {
	                            String[] files = resources.getStringArray(filesResId);
	                            String[] fileTitles = resources.getStringArray(titlesResId);
	                            String[] fileDescriptions = resources.getStringArray(descriptionsResId);
	                            String[] trackTypes = resources.getStringArray(trackTypesResId);
	                            Playlist.PlaylistBuilder builder = this.playlistExpander;
	                            builder.description = loadedPlaylist.description;
	                            builder.serverUrlPath = loadedPlaylist.serverUrlPath;
	                            builder.title = loadedPlaylist.title;
	                            builder.version = loadedPlaylist.version;
	                            builtPlaylist = builder.addTracks(files, fileTitles, fileDescriptions, trackTypes).build();
	                        }
	                        else
	                        {
		                        builtPlaylist = null;
	                        }
	                    }
	                    else
	                    {
	                    	builtPlaylist = null;
	                    }
	                }
	                else
	                {
	                	builtPlaylist = null;
	                }

		            // Checked again after building so that a build cancelled partway is never
		            // published or saved.
		            if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
		            {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, loadedPlaylistId);
			            return;
		            }
	                playlist = builtPlaylist;

		            if (playlist != null)
                    {
                       // Order here: EXPANDED status, AudioService notified, sharedPlaylist
                       // replaced, broadcast sent, then an optional save that moves the status on
                       // to SAVING and then SAVED or ERROR_SAVING.
                       setStatus(PlaylistStatus.EXPANDED);
                       AudioService.onPlaylistExpanded(playlist);
                       if (playlist != null)
                       {
                           Intent broadcast = new Intent();
                           broadcast.setAction("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                           broadcast.addCategory("android.intent.category.DEFAULT");
                           sharedPlaylist = playlist;
                           broadcast.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                           this.broadcastManager.sendBroadcast(broadcast);
                       }
                       if (saveResult) {
			               savePlaylist(playlist, saveFilename);
			               return;
                       }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
	            return;
            }
        	else if ("com.FenriDex.Radio249260.PlaylistManager.action.SAVE".equals(action)) 
        	{
	            setStatus(PlaylistStatus.SAVING);
	            String filename = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME");
	            // Saves whatever is shared at this moment; savePlaylist sets SAVING again and
	            // reports ERROR_SAVING if nothing is shared.
	            savePlaylist(sharedPlaylist, filename);
	            return;
	        }
	        else if ("com.FenriDex.Radio249260.PlaylistManager.action.CANCEL".equals(action)) 
	        {
		        // cancelling is handled in onStartCommand
	        }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // onStartCommand runs on the main thread, so this branch takes effect while a job is
            // still running on the worker thread.
            if ("com.FenriDex.Radio249260.PlaylistManager.action.CANCEL".equals(action))
            {
	            this.cancelled = true;
	            if (this.playlistReader != null) {
	                this.playlistReader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
	            }
	            if (this.playlistExpander != null) {
	                this.playlistExpander.cancel();
	            }
	            // Stopping the service also leads to onDestroy, which checks the reader and
	            // expander again.
	            stopSelf();
            }
        }
        // The superclass still queues the intent, and onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}

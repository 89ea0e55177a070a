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
 * IntentService that loads, expands and saves the one playlist kept in sharedPlaylist. Intents run
 * one at a time on the worker thread, every status change is written to shared preferences for the
 * static query helpers, and results go out as local broadcasts.
 */
public class Radio249260_PlaylistManager
extends IntentService
{
    /**
     * Last playlist loaded or expanded. EXPAND reads it, SAVE writes it, and receivers of the
     * loaded and expanded broadcasts fetch it through getSharedPlaylist().
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are written by onStartCommand on the main thread and read on the worker thread, hence
     * volatile. cancelled is never reset, so once CANCEL arrives every later intent handled by
     * this instance reports a cancel.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistStore playlistReader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio249260_PlaylistManager()
    {
        super("Radio249260_PlaylistManager");
    }

    /**
     * A max age of 0 accepts a file of any age. An intent without this extra uses the 24 h default
     * in onHandleIntent.
     */
    static Intent createLoadIntent(Context paramContext, String paramString)
    {
        Intent localIntent = new Intent("com.FenriDex.Radio249260.PlaylistManager.action.LOAD", null, paramContext, Radio249260_PlaylistManager.class);
        localIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null when the read is cancelled or fails, the file is stale, missing, or cannot be
     * read. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. On cancel it stays at the
     * caller's LOADING.
     */
    private Playlist loadPlaylist(String paramString, long paramLong)
    {
        Object localObject1 = null;
        this.playlistReader = new Playlist.PlaylistStore();
        Object localObject2;
        if (this.playlistReader != null)
        {
            PlaylistStatus localPlaylistStatus;
            try
            {
                // The age is measured from before the read. With a max age of 86400000 and a file
                // stamped 25 h earlier, the age is 90000000, which gives STALE.
                long l1 = System.currentTimeMillis();
                this.playlistReader.read(this, paramString);
	            if (this.playlistReader.isCancelled() == false && this.playlistReader.hasFailed() == false) {
	                long l2 = l1 - this.playlistReader.savedTimeMillis;
	                // a positive max age rejects files older than it (or dated in the future)
	                if ((paramLong <= 0L) || ((l2 >= 0L) && (l2 <= paramLong)))
	                {
	                    localObject1 = this.playlistReader.toPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
	                    AudioService.onPlaylistLoaded((Playlist)localObject1);
	                    localObject2 = localObject1;
	                }
	                else
	                {
	                    setStatus(PlaylistStatus.STALE);
	                    localObject2 = localObject1;
	                }
	            }
	            else
	            {
	                if (this.playlistReader.isCancelled() == false) setStatus(PlaylistStatus.ERROR_LOADING);
	                localObject2 = localObject1;
	            }
	            return (Playlist)localObject2;
            }
            catch (FileNotFoundException localFileNotFoundException)
            {
	            // FileNotFoundException is a subclass of IOException, so this handler must come
	            // first or a missing file would report ERROR_LOADING.
	            localPlaylistStatus = PlaylistStatus.NOT_FOUND;
	            localObject2 = localObject1;
            }
            catch (IOException localIOException)
            {
	            localObject2 = localObject1;
	            localIOException.printStackTrace();
	            localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(localPlaylistStatus);
        }
        else
        {
            localObject2 = localObject1;
        }

        return (Playlist)localObject2;
    }

    /**
     * UNKNOWN until a status has been saved. The stored name must match a PlaylistStatus constant,
     * so renaming a constant makes valueOf throw for saved values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        // Same preferences file and key as saveStatus. Mode 0 is MODE_PRIVATE.
        SharedPreferences localSharedPreferences = contextWrapper.getSharedPreferences("com.FenriDex.Radio249260.PlaylistManager", 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
        	localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return localPlaylistStatus;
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
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast. On
     * success SAVED is set before PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist p, String paramString)
    {
        if ((p != null) && (paramString != null) && (!"".equals(paramString)))
        {
        	setStatus(PlaylistStatus.SAVING);
        	this.playlistReader = new Playlist.PlaylistStore(p);
        	if (this.playlistReader != null)
        	{
            	try
            	{
                    this.playlistReader.write(this, paramString);
		            setStatus(PlaylistStatus.SAVED);
		            broadcastPlaylistSaved(paramString);
	            }
		        catch (IOException localIOException)
		        {
		            localIOException.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
			        broadcastError(paramString, null);
		        }
        	}
        }
        else
        {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(paramString, null);
        }
    }

    /**
     * commit() writes synchronously, so the static helpers see the new status as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus)
    {
        this.status = paramPlaylistStatus;
        saveStatus("STATUS", paramPlaylistStatus);
    }

    private void broadcastPlaylistSaved(String paramString)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", paramString);
        // broadcastManager is only set in onCreate, so broadcasts must not be sent before it runs.
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
    {
        SharedPreferences localSharedPreferences = getSharedPreferences("com.FenriDex.Radio249260.PlaylistManager", 0);
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString(paramString, paramPlaylistStatus.name());
	            localEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the status before calling
     * this.
     */
    private void broadcastError(String paramString1, String paramString2)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.FenriDex.Radio249260.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.FenriDex.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null) {
        	localIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", paramString1);
        }
        if (paramString2 != null) {
        	localIntent.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus localPlaylistStatus = readStatus(contextWrapper);
        if ((localPlaylistStatus != PlaylistStatus.LOADING) && (localPlaylistStatus != PlaylistStatus.EXPANDING)) { return false;
    	}
        return true;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus localPlaylistStatus = readStatus(contextWrapper);
        if ((localPlaylistStatus != PlaylistStatus.SAVING) && (localPlaylistStatus != PlaylistStatus.EXPANDING)) { return false;
        }
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A reader in the middle of a save is left alone. Only a pending or running load, and a
        // pending or running expansion, are cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistReader != null) && ((this.playlistReader.isReading() || this.playlistReader.isWriting()))) {
            this.playlistReader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        
        if ((this.playlistExpander != null) && (this.playlistExpander.isStarted() || this.playlistExpander.isBuilding())) {
            this.playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent)
    {
        if (paramIntent != null)
        {
            String str1 = paramIntent.getAction();
            Playlist localPlaylist1;
            if ("com.FenriDex.Radio249260.PlaylistManager.action.LOAD".equals(str1))
            {
                setStatus(PlaylistStatus.LOADING);
                String str2 = paramIntent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 h.
                long l = paramIntent.getLongExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((str2 == null) || ("".equals(str2)))
                {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(str2, null);
                }
                else
                {
	                localPlaylist1 = loadPlaylist(str2, l);
	                // Any cancel discards the result, even a successfully read playlist, and
	                // sharedPlaylist is left unchanged.
	                if (!this.cancelled
	                        && ((this.playlistReader == null) || (!this.playlistReader.isCancelled()))
	                        && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
	                {
	                	if (localPlaylist1 != null)
		                {
		                    if (localPlaylist1 != null)
		                    {
		                        Intent localIntent5 = new Intent();
		                        localIntent5.setAction("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                        localIntent5.addCategory("android.intent.category.DEFAULT");
		                        // Set before the broadcast so receivers can read it.
		                        sharedPlaylist = localPlaylist1;
		                        localIntent5.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", str2);
		                        localIntent5.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
		                        this.broadcastManager.sendBroadcast(localIntent5);
		                    }
	                	}
	                	else
	                	{
	                    	Intent localIntent1 = new Intent();
	                    	localIntent1.setAction("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    	localIntent1.addCategory("android.intent.category.DEFAULT");
	                    	// This carries whatever loadPlaylist left: STALE, NOT_FOUND or
	                    	// ERROR_LOADING.
	                    	localIntent1.putExtra("com.FenriDex.PlaylistManager.extra.STATUS", this.status.name());
	                    	localIntent1.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", str2);
	                        this.broadcastManager.sendBroadcast(localIntent1);
	                	}
	                }
	                else
	                {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(str2, null);
	                }
	            }
                return;
            }
            else if ("com.FenriDex.Radio249260.PlaylistManager.action.EXPAND".equals(str1))
            {
                // Rebuilds sharedPlaylist from four string-array resources and copies its id, name
                // and metadata. All four IDs must be supplied, because the default 0 is not a
                // resource ID and getStringArray throws Resources.NotFoundException.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist localPlaylist2 = sharedPlaylist;
                if (localPlaylist2 != null)
                {
                    String str3 = localPlaylist2.id;
                    int intExtra1 = 0;
                    int i = paramIntent.getIntExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID", intExtra1);
                    int j = paramIntent.getIntExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID", intExtra1);
                    int k = paramIntent.getIntExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", intExtra1);
                    int m = paramIntent.getIntExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", intExtra1);
                    String str4 = paramIntent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME");
                    boolean saveResult = false;
                    // An empty filename turns saving off. A missing (null) filename still reads
                    // the flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(str4)) {
                        saveResult = paramIntent.getBooleanExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveResult);
                    }
                    Playlist localPlaylist6;
                    if (this.cancelled)
                    {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, localPlaylist2.id);
		                localPlaylist6 = null;
		                return;
	                }
	                else if (localPlaylist2 != null)
	                {
	                    Resources localResources = getResources();
	                    if (localResources != null)
	                    {
	                        this.playlistExpander = new Playlist.PlaylistBuilder(localPlaylist2.id, localPlaylist2.name);
	                        if (this.playlistExpander != null)
	                        {
	                            String[] arrayOfString1 = localResources.getStringArray(i);
	                            String[] arrayOfString2 = localResources.getStringArray(j);
	                            String[] arrayOfString3 = localResources.getStringArray(k);
	                            String[] arrayOfString4 = localResources.getStringArray(m);
	                            Playlist.PlaylistBuilder localPlaylistExpander = this.playlistExpander;
	                            localPlaylistExpander.description = localPlaylist2.description;
	                            localPlaylistExpander.serverUrlPath = localPlaylist2.serverUrlPath;
	                            localPlaylistExpander.title = localPlaylist2.title;
	                            localPlaylistExpander.version = localPlaylist2.version;
	                            localPlaylist6 = localPlaylistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
	                        }
	                        else
	                        {
		                        localPlaylist6 = null;
	                        }
	                    }
	                    else
	                    {
	                    	localPlaylist6 = null;
	                    }
	                }
	                else
	                {
	                	localPlaylist6 = null;
	                }

		            // A cancel during the build throws away the built playlist.
		            if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
		            {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, str3);
			            return;
		            }
	                localPlaylist1 = localPlaylist6;

		            if (localPlaylist1 != null)
                    {
                       setStatus(PlaylistStatus.EXPANDED);
                       AudioService.onPlaylistExpanded(localPlaylist1);
                       if (localPlaylist1 != null)
                       {
                           Intent localIntent4 = new Intent();
                           localIntent4.setAction("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                           localIntent4.addCategory("android.intent.category.DEFAULT");
                           // Replaced before the broadcast and before saving, so the save writes
                           // the expanded playlist.
                           sharedPlaylist = localPlaylist1;
                           localIntent4.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
                           this.broadcastManager.sendBroadcast(localIntent4);
                       }
                       // Saving comes after the EXPANDED broadcast, so the status goes on to
                       // SAVING and then SAVED or ERROR_SAVING.
                       if (saveResult) {
			               savePlaylist(localPlaylist1, str4);
			               return;
                       }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str3);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
	            return;
            }
        	else if ("com.FenriDex.Radio249260.PlaylistManager.action.SAVE".equals(str1)) 
        	{
	            setStatus(PlaylistStatus.SAVING);
	            String filename = paramIntent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME");
	            // A null sharedPlaylist makes savePlaylist report ERROR_SAVING.
	            savePlaylist(sharedPlaylist, filename);
	            return;
	        }
	        else if ("com.FenriDex.Radio249260.PlaylistManager.action.CANCEL".equals(str1)) 
	        {
		        // cancelling is handled in onStartCommand
	        }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL can reach a load or
     * expansion still in progress. The CANCEL intent itself is still queued, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
    {
        if (paramIntent != null)
        {
            String str = paramIntent.getAction();
            if ("com.FenriDex.Radio249260.PlaylistManager.action.CANCEL".equals(str))
            {
	            this.cancelled = true;
	            if (this.playlistReader != null) {
	                this.playlistReader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
	            }
	            if (this.playlistExpander != null) {
	                this.playlistExpander.cancel();
	            }
	            stopSelf();
            }
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}

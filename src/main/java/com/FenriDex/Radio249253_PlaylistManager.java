/*
 * Runs load, expand and save requests for the shared current playlist one at a time on the
 * IntentService worker thread, and keeps that playlist in a static field. Loading reads a saved
 * store and keeps it only if it is young enough. Expanding builds a larger playlist from the
 * current one plus four string-array resources and may then save it. Saving writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which the static readStatus helpers query, and results go out as local
 * broadcasts.
 */
package com.FenriDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing the current audio {@link Playlist}. It loads,
 * expands and saves the current playlist and reports the outcome through local broadcasts.
 * <p>
 * If the load operation fails or a file doesn't exist, the currentPlaylist is left untouched.
 * 
 * @see Intent#setAction(String)
 */
public class Radio249253_PlaylistManager extends IntentService
{
    /**
     * Store for the read or write in progress; volatile because onStartCommand and onDestroy mark
     * it cancelled from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and never reset in this class, so later load and expand requests
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Shared by every instance and by callers of the static accessors; replaced after a successful
     * load or expand, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    private static final String actionPrefix = "com.FenriDex.Radio249253.PlaylistManager.";
    private static final String extraPrefix = "com.FenriDex.PlaylistManager.extra.";
    private static final String actionLoad = actionPrefix + "action.LOAD";
    private static final String actionSave = actionPrefix + "action.SAVE";
    private static final String actionCancel = actionPrefix + "action.CANCEL";
    private static final String actionExpand = actionPrefix + "action.EXPAND";
    private static final String dataFilename = extraPrefix + "FILENAME";
    private static final String dataFilesResId = extraPrefix + "FILES_RES_ID";
    private static final String dataTitlesResId = extraPrefix + "TITLES_RES_ID";
    private static final String dataDescriptionsResId = extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String dataTrackTypesResId = extraPrefix + "TRACK_TYPES_RES_ID";
    private static final String dataPlaylistId = extraPrefix + "PLAYLIST_ID";
    private static final String dataStatus = extraPrefix + "STATUS";
    private static final String dataSaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";
    private static final String dataExpiresInMillisecs = extraPrefix + "MAX_AGE_MILLISECS";
    private static final String broadcastLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String broadcastSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String broadcastExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String broadcastError = actionPrefix + "broadcast.ERROR";
    private static final String broadcastNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String prefsName = "com.FenriDex.Radio249253.PlaylistManager";
    private static final String prefsStatus = "STATUS";
    /**
     * Mirror of the status last written to preferences; error and not-loaded broadcasts report
     * this field rather than re-reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit intent to load filename; the expiry extra of 0 means the saved copy is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(actionLoad, null, context, Radio249253_PlaylistManager.class);
        intent.putExtra(dataFilename, filename);
        intent.putExtra(dataExpiresInMillisecs, (long)0);
        return intent;
    }
    
    /**
     * Returns the stored playlist only when the read ends without cancel or failure and the copy
     * is young enough, after notifying AudioService; otherwise it returns null and the status
     * tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING left unchanged after a cancel.
     */
    private Playlist loadPlaylist(String filename, long expiresIn)
    {
        loader = new Playlist.PlaylistStore();        
        Playlist playlist = null;
        
        if (loader != null)
        {
            try
            { 
                // Taken before the read, so the age is measured from the start of the read, not
                // its end.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
            
    			// On a cancelled read the status stays LOADING, on a failed one it becomes
    			// ERROR_LOADING; null is returned either way.
    			if(!loader.isCancelled() && !loader.hasFailed()){
    				// For example, with expiresIn 86400000 and a copy saved 3600000 ms before now,
    				// millis is 3600000 and the copy is FRESH; a saved time later than now gives a
    				// negative millis, which is STALE unless expiresIn is non-positive.
    				final long millis = now - loader.savedTimeMillis; 
    				// A non-positive maximum age never expires; otherwise the saved copy must be between 0 and expiresIn old
    				if(expiresIn <= 0 || 
    						(millis >= 0 && millis <= expiresIn)){
    					playlist = loader.toPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
    				}
    				else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			}
    			else if(!loader.isCancelled()){
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
            }
            catch (FileNotFoundException e)
            {
                //This is all right, we just don't have a previous saved version
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                // Reached only for IOExceptions other than FileNotFoundException, which the
                // earlier clause already turned into NOT_FOUND.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }            
        }
        
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context even when no instance
     * is running; a missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        
        // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
        // constant name; setSharedPreference only ever writes name() values.
        if(preferences != null && preferences.contains(prefsStatus))
                result = PlaylistStatus.valueOf(preferences.getString(prefsStatus, PlaylistStatus.UNKNOWN.name()));
        
        return result;
    }
    
    public static String getActionPrefix()
    {
        return actionPrefix;
    }

    static void setCurrentPlaylist(Playlist thePlaylist)
    {
        Radio249253_PlaylistManager.currentPlaylist = thePlaylist;
    }
    
    /**
     * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING and an error broadcast carrying the filename, which may
     * be null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename)){
            
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);       
            
            if (loader != null)
            {
                try
                {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Every status change goes through here, so the field and the preference hold the same value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        setSharedPreference(prefsStatus, newStatus);        
    }

    private void setSharedPreference(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null){
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is persisted
                // before the next step runs.
                editor.commit();
            }
        }

    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(broadcastSaved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(dataFilename, filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Carries the current status name so receivers can tell load, save and expand failures and
     * cancellations apart; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(dataStatus, status.name());
        if(filename != null)
            intent.putExtra(dataFilename, filename);
        if(playlistID != null)
            intent.putExtra(dataPlaylistId, playlistID);
        
        broadcastManager.sendBroadcast(intent);        
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they reflect whichever instance
     * last wrote it.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);        
    }

    /**
     * Runs on the main thread and may run while the worker thread is still inside a read, write or
     * build.
     */
    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the store is not marked cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null && (loader.isReading() || loader.isWriting()))
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        
        if(expander != null && (expander.isStarted() || expander.isBuilding())){            
            expander.cancel();
        }
        
        super.onDestroy();
    }

    public Radio249253_PlaylistManager()
    {
        super(Radio249253_PlaylistManager.class.getSimpleName());   
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Requests arrive here one at a time; an unknown action, including CANCEL, which
        // onStartCommand has already handled, does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (actionLoad.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(dataFilename);
                // An intent without this extra gets 86400000 ms, which is 24 hours;
                // createLoadIntent always sets 0.
                final long expiresIn = intent.getLongExtra(dataExpiresInMillisecs, 86400000);
                if(filename != null && !"".equals(filename)){
                    final Playlist playlist = loadPlaylist(filename, expiresIn);
                    // A cancel during the read, through the flag, the store or a builder left from
                    // an earlier expand, makes the result CANCELLED_LOADING even when a playlist
                    // was read.
                    if(!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())){
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent localIntent = new Intent();
                                localIntent.setAction(broadcastLoaded);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                //Set currentPlaylist here
                                Radio249253_PlaylistManager.currentPlaylist = playlist;
                                // currentPlaylist is replaced before this broadcast goes out, so a
                                // receiver calling getCurrentPlaylist gets the playlist named by
                                // the id extra.
                                localIntent.putExtra(dataFilename, filename);
                                localIntent.putExtra(dataPlaylistId, playlist.id);
                                
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        }        
                        else
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(broadcastNotLoaded);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            localIntent.putExtra(dataStatus, status.name());
                            localIntent.putExtra(dataFilename, filename);
                            
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename skips the read; the error broadcast includes the
                    // filename only when it is not null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (actionExpand.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once into a local, so the whole expansion uses one template even if
                // setCurrentPlaylist replaces it meanwhile.
                final Playlist baseTemplate = currentPlaylist;
                Playlist expandedPlaylist = null;
                
                if(baseTemplate != null){
                    final String baseTemplateId = baseTemplate.id;                    
                    // Each id defaults to 0 when its extra is absent; getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    final int filesResId = intent.getIntExtra(dataFilesResId, 0);
                    final int titlesResId = intent.getIntExtra(dataTitlesResId, 0);
                    final int descriptionsResId = intent.getIntExtra(dataDescriptionsResId, 0);
                    final int trackTypesResId = intent.getIntExtra(dataTrackTypesResId, 0);
                    // save needs the flag and a filename other than the empty string; a missing
                    // extra is null and passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(intent.getStringExtra(dataFilename)) &&
                            intent.getBooleanExtra(dataSaveAfterExpanding, false);
                    final String filename = intent.getStringExtra(dataFilename);
                    
                    // A cancel before the build returns at once and leaves currentPlaylist as it
                    // was.
                    if(cancelled)
                    {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseTemplate.id);
                        return;
                    }
                    else{
                        if(baseTemplate != null)
                        {
                            Resources resources = getResources();
                            
                            if(resources != null)
                            {
                                // The expanded playlist keeps the template's id and name through
                                // the constructor; four more fields are copied below.
                                expander = new Playlist.PlaylistBuilder(baseTemplate.id, baseTemplate.name);
                                
                                if(expander != null){
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    
                                    expander.serverUrlPath = baseTemplate.serverUrlPath;
                                    expander.title = baseTemplate.title;
                                    expander.description = baseTemplate.description;
                                    expander.version = baseTemplate.version;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();                                   
                                }
                                
                            }
                        }
                    }
                    // If the builder was cancelled during the build, the result is dropped and
                    // CANCELLED_EXPANDING is reported, whatever build returned.
                    if(expander == null || !expander.isCancelled())
                    {
                        if(expandedPlaylist != null)
                        {
                            // Order on success: status EXPANDED, then AudioService is notified,
                            // currentPlaylist is replaced and broadcast, and last comes the
                            // optional save, which moves the status to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            
                            if(expandedPlaylist != null)
                            {
                                Intent localIntent = new Intent();
                                localIntent.setAction(broadcastExpanded);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                //Set currentPlaylist here
                                Radio249253_PlaylistManager.currentPlaylist = expandedPlaylist;
                                localIntent.putExtra(dataPlaylistId, expandedPlaylist.id);
                                
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            
                            if(save)
                                savePlaylist(expandedPlaylist, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, baseTemplateId);   
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseTemplateId);
                    }

                }
                else
                {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // has neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);   
                }
            }
            else if (actionSave.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(dataFilename);
                // Saves whatever currentPlaylist holds when this request is handled, not when it
                // was sent.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still running instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if (actionCancel.equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    // loadPlaylist and onHandleIntent test isCancelled on this store after the
                    // read.
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                // onDestroy then runs its own cancel checks on the store and builder.
                stopSelf();
            }
        
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores its action.
        return super.onStartCommand(intent, flags, startId);
    }

}

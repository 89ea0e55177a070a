/*
 * Runs playlist work one request at a time on a background worker. LOAD reads a stored playlist
 * and checks its age. EXPAND rebuilds the loaded playlist with tracks from four string-array
 * resources and can then save it. SAVE writes the loaded playlist to a named file. The playlist
 * being worked on lives in a static field shared across service instances, so a LOAD or a call to
 * setLoadedPlaylist must come before EXPAND or SAVE. Each step records its status in private
 * shared preferences, which the static query methods read back, and reports its outcome through
 * local broadcasts whose actions start with getPrefix().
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

/**
 * This class manages the loading, expanding, and saving of playlists in the
 * background using intent service.
 */
public class Radio249261_PlaylistManager extends IntentService {
    /** Manages broadcasting of events to interested components. */
    private LocalBroadcastManager broadcastManager;
    /** The status of the playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** A flag to indicate if this service will be cancelled. */
    private volatile boolean cancelled;
    /** The store used to load and save the playlist. */
    private volatile Playlist.PlaylistStore loader;
    /** The builder used to expand the playlist. */
    private volatile Playlist.PlaylistBuilder expander;
    /** The currently loaded or expanded playlist. */
    private static Playlist loadedPlaylist;
    
    /**
     * Constructs a playlist manager with a default name of
     * "Radio249261_PlaylistManager".
     */
    public Radio249261_PlaylistManager() {
        super("Radio249261_PlaylistManager");
    }
    
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
     * read keeps LOADING and a failed one sets ERROR_LOADING. A maximum age of zero or less
     * turns the age check off. For example, with 86400000 ms (24 h), a file stamped 25 h ago has
     * an age of 90000000 ms and is reported STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                // The clock is read before the file, so the age is measured from when the read
                // began and a slow read does not add to it.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.read(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long ageMillis = currentTimeMillis - this.loader.savedTimeMillis;
                    // A positive maximum age rejects files that are older or dated in the future
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Tells local receivers which file was written. It is sent only after write returns without an
     * exception.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Uses the same preferences file that getStatus reads. commit writes synchronously, so a
     * status query made right after this sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.FenriDex.Radio249261.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist arrives here when SAVE comes before any LOAD, EXPAND or
        // setLoadedPlaylist. An empty name counts the same as a missing one.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
        // SAVING is set before the write starts, so onDestroy leaves the store alone while it
        // writes.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistStore(playlist);
        if (this.loader == null)
            return;
        try {
            this.loader.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Reached only when write threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * The status extra lets receivers tell, for example, CANCELLED_LOADING from ERROR_LOADING. The
     * file name and playlist id are added only when the caller passes them.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.FenriDex.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Lets other code hand over a playlist so EXPAND and SAVE can run without a LOAD first.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio249261_PlaylistManager.loadedPlaylist = playlist;
    }
    
    /**
     * Every action is built on this prefix, for example
     * "com.FenriDex.Radio249261.PlaylistManager.action.LOAD".
     */
    public static String getPrefix() {
        return "com.FenriDex.Radio249261.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so they all rely on onCreate having run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Only reads, or writes made while the status is not SAVING, are marked cancelled. A save
        // that is underway is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null)
            if (this.loader.isReading() || this.loader.isWriting())
                this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        // A builder that is still building or started is cancelled so it stops with the service.
        if (this.expander != null)
            if (this.expander.isBuilding() || this.expander.isStarted())
                    this.expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the file name is checked, so even a bad request passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME");
                // The 24 h default applies only when the extra is absent. createLoadIntent passes
                // 0, which turns the age check off.
                long longExtra = intent.getLongExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty name skips the read and goes straight to ERROR_LOADING.
                if (stringExtra != null && !"".equals(stringExtra)) {
                    Playlist playlist = loadPlaylist(stringExtra, longExtra);
                    // Cancellation is checked first. A read that finished after cancelling is
                    // reported as CANCELLED_LOADING and is not stored in loadedPlaylist. The flag
                    // set by a CANCEL stays set for the rest of this instance.
                    if (this.cancelled
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(stringExtra, null);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The playlist is stored before the broadcast, so a receiver calling
                        // getLoadedPlaylist sees it.
                        loadedPlaylist = playlist;
                        broadcast.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", stringExtra);
                        broadcast.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    } else {
                        // Covers stale, missing, unreadable and failed reads. The status extra
                        // carries which of these it was.
                        String prefix = getPrefix();
                        Intent broadcast = new Intent();
                        broadcast.setAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.FenriDex.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", stringExtra);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared static playlist left by an earlier LOAD, EXPAND or
                // setLoadedPlaylist.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Each id defaults to 0 when its extra is missing. getStringArray throws
                    // Resources.NotFoundException for an id with no resource, so callers must send
                    // all four ids.
                    int filesResId = intent.getIntExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME");
                    // An empty name turns saving off. A null name does not, because
                    // "".equals(null) is false, so it reaches savePlaylist and ends in
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)
                            && intent.getBooleanExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));

                    Playlist expanded = null;
                    // Set when the early cancel check has already broadcast, so the checks below
                    // do not report the cancellation twice.
                    boolean cancelReported = false;
                    // A CANCEL that arrived before this request skips the resource reads entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        cancelReported = true;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.expander != null) {
                                // The arrays are read as files, titles, descriptions and track
                                // types, and passed to addTracks in that order.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The builder only receives the id and name, so the remaining
                                // metadata is copied over from the source playlist.
                                Playlist.PlaylistBuilder playlistBuilder = this.expander;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.version = playlist.version;
                                playlistBuilder.title = playlist.title;
                                playlistBuilder.serverUrlPath = playlist.serverUrlPath;

                                expanded = playlistBuilder.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // The builder can be cancelled from onStartCommand while build runs, so its
                    // state is checked after the fact.
                    if (!cancelReported && this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the PLAYLIST_EXPANDED broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Replacing the shared playlist means a later SAVE writes the expanded
                            // tracks.
                            loadedPlaylist = expanded;
                            broadcast.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving happens only after a successful expansion. The status then moves
                        // on from EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, fileName);
                    } else if (!cancelReported) {
                        // Reached when the resources were null or build returned nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist to expand, neither a file name nor an id is known, so the
                    // error carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and handles a null playlist or name.
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME"));
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they reach work that is already running
        if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker. That is why these fields are volatile.
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        // super still queues the CANCEL intent. onHandleIntent matches none of its actions against
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }
    
    /**
     * Builds an explicit intent for this service. The zero maximum age loads the file whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context,
                Radio249261_PlaylistManager.class);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when no status was ever saved. valueOf maps back the enum name that
     * saveStatus stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("com.FenriDex.Radio249261.PlaylistManager", Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                : playlistStatus;
    }
    
    /**
     * Reads the persisted status, so it also reflects a service instance that has already stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the status the same way as getStatus. It returns true only for LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("com.FenriDex.Radio249261.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus status = playlistStatus;
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                        playlistStatus.name()));
            }
        }
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true only for SAVING or EXPANDING. An EXPAND that saves afterwards therefore stays
     * true through both steps.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("com.FenriDex.Radio249261.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus status = playlistStatus;
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                        playlistStatus.name()));
            }
        }
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getLoadedPlaylist() {
        // Null until a LOAD succeeds or setLoadedPlaylist is called.
        return loadedPlaylist;
    }
}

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
 * <p>An {@link IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the results through local broadcasts.
 */
public class Shoutcastradio_1600787805_5f84ad087c_PlaylistManager extends IntentService {

    /**
     * The name given to the superclass names the IntentService worker thread; intents are handled
     * on it one at a time, in arrival order.
     */
    public Shoutcastradio_1600787805_5f84ad087c_PlaylistManager() {
        super("Shoutcastradio_1600787805_5f84ad087c_PlaylistManager");
    }

    /**
     * Actions and broadcasts use PREFIX, but extras use the shorter EXTRA_PREFIX; senders and
     * receivers must build keys from these same constants.
     */
    private static final String PREFIX = "com.FenriDex.Shoutcastradio_1600787805_5f84ad087c.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.FenriDex.PlaylistManager.";
    /**
     * Persisted status lives in this preferences file; renaming it makes readStatus() return
     * UNKNOWN until a new status is written.
     */
    private static final String PREFERENCES_NAME = "com.FenriDex.Shoutcastradio_1600787805_5f84ad087c.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    public static final String PLAYLIST_MANAGER_PLAYLIST_LOADED_BROADCAST = PREFIX
            + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED_BROADCAST = PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_SAVED_BROADCAST = PREFIX
            + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST = PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_ERROR_BROADCAST = PREFIX + "broadcast.ERROR";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    static final String PLAYLIST_MANAGER_LOAD = PREFIX
            + "action.LOAD";
    private static final String PLAYLIST_MANAGER_EXPAND = PREFIX
            + "action.EXPAND";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_SAVE = PREFIX
            + "action.SAVE";
    public static final String PLAYLIST_MANAGER_CANCEL = PREFIX
            + "action.CANCEL";

    /**
     * Static, so the playlist outlives each short-lived service instance and is reachable from the
     * static accessors below.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand() writes it on the main thread while onHandleIntent() reads
     * it on the worker thread. Nothing in this class resets it, so later intents on the same
     * instance also see it.
     */
    private volatile boolean cancelled;
    /**
     * the current status of the playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so cancellation from onStartCommand() or onDestroy() can reach a build or
     * load running on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistStore loader;
    /**
     * the broadcast manager for sending the local result broadcasts
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an {@link Intent} to load a playlist.
     *
     * @param context the context to use
     * @param filename        the name of the file to load
     * @return the created intent
     */
    static Intent
    createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(PLAYLIST_MANAGER_LOAD,
                null, context,
                Shoutcastradio_1600787805_5f84ad087c_PlaylistManager.class);
        result.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        // set the maximum age to zero (no maximum)
        result.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0l);
        // The age extra is always present here, so the one-day default in onHandleIntent() never
        // applies to intents built by this method.
        return result;
    }

    /**
     * Load the playlist.
     *
     * @param filename the name of the playlist file to load
     * @param maxAgeMillis the maximum age in milliseconds of the playlist file
     *                    (if 0 then no maximum age limit)
     * @return the loaded playlist, or <code>null</code> if the playlist could not be loaded
     */
    private Playlist
    loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistStore();
        if (null != loader) {
            try {
                // Taken before read(), so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled or failed load leaves the result null. A failure sets ERROR_LOADING; a
                // cancellation leaves the status at whatever the caller set, normally LOADING.
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    long age = now - loader.savedTimeMillis;
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
                    // the limit and the result is STALE. A timestamp in the future gives a
                    // negative age, which is also STALE. Zero or a negative limit skips the check.
                    if (0 < maxAgeMillis && (0 > age || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent() sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (! loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must stay ahead of its superclass IOException, or a
                // missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Read the playlist status from preferences and return it.
     *
     * @param contextWrapper to use for retrieving preferences
     * @return the current status stored in preferences or {@link PlaylistStatus#UNKNOWN}
     */
    static PlaylistStatus
    readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper
                .getSharedPreferences(Shoutcastradio_1600787805_5f84ad087c_PlaylistManager.PREFERENCES_NAME,
                        MODE_PRIVATE);
        if (null != preferences && preferences.contains(PLAYLIST_MANAGER_STATUS)) {
            // The stored value is an enum name; renaming a PlaylistStatus constant makes valueOf()
            // throw IllegalArgumentException for a value saved under the old name.
            result = PlaylistStatus.valueOf(
                    preferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String
    getPrefix()
    {
        return PREFIX;
    }



    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so a cancel takes effect while earlier intents are still queued
        // or running on the worker.
        if (null != intent && PLAYLIST_MANAGER_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                // Marks the current store and builder cancelled so the isCancelled() checks in
                // onHandleIntent() report a cancellation instead of a result.
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass and reaches the empty CANCEL branch
        // of onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A store is not cancelled while the status is SAVING, so a save under way is left to
        // finish.
        if (PlaylistStatus.SAVING != status && null != loader
                && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (null != expander && (expander.isStarted() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Set the stored status and write it to preferences.
     *
     * @param playlistManagerStatus the currently known state of the playlist manager
     */
    private void
    setStatus(PlaylistStatus playlistManagerStatus)
    {
        // store and persist status
        status = playlistManagerStatus;
        // Every status change is persisted, so the static is...() queries see it from other
        // components.
        saveStatus(PLAYLIST_MANAGER_STATUS, playlistManagerStatus);
    }

    /**
     * Broadcast the playlist saved intent.
     *
     * @param filename the filename to include in the intent
     */
    private void broadcastPlaylistSaved(String filename)
    {
        // build and send the broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast an error intent.
     *
     * @param filename the filename to include in the intent (normal for playlist load failures)
     * @param playlistId the playlist ID to include in the intent (normal for playlist expanding
     *                   failures)
     */
    private void broadcastError(String filename, String playlistId)
    {
        // build and send the broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                PLAYLIST_MANAGER_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status as it stands now, so callers set the error status before
        // broadcasting.
        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return the currently loaded playlist
     */
    static Playlist
    getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * @param playlist the playlist to make the current one
     */
    static void
    setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * @param contextWrapper to get the saved playlist manager state
     * @return true if this playlist is being expanded
     */
    static boolean
    isExpanding(ContextWrapper contextWrapper)
    {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * @param contextWrapper to get the saved playlist manager state
     * @return true if this playlist is being loaded or is being expanded
     */
    static boolean
    isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return PlaylistStatus.LOADING == playlistStatus
                || PlaylistStatus.EXPANDING == playlistStatus;
    }

    /**
     * @param contextWrapper to get the saved playlist manager state
     * @return true if this playlist is being saved or is being expanded
     */
    static boolean
    isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == playlistStatus
                || PlaylistStatus.EXPANDING == playlistStatus;
    }

    /**
     * Handle the load, expand and save actions on the worker thread.
     */
    @Override
    protected void
    onHandleIntent(Intent intent)
    {
        if (null != intent) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding()
                // is true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // The default is 60 * 60 * 24 * 1000 = 86,400,000 ms, one day. It is computed in
                // int and fits below 2^31 before widening to long.
                long maxAgeMillis = intent.getLongExtra(
                        PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);

                // A null filename is omitted from the error broadcast; an empty one is included.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // load the named playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the null test, because a cancelled load also returns null. A
                    // builder left cancelled by an earlier expand also marks this load cancelled.
                    if (cancelled || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == playlist) {
                        // broadcast an error message saying the playlist failed
                        // to load
                        Intent broadcastIntent = new Intent();
                        // The status sent is the one loadPlaylist() left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS,
                                status.name());
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME,
                                filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (null != playlist) {
                            // build and send the broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(PLAYLIST_MANAGER_PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // keep the loaded playlist as the current one
                            currentPlaylist = playlist;
                            // include the file name in the broadcast
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                            // include the playlist ID in the broadcast
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            // currentPlaylist is assigned before sending, so receivers calling
                            // getCurrentPlaylist() get this playlist.
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (PLAYLIST_MANAGER_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from an earlier load or setCurrentPlaylist();
                // without one, the error carries neither filename nor ID.
                Playlist playlist = getCurrentPlaylist();
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // All four resource IDs must be supplied. The default 0 is not a valid
                    // resource ID, and getStringArray() throws Resources.NotFoundException, which
                    // is not caught here.
                    int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent
                            .getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename still enables saving;
                    // savePlaylist() then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent
                            .getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel received before this point skips the build, and the expander from
                    // any earlier request stays in place.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            // Assigned to the field before building, so a cancel can reach it
                            // mid-build.
                            expander = new Playlist.PlaylistBuilder(
                                    playlist.id, playlist.name);
                            if (null != expander) {
                                // load the track info
                                files = resources
                                        .getStringArray(filesResId);
                                titles = resources
                                        .getStringArray(titlesResId);
                                descriptions = resources
                                        .getStringArray(descriptionsResId);
                                trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // Metadata is copied from the loaded playlist; only the tracks
                                // come from the resource arrays.
                                expander.description = playlist.description;
                                expander.source = playlist.source;
                                expander.title = playlist.title;
                                expander.version = playlist.version;
                                // build the playlist
                                expandedPlaylist = expander.addTracks(
                                        files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation wins even when a built playlist exists.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            // build and send the broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // keep the expanded playlist as the current one
                            currentPlaylist = expandedPlaylist;
                            // include the playlist ID in the broadcast
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, on the same thread, and moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (PLAYLIST_MANAGER_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load, expand or setCurrentPlaylist() left current.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent
                        .getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (PLAYLIST_MANAGER_CANCEL.equals(action)) {
                //
                // cancelling is handled in onStartCommand()
                //
            }
        }
    }

    /**
     * Save the given playlist to a file. This is a thin wrapper for
     * {@link Playlist.PlaylistStore}.
     *
     * @param playlist to save
     * @param filename to save to
     */
    private void
    savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING without touching the
        // file.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // wrap the playlist in a store for saving
            loader = new Playlist.PlaylistStore(playlist);
            if (null == loader) {
                // nothing to save with
            } else {
                try {
                    // attempt to save the playlist
                    loader.write(this, filename);
                    // record the fact that we saved the playlist
                    setStatus(PlaylistStatus.SAVED);
                    // Only reached when save() returned without an IOException.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // we couldn't save the playlist - broadcast an error
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Store the given key/value pair in the shared preferences.
     *
     * @param key   the preference key
     * @param value the value to store
     */
    private void
    saveStatus(String key, PlaylistStatus value)
    {
        // save a reference to the shared prefs
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if (null != preferences) {
            // start editing the shared prefs
            SharedPreferences.Editor editor = preferences
                    .edit();
            if (null != editor) {
                // store the key/value pair
                editor.putString(key, value.name());
                // save the prefs
                editor.commit();
            }
        }
    }
}

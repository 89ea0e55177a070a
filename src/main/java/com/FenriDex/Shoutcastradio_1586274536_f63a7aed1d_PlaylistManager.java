/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static isLoading/isSaving/isExpanding
 * queries can read it without a service instance. A loaded or expanded playlist is kept in the
 * static currentPlaylist; expand builds on that playlist and save writes it, so a load normally
 * comes first. A cancel request is acted on in onStartCommand on the main thread, which flags the
 * running store and builder instead of waiting in the queue behind them.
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

public class Shoutcastradio_1586274536_f63a7aed1d_PlaylistManager extends IntentService {
    private static final String STATUS_KEY = "STATUS";
    private static final String PREFS_NAME = "com.FenriDex.Shoutcastradio_1586274536_f63a7aed1d.PlaylistManager";
    private static final String ACTION_LOAD = "com.FenriDex.Shoutcastradio_1586274536_f63a7aed1d.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.FenriDex.Shoutcastradio_1586274536_f63a7aed1d.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.FenriDex.Shoutcastradio_1586274536_f63a7aed1d.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.FenriDex.Shoutcastradio_1586274536_f63a7aed1d.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.FenriDex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.FenriDex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.FenriDex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.FenriDex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.FenriDex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.FenriDex.Shoutcastradio_1586274536_f63a7aed1d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.FenriDex.Shoutcastradio_1586274536_f63a7aed1d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.FenriDex.Shoutcastradio_1586274536_f63a7aed1d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.FenriDex.Shoutcastradio_1586274536_f63a7aed1d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.FenriDex.Shoutcastradio_1586274536_f63a7aed1d.PlaylistManager.broadcast.ERROR";
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000; // one day in milliseconds
    /**
     * Static, so it outlives each service instance; it is replaced only by a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Store, builder and cancelled are written from onStartCommand and onDestroy on the main
     * thread and read on the worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Shoutcastradio_1586274536_f63a7aed1d_PlaylistManager() {
        super("Shoutcastradio_1586274536_f63a7aed1d_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service, so onHandleIntent takes the ACTION_LOAD
     * branch.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent pmIntent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1586274536_f63a7aed1d_PlaylistManager.class);
        pmIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        pmIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return pmIntent;
    }

    /**
     * Returns null when the store stopped, the file is stale, missing or unreadable. The status is
     * set for each of these cases except a cancelled store, which leaves the caller's LOADING in
     * place.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        store = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (store != null) {
            PlaylistStatus loadStatus;
            try {
                // Time is taken before the read, so time spent reading does not add to the file's
                // age.
                long timeNow = System.currentTimeMillis();
                store.read(this, fileName);
                if (store.isCancelled() || store.hasFailed()) {
                    // cancelled or failed, nothing to return
                    if (!store.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example with the one-day default: saved at 1,000 and read at 86,402,000
                    // gives an age of 86,401,000 > 86,400,000, so STALE. A negative age, meaning
                    // the save time is later than now, also counts as stale.
                    long fileAge = timeNow - store.savedTimeMillis;
                    if (maxAgeMillis > 0L &&
                            (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent broadcasts it
                        // and makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // Return on the normal path. Only the two exceptions fall through to the status
                // write below.
                return playlist;
            } catch (FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any instance. It is
     * UNKNOWN when nothing has been stored; a stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the ACTION_* and BROADCAST_* names. The EXTRA_* names use the shorter
     * "com.FenriDex.PlaylistManager." prefix.
     */
    public static String getActionPrefix() {
        return "com.FenriDex.Shoutcastradio_1586274536_f63a7aed1d.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, is reported as ERROR_SAVING without touching
     * storage. Otherwise the status moves SAVING to SAVED, or to ERROR_SAVING on IOException, and
     * one matching broadcast goes out.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        Playlist contents = playlist;
        if (contents == null ||
                (playlistFileName == null || "".equals(playlistFileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(contents);
            if (store != null) {
                try {
                    store.write(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playlistFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
    }

    /**
     * Order matters: the field is set first, so a broadcast sent right after carries the new name.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS_KEY, newStatus);
    }

    private void broadcastSaved(String playlistFileName) {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(playlistSaved);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the new status is on disk before the worker
                // thread continues.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String playlistFileName, String playlistId) {
        Intent playlistError = new Intent();
        playlistError.setAction(BROADCAST_ERROR);
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failure kinds apart only by this status name, so setStatus must run
        // before each broadcastError call.
        playlistError.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            playlistError.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistError);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus effectiveStatus = getStatus(ctx);
        // EXPANDING counts as loading and, in isSaving, as saving too, because an expand may end
        // in a save.
        return (effectiveStatus == PlaylistStatus.LOADING ||
                effectiveStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus effectiveStatus = getStatus(ctx);
        return (effectiveStatus == PlaylistStatus.SAVING ||
                effectiveStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast helper uses it; broadcasts sent before onCreate would
        // fail.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is reading is cancelled when the service is torn down, but not while the
        // status is SAVING, so an ongoing write can finish.
        if (status != PlaylistStatus.SAVING &&
                store != null &&
                (store.isReading() ||
                store.isWriting())) {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (builder != null &&
                (builder.isStarted() ||
                builder.isBuilding())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day are refused; createLoadIntent passes
                // 0, which skips the age check.
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                if (fileName != null &&
                        !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeInMilliseconds);
                    // Cancellation from onStartCommand wins over any result, so a playlist read
                    // before the cancel is dropped and not made current.
                    if (cancelled ||
                            (store != null &&
                            store.isCancelled()) ||
                            (builder != null &&
                            builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(fileName, loadedPlaylist);
                        } else {
                            // The status carried here is STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty file name is reported as an error without any read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the shared current playlist; with none loaded it goes
                // straight to ERROR_EXPANDING below.
                Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String originalPlaylistId = null;
                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;
                    boolean savePlaylist = false;
                    // Each resource id defaults to 0 when the extra is missing, and getStringArray
                    // then throws Resources.NotFoundException.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so saving can be requested with no name;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(playlistFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, savePlaylist)) {
                        savePlaylist = true;
                    }
                    // Checked once before building; a cancel that arrives during build is picked
                    // up through builder.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                                builder = new Playlist.PlaylistBuilder(
                                        originalPlaylist.id,
                                        originalPlaylist.name);
                                if (builder != null) {
                                    String[] filesArray = res.getStringArray(filesResId);
                                    String[] titlesArray = res.getStringArray(titlesResId);
                                    String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                    // These fields are carried over from the original playlist;
                                    // only the track lists come from the four resource arrays.
                                    builder.title = originalPlaylist.title;
                                    builder.description = originalPlaylist.description;
                                    builder.serverUrlPath = originalPlaylist.serverUrlPath;
                                    builder.version = originalPlaylist.version;
                                    expandedPlaylist = builder.addTracks(
                                            filesArray,
                                            titlesArray,
                                            descriptionsArray,
                                            trackTypesArray
                                          ).build();
                                }
                            }
                        }
                    }
                    if (builder != null &&
                            builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the expanded playlist, before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // This also replaces currentPlaylist, so receivers calling
                            // getCurrentPlaylist see the expanded playlist.
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (savePlaylist) {
                                // The save uses the expanded playlist directly and sends its own
                                // SAVED or error broadcast after the EXPANDED one.
                                savePlaylist(expandedPlaylist, playlistFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before reading currentPlaylist; savePlaylist then sets SAVING
                // again or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // this is handled in onStartCommand()
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent playlistExpanded = new Intent();
            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending, so receivers already see the new
            // one.
            currentPlaylist = playlist;
            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistExpanded);
        }
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent playlistLoaded = new Intent();
            playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // This is where a loaded playlist becomes current; a stale, missing or failed load
            // leaves the previous one in place.
            currentPlaylist = playlist;
            playlistLoaded.putExtra(EXTRA_FILENAME, fileName);
            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistLoaded);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

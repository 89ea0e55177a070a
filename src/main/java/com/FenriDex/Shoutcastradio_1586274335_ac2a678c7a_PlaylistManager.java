/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, in response to LOAD, EXPAND and SAVE actions, and reports each outcome by
 * local broadcast. The playlist in use lives in a static field, so a LOAD or setCurrentPlaylist
 * must come before EXPAND or SAVE has anything to act on. Every status change goes both to a field
 * and to SharedPreferences, where the static helpers read it from other components. CANCEL is
 * acted on in onStartCommand before it is queued, by flagging the service and cancelling the
 * active store and builder.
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

public class Shoutcastradio_1586274335_ac2a678c7a_PlaylistManager
    extends IntentService
{
    /**
     * Shared by all instances of the service; set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy read or change them apart from the
     * worker thread that runs onHandleIntent.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore store;
    /**
     * Holds the last value given to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status;

    public Shoutcastradio_1586274335_ac2a678c7a_PlaylistManager() {
        super("Shoutcastradio_1586274335_ac2a678c7a_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.FenriDex.Shoutcastradio_1586274335_ac2a678c7a.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1586274335_ac2a678c7a_PlaylistManager.class);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. A cancelled store sets
     * no status, so LOADING stays in place; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        store = new Playlist.PlaylistStore();
        Playlist.PlaylistStore newStore = store;
        Playlist playlist = null;
        if (newStore != null) {
            PlaylistStatus failure;
            try {
                long now = System.currentTimeMillis();
                store.read(this, fileName);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // now is taken before the read, so time spent reading does not count toward
                    // the age. Example: now 1,000,000 and saved at 900,000 give age 100,000, fresh
                    // under an 86,400,000 limit; a saved time of 1,200,000 gives -200,000 and is
                    // STALE.
                    long age = now - store.savedTimeMillis;
                    // Older than the allowed age, or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // On success the status becomes FRESH and AudioService receives the playlist
                    // before the caller decides whether to broadcast it.
                    playlist = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!store.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus, giving UNKNOWN when none has been saved yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.FenriDex.Shoutcastradio_1586274335_ac2a678c7a.PlaylistManager", 0);
        PlaylistStatus playliststatus = fallback;
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                // valueOf throws IllegalArgumentException if the stored string names no
                // PlaylistStatus constant.
                playliststatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playliststatus;
    }

    public static String getActionPrefix() {
        return "com.FenriDex.Shoutcastradio_1586274335_ac2a678c7a.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null)
            {
                return;
            }
            try
            {
                // SAVED and the saved broadcast follow only a write that returns normally; an
                // IOException falls to the error path below.
                store.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached for bad input or a failed write; the error broadcast carries ERROR_SAVING and
        // the file name when it is not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeping the field and the preferences copy in step lets broadcasts and the static helpers
     * report the same status.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        putStatus("STATUS", playliststatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.FenriDex.Shoutcastradio_1586274335_ac2a678c7a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus playliststatus) {
        SharedPreferences sharedpreferences = getSharedPreferences("com.FenriDex.Shoutcastradio_1586274335_ac2a678c7a.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString(key, playliststatus.name());
                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.FenriDex.Shoutcastradio_1586274335_ac2a678c7a.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Each caller sets the failure status first, so this extra names the reason for the error.
        intent.putExtra("com.FenriDex.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
     * are both true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playliststatus = readStatus(context);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playliststatus = readStatus(context);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast in this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A reading or writing store is marked cancelled only when no save is under way, so an
        // active save is not cut off here; a building or started builder is always cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isReading() || store.isWriting()))
        {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (builder != null && (builder.isBuilding() || builder.isStarted()))
        {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.FenriDex.Shoutcastradio_1586274335_ac2a678c7a.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86,400,000 ms, one day.
            long maxAgeMillis = intent.getLongExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName != null && !"".equals(fileName)) {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins over the load result: a CANCEL during store.read makes
                // loadPlaylist return null with LOADING still set, and this sends
                // CANCELLED_LOADING instead of NOT_LOADED.
                if (!cancelled && (store == null || !store.isCancelled()) && (builder == null || !builder.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.FenriDex.Shoutcastradio_1586274335_ac2a678c7a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory("android.intent.category.DEFAULT");
                            // Storing the playlist here makes it the source for later EXPAND and
                            // SAVE intents.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", fileName);
                            loaded.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loaded);
                        }
                        return;
                    }
                    // A non-cancelled load that yields no playlist sends NOT_LOADED rather than
                    // ERROR. The STATUS extra carries STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction("com.FenriDex.Shoutcastradio_1586274335_ac2a678c7a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory("android.intent.category.DEFAULT");
                    notLoaded.putExtra("com.FenriDex.PlaylistManager.extra.STATUS", status.name());
                    notLoaded.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(notLoaded);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // A missing or empty file name fails without touching storage.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fileName, null);
            return;
        }
        if ("com.FenriDex.Shoutcastradio_1586274335_ac2a678c7a.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // With no current playlist, EXPAND ends with ERROR_EXPANDING and an error broadcast
            // that has no playlist id.
            Playlist source = currentPlaylist;
            if (source != null) {
                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                // A missing resource id extra reads as 0; getStringArray throws
                // Resources.NotFoundException for an id it cannot find.
                int filesResId = intent.getIntExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME");
                // A missing file name passes, since "".equals(null) is false; savePlaylist then
                // reports ERROR_SAVING for it.
                if (!"".equals(fileName)
                        && intent.getBooleanExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist playlist;
                // Only onStartCommand sets cancelled and nothing here clears it, so after a CANCEL
                // every later EXPAND on this instance stops here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    playlist = null;
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        builder = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder expanding = builder;
                            expanding.description = source.description;
                            expanding.serverUrlPath = source.serverUrlPath;
                            expanding.title = source.title;
                            expanding.version = source.version;
                            // The new playlist keeps the source's id, name, description, server
                            // path, title and version, with tracks added from the four resource
                            // arrays.
                            playlist = expanding.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // Checked after build because a CANCEL can call builder.cancel() while tracks are
                // being added; a cancelled expansion is neither broadcast nor saved.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener receives the expanded playlist, which also goes to
                    // currentPlaylist and the broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expanded = new Intent();
                        expanded.setAction("com.FenriDex.Shoutcastradio_1586274335_ac2a678c7a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        expanded.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(expanded);
                    }
                    // Saving moves the status from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if ("com.FenriDex.Shoutcastradio_1586274335_ac2a678c7a.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again for valid input, or ERROR_SAVING at once when
            // currentPlaylist is null.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME"));
            return;
        }
        if ("com.FenriDex.Shoutcastradio_1586274335_ac2a678c7a.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here rather than in the queue, so it takes effect while an earlier
        // intent is still running on the worker thread.
        if (intent != null && "com.FenriDex.Shoutcastradio_1586274335_ac2a678c7a.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (store != null)
            {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (builder != null)
            {
                builder.cancel();
            }
            // stopSelf ends the service so onDestroy runs; the CANCEL intent is still passed on
            // below and does nothing in onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

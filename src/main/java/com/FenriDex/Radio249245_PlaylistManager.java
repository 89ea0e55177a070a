/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Every step goes through setStatus. It keeps the
 * status both in a volatile field and in private shared preferences under "STATUS", so readStatus
 * and the static isExpanding-style checks can query progress from any component. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save then read as
 * their input. A cancel request is caught in onStartCommand on the main thread and flags the
 * volatile storage and builder that the worker is using.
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
 * <p/>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio249245_PlaylistManager extends IntentService {
    /**
     * All action and broadcast names start with this prefix, and getActionPrefix exposes it to
     * other classes for matching them.
     */
    private static final String ACTION_PREFIX = "com.FenriDex.Radio249245.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.FenriDex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.FenriDex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.FenriDex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent with the filename and playlist id after a successful load; the not-loaded broadcast
     * carries the status explaining the failure instead of an id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_STATUS = "com.FenriDex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.FenriDex.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";


    /**
     * These are written on the worker thread and read from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore storage;
    private volatile Playlist.PlaylistBuilder builder;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; load and expand replace it, and expand and
     * save take their input from it.
     */
    private static Playlist currentPlaylist;

    public Radio249245_PlaylistManager() {
        super("Radio249245_PlaylistManager");

        this.status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an intent to start this service to perform {@link #ACTION_LOAD} with the given parameters.
     */

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio249245_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero means loadPlaylist never marks the file STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return Radio249245_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio249245_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the value persisted by setStatus and returns UNKNOWN when the preference file has no
     * STATUS key, for example before any request has run.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                "com.FenriDex.Radio249245.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                String statusStr = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    /**
     * handle early destruction of the service
     */
    @Override
    public void onDestroy() {
        // A save in progress is left alone; any other active read or write is marked CANCELLED
        // through the store's state field.
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isReading() || storage.isWriting()) {
                storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        if (builder != null) {
            if (builder.isStarted() || builder.isBuilding()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    //===========================
    // common
    //===========================
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // The playlist is returned only when the read is neither cancelled nor failed and passes
        // the age check; every other path returns null and leaves the reason in status.
        Playlist playlist = null;

        storage = new Playlist.PlaylistStore();

        if (storage != null) {
            try {
                // The clock is read before the file, so the age is measured from when this request
                // started reading.
                long now = System.currentTimeMillis();

                storage.read(this, filename);

                // A cancelled or failed open leaves the playlist null; a cancelled one leaves the
                // status at LOADING and a failed one sets ERROR_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.savedTimeMillis;

                    // Example: a max age of 86400000 and a file saved 25 hours ago gives an age of
                    // 90000000, so the status becomes STALE and null is returned. A saved time in
                    // the future (age < 0) is also stale, and a max age of 0 skips the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {

                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!storage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException, so it must be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException on write all end in
     * ERROR_SAVING plus an error broadcast carrying that status; only a completed write gives
     * SAVED and the saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistStore(playlist);

            if (storage == null) {
                return;
            } else {
                try {
                    storage.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();

                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Every status change passes through here, so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences("com.FenriDex.Radio249245.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously, so the new status is stored before the worker
                // continues, and a readStatus call made after that sees it.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The error broadcast always carries the current status name, which tells receivers which
     * operation failed and how; filename and playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once per service instance; every broadcast the worker sends goes through it, so
        // the broadcasts stay within the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService hands intents to this method one at a time on its worker thread, so a
        // queued expand or save starts only after the previous request returns.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets a one-day limit of 86400000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancel flagged by
                    // onStartCommand during the read reports CANCELLED_LOADING even if a playlist
                    // came back.
                    if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bIntent = new Intent();

                            bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;

                            bIntent.putExtra(EXTRA_FILENAME, filename);
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(bIntent);
                        }

                        return;
                    } else {
                        Intent bIntent = new Intent();

                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        bIntent.putExtra(EXTRA_STATUS, status.name());

                        bIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(bIntent);

                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever a previous load or expand left in
                // currentPlaylist; with none, it fails at once with ERROR_EXPANDING.
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                final String playlistId = oldPlaylist.id;

                // The four resource ids name string arrays of per-track data; a missing extra
                // reads as 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both the flag and a filename other than the empty
                // string.
                final boolean contextAvailable = !"".equals(filename);
                final boolean saveAfterExpanding = contextAvailable &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                if (cancelled) {
                    // the cancelled status is reported once and the expansion ends here
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the old id and name, copies description, server
                        // path, title and version, and gets the tracks built from the four arrays.
                        builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            builder.description = oldPlaylist.description;
                            builder.serverUrlPath = oldPlaylist.serverUrlPath;
                            builder.title = oldPlaylist.title;
                            builder.version = oldPlaylist.version;

                            newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel from onStartCommand during the build is checked first, so a cancelled
                // build never reaches AudioService or currentPlaylist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the new playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent bIntent = new Intent();

                        bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The replacement happens after AudioService has the new playlist and
                        // before the expanded broadcast is sent.
                        currentPlaylist = newPlaylist;

                        bIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(bIntent);
                    }

                    if (saveAfterExpanding) {
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so after a save the final status is no longer EXPANDED.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Also set here because savePlaylist skips SAVING when its argument check fails;
                // the status then still goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // request the worker is busy with instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (storage != null) {
                storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }

            if (builder != null) {
                builder.cancel();
            }

            // Stopping the service leads to onDestroy, which again cancels a store that is not
            // saving and any active builder.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

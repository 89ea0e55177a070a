/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to the UI through local broadcasts. Each task records its progress in
 * the volatile status field and in private shared preferences, so static helpers such as
 * readStatus can query it from outside the service. A cancel request is acted on in onStartCommand
 * on the main thread: it flags the running PlaylistStore or PlaylistBuilder, and the worker checks
 * those flags once the task returns. The loaded or expanded playlist is kept in a static field,
 * and later expand and save requests read it from there.
 */
package com.FenriDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.FenriDex.Playlist.PlaylistBuilder;
import com.FenriDex.Playlist.PlaylistStore;
import com.FenriDex.Playlist.PlaylistStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio249263_PlaylistManager extends IntentService {

    // Actions this IntentService can perform.
    private static final String ACTION_PLAYLIST_LOAD =
            "com.FenriDex.Radio249263.PlaylistManager.action.LOAD";
    /**
     * Acted on only in onStartCommand; once it is queued, onHandleIntent treats it as a no-op.
     */
    private static final String ACTION_CANCEL_LOAD_EXPAND =
            "com.FenriDex.Radio249263.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_EXPAND =
            "com.FenriDex.Radio249263.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE =
            "com.FenriDex.Radio249263.PlaylistManager.action.SAVE";

    // The Intent actions to use in broadcast Intents to notify the UI
    // of the outcome of a task.
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.FenriDex.Radio249263.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a file was read but gave no playlist; the status extra then says why.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.FenriDex.Radio249263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.FenriDex.Radio249263.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.FenriDex.Radio249263.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for cancelled tasks as well as failed ones; the status extra tells them apart.
     */
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.FenriDex.Radio249263.PlaylistManager.broadcast.ERROR";

    // Extras carried by the request and broadcast Intents.
    private static final String EXTRA_FILENAME =
            "com.FenriDex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RESOURCE_ID =
            "com.FenriDex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID =
            "com.FenriDex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            "com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            "com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS =
            "com.FenriDex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.FenriDex.PlaylistManager.extra.PLAYLIST_ID";

    private static final String SHARED_PREFS_FILENAME =
            "com.FenriDex.Radio249263.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * 24 * 3600 * 1000 = 86,400,000, which fits in an int before the widening to long.
     */
    private static final long ONE_DAY_IN_MILLISECONDS = 24 * 3600 * 1000;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set once by a cancel request and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent reader or writer so onStartCommand and onDestroy can cancel it while
     * the worker thread is using it.
     */
    private volatile PlaylistStore loader;
    private volatile PlaylistBuilder expander;

    private LocalBroadcastManager broadcaster;

    public Radio249263_PlaylistManager() {
        super("Radio249263_PlaylistManager");
    }

    /**
     * Creates an Intent that starts this service to load the playlist stored in the
     * given file. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // Naming the service class makes the Intent explicit, so only this service receives it.
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context,
                Radio249263_PlaylistManager.class );
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the last status written by setStatus, or UNKNOWN if none was ever stored. A stored
     * string that is not a PlaylistStatus constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {

        SharedPreferences sharedPreferences = wrapper
                .getSharedPreferences(
                        SHARED_PREFS_FILENAME, MODE_PRIVATE);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
            String statusString = sharedPreferences.getString(
                    PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }

        return playlistStatus;
    }

    static boolean isExpanding(
            ContextWrapper context) {
        return Radio249263_PlaylistManager.readStatus(context)
                == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(
            ContextWrapper context) {
        PlaylistStatus status = Radio249263_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(
            ContextWrapper context) {
        PlaylistStatus status = Radio249263_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Everything before "action.", e.g. "com.FenriDex.Radio249263.PlaylistManager.".
     */
    public static String getActionPrefix() {
        return ACTION_PLAYLIST_LOAD.substring(0,
                ACTION_PLAYLIST_LOAD.indexOf("action."));
    }

    /**
     * Static, so the playlist outlives each service instance; load and expand replace it, and
     * expand and save read from it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here, so a playlist that is being written still gets
        // its write completed; reads, and writes under any other status, are flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isReading() || loader.isWriting())) {
            this.loader.state = StoreState.CANCELLED;
        }
        if (this.expander != null &&
                (this.expander.isBuilding() || this.expander.isStarted())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // Status is persisted before any work starts, so isLoadingOrExpanding reports true
                // for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always supplies
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, because a cancelled read leaves
                    // playlist null and would otherwise be reported as not loaded.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the static field once into a local, so the build works on one playlist
                // even if setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Radio249263_PlaylistManager.currentPlaylist;
                String currentPlaylistId = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    // Each of the four ids must name a string-array resource, because all four are
                    // passed to getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename keeps the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename)
                            ? false : intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistBuilder
                                    (currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                // Copying these keeps the expanded playlist's details the
                                // same as the playlist it came from.
                                expander.title = currentPlaylist.title;
                                expander.description = currentPlaylist.description;
                                expander.serverUrlPath = currentPlaylist.serverUrlPath;
                                expander.version =
                                        currentPlaylist.version;
                                // The builder's cancel flag is checked after build returns, so a
                                // cancel during the build takes precedence over its result.
                                playlist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told before the UI broadcast, and the static
                        // playlist is replaced before saving, because savePlaylist writes whatever
                        // it is passed.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio249263_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING, so EXPANDED does not stay the stored status.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current static playlist; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Radio249263_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_LOAD_EXPAND.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Reads the file and returns the playlist only if it is fresh; otherwise it returns null and
     * sets status to STALE, NOT_FOUND or ERROR_LOADING. A cancelled read leaves status at LOADING
     * for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {

        Playlist playlist = null;
        loader = new PlaylistStore();

        if (loader != null) {
            try {
                // Taking the time before the read keeps the read's own duration out of the
                // measured age.
                long currentTime = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The read was neither cancelled nor failed.
                    // Was it stale?
                    long timeStamp = loader.savedTimeMillis;
                    long timeElapsed = currentTime - timeStamp;
                    // For example, with maxAge 86,400,000 and a file saved 172,800,000 ms ago, the
                    // elapsed time exceeds the limit and the result is STALE. A timestamp later
                    // than now gives a negative elapsed time, which is also STALE unless maxAge is
                    // 0 or less.
                    if (maxAgeInMilliseconds <= 0L ||
                            (timeElapsed >= 0L && timeElapsed <= maxAgeInMilliseconds)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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
     * On success it sets SAVED and broadcasts the filename. A null playlist, a null or empty
     * filename, or an IOException all end with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the writer in the shared loader field lets a cancel request and onDestroy
            // find it.
            loader = new PlaylistStore(playlist);

            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra comes from the field at the moment of the call, so callers set the status
     * first; extras that are null are left out.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The field serves code on this service's threads, and the preference serves readStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(PREFS_STATUS, playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                SHARED_PREFS_FILENAME, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
        // worker, so this is the only place a running task can be interrupted.
        if (intent != null && ACTION_CANCEL_LOAD_EXPAND.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = StoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel Intent is still passed on and queued, which is why onHandleIntent must accept
        // it.
        return super.onStartCommand(intent,flags,startId);
    }
}

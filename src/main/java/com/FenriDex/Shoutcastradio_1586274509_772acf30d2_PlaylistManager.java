/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. It also writes a status name to private
 * shared preferences, which readStatus and the is* helpers read back. A load reads a stored
 * playlist through a PlaylistStore and accepts it only if it is young enough; the result is kept
 * in the static loadedPlaylist. An expand rebuilds that kept playlist with tracks from four
 * string-array resources and can then save it, and a save writes the kept playlist to a file. A
 * cancel intent is acted on in onStartCommand on the main thread while a request may be running,
 * so the fields it touches are volatile and the worker sees the change.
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

public class Shoutcastradio_1586274509_772acf30d2_PlaylistManager extends IntentService {
  /**
   * Cancel is acted on only in onStartCommand; onHandleIntent has no branch for it, so the cancel
   * intent does nothing more when its turn in the queue comes.
   */
  private static final String ACTION_CANCEL = "com.FenriDex.Shoutcastradio_1586274509_772acf30d2.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.FenriDex.Shoutcastradio_1586274509_772acf30d2.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD = "com.FenriDex.Shoutcastradio_1586274509_772acf30d2.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.FenriDex.Shoutcastradio_1586274509_772acf30d2.PlaylistManager.action.SAVE";
  /**
   * Every broadcast is sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only receivers
   * registered with it in this process get them.
   */
  private static final String BROADCAST_ERROR = "com.FenriDex.Shoutcastradio_1586274509_772acf30d2.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.FenriDex.Shoutcastradio_1586274509_772acf30d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.FenriDex.Shoutcastradio_1586274509_772acf30d2.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.FenriDex.Shoutcastradio_1586274509_772acf30d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.FenriDex.Shoutcastradio_1586274509_772acf30d2.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Resource-id extras are read in the expand branch with a default of 0.
   */
  private static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID = "com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = "com.FenriDex.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_ARRAY_RES_ID = "com.FenriDex.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.FenriDex.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.FenriDex.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_ARRAY_RES_ID = "com.FenriDex.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID = "com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Used nowhere in this class except being returned by getKeyPrefix.
   */
  private static final String KEY_PREFIX = "com.FenriDex.Shoutcastradio_1586274509_772acf30d2.PlaylistManager.";
  private static final String KEY_STATUS = "STATUS";
  /**
   * Shared preferences file name used by both putStatus and readStatus, so the writer and the
   * readers must use the same name.
   */
  private static final String NAME = "com.FenriDex.Shoutcastradio_1586274509_772acf30d2.PlaylistManager";
  /**
   * Static, so the playlist outlives a single service instance in the same process; a successful
   * load or expand sets it, and expand and save read it.
   */
  private static Playlist loadedPlaylist;
  /**
   * Set on the main thread by a cancel intent and read by the worker after a load or before
   * building an expansion.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  private volatile Playlist.PlaylistStore playlistStore;
  /**
   * Mirrors the last value given to setStatus; error and not-loaded broadcasts copy its name into
   * EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Shoutcastradio_1586274509_772acf30d2_PlaylistManager() {
    // The string names the worker thread that runs onHandleIntent.
    super("Shoutcastradio_1586274509_772acf30d2_PlaylistManager");
  }

  /**
   * Max age 0 means no age limit in loadPlaylist, so any saved copy is accepted; a load intent
   * without this extra gets the one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1586274509_772acf30d2_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the read is cancelled, fails, is stale or the file is missing. Status is
   * FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING after a cancelled read.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // A fresh store for each load replaces the previous one, so a cancel or onDestroy marks the
    // read that is currently running.
    playlistStore = new Playlist.PlaylistStore();
    Playlist loadedObject = null;
    if (playlistStore != null) {
      try {
        // Time is taken before the read, so the age is measured from when the read started.
        long now = System.currentTimeMillis();
        playlistStore.read(this, filename);
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
          // Example: max age 86400000 ms with a copy saved 90000000 ms before gives age > max, so
          // STALE is set and null is returned; a negative age (saved time in the future) is
          // rejected unless max age is 0 or less.
          long age = now - playlistStore.savedTimeMillis;
          // A max age of zero or less accepts a saved playlist of any age
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            loadedObject = playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent stores it and
            // broadcasts.
            AudioService.onPlaylistLoaded(loadedObject);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (!playlistStore.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedObject;
  }

  /**
   * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
   * stored string is not an enum constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      playlistStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  public static String getKeyPrefix() {
    return KEY_PREFIX;
  }

  /**
   * Replaces the playlist that later expand and save requests work on.
   */
  static void setLoadedPlaylist(Playlist loaded) {
    Shoutcastradio_1586274509_772acf30d2_PlaylistManager.loadedPlaylist = loaded;
  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
   * broadcast. Success broadcasts SAVED and returns early, and an IOException falls through to the
   * same error path.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistStore(playlist);
      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, (String) null);
  }

  /**
   * Updates the field and the stored preference together, so in-process broadcasts and readStatus
   * callers see the same value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(KEY_STATUS, status);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus right after this sees the new value;
        // blocking here is on the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * Receivers tell failures apart only by EXTRA_STATUS, which is the current status, so each
   * caller sets the status before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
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
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These read only the stored status, so they work from any component without a service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  // INSTANCE METHODS
  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, so every broadcast in onHandleIntent has a
    // broadcaster.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A store that is reading or writing is marked cancelled, except while the status is SAVING,
    // so a save in progress is not marked.
    if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
      playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    }
    // A builder that is building or has started is cancelled so an expansion stops with the
    // service.
    if (playlistBuilder != null && (playlistBuilder.isBuilding() || playlistBuilder.isStarted())) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent has no action to run.
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Set before the filename check so isLoading reports true for the whole request.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default of 86400000 ms is one day; it applies only when the intent carries no max age.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, (String) null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Any of three cancel signals turns the result into CANCELLED_LOADING, even if a playlist
      // was read.
      if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, (String) null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before sending, so a receiver that calls getLoadedPlaylist gets this playlist.
          loadedPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      } else {
        // EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expand works on the playlist from the last load, expand or setLoadedPlaylist; with none it
      // ends in ERROR_EXPANDING with no ids.
      Playlist playlist = Shoutcastradio_1586274509_772acf30d2_PlaylistManager.loadedPlaylist;
      String playlistId = null;
      Playlist expanded = null;
      if (playlist != null) {
        playlistId = playlist.id;
        // getStringArray throws Resources.NotFoundException for an id with no array, such as the
        // default 0, so all four ids must be supplied.
        final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
        final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
        final int descArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
        final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A save needs the flag and a non-empty filename; a null filename passes this test, and
        // savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String) null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The builder starts from the kept playlist's id and name, and the other header fields
            // are copied before tracks are added.
            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (playlistBuilder != null) {
              final String[] filesArray = resources.getStringArray(filesArrayResId);
              final String[] titlesArray = resources.getStringArray(titlesArrayResId);
              final String[] descArray = resources.getStringArray(descArrayResId);
              final String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);
              Playlist.PlaylistBuilder builder = playlistBuilder;
              builder.description = playlist.description;
              builder.title = playlist.title;
              builder.serverUrlPath = playlist.serverUrlPath;
              builder.version = playlist.version;
              expanded = builder.addTracks(filesArray, titlesArray, descArray, trackTypesArray).build();
            }
          }
        }
        // Checked after the build because a cancel on the main thread can flag the builder while
        // it runs.
        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String) null, playlistId);
          return;
        }
        if (expanded != null) {
          // The status is set and AudioService is notified before the broadcast; the kept playlist
          // is then replaced, so a later save writes the expanded one.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = expanded;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          // The save runs after the expanded broadcast, and its SAVING then SAVED or ERROR_SAVING
          // replaces EXPANDED as the final status.
          if (saveAfterExpanding) {
            savePlaylist(expanded, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String) null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError((String) null, (String) null);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // Saves the kept playlist; if there is none, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(loadedPlaylist, filename);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action. A load reads a
 * PlaylistStore and checks the copy's age. An expand builds tracks from four string-array
 * resources on top of the static current playlist, and a save writes that playlist through a new
 * PlaylistStore. Each status change is kept in a field and mirrored to shared preferences, so the
 * static helpers can poll it. A cancel arrives through onStartCommand on the main thread and sets
 * flags that the worker checks after each long step.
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

public class Shoutcastradio_1586274442_f064b98770_PlaylistManager extends IntentService
{
  public static String getPreferencePrefix() {
    return PACKAGE_NAME + ".PlaylistManager.";
  }
  
  public static final String PACKAGE_NAME = "com.FenriDex.Shoutcastradio_1586274442_f064b98770";
  
  /**
   * The single preference key that setStatus writes the status name to and readStatus reads back.
   */
  public static final String PREF_KEY_STATUS = "STATUS";
  
  public static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
  
  /**
   * Extra keys use a shorter prefix than the actions and broadcasts, so senders and receivers must
   * use these constants rather than build the strings.
   */
  public static final String EXTRA_FILENAME = "com.FenriDex.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.FenriDex.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.FenriDex.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.FenriDex.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.FenriDex.PlaylistManager.extra.STATUS";
  public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
  /**
   * Replaced on every load and save; volatile because onStartCommand and onDestroy mark it
   * cancelled from the main thread while the worker is using it.
   */
  private volatile Playlist.PlaylistStore playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Static, so it outlives each service instance and is shared with callers; a successful load or
   * expand sets it, and expand and save read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status;
  /**
   * Set only by ACTION_CANCEL and never cleared here, so once set, every later load or expand on
   * this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  
  public Shoutcastradio_1586274442_f064b98770_PlaylistManager() {
    super(Shoutcastradio_1586274442_f064b98770_PlaylistManager.class.getSimpleName());
    status = PlaylistStatus.UNKNOWN;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this, and onCreate runs before any intent reaches
    // onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (null != intent) {
      String action = intent.getAction();
      String filename;
      long maxAge;
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no extra, a saved copy older than 86400000 ms (24 hours) counts as stale;
        // createLoadIntent sends 0, which turns the age check off.
        maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((null == filename) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // The read may have run while a cancel came in on the main thread, so the result is
        // dropped here even when a playlist was returned.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Either the store or the last expander being marked cancelled ends the load as cancelled,
        // even after a successful read.
        if (((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        Intent resultIntent = new Intent();
        if (playlist != null) {
          resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before the broadcast so receivers that call getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = playlist;
          resultIntent.putExtra(EXTRA_FILENAME, filename);
          resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(resultIntent);
          return;
        }
        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
        return;
      }
      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on whatever the last load or expand left in the static field.
        Playlist source = getCurrentPlaylist();
        if (source == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist expanded = null;
        String playlistId = source.id;
        // All four ids are passed straight to getStringArray, which throws
        // Resources.NotFoundException for 0 or any id that is not a string array.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename still passes this test; savePlaylist then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        } else if (source != null) {
          Resources resources = getResources();
          if (resources != null) {
            // Kept in the field so that onStartCommand and onDestroy can cancel it while addTracks
            // or build is running.
            playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
            if (playlistExpander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder builder = playlistExpander;
              // The builder constructor takes only the id and name, so the rest of the source's
              // metadata is copied across by hand.
              builder.description = source.description;
              builder.serverUrlPath = source.serverUrlPath;
              builder.version = source.version;
              builder.title = source.title;
              expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A result that was built but cancelled meanwhile is discarded, and the path below reports
        // CANCELLED_EXPANDING.
        if ((playlistExpander == null) || (!playlistExpander.isCancelled())) {
          if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaces the source, so a later ACTION_SAVE writes the expanded playlist.
              currentPlaylist = expanded;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              // The save moves the status on to SAVED or ERROR_SAVING, so the stored status no
              // longer reads EXPANDED.
              savePlaylist(expanded, filename);
            }
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Writes the static playlist; a null playlist or a null or empty filename ends as
        // ERROR_SAVING with an error broadcast.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      if (ACTION_CANCEL.equals(action)) {
        // cancelling is done in onStartCommand
        return;
      }
    }
  }
  
  @Override
  public void onDestroy() {
    // During a save the store is left alone so the write can finish; otherwise a read or write
    // still in progress is marked cancelled.
    if (!PlaylistStatus.SAVING.equals(status)) {
      if ((playlistLoader != null) && ((playlistLoader.isReading()) || (playlistLoader.isWriting()))) {
        playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
    }
    if ((playlistExpander != null) && ((playlistExpander.isStarted()) || (playlistExpander.isBuilding()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  static Intent createLoadIntent(Context context, String filename) {
    // The max age of 0 makes loadPlaylist accept a saved copy of any age.
    Intent intent = new Intent(Shoutcastradio_1586274442_f064b98770_PlaylistManager.ACTION_LOAD, null, context, Shoutcastradio_1586274442_f064b98770_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null when the load is cancelled, failed, stale, missing or hit an IO error. The status
   * says which, except after a cancel, where it stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxage) {
    Playlist playlist = null;
    // A fresh store for each load, held in the field so a cancel can reach it during read.
    playlistLoader = new Playlist.PlaylistStore();
    if (playlistLoader != null) {
      try {
        // Taken before the read, so time spent reading does not count toward the age.
        long now = System.currentTimeMillis();
        playlistLoader.read(this, filename);
        // A cancelled read leaves the status at LOADING, so the caller can tell it apart from a
        // failure.
        if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) {
          if (!playlistLoader.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // Example: saved at 1000 and now 5000 gives an age of 4000, which is fresh for a maxage of
        // 3600000. A negative age, meaning a saved time after now, is stale unless maxage is 0 or
        // less.
        long age = now - playlistLoader.savedTimeMillis;
        if (maxage <= 0 || (age >= 0 && age <= maxage)) {
          playlist = playlistLoader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing the field means a cancel from now on targets this write.
    playlistLoader = new Playlist.PlaylistStore(playlist);
    if (playlistLoader == null) {
      return;
    }
    try {
      playlistLoader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String str;
    if (intent != null) {
      str = intent.getAction();
      if (ACTION_CANCEL.equals(str)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // The service stops, and onDestroy cancels the store and the expander again by their
        // state.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  private void writeStatusPref(String id, PlaylistStatus status) {
    // commit writes synchronously, so other components that call readStatus see the new status
    // right away.
    SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", 0);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null) {
      editor.putString(id, status.name());
      editor.commit();
    }
  }
  
  static PlaylistStatus readStatus(ContextWrapper context) {
    SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", 0);
    PlaylistStatus status =
    		PlaylistStatus.UNKNOWN;
    if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS))) {
      // Only enum names are ever written, so valueOf can parse the stored string; with no key
      // present the result stays UNKNOWN.
      status =
    		  PlaylistStatus.valueOf(
    				  prefs.getString(PREF_KEY_STATUS,  PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * broadcastError reads the field, so this must be called before it for the broadcast to carry
   * the current status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatusPref(PREF_KEY_STATUS, status);
  }
  
  /**
   * Reads the preference, not the field, so it works from any context without a service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  private void broadcastError(String filename, String playlistid) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Filename and playlist id are added only when they are not null, so receivers must allow for
    // either being absent.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (null != filename) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistid) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
}

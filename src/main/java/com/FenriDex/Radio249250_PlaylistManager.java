/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one queued
 * intent at a time, and reports each outcome through local broadcasts. Every status change goes
 * through setStatus, which keeps it in a volatile field and also commits it to shared preferences,
 * so static helpers such as getStatus and isExpanding can read it without a running instance. A
 * successful load or expansion stores the playlist in the static loadedPlaylist, which later
 * EXPAND and SAVE intents read, so those need an earlier LOAD or a call to setLoadedPlaylist.
 * CANCEL is handled in onStartCommand on the main thread, which flags cancellation and stops
 * whichever store or builder is in use.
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

public class Radio249250_PlaylistManager extends IntentService
{
   /**
    * Serves both the action names and the broadcast actions, which are built as ACTION_PREFIX +
    * "broadcast." + event, e.g. "...PlaylistManager.broadcast.PLAYLIST_LOADED"; getActionPrefix
    * exposes it so receivers can build matching filters.
    */
   private static final String ACTION_PREFIX = "com.FenriDex.Radio249250.PlaylistManager.";

   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   private static final String BROADCAST_PREFIX = "broadcast.";

   /**
    * Extras use a different prefix from the actions, so senders and receivers must use these
    * constants rather than rebuild the strings.
    */
   private static final String EXTRA_FILENAME = "com.FenriDex.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.FenriDex.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.FenriDex.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.FenriDex.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.FenriDex.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Preferences file holding the "STATUS" key written by saveStatus and read by getStatus.
    */
   private static final String PREFERENCES_NAME = "com.FenriDex.Radio249250.PlaylistManager";

   /**
    * Default max age for a LOAD intent that lacks the extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
    */
   private static final long TWENTY_FOUR_HOURS_MILLISECS = 86400000L;

   /**
    * Static, so it outlives the service instance, which IntentService destroys once its queue is
    * empty; a successful load, an expansion or setLoadedPlaylist set it, and EXPAND and SAVE read
    * it.
    */
   private static Playlist loadedPlaylist;

   /**
    * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
    * worker thread; error broadcasts send its name in EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Set only by a CANCEL in onStartCommand and never reset, so once set, every later LOAD or
    * EXPAND handled by this instance ends as cancelled.
    */
   private volatile boolean cancelled;

   /**
    * Store of the latest load or save, kept in a field so onStartCommand and onDestroy can cancel
    * it from the main thread.
    */
   private volatile Playlist.PlaylistStore loader;

   /**
    * Builder of the latest expansion, kept for the same reason as loader.
    */
   private volatile Playlist.PlaylistBuilder expander;

   private LocalBroadcastManager localBroadcastManager;

   public Radio249250_PlaylistManager()
   {
      super("Radio249250_PlaylistManager");
   }

   /**
    * Builds a LOAD intent with max age 0, which turns the age check off, so the file is used
    * however old it is.
    */
   static Intent createLoadIntent(Context context, String path)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio249250_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, path);
      // The long cast matters: an int extra would not be found by getLongExtra, which would then
      // fall back to the 24-hour default.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
      return intent;
   }

   /**
    * Returns null when the store is cancelled or failed, when the file is stale or not found, or
    * on an IO error. Only the cancelled path leaves the status unchanged.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistStore();
      if (loader == null) return playlist;

      try
      {
         // Taken before the read, so time spent reading does not count toward the file's age.
         long now = System.currentTimeMillis();
         loader.read(this, filename);
         // Failure is recorded only when not cancelled, so a cancelled read leaves the status at
         // LOADING for onHandleIntent to replace with CANCELLED_LOADING.
         if (!loader.isCancelled() && loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
         if (loader.isCancelled() || loader.hasFailed()) return playlist;
         long ageMillisecs = now - loader.savedTimeMillis;
         // With the 24-hour default, a file saved 25 hours ago has age 90,000,000 > 86,400,000 and
         // is STALE; a saved time later than now gives a negative age and is also stale; a max age
         // of 0 or less skips the check.
         if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
         {
            // Playlist is too old to use.
            setStatus(PlaylistStatus.STALE);
            return playlist;
         }
         playlist = loader.toPlaylist(this);
         setStatus(PlaylistStatus.FRESH);

         // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
         AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException exception)
      {
         // Caught ahead of IOException because it is a subclass; a missing file gets its own
         // status instead of ERROR_LOADING.
         setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException exception)
      {
         exception.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
   }

   /**
    * Reads the status persisted by setStatus, so it works without a running service; returns
    * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the stored
    * name matches no PlaylistStatus constant.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
      if (prefs != null)
      {
         if (prefs.contains("STATUS"))
         {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
         }
      }
      return status;
   }

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * Lets other code supply the playlist that EXPAND and SAVE work on.
    */
   static void setLoadedPlaylist(Playlist playlist)
   {
      Radio249250_PlaylistManager.loadedPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
    * broadcast; otherwise the status runs SAVING, then SAVED followed by PLAYLIST_SAVED, or
    * ERROR_SAVING if the write throws IOException.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean saved = true;
      if (playlist == null || filename == null || "".equals(filename))
      {
         saved = false;
      }
      if (saved)
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistStore(playlist);
         if (loader != null)
         {
            try
            {
               // The status stays SAVING for the whole write, which onDestroy checks so it does
               // not cancel the store mid-write.
               loader.write(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
            }
            catch (IOException exception)
            {
               exception.printStackTrace();
               saved = false;
            }
         }
         else
         {
            return;
         }
      }
      if (!saved)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   private void setStatus(PlaylistStatus status)
   {
      // Updating both the field and the preference keeps getStatus callers in step with what the
      // broadcasts report.
      this.status = status;
      saveStatus("STATUS", status);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      localBroadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus status)
   {
      SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, 0);
      if (sp != null)
      {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit writes synchronously on the worker thread, so the stored status is in place
            // before the broadcast that follows is sent.
            editor.commit();
         }
      }
   }

   /**
    * Carries the current status name, so callers set the status first; filename and playlist id
    * are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      localBroadcastManager.sendBroadcast(intent);
   }

   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }

   /**
    * Like the two helpers below, reads the persisted status, so it reflects the last setStatus of
    * any instance even after the service has stopped.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = Radio249250_PlaylistManager.getStatus(context);
      return (status == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = Radio249250_PlaylistManager.getStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = Radio249250_PlaylistManager.getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Needed before any intent is handled, since every broadcast goes through it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Don't interrupt us if we're saving.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
      {
         // The store is cancelled by setting its state directly; the builder below is cancelled
         // only while started or building.
         loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
      if (expander != null && (expander.isStarted() || expander.isBuilding()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means the 24-hour default.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS_MILLISECS);
            if (filename != null && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Cancellation is checked before the result, so a playlist read before the cancel
               // took effect is discarded.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Stored before broadcasting, so receivers calling getLoadedPlaylist see the
                     // new playlist.
                     loadedPlaylist = playlist;

                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     localBroadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status here is the one loadPlaylist() left: STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  localBroadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               // A null or empty filename means no read is attempted.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = loadedPlaylist;
            if (playlist != null)
            {
               String playlistId = playlist.id;
               // Each resource id defaults to 0, which names no resource, so getStringArray would
               // throw Resources.NotFoundException; an EXPAND intent must carry all four ids.
               int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int tracktypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A missing filename extra is null and passes this check, so if saving is asked
               // for, savePlaylist gets null and ends in ERROR_SAVING.
               boolean writePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               Playlist expandedPlaylist = null;
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                     if (expander != null)
                     {
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] tracktypes = resources.getStringArray(tracktypesResourceId);
                        // The expanded playlist keeps the loaded one's id, name, title,
                        // description, server path and version; only the tracks are added.
                        expander.title = playlist.title;
                        expander.description = playlist.description;
                        expander.serverUrlPath = playlist.serverUrlPath;
                        expander.version = playlist.version;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();
                     }
                  }
               }
               // A cancelled builder wins over any playlist build() returned.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  AudioService.onPlaylistExpanded(expandedPlaylist);

                  if (expandedPlaylist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaced before broadcasting, so receivers of PLAYLIST_EXPANDED read the
                     // expanded playlist.
                     loadedPlaylist = expandedPlaylist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     localBroadcastManager.sendBroadcast(broadcastIntent);
                  }
                  // Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                  // before PLAYLIST_SAVED or the save error.
                  if (writePlaylist)
                  {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // With no loaded playlist, savePlaylist reports ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is done in onStartCommand().
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread before the intent is queued, so a CANCEL takes effect while a long
      // load or expansion is still running on the worker thread; stopSelf() asks the service to
      // stop whatever start ids remain.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (loader != null)
         {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
         }
         if (expander != null)
         {
            expander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}

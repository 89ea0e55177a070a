/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. Every status change is written to
 * SharedPreferences, so the static getStatus helpers can answer from any context without a service
 * instance. The static currentPlaylist is the shared hand-off between requests: a successful LOAD
 * or EXPAND replaces it, and EXPAND and SAVE read it. EXPAND therefore needs an earlier LOAD or
 * setCurrentPlaylist. ACTION_CANCEL is caught in onStartCommand on the main thread, which flags
 * the store or builder that the worker is using.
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

public class Shoutcastradio_1586274260_b983a7d9c3_PlaylistManager extends IntentService
{
	/**
	 * These four actions are dispatched by onHandleIntent; ACTION_CANCEL is also checked in
	 * onStartCommand before the intent is queued.
	 */
	public static final String ACTION_LOAD               = "com.FenriDex.Shoutcastradio_1586274260_b983a7d9c3.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND             = "com.FenriDex.Shoutcastradio_1586274260_b983a7d9c3.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE               = "com.FenriDex.Shoutcastradio_1586274260_b983a7d9c3.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL             = "com.FenriDex.Shoutcastradio_1586274260_b983a7d9c3.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME            = "com.FenriDex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS   = "com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID         = "com.FenriDex.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID        = "com.FenriDex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID       = "com.FenriDex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered with it in this
	 * process get them.
	 */
	public static final String ACTION_PLAYLIST_SAVED  = "com.FenriDex.Shoutcastradio_1586274260_b983a7d9c3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_LOADED = "com.FenriDex.Shoutcastradio_1586274260_b983a7d9c3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.FenriDex.Shoutcastradio_1586274260_b983a7d9c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED  = "com.FenriDex.Shoutcastradio_1586274260_b983a7d9c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR           = "com.FenriDex.Shoutcastradio_1586274260_b983a7d9c3.PlaylistManager.broadcast.ERROR";
	/**
	 * Holds a PlaylistStatus name() string, which receivers can turn back with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS    = "com.FenriDex.PlaylistManager.extra.STATUS";

	/**
	 * The preferences file whose "STATUS" key saveStatus writes and getStatus reads.
	 */
	private static final String PREFS_NAME = "com.FenriDex.Shoutcastradio_1586274260_b983a7d9c3.PlaylistManager";

	/**
	 * Static, so it outlives a single service instance: successful LOAD and EXPAND requests and
	 * setCurrentPlaylist write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * An in-memory copy of the last setStatus value; broadcastError and onDestroy read it, and
	 * onDestroy runs on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * The store and builder of the current request are kept in fields so that onStartCommand and
	 * onDestroy, on the main thread, can cancel work in progress on the worker thread.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Only onStartCommand assigns this (to true), so once a cancel arrives every later LOAD or
	 * EXPAND handled by this same instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate; every broadcast helper uses it, so no broadcast can happen before onCreate.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

//	===========================================


//	===========================================

	public Shoutcastradio_1586274260_b983a7d9c3_PlaylistManager()
	{
		// The name given to the IntentService worker thread.
		super("Shoutcastradio_1586274260_b983a7d9c3_PlaylistManager");
		// Starts as UNKNOWN only in memory; preferences are not written until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

//	===========================================

	static Intent createLoadIntent(Context context, String filename)
	{
		// creates a new intent suitable for passing to startService() that will load the playlist referenced by the
		// given filename
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1586274260_b983a7d9c3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 means loadPlaylist accepts a file of any age; without this extra, onHandleIntent would
		// use its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

//	===========================================

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Stays null unless the file is read and fresh enough, which onHandleIntent treats as "not
		// loaded".
		Playlist playlist = null;

		// Assigned to the field before read so that a cancel during the read can reach this store.
		store = new Playlist.PlaylistStore();
		if (store != null)
		{
			try
			{
				// Taken before the read, so the age is measured from the moment loading started.
				long now = System.currentTimeMillis();
				store.read(this, filename);
				// A cancelled store sets no status here, so the status stays LOADING from
				// onHandleIntent; a failed one sets ERROR_LOADING.
				if (!(store.isCancelled() || store.hasFailed()))
				{
					// Example: a file saved 2 hours ago gives age 7,200,000 ms; with the default
					// maxAge of 86,400,000 ms it is FRESH. A saved time in the future gives a
					// negative age, which is STALE unless maxAge <= 0.
					long age = now - store.savedTimeMillis;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!store.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

//	===========================================

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has ever been saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// saveStatus only ever writes name() values.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

//	===========================================

	public static String getActionPrefix()
	{
		// The prefix of this service's actions and broadcasts; unlike PREFS_NAME, it ends with a dot.
		return "com.FenriDex.Shoutcastradio_1586274260_b983a7d9c3.PlaylistManager.";
	}

//	===========================================

	static void setCurrentPlaylist(Playlist playlist)
	{
		// This lets callers supply the playlist that EXPAND and SAVE use without a LOAD request.
		Shoutcastradio_1586274260_b983a7d9c3_PlaylistManager.currentPlaylist = playlist;
	}

//	===========================================

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename all end here as ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename))
		{
			// filename is required; otherwise we don't know where to save it!
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads the status field, so setStatus must run first for the broadcast
			// to carry ERROR_SAVING.
			broadcastError(filename, null);
			return;
		}

		// This is set here as well because the EXPAND path calls in with status EXPANDED; while it
		// is SAVING, onDestroy leaves the store running.
		setStatus(PlaylistStatus.SAVING);

		store = new Playlist.PlaylistStore(playlist);
		if (store != null)
		{
			try
			{
				store.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// This is sent only after write returns without throwing.
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


//	===========================================

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Both the field and the persisted copy are updated, so instance code and the static
		// helpers agree.
		saveStatus("STATUS", status);
	}

//	===========================================

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		// CATEGORY_DEFAULT is added to every broadcast from this service.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

//	===========================================

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value; its boolean result is ignored.
				prefsEditor.commit();
			}
		}
	}

//	===========================================

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which failure happened from the status set just before this call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

//	===========================================

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

//	===========================================

	static boolean isExpanding(ContextWrapper context)
	{
		// This and the next two helpers read the persisted status, which keeps its last value even
		// after the service has stopped.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

//	===========================================

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

//	===========================================

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

//	===========================================

	@Override
	public void onCreate()
	{
		super.onCreate();
		// This needs a Context, so it is created here rather than in the constructor.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

//	===========================================

	@Override
	public void onDestroy()
	{
		// A running read or write is cancelled unless a save is in progress, so a write that has
		// started is left to finish.
		if (this.status != PlaylistStatus.SAVING &&
			store != null &&
			(store.isReading() || store.isWriting()))
		{
			// The store is cancelled by setting its state field directly; loadPlaylist then sees
			// isCancelled.
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}

		if (builder != null &&
			(builder.isStarted() || builder.isBuilding()))
		{
			builder.cancel();
		}

		super.onDestroy();
	}

//	===========================================

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The framework may deliver a null intent, which is ignored.
		if (intent != null)
		{
			String action = intent.getAction();

			if (Shoutcastradio_1586274260_b983a7d9c3_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 × 24 × 60 × 60 = 86,400,000 ms (one day); intents from
				// createLoadIntent always carry 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 24 * 60 * 60);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{

					playlist = loadPlaylist(filename, maxAge);
					// This checks three cancel sources: the sticky flag, the store just used, and
					// a builder left over from an earlier EXPAND on this instance.
					if (cancelled ||
						(store != null && store.isCancelled()) ||
						(builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(Shoutcastradio_1586274260_b983a7d9c3_PlaylistManager.ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(Shoutcastradio_1586274260_b983a7d9c3_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			}

			else if (Shoutcastradio_1586274260_b983a7d9c3_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				// EXPANDING is set before the null check, so the helpers report expanding even for
				// a request that fails at once.
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps the source fixed even if setCurrentPlaylist runs during the
				// expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String originalPlaylistId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;
					// A missing id extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must send all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces false whatever the extra says; a null filename
					// keeps the extra's value, and savePlaylist then reports ERROR_SAVING.
					boolean shouldSave = "".equals(filename) ?
											false :
											intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// cancelled through ACTION_CANCEL before the expansion started: report it right away
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						// This returns without building, so the status stays CANCELLED_EXPANDING.
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Assigned to the field before building so that onStartCommand or
							// onDestroy can cancel it mid-build.
							builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (builder != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The source playlist's metadata is copied so that only the tracks
								// differ in the expanded playlist.
								builder.description = sourcePlaylist.description;
								builder.title = sourcePlaylist.title;
								builder.serverUrlPath = sourcePlaylist.serverUrlPath;
								builder.version = sourcePlaylist.version;
								// The four arrays come from the resource ids above; addTracks
								// returns the builder, so build is chained onto it.
								expandedPlaylist =
										builder.addTracks(files, titles, descriptions, trackTypes)
												.build();
							}
						}
					}

					// the expansion was cancelled while it was running
					if (builder != null && builder.isCancelled())
					{
						// Cancellation takes priority even if build returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast and before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(Shoutcastradio_1586274260_b983a7d9c3_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as currentPlaylist, so a
							// later SAVE writes the expanded one.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}

						if (shouldSave)
						{
							// This moves the status from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, and sends its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
			}

			else if (Shoutcastradio_1586274260_b983a7d9c3_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself, unless currentPlaylist or the filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				// currentPlaylist is whatever the last successful LOAD, EXPAND or
				// setCurrentPlaylist left.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (Shoutcastradio_1586274260_b983a7d9c3_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}

//	===========================================

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as soon as the intent arrives, while
		// onHandleIntent handles requests one by one, so a cancel here reaches the request that is
		// already running.
		if (intent != null && Shoutcastradio_1586274260_b983a7d9c3_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (store != null)
			{
				// Cancels the store of the running request; loadPlaylist then checks isCancelled.
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (builder != null)
			{
				builder.cancel();
			}
			// stopSelf leads to onDestroy, which also cancels any store or builder still running.
			stopSelf();
		}
		// The super call queues the intent, so ACTION_CANCEL also reaches onHandleIntent, which
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records a PlaylistStatus in the volatile field and
 * in private SharedPreferences, so the static is* helpers can read progress from any component
 * without a service instance. Results go out as local broadcasts. Loaded or expanded playlists are
 * kept in the static currentPlaylist, which EXPAND and SAVE later read. A CANCEL intent is handled
 * in onStartCommand on the main thread, which flags the store or builder in use while the worker
 * is still running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249252_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel these objects while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistBuilder builder;
	/**
	 * Set by a CANCEL intent; LOAD reads it after loading and EXPAND reads it before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager localBroadcast;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty; LOAD and
	 * EXPAND set it, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio249252_PlaylistManager() {
		super("Radio249252_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for the given file; without the max-age extra, onHandleIntent
	 * would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent rv = new Intent("com.FenriDex.Radio249252.PlaylistManager.action.LOAD", null, context, Radio249252_PlaylistManager.class);
		rv.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 accepts a saved playlist of any age
		rv.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return rv;
	}
	
	/**
	 * Reads the file into a new store and returns its playlist only when the saved copy is young
	 * enough; otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * the status unchanged if the store was cancelled. Example: with maxAgeMillis 86,400,000, a
	 * copy saved 7,200,000 ms ago gives FRESH, and one saved 90,000,000 ms ago gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist rv = null;
		
		// Kept in the field so a CANCEL arriving during the read can mark this store cancelled.
		store = new PlaylistStore();
		if (store != null) {
			try {
				// Taken before reading, so time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				store.read(this, filename);
				if ((!store.isCancelled()) && (!store.hasFailed())) {
					long ageMillis = now - store.savedTimeMillis;
					
					// a negative age counts as stale
					if (maxAgeMillis <= 0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						rv = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(rv);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!store.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return rv;
	}

	/**
	 * Returns the last persisted status, or UNKNOWN if none was ever stored; valueOf needs the
	 * stored text to be an exact PlaylistStatus name, which putStatus writes with value.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.FenriDex.Radio249252.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				rv = PlaylistStatus.valueOf(s);
			}
		}
		
		return rv;
	}

	public static String getActionPrefix() {
		return "com.FenriDex.Radio249252.PlaylistManager.";
	}

	/**
	 * Writes the playlist to the named file and moves status from SAVING to SAVED with a
	 * PLAYLIST_SAVED broadcast. A null playlist, a null or empty name, or a write failure gives
	 * ERROR_SAVING with an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			store = new PlaylistStore(playlist);
			if (store != null) {
				try {
					store.write(this, filename);

					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Callers set status before broadcasting because sendErrorBroadcast copies this field;
	 * putStatus uses commit, so the preference is written before any following broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.FenriDex.Radio249252.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
		
		localBroadcast.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.FenriDex.Radio249252.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers find the cause in the STATUS extra; filename and playlist id are added only when
	 * non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.FenriDex.Radio249252.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcast.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}

	/**
	 * These helpers read the persisted value, so they work from any component with a context, even
	 * while the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus pm_status = readStatus(context);
		return (pm_status == PlaylistStatus.LOADING) || (pm_status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus pm_status = readStatus(context);
		return (pm_status == PlaylistStatus.SAVING) || (pm_status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The store is not cancelled while status is SAVING, so a save can run to completion;
		// otherwise an active read or write is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isReading() || store.isWriting()) {
					store.state = PlaylistStore.StoreState.CANCELLED;
				}
			}
		}

		if (builder != null) {
			if (builder.isBuilding() || builder.isStarted()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.FenriDex.Radio249252.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist = null;
				
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms (24 hours) when the extra is absent; createLoadIntent
				// always passes 0.
				long max_age_millisecs = intent.getLongExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, max_age_millisecs);
					
					// Checked after loading because a CANCEL may arrive during the read; a
					// cancelled load broadcasts ERROR with status CANCELLED_LOADING and leaves
					// currentPlaylist as it was.
					if ((cancelled) ||
						((store != null) && (store.isCancelled())) ||
						((builder != null) && (builder.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent loaded_intent = new Intent();
							loaded_intent.setAction("com.FenriDex.Radio249252.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// get this playlist.
							setCurrentPlaylist(playlist);
							loaded_intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
							loaded_intent.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							localBroadcast.sendBroadcast(loaded_intent);
						}
					} else {
						Intent loaded_intent = new Intent();
						loaded_intent.setAction("com.FenriDex.Radio249252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING.
						loaded_intent.putExtra("com.FenriDex.PlaylistManager.extra.STATUS", status.name());
						loaded_intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);

						localBroadcast.sendBroadcast(loaded_intent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if ("com.FenriDex.Radio249252.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Expansion starts from the playlist set by an earlier LOAD or EXPAND; with none,
				// it ends in ERROR_EXPANDING.
				Playlist orig_playlist = currentPlaylist;
				if (orig_playlist != null) {
					String playlistId = orig_playlist.id;
					
					// These resource ids name the string arrays that are passed together to
					// addTracks.
					int files_res_id = intent.getIntExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID", 0); 
					int titles_res_id = intent.getIntExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String save_filename = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Saving after expansion is honoured only with a non-empty file name;
					// savePlaylist also rejects a null one.
					if (!"".equals(save_filename)) {
						save = intent.getBooleanExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, orig_playlist.id);
						return;
					} else if (orig_playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new builder keeps the original id and name and copies its
							// description, version, title and server path.
							builder = new PlaylistBuilder(orig_playlist.id, orig_playlist.name);
							if (builder != null) {
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);
								
								builder.description = orig_playlist.description;
								builder.version = orig_playlist.version;
								builder.title = orig_playlist.title;
								builder.serverUrlPath = orig_playlist.serverUrlPath;
								
								playlist = builder.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}
					
					// Checked after build because a CANCEL during building cancels the builder.
					if ((builder != null) && (builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expanded_intent = new Intent();
							expanded_intent.setAction("com.FenriDex.Radio249252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast for the same reason as after loading.
							setCurrentPlaylist(playlist);
							expanded_intent.putExtra("com.FenriDex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							localBroadcast.sendBroadcast(expanded_intent);
						}

						// Saving runs after the expanded broadcast, so receivers hear of the
						// expansion before the status moves to SAVING.
						if (save) {
							savePlaylist(playlist, save_filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.FenriDex.Radio249252.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds; with none, savePlaylist sets ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.FenriDex.PlaylistManager.extra.FILENAME"));
			} else if ("com.FenriDex.Radio249252.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL acts at once instead of waiting
	 * behind queued work; the intent still goes to super, which queues it for onHandleIntent,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.FenriDex.Radio249252.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				
				if (store != null) {
					store.state = PlaylistStore.StoreState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
				}
				
				// Stopping leads to onDestroy, which cancels any store or builder work still
				// active.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}

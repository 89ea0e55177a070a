/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll it through the static
 * helpers, and each outcome goes out as a local broadcast carrying a file name, playlist id or
 * status. The static currentPlaylist links the actions: LOAD and EXPAND replace it, while EXPAND
 * and SAVE read it, so one of them or setCurrentPlaylist must run first. CANCEL is handled on the
 * main thread in onStartCommand by setting flags that the worker checks after each long step.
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

public class Radio249254_PlaylistManager extends IntentService {
	/**
	 * setStatus writes the STATUS_KEY entry into this preference file as the enum name, and the
	 * static getStatus reads it back.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.FenriDex.Radio249254.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Every action and broadcast name is this prefix plus "action." or "broadcast." and a verb, so
	 * ACTION_LOAD ends in "action.LOAD"; receivers can get the prefix from getActionPrefix.
	 */
	private static final String ACTION_PREFIX = 
			"com.FenriDex.Radio249254.PlaylistManager.";
	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "action." + "SAVE";
	private static final String ACTION_LOAD = 
			ACTION_PREFIX + "action." + "LOAD";
	private static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action." + "EXPAND";
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action." + "CANCEL";
	private static final String PLAYLIST_LOADED_BROADCAST = 
			ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = 
			ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = 
			ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = 
			ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = 
			ACTION_PREFIX + "broadcast." + "ERROR";
	public static final String EXTRA_FILENAME = 
			"com.FenriDex.PlaylistManager.extra.FILENAME";
	/**
	 * The value is read with getLongExtra, so a value put as an int is ignored and the one-day
	 * default applies instead.
	 */
	public static final String EXTRA_MAX_AGE = 
			"com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.FenriDex.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * These are resource ids of four string arrays that EXPAND turns into tracks; a missing extra
	 * reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = 
			"com.FenriDex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.FenriDex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This extra is read only when the EXPAND intent's file name is not the empty string, and the
	 * expanded playlist is then saved under EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER = 
			"com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds the name of the PlaylistStatus at the moment an error or not-loaded broadcast is sent.
	 */
	public static final String EXTRA_STATUS = "com.FenriDex.PlaylistManager.extra.STATUS";
	
	/**
	 * The field is static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcaster;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and each side reads what the other writes.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * CANCEL sets this and nothing clears it, so it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	
	public Radio249254_PlaylistManager() {
		super("Radio249254_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0, so the stored playlist is accepted however old it
	 * is; an intent without EXTRA_MAX_AGE would get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, 
			String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio249254_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		
		return intent;
	}
	
	// A non-positive maxAge accepts a stored playlist of any age.
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		// The store is kept in a field rather than a local so that onStartCommand and onDestroy
		// can mark it CANCELLED while read is still running.
		playlistLoader = new PlaylistStore();
		
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so a slow read does not add to the measured
				// age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.read(this, fileName);
				
				// A cancelled or failed load returns null. A failed load sets ERROR_LOADING; for a
				// cancelled load the caller decides what to report.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// For example, a playlist saved 3,600,000 ms before currentTime, checked against a
				// maxAge of 86,400,000, gives an age of 3,600,000, which is in range, so the
				// result is FRESH. A savedTimeMillis later than now gives a negative age, which
				// counts as STALE unless maxAge is non-positive.
				long age = currentTime - playlistLoader.savedTimeMillis;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sets currentPlaylist and sends
					// the broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// A stale playlist comes back as null, so the caller reports it through
					// PLAYLIST_NOT_LOADED with status STALE.
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// Neither catch sends a broadcast; the null result makes onHandleIntent send
				// PLAYLIST_NOT_LOADED with this status, unless the load was cancelled.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status last written by setStatus in any instance, or UNKNOWN if none is stored, so
	 * other components can see progress without binding to the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio249254_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// With no playlist, or a null or empty file name, the save fails at once with ERROR_SAVING
		// and an error broadcast carrying whatever file name was given.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The store goes into the shared field so that onDestroy can see it; onDestroy leaves it
		// alone while status is SAVING.
		playlistLoader = new PlaylistStore(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * Every status change goes through here, so the field used in broadcasts and the stored copy
	 * read by getStatus stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		
		localBroadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, 
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is visible to getStatus before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast reports the current status field, so callers must call setStatus first; a null
	 * file name or id is left out of the extras.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent reaches the queue, so cancellation
			// takes effect while an earlier intent is still being handled; the CANCEL intent
			// itself is then queued and does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels a builder that is still started
				// or building.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so pollers see it for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// By default a playlist can be up to a day (24 hours) old.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					
					return;
				}
				
				Playlist playlist = loadPlaylist(playlistFileName, maxAge);
				
				// Cancellation is checked in each of the three places it can be recorded: the
				// CANCEL flag, the store state and the builder left by an earlier EXPAND.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && 
						(playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						if (playlist != null) {
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(broadcast);
						}
						
						return;
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
						
						localBroadcaster.sendBroadcast(broadcast);
						
						return;
					}
				} else {
					// A cancelled load replaces whatever status loadPlaylist set.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist left by an earlier LOAD, EXPAND or
				// setCurrentPlaylist; with none, it ends with ERROR_EXPANDING and an error
				// broadcast that has no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveAfter = false;
					// A null file name passes this test, so saveAfter can be true, and
					// savePlaylist then ends with ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfter = 
								intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
					}
					
					if (!cancelled) {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new PlaylistBuilder(
										playlist.id, playlist.name);
								if (playlistExpander != null) {
									String[] files = 
											resources
													.getStringArray(filesResId);
									String[] titles = 
											resources
													.getStringArray(titlesResId);
									String[] descriptions = 
									resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = 
											resources
													.getStringArray(trackTypesResId);
									// The builder starts with only the id and name, so the
									// remaining playlist fields are copied over before the tracks
									// are added.
									playlistExpander.description = playlist.description;
									playlistExpander.version = playlist.version;
									playlistExpander.title = playlist.title;
									playlistExpander.serverUrlPath = playlist.serverUrlPath;
									newPlaylist = playlistExpander.addTracks(files, titles, 
											descriptions, trackTypes).build();
								}
							}
						}
					} else {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					// A builder that was cancelled during build is reported as CANCELLED_EXPANDING
					// even if it produced a playlist.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (newPlaylist != null) {
							// The order is status, then AudioService, then currentPlaylist and the
							// broadcast, then the optional save, so receivers of PLAYLIST_EXPANDED
							// already see the new playlist through getCurrentPlaylist.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							
							if (newPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = newPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, 
										newPlaylist.id);
								
								localBroadcaster.sendBroadcast(broadcast);
							}
							
							// The save runs after EXPANDED is stored, so the final stored status
							// is SAVED or ERROR_SAVING.
							if (saveAfter) {
								savePlaylist(newPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or, if the playlist or file name is missing,
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(currentPlaylist, fileName);
                
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any intent is handled, so every broadcast helper can rely on this
		// being set.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the store is not cancelled, so the write is left to finish;
		// otherwise a store that is reading or writing is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isReading() || playlistLoader.isWriting()) {
					playlistLoader.state = StoreState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isStarted() || playlistExpander.isBuilding()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	
}

/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is built directly from resource arrays, or requested
 * from Radio249245_PlaylistManager, whose broadcasts then install the loaded or expanded list.
 * onStart binds the audio service and registers the local broadcast receivers; onStop saves,
 * unbinds and unregisters them. When the service connects, its playlist and this activity's
 * playlist are reconciled, and a pending auto-play is started. The playlist, audioService and
 * cacheService fields are shared by the receivers, click handlers, dialogs and the cache sync
 * task, and each path null-checks them because binding completes asynchronously.
 */
package com.FenriDex;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles taps on its own control buttons, and acts as both the track-click listener and the
 * context-menu listener for the AudioListAdapter it creates in refreshTrackList.
 */
public class Radio249245 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuListener {
	/** Brings the cache state of the playlist items in line with the files on disk and the player state. */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Activity whose playlist, audio and cache services and list view the task reads and
		 * updates; set once by the constructor.
		 */
		Radio249245 owner;
		CacheSyncTask(Radio249245 owner) {
			this.owner = owner;
		}
		@Override
		protected Boolean doInBackground(Object[] params) {
			if ((owner.playlist == null) || (owner.cacheService == null)) {
				return false;
			}
			boolean changed = false;
			// Network and Wi-Fi are sampled once before the loop. Each disk check below also
			// requires network to be true, so while offline partExists and onDisk both evaluate
			// false.
			boolean network = NetworkUtils.isOnline();
			boolean wifi = NetworkUtils.isWifi();
			if (owner.audioService != null) {
				// playing is true only when the service's playlist is the same list as this one.
				// Otherwise the comparison item is AudioItem.empty(), and the current-player block
				// further down is skipped because it needs playing.
				boolean playing = owner.playlist.isSameAs(owner.audioService.getPlaylist());
				AudioItem audioItem = (playing ? owner.audioService.getCurrentItem() : AudioItem
						.empty());
				int numItems = owner.playlist.size();
				// The cancellation check lets onStop end the scan part-way through a long
				// playlist.
				for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
					AudioItem item = owner.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean sameItem = item.sameAs(audioItem);
					/* Partial or full download cached already? */
					if (owner.cacheService.hasItem(uri)) {
						CacheItem cacheItem = owner.cacheService.getItem(uri);
						// A set downloaded flag whose file can't be found is cleared, and the
						// change is recorded so the row is redrawn.
						if (cacheItem.downloaded == true) {
							/* Partial download cached: un-reference it if it doesn't exist on disk. */
							boolean partExists = (((network == true) && (owner.cacheService != null)
									&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
									&& (new File(
											owner.cacheService
													.getFilePath(cacheItem.fileName)))
									.exists()) ? true : false);
							if (partExists == false) {
								owner.cacheService.setItemDownloaded(uri, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							/* Full download cached: verify existence on disk. */
							boolean onDisk = (((network == true) && (owner.cacheService != null)
									&& (cacheItem.fileName != null)
									&& (cacheItem.fileName.length() > 0) && (new File(
									owner.cacheService
											.getFilePath(cacheItem.fileName)))
									.exists()) ? true : false);
							// A DOWNLOADED entry whose file still exists gets its downloaded flag
							// set; one whose file is gone drops back to NONE. changed is set in
							// both cases.
							if (onDisk == true) {
								owner.cacheService.setItemDownloaded(uri, true);
							}
							else {
								owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						// status is the state read from the cacheItem fetched at the top of this
						// iteration.
						CacheItem.CacheState status = cacheItem.state;
						/* Resume queued downloads if on wi-fi. */
						if ((wifi == true) && (status == CacheItem.CacheState.QUEUED)) {
							// Queued downloads restart only on Wi-Fi, and only for cacheable
							// tracks that aren't live streams. changed is not set, because no
							// state is written here.
							if ((item.isCacheable() == true)
									&& (item.trackType.isLiveStream() == false)) {
								owner.cacheService.startDownload(item.uri);
							}
						}
						/* Sync player state. */
						else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
								&& ((sameItem == false) || (playing == false))) {
							// A row still marked PLAYING or STREAMING that isn't the service's
							// current item in this list is reset to STOPPED.
							owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
					/* Current player state. */
					if ((sameItem == true) && (playing == true)) {
						// For the service's current item in this list, the cache status follows
						// the player: STREAMING or PLAYING depending on isStreaming, PAUSED when
						// paused. Other player states leave it untouched. This runs even when the
						// item has no cache entry.
						if (owner.audioService.isPlaying() == true) {
							if (owner.audioService.isStreaming() == true) {
								owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
							}
							else {
								owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						}
						else if (owner.audioService.isPaused() == true) {
							owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else {
				// Without an audio service only the disk checks run. The continue statements skip
				// setting changed when nothing was written: a partial file that still exists, or a
				// state other than DOWNLOADED.
				int numItems = owner.playlist.size();
				for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
					AudioItem item = owner.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					/* Partial or full download cached already? */
					if (owner.cacheService.hasItem(uri)) {
						CacheItem cacheItem = owner.cacheService.getItem(uri);
						if (cacheItem.downloaded == true) {
							/* Partial download cached: un-reference it if it doesn't exist on disk. */
							boolean partExists = (((network == true) && (owner.cacheService != null)
									&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
									&& (new File(
											owner.cacheService
													.getFilePath(cacheItem.fileName)))
									.exists()) ? true : false);
							if (partExists == false) {
								owner.cacheService.setItemDownloaded(uri, false);
							}
							else {
								continue;
							}
						}
						else {
							/* Full download cached: verify existence on disk. */
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean onDisk = (((network == true) && (owner.cacheService != null)
										&& (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0) && (new File(
										owner.cacheService
												.getFilePath(cacheItem.fileName)))
										.exists()) ? true : false);
								if (onDisk == true) {
									owner.cacheService.setItemDownloaded(uri, true);
								}
								else {
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							else {
								continue;
							}
						}
						// Reached only after one of the setters above ran for this item.
						changed = true;
					}
				}
			}
			return changed;
		}
		@Override
		protected void onCancelled() {
		}
		/** Called when the background task completes. */
		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task leaves the list alone. Otherwise notifyDataSetChanged rebinds every
			// row, so the new cache states become visible.
			if (isCancelled() == false) {
				if ((result == true) && (owner.recyclerView != null)) {
					RecyclerView.Adapter adapter = owner.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/** Receives broadcasts from the audio playback service. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the action string is read up front. Each branch pulls its own extras.
			String action = intent.getAction();
			/* Only care about service broadcasts if our current playlist is the one being played. */
			if (isServicePlayingPlaylist() == false) {
				return;
			}
			if ("com.FenriDex.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.FenriDex.extra.STATE");
				intent.getIntExtra("com.FenriDex.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for an unknown state name and for a missing extra, so the
				// service must send a PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					/* Player is preparing to play. */
					case Preparing: {
						// Preparing shows the pause button, shows the time text steadily and
						// rewinds the seek bar and time to zero before playback begins.
						if (audioService != null) {
							setTrackTitleText(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					/* Player is stopped. */
					case Stopped: {
						// Stopped rewinds progress and shows the play button. The title is cleared
						// unless it currently holds the no_track message, so that message survives
						// a stop.
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if ((statusText != null)
								&& (statusText.equals(getString(com.FenriDex.R.string.no_track)) == false)) {
							setTrackTitleText("");
						}
						break;
					}
					/* Player is playing or resuming playback after being paused. */
					case Playing: {
						// updateNowPlayingUi refreshes the time and schedules progressUpdater
						// while the service is playing.
						updateNowPlayingUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}
					/* Player has paused. */
					case Paused: {
						// Paused shows the play button and blinks the time text until the next
						// state change.
						updatePlayButtons(false);
						startBlinking();
						break;
					}
					default: {
						break;
					}
				}
				// Every state change redraws all rows, so per-row play indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.FenriDex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position extra defaults to 0. seekBar is null after onStop clears
					// it, and then only the time text is updated.
					int seekPosition = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.FenriDex.extra.NOW_PLAYING_TEXT");
				// A missing or empty now-playing text falls back to the no_track message.
				if ((text == null) || (text.length() == 0)) {
					text = getString(com.FenriDex.R.string.no_track);
				}
				/* Ignore changes after a clear so the cleared text persists. */
				else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
						&& (statusText != null)
						&& (statusText.equals(getString(com.FenriDex.R.string.no_track)) == false)) {
					// While the service reports Stopped and the title isn't the no_track message,
					// incoming text is blanked. This keeps the title as the Stopped case left it.
					text = "";
				}
				setTrackTitleText(text);
			}
			else if ("com.FenriDex.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.FenriDex.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title. Without a message the title
				// stays as it was.
				String message = intent.getStringExtra("com.FenriDex.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}
	/** Receives broadcasts from the audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/** Listens for playlist broadcasts from the playlist manager service. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.FenriDex.Radio249245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sync is computed before playlist is replaced. It is true when the service has no
				// list or holds one matching the old list, and in that case the service is
				// switched to the new instance.
				boolean sync = (((audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService
						.getPlaylist().isSameAs(playlist)))) ? true : false);
				// Loaded lists start with repeat OFF, whatever repeat mode is stored in
				// preferences. The order comes from getPlaybackOrder.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder order = getPlaybackOrder();
				Playlist newPlaylist = Radio249245_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playbackOrder = order;
					// syncServicePlaylist runs while playlist already refers to the new list. The
					// list view is then refreshed and the list is written back to file through the
					// manager.
					syncServicePlaylist(playlist);
					refreshTrackList();
					savePlaylistToFile();
					if (sync == true) {
						audioService.setPlaylist(playlist);
						// Player type 3 is the same value this activity passes in every
						// PLAYER_TYPE extra.
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// A playlist swap doesn't fire a state broadcast, so a paused service has its
					// blinking restarted here.
					if ((audioService != null) && (isServicePlayingPlaylist() == true)
							&& (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
						startBlinking();
					}
				}
			}
			else if ("com.FenriDex.Radio249245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no saved list could be loaded, the list is rebuilt by expansion from the
				// resource arrays, which also shows the refresh progress.
				expandPlaylist();
			}
			else if ("com.FenriDex.Radio249245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that nothing is saved (the expand request
				// already asked the manager to save) and the now-playing UI isn't refreshed.
				boolean sync = (((audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService
						.getPlaylist().isSameAs(playlist)))) ? true : false);
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder order = getPlaybackOrder();
				Playlist newPlaylist = Radio249245_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playbackOrder = order;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (sync == true) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress is hidden even when getCurrentPlaylist returned null, so a failed
				// expansion doesn't leave the spinner running.
				hideRefreshAction();
			}
			else if ("com.FenriDex.Radio249245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.FenriDex.Radio249245.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent
						.getStringExtra("com.FenriDex.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// valueOf throws for a status name that isn't a PlaylistStatus constant. Only
					// an expansion error has a visible effect: the refresh progress stops.
					PlaylistStatus status = PlaylistStatus
							.valueOf(errorStatus);
					switch (status) {
						/* Playlist expansion error. */
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/** Handles the result of async ringtone operation. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.FenriDex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.FenriDex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending sound request.
	 */
	protected static final int SET_SETTINGS_REQUEST = 50;
	/**
	 * Dialog ids for showDialog. onCreateDialog builds each dialog and onPrepareDialog fills it.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Permission request codes, also used as the audioType argument of setMediaWithPermission: 1
	 * ringtone, 2 notification, 3 alarm. Context-menu groups 1 to 3 use the same numbering.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	private static boolean startupFlag = true;
	/**
	 * Shared checker used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/** Current track title or other status text. */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Every use null-checks it, because
	 * binding finishes asynchronously.
	 */
	private AudioService audioService;
	/** Broadcast receiver that listens for updates from the audio service. */
	private AudioServiceReceiver audioReceiver;
	/** True if the activity is bound to the cache service. */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/** Broadcast receiver that listens for updates from SetRingtoneService. */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/** For centralized broadcast management. */
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Values shown by the track info dialog, filled by showTrackInfo or the asset and HTTP info
	 * callbacks, and saved and restored across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, so after recreation the
	 * progress dialog's prepare step starts the fetch again.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info fetch completed with an HTML response. isNewHtml uses
	 * it to skip fetching that stream again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the list comes from the playlist manager (load or expand) rather than being built
	 * in place. It controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that didn't come from a notification. It is consumed
	 * once, by onServiceConnected or refreshTrackList, to start the first track.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when a configuration change retains state, and cleared again in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu exists, and null when the refresh item was removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed. onCreateOptionsMenu applies it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/** Controls track list. */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ActiveLoader statusHelper;
	/** Progress slider within current track. */
	private SeekBar seekBar;
	private TextView currentTimeView;
	/** Displays current track title or other status text. */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate resolves the app name resource. The share text uses it as a fallback.
	 */
	int appNameResId = -1;
	/**
	 * -1 means no request is pending. These keep the sound type and track across the asynchronous
	 * permission and settings flows, and each outcome resets them.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from preferences in onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * ARGB defaults, replaced by applyToolbarColors once theme or toolbar colors are known.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * bindRequested stops onStart from binding again while a bind is still pending. onStop resets
	 * both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags hide the ringtone, notification and alarm entries of the track context menu and
	 * show the share entry. The share action in the options menu is shown too.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	/** Toggles the time text visibility while blinking. */
	private boolean timerToggle = false;
	/**
	 * Posts dialog work to the thread that created the activity, so info-task callbacks can update
	 * dialogs safely.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 for none. The first of
	 * onServiceConnected or refreshTrackList to see it plays it and resets it.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder; the service instance is taken from its
			// serviceRef.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before the playlists are reconciled, so the time, title and
			// buttons show the service's current state at once.
			updateNowPlayingUi();
			if ((audioService != null) && isServicePlayingPlaylist()
					&& (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
				startBlinking();
			}
			// If the service holds a non-empty list matching this one, this activity adopts the
			// service's instance, so both share one current index. If the service holds no list or
			// an empty one, this list is handed over. A different non-empty list is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setStartPaused(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setStartPaused(false);
				}
				// A pending track index wins over autoPlayOnStart, and both are cleared so
				// auto-play happens once. Unlike refreshTrackList, this path plays without
				// checking whether the service is already busy.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					playTrackAt(0);
					autoPlayOnStart = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Selects the cache file and then queues a merge of this activity's own cache file
			// into it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.queueMerge("Radio249245_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// statusHelper is cleared along with the binding flag.
			statusHelper = null;
		}
	};
	/** Blinks the time text while paused. */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timerToggle) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timerToggle = !timerToggle;
			}
		}
	});
	/** Progress updater for the seek bar and the time text. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posts through the seek bar when it exists, and otherwise through the
						// time view.
						seekBar.postDelayed(Radio249245.this.progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(Radio249245.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share and now-playing text. For title "T", album "A", artist "R" and year "Y" it
	 * gives "T (A, R, Y)"; with only artist and year, "T (R, Y)". A public URL is appended after a
	 * space. Without a title, the URL is used alone. An empty text (e.g. null item) returns "", any
	 * other is wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean showingAlbum = (((album != null) && (album.length() > 0)) ? true : false);
				boolean showingArtist = (((artist != null) && (artist.length() > 0)) ? true : false);
				boolean showingYear = (((year != null) && (year.length() > 0)) ? true : false);
				// Parentheses are added only when at least one of album, artist and year is
				// non-empty. Example: title "Song", empty album, artist "Band", year "1999" gives
				// "Song (Band, 1999)".
				if ((showingAlbum == true) || (showingArtist == true) || (showingYear == true)) {
					title += " (";
					if (showingAlbum == true) {
						title += album;
						if (showingArtist == true) {
							title += ", " + artist;
						}
						if (showingYear == true) {
							title += (", " + year);
						}
					}
					else if (showingArtist == true) {
						title += artist;
						if (showingYear == true) {
							title += (", " + year);
						}
					}
					else if (showingYear == true) {
						title += year;
					}
					title += ")";
				}
				// Only titled web items get their URL appended. An untitled item already uses the
				// URL as its whole text.
				if (audioItem.isWebUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			}
			else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
				title = audioItem.uri;
			}
			if ((title != null) && (title.length() > 0)) {
				trackTitle = title;
			}
		}
		// listening_to is a format string that takes the built text as its one argument.
		return ((trackTitle.length() > 0) ? getString(com.FenriDex.R.string.listening_to, new Object[] { trackTitle }) : "");
	}
	/**
	 * Sets the ringtone type of a track once storage permission is granted, or asks for it.
	 * 
	 * @param audioType
	 *            the permission request code (1 ringtone, 2 notification, 3 alarm).
	 * @param trackIndex
	 *            the track index.
	 */
	private void setMediaWithPermission(final int audioType, final int trackIndex) {
		/* Save intended ringtone type and selected track index. */
		pendingPermissionCode = audioType;
		// Both fields are stored before any dialog or request, because the permission result comes
		// back later in onRequestPermissionsResult.
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Android reports no rationale on the first request and after a permanent denial, so
			// the request is made directly. The rationale dialog is shown only after an earlier
			// refusal.
			boolean neverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (neverAsk == true) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						audioType);
			}
			else {
				showPermissionRationale(getString(com.FenriDex.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							/* User tapped the allow button. */
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingPermissionCode holds audioType, so the request code tells
								// onRequestPermissionsResult which sound type to set.
								ActivityCompat.requestPermissions(Radio249245.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionCode);
								break;
							}
							/* User tapped the cancel button. */
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
		}
		else {
			// The permission is already granted, so the request code is mapped to a
			// RingtoneManager type and applied immediately. Unknown codes do nothing.
			switch (audioType) {
				case 1: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/** Initiates the loading of the playlist by the playlist manager service. */
	private void loadPlaylistIfFresh(long maxAgeMillis) {
		// Sends the playlist file name and a maximum age in milliseconds to the manager.
		// PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
		Intent intent = new Intent("com.FenriDex.Radio249245.PlaylistManager.action.LOAD", null,
				this, Radio249245_PlaylistManager.class);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME",
				"Radio249245_playlist.json");
		intent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/** Fills the track info fields from the item and the stream metadata and shows the track info dialog. */
	private void showTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		// The arguments are copied into finals for the posted runnable. This method is called from
		// info-task callbacks as well as from the UI thread.
		final AudioItem savedAudioItem = audioItem;
		final StreamMetadata savedMetadata = metadata;
		// Clearing the task and pending item first means the progress dialog's cancel listener and
		// onSaveInstanceState no longer see a fetch in progress.
		trackInfoTask = null;
		pendingInfoItem = null;
		/* Show the item's information in a dialog. */
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String status = "";
					// With no metadata, or the shared empty instance, only the item title is shown
					// and the status section stays empty, so onPrepareDialog hides it.
					if ((savedMetadata == null) || (savedMetadata == StreamMetadata.empty())) {
						trackInfoTitle = savedAudioItem.title;
					}
					else {
						String lineSep = System.getProperty("line.separator");
						// The stream name, when present, follows the item title after a blank
						// line.
						if ((savedMetadata.getName().length() > 0) == true) {
							trackInfoTitle = savedAudioItem.title + lineSep
									+ lineSep + savedMetadata.getName();
						}
						else {
							trackInfoTitle = savedAudioItem.title;
						}
						// The status text lists online or offline state, current and total
						// listeners, peak listeners, maximum listeners and bitrate, one per line,
						// with no separator after the last line.
						status += (getString((savedMetadata.online != 0) ? com.FenriDex.R.string.metadata_status_online
								: com.FenriDex.R.string.metadata_status_offline) + lineSep);
						status += (getString(com.FenriDex.R.string.metadata_current_listeners,
								savedMetadata.currentListeners, savedMetadata.totalListeners)
								+ lineSep);
						status += (getString(com.FenriDex.R.string.metadata_peak_listeners,
								savedMetadata.peakListeners) + lineSep);
						status += (getString(com.FenriDex.R.string.metadata_max_listeners,
								savedMetadata.maxListeners) + lineSep);
						status += getString(com.FenriDex.R.string.metadata_bitrate,
								savedMetadata.bitrate);
					}
					trackInfoShoutcast = status;
					// Artist, album and year are cleared so that onPrepareDialog hides those rows
					// for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = savedAudioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(savedAudioItem.uri);
				}
			});
		}
	}
	/**
	 * Saves the playback order.
	 * 
	 * @param newPlaylistMode
	 *            the new playlist mode value.
	 * @param message
	 *            the message to display, or <code>NULL</code> to hide any message.
	 */
	private void setPlaybackOrder(Playlist.PlaybackOrder newPlaylistMode, String message) {
		// Both the activity list and the service list are updated, so the new order applies
		// whether or not the service is playing this list.
		if (playlist != null) {
			playlist.playbackOrder = newPlaylistMode;
		}
		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null) {
			/* Set order for currently playing list in service. */
			serviceList.playbackOrder = newPlaylistMode;
		}
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name, which getPlaybackOrder parses back with valueOf. commit
				// writes synchronously.
				editor.putString("PLAYLIST_MODE", newPlaylistMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	/**
	 * Saves repeat mode.
	 * 
	 * @param newRepeatMode
	 *            the new repeat mode value.
	 * @param message
	 *            the message to display, or <code>NULL</code> to hide any message.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		if (audioService != null) {
			// The service receives the mode through its own setter, and this activity's list gets
			// it directly.
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		/* Save new repeat mode value to shared preferences. */
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under REPEAT_MODE. Loaded and expanded playlists still start with OFF.
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	/** Points the new playlist to the service's current track and hands it to the service. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or new list this does nothing. Without a service list the new list is
		// handed over as it is.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkLoaded();
				// matches compares against the playlist field. If the service list neither matches
				// it nor is the same as the new list, the service is playing something else and is
				// left untouched.
				if (servicePlaylist.matches(playlist) == false) {
					if (servicePlaylist.isSameAs(newPlaylist) == false) {
						return;
					}
					/* Tracks identical, copy position by index. */
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					if ((newTrackIndex == -1)
							|| (AudioItem.areSame(servicePlaylist.getItem(newTrackIndex),
									audioService.getCurrentItem()) == false)) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							newTrackIndex = newPlaylist.indexOf(serviceTrack);
							/* Compare URLs if the item is not found. */
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOf(serviceTrack.uri);
							}
						}
						else {
							newTrackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				/* Sync player state with player state in audio service. */
				newPlaylist.playerState = audioService.getPlayerState();
			}
			/* Update the audio service with the new playlist. */
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/** Checks whether the given server response differs from the last bad one. */
	private boolean isNewHtml(String html) {
		// True for any non-null value that differs from lastBadHtml. While lastBadHtml is null,
		// every non-null uri counts as new.
		return (((html != null) && (html.equals(lastBadHtml) == false)) ? true : false);
	}
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener dismissListener) {
		// Both buttons share one listener, which tells them apart by the which argument. The
		// cancel listener covers dismissal with back or an outside tap.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(dismissListener)
				.create()
				.show();
	}
	/** Updates the play buttons based on player state. */
	private void updatePlayButtons(boolean playing) {
		// The pause button shows only when playing is true and the service holds this list.
		// Example: the service playing another playlist leaves the play button visible.
		boolean playAvailable = (((playing == false) || (isServicePlayingPlaylist() == false)) ? false
				: true);
		if (playButton == null) {
			// Views are looked up lazily, because the controls come from a ViewStub inflated in
			// onCreate.
			playButton = (ImageButton) findViewById(com.FenriDex.R.id.play);
		}
		if (playButton != null) {
			if (playAvailable == false) {
				playButton.setVisibility(View.VISIBLE);
			}
			else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.FenriDex.R.id.pause);
		}
		if (pauseButton != null) {
			if (playAvailable == true) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/** Asks the user to allow modifying system settings before setting a sound. */
	private void requestWriteSettingsAndSet(final int audioType, final int trackIndex) {
		/* Save intended ringtone type and selected track index. */
		pendingPermissionCode = audioType;
		// Stored before the dialog, because the settings screen result arrives later in
		// onActivityResult, which continues through setMediaWithPermission.
		pendingTrackIndex = trackIndex;
		String message = getString(com.FenriDex.R.string.write_settings_permission_request);
		showPermissionRationale(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					/* User tapped the allow button. */
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings screen for this package, and waits for
						// its result under SET_SETTINGS_REQUEST.
						intent.setData(Uri.parse("package:com.FenriDex"));
						startActivityForResult(intent, SET_SETTINGS_REQUEST);
						return;
					}
					/* User tapped the cancel button. */
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						return;
					}
					default: {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	/**
	 * Shows a toast.
	 * 
	 * @param message
	 *            the text to display.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is reused, so a new message replaces the one on screen instead of queuing
			// after it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/** Colors the music controls; -1 takes the color from the toolbar theme. */
	private void applyToolbarColors(int color) {
		// -1 means the color is taken from the toolbar theme as a contrast color. If the theme
		// attribute doesn't resolve, primaryColor keeps its previous value.
		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, com.FenriDex.R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, themeId));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		// secondaryColor is a blend of the toolbar theme color with primaryColor. Without the
		// theme it equals primaryColor.
		int themeId = ThemeUtils.resolveThemeAttr(this, com.FenriDex.R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeResource(this, themeId), primaryColor);
		}
		ImageView imageView;
		// The play, pause and stop icons are tinted with SRC_IN, and the title and time texts use
		// the same color.
		imageView = (ImageView) findViewById(com.FenriDex.R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.FenriDex.R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(com.FenriDex.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(com.FenriDex.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(com.FenriDex.R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Sets a track as ringtone, notification or alarm sound through the set ringtone service.
	 * 
	 * @param trackIndex
	 *            the track index.
	 * @param audioType
	 *            the sound type (from the TYPE_ constants in {@code RingtoneManager}).
	 */
	private void setTrackAsSound(int trackIndex, int audioType) {
		// Checks run in this order: storage mounted, playlist present, index valid, item not a
		// live stream, telephony present for a ringtone. Each failure shows a toast and stops.
		if (isStorageMounted() == true) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex) == true) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.trackType.isLiveStream() == true) {
						/* Item is live stream. Show custom message. */
						String title = getString(com.FenriDex.R.string.unable_to_set_live_stream,
								new Object[] { getSoundTypeName(audioType) });
						Toast.makeText(this, title, Toast.LENGTH_LONG).show();
						return;
					}
					// Devices without a phone radio can't use a ringtone, but notification and
					// alarm sounds are still allowed.
					if ((hasTelephony() == false) && (audioType == RingtoneManager.TYPE_RINGTONE)) {
						/* Device doesn't have telephony and ringtone type requested. */
						Toast.makeText(this, com.FenriDex.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The actual file work is done by SetRingtoneService from the item, the
					// playlist folder and the sound type. SetRingtoneReceiver gets its broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.FenriDex.SetRingtoneService.RINGTONE_TYPE", audioType);
					startService(intent);
					return;
				}
				Toast.makeText(this, com.FenriDex.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			/* No playlist to set track from. */
			Toast.makeText(this, com.FenriDex.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(
				this,
				getString(com.FenriDex.R.string.unable_to_set_no_external_storage,
						new Object[] { getSoundTypeName(audioType) }), Toast.LENGTH_LONG).show();
	}
	/**
	 * Sets the time text view and updates the view reference if null.
	 * 
	 * @param time
	 *            the time value to set.
	 */
	private void setTimeText(String time) {
		// Looked up lazily, because onStop doesn't clear this view but the controls are inflated
		// from a stub.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.FenriDex.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	/**
	 * Plays the specified track index.
	 * 
	 * @param trackIndex
	 *            the track index.
	 */
	private void playTrackAt(int trackIndex) {
		/* Set the specified track as the current track. */
		if (playlist != null) {
			// The current index is set before the service gets the list, so the play intent and
			// the list agree on the track.
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView
				.getAdapter();
		// The adapter item only confirms that the index exists. A null adapter or item means
		// nothing starts.
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setStartPaused(false);
			// startService delivers the play command with the track index, and keeps the service
			// running beyond the binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.FenriDex.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached view makes the next updateNowPlayingUi, which sets the title
			// only when this view is null, refresh the title for the new track.
			trackTitleView = null;
			if (serviceBound == false) {
				bindRequested = true;
				// When not yet bound, the same intent binds the service, and onServiceConnected
				// refreshes the UI. Otherwise the refresh happens here.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}
	/**
	 * Sets the track title text view and updates the view reference if null.
	 * 
	 * @param title
	 *            the title to set.
	 */
	private void setTrackTitleText(String title) {
		// statusText is updated even when the view isn't found, so the saved state and the
		// no_track comparisons stay current.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.FenriDex.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	/**
	 * Gets a localized sound type name.
	 * 
	 * @param audioType
	 *            the sound type (from the TYPE_ constants in {@code RingtoneManager}).
	 * @return the localized sound type name.
	 */
	private String getSoundTypeName(int audioType) {
		int typeId = 0;
		switch (audioType) {
			case RingtoneManager.TYPE_ALARM: {
				typeId = com.FenriDex.R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeId = com.FenriDex.R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				typeId = com.FenriDex.R.string.ringtone;
				break;
			}
			default: {
				// Only the three RingtoneManager types used by setTrackAsSound are valid. Any
				// other value throws.
				throw (new IllegalArgumentException("Invalid type: " + audioType));
			}
		}
		return (getString(typeId));
	}
	/** Builds the analytics event name. */
	private static String getEventName() {
		// Produces "radio_event" from the activity type name.
		return ("Radio".toLowerCase() + "_event");
	}
	/** Initiates the expanding of the playlist source. */
	private void expandPlaylist() {
		// The manager is first given an empty list shell carrying the name, id, order and repeat
		// mode, and then asked to fill it from the four resource arrays and save it to the
		// playlist file.
		Intent intent = new Intent("com.FenriDex.Radio249245.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio249245_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio249245/radio_playlist_4";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// Uses the same id as the list built in onCreate, so expanded and directly built lists
		// identify as the same playlist.
		builder.id = this.getClass().getName();
		Radio249245_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID",
				com.FenriDex.R.array.Radio249245_track_files);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID",
				com.FenriDex.R.array.Radio249245_track_titles);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.FenriDex.R.array.Radio249245_track_descriptions);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.FenriDex.R.array.Radio249245_track_types);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME",
				"Radio249245_playlist.json");
		intent.putExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shown now and hidden by the EXPANDED or ERROR_EXPANDING broadcasts.
		showRefreshAction();
	}
	/** Updates the track list adapter with the new playlist. */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as both its click listener and
			// its context-menu listener. Later calls only swap the playlist.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, com.FenriDex.R.layout.audio_list_row_radio249245));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row saved by saveListPosition, even after a list swap.
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean urlMatch = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different list.
				// The flags are cleared either way.
				if ((audioService.isActive() == false)
						|| ((audioService.isPaused() == true) && (urlMatch == false))) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart == true) {
				boolean urlMatch = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isActive() == false)
						|| ((audioService.isPaused() == true) && (urlMatch == false))) {
					playTrackAt(0);
				}
				autoPlayOnStart = false;
			}
		}
	}
	/** Gets the player settings. */
	private SharedPreferences getPlayerPrefs() {
		// One preferences file holds the playback order and the repeat mode.
		return (getSharedPreferences("com.FenriDex.AudioActivity", MODE_PRIVATE));
	}
	/** Gets the playback order (shuffle or sequential). */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		// A saved order wins. valueOf throws if the stored name isn't a PlaybackOrder constant.
		// Without one, the current list, then the service, then SEQUENTIAL supply the order.
		String savedOrder = getPlayerPrefs().getString("PLAYLIST_MODE", null);
		Playlist.PlaybackOrder order = ((savedOrder != null) ? Playlist.PlaybackOrder.valueOf(savedOrder) : null);
		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			}
			else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			}
			else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return (order);
	}
	/** Restores the saved list position. */
	private void restoreListPosition() {
		// Reads the activity-private preferences. With nothing saved, index 0 scrolls to the top.
		SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
		if (savedValues != null) {
			int listIndex = savedValues
					.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/** Saves the list position and player state. */
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0. The player state and current
			// track are saved alongside.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
			if (savedValues != null) {
				SharedPreferences.Editor editor = savedValues.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if ((playlist != null)) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/** Gets whether the service is playing a playlist that matches this activity's playlist. */
	private boolean isServicePlayingPlaylist() {
		// False whenever either side is missing. Otherwise isSameAs decides, with the service's
		// list possibly null.
		return (((audioService == null) || (playlist == null) || (playlist
				.isSameAs(audioService.getPlaylist()) == false)) ? false : true);
	}
	/** Checks whether the app may modify system settings. */
	private boolean canWriteSystemSettings() {
		boolean writable = true;
		// Before API 23 there is no runtime check for writing settings, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writable = Settings.System.canWrite(this);
		}
		return (writable);
	}
	/** Gets whether the device supports telephony. */
	private boolean hasTelephony() {
		// Defaults to true when the telephony manager is unavailable. Only PHONE_TYPE_NONE counts
		// as no telephony.
		boolean found = true;
		TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyService != null) {
			if (telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				found = false;
			}
		}
		return (found);
	}
	private static boolean isStorageMounted() {
		boolean mounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mounted = true;
		}
		return (mounted);
	}
	/** Displays a progress indicator in the refresh action, or remembers to do so once it exists. */
	private void showRefreshAction() {
		boolean delayed = false;
		// Before the menu exists the request is remembered in startProgressWhenReady, and
		// onCreateOptionsMenu applies it.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, com.FenriDex.R.layout.actionbar_indeterminate_progress);
		}
		else {
			delayed = true;
		}
		startProgressWhenReady = delayed;
	}
	/** Hides the progress indicator if it's running. */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Clearing the flag stops a later menu creation from restarting the progress.
		startProgressWhenReady = false;
	}
	/** Starts blinking the time text. */
	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}
	/** Stops blinking the time text and shows it. */
	private void stopBlinking() {
		// Visibility is restored only when the time view is known, so a blink can't leave it
		// hidden.
		if ((blinkHelper != null) && (currentTimeView != null)) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/** Resets the seek bar and the time text. */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.FenriDex.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	/** Updates the activity UI with the currently playing item. */
	private void updateNowPlayingUi() {
		// Does nothing unless the service holds this list.
		if ((audioService != null) && (isServicePlayingPlaylist() == true)) {
			if (audioService.isActive() == true) {
				// The title is fetched only when the cached view is null, which happens after
				// onStop or playTrackAt cleared it.
				if (trackTitleView == null) {
					setTrackTitleText(audioService.getTrackTitle());
				}
				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if ((audioService.isPlaying() == true) && (currentTimeView != null)) {
					// Starts progressUpdater one second from now, and it keeps rescheduling itself
					// while playing.
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.FenriDex.Radio249245.PlaylistManager.action.SAVE", null,
				this, Radio249245_PlaylistManager.class);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME",
				"Radio249245_playlist.json");
		// The manager saves whatever list it holds, so this list is handed over before the save
		// starts.
		Radio249245_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	@Override
	public final void onTrackClick(int pos) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (pos < 0) {
			return;
		}
		playTrackAt(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
		// The group id encodes the action and the item id encodes the track position.
		// onContextItemSelected decodes both. Invalid positions get an empty menu.
		if ((playlist != null) && playlist.isValidIndex(pos)) {
			AudioItem track = playlist.getItem(pos);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, pos, 0, com.FenriDex.R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(com.FenriDex.R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setTrackAsSound.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, pos, 0, com.FenriDex.R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, pos, 0, com.FenriDex.R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, pos, 0, com.FenriDex.R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed == true) {
				menu.add(4, pos, 0, com.FenriDex.R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.FenriDex.R.string.Radio249245_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.FenriDex.R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		// The shared checker decides whether the parent screen can be reached.
		return parentResolver.check(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* Write settings permission request. */
		if (requestCode == SET_SETTINGS_REQUEST) {
			if (canWriteSystemSettings() == true) {
				if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
					setMediaWithPermission(pendingPermissionCode, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == com.FenriDex.R.id.play) {
				if (audioService != null) {
					/* Update the audio service with the current playlist instance. */
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.FenriDex.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == com.FenriDex.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService
							.getClass()));
				}
			}
			else if (id == com.FenriDex.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService
							.getClass()));
				}
			}
			else if (id == com.FenriDex.R.id.prev) {
				// When the service plays this list it moves tracks itself. Otherwise only the
				// local current index moves and the rows are redrawn.
				if (isServicePlayingPlaylist()) {
					Intent action = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(action);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					/* No playlist to move backwards in. */
					Toast toast = Toast.makeText(this,
							com.FenriDex.R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if (id == com.FenriDex.R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent action = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(action);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					/* No playlist to move forward in. */
					Toast toast = Toast.makeText(this,
							com.FenriDex.R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if (id == com.FenriDex.R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle based on the stored order, not the list
				// field.
				if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(com.FenriDex.R.string.audio_shuffle_is_on));
				}
				else {
					setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(com.FenriDex.R.string.audio_shuffle_is_off));
				}
			}
			else if (id == com.FenriDex.R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming
				// the new mode. Without a list it starts from OFF.
				switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.FenriDex.R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.FenriDex.R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.FenriDex.R.string.repeat_is_off));
						break;
					}
					default:{
						break;
					}
				}
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no track, so it goes to the superclass.
		int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				/* Track info. */
				case 6: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							// Only the item is stored here. onPrepareDialog for the progress
							// dialog starts the fetch, which also lets the fetch restart after
							// recreation.
							pendingInfoItem = track;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;
				}
				/* Ringtone. */
				case 1: {
					if (ringtoneAllowed) {
						// System write permission comes first, through the settings screen. After
						// that, setMediaWithPermission handles the storage permission.
						if (canWriteSystemSettings()) {
							setMediaWithPermission(RINGTONE_PERMISSION_REQUEST, id);
						}
						else {
							requestWriteSettingsAndSet(RINGTONE_PERMISSION_REQUEST, id);
						}
					}
					break;
				}
				/* Notification sound. */
				case 2: {
					if (notificationAllowed) {
						if (canWriteSystemSettings()) {
							setMediaWithPermission(NOTIFICATION_PERMISSION_REQUEST, id);
						}
						else {
							requestWriteSettingsAndSet(NOTIFICATION_PERMISSION_REQUEST, id);
						}
					}
					break;
				}
				/* Alarm sound. */
				case 3: {
					if (alarmAllowed) {
						if (canWriteSystemSettings()) {
							setMediaWithPermission(ALARM_PERMISSION_REQUEST, id);
						}
						else {
							requestWriteSettingsAndSet(ALARM_PERMISSION_REQUEST, id);
						}
					}
					break;
				}
				/* Share. */
				case 4: {
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(id);
							if (track != null) {
								String shareTrackText = buildNowPlayingText(track);
								// An empty share text, for example from an untitled item with no
								// uri, falls back to listening_to with the app name.
								String trackTitle = (shareTrackText.length() == 0 ? getString(
										com.FenriDex.R.string.listening_to,
										new Object[] { AppUtils
												.getDisplayName(this, appNameResId) })
										: shareTrackText);
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
							}
							else {
								Toast.makeText(this, com.FenriDex.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, com.FenriDex.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				/* Download and play. */
				case 11: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if ((track != null) && track.isCacheable() && !track.trackType.isLiveStream()) {
							// The PLAY PendingIntent carries the track index, playlist id, manager
							// prefix, title and a nested PendingIntent that reloads the playlist.
							// Distinct request codes from IdGenerator keep the two PendingIntents
							// from matching each other, since they differ only in their extras.
							int notificationId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String trackTitle = track.title;
							Intent action = new Intent("com.FenriDex.audio.action.PLAY", null,
									this, AudioService.class);
							action.putExtra("com.FenriDex.extra.TRACK_INDEX", id);
							action.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								action.putExtra("com.FenriDex.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							action.putExtra("com.FenriDex.extra.PLAYLIST_MANAGER_PREFIX",
									Radio249245_PlaylistManager.getActionPrefix());
							if ((trackTitle != null) && !trackTitle.isEmpty()) {
								action.putExtra("com.FenriDex.extra.TITLE", trackTitle);
							}
							Intent loadListIntent = Radio249245_PlaylistManager
									.createLoadIntent(this, "Radio249245_playlist.json");
							action.putExtra("com.FenriDex.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadListIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, notificationId,
									action, 0);
							if (pendingIntent != null) {
								// A bound cache service gets the download directly. Otherwise a
								// DOWNLOAD intent starts the service with the same autoplay
								// PendingIntent.
								if (cacheService != null) {
									cacheService.download(track.uri, false, true, pendingIntent);
								}
								else {
									Intent download = new Intent(
											"com.FenriDex.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.FenriDex.extra.FROM_URI", track.uri);
									download.putExtra("com.FenriDex.extra.AUTOPLAY", true);
									download.putExtra("com.FenriDex.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(download);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this,
										com.FenriDex.R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				/* Download. */
				case 12: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if ((track != null) && track.isCacheable() && !track.trackType.isLiveStream()) {
							// Without a bound cache service the download goes through an intent
							// with autoplay off.
							if (cacheService == null) {
								Intent download = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.FenriDex.extra.FROM_URI", track.uri);
								download.putExtra("com.FenriDex.extra.AUTOPLAY", false);
								startService(download);
							}
							else {
								cacheService.startDownload(track.uri);
							}
						}
					}
					break;
				}
				/* Cancel download. */
				case 13: {
					// Cancelling needs the bound cache service. Without it the tap does nothing.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				/* Play. */
				case 14:
				case 15: {
					playTrackAt(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				/* Pause. */
				case 16: {
					// Pause and stop apply only when this row is the service's current track in
					// this list.
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setStartPaused(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				/* Stop. */
				case 17: {
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setStartPaused(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				/* Remove from cache. */
				case 18: {
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						// For the current track the service's playback is reset as well. In both
						// cases the item's cache progress drops to 0 and the rows are redrawn.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setStartPaused(false);
							audioService.resetPlayback();
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(id), 0);
							}
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(id), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				/* Delete the cached file. */
				case 19: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							// Deletes through the bound service when available, and otherwise
							// through a DELETE intent carrying the uri.
							if (cacheService == null) {
								Intent delete = new Intent("com.FenriDex.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.FenriDex.extra.FROM_URI", track.uri);
								startService(delete);
							}
							else {
								cacheService.deleteCachedFile(track.uri);
							}
						}
					}
					break;
				}
				default: {
					return (super.onContextItemSelected(item));
				}
			}
			return (true);
		}
		return (super.onContextItemSelected(item));
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// broadcastManager must exist before onStart registers the receivers.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.FenriDex.R.string.Radio249245_activity_title);
		/* Set up the music controls and display them. */
		ViewStub viewStub = (ViewStub) findViewById(com.FenriDex.R.id.music_controls);
		if (viewStub != null) {
			// Inflates the radio controls into the stub. NO_ID leaves the inflated root with the
			// id from its own layout.
			viewStub.setLayoutResource(com.FenriDex.R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		/* Set up the control buttons. */
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.FenriDex.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.FenriDex.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(com.FenriDex.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(com.FenriDex.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// A LinearLayoutManager is kept in a field, because saveListPosition and
		// restoreListPosition need it.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}
		/* Restore track info state if it was displayed or being fetched previously. */
		boolean lastShowingTrackInfo;
		if (savedInstanceState != null) {
			// A fetch that was in progress counts as showing track info. This shortens the reload
			// age passed below.
			lastShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = lastShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				lastShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			lastShowingTrackInfo = false;
		}
		/* Auto play the track passed in the intent, if any. */
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// autoPlayTrack is read from the launching intent. fromNotification suppresses the
			// first-track auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}
		// Only a fresh creation that didn't come from a notification auto-plays track 0, and it
		// does so once the service or list is ready.
		autoPlayOnStart = ((savedInstanceState == null) && (fromNotification == false) ? true : false);
		/* Update the adapter and playlist. */
		if (Radio249245_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, com.FenriDex.R.array.Radio249245_track_types,
					com.FenriDex.R.array.Radio249245_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes a one-day age limit (86,400,000 ms) normally, and 0 when track info was
				// showing or being fetched.
				loadPlaylistIfFresh(((showingTrackInfo == false) && (lastShowingTrackInfo == false)) ? 86400000L : 0L);
			}
			else {
				// A list that can't be expanded is built in place from the four resource arrays,
				// and is shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio249245/radio_playlist_4";
				builder = builder.withResources(this,
						com.FenriDex.R.array.Radio249245_track_files,
						com.FenriDex.R.array.Radio249245_track_titles,
						com.FenriDex.R.array.Radio249245_track_descriptions,
						com.FenriDex.R.array.Radio249245_track_types
						);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playbackOrder = getPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = this.getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		}
		else {
			// After recreation the saved expandability flags are kept. Only a fresh start computes
			// them while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						com.FenriDex.R.array.Radio249245_track_types, com.FenriDex.R.array.Radio249245_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio249245_PlaylistManager.isExpanding(this) == true) {
				showRefreshAction();
			}
		}
		/* Set audio stream. */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		/* Set up ads in the content layout. */
		LinearLayout adLayout = (LinearLayout) findViewById(com.FenriDex.R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		// The display rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes the control colors from the toolbar theme until onToolbarSwatchReady provides
		// real ones.
		applyToolbarColors(-1);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Both the OK button and cancellation clear showingTrackInfo, so a recreated activity
			// doesn't reopen the dialog.
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(com.FenriDex.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(com.FenriDex.R.string.track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			/* Progress while track info is fetched. */
			case GETTING_TRACK_INFO_DIALOG: {
				// Cancelling the progress dialog cancels the fetch and drops the dialog, so the
				// next showDialog builds a fresh one.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(com.FenriDex.R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return (dialog);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.FenriDex.R.menu.radio_list_options_menu, menu);
		MenuItem item;
		// The share action stays in the toolbar when enabled, and is removed from the menu
		// otherwise.
		if (shareActionVisible) {
			item = menu.findItem(com.FenriDex.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.FenriDex.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.FenriDex.R.id.share);
		}
		// The refresh item is kept only for expandable lists. Progress requested before the menu
		// existed is applied now.
		if (needRefreshAction == true) {
			refreshMenuItem = menu.findItem(com.FenriDex.R.id.refresh);
			if (startProgressWhenReady == true) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(com.FenriDex.R.id.refresh);
		}
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		/* Set up ads in the content layout. */
		LinearLayout adLayout = (LinearLayout) findViewById(com.FenriDex.R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}
	@Override
	public void onDestroy() {
		// The fetch is cancelled so its callbacks don't touch a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/* Handle item selection */
		boolean showToast = false;
		int itemId = item.getItemId();
		if (itemId == com.FenriDex.R.id.goto_current_track) {
			Toast.makeText(this, com.FenriDex.R.string.no_current_track, Toast.LENGTH_LONG).show();
			showToast = true;
		}
		else if (itemId == com.FenriDex.R.id.refresh) {
			// The scroll position is saved before re-expanding, so refreshTrackList can scroll
			// back to it.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			showToast = true;
		}
		else if (itemId == com.FenriDex.R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				showToast = true;
			}
		}
		else if (itemId == com.FenriDex.R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				showToast = true;
			}
		}
		else if (itemId == com.FenriDex.R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				showToast = true;
			}
		}
		else if (itemId == com.FenriDex.R.id.share) {
			String trackText = "";
			// The share text comes from the service's title, unless that is the no_track text,
			// plus the URL of a web item. Without an active service it comes from the list's
			// current item, and finally from the app name.
			if ((audioService != null) && (audioService.isActive() == true)) {
				String trackTitle = audioService.getTrackTitle();
				/* Check whether track title exists. */
				if ((trackTitle != null) && (trackTitle.length() > 0)) {
					if (trackTitle.equals(getString(com.FenriDex.R.string.no_track)) == false) {
						trackText = getString(com.FenriDex.R.string.listening_to, new Object[] { trackTitle });
					}
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if ((currentTrack != null) && (currentTrack.isWebUrl() == true)) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += currentTrack.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				trackText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (trackText.length() == 0) {
				trackText = getString(com.FenriDex.R.string.listening_to,
						new Object[] { AppUtils.getDisplayName(this, appNameResId) });
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
			startActivity(shareIntent);
			showToast = true;
		}
		else if (itemId == com.FenriDex.R.id.shuffle_mode_off) {
			setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
		}
		else if (itemId == com.FenriDex.R.id.shuffle_mode_on) {
			setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
		}
		else if (itemId == com.FenriDex.R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService
						.getClass()));
			}
			showToast = true;
		}
		return (showToast || super.onOptionsItemSelected(item));
	}
	@Override
	public void onPause() {
		super.onPause();
		/* Save list view position as last viewed. */
		saveListPosition();
		configChanging = false;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG: {
				// Each of the artist, album, year, status and description rows appears only when
				// its value is non-empty. The title falls back to track_has_no_title.
				if ((showingTrackInfo == true) && (trackInfoView != null)) {
					TextView textView = (TextView) trackInfoView
							.findViewById(com.FenriDex.R.id.title_text);
					if (textView != null) {
						String title = (((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
								: getString(com.FenriDex.R.string.track_has_no_title));
						textView.setText(title);
					}
					View lineView;
					View headingView = trackInfoView
							.findViewById(com.FenriDex.R.id.artist_heading);
					lineView = trackInfoView.findViewById(com.FenriDex.R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(com.FenriDex.R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
							.findViewById(com.FenriDex.R.id.album_heading);
					lineView = trackInfoView.findViewById(com.FenriDex.R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(com.FenriDex.R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
							.findViewById(com.FenriDex.R.id.year_heading);
					lineView = trackInfoView.findViewById(com.FenriDex.R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(com.FenriDex.R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
							.findViewById(com.FenriDex.R.id.shoutcast_heading);
					lineView = trackInfoView
							.findViewById(com.FenriDex.R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(com.FenriDex.R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
							.findViewById(com.FenriDex.R.id.description_heading);
					lineView = trackInfoView.findViewById(com.FenriDex.R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(com.FenriDex.R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(com.FenriDex.R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll is applied after the dialog lays out its
								// content.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case GETTING_TRACK_INFO_DIALOG: {
				final AudioItem trackInfoItem = pendingInfoItem;
				if (trackInfoItem != null) {
					// A live stream is fetched unless its uri equals lastBadHtml, in which case
					// the dialog opens with empty metadata at once.
					if (trackInfoItem.trackType.isLiveStream()) {
						if (isNewHtml(trackInfoItem.uri)) {
							pendingInfoItem = trackInfoItem;
							LiveStreamInfoTask task = new LiveStreamInfoTask(new LiveStreamInfoTask.LiveStreamInfoTaskCallback() {
								@Override
								public void onInfoSuccess(String url, StreamMetadata metadata) {
									showTrackInfo(trackInfoItem, metadata);
								}
								@Override
								public void onInfoComplete(String url, StreamMetadata metadata, String html) {
									// A non-null HTML response marks the stream's uri, so later
									// requests skip the fetch.
									if (html != null) {
										lastBadHtml = trackInfoItem.uri;
									}
								}
								@Override
								public void onInfoError(String url) {
									showTrackInfo(trackInfoItem, null);
								}
							});
							trackInfoTask = task;
							task.execute(new String[] { trackInfoItem.uri });
						}
						else {
							showTrackInfo(trackInfoItem, StreamMetadata.empty());
						}
						break;
					}
					// Non-live items share one callback. onInfoError delegates with null info, so
					// the item's own fields are shown instead.
					pendingInfoItem = trackInfoItem;
					AssetInfoTask.AssetInfoTaskCallback callback = new AssetInfoTask.AssetInfoTaskCallback() {
						@Override
						public void onInfoError(String url) {
							onInfoSuccess(url, null);
						}
						@Override
						public void onInfoSuccess(String url, AudioMetadata info) {
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							trackInfoTitle = (info != null ? info.title : trackInfoItem.title);
							trackInfoAlbum = (info != null ? info.album : trackInfoItem.album);
							trackInfoArtist = (info != null ? info.artist : trackInfoItem.artist);
							trackInfoYear = (info != null ? info.year : trackInfoItem.year);
							trackInfoShoutcast = "";
							trackInfoDescription = trackInfoItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};
					if (trackInfoItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String uri = trackInfoItem.uri;
							// Asset paths get the playlist folder prefixed when it is non-empty.
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
							String folder = ((playlist != null) ? playlist.folder : null);
							boolean hasFolder = ((folder != null)
									&& ("".equals(folder) == false) ? true : false);
							if (hasFolder == true) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackInfoItem, null);
									}
								});
							}
						}
					}
					else {
						HttpTrackInfoTask task = new HttpTrackInfoTask(
								callback);
						trackInfoTask = task;
						task.execute(new String[] { trackInfoItem.uri });
					}
				}
				else {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return (super.onPrepareOptionsMenu(menu));
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			/* Ringtone permission requested and result returned. */
			case RINGTONE_PERMISSION_REQUEST: {
				// grantResults can be empty when the request is interrupted, so both its length
				// and its first value are checked.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			/* Notification sound permission requested and result returned. */
			case NOTIFICATION_PERMISSION_REQUEST: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			/* Alarm permission requested and result returned. */
			case ALARM_PERMISSION_REQUEST: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, granted or not.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		/* Reload or re-expand an expandable playlist depending on its saved status. */
		if (playlistExpandable == true) {
			AdHelper.refresh();
			PlaylistStatus status = Radio249245_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfFresh(1000 * 60 * 60 * 24);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the mark.
		configChanging = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read in onCreate, including "LastBad7Html".
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo == true) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(com.FenriDex.R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read live from the dialog, so the reopened dialog returns
				// to the same spot.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	@Override
	public void onStart() {
		super.onStart();
		// playbackMode is refreshed from preferences each time the activity starts.
		playbackMode = PodcastPreferences.getPlayerType(this);
		/* Bind to the service. */
		if ((serviceBound == false) && (bindRequested == false)) {
			// Binds with the START action and player type 3. bindRequested guards against a second
			// bind before the connection arrives.
			bindRequested = true;
			Intent intent = new Intent("com.FenriDex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		/* Subscribe to audio service broadcast notifications. */
		if (audioReceiver == null) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// nulls the field, so each start registers it once.
			IntentFilter filter = new IntentFilter(
					"com.FenriDex.broadcast.STATE_CHANGED");
			filter.addAction("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.FenriDex.broadcast.POSITION_CHANGED");
			filter.addAction("com.FenriDex.broadcast.TRACK_CHANGED");
			filter.addAction("com.FenriDex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		/* Subscribe to set ringtone broadcast notifications. */
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.FenriDex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.FenriDex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		/* Subscribe to the playlist manager broadcast notifications. */
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.FenriDex.Radio249245.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.FenriDex.Radio249245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.FenriDex.Radio249245.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.FenriDex.Radio249245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.FenriDex.Radio249245.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls from a service that is already bound.
		updateNowPlayingUi();
	}
	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved on stop, unless the manager is already saving or expanding
		// it.
		if ((playlistExpandable == true) && (Radio249245_PlaylistManager.isSavingOrExpanding(this) == false)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		/* Disconnect from the audio service. */
		if ((serviceBound == true) || (bindRequested == true)) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		/* Un-subscribe from audio service broadcast notifications. */
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		/* Un-subscribe from set ringtone broadcast notifications. */
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		/* Un-subscribe from playlist manager broadcast notifications. */
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		/* Clean up playback-related views. */
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foreground) {
		// A background color of -1 means none is given, and the controls keep their color. The
		// foreground goes to applyToolbarColors, where -1 also means the theme color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(com.FenriDex.R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foreground);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		// Supplies the layout to the superclass, which calls this method to install the content
		// view.
		setContentView(com.FenriDex.R.layout.audio_main);
	}
}

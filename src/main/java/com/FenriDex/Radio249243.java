/*
 * Runs a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, mostly by sending it action intents through startService. The playlist is
 * either built at once from resource arrays, or loaded and expanded by the playlist manager
 * service, whose results come back as local broadcasts to PlaylistManagerReceiver; that receiver
 * swaps in the new playlist, reconciles it with the service and redraws the list. Player
 * broadcasts drive the toolbar controls: title, time, play or pause button and a blinking time
 * while paused. Each row's context menu sets ringtones through a two-step permission flow, shares,
 * downloads through AudioCacheService, or fetches track info for a dialog. onStart binds the
 * service and registers the receivers, onStop undoes both, and list position and playback modes
 * persist in SharedPreferences.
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
 * The activity is its own click listener for the toolbar buttons, and refreshList passes it to
 * AudioListAdapter as both the row-click and the row context-menu listener, so row taps arrive in
 * onTrackClick and menu building in onCreateTrackContextMenu.
 */
public class Radio249243 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuListener
{
	//------------------------------------------------------------------------------
	// Constants
	//------------------------------------------------------------------------------

	// Dialog IDs
	private static final int DIALOG_GET_METADATA = 3;
	/**
	 * DIALOG_GET_METADATA is a progress dialog whose onPrepareDialog starts the metadata fetch for
	 * pendingItem. When the fetch ends it is removed and DIALOG_TRACK_INFO is shown, filled from
	 * the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	// Permission check values
	private static final int PERMISSION_REQUEST_TRACK_RINGTONE = 1;
	/**
	 * These values serve both as request codes for ActivityCompat.requestPermissions and as
	 * pendingPermissionRequestCode. runWithStoragePermission and onRequestPermissionsResult map
	 * them to the ringtone, notification and alarm types of RingtoneManager.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	// Context menu group IDs
	private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
	/**
	 * Group ids for the track context menu. Each item is added with the track index as its item
	 * id, so onContextItemSelected switches on the group and reads the index back from getItemId.
	 */
	private static final int CONTEXTMENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXTMENU_GROUP_ALARM = 3;
	private static final int CONTEXTMENU_GROUP_SHARE = 4;
	private static final int CONTEXTMENU_GROUP_SHOW_TRACK_INFO = 6;
	private static final int CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXTMENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXTMENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXTMENU_GROUP_ADD_TO_PLAYLIST = 14;
	private static final int CONTEXTMENU_GROUP_PLAY_SINGLE = 15;
	private static final int CONTEXTMENU_GROUP_PAUSE = 16;
	private static final int CONTEXTMENU_GROUP_STOP = 17;
	private static final int CONTEXTMENU_GROUP_RESET_POSITION = 18;
	private static final int CONTEXTMENU_GROUP_DELETE_FILE = 19;

	//------------------------------------------------------------------------------
	// Local state
	//------------------------------------------------------------------------------

	private static boolean firstRun = true;

	/**
	 * Static, so a single checker is shared by every instance of this activity; isParentReachable
	 * asks it about "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Swatch color used when determining toolbar color.
	private int toolbarColor;

	/**
	 * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
	 * saved in and restored from the bundle, and compared with the no_track string when the player
	 * stops.
	 */
	private String statusText;

	/**
	 * Set from the binder in playerConnection and cleared in onDestroy, so it is null before the
	 * first connection. Callers test it or go through isPlaylistInService.
	 */
	private AudioService audioService;

	// Receive notifications from MediaPlayer.
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set by cacheConnection; audioCacheService is what the download, cancel, delete and
	 * reset-position menu actions call directly when it is present. When it is null they fall back
	 * to intents to AudioCacheService.
	 */
	private boolean cacheServiceBound;

	private AudioCacheService audioCacheService;

	// Receive notifications about ringtone/notification sound set.
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Receives the LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts from the playlist
	 * manager. It is created and registered in onStart, and unregistered and cleared in onStop.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The same LocalBroadcastManager instance is used for both register and unregister, so the
	 * receivers must only be registered after onCreate has set it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and cleared in onStop, so a sync never outlives the started state of the activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its text views, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Text and scroll offset for the track info dialog. They are filled by applyTrackInfo or by
	 * the asset metadata callback, and saved in and restored from the bundle so the dialog can be
	 * redrawn after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Item dialog
	AudioItem pendingItem;
	/**
	 * pendingItem is the track whose info is being fetched and is saved as "GettingTrackInfo".
	 * pendingTask is the running fetch, cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Uri of the last live stream whose info fetch completed with non-null html. The metadata step
	 * skips a new fetch for that same uri and shows empty metadata instead. It is volatile, so a
	 * write from any thread is visible to the UI thread.
	 */
	volatile String lastBad7Html;

	/**
	 * True when the resource arrays need expanding by the playlist manager. Only then do onStop
	 * save the playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;

	/**
	 * True on a fresh launch that did not come from a notification. It is consumed by
	 * onServiceConnected or refreshList, whichever first has both a playlist and a service.
	 */
	private boolean autoPlayOnStart;

	// Save state to determine if the activity was saved by the system instead of user backgrounding.
	private boolean isRetaining;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem is non-null only while the menu keeps the refresh item. refreshSpinning
	 * records a spinner request made before that item existed, and onCreateOptionsMenu starts the
	 * spinner once the item exists. needRefreshAction decides whether the item is kept at all.
	 */
	private MenuItem refreshMenuItem;

	private boolean refreshSpinning;

	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and it is saved across recreation together with the dialog text.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. After onServiceConnected or a reconciliation it can be the very
	 * same object the service holds, so a change to its index or mode also changes the service's
	 * copy.
	 */
	private Playlist playlist;

	private ActiveLoader cacheLoadTask;

	// Toolbar views.
	private SeekBar seekBar;
	/**
	 * Toolbar views are looked up lazily with findViewById. playTrack and onStop null
	 * trackTitleView, and onStop nulls seekBar, so the next access finds them again.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not yet read; onCreate fills it from AppUtils.getAppNameResId.
	 */
	int appNameResId = -1;

	// Pending action when runtime permission is granted by the user.
	private int pendingPermissionRequestCode = -1;
	/**
	 * Index of the track waiting on a permission, paired with pendingPermissionRequestCode. Both
	 * are -1 when nothing waits, and are reset on refusal, cancel or a permission result.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Read from the player type preference in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused by showToast, so a new message replaces the text of the previous
	 * one instead of creating another toast.
	 */
	private Toast toast = null;

	// Accent color determined from background swatch color.
	private int accentColor = 0xdfffffff;

	// Accent color blended with the toolbar background.
	private int toolbarAccentColor = 0xdfffffff;

	/**
	 * serviceBound follows the connection callbacks. serviceBinding is set when bindService is
	 * called, so onStart does not bind twice. onStop unbinds when either flag is set and clears
	 * both.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	// Permission flags
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	// Whether to show the share menu option
	private boolean shareMenuVisible = true;

	/**
	 * Flips on every blink tick and decides whether the time view is shown or hidden next.
	 */
	private boolean titleToggle = false;

	/**
	 * A no-argument Handler attaches to the looper of the thread that creates the activity, the
	 * main thread. Task callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();

	// Detect changes in screen rotation to force screen redraw.
	private int displayRotation = -1;

	// auto-play vars
	private int autoPlayTrack = -1;

	/**
	 * On connection, shows the player state, adopts or hands over the playlist, then runs any
	 * pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is a ServiceBinder whose serviceRef is dereferenced here; the result can
			// be null, which the checks below allow for.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();

			// Resumes the blinking time display when the service is paused on this activity's
			// playlist.
			if (audioService != null && isPlaylistInService() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				titleBlinkerStart();
			}

			// Reconcile references to shared Playlist.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that isSameAs ours replaces our instance, and the
				// adapter is pointed at it, so both sides share one object. An empty or missing
				// service playlist receives ours instead. A non-empty, different service playlist
				// is left as it is.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setStartPaused(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setStartPaused(false);
				}

				// An explicit AutoPlayTrack index wins over starting at track 0. Both requests are
				// cleared here so refreshList does not start playback a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connection, points the cache service at "audio_cache.dat" and queues a merge of this
	 * screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio249243_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheLoadTask = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick toggles the time view between visible and invisible. titleBlinkerStop makes it
		// visible again when blinking ends.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleToggle ? View.VISIBLE : View.INVISIBLE);
				titleToggle = !titleToggle;
			}
		}
	});

	/**
	 * Redraws the play position once per second. Each run posts itself again after 1000 ms only
	 * while the service is still playing, so the chain ends by itself on pause or stop. A position
	 * of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// The next run is posted on the seek bar when it exists, and on the time
						// view otherwise.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
	 * three are empty. For example, "Song" with artist "A" and year "1999" gives "Song (A, 1999)",
	 * and a web url is appended after a space. Without a title, the uri is used. The result is
	 * wrapped in the listening_to string, or is "" when that text is empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String titleText = "";

		if (item != null)
		{
			String trackTitle = item.title;

			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				titleText = trackTitle;

				if (hasArtist || hasAlbum || hasYear)
				{
					/* Build title text in format: 'trackTitle (artist, album, year)' */
					titleText += " (";

					// Each part after the first gets a ", " before it, so an album "B" with year
					// "1999" and no artist gives "Song (B, 1999)".
					if (hasArtist)
					{
						titleText += trackArtist;

						if (hasAlbum)
						{
							titleText += ", " + trackAlbum;
						}

						if (hasYear)
						{
							titleText += ", " + trackYear;
						}
					}
					else if (hasAlbum)
					{
						titleText += trackAlbum;

						if (hasYear)
						{
							titleText += ", " + trackYear;
						}
					}
					else if (hasYear)
					{
						titleText += trackYear;
					}

					titleText += ")";
				}

				if (item.isWebUrl())
				{
					if (titleText.length() > 0)
					{
						titleText += " ";
					}
					titleText += item.uri;
				}
			}
			else
			{
				String urlPath = item.uri;

				if (urlPath != null && urlPath.length() > 0)
				{
					titleText = item.uri;
				}
			}
		}

		return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";
	}

	/**
	 * Runs the ringtone action once write access to external storage is granted,
	 * prompting for permission if needed.
	 */
	private void runWithStoragePermission(int requestCode, int itemIndex)
	{
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// The request code and item are saved before any prompt, because the permission result
		// arrives later in onRequestPermissionsResult and needs both to know what to run.
		pendingPermissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, a confirm dialog explains the need
			// first. Its positive button requests the permission with the saved code, and its
			// negative button or a cancel drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case (DialogInterface.BUTTON_NEGATIVE):
										pendingPermissionRequestCode = -1;
										pendingItemIndex = -1;
										break;
									case (DialogInterface.BUTTON_POSITIVE):
										ActivityCompat.requestPermissions(Radio249243.this, new String[] { permission }, pendingPermissionRequestCode);
										break;
									default:
										pendingPermissionRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			}
			else
			{
				// Automatically ask without dialog.
				ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
			}
		}
		else
		{
			// The permission is already held, so the saved action runs at once and the pending
			// pair is cleared.
			switch (pendingPermissionRequestCode)
			{
				case (PERMISSION_REQUEST_TRACK_RINGTONE):
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case (PERMISSION_REQUEST_NOTIFICATION_SOUND):
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case (PERMISSION_REQUEST_ALARM_SOUND):
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Loads the playlist from disk.
	 * @param maxAgeMillisecs	Maximum age a playlist file should be. If older, it will be regenerated from the resource info.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// The manager service loads the file on its own. Its answer comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
		final Intent intent = new Intent("com.FenriDex.Radio249243.PlaylistManager.action.LOAD", null, this, Radio249243_PlaylistManager.class);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249243_playlist.json");
		intent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Called from the live stream info callbacks. The dialog work is posted through handler, which
	 * removes the progress dialog, fills the fields with a scroll offset of 0 and shows the info
	 * dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_METADATA);
					applyTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasChangedSinceLastBad7Html(item.uri);
				}
			});
		}
	}

	// Set or clear the 'Playlist mode' preference.
	private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String msg)
	{
		// The order is applied to both the activity's playlist and the service's, which may be the
		// same object. It is then written under PLAYLIST_MODE, where getPlaylistMode reads it
		// first.
		if (playlist != null)
		{
			playlist.playbackOrder = playbackOrder;
		}

		Playlist playerPlaylist;

		if (audioService != null)
		{
			playerPlaylist = audioService.getPlaylist();
		}
		else
		{
			playerPlaylist = null;
		}

		if (playerPlaylist != null)
		{
			playerPlaylist.playbackOrder = playbackOrder;
		}

		final SharedPreferences prefs = getPreferences();

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	// Set or clear the 'Repeat mode' preference.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String msg)
	{
		// Updates the service, the activity's playlist and the REPEAT_MODE preference, then shows
		// msg if it is non-empty; the menu callers pass null so no toast appears.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getPreferences();

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	// Fill the track info fields from the item and its stream metadata.
	private void applyTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcastInfo;

		// The metadata is compared by reference with StreamMetadata.empty(). Only an object other
		// than that value gets the stream details.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			final String newline = System.getProperty("line.separator");

			// A non-empty stream name is appended after two line separators, so title "Morning"
			// and name "Radio X" become "Morning", a blank line, then "Radio X".
			if (metadata.getName().length() > 0)
			{
				trackInfoTitle = item.title + newline + newline + metadata.getName();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// Builds five lines: online or offline status, current and total listeners, peak
			// listeners, maximum listeners and bitrate.
			shoutcastInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.totalListeners)) + newline +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline +
					getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline +
					getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are cleared, so onPrepareDialog hides those sections for this
		// path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Show alert dialog with custom message.
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument. Back or an
		// outside tap goes to cancelListener instead.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		// The pause button shows only while playing this activity's playlist; in every other case
		// the play button shows. Exactly one is visible when both views are found.
		final boolean enabled = isPlaying && isPlaylistInService();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (enabled)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (enabled)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Whether the cached file with the given name exists on disk.
	private boolean isCachedFileAvailable(String fileName)
	{
		// Needs a bound cache service to turn the name into a path with getFilePath. With no
		// service, or a null or empty name, the answer is false without touching the disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean hasChangedSinceLastBad7Html(String html)
	{
		// False for null and for the uri held in lastBad7Html, true for any other string.
		return html != null && !html.equals(lastBad7Html);
	}

	// Prompt for permission on API>=23.
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
	{
		pendingPermissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// The positive button opens the system write-settings screen for the app's package with
		// request code 50. onActivityResult then continues with the storage permission step, using
		// the pending pair saved here.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case (DialogInterface.BUTTON_NEGATIVE):
								pendingPermissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
							case (DialogInterface.BUTTON_POSITIVE):
								// Send user to Settings to grant permission.
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.FenriDex"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingPermissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	// Hand the loaded playlist to the service, keeping the service's current track.
	private void reconcileServicePlaylist(Playlist newPlaylist)
	{
		// With no playlist in the service, the new playlist is handed over directly. Otherwise the
		// service's current track is carried into the new list before the hand-over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.checkLoaded();

				// A service playlist that matches the activity's current playlist skips the index
				// transfer. One that is not the same as the new list causes an early return, so
				// the service keeps its own playlist.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is kept only when that slot still holds the item being
					// played. Otherwise the item is searched for in the new list, first as an item
					// and then by uri; for example, a playing uri found at slot 4 gives
					// setCurrentIndex(4).
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// A -1 from a failed search fails this check, so the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			// The Toast is created once with empty text and reused. Null or empty messages are
			// ignored.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int swatchTextColor)
	{
		// Calculate the most readable accent color and apply it to specific views.
		if (swatchTextColor == -1)
		{
			final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				swatchTextColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, themeResId));
				accentColor = swatchTextColor;
			}
		}
		else
		{
			accentColor = swatchTextColor;
		}

		// toolbarAccentColor starts as the accent and becomes the blend of the toolbar theme
		// background with the accent when the theme resolves. The views below are tinted with the
		// unblended accentColor.
		toolbarAccentColor = accentColor;

		// Blend the accent color with the background for certain elements.
		final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			toolbarAccentColor = ThemeUtils.blendColors(ThemeUtils.getThemeResource(this, themeResId), accentColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);

		if (view != null)
		{
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);

		if (view != null)
		{
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		view = (ImageView)findViewById(R.id.stop);

		if (view != null)
		{
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtone(int index, int type)
	{
		// The checks run in order: storage mounted, playlist present, valid index and item, not a
		// live stream, and telephony present for ringtones. Only then is SetRingtoneService
		// started with the item, the playlist folder and the type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.FenriDex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String value)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(value);
		}
	}

	/**
	 * Sets the playlist index first, then takes the item from the adapter at the same index.
	 * Without an adapter, item or service, nothing is started, though the index is already
	 * changed.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// Set the current item.
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setStartPaused(false);

			// Build start-playing Intent.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The service starts from TRACK_INDEX, using the playlist just handed to it by
			// setPlaylist.
			intent.putExtra("com.FenriDex.extra.TRACK_INDEX", index);

			// Start playing media.
			startService(intent);

			// Clearing the cached view makes updateNowPlayingUi fetch the title from the service
			// again, since it only sets the title when this view is null.
			trackTitleView = null;

			// When not yet bound, the play intent is also bound; onServiceConnected then refreshes
			// the controls. When bound, they are refreshed at once.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, 1);
			}
			else
			{
				updateNowPlayingUi();
			}
		}
	}

	private void setTrackTitle(String value)
	{
		// statusText is stored before the view lookup, so the text survives in the bundle even
		// when the title view is absent.
		statusText = value;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(value);
		}
	}

	private String getRingtoneTypeLabel(int type)
	{
		int id;

		// Only the three RingtoneManager types have a label; any other value throws
		// IllegalArgumentException. Every caller in this class passes one of the three.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.FenriDex.Radio249243.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249243_PlaylistManager.class);

		// The manager is seeded with a playlist carrying this screen's name, order, repeat mode
		// and class-name id, and is then told which resource arrays to expand. It saves to the
		// JSON file when done and reports back with PLAYLIST_EXPANDED, which stops the spinner
		// started here.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio249243/radio_playlist_10";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio249243_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249243_track_files);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249243_track_titles);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249243_track_descriptions);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249243_track_types);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249243_playlist.json");
		intent.putExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as both listeners; later calls
		// only swap the playlist into it.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249243));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore previous scroll position.
		restoreListPosition();

		// Auto-play here runs only when the service is stopped, or is paused on a different
		// playlist. In every case both auto-play requests are consumed.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean matchedAudioService = playlist.isSameAs(audioService.getPlaylist());

				if (!audioService.isActive() || (audioService.isPaused() && !matchedAudioService))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean matchedAudioService = playlist.isSameAs(audioService.getPlaylist());

				if (!audioService.isActive() || (audioService.isPaused() && !matchedAudioService))
				{
					playTrack(0);
				}
			}

			autoPlayOnStart = false;
		}
	}

	// Get preferences.
	private SharedPreferences getPreferences()
	{
		// A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
		// per-activity preferences that hold the list position.
		return getSharedPreferences("com.FenriDex.AudioActivity", 0);
	}

	private Playlist.PlaybackOrder getPlaylistMode()
	{
		// The order comes from the stored preference first, then the activity's playlist, then the
		// service, and finally SEQUENTIAL. An unknown stored name makes valueOf throw
		// IllegalArgumentException.
		Playlist.PlaybackOrder order = null;
		final SharedPreferences prefs = getPreferences();

		if (prefs != null)
		{
			final String storedMode = prefs.getString("PLAYLIST_MODE", null);

			if (storedMode != null)
			{
				order = Playlist.PlaybackOrder.valueOf(storedMode);
			}
		}

		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.playbackOrder;
			}
			else if (audioService != null)
			{
				order = audioService.getPlaybackOrder();
			}
			else
			{
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	private void restoreListPosition()
	{
		// Per-activity preferences, separate from the shared "com.FenriDex.AudioActivity" file
		// that holds the playback and repeat modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if( prefs != null )
		{
			// With no saved index, the list scrolls to position 0.
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// Saves the first fully visible row. NO_POSITION, for instance with an empty list, is
			// stored as 0. The player state and current track are saved too when a playlist
			// exists.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (first == RecyclerView.NO_POSITION)
			{
				first = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", first);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void titleBlinkerStop()
	{
		// The blinker may have stopped on an invisible tick, so the time view is made visible
		// again.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Determine if the service is playing this activity's playlist.
	private boolean isPlaylistInService()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23, the write-settings permission is granted at install, so true is returned
		// without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as a
		// device without a phone radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshSpinner()
	{
		boolean hasMenu = refreshMenuItem != null;

		if (hasMenu)
		{
			// Replaces the refresh item's action view with the indeterminate progress layout.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}

		// Start later once the menu item exists.
		refreshSpinning = !hasMenu;
	}

	private void stopRefreshSpinner()
	{
		// A null action view restores the plain refresh icon. refreshSpinning is cleared so
		// onCreateOptionsMenu does not start the spinner again.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		refreshSpinning = false;
	}

	private void titleBlinkerStart()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	private void updateNowPlayingUi()
	{
		// Does nothing unless the service is bound and playing this activity's playlist. Otherwise
		// it shows the time, starts the once-per-second progress chain while playing, and sets the
		// buttons.
		if (audioService != null && isPlaylistInService())
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getTrackTitle());
				}

				int position = audioService.getPosition();

				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent("com.FenriDex.Radio249243.PlaylistManager.action.SAVE", null, this, Radio249243_PlaylistManager.class);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249243_playlist.json");
		// The playlist to write is passed through the manager's static loaded-playlist slot before
		// SAVE starts, since the intent carries only the file name.
		Radio249243_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;

		/* Start the audio service playing the specified track. */
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// The header uses the track title, falling back to a generic title when the slot is empty.
		// The track info entry is added only for a real item.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXTMENU_GROUP_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, the same condition setRingtone checks
			// later.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(CONTEXTMENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(CONTEXTMENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(CONTEXTMENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(CONTEXTMENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		int resId = R.string.Radio249243_activity_title;
		return getString(resId);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/*
	 * isParentReachable()
	 * Determines whether the app's parent app is installed and Home button
	 * should be displayed.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequestCode != -1 && pendingItemIndex != -1)
				{
					runWithStoragePermission(pendingPermissionRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingPermissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				// Hands this activity's playlist to the service and starts at the playlist's
				// current index, or 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// Build start-playing Intent.
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int current = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.FenriDex.extra.TRACK_INDEX", current);
					intent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);

					// Start playing media.
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause playing media.
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					// Stop playing media.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this activity's playlist, the service moves to the
				// previous track. Otherwise only the local index moves and the rows are redrawn,
				// with no playback.
				if (isPlaylistInService())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistInService())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, reading the current order through
				// getPlaylistMode, so the stored preference decides first.
				if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
				{
					String message = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, message);
				}
				else
				{
					String message = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, message);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist, the mode
				// reads as OFF, so the first tap asks for ONE_TRACK.
				switch (repeatMode)
				{
					case OFF:
					{
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					}
					case ONE_TRACK:
					{
						String message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					}
					case ALL_TRACKS:
					{
						String message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int id = item.getItemId();

		// The item id carries the track index; an id of -1 goes to the superclass.
		if (id != -1)
		{
			final int groupId = item.getGroupId();

			switch (groupId)
			{
				case CONTEXTMENU_GROUP_RINGTONE:
				{
					if (ringtoneAllowed)
					{
						// Ringtone actions need two grants in order: write settings first, which
						// canWriteSettings reports only from API 23 on, then storage through
						// runWithStoragePermission.
						if (canWriteSettings())
						{
							runWithStoragePermission(PERMISSION_REQUEST_TRACK_RINGTONE, id);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_TRACK_RINGTONE, id);
						}
					}
					break;
				}
				case CONTEXTMENU_GROUP_NOTIFICATION:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							runWithStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
						}
					}
					break;
				}
				case CONTEXTMENU_GROUP_ALARM:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							runWithStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, id);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
						}
					}
					break;
				}
				case CONTEXTMENU_GROUP_SHARE:
				{
					if (shareAllowed)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem track = playlist.getItem(id);

							if (track != null)
							{
								// An empty description falls back to a listening_to text built
								// from the app's display name.
								String text = buildNowPlayingText(track);

								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppUtils.getDisplayName(this, appNameResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY:
				{
					if (playlist == null) break;
					AudioItem track = playlist.getItem(id);
					if (track == null) break;

					// Only cacheable tracks that are not live streams are downloaded. A PLAY
					// intent for AudioService, wrapped in a PendingIntent, is passed to the cache
					// service to fire once the download completes.
					if (track.isCacheable() && !track.trackType.isLiveStream())
					{
						// The PendingIntents get request codes from IdGenerator.next(), so they do
						// not replace each other as they would with an equal code and an equal
						// intent.
						int requestCode = IdGenerator.next();

						final Playlist nextPlaylist = playlist;
						String trackText = track.title;

						/* Intent that starts playback once the item is cached. */
						Intent playIntent = new Intent("com.FenriDex.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.FenriDex.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);

						if (nextPlaylist != null)
						{
							playIntent.putExtra("com.FenriDex.extra.PLAYLIST_ID", nextPlaylist.id);
						}
						// The intent also carries the playlist id, the manager's action prefix,
						// the title when present, and a PendingIntent that reloads the playlist
						// JSON.
						playIntent.putExtra("com.FenriDex.extra.PLAYLIST_MANAGER_PREFIX", Radio249243_PlaylistManager.getActionPrefix());

						if (trackText != null && !trackText.isEmpty())
						{
							playIntent.putExtra("com.FenriDex.extra.TITLE", trackText);
						}

						Intent loadPlaylistIntent = Radio249243_PlaylistManager.createLoadIntent(this, "Radio249243_playlist.json");
						playIntent.putExtra("com.FenriDex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent receiverIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (receiverIntent != null)
						{
							// A bound cache service is called directly. Otherwise the same uri and
							// PendingIntent go in a DOWNLOAD intent with AUTOPLAY true.
							if (audioCacheService != null)
							{
								audioCacheService.download(track.uri, false, true, receiverIntent);
							}
							else
							{
								// Tell the service to download the item and trigger the PendingIntent.
								final Intent downloadIntent = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.FenriDex.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.FenriDex.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.FenriDex.extra.AUTOPLAY_INTENT", receiverIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}
				case CONTEXTMENU_GROUP_DOWNLOAD:
				{
					if (playlist == null) break;
					AudioItem track = playlist.getItem(id);
					if (track == null) break;

					if (track.isCacheable() && !track.trackType.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(track.uri);
						}
						else
						{
							Intent intent = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.FenriDex.extra.FROM_URI", track.uri);
							intent.putExtra("com.FenriDex.extra.AUTOPLAY", false);
							startService(intent);
						}
					}

					break;
				}
				case CONTEXTMENU_GROUP_CANCEL_DOWNLOAD:
				{
					if (playlist == null) break;
					if (audioCacheService == null) break;

					AudioItem track = playlist.getItem(id);

					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
					break;
				}
				case CONTEXTMENU_GROUP_STOP:
				{
					if (audioService != null && playlist != null)
					{
						// Stop and pause act only when this row is the service's current track and
						// belongs to this activity's playlist.
						final boolean active = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

						if (active)
						{
							audioService.playerType = 3;
							audioService.setStartPaused(false);

							// Stop playing media.
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case CONTEXTMENU_GROUP_PAUSE:
				{
					if (audioService != null && playlist != null)
					{
						final boolean active = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

						if (active)
						{
							audioService.playerType = 3;
							audioService.setStartPaused(false);

							// Pause playing media.
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case CONTEXTMENU_GROUP_RESET_POSITION:
				{
					if (audioService != null && playlist != null)
					{
						final boolean active = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						boolean listAffected = false;

						// For the active track, playback restarts and its stored progress is
						// zeroed. For any other track, only the cached progress is reset, which
						// needs the cache service; the rows are redrawn when either path ran.
						if (active)
						{
							audioService.playerType = 3;
							audioService.setStartPaused(false);
							audioService.resetPlayback();

							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
							}

							listAffected = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
							listAffected = true;
						}

						if (listAffected)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case CONTEXTMENU_GROUP_PLAY_SINGLE:
				case CONTEXTMENU_GROUP_ADD_TO_PLAYLIST:
				{
					// Both entries just start the chosen track through playTrack.
					playTrack(id);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case CONTEXTMENU_GROUP_DELETE_FILE:
				{
					if (playlist == null) break;
					AudioItem track = playlist.getItem(id);
					if (track == null) break;

					if (audioCacheService == null)
					{
						Intent intent = new Intent("com.FenriDex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.FenriDex.extra.FROM_URI", track.uri);
						startService(intent);
					}
					else
					{
						audioCacheService.deleteCachedFile(track.uri);
					}
					break;
				}
				case CONTEXTMENU_GROUP_SHOW_TRACK_INFO:
				{
					if (playlist == null) break;
					AudioItem track = playlist.getItem(id);
					if (track == null) break;

					// The track is stored before showDialog, because onPrepareDialog for
					// DIALOG_GET_METADATA reads pendingItem to start the fetch.
					pendingItem = track;

					showDialog(DIALOG_GET_METADATA);
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			// Every group handled above reports the selection as consumed, even when a branch did
			// nothing.
			return true;
		}
		else
		{
			// If we didn't handle it, let super handle it.
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio249243_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			// The controls stub is replaced by the radio_controls layout, and stays hidden if
			// inflation returns null.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);

			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean fromNotification = false;

		// Whether track info was being shown or fetched before the restart.
		boolean restoringTrackInfo;

		// Restore values from bundle.
		if (savedInstanceState != null)
		{
			// Track info counts as being restored when the dialog was showing or a fetch was in
			// progress, meaning a saved pendingItem exists.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				// Puts the saved title back into the toolbar before any broadcast arrives.
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Read command line arguments.
		Intent intent = getIntent();

		if (intent != null)
		{
			// AutoPlayTrack asks for a given track. A launch from the notification turns off the
			// start-at-track-0 auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// Load the playlist.
		if (!Radio249243_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine if the playlist is expandable. If not, initialize the playlist with the data, else the expand process will initialize it.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio249243_track_types, R.array.Radio249243_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. When track info was showing or
				// being fetched before the restart, 0 is passed, so a saved playlist file of any age
				// is kept.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A playlist that does not expand is built synchronously from the resource arrays
				// and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio249243/radio_playlist_10";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio249243_track_files,
						R.array.Radio249243_track_titles, R.array.Radio249243_track_descriptions, R.array.Radio249243_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.playbackOrder = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else
		{
			// The manager is already loading or expanding, and its broadcast will deliver the
			// playlist. Only on a fresh start are the flags computed again, and the spinner runs
			// while it expands.
			if (savedInstanceState == null)
			{
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio249243_track_types, R.array.Radio249243_track_files);
			}

			if (Radio249243_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Adjust the volume control stream to 'Music only'.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load and display the ad.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Detect screen orientation.
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Passing -1 tells applyToolbarColors that no swatch text color exists yet, so it uses the
		// toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// Track info
			case (DIALOG_TRACK_INFO):
			{
				// Inflated with no parent because the AlertDialog hosts the view. The field is
				// kept for onPrepareDialog and onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag makes onPrepareDialog and onSaveInstanceState
								// treat the dialog as closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case (DIALOG_GET_METADATA):
			{
				ProgressDialog dialog2 = new ProgressDialog(this);
				dialog = dialog2;
				dialog2.setMessage(getString(R.string.getting_track_info));
				dialog2.setIndeterminate(true);
				dialog2.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the running fetch with interruption
						// and forgets the pending track.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_METADATA);
						}
					}
				});

				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		/* Inflate a menu layout from an XML resource. */
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Handle refresh menu item.
		if (needRefreshAction)
		{
			// The refresh item is kept only when needRefreshAction is set. A spinner requested
			// earlier starts now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running info fetch so its callback does not post dialog work for a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		/* Handle item selection */
		boolean processed;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved first, then the playlist is expanded again from its
				// resources.
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				processed = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				else
				{
					processed = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				else
				{
					processed = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				else
				{
					processed = false;
				}
				break;
			}
			case R.id.share:
			{
				String urlPath = "";

				// While the service is active, the share text uses its title, unless that is the
				// no_track placeholder, plus the current item's uri for a web url. Otherwise the
				// text is built from the playlist's current item, and an empty result falls back
				// to the app name.
				if (audioService != null && audioService.isActive())
				{
					String title = audioService.getTrackTitle();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						urlPath = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isWebUrl())
					{
						if (urlPath.length() > 0)
						{
							urlPath += " ";
						}

						urlPath += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					urlPath = buildNowPlayingText(playlist.getCurrentItem());
				}

				String extraText = urlPath.length() == 0
						? getString(R.string.listening_to, AppUtils.getDisplayName(this, appNameResId)) : urlPath;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, extraText);
				startActivity(intent);

				processed = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				// Both shuffle items return false after setting the order, so the superclass also
				// sees the click.
				processed = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				processed = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				processed = true;
				break;
			}
			default:
			{
				processed = false;
				break;
			}
		}

		// Let super() process any menu clicks not handled here.
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position and current track are saved on every pause.
		saveListState();

		isRetaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case (DIALOG_TRACK_INFO):
			{
				// Each section is shown only when its text is non-empty; the heading, divider and
				// text of an empty section are set to GONE.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Update TextViews. Hide lines and section header if no data.
					TextView textView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (textView != null)
					{
						// An empty title shows the track_has_no_title string.
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the saved scroll position.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new text has been laid
								// out.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case (DIALOG_GET_METADATA):
			{
				// onPrepareDialog runs on each showDialog, and also when a managed dialog is
				// restored after recreation, so a restored pendingItem starts its fetch again
				// here.
				final AudioItem item = pendingItem;

				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						// A live stream whose uri differs from lastBad7Html is queried with
						// LiveStreamInfoTask; an unchanged uri shows empty metadata at once.
						if (hasChangedSinceLastBad7Html(item.uri))
						{
							pendingItem = item;

							final LiveStreamInfoTask.LiveStreamInfoTaskCallback callback = new LiveStreamInfoTask.LiveStreamInfoTaskCallback()
							{
								@Override
								public void onInfoSuccess(final String url, final StreamMetadata metadata)
								{
									showTrackInfo(item, metadata);
								}

								@Override
								public void onInfoComplete(final String url, final StreamMetadata metadata, final String html)
								{
									if (html != null)
									{
										// Records the uri whenever the finished fetch returned
										// html, so the next request for it skips the network.
										lastBad7Html = item.uri;
									}
								}

								@Override
								public void onInfoError(String url)
								{
									showTrackInfo(item, StreamMetadata.empty());
								}
							};

							LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
							pendingTask = task;
							task.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, StreamMetadata.empty());
						}

						break;
					}

					pendingItem = item;

					final AssetInfoTask.AssetInfoTaskCallback callback = new AssetInfoTask.AssetInfoTaskCallback()
					{
						@Override
						public void onInfoSuccess(final String url, final AudioMetadata metadata)
						{
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GET_METADATA);

										trackInfoTitle = metadata.title;
										trackInfoArtist = metadata.artist;
										trackInfoAlbum = metadata.album;
										trackInfoYear = metadata.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}

						@Override
						public void onInfoError(String url)
						{
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GET_METADATA);
									}
								});
							}
						}
					};

					// Asset tracks are read from the APK through AssetInfoTask; other uris are
					// fetched with HttpTrackInfoTask. Both use the same callback.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;

						try
						{
							String fileName = item.uri;
							final String folder = playlist != null ? playlist.folder : null;

							// A non-empty playlist folder prefixes the asset path, so folder
							// "radio" and uri "a.mp3" open "radio/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						}
						catch (IOException e)
						{
							// If openFd fails, the dialog still opens with what the item itself
							// provides, through applyTrackInfo with empty metadata.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
							{
								// Show what the item itself provides.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GET_METADATA);
										applyTrackInfo(item, StreamMetadata.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
				else
				{
					// With no pending track, there is nothing to fetch, so the progress dialog is
					// just removed.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GET_METADATA);
							}
						});
					}
				}

				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_TRACK_RINGTONE:
			{
				// An empty grantResults array, as when the request is interrupted, counts as a
				// refusal.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case PERMISSION_REQUEST_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
			{
				// Let super handle unknown.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending action is cleared after every result, whether granted, refused or unknown.
		pendingPermissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/*
	 * onRestart()
	 * Called when the user returns to this activity from another one.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed. EXPANDED status expands again, SAVED reloads
		// with a one-day limit, and any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio249243_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	// Maintain state when activity is killed, for example, when phone is rotated
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set a flag so we know the activity is being recreated, not actually shut down.
		isRetaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a fetch is in progress; onCreate treats its presence as
		// a fetch to resume.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the info dialog is showing; otherwise no
		// TrackInfoScrollY is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read in the player type preference.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start. BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent intent = new Intent("com.FenriDex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so the next onStart registers a fresh one.
		if (audioServiceReceiver == null)
		{
			// Register for service updates.
			IntentFilter intentFilter = new IntentFilter("com.FenriDex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.FenriDex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.FenriDex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.FenriDex.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Register for ringtone service updates.
			IntentFilter intentFilter = new IntentFilter("com.FenriDex.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.FenriDex.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Register for playlist manager updates.
			IntentFilter intentFilter = new IntentFilter("com.FenriDex.Radio249243.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.FenriDex.Radio249243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.FenriDex.Radio249243.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.FenriDex.Radio249243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.FenriDex.Radio249243.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Draws the controls from the service if it is already bound; otherwise onServiceConnected
		// does this later.
		updateNowPlayingUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved at stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio249243_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			this.unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear resource references.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(final int backColor, final int textColor)
	{
		// A back color of -1 leaves the controls background as it is. The text color always passes
		// through, where -1 makes applyToolbarColors use the theme.
		if (backColor != -1)
		{
			toolbarColor = backColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Receive notifications about ringtone/notification sound set.
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.FenriDex.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.FenriDex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Receives notifications from playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.FenriDex.Radio249243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the swap: true when the service has no playlist or holds one
				// that isSameAs the old playlist. Such a service is handed the new playlist
				// afterwards.
				final boolean servicePlaylistUpdated = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode nextRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder nextPlaybackOrder = getPlaylistMode();
				final Playlist loadedPlaylist = Radio249243_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					// The loaded playlist gets repeat OFF and the stored playback order, then is
					// reconciled, shown, saved back to file and pushed to the service.
					playlist = loadedPlaylist;
					playlist.repeatMode = nextRepeatMode;
					playlist.playbackOrder = nextPlaybackOrder;

					reconcileServicePlaylist(playlist);

					refreshList();

					savePlaylist();

					// Update existing service playlist manually.
					if (servicePlaylistUpdated)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// Restarts the blinking time if the service is paused on the new playlist.
					if (audioService != null && isPlaylistInService() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						titleBlinkerStart();
					}
				}
			}
			else if ("com.FenriDex.Radio249243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If playlist wasn't found, expand it. It will save itself after expanding.
				expandPlaylist();
			}
			else if ("com.FenriDex.Radio249243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean servicePlaylistUpdated = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode nextRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder nextPlaybackOrder = getPlaylistMode();
				Playlist loadedPlaylist = Radio249243_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = nextRepeatMode;
					playlist.playbackOrder = nextPlaybackOrder;

					reconcileServicePlaylist(playlist);

					refreshList();

					// Update existing service playlist manually.
					if (servicePlaylistUpdated)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops on EXPANDED even when no playlist was delivered.
				stopRefreshSpinner();
			}
			else if (!"com.FenriDex.Radio249243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.FenriDex.Radio249243.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// SAVED needs no action. An ERROR carrying status ERROR_EXPANDING stops the
				// spinner, and an unknown status name makes valueOf throw.
				String status = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Update list in response to changes in the audio cache service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore status broadcasts if the current Playlist isn't ours.
			if (!isPlaylistInService())
			{
				return;
			}

			if ("com.FenriDex.broadcast.STATE_CHANGED".equals(action))
			{
				/* Display information about the current player state. */
				String stateString = intent.getStringExtra("com.FenriDex.extra.STATE");
				intent.getIntExtra("com.FenriDex.extra.PLAYER_TYPE", 0);

				// Preparing and Playing show the pause button; Stopped and Paused show play. Only
				// Paused starts the blinking time.
				switch (AudioService.PlayerState.valueOf(stateString))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						titleBlinkerStop();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						titleBlinkerStop();

						// On stop, the title is cleared unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						titleBlinkerStop();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						titleBlinkerStart();
						break;
					}
					default:
						break;
				}

				// Rows are redrawn after every state change so the adapter can mark the current
				// track's state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.FenriDex.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek bar and time text both take SEEK_POSITION, which defaults to 0 when
					// missing.
					int position = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.FenriDex.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. While stopped, any other title replaces a
				// non-placeholder status with an empty string, matching the Stopped handling.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}

				setTrackTitle(title);
			}
			else if (!"com.FenriDex.broadcast.TRACK_CHANGED".equals(action)
					&& "com.FenriDex.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the toolbar title.
				String message = intent.getStringExtra("com.FenriDex.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache state of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services the sync reads; doInBackground reaches them
		 * through this field.
		 */
		Radio249243 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Runs off the UI thread and returns whether any cache entry changed; onPostExecute
			// redraws the list only then.
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null)
			{
				boolean wifi = NetworkUtils.isWifi();
				boolean online = NetworkUtils.isOnline();

				if (activity.audioService != null)
				{
					boolean inService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Outside the service's playlist, current is worked out against
					// AudioItem.empty() instead of the playing item.
					AudioItem audioServiceCurrentItem = inService ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					// The loop checks isCancelled on each pass, so cancelling in onStop ends it
					// early.
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);

						// Playlist may have changed.
						if (item == null) continue;

						String uri = item.uri;
						boolean current = item.sameAs(audioServiceCurrentItem);

						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// If file went missing, clear its Download status.
							if (cacheItem.downloaded)
							{
								// A downloaded flag is kept only while on Wi-Fi with the file
								// present; otherwise it is cleared.
								if (!(wifi && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED state without the flag gets the flag when the file
								// is present on Wi-Fi, and is reset to NONE otherwise.
								if (wifi && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setItemDownloaded(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;

							// The status was read before the updates above. A QUEUED, cacheable,
							// non-live item starts downloading while online.
							if (online && status == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.trackType.isLiveStream())
								{
									activity.audioCacheService.startDownload(item.uri);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!inService || !current))
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current item gets STREAMING or PLAYING while playing, and
						// PAUSED while paused.
						if (inService && current)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// With no player service, only the downloaded flag and DOWNLOADED state checks
					// run, with the same Wi-Fi and file rules.
					int count = activity.playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);

						// Playlist may have changed.
						if (item == null) continue;

						String uri = item.uri;

						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							if (cacheItem.downloaded)
							{
								// If file went missing, clear its Download status.
								if (wifi && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									continue;
								}

								activity.audioCacheService.setItemDownloaded(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								if (wifi && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setItemDownloaded(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object changedValue)
		{
			Boolean changed = (Boolean)changedValue;

			// Redraws the rows only when the sync was not cancelled, something changed and the
			// list still exists.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

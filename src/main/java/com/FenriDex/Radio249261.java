/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it start-service intents that carry a track index and player type 3. The
 * playlist is built straight from resource arrays, or, when it is expandable, loaded, expanded and
 * saved by Radio249261_PlaylistManager; that manager's results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop undoes both and saves an expandable playlist. Per-track context menus cover caching,
 * playback, sharing, a track-info dialog and setting system sounds after permission checks. Dialog
 * and spinner state survive recreation through the saved-instance bundle.
 */
package com.FenriDex;

import android.annotation.SuppressLint;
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
import android.support.annotation.StyleRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Handles clicks on its own control buttons, and row clicks and row context menus from
 * AudioListAdapter. Almost all state lives in the fields declared at the end of the class, and
 * several of them are shared between the UI thread, the service connection and the broadcast
 * receivers.
 */
public class Radio249261 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * A negative position does nothing. Any other position goes to playTrack, which only starts
	 * playback when the adapter returns an item for it and the service is bound.
	 */
	@Override
	public void onTrackClick (int position)
	{
		if (position < 0)
			return;
		
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Every entry added here uses the row position as its item id and the action as its group id,
	 * and onContextItemSelected reads them back in that form. An invalid position adds nothing, so
	 * the menu stays empty.
	 */
	@Override
	public void onCreateTrackContextMenu (ContextMenu contextMenu, int position)
	{
		if (playlist == null)
			return;
		
		if (playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			// The header shows the item's title, and the track-info entry is offered only when the
			// item exists. A null item gets the generic header and no info entry.
			if (audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs a phone radio, as reported by hasTelephony. The four
			// show flags are private and set only where they are declared, so sharing is the only
			// optional entry that appears.
			if (showRingtoneOption && hasTelephony())
				contextMenu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationOption)
				contextMenu.add(GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmOption)
				contextMenu.add(GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareOption)
				contextMenu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * The activity title string is what is reported to the base activity for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio249261_activity_title);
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
	
	/**
	 * The parent class names come from the activity_000_classes string array resource.
	 */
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
	
	/**
	 * Delegates to the static navHelper checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navHelper.check(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Handles the return from the system write-settings screen. If the permission is now granted,
	 * the ringtone request parked by requestWriteSettingsPermission is resumed. Otherwise the
	 * pending type and index are reset to -1, so a later result cannot act on stale values. Every
	 * request code, this one included, is still passed on to the base class.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both pending values must be set, because -1 in either one means that no request
				// is waiting.
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the control buttons by view id. Play, pause and stop send intents only while the
	 * service is bound. Previous and next move the service's queue when this playlist is the one
	 * being played, and otherwise they only move the local selection.
	 */
	@Override
	public void onClick (View view)
	{
		if (view == null)
			return;
		
		Intent serviceIntent;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service gets this playlist before the play intent, so the index in the
				// intent refers to it. With no playlist the intent carries index 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.FenriDex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// isPlayingQueue is true only when audioService is non-null, so the service calls in
			// this branch cannot hit a null reference.
			if (isPlayingQueue())
			{
				serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				// Only the local current index moves and nothing plays, so the adapter is told to
				// redraw the highlighted row.
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingQueue())
			{
				serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles against the value getDefaultPlaybackMode returns, which is the
			// stored preference first. For example, a stored SEQUENTIAL becomes SHUFFLE, and the
			// toast says that shuffle is on.
			Playlist.PlaybackOrder playbackOrder = getDefaultPlaybackMode();
			if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL)
				setPlaybackMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaybackMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF. With no
			// playlist the cycle starts from OFF, so the first press selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		// The item id carries the track position, the group id the chosen action.
		int position = item.getItemId();
		// An item id of -1 is not a track entry, so the base class handles it.
		if (position == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId())
		{
			// Downloads the track and plays it when the download is done. A play intent for this
			// position and playlist is wrapped in a PendingIntent and passed to the cache service,
			// either through a direct call when the service is bound or inside a DOWNLOAD intent
			// when it is not. Live streams and items that cannot be cached are skipped without
			// feedback.
			case MENUITEM_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
					{
						// A fresh request code from IdGenerator keeps this PendingIntent distinct
						// from earlier ones, so its extras are not merged with a previous
						// intent's.
						int requestCode = IdGenerator.next();
						
						Playlist cachedList = playlist;
						String title = audioItem.title;
						Intent serviceIntent = new Intent("com.FenriDex.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.FenriDex.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
						if (cachedList != null)
							serviceIntent.putExtra("com.FenriDex.extra.PLAYLIST_ID", cachedList.id);
						
						String prefStr = Radio249261_PlaylistManager.getPrefix();
						serviceIntent.putExtra("com.FenriDex.extra.PLAYLIST_MANAGER_PREFIX", prefStr);
						if ((title != null) && !title.isEmpty())
							serviceIntent.putExtra("com.FenriDex.extra.TITLE", title);
						
						// The play intent also carries a PendingIntent that loads the saved
						// playlist file, created with its own request code.
						Intent loadIntent = Radio249261_PlaylistManager.createLoadIntent(this, "Radio249261_playlist.json");
						PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						serviceIntent.putExtra("com.FenriDex.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
						
						// A null PendingIntent is reported with a toast, and no download is
						// started.
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (autoPlayIntent != null)
						{
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							else
							{
								serviceIntent = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.FenriDex.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.FenriDex.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(serviceIntent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Cancelling needs the bound cache service. Without it the selection does nothing.
			case MENUITEM_CANCEL_DOWNLOAD:
			 	if ((playlist != null) && (audioCacheService != null))
			 	{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			
			// Deleting works whether or not the service is bound. When it is unbound, a DELETE
			// intent carrying the item's URI is started instead of the direct call.
			case MENUITEM_DELETE_FILE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.FenriDex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			
			// Downloads the track without autoplay, using the same cacheable and non-live test as
			// MENUITEM_CACHE.
			case MENUITEM_DOWNLOAD_TO_HOLD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.startDownload(audioItem.uri);
						else
						{
							Intent serviceIntent = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.FenriDex.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			
			// The play and stream entries both go through playTrack, with the same analytics
			// calls.
			case MENUITEM_PLAY:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			
			case MENUITEM_STREAM:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			// Pause and stop act only when the row is the current item of the very playlist the
			// service is playing. On any other row they do nothing.
			case MENUITEM_PAUSE:
				if (audioService != null)
				{
					Playlist activePlaylist = audioService.getPlaylist();
					boolean isActivePlaylist = (playlist != null) && playlist.isSameAs(activePlaylist) && playlist.isCurrentIndex(position);
					
					if (isActivePlaylist)
					{
						audioService.playerType = 3;
						audioService.setStartPaused(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			
			case MENUITEM_STOP:
				if (audioService != null)
				{
					Playlist activePlaylist = audioService.getPlaylist();
					boolean isActivePlaylist = (playlist != null) && playlist.isSameAs(activePlaylist) && playlist.isCurrentIndex(position);
					
					if (isActivePlaylist)
					{
						audioService.playerType = 3;
						audioService.setStartPaused(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
				
			// When the row is the service's current track, revert resets the service's playback.
			// In both branches the cached progress for the item's URI is set to 0, as long as the
			// cache service is bound. The list is redrawn only when something was reset.
			case MENUITEM_REVERT:
				boolean refreshView = false;
				if ((audioService != null) && (playlist != null))
				{
					Playlist activePlaylist = audioService.getPlaylist();
					boolean isActivePlaylist = playlist.isSameAs(activePlaylist) && playlist.isCurrentIndex(position);
					if (isActivePlaylist)
					{
						audioService.playerType = 3;
						audioService.setStartPaused(false);
						audioService.resetPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						
						refreshView = true;
					}
					else if (audioCacheService != null)
					{
						refreshView = true;
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
					}
				}
			 	if (refreshView)
			 	{
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
				
			// The three sound entries first check the system write-settings permission. Without
			// it, the request is parked in the pending fields and the user is asked to grant it,
			// and onActivityResult resumes the request later.
			case GROUP_ID_RINGTONE:
				if (showRingtoneOption)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(GROUP_ID_RINGTONE, position);
					else
						requestWriteSettingsPermission(GROUP_ID_RINGTONE, position);
				}
				break;
			
			case GROUP_ID_NOTIFICATION_SOUND:
				if (showNotificationOption)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(GROUP_ID_NOTIFICATION_SOUND, position);
					else
						requestWriteSettingsPermission(GROUP_ID_NOTIFICATION_SOUND, position);
				}
				break;
				
			case GROUP_ID_ALARM_SOUND:
				if (showAlarmOption)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(GROUP_ID_ALARM_SOUND, position);
					else
						requestWriteSettingsPermission(GROUP_ID_ALARM_SOUND, position);
				}
				break;
				
			// The share text comes from buildNowPlayingText. When that text is empty, the
			// listening_to string with the app's display name is used instead.
			case GROUP_ID_SHARE:
				if (showShareOption)
				{
					String shareString = "";
					Intent shareIntent = null;
					
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							shareString = buildNowPlayingText(audioItem);
							if (shareString.length() == 0)
							{
								shareString = getString(R.string.listening_to, AppUtils.getDisplayName(this, appNameResId));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
		
			// Stores the item and shows the progress dialog. onPrepareDialog then starts the
			// lookup whose callback fills and opens the info dialog.
			case GROUP_ID_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		// Every handled group returns true, even when one of its checks made it do nothing.
		return true;
	}

	/**
	 * The order of steps matters here. The control stub is inflated before the buttons are looked
	 * up, and the RecyclerView gets its layout manager before refreshList can attach an adapter.
	 */
	@SuppressLint("NewApi")
	@Override
    public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio249261_activity_title);
		
		// The control bar starts as a ViewStub that is replaced by the radio_controls layout.
		// NO_ID lets the inflated root keep its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View container = stub.inflate();
			if (container == null)
				stub.setVisibility(View.GONE);
		}
		
		// A button may already be cached, so each lookup happens at most once. Each button found
		// gets this activity as its click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		// Fixed size tells RecyclerView that changes to the rows do not change its own size.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		// The app name resource is resolved only once, with -1 meaning that it is not yet known.
		if (appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}
		
		boolean isExpanding = false;
		// On recreation this restores the track-info dialog fields, the last stream URI that
		// returned a non-status page, the title text, and the refresh-action flags. isExpanding is
		// true when a saved pendingTrackItem shows that a track-info lookup was in progress.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			isExpanding = (pendingTrackItem != null);
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack names a track to start once both the list and the service are ready, and
		// -1 means none.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Auto-start happens only on a fresh launch. It does not happen on recreation or when the
		// activity is opened from the notification.
		autoStartPending = (savedInstanceState == null) && !fromNotification;
		
		// When the manager is neither loading nor expanding, an expandable list is requested from
		// the saved file, and any other list is built directly from resource arrays.
		if (!Radio249261_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio249261_track_types, R.array.Radio249261_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The max age sent to the manager is 0 when the info dialog was showing or a
				// lookup was pending. Otherwise it is 86400000 ms, which is 24 hours.
				long maxAge = showingTrackInfo || isExpanding ? 0 : 86400000L;
				loadPlaylistIfStale(maxAge);
			}
			else
			{
				// This name is the same one expandPlaylist uses, so the built and the expanded lists
				// carry one name.
				String id = "Radio249261/radio_playlist_7";
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = id;
				// Files, titles, descriptions and types are parallel resource arrays that are read
				// by index.
				builder = builder.withResources(this, R.array.Radio249261_track_files, R.array.Radio249261_track_titles, R.array.Radio249261_track_descriptions, R.array.Radio249261_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playbackOrder = getDefaultPlaybackMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name serves as the id, the same value expandPlaylist uses, so both
				// lists can be compared with isSameAs.
				builder.id = this.getClass().getName();
				playlist = builder.build();
				// refreshList attaches the adapter, and it may auto-start playback if the service
				// is already bound.
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, a fresh launch still works out expandability itself, but
			// a recreated activity keeps its restored flags. An expansion in progress shows the
			// spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio249261_track_types, R.array.Radio249261_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Radio249261_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		// The hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		// The display rotation is recorded once, at creation.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			this.displayRotation = display.getRotation();
		
		// -1 means there is no palette colour yet, so the contrast colour of the toolbar theme is
		// used.
		applyThemeColor(-1);
	}
	
	/**
	 * Builds the two managed dialogs. DIALOG_TRACK_INFO holds the inflated info view that
	 * onPrepareDialog fills. DIALOG_GET_TRACK_INFO is an indeterminate spinner, and cancelling it
	 * stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog;
		final int _id = id;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						// Closing the dialog clears showingTrackInfo, so a later save no longer
						// records it as open.
						public void onClick (DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel (DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog pdlg = new ProgressDialog(this);
				dialog = pdlg;
				pdlg.setMessage(getString(R.string.getting_track_info));
				pdlg.setIndeterminate(true);
				pdlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel (DialogInterface dialog)
					{
						// The task is cancelled and the dialog removed only when a task is
						// running. After removeDialog, the next showDialog calls onCreateDialog
						// again and builds a fresh spinner.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(_id);
						}
					}
				});
				break;
			
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * The share entry is pinned as an action when enabled and removed otherwise. The refresh entry
	 * exists only when needRefreshAction is set. If a spinner was requested before the menu
	 * existed, startProgressWhenReady starts it now that refreshItem has been found.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	/**
	 * Cancels the info task and drops the references. Unbinding from the service happens in
	 * onStop, not here.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * result tells whether this activity handled the item; when it did not, the base class gets
	 * the item.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		Intent serviceIntent;
		boolean result = false;
		
		switch (item.getItemId())
		{
			// There is no lookup of the current track, so this entry only shows the no_track
			// toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			
			// The scroll position is saved first, so refreshList can restore it once the expanded
			// list arrives.
			case R.id.refresh:
			{
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
				
			// While the service is active, the share text is its track title plus the URI of a web
			// item, and a title equal to the no_track text is skipped. Otherwise the local current
			// item is described. An empty text falls back to the app name.
			case R.id.share:
			{
				String shareString = "";
				AudioItem audioItem;
				
				if ((audioService != null) && audioService.isActive())
				{
					String title = audioService.getTrackTitle();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						shareString = getString(R.string.listening_to, title);
					
					audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isWebUrl())
					{
						if (shareString.length() > 0)
							shareString += " ";
						shareString += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					audioItem = playlist.getCurrentItem();
					shareString = buildNowPlayingText(audioItem);
				}
				
				if (shareString.length() == 0)
				{
					shareString = getString(R.string.listening_to, AppUtils.getDisplayName(this, appNameResId));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				
				startActivity(shareIntent);
				
				result = true;
				break;
			}
			
			case R.id.stop:
				if (audioService != null)
				{
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				result = true;
				break;
				
			// The shuffle entries change the mode but leave result false, so the base class also
			// sees these items.
			case R.id.shuffle_mode_on:
				setPlaybackMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			
			case R.id.shuffle_mode_off:
				setPlaybackMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
		}
		
		return result || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The scroll position is stored on every pause, and retainingInstance goes back to false until
	 * the next configuration change sets it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}
	
	/**
	 * Runs before each showing of a dialog. For DIALOG_TRACK_INFO it copies the trackInfo fields
	 * into the view, hiding the heading, divider and text for each empty field. For
	 * DIALOG_GET_TRACK_INFO it starts the background lookup that suits the item.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		AudioItem pendingTrackItem;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				TextView textView;
				View view, view2;
				
				// Fields are applied only while the dialog is meant to be open and its view
				// exists. This is the case after showTrackInfo, or after recreation restored
				// showingTrackInfo.
				if (showingTrackInfo && (trackInfoView != null))
				{
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					
					view = trackInfoView.findViewById(R.id.artist_heading);
					view2 = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (view2 != null)
							view2.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (view2 != null)
							view2.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.album_heading);
					view2 = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (view2 != null)
							view2.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (view2 != null)
							view2.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.year_heading);
					view2 = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (view2 != null)
							view2.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (view2 != null)
							view2.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					view2 = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (view2 != null)
							view2.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (view2 != null)
							view2.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.description_heading);
					view2 = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (view2 != null)
							view2.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
						
							// The scroll is posted so that it runs after layout, which restores
							// the offset saved in onSaveInstanceState, or 0 for new info.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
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
						if (view != null)
							view.setVisibility(View.GONE);
						if (view2 != null)
							view2.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
				
			case DIALOG_GET_TRACK_INFO:
				// A local variable shadows the field, and the field is written back before the
				// task starts, so onSaveInstanceState can keep the item while the lookup runs.
				pendingTrackItem = this.pendingTrackItem;
				if (pendingTrackItem != null)
				{
					// A live stream is asked for its status metadata, unless this URI is the one
					// whose last answer was a non-status page. In that case empty metadata is
					// shown at once, without a request.
					if (pendingTrackItem.trackType.isLiveStream())
					{
						if (isDifferentFromLastHtml(pendingTrackItem.uri))
						{
							this.pendingTrackItem = pendingTrackItem;
							
							final AudioItem pendingItem = pendingTrackItem;
							LiveStreamInfoTask.LiveStreamInfoTaskCallback listener = new LiveStreamInfoTask.LiveStreamInfoTaskCallback()
							{
								@Override
								public void onInfoSuccess (String url, StreamMetadata result)
								{
									showTrackInfo(pendingItem, result, null);
								}

								@Override
								public void onInfoComplete (String url, StreamMetadata result, String html)
								{
									// A page that is not a status line marks this stream, so the
									// next request shows the item at once.
									if (html != null)
										lastBadHtml = pendingItem.uri;
								}

								@Override
								public void onInfoError (String url)
								{
									showTrackInfo(pendingItem, StreamMetadata.empty(), null);
								}
							};
							
							LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(listener);
							trackInfoTask = liveStreamInfoTask;
							liveStreamInfoTask.execute(new String[] { pendingTrackItem.uri });
						}
						else
							showTrackInfo(pendingTrackItem, StreamMetadata.empty(), null);
					}
					else
					{
						this.pendingTrackItem = pendingTrackItem;
						
						final AudioItem pendingItem = pendingTrackItem;
						// The entry's own title and description are shown, with the file's artist,
						// album and year when its tags can be read.
						AssetInfoTask.AssetInfoTaskCallback listener = new AssetInfoTask.AssetInfoTaskCallback()
						{
							@Override
							public void onInfoSuccess (String url, AudioMetadata result)
							{
								showTrackInfo(pendingItem, null, result);
							}

							@Override
							public void onInfoError (String url)
							{
								showTrackInfo(pendingItem, null, null);
							}
						};
						
						// An asset item is opened through an asset file descriptor, inside the
						// playlist folder when one is set. For example, folder "audio" and uri
						// "a.mp3" give "audio/a.mp3". Any other item is read over HTTP.
						if (pendingTrackItem.isAsset())
						{
							AssetInfoTask assetInfoTask  = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try
							{
								String from = pendingTrackItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder))
									from = folder + "/" + from;
								AssetFileDescriptor descriptor = getAssets().openFd(from);
								assetInfoTask.execute(new AssetFileDescriptor[] { descriptor });
							}
							catch (IOException e)
							{
								// A missing asset clears the lookup state and posts an error
								// dialog that names the item's title and URI.
								e.printStackTrace();
								trackInfoTask = null;
								this.pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run ()
										{
											new android.support.v7.app.AlertDialog.Builder(Radio249261.this)
												.setMessage(getString(R.string.audio_info_task_asset_error, pendingItem.title, pendingItem.uri))
												.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null)
												.create()
												.show();
										}
									});
								}
							}
						}
						else
						{
							HttpTrackInfoTask httpTrackInfoTask = new HttpTrackInfoTask(listener);
							trackInfoTask = httpTrackInfoTask;
							httpTrackInfoTask.execute(new String[] { pendingTrackItem.uri });
						}
					}
				}
				else
				{
					// Without a pending item, a dialog with the bad-item error is posted instead
					// of starting a lookup.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run ()
							{
								new android.support.v7.app.AlertDialog.Builder(Radio249261.this)
									.setMessage(getString(R.string.audio_info_task_bad_item))
									.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null)
									.create()
									.show();
							}
						});
					}
				}
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the group id passed by setRingtoneWithPermission, and the
	 * PERMISSION_REQUEST codes 1 to 3 equal the three sound group ids. A grant sets the sound for
	 * the pending index, while a denial or an empty result does nothing. The pending pair is
	 * cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case PERMISSION_REQUEST_ALARM_SOUND:
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning to an expandable list runs the expansion again if the manager's status is
	 * EXPANDED. If the status is SAVED, it asks the manager to load the saved file with a 24-hour
	 * max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdHelper.refresh();
			
		    PlaylistStatus status = Radio249261_PlaylistManager.getStatus(this);
		    if (status == PlaylistStatus.EXPANDED)
		    	expandPlaylist();
		    else if (status == PlaylistStatus.SAVED)
		    	loadPlaylistIfStale(86400000L);
	    }
	}
	
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
    }
	
	/**
	 * Marks a recreation caused by a configuration change, and onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves every value that onCreate reads back, so the key strings here and there must stay
	 * identical.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. When it
		// is missing, getInt in onCreate returns its default of 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
    }
	
	/**
	 * The player type is re-read on every start. A bind is started only when the activity is
	 * neither bound nor already binding, and serviceBinding stops a second bind before
	 * onServiceConnected arrives. Each receiver is created and registered only while it is null,
	 * which matches the nulling in onStop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;
				Intent localIntent = new Intent("com.FenriDex.audio.action.START", null, this, AudioService.class);
				localIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
				bindService(localIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.FenriDex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.FenriDex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.FenriDex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.FenriDex.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver  != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver , intentFilter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.FenriDex.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.FenriDex.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver  != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver , intentFilter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.FenriDex.Radio249261.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.FenriDex.Radio249261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.FenriDex.Radio249261.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.FenriDex.Radio249261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.FenriDex.Radio249261.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver  != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver , intentFilter);
		}
		
		// Refreshes the title, time and buttons when the service is already bound and playing this
		// list, and returns early otherwise.
		updateNowPlaying();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then cancels
	 * the cache sync, unbinds, unregisters the receivers and stops the progress ticker. The cached
	 * title and seek bar views are dropped so later calls look them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Radio249261_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
        if (cacheSyncTask != null)
        {
			cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
		// A completed or still pending binding is unbound. Both flags reset, so onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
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
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressRunnable);
		
		trackTitleView = null;
		progressSeekBar = null;
		
		stopRefreshAnimation();
    }
	
	@Override
	protected void onToolbarSwatchReady (int swatch, int vibrantColor)
	{
		// A swatch of -1 leaves the control bar background unchanged. The vibrant colour, which
		// may itself be -1, then tints the controls.
		if (swatch != -1)
		{
			swatchColor = swatch;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null)
				controlBar.setBackgroundColor(swatchColor);
		}
		
		applyThemeColor(vibrantColor);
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
	
	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Reacts to service broadcasts only while the service plays this activity's playlist, so
	 * events from another list leave the screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@SuppressLint("DefaultLocale")
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingQueue())
				return;
			
			if ("com.FenriDex.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.FenriDex.extra.STATE");
				intent.getIntExtra("com.FenriDex.extra.PLAYER_TYPE", 0);
				
				{
					// valueOf throws for a missing or unknown state name.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
					switch (playerState)
					{
						// Paused makes the time text blink. Every other state stops the blink and
						// forces the time text visible.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkRunnable != null)
								blinkRunnable.start();
							break;
							
						case Playing:
						{
							updateNowPlaying();
							updatePlayPauseButtons(true);
							if ((blinkRunnable != null) && (currentTimeView != null))
							{
								blinkRunnable.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						
						// Preparing shows the service's title, shows the pause button and resets
						// the seek bar and the time to zero.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getTrackTitle());
							
							updatePlayPauseButtons(true);
							if ((blinkRunnable != null) && (currentTimeView != null))
							{
								blinkRunnable.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if (progressSeekBar != null)
								progressSeekBar.setProgress(0);
							setTimeText("0:00");

							break;
							
						case Stopped:
						{
							// The seek bar may have been dropped in onStop, so it is looked up
							// again before it is reset.
							if (progressSeekBar == null)
								progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
							if (progressSeekBar != null)
								progressSeekBar.setProgress(0);
							setTimeText("0:00");
							
							updatePlayPauseButtons(false);
							if ((blinkRunnable != null) && (currentTimeView != null))
							{
								blinkRunnable.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							// A stopped player blanks the title, unless the title already shows
							// the no_track text.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						}
					}
					
					// The list is redrawn after every state change, so the row indicators follow
					// the player.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.FenriDex.broadcast.POSITION_CHANGED".equals(action))
			{
				{
					// The new position is shown as text whether or not there is a seek bar.
					if (progressSeekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
						progressSeekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						int seekPosition = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				}
			}
			else if ("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.FenriDex.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While the player is stopped, any other
				// title is blanked rather than replaced, unless it already reads no_track.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else if (audioService != null)
				{
					if ((audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.FenriDex.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.FenriDex.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title, and a null message leaves the title as it
				// is.
				String message = intent.getStringExtra("com.FenriDex.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}
	
	/**
	 * A background pass that reconciles the cache record of each playlist item with its file on
	 * disk and with the service's playback state. It returns true when it changed any record, and
	 * onPostExecute then redraws the list. Its loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Gives the background pass access to the activity's playlist and services.
		 */
		Radio249261 owner;
		
		@Override
		protected final Object doInBackground (Object... param)
		{
			boolean needsRefresh = false;
			
			if ((owner.playlist != null) && (owner.audioCacheService != null))
			{
				// File existence is checked only when NetworkUtils.isOnline is true. Offline, a
				// record marked downloaded fails the check and is set to not downloaded.
				boolean networkAllowed = NetworkUtils.isOnline();
				boolean wifiOnly = NetworkUtils.isWifi();
				boolean foundMatch = false;
				
				// With the service bound, the state of the current item also follows the player.
				if (owner.audioService != null)
				{
					boolean isActivePlaylist = this.owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem serviceItem;
					if (isActivePlaylist)
						serviceItem = owner.audioService.getCurrentItem();
					else
						serviceItem = AudioItem.empty();
					
					int count = this.owner.playlist.size();
					int trackIndex;
					for (trackIndex = 0; (trackIndex < count) && (!isCancelled()); trackIndex++)
					{
						AudioItem audioItem = this.owner.playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String cacheFromUri = audioItem.uri;
							boolean isActiveItem = audioItem.sameAs(serviceItem);
							
							if (this.owner.audioCacheService.hasItem(cacheFromUri))
							{
								CacheItem cacheItem = this.owner.audioCacheService.getItem(cacheFromUri);
								// A downloaded record whose file is missing is marked as not
								// downloaded. A record in the DOWNLOADED state without the
								// downloaded flag is settled one way or the other, to downloaded
								// or to NONE.
								if (cacheItem.downloaded)
								{
									boolean isFileValid = false;
									if (networkAllowed && (this.owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File cacheFile = new File(this.owner.audioCacheService.getFilePath(cacheItem.fileName));
										if (cacheFile.exists())
											isFileValid = true;
									}
									
									if (!isFileValid)
									{
										this.owner.audioCacheService.setItemDownloaded(cacheFromUri, false);
										foundMatch = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isFileValid = false;
									if (networkAllowed && (this.owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File cacheFile = new File(this.owner.audioCacheService.getFilePath(cacheItem.fileName));
										if (cacheFile.exists())
											isFileValid = true;
									}
									
									if (isFileValid)
										this.owner.audioCacheService.setItemDownloaded(cacheFromUri, true);
									else
										this.owner.audioCacheService.setItemStatus(cacheFromUri, CacheItem.CacheState.NONE);
									
									foundMatch = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// A queued item starts downloading when isWifi is true, but only
								// if it can be cached and is not a live stream.
								if (wifiOnly && (state == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
										this.owner.audioCacheService.startDownload(audioItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									if (!(isActivePlaylist && isActiveItem))
									{
										this.owner.audioCacheService.setItemStatus(cacheFromUri, CacheItem.CacheState.STOPPED);
										foundMatch = true;
									}
								}
							}
							
							// The current item then mirrors the service: STREAMING or PLAYING
							// while playing, and PAUSED while paused.
							if (isActivePlaylist && isActiveItem)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										this.owner.audioCacheService.setItemStatus(cacheFromUri, CacheItem.CacheState.STREAMING);
									else
										this.owner.audioCacheService.setItemStatus(cacheFromUri, CacheItem.CacheState.PLAYING);
									foundMatch = true;
								}
								else if (owner.audioService.isPaused())
								{
									this.owner.audioCacheService.setItemStatus(cacheFromUri, CacheItem.CacheState.PAUSED);
									foundMatch = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service, only the file checks run.
					int count = this.owner.playlist.size();
					int trackIndex;
					for (trackIndex = 0; (trackIndex < count) && (!isCancelled()); trackIndex++)
					{
						AudioItem audioItem = this.owner.playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String cacheFromUri = audioItem.uri;
							
							if (this.owner.audioCacheService.hasItem(cacheFromUri))
							{
								CacheItem cacheItem = this.owner.audioCacheService.getItem(cacheFromUri);
								if (cacheItem.downloaded)
								{
									boolean isFileValid = false;
									if (networkAllowed && (this.owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File cacheFile = new File(this.owner.audioCacheService.getFilePath(cacheItem.fileName));
										if (cacheFile.exists())
											isFileValid = true;
									}
									
									if (!isFileValid)
									{
										this.owner.audioCacheService.setItemDownloaded(cacheFromUri, false);
										foundMatch = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isFileValid = false;
									if (networkAllowed && (this.owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File cacheFile = new File(this.owner.audioCacheService.getFilePath(cacheItem.fileName));
										if (cacheFile.exists())
											isFileValid = true;
									}
									
									if (isFileValid)
										this.owner.audioCacheService.setItemDownloaded(cacheFromUri, true);
									else
										this.owner.audioCacheService.setItemStatus(cacheFromUri, CacheItem.CacheState.NONE);
									
									foundMatch = true;
								}
							}
						}
					}
				}
				
				needsRefresh = foundMatch;
			}
			
			return (Boolean)needsRefresh;
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		@SuppressWarnings("boxing")
		protected final void onPostExecute(Object result)
		{
			// A cancelled task never redraws, even if it changed records.
			boolean needsRefresh = (Boolean)result;
			if (!isCancelled() && (needsRefresh && (owner.playlistView != null)))
			{
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Handles the manager's results. LOADED and EXPANDED both adopt the manager's list with repeat
	 * OFF and the default playback order, sync it into the service and refresh the view. LOADED
	 * also saves the list back, EXPANDED stops the spinner, and NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.FenriDex.Radio249261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playing is worked out before playlist is replaced, so it compares the service
				// with the old list. A service with no list counts as playing.
				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getDefaultPlaybackMode();
				Playlist newPlaylist = Radio249261_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					savePlaylist();
					
					// setPlaylist here repeats what syncServicePlaylist already did when the
					// service is bound.
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// A paused service starts the time blink after the swap.
					if ((audioService != null) && isPlayingQueue())
					{
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
						{
						if (blinkRunnable != null)
							blinkRunnable.start();
						} 
					}
				}
			}
			else if ("com.FenriDex.Radio249261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.FenriDex.Radio249261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getDefaultPlaybackMode();
				Playlist newPlaylist = Radio249261_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				stopRefreshAnimation();
			}
			else if ("com.FenriDex.Radio249261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.FenriDex.Radio249261.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// valueOf throws for a name that is not a PlaylistStatus. Only ERROR_EXPANDING
					// has an effect, and it stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.FenriDex.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.FenriDex.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	
	
	/**
	 * For example, title "Song" with album "Album" and artist "Artist" gives "Song (Album,
	 * Artist)", followed by " " and the URI when shareable. An untitled item falls back to its
	 * URI. When the text is empty, including for null, "" is returned instead.
	 */
	private String buildNowPlayingText (AudioItem audioItem)
	{
		String text = "";
		if (audioItem == null)
			return "";
		
		String title = audioItem.title;
		if ((title == null) || (title.length() == 0))
		{
			String titleText = audioItem.uri;
			if ((titleText != null) && (titleText.length() > 0))
				text = audioItem.uri;
		}
		else
		{
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);
			// Parts are joined with ", " in the order album, artist, year. For example, artist "A"
			// and year "1999" with no album give "Title (A, 1999)".
			if (hasAlbum || hasArtist || hasYear)
			{
				text = title + " (";
				if (hasAlbum)
				{
					text += album;
					if (hasArtist)
						text += ", " + artist;
					if (hasYear)
						text += ", " + year;
				}
				else if (hasArtist)
				{
					text += artist;
					if (hasYear)
						text += ", " + year;
				}
				else if (hasYear)
					text += year;
				text += ")";
			}
			else
				text = title;
	
	        // The URI is appended only for titled items, since an untitled item already shows its
	        // URI.
	        if (audioItem.isWebUrl())
	        {
	            if (text.length() > 0)
	                text += " ";
	            text += audioItem.uri;
	        }
	    }
        
        // Non-empty text is wrapped in the listening_to format string.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON file, passing maxAge in
	 * milliseconds. This activity sees the outcome only through PlaylistManagerReceiver.
	 */
	private void loadPlaylistIfStale (long maxAge)
	{
		Intent serviceIntent = new Intent("com.FenriDex.Radio249261.PlaylistManager.action.LOAD", null, this, Radio249261_PlaylistManager.class);
		
		String playlistFilename = "Radio249261_playlist.json";
		serviceIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", playlistFilename);
		serviceIntent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}
	
	/**
	 * Parks the type and track index, then asks the user to confirm. OK opens the system
	 * write-settings screen for this package with REQUEST_WRITE_SETTINGS, while Cancel or
	 * dismissal clears the pending pair.
	 */
	private void requestWriteSettingsPermission (final int type, final int trackIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.FenriDex"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
						
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel (DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * index is valid with an item, that the item is not a live stream, and, for ringtones only,
	 * that there is a phone radio. Each failure shows a toast. Success passes the item, the
	 * playlist folder and the type to SetRingtoneService.
	 */
	private void setAsSound (int trackIndex, int type)
	{
		boolean canDoIt = isExternalStorageMounted();
		if (!canDoIt)
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem audioItem;
			if (playlist.isValidIndex(trackIndex))
				audioItem = playlist.getItem(trackIndex);
			else
				audioItem = null;
			if (audioItem != null)
			{
				if (audioItem.trackType.isLiveStream())
				{
					String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else
				{
					boolean hasTelephony = hasTelephony();
					if (hasTelephony || (type != RingtoneManager.TYPE_RINGTONE))
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.FenriDex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * The order is written to the local list, to the service's list and to the PLAYLIST_MODE
	 * preference, which getDefaultPlaybackMode reads first. A null or empty message shows no
	 * toast.
	 */
	private void setPlaybackMode(Playlist.PlaybackOrder playbackOrder, String toastMessage)
	{
		Playlist localPlaylist = playlist;
		if (localPlaylist != null)
			localPlaylist.playbackOrder = playbackOrder;
		
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.playbackOrder = playbackOrder;
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, playbackOrder.name());
				editor.commit();
			}
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}
	
	/**
	 * The repeat mode goes to the service, to the local list and to the REPEAT_MODE preference. A
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}
	
	/**
	 * Requires WRITE_EXTERNAL_STORAGE. Without it, the type is used as the permission request
	 * code, either directly or after a rationale dialog, and onRequestPermissionsResult finishes
	 * the job. With it, the group id is mapped to a RingtoneManager type and the pending pair is
	 * cleared.
	 */
	private void setRingtoneWithPermission (int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
								
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio249261.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
								
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			switch (type)
			{
				case GROUP_ID_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case GROUP_ID_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case GROUP_ID_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog (String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
        new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	/**
	 * A single Toast is created lazily and reused, with its text replaced on each call.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Shows pause while playing and play otherwise. Playing counts only when the service plays
	 * this list, so playback of another list shows the play button.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingQueue();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * With -1, the tint is the contrast colour of the toolbar theme, and otherwise it is the given
	 * colour. The accent blends the theme resource with that tint. If the theme attribute does not
	 * resolve, the previous tint, initially 0xDFFFFFFF, stays in place.
	 */
	private void applyThemeColor (int vibrantColor)
	{
		if (vibrantColor == -1)
		{
			@StyleRes int resid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resid != 0)
			{
				toolbarTint = ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, resid));
			}
		}
		else
			toolbarTint = vibrantColor;
		
		accentTint = toolbarTint;
		@StyleRes int resid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resid != 0)
		{
			accentTint = ThemeUtils.blendColors(ThemeUtils.getThemeResource(this, resid), toolbarTint);
		}
		
		{
			// The play, pause and stop icons and the title and time texts all take the same tint.
			ImageView imageView = (ImageView) findViewById(R.id.play);
			if (imageView != null)
				imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		
		{
			ImageView imageView = (ImageView) findViewById(R.id.pause);
			if (imageView != null)
				imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		
		{
			TextView textView = (TextView) findViewById(R.id.track_title);
			if (textView != null)
				textView.setTextColor(toolbarTint);
		}
		
		{
			TextView textView = (TextView) findViewById(R.id.time_current);
			if (textView != null)
				textView.setTextColor(toolbarTint);
		}

		{
			ImageView imageView = (ImageView) findViewById(R.id.stop);
			if (imageView != null)
				imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Before API 23, writing system settings needs no runtime grant, so the method reports true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	/**
	 * Gives the manager a list built without resource arrays but with the same name, id and modes
	 * as onCreate's built list. It then asks the manager to expand it from the four arrays and
	 * save the result to the JSON file. The spinner runs until EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private void expandPlaylist ()
	{
        Intent serviceIntent = new Intent("com.FenriDex.Radio249261.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249261_PlaylistManager.class);
        
		String id = "Radio249261/radio_playlist_7";
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = id;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getDefaultPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Playlist playlist = builder.build();
		Radio249261_PlaylistManager.setLoadedPlaylist(playlist);
		
		serviceIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249261_track_files);
		serviceIntent.putExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249261_track_titles);
		serviceIntent.putExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249261_track_descriptions);
		serviceIntent.putExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249261_track_types);
		
		String playlistFilename =  "Radio249261_playlist.json";
		serviceIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", playlistFilename);
		serviceIntent.putExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Returns "radio_event".
	 */
	@SuppressLint("DefaultLocale")
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Only the three RingtoneManager types are accepted, and any other value throws.
	 */
	private String getSoundTypeName (int type)
	{
		int resid;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		return getString(resid);
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				return false;
		}
		return true;
	}

	private static boolean isExternalStorageMounted()
	{
	    String state = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * True only when both the service and the playlist exist and Playlist.isSameAs finds that the
	 * service's list is this one.
	 */
	private boolean isPlayingQueue()
	{
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Creates the adapter on first use or swaps in the new list, then restores the scroll
	 * position. With the service bound, it plays the requested track, or track 0 on a fresh
	 * launch, but only when the service is idle or paused on another list. Without the service,
	 * the flags stay set for onServiceConnected to use.
	 */
	private void refreshList()
	{
		if (playlistView == null)
			return;
		
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249261));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		restoreScrollPosition();
		
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (!audioService.isActive() || ((audioService.isPaused() && !isSamePlaylist)))
					playTrack(autoPlayTrack);
				
				autoPlayTrack = -1;
			}
			else if (autoStartPending)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (!audioService.isActive() || ((audioService.isPaused() && !isSamePlaylist)))
					playTrack(0);
			}
			else
				return;
			
			autoStartPending = false;
		}
    }
	
	// Hands a freshly loaded playlist to the audio service, keeping its current track where possible.
	private void syncServicePlaylist (Playlist newPlaylist)
	{
		if ((audioService == null) || (newPlaylist == null))
			return;
		
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{
			Playlist.checkLoaded();
			// When the service's list differs from the current one but is the same list as the new
			// one, the service's current track is carried over. It keeps the service's index if
			// that index still names the playing item; otherwise it uses the new list's index of
			// that item, or of its URI.
			if (!serviceList.matches(playlist))
			{
				if (!serviceList.isSameAs(newPlaylist))
					return;
				
				int mergedTrack = serviceList.getCurrentIndex();
				if ((mergedTrack == -1) || !AudioItem.areSame(serviceList.getItem(mergedTrack), audioService.getCurrentItem()))
				{
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null)
					{
						mergedTrack = newPlaylist.indexOf(serviceItem);
						if (mergedTrack == -1)
							mergedTrack = newPlaylist.indexOf(serviceItem.uri);
					}
					else
						mergedTrack = -1;
				}
				
				if (newPlaylist.isValidIndex(mergedTrack))
					newPlaylist.setCurrentIndex(mergedTrack);
			}
			// The service's player state is copied onto the new list before the list is handed
			// over.
			newPlaylist.playerState = audioService.getPlayerState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}
	
	private SharedPreferences getAudioPreferences ()
	{
		return getSharedPreferences("com.FenriDex.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The fallback order is the stored PLAYLIST_MODE preference, then the current list, then the
	 * service, then SEQUENTIAL. valueOf throws for a stored name that is not a PlaybackOrder.
	 */
	private Playlist.PlaybackOrder getDefaultPlaybackMode()
	{
		String storedMode = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
		Playlist.PlaybackOrder playbackOrder = (storedMode != null) ? Playlist.PlaybackOrder.valueOf(storedMode) : null;
		if (playbackOrder == null)
		{
			if (playlist != null)
				playbackOrder = playlist.playbackOrder;
			else
			{
				if (audioService != null)
					playbackOrder = audioService.getPlaybackOrder();
				else
					playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}
	
	/**
	 * Scrolls to the first row index saved by saveScrollPosition, or to 0 if none was saved.
	 */
	private void restoreScrollPosition ()
	{
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null)
    	{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
        }
    }
    
	/**
	 * Stores the first fully visible row, with -1 stored as 0, together with the list's player
	 * state and current index, in this activity's private preferences.
	 */
	private void saveScrollPosition ()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
	        
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null)
	    	{
	    		SharedPreferences.Editor edit = prefs.edit();
	    		if (edit != null)
	    		{
		    		edit.putInt("listIndex", index);
		    		if (playlist != null)
		    		{
		    			edit.putString("playerState", playlist.playerState.name());
		    			edit.putInt("currentTrack", playlist.getCurrentIndex());
		    		}
		    		edit.commit();
		    	}
	        }
	    }
    }
	
	/**
	 * The list reaches the manager through its static loaded-playlist slot, and only the file name
	 * travels in the intent.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.FenriDex.Radio249261.PlaylistManager.action.SAVE", null, this, Radio249261_PlaylistManager.class);
		
		String playlistFilename = "Radio249261_playlist.json";
		serviceIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", playlistFilename);
		Radio249261_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * Before the menu exists, the request is remembered in startProgressWhenReady, and
	 * onCreateOptionsMenu acts on it later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Sets the title only when no title view is cached yet, and shows the position or 0:00. While
	 * playing, it reposts progressRunnable for one second later, removing any earlier post first
	 * so that only one ticker runs.
	 */
	@SuppressLint("DefaultLocale")
	private void updateNowPlaying()
	{
		if ((audioService == null) || !isPlayingQueue())
			return;
		
		if (audioService.isActive())
		{
		    if (trackTitleView == null)
		    	setTrackTitle(audioService.getTrackTitle());

			int seekPosition = audioService.getPosition();
			if (seekPosition != -1)
				setTimeText(TimeFormatter.format(seekPosition));
			else
				setTimeText("0:00");
		   
			if (audioService.isPlaying() && (currentTimeView != null))
			{
				currentTimeView.removeCallbacks(progressRunnable);
				currentTimeView.postDelayed(progressRunnable, 1000);
			}
		}
		else
			setTimeText("0:00");
		
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	private void setTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * statusText keeps the text for onSaveInstanceState even when no title view is found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	/**
	 * Clears the pending lookup, then on the handler removes the spinner and fills the trackInfo
	 * fields. Stream metadata adds the station name under the title and a five-line status block.
	 * File tags fill artist, album and year, which are otherwise empty.
	 */
	private void showTrackInfo(final AudioItem pendingTrackItem, final StreamMetadata streamMetadata, final AudioMetadata tags)
	{
		trackInfoTask = null;
		this.pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					
					String newLine;
					// Empty metadata is recognised by identity with the shared
					// StreamMetadata.empty() object.
					if ((streamMetadata == null) || (streamMetadata == StreamMetadata.empty()))
					{
						trackInfoTitle = pendingTrackItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						newLine = System.getProperty("line.separator");
						
						trackInfoTitle = ((streamMetadata.getName().length() > 0) ? pendingTrackItem.title + newLine + newLine + streamMetadata.getName() : pendingTrackItem.title);
						trackInfoShoutcast = getString(streamMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
							getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.totalListeners) + newLine +
							getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, streamMetadata.bitrate);
					}
					trackInfoArtist = (tags != null) ? tags.artist : "";
					trackInfoAlbum = (tags != null) ? tags.album : "";
					trackInfoYear = (tags != null) ? tags.year : "";
					trackInfoDescription = pendingTrackItem.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);					
					isDifferentFromLastHtml (pendingTrackItem.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null URI other than lastBadHtml, and a null URI never counts as different.
	 */
	private boolean isDifferentFromLastHtml (String html)
	{
		return ((html != null) && !html.equals(lastBadHtml));
	}
	
	/**
	 * Sets the local index even when nothing can be played. Playback needs an adapter item and a
	 * bound service. The title view is dropped so that updateNowPlaying fetches the new title, and
	 * if the service is not bound, the play intent is also used to bind it.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setStartPaused(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.FenriDex.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			
			trackTitleView = null;
			
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}
	
	
	
	/**
	 * The refresh menu item, which is null when the menu has not been built or has no refresh
	 * entry.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a spinner was requested before refreshItem existed, and saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	private static AndromoActivity.ParentChecker navHelper = new ParentChecker();
    private static boolean firstLaunch = true;
    
	protected static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    protected static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    
    /**
     * The MENUITEM values and the GROUP_ID values share one switch in onContextItemSelected, so no
     * two of them may be equal.
     */
    private static final int MENUITEM_CACHE = 11;
    private static final int MENUITEM_DOWNLOAD_TO_HOLD = 12;
    private static final int MENUITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENUITEM_PLAY = 14;
    private static final int MENUITEM_STREAM = 15;
    private static final int MENUITEM_PAUSE = 16;
    private static final int MENUITEM_STOP = 17;
    private static final int MENUITEM_REVERT = 18;
    private static final int MENUITEM_DELETE_FILE = 19;
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GET_TRACK_INFO = 3;
    
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These equal the GROUP_ID sound values, because the group id is used as the permission
     * request code.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND= 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * -1 in either field means that no sound request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    
    private PlayerType playbackMode = PlayerType.STREAM;
    int appNameResId = -1;
    
	private Toast statusToast = null;
    private String statusText;
	
	private int toolbarTint = 0xDFFFFFFF;
	private int accentTint = 0xDFFFFFFF;
	private int swatchColor;
	
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding is
	 * true from bindService until onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
	private ActiveLoader pendingCacheRequest;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * True on a fresh launch until track 0 or a requested track has been started.
     */
    private boolean autoStartPending;
    private CacheSyncTask cacheSyncTask;
    private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
    
	private boolean playlistExpandable;
	
	private int displayRotation = -1;

	private int autoPlayTrack = -1;
	
	/**
	 * Created with the activity, so posted runnables run on the main thread's looper.
	 */
	private final Handler handler = new Handler();
	private boolean retainingInstance;
	
	private SeekBar progressSeekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	/**
	 * On connect, takes the service from the binder and refreshes the controls, then reconciles
	 * the lists. A service without tracks gets this list. A service holding the same list replaces
	 * the local object, so both share one instance. Any pending auto-play then runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected (ComponentName className, IBinder binder)
		{
			ServiceBinder binder1 = (ServiceBinder) binder;
			audioService = (AudioService) binder1.serviceRef.get();
			serviceBound = true;
	    	updateNowPlaying();
			
			if (audioService != null)
			{
				if (isPlayingQueue())
				{
					AudioService.PlayerState playerState = audioService.getPlayerState();
						
					if (playerState == AudioService.PlayerState.Paused)
					{
						if (blinkRunnable != null)
							blinkRunnable.start();
					}
				}
		    }
			
			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList == null) || (serviceList.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setStartPaused(false);
				}
				else
				{
					if (playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setStartPaused(false);
						
						AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				
		    	if (autoPlayTrack >= 0)
		    	{
		    		playTrack(autoPlayTrack);
		    		autoPlayTrack = -1;
		    		autoStartPending = false;
		    	}
		    	else if (autoStartPending)
		    	{
					playTrack(0);
					autoStartPending = false;
		    	}
			}
		}
		
		public void onServiceDisconnected (ComponentName componentName)
		{
			serviceBound  = false;
		}
	};
	
	/**
	 * On connect, sets the cache service's current file and queues a merge with this activity's
	 * cache file.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected (ComponentName className, IBinder binder)
		{
			ServiceBinder binder1 = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) binder1.serviceRef.get();
			cacheServiceBound = true;
			
			audioCacheService.setCurrentFile ("audio_cache.dat");
			audioCacheService.queueMerge ("Radio249261_cache.dat");
		}
		
		public void onServiceDisconnected (ComponentName componentName)
		{
			cacheServiceBound = false;
			pendingCacheRequest = null;
		}
	};

	/**
	 * Each run flips the time text between visible and invisible, and the BlinkTimer repeats this
	 * while the player is paused.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
		{
			private boolean visible = false;
			
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
					visible = !visible;
				}
			}
		});
	
	/**
	 * Updates the seek bar and time from the service and reposts itself every second while
	 * playing. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
		{
			@SuppressLint("DefaultLocale")
			public void run()
			{
				if (audioService != null)
				{
					if (progressSeekBar != null)
					{
						int seekPosition = audioService.getPosition();
						if (seekPosition != -1)
						{
							progressSeekBar.setProgress(seekPosition);
							setTimeText(TimeFormatter.format(seekPosition));
						}
						else
						{
							progressSeekBar.setProgress(seekPosition);
							setTimeText("0:00");
						}
						
						if (audioService.isPlaying())
							progressSeekBar.postDelayed(progressRunnable, 1000);
					}
					else
					{
						int seekPosition = audioService.getPosition();
						if (seekPosition != -1)
							setTimeText(TimeFormatter.format(seekPosition));
						else
							setTimeText("0:00");
						
						if (audioService.isPlaying())
							currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		};
	
	/**
	 * The running info lookup, cancelled by the spinner's cancel action or in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	boolean showingTrackInfo;
	
	/**
	 * URI of the last stream whose info request returned a page instead of status data. volatile
	 * makes writes from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
}

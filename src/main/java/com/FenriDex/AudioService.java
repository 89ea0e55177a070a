package com.FenriDex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service. The station screens bind it (action START) through a ServiceBinder and
 * start it with PLAY, PAUSE, STOP, NEXT and PREVIOUS; it plays the playlist they hand it with
 * MediaPlayer, goes on to the next entry when one ends by the playlist's playback order and repeat
 * mode, and tells the screens of each change by local broadcasts. While it plays it is in the
 * foreground, with a notification that opens the station's screen (the playlist's id names its
 * class). A PLAY that names a playlist the service does not hold (PLAYLIST_ID) has the station's
 * playlist service load it (PLAYLIST_LOAD_INTENT) and plays once the playlist is handed over.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
			   MediaPlayer.OnSeekCompleteListener
{
	public enum PlayerState
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String ACTION_PLAY = "com.FenriDex.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.FenriDex.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.FenriDex.audio.action.STOP";
	private static final String ACTION_NEXT = "com.FenriDex.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.FenriDex.audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = "com.FenriDex.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.FenriDex.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.FenriDex.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.FenriDex.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.FenriDex.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.FenriDex.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.FenriDex.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.FenriDex.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.FenriDex.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.FenriDex.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.FenriDex.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.FenriDex.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.FenriDex.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.FenriDex.broadcast.ERROR";

	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The service while it runs (set and cleared on the main thread). */
	private static volatile AudioService running;

	/** The screens' player type (they all write 3); sent back with each state change. */
	public int playerType;

	private Playlist playlist;
	/** The entry the player holds; null while stopped. */
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlayerState playerState = PlayerState.Stopped;
	private boolean startPaused;

	/** A PLAY waiting for its playlist to be loaded by the station's playlist service. */
	private String pendingPlaylistId;
	private int pendingIndex;
	private String pendingTitle;
	private BroadcastReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		running = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy()
	{
		running = null;
		clearPending();
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			final String action = intent.getAction();

			if (ACTION_PLAY.equals(action))
			{
				play(intent);
			}
			else if (ACTION_PAUSE.equals(action))
			{
				if (playerState == PlayerState.Playing)
				{
					player.pause();
					setPlayerState(PlayerState.Paused);
				}
			}
			else if (ACTION_STOP.equals(action))
			{
				clearPending();
				stopPlayback();
			}
			else if (ACTION_NEXT.equals(action))
			{
				if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) playCurrent();
			}
			else if (ACTION_PREVIOUS.equals(action))
			{
				if (playlist != null && playlist.previous()) playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** The playlist that PLAY, NEXT and PREVIOUS act on; what is playing plays on. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public PlayerState getPlayerState()
	{
		return playerState;
	}

	/** The current entry's title (its uri when it has none), the title a pending PLAY named, or "". */
	public String getTrackTitle()
	{
		if (currentItem == null) return pendingTitle != null ? pendingTitle : "";
		return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
	}

	/** The position in the current entry in milliseconds, or -1 when none is known. */
	public int getPosition()
	{
		return playerState == PlayerState.Playing || playerState == PlayerState.Paused ? player.getCurrentPosition() : -1;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.PlaybackOrder getPlaybackOrder()
	{
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	/** When set, an entry that is ready is left paused instead of started. */
	public void setStartPaused(boolean startPaused)
	{
		this.startPaused = startPaused;
	}

	/** Takes the current entry back to its start. */
	public void resetPlayback()
	{
		if (playerState == PlayerState.Playing || playerState == PlayerState.Paused) player.seekTo(0);
	}

	/** True when an entry is loaded: preparing, playing or paused. */
	public boolean isActive()
	{
		return playerState != PlayerState.Stopped;
	}

	/** True while an entry is being prepared or played. */
	public boolean isPlaybackActive()
	{
		return playerState == PlayerState.Preparing || playerState == PlayerState.Playing;
	}

	public boolean isPlaying()
	{
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return playerState == PlayerState.Paused;
	}

	/** True when the current entry is read from the web rather than from the app's assets. */
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.isWebUrl();
	}

	/**
	 * Plays the entry at TRACK_INDEX, or the playlist's current one for -1 (the first in playback
	 * order when none is); the paused entry resumes.
	 */
	private void play(Intent intent)
	{
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			loadPlaylist(intent, playlistId, index);
			return;
		}
		if (playlist == null) return;

		if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
		else if (playlist.getCurrentItem() == null && !playlist.advance(Playlist.AdvanceMode.MANUAL)) return;

		if (playerState == PlayerState.Paused && AudioItem.areSame(currentItem, playlist.getCurrentItem()))
		{
			player.start();
			setPlayerState(PlayerState.Playing);
		}
		else
		{
			playCurrent();
		}
	}

	private void playCurrent()
	{
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				// A file of the playlist's own lies in the assets folder named after the playlist.
				final String folder = playlist.folder;
				final AssetFileDescriptor descriptor = getAssets().openFd(TextUtils.isEmpty(folder) ? currentItem.uri : folder + "/" + currentItem.uri);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			}
			else
			{
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
			setPlayerState(PlayerState.Preparing);
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			fail(getString(R.string.audio_error_playing, getTrackTitle()));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (startPaused)
		{
			setPlayerState(PlayerState.Paused);
		}
		else
		{
			mp.start();
			setPlayerState(PlayerState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) playCurrent();
		else stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail(getString(R.string.audio_error_playing, getTrackTitle()));
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
	}

	private void stopPlayback()
	{
		releasePlayer();
		currentItem = null;
		setPlayerState(PlayerState.Stopped);
		stopSelf();
	}

	/** Stops, then tells the screens why (after the state, which clears their title). */
	private void fail(String message)
	{
		stopPlayback();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setPlayerState(PlayerState state)
	{
		playerState = state;

		if (state == PlayerState.Stopped)
		{
			stopForeground(true);
		}
		else if (state == PlayerState.Paused)
		{
			stopForeground(false);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
		}
		else
		{
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private Notification buildNotification()
	{
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getTrackTitle())
			.setOngoing(playerState != PlayerState.Paused);

		if (playlist != null)
		{
			final Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the station's playlist service the LOAD it gave, and waits for the playlist to be
	 * handed over (onPlaylistLoaded); its NOT_LOADED or ERROR broadcast ends the wait.
	 */
	private void loadPlaylist(Intent intent, String playlistId, int index)
	{
		clearPending();
		pendingTitle = intent.getStringExtra(EXTRA_TITLE);
		final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);

		if (loadIntent != null)
		{
			pendingPlaylistId = playlistId;
			pendingIndex = index;

			if (prefix != null)
			{
				playlistManagerReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						loadFailed();
					}
				};
				final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction(prefix + "broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
			try
			{
				loadIntent.send();
				return;
			}
			catch (PendingIntent.CanceledException e)
			{
				e.printStackTrace();
			}
		}
		loadFailed();
	}

	private void loadFailed()
	{
		clearPending();
		fail(getString(R.string.audio_error_loading_playlist));
	}

	private void clearPending()
	{
		pendingPlaylistId = null;
		pendingTitle = null;

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	}

	/** A playlist service read this playlist from its file. */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		handOver(playlist);
	}

	/**
	 * A playlist service expanded a playlist and passes the result. An empty one changes
	 * nothing.
	 */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null && playlist.size() > 0) handOver(playlist);
	}

	/**
	 * On the main thread, a running service that waits for this playlist plays it; one that holds
	 * the same playlist takes this one, keeping its current track where the new playlist has it.
	 */
	private static void handOver(final Playlist playlist)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				final AudioService service = running;

				if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId))
				{
					final int index = service.pendingIndex;
					service.clearPending();
					service.playlist = playlist;
					service.play(new Intent().putExtra(EXTRA_TRACK_INDEX, index));
				}
				else if (service != null && playlist != null && playlist.isSameAs(service.playlist))
				{
					final int index = playlist.indexOf(service.playlist.getCurrentItem());
					if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
					service.playlist = playlist;
				}
			}
		});
	}
}

/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous commands to AudioService as intents, binding to the
 * service in onStart and unbinding in onStop. Playback state comes back as local broadcasts, which
 * AudioServiceReceiver turns into play/pause visibility, the elapsed-time text, the seek bar and
 * the title. PlaylistManagerReceiver swaps in playlists that Radio249252_PlaylistManager loads or
 * expands in the background. Track context-menu entries start cache downloads, ringtone assignment
 * (through storage and write-settings permission steps that park the request in pendingRequestCode
 * and pendingRingtoneType), sharing, or a track info dialog filled by async lookups. State that
 * must survive recreation is written in onSaveInstanceState and read back in onCreate.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio249252 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
    AudioListAdapter.ContextMenuListener {
  
  /**
   * Yields "radio_event": the literal "Radio" lowercased, followed by the "_event" suffix.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * A single checker is shared by every instance; isParentReachable asks it about the "material"
   * parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  
  /** Broadcast receiver for audio service messages. */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      // Each broadcast is dropped unless the service holds this screen's playlist, so updates
      // about another screen's playlist never touch these views.
      if (isPlaylistPlaying()) {
        if ("com.FenriDex.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.FenriDex.extra.STATE");
          intent.getIntExtra("com.FenriDex.extra.PLAYER_TYPE", 0);
          
          // valueOf throws when the STATE extra is missing or is not a PlayerState name, so the
          // sender must put a valid name in it.
          final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
          switch (playerState) {
            // Preparing: the title is taken from the service, the pause button is shown, any
            // blinking stops, and the bar and time text are reset to the start of the track.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getTrackTitle());
              }
              
              updatePlayPauseButtons(true);
              
              // Stopping the blink can leave the time view hidden mid-cycle, so it is made visible
              // again explicitly.
              if ((blinkTask != null) && (currentTimeView != null)) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              
              setCurrentTimeText("0:00");
              break;
            
            case Playing:
              updatePlayerUi();
              updatePlayPauseButtons(true);
              
              if ((blinkTask != null) && (currentTimeView != null)) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            
            // Paused: the pause button is hidden and blinkTask starts toggling the time view's
            // visibility until a later state stops it.
            case Paused:
              updatePlayPauseButtons(false);
              
              if (blinkTask != null) {
                blinkTask.start();
              }
              break;
            
            case Stopped:
              // onStop nulls seekBar, so it is looked up again here so that the reset reaches the
              // view after a restart.
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              
              if ((blinkTask != null) && (currentTimeView != null)) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              
              // The title is cleared on stop unless it already holds the no_track string, which is
              // left in place.
              if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            
            default:
              break;
          }
          
          // recyclerView is assigned in onCreate, before onStart registers this receiver. The list
          // is redrawn so each row's state indicator follows the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.FenriDex.broadcast.POSITION_CHANGED".equals(action)) {
          // The same position value feeds the bar and the text. With no seek bar (it is nulled in
          // onStop) only the text is updated.
          if (seekBar != null) {
            int newProgress = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
            seekBar.setProgress(newProgress);
            setCurrentTimeText(TimeFormatter.format(newProgress));
          } else {
            int newProgress = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormatter.format(newProgress));
          }
        } else if ("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.FenriDex.extra.NOW_PLAYING_TEXT");
          
          //  Show "No Track" when the text is empty.
          if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
            nowPlayingText = Radio249252.this.getString(R.string.no_track);
          } else {
            //  If the service is stopped, clear the text unless the current status is "No Track".
            if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
              if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) { 
                nowPlayingText = "";
              }
            }
          }
          // setTrackTitle also stores the text in statusText, which is saved with the instance
          // state.
          setTrackTitle(nowPlayingText);
        } else if ("com.FenriDex.broadcast.TRACK_CHANGED".equals(action)) {
          
        } else if ("com.FenriDex.broadcast.ERROR".equals(action)) {
          // Only an ERROR broadcast that carries a message replaces the title; a bare ERROR
          // changes nothing.
          String msg = intent.getStringExtra("com.FenriDex.extra.ERROR_MESSAGE");
          if (msg != null) {
            setTrackTitle(msg);
          }
        }
      }
      
    }
    
  }
  
  /** Broadcast receiver for audio cache service messages. */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
    
  }
  
  /**
   * Last text passed to setTrackTitle. It is saved under "StatusText", and it is compared with the
   * no_track string to decide whether a stop clears the title.
   */
  private String statusText;
  
  /**
   * Content view of dialog 2. It is inflated in onCreateDialog and filled in onPrepareDialog each
   * time the dialog is shown.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog. It is read from the live view when state is saved, reapplied
   * by a posted scrollTo, and reset to 0 for each new lookup.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo* strings are what dialog 2 shows. A null or empty value hides that section's
   * heading, divider and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The lookup that is running for pendingItem. It is cancelled when the progress dialog is
   * cancelled or the activity is destroyed, and nulled on every outcome.
   */
  TrackInfoTask trackInfoTask;
  
  /**
   * Uri of the last live stream whose lookup returned an HTML page instead of a status line. It is
   * saved under "LastBad7Html" and is volatile, so a write from the lookup callback is seen by
   * later reads.
   */
  volatile String lastBadHtml;

  /**
   * True while dialog 2 is meant to be up. OK and cancel clear it. It is saved, so onCreate can
   * tell that a dialog was open.
   */
  boolean showingTrackInfo; 
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private TextView currentTimeView;
  /**
   * Flipped by each blink tick; the tick applies the old value first, so the view alternates
   * visible and invisible.
   */
  private boolean titleBlinkVisible;
  private BlinkTimer blinkTask;
  
  private Playlist playlist;
  private SeekBar seekBar;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
   * once, by the service connection or by refreshPlaylistView, whichever finds both a playlist and
   * a service.
   */
  private int autoPlayTrack = -1;
  /**
   * True only on a first creation not opened from a notification. It starts track 0 once and is
   * cleared after use.
   */
  private boolean autoStartPending;
  /**
   * Whether the resource arrays describe a playlist that the manager must load or expand. This
   * decides between an async load and an in-place build from resources.
   */
  private boolean playlistExpandable;
  /**
   * Set when the refresh spinner is requested before the menu item exists; onCreateOptionsMenu
   * starts the spinner once the item is known.
   */
  private boolean progressStartPending;
  private MenuItem refreshMenuItem;
  /**
   * Whether the refresh action stays in the options menu. It is true for expandable playlists.
   */
  private boolean needRefreshAction;
  private boolean retainingInstance;
  
  int appNameResId = -1;
  
  /**
   * -1 in either field means no parked request. pendingRingtoneType receives the track index
   * passed by onContextItemSelected and later goes to setAudioAsRingtone as its trackIndex.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  /**
   * Item whose info is being fetched. It is saved as the "GettingTrackInfo" parcelable, and
   * onCreate treats a restored one like an open info dialog.
   */
  AudioItem pendingItem;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private Runnable progressUpdater;
  /**
   * serviceBound is set on connection. bindInProgress keeps onStart from issuing a second bind
   * before the connection callback arrives. onStop unbinds when either flag is set.
   */
  private boolean serviceBound;
  private boolean cacheServiceBound;
  private boolean bindInProgress;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  private ActiveLoader serviceTaskHandle;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Last primary swatch color from onToolbarSwatchReady, painted on the music controls background.
   */
  private int toolbarColor;
  /**
   * Colors for the controls, recomputed by applyToolbarColor; only primaryColor is painted onto
   * views.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Local broadcast manager. The three receivers are registered on it in onStart and unregistered
   * in onStop, so broadcasts stay inside the process.
   */
  private LocalBroadcastManager broadcastManager;
  
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName arg0, IBinder binder) {
      // The binder is a ServiceBinder holding a reference to the service. The null checks below
      // cover serviceRef.get() yielding null.
      audioService = (AudioService)((ServiceBinder<?>)binder).serviceRef.get();
      serviceBound = true;
      
      // Pulls the title, time and buttons from the service at once, since no broadcast arrives
      // until its state next changes.
      updatePlayerUi();
      
      // The paused look (blinking time) is restored on connect, because the Paused broadcast may
      // have been sent while this screen was not registered.
      if ((audioService != null) && isPlaylistPlaying()
          && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
        if (blinkTask != null) {
          blinkTask.start();
        }
      }
      
      if ((playlist != null) && (audioService != null)) {
        // If the service already holds a non-empty playlist that isSameAs ours, its object is
        // adopted so index and state match. If it holds none or an empty one, ours is handed over.
        // A different non-empty playlist is left playing.
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setStartPaused(false);
            
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setStartPaused(false);
        }
        
        // Auto-play waits for the service because playTrack needs it. An explicit track wins over
        // autoStartPending, and both flags are cleared so this happens once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoStartPending = false;
        } else if (autoStartPending) {
          playTrack(0);
          autoStartPending = false;
        }
      }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
    
  };
  
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder<?>)service).serviceRef.get();
      cacheServiceBound = true;
      
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.queueMerge("Radio249252_cache.dat");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceDisconnected(final ComponentName name) {
      cacheServiceBound = false;
      serviceTaskHandle = null;
    }
    
  };
  
  private static boolean initialized = true;
  
  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected boolean isParentReachable() {
    return parentChecker.check(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code requestWriteSettings passes with the system write-settings screen.
    // The result code is not read; canWriteSettings() is checked directly.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Once write-settings is granted, a parked request continues to the storage-permission
        // step. Otherwise the parked request is dropped.
        if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
          requestRingtoneAndSet(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands this screen's playlist to the service first, so it plays this list even if
          // the service held another. The track is the playlist's current index, or 0 without a
          // playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
          int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.FenriDex.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // While this playlist is in the service, previous and next go to the service. Otherwise
        // only the local cursor moves and the list is redrawn, so the next Play starts from the
        // new position.
        if (isPlaylistPlaying()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
            audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
            audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode that
        // getPlayMode resolves.
        Playlist.PlaybackOrder order = getPlayMode();
        if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
          setPlayMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlayMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist it
        // counts as OFF, so the first press selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          
          default:
            break;
        }
      }
    }
  }

  /** Called when the user selects an item's context menu option. */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the track index (see onCreateTrackContextMenu) and the group id selects
    // the action. -1 means the item is not one of ours.
    int index = item.getItemId();
    
    if (index == -1) {
     return super.onContextItemSelected(item);
    } else {
      // The group id picks the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share,
      // 14 and 15 play, 11 download then play, 12 download, 13 cancel download, 19 delete cached
      // copy, 16 pause, 17 stop, 18 reset progress. Any other group goes to super.
      int groupId = item.getGroupId();
      
      if (groupId == 6) {
        if (playlist != null) {
          // Track info is two steps: the item is parked in pendingItem, and showing dialog 3 makes
          // onPrepareDialog start the lookup.
          AudioItem pendingItem = playlist.getItem(index);
          if (pendingItem != null) {
            this.pendingItem = pendingItem;
            showDialog(3);
          }
        }
      } else {
        Intent sendIntent = null;
        
        switch (groupId) {
          case 1:
            // Each sound type needs its feature flag. With write-settings already allowed the
            // request goes straight to the storage-permission step; otherwise the user is first
            // sent to grant write-settings. Both paths park the code (1, 2 or 3) and the track
            // index.
            if (ringtoneEnabled) {
              if (canWriteSettings()) {
                requestRingtoneAndSet(1, index);
              } else {
                requestWriteSettings(1, index);
              }
            }
            break;
          
          case 2:
            if (notificationEnabled) {
              if (canWriteSettings()) {
                requestRingtoneAndSet(2, index);
              } else {
                requestWriteSettings(2, index);
              }
            }
            break;
          
          case 3:
            if (alarmEnabled) {
              if (canWriteSettings()) {
                requestRingtoneAndSet(3, index);
              } else {
                requestWriteSettings(3, index);
              }
            }
            break;
          
          case 4:
            if (shareEnabled) {
              String msg = null;
              
              if (playlist != null) {
                AudioItem dto = playlist.getItem(index);
                if (dto != null) {
                  msg = buildTrackLabel(dto);
                  
                  // buildTrackLabel gives "" when the item has neither title nor uri; the share
                  // text then falls back to "listening to" the app's display name.
                  if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getDisplayName(Radio249252.this, appNameResId));
                  }
                  
                  sendIntent = new Intent(Intent.ACTION_SEND);
                  sendIntent.setType("text/plain");
                  sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              
              if (sendIntent != null) {
                startActivity(sendIntent);
              }
            }
            break;
          
          case 14:
          case 15:
            playTrack(index);
            
            getEventName();
            getActivityTitleForAnalytics();
            break;
          
          case 11:
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              // Only cacheable, non-live items are downloaded for playback. The play intent is
              // wrapped in a PendingIntent, so the download request carries a ready-made way to
              // start this track afterwards.
              if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                // A fresh request code from IdGenerator keeps this PendingIntent apart from
                // earlier ones. With flag 0, a PendingIntent for an equal intent and the same code
                // would be reused with its old extras.
                int requestCode = IdGenerator.next();
                
                Playlist activePlaylist = playlist;
                String title = audioItem.title;
                
                Intent autoplayIntent = new Intent("com.FenriDex.audio.action.PLAY", null, this,
                  AudioService.class);
                autoplayIntent.putExtra("com.FenriDex.extra.TRACK_INDEX", index);
                autoplayIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
                if (activePlaylist != null) {
                  autoplayIntent.putExtra("com.FenriDex.extra.PLAYLIST_ID", activePlaylist.id);
                }
                autoplayIntent.putExtra("com.FenriDex.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio249252_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty()) {
                  autoplayIntent.putExtra("com.FenriDex.extra.TITLE", title);
                }
                
                // A second PendingIntent, built from the manager's load intent for the saved
                // playlist file, travels in the play intent's extras with its own request code.
                Intent loadPlaylistIntent = Radio249252_PlaylistManager.createLoadIntent(
                    this, "Radio249252_playlist.json");
                PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
                    IdGenerator.next(), loadPlaylistIntent, 0);
                autoplayIntent.putExtra("com.FenriDex.extra.PLAYLIST_LOAD_INTENT",
                    loadPlaylistPendingIntent);
                
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                  autoplayIntent, 0);
                
                // A bound cache service is called directly. Otherwise the same request goes out as
                // a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent attached.
                if (pendingIntent != null) {
                  if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                  } else {
                    Intent downloadIntent = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.FenriDex.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.FenriDex.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                  }
                  
                  getEventName();
                  getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          
          case 19:
            // Deleting the cached copy works through the bound service, or through a DELETE intent
            // when the service is not bound.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                if (audioCacheService != null) {
                  audioCacheService.deleteCachedFile(audioItem.uri);
                } else {
                  Intent cancelIntent = new Intent("com.FenriDex.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
                  cancelIntent.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
                  startService(cancelIntent);
                }
              }
            }
            break;
          
          case 12:
            // Group 12 downloads without autoplay, under the same cacheable, non-live rule as
            // group 11.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.startDownload(audioItem.uri);
                } else {
                  Intent downloadIntent = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.FenriDex.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
            break;
          
          case 13:
            // Cancelling goes only through a bound cache service; without one this entry does
            // nothing.
            if ((playlist != null) && (audioCacheService != null)) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
              }
            }
            break;
          
          case 16:
            // Pause (16) and stop (17) act only when the tapped row is the current track of the
            // playlist the service holds; other rows are ignored.
            if ((audioService != null) && (playlist != null)) {
              if (playlist.isSameAs(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(index)) {
                  audioService.playerType = 3;
                  audioService.setStartPaused(false);
                  
                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                  startService(pauseIntent);
                }
              }
            }
            break;
          
          case 17:
            if ((audioService != null) && (playlist != null)) {
              if (playlist.isSameAs(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(index)) {
                  audioService.playerType = 3;
                  audioService.setStartPaused(false);
                  
                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                  startService(stopIntent);
                }
              }
            }
            break;
          
          case 18:
            // For the row that is playing, the service's playback is reset and its stored progress
            // is zeroed. For other rows only the progress is zeroed, which needs the cache
            // service. The list is redrawn only when something changed.
            if ((audioService != null) && (playlist != null)) {
              boolean modified = false;
              
              if (playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setStartPaused(false);
                
                audioService.resetPlayback();
                if (audioCacheService != null) {
                  String uri = playlist.getItemUri(index);
                  audioCacheService.setItemProgress(uri, 0);
                }
                
                modified = true;
              } else {
              if (audioCacheService != null) {
                String uri = playlist.getItemUri(index);
                audioCacheService.setItemProgress(uri, 0);
                
                modified = true;
              }
              }
              
              if (modified) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          
          default:
            return super.onContextItemSelected(item);
        }
      }
    }
    
    // Every group handled above reports true, including those whose conditions led to no action.
    return true;
  }
    
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Must be set before onStart registers the receivers on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Radio249252_activity_title);
    
    // The control bar comes from a ViewStub. NO_ID leaves the inflated root with the id from its
    // own layout.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons are looked up after the inflate, because they belong to the stub's layout.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (appNameResId == -1) {
      appNameResId = AppUtils.getAppNameResId(this);
    }
    
    boolean wasShowingTrackInfo = false; 
    // When restoring, a non-null pendingItem means a lookup was under way; it counts as an open
    // info dialog for the playlist age decision below.
    if (savedInstanceState != null) {
      showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); 
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        wasShowingTrackInfo = true;
      }
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      // The saved status text is put back into the title view at once, before the service
      // reconnects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false); 
    }
    // A recreation (saved state present) or a launch from a notification never auto-starts track
    // 0; only a fresh launch does.
    autoStartPending = ((savedInstanceState == null) && !fromNotification);
    
    // While the manager is already loading or expanding, no new request is sent; the result comes
    // through PlaylistManagerReceiver. Expandability is recomputed only on a fresh start, since a
    // restore brings back the saved flags.
    if (Radio249252_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(Radio249252.this,
            R.array.Radio249252_track_types, R.array.Radio249252_track_files);
      }
      
      if (Radio249252_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    } else {
      // An expandable playlist is loaded from its saved JSON by the manager. Otherwise it is built
      // here synchronously from the four resource arrays.
      playlistExpandable = Playlist.isExpandable(Radio249252.this,
          R.array.Radio249252_track_types, R.array.Radio249252_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        
        // A day-old limit normally, 0 when a track info dialog or lookup was in progress; the
        // manager applies the limit.
        long maxAgeMillis = (!wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
        
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio249252.this);
        builder.name = "Radio249252/radio_playlist_8";
        Playlist.PlaylistBuilder resourceBuilder = builder.withResources(Radio249252.this,
                           R.array.Radio249252_track_files,
                           R.array.Radio249252_track_titles,
                           R.array.Radio249252_track_descriptions,
                           R.array.Radio249252_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.playbackOrder = getPlayMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The name and id match the ones expandPlaylist gives its seed playlist, so both paths
        // produce playlists with the same identifiers.
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        // Attaches or updates the adapter, restores the scroll position, and may auto-play.
        refreshPlaylistView();
      }
    }
    
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay(); 
    if (display != null) {
      lastRotation = display.getRotation();
    }
    
    // -1 asks applyToolbarColor to take the contrast color from the toolbar theme.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog;
    
    switch (dialogId) {
      // Dialog 2 is created once and cached by showDialog; its fields are refreshed in
      // onPrepareDialog on every show. OK and cancel both clear showingTrackInfo, so a later save
      // does not mark it as open.
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio249252.this);
        builder.setTitle(R.string.track_info);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          /**
           * {@inheritDoc}
           */
          @Override
          public void onCancel(final DialogInterface dialog) {
            showingTrackInfo = false;
          }
          
        });
        dialog = builder.create();
        break;
        
      case 3:
        // Dialog 3 is the spinner shown while info loads. Cancelling it aborts the lookup, forgets
        // the item and discards the cached dialog.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          /**
           * {@inheritDoc}
           */
          @Override
          public void onCancel(final DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
        
      default:
        dialog = super.onCreateDialog(dialogId);
        break;
    }
    
    return dialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    
    boolean handled = true;
    
    // Share is forced into the toolbar with its icon; when sharing is not offered the item is
    // removed.
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    
    // The refresh item is kept only when needed. If the spinner was requested before the menu
    // existed, it starts now that the item is known.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    if (handled) {
      handled = super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    return handled;
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onDestroy() {
    // The lookup is cancelled and references are dropped so a late callback has no item to show.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    
    audioService = null;
    
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    //  Handle menu item tap...
    
    Intent intent;
    
    boolean handled = true;
    
    switch (item.getItemId()) {
      case R.id.refresh:
        // The scroll position is saved before the expand, since the new playlist will restore it.
        saveListIndex();
        expandPlaylist();
        
        getEventName();
        getActivityTitleForAnalytics();
        break;
      
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      
      // With an active service the text is "listening to" its title (skipped when the title is the
      // no_track string), plus the uri for web items. Otherwise it is the label of the current
      // playlist item. Empty text falls back to the app's display name.
      case R.id.share:
        String title = "";
        if ((audioService != null) && audioService.isActive()) {
          String nowPlaying = audioService.getTrackTitle();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, nowPlaying);
          }
          
          AudioItem currentTrack = audioService.getCurrentItem();
          if ((currentTrack != null) && currentTrack.isWebUrl()) {
            if (title.length() > 0) {
              title += " ";
            }
            title += currentTrack.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          title = buildTrackLabel(playlist.getCurrentItem());
        }
        if (title.length() == 0) {
          title = getString(R.string.listening_to, AppUtils.getDisplayName(Radio249252.this, appNameResId));
        }
        
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, title);
        
        startActivity(sendIntent);
        break;
      
      // The shuffle mode is changed, yet handled stays false, so the item also reaches
      // super.onOptionsItemSelected.
      case R.id.shuffle_mode_on:
        setPlayMode(Playlist.PlaybackOrder.SHUFFLE, null);
        handled = false;
        break;
      
      case R.id.shuffle_mode_off:
        setPlayMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        handled = false;
        break;
      
      case R.id.repeat_mode_off:
        // Repeat items count as handled only with a playlist; without one nothing changes and
        // super gets the item.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      
      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      
      default:
        handled = false;
        break;
    }
    
    // Short-circuit: super is consulted only when no case above claimed the item.
    handled = handled || super.onOptionsItemSelected(item);
    return handled;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list position and playlist state are stored on every pause, so they survive the process
    // being killed.
    saveListIndex();
    
    retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    
    switch (dialogId) {
      case 2:
        // Filled only while showingTrackInfo is set. Each section (artist, album, year, stream
        // status, description) shows its heading, divider and text together, or hides all three
        // when the value is empty.
        if (showingTrackInfo && (trackInfoView != null)) {
          View view;
          TextView text;
          
          //  Title...
          text = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (text != null) {
            // A missing title is replaced by the track_has_no_title string instead of hiding the
            // section.
            String title = trackInfoTitle;
            if ((title == null) || (title.length() == 0)) {
              title = getString(R.string.track_has_no_title);
            }
            text.setText(title);
          }
          
          //  Artist...
          view = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          text = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          
          //  Album...
          view = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          
          //  Year...
          view = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          text = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          
          //  Shoutcast...
          view = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          
          //  Description...
          view = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              
              // The scroll is posted so it runs after layout has measured the new text; an
              // immediate scrollTo would be limited by the old content height.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
        }
        break;
      
      case 3:
        // Dialog 3 starts a lookup for pendingItem each time it is shown.
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            // A live stream is looked up only when its uri differs from lastBadHtml. A stream
            // already marked skips the network and shows empty metadata straight away.
            if (isNewLastBadHtml(item.uri)) {
              pendingItem = item;
              
              LiveStreamInfoTask.LiveStreamInfoTaskCallback liveListener = new LiveStreamInfoTask.LiveStreamInfoTaskCallback() {
                @Override
                public void onInfoSuccess(String url, StreamMetadata metadata) {
                  // showTrackInfo posts to the handler, so the dialog swap happens on the main
                  // thread.
                  showTrackInfo(item, metadata);
                }
                
                @Override
                public void onInfoError(String url) {
                  // On error the spinner is removed on the main thread. The stream is not marked,
                  // so a later request retries.
                  trackInfoTask = null;
                  pendingItem = null;
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                    }
                  });
                }
                
                @Override
                public void onInfoComplete(String url, StreamMetadata metadata, String html) {
                  // A page that is not a status line marks this stream, so its next lookup opens
                  // the dialog at once.
                  if (html != null) {
                    lastBadHtml = item.uri;
                  }
                }
              };
              
              LiveStreamInfoTask liveTask = new LiveStreamInfoTask(liveListener);
              trackInfoTask = liveTask;
              liveTask.execute(item.uri);
            } else {
              showTrackInfo(item, StreamMetadata.empty());
            }
          } else {
            pendingItem = item;
            
            // Asset and HTTP lookups share this callback. On success the item's own fields are
            // filled first, then artist, album and year are overwritten with the tag data; the
            // description stays the item's.
            AssetInfoTask.AssetInfoTaskCallback listener = new AssetInfoTask.AssetInfoTaskCallback() {
              @Override
              public void onInfoSuccess(String url, final AudioMetadata source) {
                trackInfoTask = null;
                pendingItem = null;
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    // fillTrackInfo sets artist, album and year to "", so it must run before the
                    // tag values are assigned.
                    fillTrackInfo(item, StreamMetadata.empty());
                    trackInfoArtist = source.artist;
                    trackInfoAlbum = source.album;
                    trackInfoYear = source.year;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
              
              @Override
              public void onInfoError(String url) {
                trackInfoTask = null;
                pendingItem = null;
                
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      //  Inform the user that there's no info.
                      Toast.makeText(Radio249252.this, R.string.error_no_track_info_available,
                                     Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
              
            };
            
            if (item.isAsset()) {
              final AssetInfoTask assetTask = new AssetInfoTask(listener);
              trackInfoTask = assetTask;
              
              try {
                String fileName = item.uri;
                String folder = (playlist != null ? playlist.folder : null);
                // The playlist folder, when set, is prefixed: folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                fileName = ((folder != null) && !"".equals(folder) ? (folder + "/" + fileName) : fileName);
                AssetFileDescriptor fileDesc = getAssets().openFd(fileName);
                assetTask.execute(fileDesc);
              } catch (IOException e) {
                e.printStackTrace();
                
                trackInfoTask = null;
                pendingItem = null;
                
                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      removeDialog(3);
                      Toast.makeText(Radio249252.this, R.string.error_no_track_info_available,
                        Toast.LENGTH_LONG).show();  
                    }
                  });
                }
              }
            } else {
              HttpTrackInfoTask httpTask = new HttpTrackInfoTask(listener);
              trackInfoTask = httpTask;
              httpTask.execute(item.uri);
            }
          }
        } else {
          //  No pending item
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                //  Inform the user that there's no info.
                Toast.makeText(Radio249252.this, R.string.error_no_track_info_available,
                               Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break;
      
      default:
        break;
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1, 2 and 3 are the ones requestRingtoneAndSet uses, mapped to ringtone, notification
    // and alarm. pendingRingtoneType holds the track index.
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
        
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
        
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
        
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    
    // The parked request is cleared after any result, granted or not, and for any request code.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    
    // Only expandable playlists refresh here. A status of EXPANDED re-expands, SAVED reloads with
    // a one-day limit, and any other status does nothing.
    if (playlistExpandable) {
      AdHelper.refresh();
      
      PlaylistStatus status = Radio249252_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise no
    // offset is written and onCreate reads 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }
  
  @Override
  public void onStart() {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // Binds once per start. BIND_AUTO_CREATE creates the service if it is not running, and the
    // START action carries the player type extra.
    if (!serviceBound && !bindInProgress) {
      bindInProgress = true;
      
      Intent bindIntent = new Intent("com.FenriDex.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
      bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Each receiver is registered only when its field is null. onStop nulls the fields, so every
    // start registers fresh instances.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.FenriDex.broadcast.STATE_CHANGED");
      filter.addAction("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.FenriDex.broadcast.POSITION_CHANGED");
      filter.addAction("com.FenriDex.broadcast.TRACK_CHANGED");
      filter.addAction("com.FenriDex.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.FenriDex.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.FenriDex.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.FenriDex.Radio249252.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.FenriDex.Radio249252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.FenriDex.Radio249252.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.FenriDex.Radio249252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.FenriDex.Radio249252.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    
    // Refreshes the views from an already connected service; on a first start audioService is
    // still null and the connection callback does this.
    updatePlayerUi();
  }
  
  @Override
  public void onStop() {
    super.onStop();
    
    // Saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio249252_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    
    // Unbinds even while a bind is still pending. Both flags are reset, so the next onStart binds
    // again.
    if (serviceBound || bindInProgress) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindInProgress = false;
    }
    
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The cached views are dropped; the setters look them up again. A null trackTitleView also
    // makes updatePlayerUi take the title from the service.
    trackTitleView = null;
    seekBar = null;
    
    stopRefreshAnimation();
  }
  
  private boolean isNewLastBadHtml(String uri) {
    // True for a non-null uri other than the marked one. A null uri gives false, which sends the
    // item to the empty-metadata path.
    return (uri != null) && !uri.equals(lastBadHtml);
  }
  
  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Settings.System.canWrite exists from API 23. On earlier versions write-settings is treated
    // as granted.
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    
    return canWrite;
  }
  
  private void applyToolbarColor(int color) {
    // -1 takes the contrast color of the toolbar theme; if the theme attribute is missing, the
    // previous primaryColor stays.
    if (color == -1) {
      int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        android.content.res.Resources.Theme toolbarThemeWrapper = ThemeUtils.getThemeResource(this, toolbarThemeId);
        primaryColor = ThemeUtils.getContrastColor(toolbarThemeWrapper);
      }
    } else {
      primaryColor = color;
    }
    
    secondaryColor = primaryColor;
    
    int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      android.content.res.Resources.Theme toolbarThemeWrapper = ThemeUtils.getThemeResource(this, toolbarThemeId);
      secondaryColor = ThemeUtils.blendColors(toolbarThemeWrapper, primaryColor);
    }
    
    // The play, pause and stop buttons are tinted, and the title and time text colored, with
    // primaryColor.
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(primaryColor);
    }
    
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(primaryColor);
    }
    
    ImageView stopButton = (ImageView)findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio249252_activity_title);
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
  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    // -1 means no primary swatch, so the controls background is left as is. The accent always goes
    // on to applyToolbarColor, where -1 falls back to the theme.
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
    
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    
    applyToolbarColor(accentColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  private void setAudioAsRingtone(int trackIndex, final int type) {
    // Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
    // telephony for the ringtone type. Each failure shows a toast. The outcome arrives as
    // broadcasts to SetRingtoneReceiver.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        final AudioItem dto = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (dto != null) {
          boolean isLiveStream = dto.trackType.isLiveStream();
          
          if (!isLiveStream) {
            if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            } else {
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneIntent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_ITEM", dto);
              String folder = playlist.folder;
              setRingtoneIntent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_FOLDER", folder);
              setRingtoneIntent.putExtra("com.FenriDex.SetRingtoneService.RINGTONE_TYPE", type);
              
              startService(setRingtoneIntent);
            }
          } else {
            String message = getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }
  
  private void requestRingtoneAndSet(int requestCode, int ringtoneType) {
    // The request is parked first, because the permission result arrives later in
    // onRequestPermissionsResult, which reads it back.
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code sent with the permission request is pendingRequestCode, so
                  // onRequestPermissionsResult can tell which sound type was asked for.
                  ActivityCompat.requestPermissions(Radio249252.this,
                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                          pendingRequestCode);
                  break;
                  
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
            }
          });

      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
    } else {
      // With storage permission already granted the sound is set at once and the parked request
      // cleared.
      switch (requestCode) {
        case 1:
          setAudioAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;
        
        case 2:
          setAudioAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        
        case 3:
          setAudioAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
        
        default:
          break;
      }
      
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }
  
  private void requestWriteSettings(final int requestCode, final int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Opens the system write-settings screen for this package. The result returns to
              // onActivityResult under code 50.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.FenriDex"));
              startActivityForResult(intent, 50);
              break;
              
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
      
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    });
  }
  
  private void setCurrentTimeText(String s) {
    // The view is looked up lazily, because onStop drops the reference and this can run before the
    // controls are found.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(s);
    }
  }
  
  private void playTrack(int index) {
    if (playlist != null) {
      // The local index moves even without a service. The item comes from the adapter, so the
      // index must be valid for it.
      playlist.setCurrentIndex(index);
    }
    
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setStartPaused(false);
        
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.FenriDex.extra.TRACK_INDEX", index);
        startService(playIntent);
        // Clearing the cached title view makes the next updatePlayerUi take the new title from the
        // service.
        trackTitleView = null;
        
        // If the service is not bound, the play intent doubles as the bind intent. Otherwise the
        // UI is refreshed at once.
        if (!serviceBound) {
          bindInProgress = true;
          
          bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlayerUi();
        }
      }
    }
  }
  
  private void setTrackTitle(String title) {
    // statusText is updated even when the view cannot be found, so saved state still holds the
    // latest text.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  private void updatePlayerUi() {
    if (audioService != null) {
      // Only this screen's playlist updates the views. The title is set only when no view is
      // cached, so broadcast titles are not overwritten.
      if (isPlaylistPlaying()) {
        if (audioService.isActive()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getTrackTitle());
          }
          
          int pos = audioService.getPosition();
          // A position of -1 shows "0:00". While playing, progressUpdater is scheduled one second
          // later and keeps itself going.
          setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
          if (audioService.isPlaying()) {
            if (currentTimeView != null) {
              currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
          }
        } else {
          setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }
  
  private void updatePlayPauseButtons(boolean buttonState) {
    // The pause button replaces play only when the state is true and this playlist is in the
    // service: true with another screen's playlist still shows play.
    boolean isPlaylistPlaying = (buttonState && isPlaylistPlaying());
    
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaylistPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaylistPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private SharedPreferences getAudioPrefs() {
    // One preferences file holds PLAYLIST_MODE and REPEAT_MODE for the audio screens.
    SharedPreferences prefs = getSharedPreferences("com.FenriDex.AudioActivity", MODE_PRIVATE);
    return prefs;
  }
  
  private Playlist.PlaybackOrder getPlayMode() {
    // The stored mode wins, then the playlist's, then the service's, then SEQUENTIAL. valueOf
    // throws if the stored name is not a PlaybackOrder.
    String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
    Playlist.PlaybackOrder order = (savedMode != null ? Playlist.PlaybackOrder.valueOf(savedMode) : null);
    if (order == null) {
      if (playlist != null) {
        order = playlist.playbackOrder;
      } else if (audioService != null) {
        order = audioService.getPlaybackOrder();
      } else {
        order = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }
    
    return order;
  }
  
  private boolean isPlaylistPlaying() {
    // True when the service holds this screen's playlist, whether or not audio is sounding.
    boolean answer = ((audioService != null) && (playlist != null)
        && playlist.isSameAs(audioService.getPlaylist())); 
    return answer;
  }
  
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      // The adapter is created on the first call and given the new playlist on later ones; the
      // scroll position is restored in both cases.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new AudioListAdapter(Radio249252.this, this, this, playlist,
            R.layout.audio_list_row_radio249252));
      } else {
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      
      restoreListIndex();
      
      if ((playlist != null) && (audioService != null)) {
        if (autoPlayTrack >= 0) {
          boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
          
          // Auto-play here starts only if the service is stopped, or paused on another playlist.
          // It never interrupts this list's own paused playback.
          if (!audioService.isActive() || (audioService.isPaused() && !playlistPlaying)) {
            playTrack(autoPlayTrack);
          }
          
          autoPlayTrack = -1;
          autoStartPending = false;
        } else if (autoStartPending) {
          boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
          
          if (!audioService.isActive() || (audioService.isPaused() && !playlistPlaying)) {
            playTrack(0);
          }
          
          autoStartPending = false;
        }
      }
    }
  }
  
  private void restoreListIndex() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Per-activity preferences; with no stored "listIndex" the list scrolls to row 0.
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }
  
  private void saveListIndex() {
    if (layoutManager != null) {
      // The first fully visible row is saved; -1 (no row fully visible) is stored as 0. commit
      // writes synchronously.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          
          editor.commit();
        }
      }
    }
  }
  
  private void loadPlaylist(long maxAgeMillis) {
    // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
    // expandPlaylist.
    Intent intent = new Intent("com.FenriDex.Radio249252.PlaylistManager.action.LOAD", null, this,
      Radio249252_PlaylistManager.class);
    intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249252_playlist.json");
    intent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  private void expandPlaylist() {
    Intent intent = new Intent("com.FenriDex.Radio249252.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio249252_PlaylistManager.class);
    // A seed playlist with the same name and id as the in-place build is placed with the manager
    // before the intent, then expanded from the resource arrays and saved. The spinner runs until
    // EXPANDED or ERROR_EXPANDING arrives.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio249252/radio_playlist_8";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.playbackOrder = getPlayMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio249252_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249252_track_files);
    intent.putExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249252_track_titles);
    intent.putExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio249252_track_descriptions);
    intent.putExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249252_track_types);
    intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249252_playlist.json");
    intent.putExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    
    startRefreshAnimation();
  }
  
  private void savePlaylist() {
    Intent intent = new Intent("com.FenriDex.Radio249252.PlaylistManager.action.SAVE", null, this,
        Radio249252_PlaylistManager.class);
    intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249252_playlist.json");
    
    // The playlist reaches the manager through a static setter, not the intent, so it must be set
    // before startService.
    Radio249252_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }
  
  /** Carries the service's current track and state over to a newly loaded playlist. */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkLoaded();
        // If the service's playlist does not match the current one and is not the same as the new
        // one, the service is left alone. Otherwise its current item is located in the new list:
        // by its index when that still points at the playing item, else by item and then by uri.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int currIndex = servicePlaylist.getCurrentIndex();
          if ((currIndex == -1) || !AudioItem.areSame(
                  servicePlaylist.getItem(currIndex), audioService.getCurrentItem())) {
            AudioItem currItem = audioService.getCurrentItem();
            if (currItem != null) {
              currIndex = newPlaylist.indexOf(currItem);
              if (currIndex == -1) {
                currIndex = newPlaylist.indexOf(currItem.uri);
              }
            } else {
              currIndex = -1;
            }
          }
          
          if (newPlaylist.isValidIndex(currIndex)) {
            newPlaylist.setCurrentIndex(currIndex);
          }
        }
        
        // The service's player state is copied so row indicators in the new list match playback.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      // Reached also when the service holds no playlist, in which case the new one is simply
      // handed over.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }
  
  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // No TelephonyManager counts as telephony. Phone type NONE gives false, which hides the
    // ringtone entry and blocks setting a ringtone.
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  private void setPlayMode(Playlist.PlaybackOrder order, String message) {
    // The order goes to both the local and the service playlist and is stored by name, so
    // getPlayMode and later playlists pick it up.
    if (playlist != null) {
      playlist.playbackOrder = order;
    }
    
    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null) {
      servicePlaylist.playbackOrder = order;
    }
    
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }
    
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The service is told through its setter and the local playlist through its field; the name is
    // stored under REPEAT_MODE.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = 
        new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message);
    // One listener serves both OK and Cancel and tells them apart by `which`. Back or a tap
    // outside goes to cancelListener.
    builder.setPositiveButton(android.R.string.ok, clickListener);
    builder.setNegativeButton(android.R.string.cancel, clickListener);
    builder.setOnCancelListener(cancelListener);
    Dialog dialog = builder.create();
    dialog.show();
  }
  
  private void startRefreshAnimation() {
    // The refresh item's view is replaced by an indeterminate progress layout. Without the item
    // the request is deferred through progressStartPending.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressStartPending = false;
    } else {
      progressStartPending = true;
    }
  }
  
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      // Restores the plain refresh icon and drops any deferred start.
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    
    progressStartPending = false;
  }
  
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      // A single Toast is reused, so rapid taps replace its text instead of queueing several
      // toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    // Task state is cleared at once. The spinner-to-info swap is posted to the main thread.
    trackInfoTask = null;
    pendingItem = null;
    
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewLastBadHtml(item.uri);
        }
      });
    }
  }
  
  private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
    String shoutcastText;
    // With real metadata the stream name follows the title after a blank line: "Radio X", then an
    // empty line, then "Live". The status block gets five lines: online state, current/total
    // listeners, peak, max and bitrate.
    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = (metadata.getName().length() > 0
          ? item.title + newline + newline + metadata.getName() : item.title);
      shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)
          + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners,
              metadata.totalListeners)
          + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
          + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
          + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are reset here, so info from an earlier track never leaks into this
    // one.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  private static boolean isExternalStorageMounted() {
    // True only while the external storage state is MEDIA_MOUNTED.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  
  /**
   * For title "Song", artist "A" and year "1999" the label is "Song (A, 1999)", plus " uri" when
   * sharable. With no title it is the uri alone. A non-empty label is wrapped in listening_to, an
   * empty one gives "".
   */
  private String buildTrackLabel(AudioItem item) {
    String label = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
        // Details go in parentheses in the order artist, album, year, comma-separated: only album
        // "B" and year "1999" gives "Song (B, 1999)".
        if (hasArtist || hasAlbum || hasYear) {
          String descr = title + " (";
          if (hasArtist) {
            descr += artist;
            if (hasAlbum) {
              descr += ", " + album;
            }
            if (hasYear) {
              descr += ", " + year;
            }
          } else if (hasAlbum) {
            descr += album;
            if (hasYear) {
              descr += ", " + year;
            }
          } else if (hasYear) {
            descr += year;
          }
          descr += ")";
          title = descr;
        }
        
        label = title;
        // Web-url items also get their uri appended after a space.
        if (item.isWebUrl()) {
          if (label.length() > 0) {
            label += " ";
          }
          
          label += item.uri;
        }
      } else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          label = item.uri;
        }
      }
    }
    
    // An empty label stays "", which lets callers pick their own fallback text.
    label = (label.length() > 0 ? getString(R.string.listening_to, label) : "");
    return label; 
  }
  
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
        
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
        
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
        
      default:
        // Only the three RingtoneManager types used by this screen have names; any other value
        // throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  @Override
  public void onTrackClick(int trackIndex) {
    // Negative positions, such as a row no longer attached, are ignored.
    if (trackIndex < 0) {
      return;  //  Ignore invalid positions.
    }
    
    playTrack(trackIndex);
    
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // Each entry's item id carries the track index and its group id the action, matching
    // onContextItemSelected. Track info is offered only when the item exists, and the ringtone
    // entry only with telephony.
    if ((playlist != null) && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Reconciles cache records with files on disk and with what the service is playing, then redraws
   * the list if any record changed. doInBackground reads the activity's playlist and services;
   * onPostExecute updates the list.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio249252 activity;
    
    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final void onPostExecute(Object result) {
      // A null result counts as no change.
      boolean changed = (result != null ? ((Boolean)result).booleanValue() : false);
      
      // A cancelled task leaves the list alone.
      if (!isCancelled()) {
        if (changed && (activity.recyclerView != null)) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean hasWifi = NetworkUtils.isWifi();
        boolean hasNetwork = NetworkUtils.isOnline();
        
        if (activity.audioService != null) {
          // The service's current item counts only when the service holds this playlist; otherwise
          // an empty item stands in, so no row matches it.
          boolean activePlaylist = activity.playlist.isSameAs(
            activity.audioService.getPlaylist());
          AudioItem activeService = (activePlaylist ? activity.audioService.getCurrentItem() :
              AudioItem.empty());
          
          int limit = activity.playlist.size();
          // isCancelled is checked before each item, so a cancel stops the loop early.
          for (int i = 0; (i < limit) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean sameAsService = item.sameAs(activeService);
              
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                
                // A record flagged downloaded whose file cannot be confirmed loses the flag. A
                // record in DOWNLOADED state without the flag gains it when the file exists, or
                // drops to NONE.
                if (cacheItem.downloaded) {
                  boolean fileExists = (hasWifi && (activity.audioCacheService != null) &&
                      (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                      new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                  if (!fileExists) {
                    activity.audioCacheService.setItemDownloaded(uri, fileExists);
                    changed = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = (hasWifi && (activity.audioCacheService != null) &&
                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                    if (fileExists) {
                      activity.audioCacheService.setItemDownloaded(uri, true);
                    } else {
                      activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
                
                CacheItem.CacheState state = cacheItem.state;
                
                // Queued items restart their download when online. PLAYING or STREAMING marks on
                // rows other than the service's current item are reset to STOPPED.
                if (hasNetwork && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isCacheable() && !item.trackType.isLiveStream()) {
                    activity.audioCacheService.startDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING)
                    || (state == CacheItem.CacheState.STREAMING)) {
                  if (!activePlaylist || !sameAsService) {
                    activity.audioCacheService.setItemStatus(uri,
                                                             CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              
              // The row the service is on gets STREAMING or PLAYING while audio runs, PAUSED when
              // paused, and no change otherwise.
              if (activePlaylist && sameAsService) {
                if (activity.audioService.isPlaying()) {
                  CacheItem.CacheState status = (activity.audioService.isStreaming()
                      ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  activity.audioCacheService.setItemStatus(uri, status);  
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the download flags are reconciled; play states are left
          // untouched.
          int limit = activity.playlist.size();
          for (int i = 0; (i < limit) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  boolean fileExists = (hasWifi && (activity.audioCacheService != null) &&
                      (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                      new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                  if (!fileExists) {
                    activity.audioCacheService.setItemDownloaded(uri, fileExists);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = (hasWifi && (activity.audioCacheService != null) &&
                      (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                      new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                  if (fileExists) {
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
      }
      
      return Boolean.valueOf(changed);
    }
    
  }
  
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.FenriDex.Radio249252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when the service has no playlist or still
        // holds the old one, so the new list should go to it.
        boolean playlistIsPlaying = ((audioService != null)
            && ((audioService.getPlaylist() == null)
            || audioService.getPlaylist().isSameAs(playlist)));
        
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder order = getPlayMode();
        
        // The loaded list comes from the manager's static slot. Repeat is reset to OFF and the
        // order taken from preferences before it is synced, shown, saved and handed on.
        Playlist activePlaylist = Radio249252_PlaylistManager.getCurrentPlaylist();
        if (activePlaylist != null) {
          playlist = activePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = order;
          
          syncWithServicePlaylist(playlist);
          
          refreshPlaylistView();
          
          savePlaylist();
          
          if (playlistIsPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          
          updatePlayerUi();
          
          // Restores the blinking time when the service is paused on the list just loaded.
          if ((audioService != null) && isPlaylistPlaying()
              && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
            if (blinkTask != null) {
              blinkTask.start();
            }
          }
        }
      } else if ("com.FenriDex.Radio249252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.FenriDex.Radio249252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as a load, minus the save, since the expand intent asked the manager to save
        // afterwards. The spinner stops even when no playlist came back.
        boolean playlistIsPlaying = ((audioService != null)
            && ((audioService.getPlaylist() == null)
            || audioService.getPlaylist().isSameAs(playlist)));
        
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder order = getPlayMode();
        
        Playlist activePlaylist = Radio249252_PlaylistManager.getCurrentPlaylist();
        if (activePlaylist != null) {
          playlist = activePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = order;

          syncWithServicePlaylist(playlist);

          refreshPlaylistView();
          
          if (playlistIsPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        
        stopRefreshAnimation();
      } else if ("com.FenriDex.Radio249252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.FenriDex.Radio249252.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws if the status extra is not a PlaylistStatus name. Only ERROR_EXPANDING
          // has an effect: it stops the spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          
          switch (playlistStatus) {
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
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.FenriDex.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.FenriDex.SetRingtoneService.ERROR".equals(action)) {
      }
    }
    
  }

  private CacheSyncTask 
      cacheTask;


  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  /**
   * Created lazily by showToast and reused for every message.
   */
  private Toast toast = null;
  
  /**
   * Created with the activity on the main thread, so posted runnables run on the UI thread.
   */
  private final Handler handler = new Handler();

  private int lastRotation = -1;
  
  {
    // Instance initializer: each tick applies titleBlinkVisible to the time view and then flips
    // it, so the view goes visible, invisible, visible while blinkTask runs.
    blinkTask = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
          titleBlinkVisible = !titleBlinkVisible;
        }
      }
    });
  }
  
  {
    // Each run copies the service position to the bar and text, then re-posts itself one second
    // later while the service plays; the chain ends once playback stops. A position of -1 shows
    // "0:00", and ProgressBar clamps setProgress(-1) to 0.
    progressUpdater = new Runnable() {
      public void run() {
        if (audioService != null) {
          if (seekBar != null) {
            int pos = audioService.getPosition();
            if (pos != -1) {
              seekBar.setProgress(pos);
              setCurrentTimeText(TimeFormatter.format(pos));
            } else {
              seekBar.setProgress(pos);
              setCurrentTimeText("0:00");
            }
            
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
          } else {
            int pos = audioService.getPosition();
            if (pos != -1) {
              setCurrentTimeText(TimeFormatter.format(pos));
            } else {
              setCurrentTimeText("0:00");
            }
            
            if (audioService.isPlaying()) {
              // Without a seek bar the next tick is posted on the time view instead.
              currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
          }
        }
      }
    };
  }
  
}

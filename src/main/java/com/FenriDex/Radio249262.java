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
 * Receives clicks from the control buttons and, through AudioListAdapter's listeners, track taps
 * and per-row context menu creation; every action is routed to the service as an intent rather
 * than by calling playback methods directly.
 */
public class Radio249262 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when Playlist.isExpandable reports the track resources need expanding; it gates loading
     * through the playlist manager, saving in onStop and reloading in onRestart, and survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeView;

    /**
     * Set only by audioConnection once the bind completes and cleared in onDestroy, so every use
     * is preceded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by cacheConnection; while it is null the context menu actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ActiveLoader cacheHelper;
    private Playlist playlist;

    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    /**
     * Together with permissionRingtoneType this holds one pending ringtone request while a
     * permission screen or dialog is open; -1 in either means nothing is pending, and every
     * outcome resets both.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite the name this holds the playlist position passed to setRingtoneWithPermission or
     * requestWriteSettingsPermission, and is later handed to setAudioAsRingtone as the position.
     */
    private int permissionRingtoneType = -1;

    /**
     * Replaced by applyThemeColors, which tints the play, pause and stop icons and the title and
     * time text with primaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * Resolved lazily in onCreate; used as the display name in share text when a track gives no
     * text of its own.
     */
    int appNameResId = -1;

    /**
     * serviceBound turns true in onServiceConnected, while bindPending records that bindService
     * was called; onStart binds only when both are false, and onStop unbinds when either is true
     * so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    /**
     * Read and then flipped on each blink tick; it starts false, so the first tick after start()
     * hides the time text.
     */
    private boolean timeBlinkVisible = false;

    private String statusText;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * Blinks the elapsed-time text while the player is paused on this playlist; the Preparing,
     * Stopped and Playing states stop it and force the view visible again so it never stays
     * hidden.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView == null)
                return;

            timeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            timeBlinkVisible = !timeBlinkVisible;
        }
    });

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * True only on a fresh launch that did not come from the notification; the first of
     * onServiceConnected or refreshPlaylistView to act on it clears it, so playback starts at most
     * once.
     */
    private boolean autoPlayOnStart;
    /**
     * Read from the AutoPlayTrack extra; -1 means no explicit track, and when set it wins over
     * autoPlayOnStart.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Created once by showToast and reused, so quick taps on shuffle or repeat replace the visible
     * text instead of queueing toasts.
     */
    private Toast toast = null;

    /**
     * Static and shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Set when the activity is being recreated for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * IDs for the managed dialogs shown through showDialog; onCreateDialog builds them and
     * onPrepareDialog fills or starts work for them each time they are shown.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These six strings are the track info dialog's contents; the info callbacks fill them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;
    /**
     * The lookup currently running, if any; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; it is saved as a parcelable, so a recreated activity
     * shows the progress dialog again and onPrepareDialog restarts the lookup for it.
     */
    AudioItem pendingTrackInfoItem;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose info lookup returned HTML; hasNewHtml compares against it
     * so that stream is not queried again. It is volatile because the task callback writes it.
     */
    volatile String lastBadHtml;

    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu applies it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item at all; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private static boolean firstLaunch = true;

    /**
     * Created on the thread that constructs the activity, so runnables posted from the info task
     * callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Connects to AudioService and reconciles the activity's playlist with whatever the service
     * already holds before any auto-play is attempted.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, which is read through
            // serviceRef.get().
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused player sends no further state broadcast after the bind, so blinking is
            // resumed here when the service is already paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (timeBlinker != null)
                        timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist means nothing else is playing, so this
                // activity's list is installed without disturbing another station.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // The service has no tracks yet: give it this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }

                // An explicit AutoPlayTrack index wins over autoPlayOnStart; both are cleared so
                // the auto-start fires once. Example: extra AutoPlayTrack=2 plays row 2, while a
                // fresh launch with no extra plays row 0.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it selects the cache file and queues a merge of
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.queueMerge("Radio249262_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops cacheHelper, so nothing keeps talking to a dead
            // service.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Handles the control buttons; play, pause and stop need a bound service and do nothing
     * without one, while previous and next still work on the local playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's selected row, falling back to index 0 when
                    // there is no playlist.
                    intent.putExtra("com.FenriDex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.prev:
                // When the service is playing this playlist it moves the track itself; otherwise
                // only the local selection moves and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.next:
                // Same split as previous: the service advances when it holds this playlist,
                // otherwise the local playlist advances in MANUAL mode.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.indicator_shuffle:
                // Toggles between the two orders and saves the choice to preferences through
                // setPlaybackOrder, with a toast naming the new state.
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL)
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
                // counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

                break;
        }
    }

    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; otherwise the header falls back
            // to a generic title.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, the same check setAudioAsRingtone repeats
        // before setting a phone ringtone.
        if (ringtoneAllowed && hasTelephony())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // setRingtoneWithPermission then moves on to the storage permission step with the
            // saved request code and position.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRingtoneType != -1)
                    setRingtoneWithPermission(permissionRequestCode, permissionRingtoneType);
            } else {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Example: long-pressing row 4 and choosing notification sound arrives as ID 4, group 2.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        boolean handled = true;
        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm all need the write-settings permission first;
                // without it the request is stored and the user is sent to the settings screen.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;
            case 4:
                // Share builds text from the row's title, album, artist, year and web URL, falling
                // back to the app name when that text is empty.
                intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String title = buildNowPlayingText(audioItem);

                            // buildNowPlayingText returns "" when the item has neither a title nor
                            // a URL.
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppUtils.getDisplayName(this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }

                break;
            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            // Download-then-play: builds a PendingIntent that later asks AudioService to play this
            // row and hands it to the cache service, which fires it once the download allows
            // playback.
            case 11:
                boolean start = false;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and non-cacheable items are skipped, so start stays false and
                    // no analytics call is made.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        start = true;

                        // Fresh IDs from IdGenerator serve as request codes for the PendingIntents
                        // built below.
                        int id = IdGenerator.next();
                        Intent playIntent = new Intent("com.FenriDex.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.FenriDex.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playIntent.putExtra("com.FenriDex.extra.PLAYLIST_ID", playlist.id);
                        // The extras let AudioService recognise the playlist by ID, reach the
                        // playlist manager through its action prefix and show a title, even if
                        // this activity is gone by then.
                        playIntent.putExtra("com.FenriDex.extra.PLAYLIST_MANAGER_PREFIX", Radio249262_PlaylistManager.getActionPrefix());
                        String itemTitle = audioItem.title;
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.FenriDex.extra.TITLE", itemTitle);
                        // A pending LOAD intent for the saved playlist file travels with the play
                        // request, so the service can ask the manager to reload the playlist.
                        Intent loadIntent = Radio249262_PlaylistManager.createLoadIntent(this, "Radio249262_playlist.json");
                        playIntent.putExtra("com.FenriDex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent action = PendingIntent.getService(this, id, playIntent, 0);
                        if (action != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, action);
                            } else {
                                intent = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.FenriDex.extra.AUTOPLAY", true);
                                intent.putExtra("com.FenriDex.extra.AUTOPLAY_INTENT", action);
                                startService(intent);
                            }
                        } else {
                            // Without a PendingIntent nothing can start playback later, so the
                            // action is abandoned and an error is shown.
                            start = false;
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                if (start) {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            // Plain download without autoplay, through the bound cache service or, when it is not
            // bound, through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.FenriDex.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }

                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the service holds this playlist and the row is its current
            // track, so a pause chosen on another row does nothing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            // Resets a track's saved progress: for the player's current track it also resets
            // playback, and for any other row only the cached progress is set to 0, which needs a
            // bound cache service.
            case 18: {
                boolean reset = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setStartPaused(false);
                        audioService.resetPlayback();
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        reset = true;
                    } else {
                        // An unbound cache service means nothing changed here, so the list is not
                        // redrawn.
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            reset = true;
                        }
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            // Deletes the cached file through the bound service, or asks AudioCacheService to do
            // it with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.FenriDex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            default:
                handled = false;
                break;
        }

        // Unknown groups fall through to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249262_activity_title);

        Intent intent;
        boolean fromNotification = false;
        // The play, pause and stop buttons live in the radio_controls layout, so the stub must be
        // inflated before the button lookups that follow.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the ID from its own layout rather than one
            // assigned by the stub.
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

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

        // Rows have a fixed size, so RecyclerView can skip re-measuring itself when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // trackInfoShowing becomes true when the info dialog was open or a lookup was still
        // running; it later chooses the cache age for the playlist load.
        boolean trackInfoShowing = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means the progress dialog is being restored and its lookup
            // will rerun.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoShowing = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title shown before recreation, such as an error message.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack asks for a specific row; fromNotification marks a launch from the player
        // notification, which must not restart playback.
        intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a rotation restores state and a notification tap sets the flag, so in both
        // cases autoPlayOnStart is false and the current playback is left alone.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        long maxAgeMillisecs;
        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // from its saved file; a plain one is built at once from the four resource arrays.
        if (!Radio249262_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249262_track_types, R.array.Radio249262_track_files);
            if (playlistExpandable) {
                // 86400000 ms is 24 hours, the maximum age of the saved file normally; while the
                // info dialog is being restored 0 is passed instead.
                maxAgeMillisecs = (!showingTrackInfo && !trackInfoShowing) ? 86400000L : 0L;
                needRefreshAction = true;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // The name, source, ID and order set here match those expandPlaylist gives the
                // manager, so both paths describe the same playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio249262/radio_playlist_16";
                builder = builder.withResources(this, R.array.Radio249262_track_files, R.array.Radio249262_track_titles, R.array.Radio249262_track_descriptions, R.array.Radio249262_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playbackOrder = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, and its broadcast will deliver the playlist; on a fresh start
            // the expandable flags are recomputed because no saved state set them.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249262_track_types, R.array.Radio249262_track_files);

            // The spinner may be requested before the menu exists; showRefreshAction then defers
            // it through startProgressWhenReady.
            if (Radio249262_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        setVolumeControlStream(3);

        LinearLayout ad_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ad_layout);

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 tells applyThemeColors to derive the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds a fresh one and runs onPrepareDialog again; with no task
                // running, a cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Closing the dialog by OK or by cancel clears showingTrackInfo, so a
                        // recreated activity does not show it again.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // setShowAsAction is applied twice with the same value before the icon is set.
        if (shareActionAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before this menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Calls the base class overload that also takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout ad_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ad_layout);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                // With an active service the player's own title is used, unless it is the no_track
                // placeholder, and web items add their URL. Example: title "Jazz" and URI "u" give
                // listening_to("Jazz") followed by " u".
                if (audioService != null && audioService.isActive()) {
                    String currentTrack = audioService.getTrackTitle();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, currentTrack);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active service, the local playlist's selected item is described
                    // through buildNowPlayingText.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to listening_to with the app's display name.
                String title = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppUtils.getDisplayName(this, appNameResId)) : nowPlayingText;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);
                break;
            }
            // Saves the scroll position before the list is replaced by the re-expanded playlist.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            // These menu items change the order silently, without a toast, and leave handled
            // false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        // A true handled value short-circuits, so the superclass sees only the items left
        // unhandled.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // Other statuses leave the current playlist as it is.
            PlaylistStatus playlistStatus = Radio249262_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000L;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the dialog's ScrollView so onPrepareDialog can scroll back to
        // it.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or missing title is replaced by the track_has_no_title text.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Each optional section, artist here and then album, year, stream status and
                // description, shows its heading, divider and text together, or hides all three
                // when its string is null or empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View albumnHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumnHeading != null)
                        albumnHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumnHeading != null)
                        albumnHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The description is the last section, so the saved scroll offset is
                        // restored once it is filled.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after layout, since the view may not
                            // be measured yet and an early scrollTo would land short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null)
                        descHeading.setVisibility(View.GONE);
                    if (descLine != null)
                        descLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item the progress dialog has nothing to wait for and is removed.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams query stream metadata, and other items read tags from an app asset
                // or over HTTP.
                if (audioItem.trackType.isLiveStream()) {
                    // A stream whose last lookup returned HTML is not queried again and shows only
                    // its title and description.
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        LiveStreamInfoTask.LiveStreamInfoTaskCallback callback = new LiveStreamInfoTask.LiveStreamInfoTaskCallback() {
                            @Override
                            public void onInfoSuccess(String url, StreamMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onInfoComplete(String url, StreamMetadata metadata, String html) {
                                // Returned HTML marks this stream's URI in lastBadHtml, so
                                // hasNewHtml blocks the next lookup for it.
                                if (html != null)
                                    lastBadHtml = audioItem.uri;
                            }

                            @Override
                            public void onInfoError(String url) {
                                showTrackInfo(audioItem, StreamMetadata.empty());
                            }
                        };

                        LiveStreamInfoTask liveTask = new LiveStreamInfoTask(callback);
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    // Both asset and HTTP lookups share this callback, which fills artist, album
                    // and year from the metadata and the title and description from the item.
                    AssetInfoTask.AssetInfoTaskCallback callback = new AssetInfoTask.AssetInfoTaskCallback() {
                        // Clears the pending state before showing the result, so a save during
                        // display does not restart the lookup.
                        @Override
                        public void onInfoSuccess(String url, AudioMetadata metadata) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = metadata.artist;
                            trackInfoAlbum = metadata.album;
                            trackInfoYear = metadata.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }

                        @Override
                        public void onInfoError(String url) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    };

                    // Asset paths are relative to the playlist folder when it has one. Example:
                    // folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // An empty folder leaves the URI unchanged.
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with only
                            // the item's title and description.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Posting defers swapping the dialogs until after onPrepareDialog
                            // returns.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        showingTrackInfo = true;
                                        trackInfoScrollY = 0;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read over HTTP.
                        HttpTrackInfoTask httpTask = new HttpTrackInfoTask(callback);
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, whether granted, denied or unrelated.
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference from PodcastPreferences.
        sourceType = PodcastPreferences.getPlayerType(this);

        // The flags keep a second onStart from binding again while the first bind is still
        // connecting.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            // The bind intent carries the START action and player type, so the service knows which
            // player this activity uses.
            Intent intent = new Intent("com.FenriDex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, 1);
        }

        // Each receiver is registered only when its field is null, and onStop nulls them after
        // unregistering, so a receiver is never registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.FenriDex.broadcast.STATE_CHANGED");
            filter.addAction("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.FenriDex.broadcast.POSITION_CHANGED");
            filter.addAction("com.FenriDex.broadcast.TRACK_CHANGED");
            filter.addAction("com.FenriDex.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.FenriDex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.FenriDex.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // These actions are the replies to the LOAD, SAVE and EXPAND intents sent to the playlist
        // manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.FenriDex.Radio249262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.FenriDex.Radio249262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.FenriDex.Radio249262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.FenriDex.Radio249262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.FenriDex.Radio249262.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Syncs the controls with the player as soon as the activity becomes visible.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, which would otherwise write
        // the file at the same time.
        if (playlistExpandable && !Radio249262_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but never connected, and both flags are
        // reset so the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next updatePlaybackUi look them up and set the title
        // again, because it sets the title only when titleView is null.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // A primary of -1 leaves the controls background unchanged.
        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(secondary);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249262_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reports whether the device can use a phone ringtone, which gates the context menu entry and
     * setAudioAsRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE makes this false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Setting a ringtone requires external storage to be mounted.
     */
    private static boolean isExternalStorageReady() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.FenriDex.AudioActivity", 0);
    }

    /**
     * The stored preference wins, then the local playlist's order, then the service's, and
     * SEQUENTIAL when there is none.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        String storedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // The stored string must be a PlaybackOrder constant name, which is what setPlaybackOrder
        // writes; valueOf throws for anything else.
        Playlist.PlaybackOrder playbackOrder = (storedOrder != null) ? Playlist.PlaybackOrder.valueOf(storedOrder) : null;
        if (playbackOrder == null) {
            if (playlist != null)
                playbackOrder = playlist.playbackOrder;
            else if (audioService != null)
                playbackOrder = audioService.getPlaybackOrder();
            else
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return playbackOrder;
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, which may be the same
     * object, and persists it so getPlaybackOrder returns it from then on.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null)
            playlist.playbackOrder = playbackOrder;

        // Updating the service's playlist directly changes the order of playback already in
        // progress.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.playbackOrder = playbackOrder;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the mode to the player and the local playlist and stores it under REPEAT_MODE; the
     * playlist builders and receivers in this class still start playlists with OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored by enum name.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed to the manager
     * through its static setter before the service starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.FenriDex.Radio249262.PlaylistManager.action.SAVE", null, this, Radio249262_PlaylistManager.class);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249262_playlist.json");
        // The static setter must be called before startService so the manager finds the playlist
        // when it handles SAVE.
        Radio249262_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
     * the spinner runs until EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.FenriDex.Radio249262.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249262_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio249262/radio_playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The manager is seeded with an empty playlist carrying the same name, ID and order that
        // onCreate uses, and fills in the tracks itself.
        Radio249262_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249262_track_files);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249262_track_titles);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249262_track_descriptions);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249262_track_types);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249262_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager writes the file, which is why the EXPANDED handler
        // does not save again.
        intent.putExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Example: title "Song", album "A", artist "B", year "1999", url "u" gives "Song (A, B, 1999)
     * u". With no title only the URL is used. The result is wrapped in listening_to, or is "" when
     * the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            s = audioItem.title;
            if (s != null && s.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Fields join with ", " in the order album, artist, year. Example: no album,
                // artist "B", year "1999" give "Song (B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist)
                            s += ", " + artist;
                        if (hasYear)
                            s += ", " + year;
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear)
                            s += ", " + year;
                    } else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                }

                // Only web URLs are appended; for other items the URL is left out of the text.
                if (audioItem.isWebUrl())
                    s = ((s.length() > 0) ? s + " " : s) + audioItem.uri;
            } else {
                // With no title only a non-empty URI is used, so an item with neither yields "".
                s = "";
                String itemUrl = audioItem.uri;
                if (itemUrl != null && itemUrl.length() > 0)
                    s = audioItem.uri;
            }
        }

        // Example: a raw "Song" becomes getString(listening_to, "Song").
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm; the request is stored first
     * because a permission prompt may interrupt, and its result comes back with the same code.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = position;

        // The storage permission is checked on every call, because the write-settings step before
        // it does not cover storage.
        int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the confirm dialog explains first; only OK sends
            // the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored permissionRequestCode is used so
                                    // onRequestPermissionsResult can map the result back to the
                                    // ringtone type.
                                    ActivityCompat.requestPermissions(Radio249262.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRingtoneType = -1;
                        }
                    }
                );
            } else {
                // Without a rationale, the system prompt is shown at once with the given code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            return;
        }

        // With the permission already granted, the type is applied at once; codes outside 1 to 3
        // do nothing.
        switch (requestCode) {
            case 1:
                setAudioAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        // The request is finished, so the pending state is cleared.
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    /**
     * Checks storage, playlist, item, live stream and telephony in that order, showing a specific
     * toast for the first that fails, then hands the item to SetRingtoneService.
     */
    private void setAudioAsRingtone(int position, int type) {
        if (!isExternalStorageReady()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no file to copy, so it cannot become a sound.
        if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Devices without a phone can't use a ringtone.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The folder travels with the item so the service can locate asset files stored under it.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.FenriDex.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Gives the localized name used in the error toasts.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid; anything else throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Before Android M the WRITE_SETTINGS permission is granted at install time, so the check
     * always passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; a
     * back press reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Stores the pending request, then opens the system screen for changing settings only after
     * the user confirms; onActivityResult resumes with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for the package URI given here.
                            intent.setData(Uri.parse("package:com.FenriDex"));
                            // Code 50 is what onActivityResult checks for.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRingtoneType = -1;
                }
            }
        );
    }

    /**
     * Empty text shows nothing; otherwise the one shared toast gets the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 derives a contrast colour from the toolbar theme; if that theme attribute is
     * not resolved, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor becomes a blend of the toolbar theme resource and primaryColor, or
        // primaryColor itself when the theme is missing.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeResource(this, themeId), primaryColor);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Selects the row, then starts it on the service only when the adapter has an item there and
     * the service is bound.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // A missing adapter or item at that position leaves only the selection changed.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStartPaused(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.FenriDex.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling titleView makes updatePlaybackUi write the new track title.
            titleView = null;
            // If the binding has dropped, bindService is called again with the play intent;
            // onServiceConnected then refreshes the controls, so the method returns early.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, 1);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Attaches an adapter on the first call and repoints it afterwards, restores the scroll
     * position, then handles auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The adapter gets this activity as its context, track click listener and context menu
        // listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249262));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Returns to the row saved by saveListPosition.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is idle or is paused on a different
                // playlist. Example: a service playing another station keeps playing, and a paused
                // other station is replaced.
                if (!audioService.isActive() || (audioService.isPaused() && !matches))
                    playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            } else {
                // Without an explicit index, nothing happens unless this is a fresh launch.
                if (!autoPlayOnStart)
                    return;

                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (!audioService.isActive() || (audioService.isPaused() && !matches))
                    playTrack(0);
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Uses the activity's own preferences, saved by saveListPosition; with nothing stored it
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Also stores the player state and selected track; -1, meaning no row is fully visible, is
     * saved as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Installs a freshly loaded or expanded playlist into the service while keeping its selected
     * track and state; the service is left alone if it holds a different playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkLoaded();
                // When the service's playlist no longer matches the activity's, the new one
                // replaces it only if both are the same playlist; otherwise the service's playlist
                // is left untouched.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                        return;

                    // Keep the track the player had selected.
                    int lastTrackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the player's item;
                    // otherwise the player's item is looked up in the new list, first as an item
                    // and then by URI.
                    if (lastTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(lastTrackIndex), audioService.getCurrentItem())) {
                        AudioItem playerTrack = audioService.getCurrentItem();
                        if (playerTrack != null) {
                            lastTrackIndex = newPlaylist.indexOf(playerTrack);
                            if (lastTrackIndex == -1)
                                lastTrackIndex = newPlaylist.indexOf(playerTrack.uri);
                        } else {
                            lastTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(lastTrackIndex))
                        newPlaylist.setCurrentIndex(lastTrackIndex);
                }

                // The player's state is copied even when nothing had to be carried over.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached also when the service held no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True for any non-null URI other than the last stream that returned HTML.
     */
    private boolean hasNewHtml(String itemUrl) {
        return (itemUrl != null && !itemUrl.equals(lastBadHtml));
    }

    /**
     * Clears the pending lookup at once, then builds the stream info text on the UI thread and
     * replaces the progress dialog with the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newLine = System.getProperty("line.separator");
                    String shoutcastText = "";
                    // The metadata is compared by reference with StreamMetadata.empty(); a match
                    // shows only the item's title and description.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // A station name is appended after a blank line. Example: title "Radio"
                        // and name "Jazz" give "Radio", an empty line, then "Jazz".
                        trackInfoTitle = (metadata.getName().length() > 0) ? audioItem.title + newLine + newLine + metadata.getName() : audioItem.title;
                        shoutcastText = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;

                        shoutcastText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * statusText is kept in step with the shown title so it can be saved and compared against
     * no_track.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * Acts only while the service holds this playlist, setting the time text and buttons and
     * scheduling progressUpdater one second ahead while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is written only when the view has not been found yet, which happens
                // after onStop or playTrack null it.
                if (titleView == null)
                    setTitleText(audioService.getTrackTitle());

                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                // progressUpdater reschedules itself every second while the player keeps playing.
                if (audioService.isPlaying()) {
                    if (timeView != null)
                        timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the pause button while this playlist is playing and the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The flag is true when the service is playing this playlist, and it chooses the pause
        // button.
        final boolean paused = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (paused)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (paused)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Compares by playlist identity through isSameAs, not by object reference.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Attaches the spinner layout as the refresh item's action view, or defers it until
     * onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu created later shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, when present, and the time text once a second while playing; a
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The seek bar receives -1 unchanged while the time text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Rescheduling stops once playback stops, so the loop ends by itself.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Handles the manager's replies: adopts loaded or expanded playlists, falls back to expanding
     * when no saved playlist loads, and ends the spinner on expansion success or error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.FenriDex.Radio249262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and holds
                // no playlist or this same one. Example: a service playing another station gives
                // false, so it keeps that playlist.
                boolean resumePlayback = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                Playlist freshPlaylist = Radio249262_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    // Repeat resets to OFF and the order comes from preferences, since the loaded
                    // playlist may carry other values.
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Syncing comes first so the service keeps its selected track before the list
                    // is redrawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is written back through the manager.
                    savePlaylistToFile();

                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Blinking resumes for a paused player, just as after binding.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (timeBlinker != null)
                                timeBlinker.start();
                        }
                    }
                }
            } else if ("com.FenriDex.Radio249262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved file loads, the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.FenriDex.Radio249262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, except that saving is left to the manager because
                // expansion was asked to save afterwards.
                boolean resumePlayback = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                Playlist freshPlaylist = Radio249262_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.FenriDex.Radio249262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.FenriDex.Radio249262.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus name; only ERROR_EXPANDING changes the UI.
                String s = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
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

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.FenriDex.Radio249262.PlaylistManager.action.LOAD", null, this, Radio249262_PlaylistManager.class);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249262_playlist.json");
        intent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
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

    /**
     * Mirrors the player's broadcasts on the controls, ignoring them all while the service is
     * playing another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs before the action is read, so another station's updates never touch
            // this screen.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.FenriDex.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.FenriDex.extra.STATE");
                intent.getIntExtra("com.FenriDex.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(s);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);

                        // Preparing, Stopped and Playing stop the blinking and force the time text
                        // visible, so it is never left hidden.
                        if (timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up lazily because onStop nulls it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");

                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused starts the blink that the other states stop.
                        if (timeBlinker != null)
                            timeBlinker.start();

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.FenriDex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position counts as 0.
                    int position = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.FenriDex.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the no_track placeholder.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else {
                    // Text that arrives after a stop is blanked unless the title already shows
                    // no_track.
                    if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                        s = "";
                }

                setTitleText(s);
            } else if ("com.FenriDex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.FenriDex.broadcast.ERROR".equals(action)) {
                // Error messages replace the title and persist through statusText.
                String s = intent.getStringExtra("com.FenriDex.extra.ERROR_MESSAGE");
                if (s != null)
                    setTitleText(s);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk, the network and the player in
     * the background, and returns whether anything changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the activity's playlist and services through
         * it.
         */
        Radio249262 outerActivity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (outerActivity.playlist == null || outerActivity.cacheService == null) {
                if (outerActivity.playlist != null) {
                    AudioCacheService service = outerActivity.cacheService;
                }
            } else {
                boolean wifiAvailable = NetworkUtils.isWifi();
                boolean networkAvailable = NetworkUtils.isOnline();

                // With a service, records are also matched against the item the player is on;
                // without one only the download flags are checked.
                if (outerActivity.audioService != null) {
                    boolean playlistIsCurrent = outerActivity.playlist.isSameAs(outerActivity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared against
                    // AudioItem.empty() instead of the player's item.
                    AudioItem currentItem = playlistIsCurrent ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = outerActivity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = outerActivity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUrl = item.uri;
                        boolean isCurrentItem = item.sameAs(currentItem);

                        if (outerActivity.cacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = outerActivity.cacheService.getItem(itemUrl);
                            // The downloaded flag survives only on wifi with the file present;
                            // otherwise it is cleared.
                            if (cacheItem.downloaded) {
                                if (!wifiAvailable || !Radio249262.fileCached(outerActivity, cacheItem.fileName)) {
                                    outerActivity.cacheService.setItemDownloaded(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiAvailable && Radio249262.fileCached(outerActivity, cacheItem.fileName)) {
                                    outerActivity.cacheService.setItemDownloaded(itemUrl, true);
                                } else {
                                    outerActivity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading once the network is up, unless they
                            // are live or not cacheable.
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream())
                                    outerActivity.cacheService.startDownload(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !isCurrentItem)) {
                                outerActivity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The player's current item takes STREAMING, PLAYING or PAUSED to match
                        // the service.
                        if (playlistIsCurrent && isCurrentItem) {
                            if (outerActivity.audioService.isPlaying()) {
                                if (outerActivity.audioService.isStreaming()) {
                                    outerActivity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    outerActivity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (outerActivity.audioService.isPaused()) {
                                outerActivity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags and DOWNLOADED states are
                    // reconciled.
                    int itemCount = outerActivity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = outerActivity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUrl = item.uri;
                        if (outerActivity.cacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = outerActivity.cacheService.getItem(itemUrl);
                            if (cacheItem.downloaded) {
                                if (!wifiAvailable || !Radio249262.fileCached(outerActivity, cacheItem.fileName)) {
                                    outerActivity.cacheService.setItemDownloaded(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiAvailable && Radio249262.fileCached(outerActivity, cacheItem.fileName)) {
                                    outerActivity.cacheService.setItemDownloaded(itemUrl, true);
                                } else {
                                    outerActivity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            // A cancelled task does not touch the list.
            if (!isCancelled()) {
                if (changed && outerActivity.recyclerView != null) {
                    RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * True only when the cache service is bound, the name is non-empty and the resolved file
     * exists.
     */
    private static boolean fileCached(Radio249262 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getFilePath(path)).exists();
    }
}

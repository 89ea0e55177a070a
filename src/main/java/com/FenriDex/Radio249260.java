/*
 * Shows one radio playlist as a list and drives playback through a bound AudioService, with
 * downloads handled by AudioCacheService when it is connected. The playlist is either built
 * straight from array resources or, when expandable, loaded, expanded and saved by
 * Radio249260_PlaylistManager through intents whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so broadcast-driven updates happen only in between. Track
 * clicks and context-menu choices from AudioListAdapter lead to playback, sharing, track info
 * dialogs, sound settings and cache commands.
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

public class Radio249260 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Keys in the activity's own preferences from getPreferences(0): saveListPosition writes the
     * first fully visible row, the player state name and the current index, and
     * restoreListPosition reads the row back to scroll the list.
     */
    private static final String LIST_POS = "listIndex";
    /**
     * Keys in the PREFS_FILE preferences that hold enum names; getPlaylistMode reads PLAYLIST_MODE
     * back with PlaybackOrder.valueOf, so a stored name must match an existing constant.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys for the track info dialog: onSaveInstanceState writes its title, fields, scroll
     * offset, the item still being fetched and the last rejected stream uri, and onCreate reads
     * them back so the dialog survives recreation.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for the title line text and the refresh menu state, saved and restored the same
     * way as the dialog keys.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Extras read from the launching intent in onCreate: a track index to start, defaulting to -1
     * for none, and whether the launch came from the notification, which suppresses auto-play.
     */
    private static final String EXTRA_TRACK_TO_PLAY = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Extra carrying the track title in the play intent that a finished download fires.
     */
    static final String EXTRA_TITLE = "com.FenriDex.extra.TITLE";

    /**
     * Shared preferences file holding the shuffle and repeat modes; getAudioPreferences opens it
     * in private mode.
     */
    public static final String PREFS_FILE = "com.FenriDex.AudioActivity";

    private static final String ANALYTICS_CATEGORY = "Radio";

    /**
     * Ids of the managed dialogs: showDialog builds them in onCreateDialog and fills or starts
     * them in onPrepareDialog, with the progress dialog shown while info is fetched and the result
     * dialog after.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Permission request codes, also kept in pendingPermissionRequest; each one maps to a single
     * RingtoneManager type in requestSoundPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Context menu group ids: onCreateTrackContextMenu adds items with the group set to the action
     * and the item id set to the track index, and onContextItemSelected reads both back.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Group ids for download and long-press actions, handled in onContextItemSelected with the
     * item id as the track index.
     */
    private static final int MENU_DOWNLOAD_FILE = 11;
    private static final int MENU_DOWNLOAD_QUEUE = 12;
    private static final int MENU_DOWNLOAD_CANCEL = 13;
    private static final int MENU_DOWNLOAD_PLAY = 14;
    private static final int MENU_LONG_PRESS_PLAY = 15;
    private static final int MENU_LONG_PRESS_PAUSE = 16;
    private static final int MENU_LONG_PRESS_STOP = 17;
    private static final int MENU_DOWNLOAD_RETRY = 18;
    private static final int MENU_DOWNLOAD_DELETE = 19;

    private static boolean firstRun = true;

    /**
     * Static, so one checker serves every instance of the activity; isParentReachable asks it
     * about this screen.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch color, applied to the background of the controls bar.
     */
    private int toolbarColor;

    /**
     * Stays -1 until onCreate resolves the app name resource, which the share text falls back to
     * when a track gives no description.
     */
    int appNameResId = -1;

    /**
     * State of a sound request in progress: the request code, and in pendingPermissionType the
     * track index that setTrackAsSound later receives as its position; -1 means nothing is
     * pending. Both are reset to -1 once the flow ends or is declined.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Control tint and blended accent color, overwritten by applyThemeColors from onCreate and
     * from onToolbarSwatchReady.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * Last text put on the title line; saved in the instance state and compared against the
     * no_track text when playback stops or new now-playing text arrives.
     */
    private String statusText;

    /**
     * serviceBound turns true in onServiceConnected and bindRequested when bindService is called.
     * onStart binds only when both are false, and onStop unbinds when either is true and then
     * clears both, so a bind that is still pending is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set from the binder on connection and cleared in onDestroy; it is absent until the first
     * bind completes, so nearly every use checks it for null.
     */
    private AudioService audioService;

    // Handle events from the playback service.
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheServiceConnection; download, queue and delete actions fall back to intents to
     * the cache service when it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    // Listen for messages from the set ringtone service.
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Like the two receivers above, registered through localBroadcastManager in onStart and
     * unregistered and nulled in onStop, so the next onStart registers fresh ones.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Gates for the long-press menu entries; with these defaults only Share is added, and
     * onContextItemSelected checks the same flags again before acting.
     */
    public boolean ringtoneAllowed = false;
    public boolean notificationAllowed = false;
    public boolean alarmAllowed = false;
    public boolean shareAllowed = true;
    /**
     * Whether the options menu keeps its share item; onCreateOptionsMenu removes it otherwise.
     */
    private boolean shareMenuAllowed = true;

    /**
     * Visibility the next blink tick applies to the time label; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts onto the main thread; the fetch callbacks use it to
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Background task that reconciles cache states with files and the player; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Content of the track info dialog; set by the fetch callbacks and restored from the instance
     * state. A null or empty field hides its section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, null when no fetch runs; onSaveInstanceState saves it so
     * the fetch can start again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status request returned a page; isNewHtml compares against
     * it so that stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is managed by Radio249260_PlaylistManager, which makes onRestart
     * reload or re-expand it and onStop save it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification; cleared once auto-play
     * has been attempted with both a playlist and a service present.
     */
    private boolean autoPlayOnStart;
    private int rotation = -1;
    /**
     * Track index from the launching intent, -1 when none; it takes precedence over
     * autoPlayOnStart and is cleared once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, null until onCreateOptionsMenu finds it or when the menu removes it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the progress spinner is wanted before the menu exists; onCreateOptionsMenu starts
     * it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be shown; saved so it reopens after recreation
     * and cleared by the dialog's OK button and cancel.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown by the list; after onServiceConnected adopts the service's equivalent
     * playlist, both refer to the same instance.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private ActiveLoader loadingTask;

    /**
     * Views looked up lazily and cached; onStop clears the seek bar and title view so they are
     * found again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * On connection it takes the service, syncs the controls and blink state, then reconciles
     * playlists and performs any pending auto-play. The playlist steps are skipped while the
     * activity's playlist is still loading; refreshList handles auto-play in that case.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the result may be null, and the
            // steps below check for it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the UI so that it is synchronized with the audio service.
            updatePlaybackUi();

            // A paused service on this playlist makes the time label blink, matching how the
            // Paused broadcast is handled.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance so both see the same current index and state, and the
                    // adapter is pointed at it.
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setStartPaused(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // The audio service has no playlist, so hand it this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                }

                // A track from the launching intent wins over plain auto-play; both flags are
                // cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                // Plain auto-play starts from the first track.
                if (autoPlayOnStart) {
                    playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag changes here; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection it sets the cache's current file and queues a merge of this screen's cache
     * file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio249260_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnection also drops loadingTask.
            cacheBound = false;
            loadingTask = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; the first tick hides it
     * because blinkVisible starts false, and stopBlinking makes it visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing, so polling ends on its own once playback pauses or stops. A position of -1 means
     * none and shows 0:00; updatePlaybackUi schedules the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    // The next run is posted on whichever view is present, the seek bar or the
                    // time label.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }

                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the listening_to text for sharing. Album, artist and year are added in parentheses,
     * each only when non-empty, and separated by ", ". For example, title "Song" with album "A"
     * and year "1999" gives "Song (A, 1999)". A remote item gets a space and its uri appended.
     * With no title, the uri alone is used, and a null item or an empty uri gives an empty string
     * rather than the resource text.
     */
    private String formatTrackDescription(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String desc = title + " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }

                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }

                    title = desc + ")";
                }

                if (item.isWebUrl()) {
                    trackDesc = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    trackDesc = title;
                }
            } else {
                // If the title isn't available, use the location instead.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }

        return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";
    }

    /**
     * Storage-permission step of setting a sound: stores the request so a permission result can
     * resume it. Without write permission it either shows the rationale dialog or asks directly
     * and returns, leaving the pending state for onRequestPermissionsResult; with permission it
     * maps the request code to a RingtoneManager type, passes the track index held in type to
     * setTrackAsSound and clears the pending state.
     */
    private void requestSoundPermission(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Android reports that an explanation should come first, usually after an earlier
            // refusal; the dialog's OK button then asks for the permission with the stored request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio249260.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button ends the flow with nothing
                                        // pending.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
                return;
            }

            // The answer arrives in onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Example: PERMISSION_REQUEST_ALARM with track index 4 calls setTrackAsSound(4,
        // RingtoneManager.TYPE_ALARM).
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setTrackAsSound(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setTrackAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setTrackAsSound(type, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 86400000 ms, which is 24 ×
     * 60 × 60 × 1000, one day, or 0 when a track info dialog is shown or being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.FenriDex.Radio249260.PlaylistManager.action.LOAD", null, this, Radio249260_PlaylistManager.class);
        managerIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249260_playlist.json");
        managerIntent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Called from the live stream fetch callbacks with the item and its metadata. It clears the
     * fetch state at once, then posts the dialog work to the main thread: removes the progress
     * dialog, fills the dialog fields and shows DIALOG_TRACK_INFO, which onPrepareDialog renders.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcastText;
                    // onInfoError passes StreamMetadata.empty(), which this identity check sends
                    // to the plain branch that shows only the item title.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // A non-empty stream name is appended after a blank line; for example,
                        // title "Morning" and name "Jazz" give "Morning", an empty line, then
                        // "Jazz".
                        trackInfoTitle = metadata.getName().length() > 0
                                ? item.title + lineSep + lineSep + metadata.getName()
                                : item.title;

                        // A non-zero online value is shown as online, and zero as offline.
                        shoutcastText = getString(metadata.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSep + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.totalListeners))
                                + lineSep + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                                + lineSep + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                                + lineSep + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Stream info has no artist, album or year, so they are emptied and
                    // onPrepareDialog hides those sections; otherwise values from an earlier track
                    // would remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to the activity playlist and to the service playlist, which can be
     * different objects, and stores its name under PLAYLIST_MODE so getPlaylistMode returns it
     * later. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;
        }

        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }

        if (audioPlaylist != null) {
            audioPlaylist.playbackOrder = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service gets the mode through setRepeatMode, the
     * activity playlist gets it directly, and its name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Show a confirmation dialog and manage responses to it.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; the cancel
        // listener covers the back key and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the service is playing and holds this playlist, and play otherwise;
     * once both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or a file name; otherwise asks the cache service for the
     * file's path and checks the file system.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri other than the last rejected stream; while lastBadHtml is null,
     * every non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains why system settings access is needed; OK opens the system write-settings screen for
     * this package, and the result returns to onActivityResult under REQUEST_WRITE_SETTINGS, which
     * continues with requestSoundPermission. Cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.FenriDex"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    // Carry the service's current track and state over to a freshly loaded playlist.
    private void syncPlaylists(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service that has no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkLoaded();
                // If the service's playlist matches the current one, the index lookup is skipped
                // and only the player state is copied; if it is a different playlist altogether,
                // the method returns without handing anything over.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is reused when its item is the one the service
                    // is playing; otherwise the playing item is searched in the new playlist,
                    // first as an item and then by uri. Example: index 2 pointing at another item,
                    // with the playing item found at 5 in the new list, sets the new index to 5.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes over the service's player state before the service
                // receives it.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the contrast color of the toolbar theme; if that theme attribute is missing,
     * themeColor keeps its previous value. The accent is the theme resource blended with
     * themeColor. Play, pause and stop icons are tinted and the title and time texts recolored.
     */
    private void applyThemeColors(int backColor) {
        if (backColor == -1) {
            // Use the default control color of the toolbar theme.
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                backColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, themeResId));
                themeColor = backColor;
            }
        } else {
            themeColor = backColor;
        }

        themeAccentColor = themeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeAccentColor = ThemeUtils.blendColors(ThemeUtils.getThemeResource(this, themeResId), themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid index, a non-live track
     * and, for ringtones, telephony; the first failure shows a long toast, several naming the
     * sound type. On success it starts SetRingtoneService with the item, the playlist folder and
     * the type, and the outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackPosition, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // A ringtone can't be used on a device without telephony.
                    if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.FenriDex.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the activity playlist to index, hands it to the service and sends the play action with
     * that index. The item is taken from the adapter, so nothing plays before the adapter exists
     * or when no item sits at that index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStartPaused(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.FenriDex.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi take the title from
            // the service, since it sets the title only while this view is null.
            trackTitleView = null;

            // Without a binding the play intent is also used to bind; the controls are then
            // updated in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Records the text in statusText so it can be saved and compared later, then writes it to the
     * title view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to a localized name for messages; any other value throws
     * IllegalArgumentException, for example 9 gives "Invalid type: 9".
     */
    private String soundTypeName(int type) {
        int nameResId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameResId = R.string.alarm_sound;
        }

        return getString(nameResId);
    }

    /**
     * "Radio" lower-cased plus the suffix gives "radio_event".
     */
    private static String analyticsEventName() {
        return ANALYTICS_CATEGORY.toLowerCase() + "_event";
    }

    // Ask the playlist manager to expand the playlist from the array resources.
    private void expandPlaylist() {
        // Before the EXPAND intent goes out with the four track arrays and SAVE_AFTER_EXPANDING
        // set to true, an empty playlist carrying the name, class-name id, stored order and repeat
        // OFF is published as the shared playlist; the PLAYLIST_EXPANDED broadcast later takes the
        // result from getSharedPlaylist.
        Intent managerIntent = new Intent("com.FenriDex.Radio249260.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249260_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio249260/radio_playlist_15";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio249260_PlaylistManager.setSharedPlaylist(builder.build());

        managerIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249260_track_files);
        managerIntent.putExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249260_track_titles);
        managerIntent.putExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249260_track_descriptions);
        managerIntent.putExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249260_track_types);
        managerIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249260_playlist.json");
        managerIntent.putExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        // Turn on the progress animation.
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, or hands the
     * current playlist to the existing adapter, then restores the scroll position. Auto-play runs
     * only when both playlist and service exist; otherwise the flags stay set for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249260));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on a different
                // playlist. The pending track is cleared even when nothing was started.
                if (!audioService.isActive() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without pending auto-play there is nothing more to do.
                if (!autoPlayOnStart) {
                    return;
                }

                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (!audioService.isActive() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(0);
                }
            }

            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    }

    /**
     * The stored name wins; without one, the activity playlist's order is used, then the
     * service's, then SEQUENTIAL. Example: a stored "SHUFFLE" returns SHUFFLE even when the
     * playlist is sequential. An unknown stored name makes valueOf throw.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        String savedMode = getAudioPreferences().getString(PLAYLIST_MODE, null);
        Playlist.PlaybackOrder mode = savedMode != null ? Playlist.PlaybackOrder.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listPos = prefs.getInt(LIST_POS, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    private void saveListPosition() {
        // Remember the list view position so it can be restored later.
        if (layoutManager != null) {
            // Uses the first fully visible row; when no row is fully visible,
            // RecyclerView.NO_POSITION becomes 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POS, firstPosition);
                    // Player state and current index are stored too when a playlist exists.
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blink timer and makes the label visible, so it is not left hidden mid-blink;
     * nothing is done before the label has been found.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a service or playlist; otherwise isSameAs decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 this returns true; from API 23 the user must grant system settings access.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Resets both the seek bar and the time label to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * A missing telephony manager counts as available; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, blocks ringtones.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps the refresh item for a progress spinner, or defers that until onCreateOptionsMenu when
     * the item does not exist yet.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // Start the animation once the menu item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and cancels any deferred start.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Does nothing unless the service holds this playlist. While active it sets the title only if
     * the title view is not cached yet, shows the position and starts polling after one second if
     * playing; while inactive it shows 0:00. The play and pause buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int currentTime = audioService.getPosition();
                setCurrentTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist as the shared playlist, then asks the manager to write it to
     * the playlist file; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.FenriDex.Radio249260.PlaylistManager.action.SAVE", null, this, Radio249260_PlaylistManager.class);
        managerIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249260_playlist.json");
        Radio249260_PlaylistManager.setSharedPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored; any other index starts
     * playback of that row.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row with the action as group id and the track index as
     * item id. Track info needs an item, and the ringtone entry also needs telephony; an invalid
     * index gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249260_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY;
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
        // Asks the shared checker, with the "material" argument, whether the parent screen can be
        // reached.
        return navigationHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen, the grant is checked directly rather than through
     * resultCode; if granted with a request pending, the storage-permission step follows,
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestSoundPermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts at its
     * current index, or 0 without a playlist; pause and stop send the matching service action.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.FenriDex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Without the service playing this playlist, move within the playlist directly.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only the local cursor moves; the list is redrawn to show the new current row
                    // and nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Manual advance of the local cursor, again without starting playback.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode rather than the
                // playlist's field.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

    /**
     * The item id carries the track index set in onCreateTrackContextMenu; NO_POSITION and unknown
     * groups go to the superclass. Every handled group returns true, even when its checks keep it
     * from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_TRACK_INFO:
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for it.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case MENU_RINGTONE:
                if (ringtoneAllowed) {
                    // Sound entries need system settings access first and storage permission
                    // second; both steps carry the request code and the track index.
                    if (canWriteSettings()) {
                        requestSoundPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            // An empty description falls back to listening_to with the app's
                            // display name.
                            String messageText = formatTrackDescription(shareItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppUtils.getDisplayName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_DOWNLOAD_FILE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                        // Each PendingIntent built here takes a fresh request code from
                        // IdGenerator.next(), so PendingIntents with equal intents are not merged
                        // into one.
                        int pendingIntentRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String mediaTitle = trackItem.title;

                        // The audio service starts playing the track once the download is done.
                        Intent serviceIntentBase = new Intent("com.FenriDex.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntentBase.putExtra("com.FenriDex.extra.TRACK_INDEX", trackIndex);
                        serviceIntentBase.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            serviceIntentBase.putExtra("com.FenriDex.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        serviceIntentBase.putExtra("com.FenriDex.extra.PLAYLIST_MANAGER_PREFIX", Radio249260_PlaylistManager.getActionPrefix());

                        if (mediaTitle != null && !mediaTitle.isEmpty()) {
                            serviceIntentBase.putExtra(EXTRA_TITLE, mediaTitle);
                        }

                        // A second PendingIntent, which reloads the playlist file through the
                        // manager, travels inside the play intent.
                        Intent onLoadingDoneIntent = Radio249260_PlaylistManager.createLoadIntent(this, "Radio249260_playlist.json");
                        serviceIntentBase.putExtra("com.FenriDex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), onLoadingDoneIntent, 0));

                        PendingIntent startServiceIntent = PendingIntent.getService(this, pendingIntentRequestCode, serviceIntentBase, 0);

                        if (startServiceIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true and the
                            // play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, startServiceIntent);
                            } else {
                                Intent intent = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.FenriDex.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.FenriDex.extra.AUTOPLAY", true);
                                intent.putExtra("com.FenriDex.extra.AUTOPLAY_INTENT", startServiceIntent);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD_QUEUE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                        // Queues a download without auto-play, either through a DOWNLOAD intent
                        // when the cache service is not bound or directly.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.FenriDex.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.FenriDex.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(trackItem.uri);
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD_CANCEL:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case MENU_DOWNLOAD_PLAY:
            case MENU_LONG_PRESS_PLAY:
                playTrackAt(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_LONG_PRESS_PAUSE:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_LONG_PRESS_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_DOWNLOAD_RETRY:
                // For the current track playback is reset as well; for any other track only the
                // cached progress returns to 0, which needs the cache service. The list is redrawn
                // only when one of these ran.
                if (audioService != null && playlist != null) {
                    boolean retried = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setStartPaused(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        retried = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        retried = true;
                    }

                    if (retried) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD_DELETE:
                // Deletes the cached file directly or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.FenriDex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.FenriDex.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and menu state, reads the launch extras, then
     * picks the playlist source; binding to the audio service happens later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249260_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub becomes the radio controls layout; NO_ID keeps the inflated root's own id.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler; the list code in this class relies on it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            // Stores the app name resource id that AppUtils.getDisplayName uses later for share text.
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // restoringTrackInfo becomes true when the dialog was showing or a fetch was still
        // pending, which makes the playlist load below use a maximum age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Puts the saved status text back on the title line.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack stays -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra(EXTRA_TRACK_TO_PLAY, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        } else {
            fromNotification = false;
        }

        // Start playing automatically only on a fresh start that didn't come from the notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // With the manager idle, the source is chosen now: an expandable playlist is loaded from
        // its file, otherwise one is built from the four track arrays and shown at once. With the
        // manager busy, its broadcast will deliver the playlist, so only the flags and the spinner
        // are set up.
        if (!Radio249260_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249260_track_types, R.array.Radio249260_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is one day on a normal start and 0 while a track info dialog is
                // shown or restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio249260/radio_playlist_15";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Radio249260_track_files,
                        R.array.Radio249260_track_titles, R.array.Radio249260_track_descriptions,
                        R.array.Radio249260_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.playbackOrder = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, as in expandPlaylist.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The flags are recomputed only on a fresh start; after recreation they came from
                // the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249260_track_types, R.array.Radio249260_track_files);
            }

            if (Radio249260_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Set the volume controls to affect the music audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation.
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's contrast color until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The dialog's content is filled in by onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog clears the flag, so it is neither saved as
                                // showing nor reopened.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog retrieveDialog = new ProgressDialog(this);
                dialog = retrieveDialog;
                retrieveDialog.setMessage(getString(R.string.getting_track_info));
                retrieveDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts a running fetch and forgets its item;
                // without a running task nothing else happens.
                retrieveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is shown as an always-visible action with its icon when allowed and removed otherwise.
     * The refresh item stays only when needRefreshAction is set, and a deferred spinner is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the item and service references before the superclass
     * tears down.
     */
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

    /**
     * Items not handled here fall through to the superclass; the shuffle items set handled to
     * false, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position, then rebuilds the playlist from the resources with
                // the spinner showing.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String messageText = "";
                // Prefers the service's active title, skipping the no_track placeholder, plus the
                // uri of a web item; otherwise the playlist's current track description; otherwise
                // the app name. Example: title "Song" with a web item gives listening_to("Song"),
                // a space, then the uri.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (messageText.length() > 0) {
                            messageText = messageText + " ";
                        }
                        messageText = messageText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = formatTrackDescription(playlist.getCurrentItem());
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppUtils.getDisplayName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop sends the service's stop action and counts as handled even without a
                // service.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the fetch behind the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title is replaced by the track_has_no_title text.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // The five sections below share one rule: a non-empty field shows its heading,
                    // separator line and text, while an empty or null field hides all three.
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View separatorView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            // The scroll offset is restored only when a description is shown,
                            // posted to the scroll view's queue rather than applied at once.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Restore the scroll position saved with the instance state.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO: {
                // Chooses a fetch by item kind: live streams query their status, assets are opened
                // through getAssets(), and anything else goes over HTTP. Each result arrives on
                // the handler, removes the progress dialog and shows either the info dialog or a
                // toast. Because pendingTrackInfoItem is kept in the instance state, preparing
                // this dialog again after recreation starts a new fetch.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A stream whose uri equals lastBadHtml is shown at once with empty metadata
                    // instead of being queried again.
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            LiveStreamInfoTask task = new LiveStreamInfoTask(new LiveStreamInfoTask.LiveStreamInfoTaskCallback() {
                                @Override
                                public void onInfoSuccess(String url, StreamMetadata metadata) {
                                    // With metadata found, showTrackInfo fills and shows the
                                    // dialog.
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onInfoComplete(String url, StreamMetadata metadata, String html) {
                                    // A page that is not a status line marks this stream, so the
                                    // next request shows the item at once.
                                    if (html != null) {
                                        lastBadHtml = item.uri;
                                    }
                                }

                                @Override
                                public void onInfoError(String url) {
                                    // On error the dialog still opens, with the item title only.
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        // There is no usable status page for this stream.
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;
                    AssetInfoTask.AssetInfoTaskCallback listener = new AssetInfoTask.AssetInfoTaskCallback() {
                        @Override
                        public void onInfoSuccess(String url, AudioMetadata metadata) {
                            // Called from the fetch task; the tags are copied into final locals
                            // and the dialog is updated through the handler.
                            final String title = metadata.title, album = metadata.album, artist = metadata.artist, year = metadata.year;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);

                                        // A missing or empty tag title falls back to the playlist
                                        // item's title.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        // Files carry no stream status, so that section is hidden.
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
                        public void onInfoError(String url) {
                            // Clears the fetch state, then removes the progress dialog and shows
                            // unable_to_get_track_info.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Radio249260.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened as a file descriptor within the app's assets,
                    // relative to the playlist folder.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String trackFile = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The file is joined to the folder unless the folder is null or
                            // empty. For example, folder "x" and file "y.mp3" give "x/y.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + trackFile : trackFile;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // A missing or unreadable asset ends the fetch with the
                            // could-not-get-item toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Radio249260.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Anything that is neither live nor an asset is fetched by its uri over HTTP.
                    HttpTrackInfoTask httpTask = new HttpTrackInfoTask(listener);
                    trackInfoTask = httpTask;
                    httpTask.execute(new String[]{item.uri});
                    return;
                }

                // Without a pending item, for example when a fetch already finished, the progress
                // dialog is removed and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            Toast.makeText(Radio249260.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission step: a grant of the first and only requested permission
     * sets the sound for the track index held in pendingPermissionType, and a denial does nothing.
     * The pending request is cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Only expandable playlists react: ads refresh, then an EXPANDED status starts a new expansion
     * and a SAVED status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio249260_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the instance is retained across a configuration change; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog content, the fetch item, the rejected stream uri, the status text and the
     * menu flags that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a fetch is pending, so a finished fetch is not repeated
        // after recreation.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }

        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view; when no dialog is shown the key is
        // omitted and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once, registers the three local receivers once, then syncs the
     * controls; onStop reverses each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Only bind to the service if it isn't already bound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START action with a PLAYER_TYPE extra is the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent serviceIntent = new Intent("com.FenriDex.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.FenriDex.broadcast.STATE_CHANGED");
            filter.addAction("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.FenriDex.broadcast.POSITION_CHANGED");
            filter.addAction("com.FenriDex.broadcast.TRACK_CHANGED");
            filter.addAction("com.FenriDex.broadcast.ERROR");
            // Each filter also requires the DEFAULT category.
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.FenriDex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.FenriDex.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.FenriDex.Radio249260.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start the service is not connected yet, so this does nothing until
        // onServiceConnected repeats it.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers, drops cached views so they are looked up
     * again, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio249260_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens if the bind completed or is still pending. bindRequested is cleared
        // with it so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * -1 means no swatch, so the controls keep their background; the text color goes to
     * applyThemeColors, where -1 picks the toolbar theme's contrast color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The content layout, which onCreate expects to contain the music_controls stub and the
        // recycler.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.FenriDex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.FenriDex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Handle events from the playlist manager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the manager's broadcasts: LOADED and EXPANDED replace the playlist with the
         * shared one and push it to the service, NOT_LOADED falls back to expanding from
         * resources, and an ERROR with status ERROR_EXPANDING stops the spinner. SAVED needs no
         * action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one being replaced.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();

                Playlist loadedPlaylist = Radio249260_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Restore non-persistent state.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Order matters: syncPlaylists carries the service's index and state into the
                    // new list before it is redrawn, and then the loaded playlist is saved back.
                    syncPlaylists(playlist);
                    refreshList();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused service on this playlist keeps the time label blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();

                Playlist expandedPlaylist = Radio249260_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // Restore non-persistent state.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncPlaylists(playlist);
                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                hideRefreshItem();
                return;
            }

            // Effectively matches ERROR alone; its STATUS extra names a PlaylistStatus, and
            // valueOf throws for an unknown name.
            if (!"com.FenriDex.Radio249260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.FenriDex.Radio249260.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handle events from the playback service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.FenriDex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.FenriDex.extra.STATE");
                intent.getIntExtra("com.FenriDex.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlayerState constant.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets progress to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play and clears the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing resynchronizes the controls, which also restarts position polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and makes the time label blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.FenriDex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0; the seek bar is updated only when it has been
                    // found.
                    int currentTime = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                    return;
                }

                int currentTime = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(currentTime));
                return;
            }

            if ("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.FenriDex.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no_track placeholder. Example: while Stopped
                // with the title showing "Song", any new text becomes an empty title.
                if (title != null && title.length() != 0) {
                    // Keep the status cleared while playback is stopped.
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
                return;
            }

            // Effectively matches ERROR alone; a non-null ERROR_MESSAGE becomes the title.
            if (!"com.FenriDex.broadcast.TRACK_CHANGED".equals(action)
                    && "com.FenriDex.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.FenriDex.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Radio249260 activity;

        /**
         * Returns whether any cache entry changed. Both branches need a cache service; with a
         * playback service present, play states are reconciled as well.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean itemsUpdated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Files are checked only when NetworkUtils.isWifi() is true, otherwise a file
                // counts as absent; queued downloads restart only when isOnline() is true.
                boolean verifyFiles = NetworkUtils.isWifi();
                boolean canDownload = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem itemPlaying = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fileName = item.uri;
                        boolean isItemPlaying = item.sameAs(itemPlaying);

                        if (activity.audioCacheService.hasItem(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            // A downloaded entry whose file is not confirmed present is marked not
                            // downloaded; an entry in DOWNLOADED state without the flag gets the
                            // flag if its file is there, or drops to NONE.
                            if (cacheItem.downloaded) {
                                if (!(verifyFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(fileName, false);
                                    itemsUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (verifyFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(fileName, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                itemsUpdated = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // A queued entry restarts its download when online and the track is
                            // cacheable and not live; a PLAYING or STREAMING entry that is not the
                            // service's current item becomes STOPPED.
                            if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    // Restore the download task.
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isItemPlaying)) {
                                activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                itemsUpdated = true;
                            }
                        }

                        // Make sure the current state is reflected in the cache item.
                        if (isPlayingThisPlaylist && isItemPlaying) {
                            CacheItem.CacheState playState;
                            // Playing maps to STREAMING or PLAYING by isStreaming and paused to
                            // PAUSED; any other state leaves the entry unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(fileName, playState);
                            itemsUpdated = true;
                        }
                    }
                } else {
                    // Without a playback service only the file checks run: a downloaded entry with
                    // a confirmed file is skipped, otherwise it is marked not downloaded, and a
                    // non-downloaded entry is touched only when its state is DOWNLOADED.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fileName = item.uri;
                        if (activity.audioCacheService.hasItem(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            if (cacheItem.downloaded) {
                                if (verifyFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(fileName, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (verifyFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(fileName, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            }
                            itemsUpdated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return itemsUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and some entry changed.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Refresh the list to reflect the new status of the items.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

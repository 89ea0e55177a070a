/*
 * Drives a radio playlist screen that builds or loads a Playlist from string-array resources,
 * shows it in a RecyclerView, and controls playback by binding to AudioService and sending it
 * play, pause, stop, previous and next intents. Binding starts in onStart and ends in onStop, and
 * the connection callback reconciles the screen's list with the service's and runs any pending
 * autoplay. Local broadcasts from the audio service, ringtone service and playlist manager update
 * the title, elapsed time, buttons and rows. Context-menu choices start track-info lookups, cache
 * downloads, sharing, or setting a track as a ringtone, notification or alarm sound once
 * permissions allow.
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

/**
 * The class is its own click listener for the transport, shuffle and repeat controls, and also
 * implements both AudioListAdapter listener interfaces, so row taps arrive in onTrackClick and row
 * long-presses build their menu in onCreateTrackContextMenu.
 */
public class Radio249254 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Ids for the showDialog and onCreateDialog dialog mechanism. SHOW displays the collected
     * metadata, and GET shows an indeterminate spinner. onPrepareDialog for GET is what starts the
     * metadata fetch, so showing GET both displays the spinner and begins the lookup.
     */
    private static final int DIALOG_SHOW_TRACK_INFO      = 2;
    private static final int DIALOG_GET_TRACK_INFO       = 3;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate. Each track-info field and
     * the refresh and expansion flags go through the Bundle, so a rotation during a lookup, or
     * while the info dialog is open, restores the same dialog contents and menu state.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7HTML_KEY = "LastBad7Html";
    private static final String START_PROGRESS_KEY ="StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * These two keys go into the named preferences file from getPrefs, so the shuffle and repeat
     * choices outlive the activity and are read again by getPlaybackMode.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Keys in the per-activity preferences from getPreferences, written together by
     * saveScrollPosition; restoreScrollPosition reads back the list index to scroll to that row.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    static private boolean firstLaunch = true;
    /**
     * Static and shared by every instance of this screen; isParentReachable passes it this
     * activity and the "material" tag.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils, and both share paths use it to
     * name the app when no track text can be built.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * The list this screen shows. It can be replaced by the service's own instance when both hold
     * the same list, or by the manager's list after a LOADED or EXPANDED broadcast, so code reads
     * the field at each use instead of keeping a local copy.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback. bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time before the callback arrives, and onStop
     * unbinds when either flag is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Taken from cacheConnection's binder. Most cache actions check it and, when it is null, start
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart, then
     * unregistered and nulled in onStop; the null check in onStart keeps a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver       audioServiceReceiver;
    private SetRingtoneReceiver       setRingtoneReceiver;
    private PlaylistManagerReceiver    playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A background cache reconciliation pass; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated anew each time the SHOW dialog is created. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Values the SHOW dialog displays. They are always assigned on the main thread just before
     * showDialog(DIALOG_SHOW_TRACK_INFO), and they are saved in the Bundle so onPrepareDialog can
     * rebuild the same dialog after a configuration change.
     */
    int           trackInfoScrollY;
    String         trackInfoTitle;
    String         trackInfoAlbum;
    String         trackInfoArtist;
    String         trackInfoYear;
    String         trackInfoShoutcast;
    String         trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a lookup is pending;
     * onSaveInstanceState stores it, and onCreate treats a restored item as a lookup still in
     * progress.
     */
    AudioItem      pendingTrackItem;
    /**
     * The running metadata lookup. Cancelling the spinner or destroying the activity cancels it
     * with interruption allowed.
     */
    TrackInfoTask  trackInfoTask;
    /**
     * URI of the last live stream whose info lookup returned an HTML body; isNewHtml reports that
     * URI as not new, so it is not queried again. Declared volatile, so a write from any thread is
     * visible to readers on others.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is used at most
     * once, by whichever of onServiceConnected or updateList first finds both the playlist and the
     * service present, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources must be expanded by the playlist manager. It gates reloading
     * in onRestart, saving in onStop, and keeping the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. It plays track 0 once
     * when no specific autoplay track was given.
     */
    private boolean autoPlayOnStart;
    private boolean activityRetained;
    private int displayRotation = -1;
    /**
     * Pending set-as-sound request, kept across the permission dialogs and the settings screen.
     * pendingPermissionRequest holds the sound kind (1 ringtone, 2 notification, 3 alarm), which
     * is also used as the permission request code, and pendingPermissionType holds the track
     * position. Both return to -1 when the request finishes, is refused or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType    = -1;
    /**
     * Found in onCreate. Many click, menu and broadcast paths call getAdapter on it without a null
     * check, so it must be assigned before any of those can run.
     */
    protected RecyclerView        recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while the options menu contains the refresh item. showRefreshAction and
     * hideRefreshAction swap its action view between a progress spinner and nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * progressWhenReady remembers a spinner request made before the menu existed, so the spinner
     * appears once the menu is built.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * True while the SHOW dialog is open; its OK button and cancel handler clear it, and
     * onSaveInstanceState only reads the scroll offset when it is true.
     */
    boolean showingTrackInfo;
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so repeated shuffle or repeat taps update one toast's
     * text rather than creating a new toast each time.
     */
    private Toast toast = null;
    /**
     * Tint for the controls, title and time; applyToolbarColor replaces it and derives
     * secondaryColor from it and the toolbar theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Looked up lazily with findViewById. onStop nulls trackTitleView and seekBar, and playTrack
     * nulls trackTitleView, so the next use finds the current views again and updatePlaybackUi
     * fetches a fresh title.
     */
    private TextView     trackTitleView;
    private ImageButton  playButton;
    private ImageButton  pauseButton;
    private ImageButton  stopButton;
    private TextView     currentTimeView;
    private SeekBar      seekBar;
    private ActiveLoader trackInfoHolder;
    /**
     * Last text passed to setTrackTitle, even when no title view exists. It is saved in the Bundle
     * and compared with the no-track string to decide whether stopping should blank the title.
     */
    private String statusText;
    /**
     * Decide which context-menu items appear. With these initial values only sharing is offered;
     * each sound action checks its flag again when selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * The visibility the next blink tick applies to the time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, on the main thread, so lookup callbacks post their
     * field writes and dialog calls through it.
     */
    private final Handler mainHandler = new Handler();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder exposes the service through serviceRef; the steps below check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons now that the service can be queried;
            // updatePlaybackUi itself returns early if audioService is null.
            updatePlaybackUi();
            if (audioService != null) {
                // A paused player on this playlist blinks the time.
                if ((Radio249254.this.isPlayingThisPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                    if  (blinkController != null)
                        blinkController.start();
                }
            }
            // Reconciles the two lists. An empty service adopts this screen's list. If the service
            // already holds the same list, the screen switches to the service's instance so both
            // share one object, with its current index and state, and the adapter is pointed at
            // it. A different non-empty list in the service is left playing.
            if ((playlist != null) &&
                    (audioService != null)) {
                final Playlist svcList = audioService.getPlaylist();
                if ((svcList == null) || (svcList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                }
                else if (playlist.isSameAs(svcList)) {
                    playlist = svcList;
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcList);
                }
                // Autoplay here does not check the player's state, unlike updateList; an explicit
                // track wins over autoPlayOnStart. Both flags are cleared so the same request
                // never plays twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Once bound, the cache service is given the shared cache file name through
            // setCurrentFile and this screen's own cache file through queueMerge.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio249254_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            trackInfoHolder = null;
        }
    };
    // Toggles the elapsed-time view on each tick so it blinks.
    private BlinkTimer blinkController =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    // Until setCurrentTimeText has found the time view, ticks do nothing and
                    // blinkVisible is not flipped.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ?
                                TextView.VISIBLE
                                : TextView.INVISIBLE    );
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Runs once a second while the service is playing. Each run shows the position and reposts
     * itself only if isPlaying is still true, so a pause or stop ends the loop without removing
     * callbacks. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            // With a seek bar, the bar also gets the position, including -1 from a player with no
            // position.
            if (seekBar != null) {
                final int pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else {
                // Without a seek bar only the text is updated. setCurrentTimeText just above looks
                // up currentTimeView if needed, and the repost then uses that view.
                final int pos = audioService.getPosition();

                if (pos != -1)
                    setCurrentTimeText(TimeFormatter.format(pos));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249254_activity_title);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * A primary of -1 means the swatch gave no colour, so the controls bar keeps its background.
     * The secondary value is passed on, and applyToolbarColor derives its tints from the theme
     * when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout llayout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (llayout != null)
                llayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(secondary);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Loads the ad into contentAdLayout after the base class's delayed load; onCreate also calls
     * AdHelper.loadAd directly.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return helper.check(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
        }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Overridden with an empty body, so nothing runs when the user leaves the screen, and the base
     * implementation is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
    /**
     * For expandable lists, returning to the screen refreshes the ad and asks the manager for the
     * status. EXPANDED starts another expansion, and SAVED reloads the file with a maximum age of
     * 86400000 ms, one day. Any other status leaves the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio249254_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }
    /**
     * Builds the "listening to" line. Example: title "Song", artist "Ann" and year "1999" give
     * "Song (Ann, 1999)", and a URL item then gets a space and its URI appended. Without a title
     * only the URI is used; with neither, an empty string is returned.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isWebUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                trackInfo = title;
            }
            else {
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    trackInfo = item.uri;
            }
        }
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
        }
    /**
     * Second step of setting a sound, reached once write-settings access is available. It records
     * the request and then needs WRITE_EXTERNAL_STORAGE. If that is missing it either shows a
     * rationale dialog, whose OK requests it, or requests it directly, using ringtoneType as the
     * request code so onRequestPermissionsResult can finish the job; it then returns without
     * setting anything.
     */
    private void requestSetAsSound(int ringtoneType, int position) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionRequest
                                        // at click time, which holds the same value as
                                        // ringtoneType unless another request replaced it
                                        // meanwhile.
                                        ActivityCompat.requestPermissions(Radio249254.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other button abandon the
                                        // pending request.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            // The sound is set later by onRequestPermissionsResult, so the pending fields are left
            // in place on this path.
            return;
        }
        // Maps the kind to a RingtoneManager type and clears the pending state. Example:
        // ringtoneType 2 with position 4 sets track 4 as the notification sound; an unknown kind
        // sets nothing but still clears.
        switch (ringtoneType) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
        }
    /**
     * Used when Settings.System.canWrite reports false. It stores the request and, after the user
     * confirms, opens the system write-settings screen for this package with request code 50.
     * onActivityResult checks the permission again on return and continues through
     * requestSetAsSound.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // startActivityForResult is needed so onActivityResult sees code
                                // 50 and can resume the stored request.
                                Intent settingsSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsSettings.setData(Uri.parse("package:com.FenriDex"));
                                startActivityForResult(settingsSettings, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
        }
    /**
     * Codes 1, 2 and 3 come from requestSetAsSound and select ringtone, notification or alarm
     * using the stored track position. An empty or denied result sets nothing. Other codes go to
     * the base class, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
        }
    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, the storage-permission step runs; if not, the request is dropped. The
     * base class is still called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                    requestSetAsSound(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
        }
    /**
     * One listener serves both buttons, so callers switch on the which argument. Dismissal by back
     * or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
        }
    /**
     * Dispatches by view id. Transport actions are started as service intents built from the
     * service's own action strings and class. Previous and next only move this list's cursor and
     * refresh the rows when the service is not holding this list; a missing list shows an error
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play always hands the service this screen's list and its current index (0
                // without a list) before starting, so pressing play switches the service to this
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    playIntent.putExtra(
                            "com.FenriDex.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex()
                                    : 0);
                    playIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this list it moves the track itself; otherwise only the
                // local selection changes and the rows redraw to show it.
                if (isPlayingThisPlaylist()) {
                    final Intent prevIntent =
                            new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The current order comes from getPlaybackMode, so a saved preference decides
                // which way the toggle goes. Example: with SHUFFLE saved, a tap selects SEQUENTIAL
                // and shows the shuffle-off toast.
                if (getPlaybackMode() ==
                        Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaybackMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                // playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * A named preferences file, separate from the per-activity file that getPreferences returns
     * for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return
                getSharedPreferences(
                        "com.FenriDex.AudioActivity",
                        Context.MODE_PRIVATE);
        }
    /**
     * Resolves the order from the saved preference first, then the screen's list, then the
     * service, then SEQUENTIAL. Example: a saved "SHUFFLE" returns SHUFFLE even if the list is
     * sequential. A saved name that is no constant of the enum makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.PlaybackOrder getPlaybackMode() {
        Playlist.PlaybackOrder  order = null;
        String savedOrder = getPrefs().getString(PLAYLIST_MODE_KEY, null);
        if (savedOrder != null)
            order = Playlist.PlaybackOrder.valueOf(savedOrder);

        if (order == null) {
            if (playlist != null)
                order = playlist.playbackOrder;
            else if (audioService != null)
                order = audioService.getPlaybackOrder();
            else
                order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
        }
    /**
     * Applies the order to the screen's list and separately to the service's list, which may be
     * another object, then saves it. The menu paths pass a null message so no toast is shown.
     */
    private void setPlaybackMode(Playlist.PlaybackOrder order, String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist svcList =
                audioService != null ?
                        audioService.getPlaylist()
                        : null;
        if (svcList != null)
            svcList.playbackOrder = order;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, order.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
        }
    /**
     * The service learns the mode through its setRepeatMode method rather than by editing its list
     * directly; the local list and the preference are updated as well.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
        }
    /**
     * Lower-cases the type and appends "_event", giving "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Each item encodes its action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the track position in the item id, which onContextItemSelected decodes. An
     * invalid position adds nothing, and an item without data gets the generic header and no info
     * entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    String description =
                            item.title;
                    menu.setHeaderTitle(description);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                    }
                // The ringtone entry also needs a device with phone capability; hasPhoneService
                // returns true when no TelephonyManager is available.
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
        }
    /**
     * The item id is the track position and the group id the action; an item id of -1 goes
     * straight to the base class. Groups 11 to 19 cover downloading, playing, pausing, stopping,
     * resetting and deleting a track. Unknown groups go to the base class, and every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Info only remembers the item and shows the spinner; onPrepareDialog for GET starts
            // the actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(Radio249254.DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Download then play, only for cacheable items that are not live streams. A play
            // intent for this track and list, with a pending intent that reloads the saved
            // playlist file, is wrapped in a PendingIntent and given to the cache download as its
            // autoplay intent, directly when the cache service is bound and otherwise through a
            // DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(menuItemId);
                    if ((audioItem != null) && audioItem.isCacheable() &&
                            !audioItem.trackType.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent separate, since the platform
                        // treats PendingIntents with equal intents (extras not compared) and equal
                        // request codes as the same one.
                        final int requestCode = IdGenerator.next();
                        final Playlist trackList = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent =
                                new Intent("com.FenriDex.audio.action.PLAY", null, this,
                                        AudioService.class);
                        playIntent.putExtra("com.FenriDex.extra.TRACK_INDEX", menuItemId);
                        playIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
                        if (trackList != null)
                            playIntent.putExtra("com.FenriDex.extra.PLAYLIST_ID", trackList.id);
                        playIntent.putExtra(
                                "com.FenriDex.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio249254_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.FenriDex.extra.TITLE", title);
                        // The load intent carries the same playlist file name that savePlaylist
                        // and loadPlaylist use, so the list can be rebuilt from disk.
                        final Intent loadIntent =
                                Radio249254_PlaylistManager.createLoadIntent(this, "Radio249254_playlist.json");
                        playIntent.putExtra(
                                "com.FenriDex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        final PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service takes the request through a direct call;
                            // otherwise the same data goes in DOWNLOAD intent extras with AUTOPLAY
                            // set to true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                final Intent autoPlayCacheRequest =
                                        new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                autoPlayCacheRequest.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
                                autoPlayCacheRequest.putExtra("com.FenriDex.extra.AUTOPLAY", true);
                                autoPlayCacheRequest.putExtra("com.FenriDex.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(autoPlayCacheRequest);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            // Download only, with AUTOPLAY false, using the same cacheable and non-live filter as
            // group 11.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem =
                            playlist.getItem(menuItemId);
                    if ((audioItem != null) && audioItem.isCacheable() &&
                            !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent cacheRequest =
                                    new Intent(
                                            "com.FenriDex.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheRequest.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
                            cacheRequest.putExtra("com.FenriDex.extra.AUTOPLAY", false);
                            startService(cacheRequest);
                        }
                        else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if ((playlist != null) &&
                        (audioCacheService != null)) {
                    AudioItem audio = playlist.getItem(menuItemId);
                    if (audio != null)
                        audioCacheService.cancelDownload(audio.uri);
                }
                break;
            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrack(menuItemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the list the
            // service holds; any other row does nothing.
            case 16:
                if ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(menuItemId))) {
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                    final Intent pauseIntent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(menuItemId))) {
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                    final Intent stopIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Resets progress. For the service's current track, playback is reset and the cached
            // progress is set to 0; for any other track only the cached progress is zeroed, which
            // needs a bound cache service. Rows redraw only when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    if ((playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(menuItemId))) {
                        audioService.playerType = 3;
                        audioService.setStartPaused(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(menuItemId), 0);
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(menuItemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem =
                            playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            final Intent deleteFileRequest =
                                    new Intent(
                                            "com.FenriDex.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteFileRequest.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
                            startService(deleteFileRequest);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Each sound action checks its allow flag again and routes through the write-settings
            // step when needed. Example: on Android M or later without write access, a ringtone
            // choice calls requestWriteSettingsPermission(1, position) and resumes in
            // onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestSetAsSound(1, menuItemId);
                    }
                    else {
                        requestWriteSettingsPermission(1,
                                menuItemId);
                        }
                    }
                break;
            case 2:
                if (notificationAllowed) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestSetAsSound(2, menuItemId);
                    }
                    else {
                        requestWriteSettingsPermission(2,
                                menuItemId);
                        }
                    }
                break;
            case 3:
                if (alarmAllowed) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestSetAsSound(3, menuItemId);
                    }
                    else {
                        requestWriteSettingsPermission(3,
                                menuItemId);
                        }
                    }
                break;
            // Shares describeTrack's text for the chosen item as plain text. A missing item or
            // list shows a toast and leaves shareIntent null, so no chooser opens.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            String subject = describeTrack(audioItem);
                            // Falls back to the station name chosen by appNameResId when the
                            // description is empty.
                            if (subject.length() == 0) {
                                subject =
                                        getString(
                                                R.string.listening_to,
                                                AppUtils.getDisplayName(
                                                        this,
                                                        appNameResId));
                            }
                            shareIntent =
                                    new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    subject);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Builds dialogs for the showDialog mechanism; removeDialog discards a built dialog so the
     * next showDialog creates it again. SHOW inflates a fresh trackInfoView each time it is
     * created, and its OK and cancel handlers both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dlg = null;
        switch(dialogId) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(Radio249254.this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            final DialogInterface dialog,
                                            final int which) {
                                        showingTrackInfo = false;
                                        }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(final DialogInterface dialog) {
                                        showingTrackInfo = false;
                                        }
                                }
                        )
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pdlg = new ProgressDialog(Radio249254.this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup, forgets the item and discards the
                // dialog, so the next info request builds a new spinner and starts a new lookup.
                pdlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        }
                );
                dlg = pdlg;
                break;
            default:
                dlg = super.onCreateDialog(dialogId);
                break;
        }
        return dlg;
        }
    /**
     * Runs before every show. For SHOW it fills each section from the track-info fields. For GET
     * it starts the lookup, so the fetch is tied to the spinner being shown, including when the
     * dialog is shown again after a configuration change.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dlg) {
        super.onPrepareDialog(dialogId, dlg);
        switch(dialogId) {
            case DIALOG_SHOW_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the "no title" string instead of a blank line.
                    if (titleText != null)
                        titleText.setText(
                                (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                        trackInfoTitle
                                        :
                                        getString(R.string.track_has_no_title));
                    // Every section follows one pattern: heading, divider and text are shown
                    // together when the value is non-empty, and all three are GONE otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier could be limited by the old content height.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Three routes. Live streams query stream metadata unless this URI last returned HTML,
            // assets are read through an asset file descriptor, and other items go through HTTP.
            // Each route ends on the main thread by removing the spinner, filling the fields and
            // showing SHOW.
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        // Example: if the previous lookup of this URI returned HTML, lastBadHtml
                        // equals it, and the dialog opens at once with empty metadata instead of
                        // querying again.
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new LiveStreamInfoTask.LiveStreamInfoTaskCallback() {
                                @Override
                                public void onInfoSuccess(String url, StreamMetadata metadata) {
                                }
                                @Override
                                public void onInfoError(String url) {
                                }
                                @Override
                                public void onInfoComplete(String url, StreamMetadata metadata, String html) {
                                    // A non-null HTML body marks this URI in lastBadHtml, so the
                                    // next request for it skips the network.
                                    if (html != null)
                                        lastBadHtml = trackItem.uri;
                                    showTrackInfo(trackItem, metadata);
                                }
                            });
                            trackInfoTask = liveTask;
                            liveTask.execute(new String[]{trackItem.uri});
                        }
                        else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = trackItem;
                        AssetInfoTask.AssetInfoTaskCallback jobFinished =
                                new AssetInfoTask.AssetInfoTaskCallback() {
                            // An error is handled as success with no metadata, so the dialog still
                            // opens with the item's own title and description.
                            @Override
                            public void onInfoError(String url) {
                                onInfoSuccess(url, null);
                            }
                            @Override
                            public void onInfoSuccess(String url, final AudioMetadata params) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // The field writes and dialog calls are posted through mainHandler
                                // so they run on the main thread whichever thread calls back.
                                if (mainHandler != null) {
                                    mainHandler.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                                    if (params != null) {
                                                        // Null metadata fields become empty strings, which
                                                        // makes onPrepareDialog hide those sections.
                                                        trackInfoTitle = params.title;
                                                        if (trackInfoTitle == null)
                                                            trackInfoTitle = "";
                                                        trackInfoAlbum = params.album;
                                                        if (trackInfoAlbum == null)
                                                            trackInfoAlbum = "";
                                                        trackInfoArtist = params.artist;
                                                        if (trackInfoArtist == null)
                                                            trackInfoArtist = "";
                                                        trackInfoYear = params.year;
                                                        if (trackInfoYear == null)
                                                            trackInfoYear = "";
                                                    }
                                                    else {
                                                        trackInfoTitle = trackItem.title;
                                                        trackInfoAlbum = "";
                                                        trackInfoArtist = "";
                                                        trackInfoYear = "";
                                                    }
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = trackItem.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                                }
                                            }
                                    );
                                }
                            }
                        };
                        // The task is recorded before execution, so cancelling the spinner can
                        // reach it.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(jobFinished);
                            trackInfoTask = assetTask;
                            try {
                                String assetFileName = trackItem.uri;
                                // Assets in a playlist folder are opened as folder, slash, uri.
                                // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a
                                // null or empty folder uses the uri alone.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder)))
                                    assetFileName = folder + "/" + assetFileName;
                                AssetFileDescriptor afd =
                                        getAssets().openFd(assetFileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch(IOException e) {
                                // When openFd throws, the lookup state is cleared and the info
                                // dialog still opens with the item's title and description and
                                // empty metadata.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            trackInfoTitle = trackItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            HttpTrackInfoTask httpTask = new HttpTrackInfoTask(jobFinished);
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item, the spinner is removed in a posted runnable instead of
                    // starting a lookup.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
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
    /**
     * Items whose case leaves handled false still run their action and are then passed to the base
     * class too; the shuffle items and repeat items without a playlist take that path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            // Saves the scroll position, then starts a full expansion. The spinner stays until a
            // PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Prefers the live title when the service is active, skipping the no-track text, and
            // appends the current item's URI for web URLs. Otherwise it describes this list's
            // current track. If both give nothing, the app name is used. Example: title "News" and
            // a web URL item give the listening_to text for "News", a space, then the URL.
            case R.id.share:
                Intent shareIntent = null;
                String shareText = "";
                if ((audioService != null) &&
                        (audioService.isActive())) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText =
                                getString(
                                        R.string.listening_to,
                                        title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isWebUrl()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + audioItem.uri;
                    }
                }
                else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0)
                    shareText =
                            getString(
                                    R.string.listening_to,
                                    AppUtils
                                            .getDisplayName(
                                                    this,
                                                    appNameResId));
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Both shuffle items set the order silently and leave handled false.
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat items need a playlist; without one nothing is changed and the item goes
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    }
                break;
            default:
                break;
            }
        if (!handled)
            handled = super.onOptionsItemSelected(menuItem);
        return handled;
        }
    /**
     * Inflates the radio menu, then removes the share or refresh item when disabled.
     * refreshMenuItem is captured here, so a spinner requested before the menu existed, recorded
     * in progressWhenReady, is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Without the refresh action the held item is dropped, so spinner calls made later only
        // set progressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
        }
    /**
     * Order matters: the controls are inflated from their stub before the buttons are looked up,
     * the list view and layout manager are set before any playlist arrives, and saved state is
     * restored before the playlist is chosen, because the track-info flags decide the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249254_activity_title);
        ViewStub controls =
                (ViewStub)findViewById(
                        R.id.music_controls);
        // The stub is filled with the radio controls layout. An inflated id of -1 is View.NO_ID,
        // so the inflated root keeps the id from its own layout.
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(-1);
            View v = controls.inflate();
            if (v == null)
                controls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(Radio249254.this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Radio249254.this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(Radio249254.this);
        recyclerView =
                (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);
        boolean gettingTrackInfo = false;
        boolean fromNotification = false;
        // gettingTrackInfo becomes true when the info dialog was showing or a lookup item was
        // saved; either case makes the expandable load below use a maximum age of 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem       != null)
                gettingTrackInfo       = true;
            trackInfoTitle       = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum      = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist      = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear        = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast     = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
            }
        // "AutoPlayTrack" picks a track to start, and "fromNotification" marks a launch from the
        // playback notification.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification =
                    intent.getBooleanExtra(
                            "fromNotification",
                            false);
        }
        // Example: a fresh launch from the launcher autoplays track 0, while a recreation after
        // rotation, or a launch from the notification, does not.
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);
        // While the manager is already loading or expanding, no new request is made, and the list
        // arrives through the manager receiver. A fresh start still works out whether the list is
        // expandable, and an expansion in progress shows the spinner.
        boolean isLoading = Radio249254_PlaylistManager.isLoadingOrExpanding(this);
        Playlist.PlaylistBuilder builder;
        if (!isLoading) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio249254_track_types, R.array.Radio249254_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, one day, normally, and 0 when track info was
                // showing or being fetched before the restart.
                loadPlaylist(
                        (!showingTrackInfo && !gettingTrackInfo) ?
                                86400000L
                                : 0L);
                }
            else {
                // Non-expandable lists are built directly from the four string arrays and shown at
                // once, with repeat OFF, the saved order, and this class's name as the list id.
                builder =
                        new Playlist.PlaylistBuilder(Radio249254.this);
                builder.name = "Radio249254/radio_playlist_6";
                builder = builder.withResources(this,
                        R.array.Radio249254_track_files,
                        R.array.Radio249254_track_titles,
                        R.array.Radio249254_track_descriptions,
                        R.array.Radio249254_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playbackOrder = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateList();
                }
            }
        else {
            // On a recreation these flags come from the Bundle instead, so they are computed only
            // for a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this, R.array.Radio249254_track_types, R.array.Radio249254_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio249254_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
                }
            }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display dpy =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (dpy != null) {
            displayRotation =  dpy.getRotation();
            }
        // -1 makes applyToolbarColor derive its tints from the toolbar theme until a swatch colour
        // arrives.
        applyToolbarColor(-1);
        }
    @Override
    public void onResume() {
        super.onResume();
        }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
        }
    /**
     * The scroll row and current track are saved on every pause, so the list reopens at the same
     * row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        activityRetained = false;
        }
    /**
     * The scroll offset is read from the dialog only while it is showing; otherwise no offset is
     * written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        outState.putString(LAST_BAD_7HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
        }
    /**
     * Reads the player type preference, then binds with BIND_AUTO_CREATE so the service is created
     * if needed, using a START intent that carries the player type. The three receivers are
     * registered before the UI is refreshed from the service.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent playIntent =
                    new Intent("com.FenriDex.audio.action.START", null, this,
                            AudioService.class);
            playIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter =
                    new IntentFilter("com.FenriDex.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.FenriDex.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.FenriDex.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.FenriDex.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        audioIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter =
                    new IntentFilter("com.FenriDex.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.FenriDex.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter =
                    new IntentFilter("com.FenriDex.Radio249254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter
                    .addAction("com.FenriDex.Radio249254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.FenriDex.Radio249254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.FenriDex.Radio249254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter
                    .addAction("com.FenriDex.Radio249254.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        playlistIntentFilter);
            }
        }
        updatePlaybackUi();
        }
    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters all three receivers, and drops the cached title and seek
     * views. Hiding the refresh action also clears progressWhenReady.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio249254_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
            }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
            }
        // Unbinding is also done when only bindRequested is set, and both flags are reset so the
        // next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    /**
     * Cancels any lookup and drops the pending item and the service reference before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
        }
    /**
     * Hands the manager a list built without track resources but carrying this screen's name, id,
     * order and repeat setting, plus the four array resource ids and the save file name. With
     * SAVE_AFTER_EXPANDING set, the manager is asked to save after expanding. The result comes
     * back through the PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        final Intent expandIntent =
                new Intent(
                        "com.FenriDex.Radio249254.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Radio249254_PlaylistManager
                                .class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio249254/radio_playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio249254_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249254_track_files);
        expandIntent.putExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249254_track_titles);
        expandIntent.putExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249254_track_descriptions);
        expandIntent.putExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249254_track_types);
        expandIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249254_playlist.json");
        expandIntent.putExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
        }
    /**
     * If the menu is not built yet, only progressWhenReady is set, and onCreateOptionsMenu shows
     * the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
        }
    /**
     * Always clears progressWhenReady, so a spinner requested before the menu existed is not shown
     * afterwards.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        progressWhenReady = false;
        }
    /**
     * The list is passed through the manager's static current-playlist slot rather than the
     * intent, so it is stored before the SAVE service starts.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.FenriDex.Radio249254.PlaylistManager.action.SAVE",
                null,
                this,
                Radio249254_PlaylistManager.class);
        saveIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249254_playlist.json");
        Radio249254_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
        }
    /**
     * True when the service holds the same list, whether or not anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return
                audioService != null &&
                        (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()));
        }
    /**
     * Acts only when the service holds this list. The title is fetched only if trackTitleView is
     * not cached, as after playTrack or onStop. Time shows the position or "0:00", and the
     * once-a-second loop starts when playing.
     */
    private void updatePlaybackUi() {
        if (Radio249254.this.audioService == null)
            return;
        if (isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    String title = audioService.getTrackTitle();
                    setTrackTitle(title);
                }
                final int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ?
                        TimeFormatter.format(position)
                        : "0:00"    );
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            else {
                setCurrentTimeText("0:00");
                }
            updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    /**
     * Looks up the time view on first use; later calls reuse it.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }
    /**
     * Exactly one of play and pause is visible. Example: when the service is playing another list,
     * isActive is true but isPlaying is false, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean isPlaying =
                isActive &&
                        isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(ImageButton.GONE);
            else
                playButton.setVisibility(ImageButton.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(ImageButton.VISIBLE);
            else
                pauseButton.setVisibility(ImageButton.GONE);
        }
    }
    /**
     * A primary of -1 derives the tint as the contrast colour of the toolbar theme; if the theme
     * attribute resolves to 0, the previous primaryColor is kept. The tint is applied to play,
     * pause, stop, title and time.
     */
    private void applyToolbarColor(int primary) {
        if (primary == -1) {
            final int toolbarThemeId =
                    ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primary = ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, toolbarThemeId));
                primaryColor = primary;
            }
        }
        else {
            primaryColor = primary;
        }
        // secondaryColor starts as the primary and, when the toolbar theme resolves, becomes a
        // blend of the theme resource and the primary.
        secondaryColor = primaryColor;
        final int toolbarThemeId =
                ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor =
                    ThemeUtils
                            .blendColors(ThemeUtils.getThemeResource(this, toolbarThemeId), primaryColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff
                    .Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff
                    .Mode.SRC_IN);
            }
        TextView currentTrackTitle = (TextView)findViewById(R.id.track_title);
        if (currentTrackTitle != null) {
            currentTrackTitle.setTextColor(primaryColor);
        }
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff
                    .Mode.SRC_IN);
        }
    }
    /**
     * Example: a null URI is never new, and a URI equal to lastBadHtml is not new.
     */
    private boolean isNewHtml(String htmlUri) {
        return (htmlUri != null) && (!htmlUri.equals(lastBadHtml));
        }
    /**
     * False without a bound cache service or for a null or empty name; otherwise it tests whether
     * the cache service's path for that name exists.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }
    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the result
     * comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        final Intent loadIntent =
                new Intent("com.FenriDex.Radio249254.PlaylistManager.action.LOAD", null, this,
                        Radio249254_PlaylistManager.class);
        loadIntent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249254_playlist.json");
        loadIntent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
        }
    /**
     * Creates the adapter on the first call and afterwards swaps in the current list, then
     * restores the saved scroll row. Autoplay waits until both the list and the service are
     * present.
     */
    private void updateList() {
        if (recyclerView == null)
            return;
        else if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter =
                    new AudioListAdapter(this, this, this, playlist, R.layout
                            .audio_list_row_radio249254);
            recyclerView.setAdapter(adapter);
            }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
            }
        restoreScrollPosition();
        if ((playlist == null) ||
                (audioService == null)) {
            return;
            }
        // Autoplay starts only if the service is stopped, or paused on another playlist. The
        // flags are cleared either way, so it is tried only once.
        if (autoPlayTrack >= 0) {
            // Example: the service paused on another list lets autoplay start, while a service
            // playing any list, or paused on this one, is left alone.
            final boolean isSamePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
            if (!audioService.isActive() ||
                    (audioService.isPaused() && !isSamePlaylist) ) {
                playTrack(Radio249254.this.autoPlayTrack);
                }
            autoPlayTrack = -1;
            autoPlayOnStart = false;
        }
        else if (autoPlayOnStart) {
            final boolean isSamePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
            if (!audioService.isActive() ||
                    (audioService.isPaused() && !isSamePlaylist) ) {
                playTrack(0);
                }
            autoPlayOnStart = false;
            }
        }
    // Brings the service's playlist in line with a newly loaded one, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list is not the screen's list by matches, it must be the same list as
        // the new one or nothing changes. The new list's index then follows the service's current
        // item: the old index is kept if it still points at that item, otherwise the item is
        // searched by identity, then by URI.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.checkLoaded();
                if (!svcList.matches(playlist)) {
                    if (!svcList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index 3 points at item X, but the new list has X at
                    // 5, so index 5 is chosen; if X is not found, the new list's index stays as it
                    // was.
                    int position = svcList.getCurrentIndex();
                    if ((position == -1) ||
                            !AudioItem.areSame(svcList.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1)
                                position = newPlaylist.indexOf(audioItem.uri);
                        }
                        else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The player state is copied even when the lists match, and a service without a
                // list simply receives the new one.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio249254.this, "",
                        Toast.LENGTH_SHORT);
                }
            if (toast != null) {
                toast.setText(message);
                toast.show();
                }
            }
        }
    /**
     * Defaults to row 0 when nothing has been saved.
     */
    private void restoreScrollPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
            }
        }
    /**
     * Saves the first fully visible row; NO_POSITION, when no row is fully visible, is stored as
     * 0. The list's player state and current index are saved with it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition =
                    layoutManager
                            .findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist
                                .playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist
                                .getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Below Android M this returns true without asking; from M on it reports whether this app may
     * write system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Radio249254.this);
        }
        return canWrite;
        }
    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
    /**
     * True only when external storage is in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * position is a track index and type a RingtoneManager constant. Live streams, and ringtones
     * on a device without phone service, are refused with a toast. Otherwise the item, the list's
     * folder and the type are sent to SetRingtoneService, whose results are broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position)
                        : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String typeName =
                                getSoundTypeName(type);
                        Toast.makeText(this, getString(R
                                .string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    else if (!hasPhoneService() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                        }
                    Intent setPodcastIntent =
                            new Intent(this, SetRingtoneService.class);
                    setPodcastIntent.putExtra(
                            "com.FenriDex.SetRingtoneService.AUDIO_ITEM",
                            item);
                    setPodcastIntent.putExtra(
                            "com.FenriDex.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setPodcastIntent.putExtra("com.FenriDex.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setPodcastIntent);
                }
                else {
                    Toast.makeText(this, R
                            .string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeName), Toast.LENGTH_LONG)
                    .show();
        }
    }
    /**
     * Only the ringtone, notification and alarm types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch(type) {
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
                throw new IllegalArgumentException(
                        "Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
        }
    /**
     * The text is stored in statusText even when no title view exists, so it can be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView)findViewById(R.id.track_title);
            }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    /**
     * Fills the dialog for a live stream. Artist, album and year are blanked so those sections
     * hide, and the item's description and a scroll offset of 0 are used.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metaData) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            // The empty check compares by identity with StreamMetadata.empty(),
                            // the instance the no-lookup path passes.
                            if ((metaData == null) || (metaData == StreamMetadata.empty())) {
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                            }
                            else {
                                // The stream name follows the item title after a blank line, and
                                // the shoutcast section lists online status, current and total
                                // listeners, peak, maximum and bitrate, one per line, using the
                                // platform line separator.
                                String eol =
                                        System.getProperty("line.separator");
                                trackInfoTitle = metaData.getName().length() > 0 ?
                                        audioItem.title + eol + eol + metaData.getName()
                                        : audioItem.title;
                                trackInfoShoutcast =
                                        getString(metaData.online != 0 ?
                                                R.string.metadata_status_online :
                                                        R.string.metadata_status_offline) +
                                                eol +
                                                getString(R.string.metadata_current_listeners,
                                                        Integer.valueOf(metaData.currentListeners),
                                                        Integer.valueOf(metaData.totalListeners)) + eol +
                                                getString(R.string.metadata_peak_listeners,
                                                        Integer.valueOf(metaData.peakListeners)) + eol +
                                                getString(R.string.metadata_max_listeners,
                                                        Integer.valueOf(metaData.maxListeners)) + eol +
                                                getString(R.string.metadata_bitrate,
                                                        Integer.valueOf(metaData.bitrate));
                            }
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                            isNewHtml(audioItem.uri);
                        }
                    }
            );
        }
    }
    /**
     * Moves this list's cursor first, then only if the adapter has an item at that index and the
     * service exists: hands the service this list and starts the play action with the index.
     * Clearing trackTitleView makes the next updatePlaybackUi fetch the new title.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ?
                (AudioItem) adapter.getItem(trackIndex)
                : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStartPaused(false);
            final Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.FenriDex.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and the UI refresh then
            // happens in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                        playIntent,
                        serviceConnection,
                        BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
                }
        }
        }
    /**
     * Background pass that reconciles the cache records with the list. A record marked downloaded
     * is unmarked unless on Wi-Fi with its file present, and a DOWNLOADED state is confirmed or
     * reset to NONE by the same test. Queued items start downloading when online, stale playing
     * states become STOPPED, and the current track gets PLAYING, STREAMING or PAUSED. The result
     * says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio249254 activity;
        @Override
        protected final void onCancelled() {
            }
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemSynced = false;
            if ((activity.playlist != null) &&
                    (activity.audioCacheService != null)) {
                // Network state is read once per pass, so every track is judged against the same
                // Wi-Fi and online values.
                boolean onWifi = NetworkUtils.isWifi();
                boolean online = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist =
                            activity.playlist
                                    .isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack =
                            isCurrentPlaylist ?
                                    activity.audioService.getCurrentItem()
                                    : AudioItem.empty();
                    // The loop stops early once cancelled, as onStop does.
                    for (int i = 0, trackCount  = activity.playlist.size();
                         (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean playingThisTrack =
                                    audioItem.sameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem item = activity.audioCacheService.getItem(trackUri);
                                if (item.downloaded) {
                                    // Example: a downloaded record while on mobile data is
                                    // unmarked even if its file exists, because the test requires
                                    // Wi-Fi as well as the file.
                                    if (!(onWifi && activity.isCachedFileOnDisk(item.fileName))) {
                                        activity.audioCacheService
                                                .setItemDownloaded(
                                                        trackUri, false);
                                        itemSynced = true;
                                        }
                                    }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isCachedFileOnDisk(item.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(trackUri, true);
                                        }
                                    else {
                                        activity.audioCacheService.setItemStatus(trackUri,
                                                CacheItem.CacheState.NONE);
                                        }
                                    itemSynced = true;
                                    }
                                CacheItem.CacheState trackStatus = item.state;
                                // Queued items are only started online and only when cacheable and
                                // not live, the same filter the download menu actions use.
                                if (online &&
                                        (trackStatus == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() &&
                                            !audioItem.trackType.isLiveStream())
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                }
                                else if ((trackStatus == CacheItem.CacheState.PLAYING) ||
                                        (trackStatus == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING state on a track that is not the
                                    // service's current one is stale and becomes STOPPED.
                                    if (!isCurrentPlaylist || !playingThisTrack) {
                                        activity.audioCacheService.setItemStatus(
                                                trackUri,
                                                CacheItem.CacheState.STOPPED);
                                        itemSynced = true;
                                        }
                                    }
                                }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (isCurrentPlaylist && playingThisTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(
                                            trackUri,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING
                                    );
                                    itemSynced = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackUri,
                                            CacheItem.CacheState.PAUSED);
                                    itemSynced = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded-state checks run.
                    for (int i = 0, trackCount = activity.playlist.size();
                         (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem item = activity.audioCacheService.getItem(trackUri);
                                if (item.downloaded) {
                                    if (!(onWifi && activity.isCachedFileOnDisk(item.fileName))) {
                                        activity.audioCacheService
                                                .setItemDownloaded(
                                                        trackUri, false);
                                        itemSynced = true;
                                        }
                                    }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isCachedFileOnDisk(item.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(trackUri, true);
                                        }
                                    else {
                                        activity.audioCacheService.setItemStatus(trackUri,
                                                CacheItem.CacheState.NONE);
                                        }
                                    itemSynced = true;
                                    }
                                }
                            }
                        }
                    }
                }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
                }
            return (Object)Boolean.valueOf(itemSynced);
            }
        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsSynced = (Boolean)result;
            if (!isCancelled() && itemsSynced && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            }
        }
    /**
     * Ignores every broadcast unless the service holds this list. STATE_CHANGED updates buttons,
     * time, blink and title by player state and redraws the rows. POSITION_CHANGED shows the
     * SEEK_POSITION extra, 0 if absent. The now-playing text sets the title, and ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.FenriDex.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String stateName = intent.getStringExtra("com.FenriDex.extra.STATE");
                final int playerType = intent.getIntExtra("com.FenriDex.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; valueOf throws for any other
                // value, including null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch(state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null))
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(TextView.VISIBLE);
                        }
                        break;
                    // Paused starts the blink, while Playing, Stopped and Preparing stop it and
                    // force the time view visible so it is not left hidden mid-blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkController != null) && (currentTimeView != null))
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(TextView.VISIBLE);
                        }
                        // Stopping blanks the title unless it already shows the no-track text or
                        // was never set.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null))
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(TextView.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.FenriDex.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    final int pos = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Empty text becomes the no-track string. When the player is stopped and a real
                // title is showing, new text is blanked instead. Example: "Song" arriving after a
                // stop, while the title reads "Old", leaves the title empty.
                String nowPlaying = intent.getStringExtra("com.FenriDex.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.FenriDex.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }
            else if ("com.FenriDex.broadcast.ERROR".equals(intentAction)) {
                String error = intent.getStringExtra("com.FenriDex.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    /**
     * Its onReceive has no body, so it does nothing with any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            }
        }
    /**
     * Both ringtone-service actions are matched, but neither branch does anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.FenriDex.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                }
            else if ("com.FenriDex.SetRingtoneService.ERROR".equals(intentAction)) {
                }
            }
        }
    /**
     * LOADED and EXPANDED both adopt the manager's current list with repeat OFF and the saved
     * order, sync it into the service and refresh the list. LOADED also saves it, refreshes the UI
     * and restarts the blink when paused, while EXPANDED hides the spinner. NOT_LOADED falls back
     * to expanding, and ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            boolean matchingList = false;
            if ("com.FenriDex.Radio249254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // matchingList is computed before the swap, against the old list: true when the
                // service has no list or holds the same list, in which case the new list is handed
                // to the service again below.
                matchingList =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackMode();
                Playlist newPlaylist = Radio249254_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (matchingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (((audioService != null) &&
                            (isPlayingThisPlaylist())) &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (Radio249254.this.blinkController != null)  {
                            Radio249254.this.blinkController.start();
                            }
                        }
                }
            }
            else if ("com.FenriDex.Radio249254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            }
            else if ("com.FenriDex.Radio249254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                matchingList =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackMode();
                Playlist newPlaylist = Radio249254_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (matchingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                }
            else if ("com.FenriDex.Radio249254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                }
            else if ("com.FenriDex.Radio249254.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusName =
                        intent.getStringExtra("com.FenriDex.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
}

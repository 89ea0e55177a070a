package com.FenriDex;

import android.Manifest;
import android.app.AlarmManager;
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
 * One instance serves as the click listener for the playback buttons and as the adapter's row-tap
 * and row-context-menu listener, so a row tap and a toolbar button both end in the same playTrack
 * and startService paths.
 */
public class Radio249259 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * The value -1 means not yet resolved; onCreate resolves it once, and the share actions use it
     * to name the app when no track text can be built.
     */
    int appNameResId = -1;
    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private final static ParentChecker parentChecker = new ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private ActiveLoader cacheStatusObserver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Cancelled and dropped in onStop so no sync result arrives after the screen is hidden.
     */
    private Radio249259.CacheSyncTask cacheSyncTask;
    /**
     * Holds 1, 2 or 3 (ringtone, notification, alarm) while a permission dialog, a permission
     * request or the write-settings screen is outstanding, and -1 otherwise; startRingtoneAction
     * also uses the same type as the permission request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index that goes with pendingRingtoneType; both are reset to -1 together on every
     * finish, refusal or cancel path.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last text shown as the track title, kept even when the title view is not found yet, so it
     * can be saved with the instance state and shown again in onCreate.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Replaced by applyThemeColors whenever a toolbar theme resolves or a swatch text color
     * arrives; otherwise this starting value stays.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none, and it
     * is cleared to -1 as soon as it is used, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from the notification; it asks for track 0
     * once a playlist and the service are both present, and is cleared after that attempt.
     */
    private boolean shouldAutoPlay;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set just before the non-configuration instance is handed over and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bind
     * request that may still be waiting; together they stop onStart and playTrack from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;
    private int displayRotation = -1;
    /**
     * True when the track arrays need the playlist manager to build the list; it selects the load,
     * save, expand and restart paths.
     */
    private boolean playlistExpandable;
    private boolean blinkStateFlag = false;
    /**
     * Created with the activity, so it posts onto the thread that built the screen; the info-task
     * callbacks use it to show and remove dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Null until the options menu exists and while the refresh item is removed; showRefreshMenu
     * falls back to setting startProgressWhenReady in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress should show once the menu item exists;
     * onCreateOptionsMenu applies it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist comes from the manager, which keeps the refresh item in the options
     * menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be open; it survives recreation and makes onCreate
     * load the saved playlist without an age limit.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and applied by a posted
     * scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog; it is saved across recreation, and
     * a non-null value on restore counts as a fetch in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup; cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info lookup handed back html; isNewHtml then skips a new
     * lookup for that uri. Volatile, so reads and writes from different threads see the latest
     * value.
     */
    volatile String lastBadHtml;
    /**
     * Background color from the toolbar swatch, also applied to the playback controls container.
     */
    private int swatchColor;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the now-playing display, then reconciles
        // playlists: a non-empty service playlist equal to ours replaces our instance so both
        // share one current index, while an empty or missing one receives ours. Auto-play runs
        // only when our playlist already exists; if it is still loading, updateList does the
        // auto-play when PLAYLIST_LOADED arrives.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference can hand back null, which the null checks that follow allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // Service paused on this playlist: blink the time so the paused state is visible as
            // soon as the screen binds.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopt the service's own instance so index changes made by either side
                        // are seen by both.
                        playlist = servicePlaylist;
                        // Every hand-off to the service in this activity sets this same player
                        // type value and clears start-paused.
                        audioService.playerType = 3;
                        audioService.setStartPaused(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                }
                // An explicit track from the launch intent wins; the return skips the track-0
                // auto-play, whose flag is cleared here as well.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                    return;
                }
                if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at its working data file and queues a merge of this
            // screen's own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio249259_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache status observer is dropped along with the connection.
            cacheStatusObserver = null;
        }
    };

    // toggles the current time display while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view between visible and invisible; starting from false,
            // the first tick hides it, and stopBlinking forces it visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkStateFlag ? View.VISIBLE : View.INVISIBLE);
                blinkStateFlag = !blinkStateFlag;
            }
        }
    });

    /**
     * Reads the service position once per run and reposts itself every 1000 ms only while the
     * service reports playing, so the loop stops by itself after a pause or stop. The seek bar is
     * updated when it exists; otherwise only the time text changes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar still receives -1, which
                    // ProgressBar clamps into its range, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio249259.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar the same position is shown as text only, and the repost goes
                // through the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio249259.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;

    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability depends on the shared ParentChecker and the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249259_activity_title);
    }

    /**
     * Inflates the playback controls, wires the buttons and list, restores saved state, reads the
     * auto-play extras, then either starts a playlist load through the manager or builds the
     * playlist directly from resources. Receivers and the service binding come later, in onStart,
     * so results from the work started here reach the UI through those.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249259_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View playbackView = stub.inflate();
            if (playbackView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, because they live in the inflated
        // controls layout.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The layout is expected to hold the recycler; there is no null check before it is
        // configured.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameResId as not yet resolved.
        if (appNameResId == -1) appNameResId = AppUtils.getAppNameResId(this);

        // restore instance state
        boolean gettingTrackInfo;
        // Keys read here must match those written in onSaveInstanceState, including the spelling
        // of "LastBad7Html".
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info lookup was running when the old instance went
            // away.
            if (pendingItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Put back the title text the previous instance showed.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        boolean isNotificationAction = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            isNotificationAction = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // A first launch from the launcher gives null state and no notification flag, so true; a
        // rotation (saved state present) or a tap on the notification gives false.
        shouldAutoPlay = (savedInstanceState == null && !isNotificationAction);

        // build a simple playlist
        if (!Radio249259_PlaylistManager.isLoading(this)) {
            // Skipped entirely while the manager is already loading, so a second load is not
            // started; the running one reports through the receiver.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio249259_track_types,
                    R.array.Radio249259_track_files);
            // An expandable playlist arrives later through PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED
            // followed by an expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                // while track info is shown or pending, load the saved playlist whatever its age
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? AlarmManager.INTERVAL_DAY : 0L;
                // INTERVAL_DAY is 86,400,000 ms, so a saved list older than one day is refused in
                // the normal case.
                loadPlaylist(maxAge);
            } else {
                // A plain list is built synchronously from the four track arrays, with order taken
                // from preferences and repeat off.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio249259/radio_playlist_13";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio249259_track_files,
                        R.array.Radio249259_track_titles,
                        R.array.Radio249259_track_descriptions,
                        R.array.Radio249259_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playbackOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id.
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                // The adapter is created now; auto-play waits for the service connection because
                // audioService is still null here.
                updateList();
            }
        } else {
            // On recreation the restored flags stand; only a fresh start recomputes them from the
            // arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio249259_track_types,
                        R.array.Radio249259_track_files);
            }
            // An expansion already running shows the refresh progress, or marks it pending until
            // the menu exists.
            if (Radio249259_PlaylistManager.isExpanding(this)) {
                // show the progress bar
                showRefreshMenu();
            }
        }

        // allow user to control music volume with device keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // Stores the current display rotation.
        Display screen = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (screen != null) {
            displayRotation = screen.getRotation();
        }

        // -1 asks applyThemeColors to derive the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Shows share as an always-visible action when enabled, and keeps the refresh item only for
     * manager-built playlists, turning it into a progress view when an expansion started before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // show the action as an actionItem with an icon
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // show the refresh mode action as a progress animation if we're expanding the playlist
        if (needRefreshAction) {
            // Keeping a reference lets showRefreshMenu and hideRefreshMenu swap its action view
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            // Without the item, showRefreshMenu only records startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the track index and the group id selects the action, matching how
     * onCreateTrackContextMenu adds items. Handled groups return true; an id of -1 or an unknown
     * group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem i;
        boolean isCurrentTrack;
        boolean playlistChanged;
        // Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 and 19 drive the cache, and
        // 14 to 18 control playback.
        switch (item.getGroupId()) {
            case 1:
                // Setting a sound needs the system write-settings permission first; without it the
                // dialog stores the choice and resumes it through onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneAction(1, index);
                    } else {
                        showWriteSettingsDialog(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneAction(2, index);
                    } else {
                        showWriteSettingsDialog(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneAction(3, index);
                    } else {
                        showWriteSettingsDialog(3, index);
                    }
                }
                break;

            // Shares text built from the tapped item, not the one playing, falling back to the app
            // name when the item yields no text.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String shareText = buildNowPlayingText(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getDisplayName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            // Opening dialog 3 starts the lookup in onPrepareDialog, which reads pendingItem.
            case 6:
                if (playlist != null) {
                    i = playlist.getItem(index);
                    if (i != null) {
                        pendingItem = i;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a cacheable, non-live track and asks the cache service to start playing it
            // when done, by passing a ready PLAY intent wrapped in a PendingIntent.
            case 11:
                if (playlist != null) {
                    i = playlist.getItem(index);
                    if (i != null && i.isCacheable() && !i.trackType.isLiveStream()) {
                        Intent autoPlay = null;
                        // Each PendingIntent gets a fresh request code, since extras alone do not
                        // make PendingIntents distinct.
                        int autoPlayIntentId = IdGenerator.next();
                        PendingIntent autoPlayIntent;
                        Playlist autoPlayPlaylist = playlist;
                        String autoPlayFirstTrackTitle = i.title;

                        // Carries the track index, playlist id and manager prefix, so playback can
                        // start even if this screen is gone when the download ends.
                        autoPlay = new Intent("com.FenriDex.audio.action.PLAY", null, this, AudioService.class);
                        autoPlay.putExtra("com.FenriDex.extra.TRACK_INDEX", index);
                        autoPlay.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
                        if (autoPlayPlaylist != null) {
                            autoPlay.putExtra("com.FenriDex.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                        }
                        autoPlay.putExtra("com.FenriDex.extra.PLAYLIST_MANAGER_PREFIX", Radio249259_PlaylistManager.getPackagePrefix());
                        if (autoPlayFirstTrackTitle != null && !autoPlayFirstTrackTitle.isEmpty()) {
                            autoPlay.putExtra("com.FenriDex.extra.TITLE", autoPlayFirstTrackTitle);
                        }

                        // A second PendingIntent lets the receiver reload this screen's saved
                        // playlist file before playing.
                        Intent loadIntent = Radio249259_PlaylistManager.loadIntent(this, "Radio249259_playlist.json");
                        autoPlay.putExtra("com.FenriDex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));

                        autoPlayIntent = PendingIntent.getService(this, autoPlayIntentId, autoPlay, 0);

                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // travels as a DOWNLOAD intent to start the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(i.uri, false, true, autoPlayIntent);
                            } else {
                                autoPlay = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                autoPlay.putExtra("com.FenriDex.extra.FROM_URI", i.uri);
                                autoPlay.putExtra("com.FenriDex.extra.AUTOPLAY", true);
                                autoPlay.putExtra("com.FenriDex.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(autoPlay);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    i = playlist.getItem(index);
                    if (i != null && i.isCacheable() && !i.trackType.isLiveStream()) {
                        Intent command;
                        // Download without auto-play, through the bound service when present,
                        // otherwise by starting the service with an intent.
                        if (audioCacheService == null) {
                            command = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            command.putExtra("com.FenriDex.extra.FROM_URI", i.uri);
                            command.putExtra("com.FenriDex.extra.AUTOPLAY", false);
                            startService(command);
                        } else {
                            audioCacheService.startDownload(i.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    i = playlist.getItem(index);
                    if (i != null) {
                        audioCacheService.cancelDownload(i.uri);
                    }
                }
                break;

            // Both groups simply play the chosen row.
            case 14:
            case 15:
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                Intent startPause = null;
                // Pause is sent only when the service holds this playlist and the chosen row is
                // its current track; otherwise the action is ignored.
                isCurrentTrack = audioService != null && playlist != null;
                if (isCurrentTrack) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        isCurrentTrack = playlist.isCurrentIndex(index);
                    } else {
                        isCurrentTrack = false;
                    }
                }
                if (isCurrentTrack) {
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                    startPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }

                if (startPause != null) startService(startPause);
                break;

            // Same current-track test as pause, sending the stop action instead.
            case 17:
                Intent stop = null;
                isCurrentTrack = audioService != null && playlist != null;
                if (isCurrentTrack) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        isCurrentTrack = playlist.isCurrentIndex(index);
                    } else {
                        isCurrentTrack = false;
                    }
                }
                if (isCurrentTrack) {
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                    stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }

                if (stop != null) startService(stop);
                break;

            // Resets the saved progress of a track to 0; for the track now playing, the service
            // playback is reset as well. Rows are redrawn only when something changed.
            case 18:
                playlistChanged = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setStartPaused(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy, through the bound service when present, otherwise by
            // starting the service with a DELETE intent.
            case 19:
                Intent deleteCommand = null;
                if (playlist != null) {
                    i = playlist.getItem(index);
                    if (i != null) {
                        if (audioCacheService == null) {
                            deleteCommand = new Intent("com.FenriDex.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteCommand.putExtra("com.FenriDex.extra.FROM_URI", i.uri);
                            startService(deleteCommand);
                        } else {
                            audioCacheService.deleteCachedFile(i.uri);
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
     * Binds the audio service once, registers the three local receivers only when they are not
     * registered yet, then refreshes the now-playing display. onStop tears all of this down, so
     * every onStart sees fresh receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first is still pending; it is cleared only
        // in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action intent with the same player type is used for binding, and
            // BIND_AUTO_CREATE creates the service if needed.
            Intent startIntent = new Intent("com.FenriDex.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Listens for state, text, position, track and error broadcasts from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.FenriDex.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.FenriDex.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.FenriDex.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.FenriDex.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.FenriDex.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.FenriDex.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Listens for this screen's playlist manager results: loaded, not loaded, saved, expanded
        // and error.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.FenriDex.Radio249259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.FenriDex.Radio249259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.FenriDex.Radio249259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.FenriDex.Radio249259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.FenriDex.Radio249259.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Uses the service reference left over from an earlier start, if any; the new connection
        // refreshes again when it arrives.
        updateNowPlaying();
    }

    /**
     * Saves a manager-built playlist, cancels the cache sync, unbinds the service and unregisters
     * all three receivers, so nothing updates this hidden screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving.
        if (playlistExpandable && !Radio249259_PlaylistManager.isSaving(this)) savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the bind had not connected yet, since bindService was already called.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver field is set back to null so onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and resetProgress look them up again, and
        // lets updateNowPlaying, which sets the title only while trackTitleView is null, refresh
        // it on the next start.
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh progress view; a running expansion reports again through the receiver
        // after the next start.
        hideRefreshMenu();
    }

    /**
     * Saves the first visible row, plus the playlist state and current track, to the activity's
     * preferences.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save the fist visible item position
        saveListPosition();

        // Reset here, after any hand-over in progress during this pause has been marked.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * On return to a stopped screen, only a manager-built playlist is refreshed: an EXPANDED
     * status re-runs the expansion, a SAVED status reloads the file with the one-day age limit,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) return;

        AdHelper.refresh();

        PlaylistStatus status = Radio249259_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(AlarmManager.INTERVAL_DAY);
        }
    }

    /**
     * Cancels a running info lookup so its callbacks no longer post dialogs, and drops the service
     * reference that onStop left behind.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // No unbind is needed here because onStop has already done it.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Writes every value onCreate reads back, including the pending info item and the live-stream
     * uri that returned html.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a lookup in progress has an item to save; its presence is what marks the fetch as
        // running on restore.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog only while it is shown; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being handed over for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The screen uses the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch background of -1 means none, leaving the controls' background alone; the text color
     * is applied either way, with -1 asking for the theme-derived color.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchBackgroundColor, final int swatchTextColor) {
        if (swatchBackgroundColor != -1) {
            swatchColor = swatchBackgroundColor;

            LinearLayout playbackControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackControlsContainer != null) playbackControlsContainer.setBackgroundColor(swatchColor);
        }

        applyThemeColors(swatchTextColor);
    }

    /**
     * With -1, the text color becomes the contrast color of the toolbar theme, or keeps its
     * previous value when no toolbar theme resolves; any other value is used as is. The same color
     * tints play, pause, stop, the title and the time.
     */
    private void applyThemeColors(int desiredTextColor) {
        if (desiredTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                desiredTextColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, toolbarTheme));
                textColor = desiredTextColor;
            }
        } else {
            textColor = desiredTextColor;
        }

        // get a tinted accent color for dark backgrounds
        accentColor = textColor;
        // The accent color blends the toolbar theme color with the text color, or equals the text
        // color when no toolbar theme resolves.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.blendColors(ThemeUtils.getThemeResource(this, toolbarTheme), textColor);
        }

        // tint playback controls
        ImageView image = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the icon's shape and replaces its pixels with the text color.
        if (image != null) image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(textColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(textColor);
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * After the delayed ad load, the content ad is loaded into its layout again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Called from the info-task callbacks; the fields and the dialog are filled in a runnable
     * posted to the handler, so the dialogs are touched only on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final AudioMetadata tags) {
        // Clearing these first marks the lookup as finished, so the progress dialog's cancel
        // listener no longer cancels anything.
        trackInfoTask = null;
        pendingItem = null;

        final Runnable fillTrackInfo = new Runnable() {
            @Override
            public void run() {
                // Closes the progress dialog before the info dialog opens.
                removeDialog(3);

                Radio249259 activity = Radio249259.this;

                String newline = System.getProperty("line.separator");

                CharSequence shoutcastStatus = "";
                // Metadata that is null or the shared empty value means there is no station data,
                // so only the item title is shown.
                if (metadata == null || metadata == StreamMetadata.empty()) {
                    // not a SHOUTcast stream
                    activity.trackInfoTitle = item.title;
                } else {
                    // have SHOUTcast info
                    activity.trackInfoTitle = metadata.getName().length() > 0 ? item.title + newline + newline + metadata.getName() : item.title;

                    // For example, an online station with 12 of 40 listeners gives five lines:
                    // status online, current and total listeners, peak, max and bitrate, joined by
                    // the system line separator.
                    shoutcastStatus = activity.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            activity.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) + newline +
                            activity.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                            activity.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                            activity.getString(R.string.metadata_bitrate, metadata.bitrate);
                }

                activity.trackInfoShoutcast = shoutcastStatus.toString();
                // Artist, album and year come from a file's tags; without tags they are blanked so
                // values from an earlier track do not show for a live stream.
                activity.trackInfoArtist = (tags != null) ? tags.artist : "";
                activity.trackInfoAlbum = (tags != null) ? tags.album : "";
                activity.trackInfoYear = (tags != null) ? tags.year : "";
                activity.trackInfoDescription = item.description;

                // New info starts at the top instead of an older scroll offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                isNewHtml(item.uri);
            }
        };

        // Posting also moves the work off a background callback thread onto the handler's thread.
        if (handler != null) {
            handler.post(fillTrackInfo);
        }
    }

    /**
     * For example, title "Hymn", artist "Choir", no album and year "1990" give "Hymn (Choir,
     * 1990)", with a shareable uri appended after a space. A non-empty result is wrapped in
     * listening_to; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the parts present are joined: artist and year without an album give "Title
                // (Artist, Year)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // For a web url item the uri is appended after a space, making the shared text
                // clickable.
                if (item.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;

            } else {
                // Without a title, the uri alone becomes the text; an empty or null uri leaves the
                // result empty, which callers replace with the app name.
                String uri = item.uri;
                String label = "";
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
                nowPlayingText = label;
            }
        }

        // The listening_to wrapper is applied only to non-empty text, so callers can test for an
        // empty result.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the indeterminate progress shown while info
     * loads. Both are filled or started in onPrepareDialog, which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progress;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing by OK or cancel clears the flag, so a recreated screen
                                // does not reopen the dialog.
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

            case 3:
                progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup; when no task is set,
                // nothing else is changed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * For dialog 2, each section is filled from the saved fields; for dialog 3, an info lookup
     * starts for pendingItem. Because onPrepareDialog runs each time a managed dialog shows, a
     * recreated progress dialog starts its lookup again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Filling happens only while showingTrackInfo is set and the view exists, so a stale
        // dialog keeps its old text.
        if (id == 2) {
            // track info
            if (showingTrackInfo && trackInfoView != null) {
                // title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or null title shows the track_has_no_title text.
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // artist
                View divider = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, line and text together when its value is empty,
                // so blank rows never appear.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // album
                divider = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // year
                divider = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // shoutcast
                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // description
                divider = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Only the description section restores the scroll offset, since it is the long,
                // scrolling part.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // scroll to message
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after layout, when the content height is
                        // known.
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
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // get track info
            AudioItem item = pendingItem;
            // No item to look up: the progress dialog is removed and a failure toast shown, both
            // posted so they run after the current prepare call.
            if (item == null) {
                if (handler != null) {
                    final Runnable trackInfoFailed = new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio249259.this, R.string.get_track_info_failed, Toast.LENGTH_SHORT).show();
                        }
                    };
                    handler.post(trackInfoFailed);
                }
                return;
            }
            // Live streams use LiveStreamInfoTask; a uri that last returned html skips the network
            // lookup and shows only the cached title and description.
            if (item.trackType.isLiveStream()) {
                // attempt to get SHOUTcast info
                if (!isNewHtml(item.uri)) {
                    // we have to at least show cached station name
                    showTrackInfo(item, StreamMetadata.empty(), null);
                    return;
                }
                // Kept set while the task runs so a rotation can restore and restart the lookup.
                pendingItem = item;

                // Success fills the dialog, error clears the task and shows a toast, and
                // completion with html records the uri so later lookups of it are skipped.
                LiveStreamInfoTask.LiveStreamInfoTaskCallback listener = new LiveStreamInfoTask.LiveStreamInfoTaskCallback() {
                    @Override
                    public void onInfoSuccess(String url, StreamMetadata metadata) {
                        showTrackInfo(item, metadata, null);
                    }

                    @Override
                    public void onInfoError(String url) {
                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            final Runnable trackInfoFailed = new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio249259.this, R.string.get_track_info_failed, Toast.LENGTH_SHORT).show();
                                }
                            };
                            handler.post(trackInfoFailed);
                        }
                    }

                    @Override
                    public void onInfoComplete(String url, StreamMetadata metadata, String html) {
                        // Once recorded, isNewHtml returns false for this uri until another uri
                        // replaces it.
                        if (html != null) lastBadHtml = item.uri;
                    }
                };

                LiveStreamInfoTask liveTask = new LiveStreamInfoTask(listener);
                trackInfoTask = liveTask;
                liveTask.execute(new String[]{item.uri});
                return;
            }

            // Non-live items read their tags: assets through an AssetFileDescriptor, everything
            // else over HTTP, both sharing one callback.
            pendingItem = item;
            final AudioItem infoItem = item;

            // On error the dialog still opens with the item's own title and description, clearing
            // the tag fields so they hide.
            AssetInfoTask.AssetInfoTaskCallback listener = new AssetInfoTask.AssetInfoTaskCallback() {
                @Override
                public void onInfoSuccess(String url, AudioMetadata metadata) {
                    showTrackInfo(infoItem, null, metadata);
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

                                if (infoItem != null) {
                                    // show cached description if we have it
                                    trackInfoArtist = null;
                                    trackInfoAlbum = null;
                                    trackInfoTitle = infoItem.title;
                                    trackInfoYear = null;
                                    trackInfoShoutcast = null;
                                    trackInfoDescription = infoItem.description;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                } else {
                                    Toast.makeText(Radio249259.this, R.string.get_track_info_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            };

            // An asset path is prefixed with the playlist folder when one is set: folder "music"
            // and uri "a.mp3" open "music/a.mp3".
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                trackInfoTask = assetTask;
                try {
                    String assetPath = item.uri;
                    if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                        assetPath = playlist.folder + "/" + assetPath;
                    }
                    // openFd throws an IOException for a missing or compressed asset, which the
                    // catch below handles like a lookup error.
                    AssetFileDescriptor afd = getAssets().openFd(assetPath);
                    assetTask.execute(new AssetFileDescriptor[]{afd});
                } catch (IOException ioex) {
                    // The fallback matches onInfoError: the progress dialog closes and the info
                    // dialog shows the item's stored title and description.
                    ioex.printStackTrace();
                    trackInfoTask = null;
                    pendingItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);

                                if (infoItem != null) {
                                    // show cached description if we have it
                                    trackInfoArtist = null;
                                    trackInfoAlbum = null;
                                    trackInfoTitle = infoItem.title;
                                    trackInfoYear = null;
                                    trackInfoShoutcast = null;
                                    trackInfoDescription = infoItem.description;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                } else {
                                    Toast.makeText(Radio249259.this, R.string.get_track_info_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
                return;
            }

            // Any other uri is treated as an HTTP resource.
            HttpTrackInfoTask httpTask = new HttpTrackInfoTask(listener);
            trackInfoTask = httpTask;
            httpTask.execute(new String[]{item.uri});
        }
    }

    /**
     * Plays the tapped row; a negative index is ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu with the track index as each item id and the action as the group
     * id, the scheme onContextItemSelected decodes. Entries appear only for a valid index and only
     * when their flag allows them.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so devices without a phone type never show
            // it.
            if (ringtoneAllowed && hasVoiceCall()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Records the choice, then either sets the sound at once when storage write is granted, or
     * asks for it with the type as request code, first showing an explanation when Android asks
     * for one. Type 3 is passed on as sound type 4, the value getSoundTypeName names as alarm.
     */
    private void startRingtoneAction(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        // Checked before the work starts, since setting a sound writes a file to external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener saveClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; the request code is still the
                            // pending type, picked up in onRequestPermissionsResult.
                            case -1:
                                ActivityCompat.requestPermissions(Radio249259.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            // -2 is BUTTON_NEGATIVE; refusing clears the pending choice.
                            case -2:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener saveCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String saveMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(saveMessage, saveClickListener, saveCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Uses pendingTrackIndex, which was set from the index argument just above.
            switch (ringtoneType) {
                case 1:
                    setItemAsSound(pendingTrackIndex, 1);
                    break;
                case 2:
                    setItemAsSound(pendingTrackIndex, 2);
                    break;
                case 3:
                    setItemAsSound(pendingTrackIndex, 4);
                    break;
                default:
                    // do nothing
                    break;
            }
            // The choice is finished at once, so nothing stays pending on this path.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to open the system write-settings screen; request code 50 returns the result
     * to onActivityResult, which resumes the stored choice.
     */
    private void showWriteSettingsDialog(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        // need permission to go to directly to Settings
        DialogInterface.OnClickListener writeClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Only the OK button opens the screen; the data uri points the screen at this
                    // app's package.
                    case -1:
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:com.FenriDex"));
                        startActivityForResult(writeSettings, 50);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener writeCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        String writeMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(writeMessage, writeClickListener, writeCancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button value it
     * receives.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 (M) the write-settings permission does not exist as a runtime check, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony service is treated as able to call; only a reported PHONE_TYPE_NONE
     * counts as no voice.
     */
    private boolean hasVoiceCall() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is refused.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks storage, playlist, index, live stream and, for ringtones, telephony in that order,
     * showing a toast and stopping at the first failure. The sound is then set by
     * SetRingtoneService with the item, folder and type as extras.
     */
    private void setItemAsSound(int index, int soundType) {
        // getSoundTypeName throws for types other than 1, 2 and 4, so only those types may reach
        // this method.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        // An invalid index gives a null item and the could-not-get-item toast.
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        } else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream has no file to copy, so it cannot become a sound.
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // A ringtone is refused on a device without voice calls; notification and alarm sounds are
        // still allowed.
        if (!hasVoiceCall() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.FenriDex.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value throws, so
     * 3 must be converted to 4 before a call.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * The request code is the pending sound type from startRingtoneAction, and a granted result
     * sets the sound for the stored index. The pending choice is cleared afterwards whatever the
     * code or outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, so run the operation
                    setItemAsSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, so run the operation
                    setItemAsSound(pendingTrackIndex, 2);
                }
                break;

            // Type 3 becomes sound type 4 here too, matching startRingtoneAction.
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, so run the operation
                    setItemAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Also clears after a refusal or a cancelled request with empty arrays, so a later action
        // starts clean.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen: if writing is now allowed and a choice is
     * pending, the flow restarts, which may still request storage permission; otherwise the choice
     * is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both values must be set; a cleared choice means nothing is resumed.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        startRingtoneAction(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the row current, hands this playlist to the service and sends a PLAY intent with the
     * index. Without an adapter item or a service reference, only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter must exist, since the item is taken from it rather than from the playlist.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStartPaused(false);

            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.FenriDex.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Clearing the cached title view makes updateNowPlaying write the new track title.
            trackTitleView = null;
            // The service is bound with the play intent when not yet bound; the connection
            // callback then refreshes the screen.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Routes the control buttons: play, pause and stop go to the service as intents; previous and
     * next go to the service when it holds this playlist, or else move only the local current
     * index; the shuffle and repeat indicators cycle their modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent startPlayIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // Resumes at the playlist's current index; without a playlist, index 0 is
                        // sent.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        startPlayIntent.putExtra("com.FenriDex.extra.TRACK_INDEX", trackIndex);
                        startPlayIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
                        startService(startPlayIntent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent startPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startPauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays another list, the step changes only this list's
                    // current row, and the rows are redrawn to show it.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Any order other than SEQUENTIAL counts as shuffle, so the toggle always
                    // flips between the two.
                    if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; without a
                    // playlist the cycle starts from OFF.
                    final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    }
                    break;

                default:
            }
        }
    }

    /**
     * Handled items return true; the shuffle items leave handled false and so also reach the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The go-to-current-track item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String nowPlayingText = "";
                // When the service is active, the share text comes from its current title and
                // item, so a track from another screen can be shared.
                if (audioService != null && audioService.isActive()) {
                    String text = audioService.getTrackTitle();
                    // The no_track placeholder is not shared as a title.
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isWebUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to describe, the text names the app through listening_to.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getDisplayName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the list is rebuilt, so updateList can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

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
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns "radio_event": "Radio" lowered to "radio" plus "_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist template with this screen's name, id and modes to the manager,
     * then asks it to fill the template from the four track arrays and save the result to the JSON
     * file. The result comes back as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.FenriDex.Radio249259.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio249259_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio249259/radio_playlist_13";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The manager reads this static current playlist, so it must be set before the service
        // starts.
        Radio249259_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249259_track_files);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249259_track_titles);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249259_track_descriptions);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249259_track_types);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249259_playlist.json");
        // Saving after expanding lets later starts load the file instead of expanding again.
        intent.putExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show the refresh AciontItem as a progress bar
        showRefreshMenu();
    }

    /**
     * Asks the manager to read the JSON file, refusing it when older than the given age; it
     * answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
     * instead.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.FenriDex.Radio249259.PlaylistManager.action.LOAD",
                null,
                this,
                Radio249259_PlaylistManager.class);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249259_playlist.json");
        intent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, or swaps in the current playlist, then restores the saved
     * scroll row. When the service is bound and a playlist exists, it runs the pending auto-play
     * once.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter takes this activity as both its track-click and its context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio249259));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restores the row saved by saveListPosition, or row 0 when none was saved.
        restoreScrollPosition();

        // Without a playlist or a service reference, auto-play waits; the service connection
        // repeats the attempt.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a track plays when the service is stopped, or paused
                // on another playlist. A service busy with this list is left alone, yet the
                // one-shot flags are still cleared.
                if (!audioService.isActive() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track played, so a later refresh never starts it
                // again.
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay) {
                shouldAutoPlay = false;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (!audioService.isActive() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.FenriDex.Radio249259.PlaylistManager.action.SAVE",
                null,
                this,
                Radio249259_PlaylistManager.class);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249259_playlist.json");
        // Set before the service starts, because the manager saves whatever is in this slot.
        Radio249259_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the order to this playlist and the service's playlist, then stores its name under
     * PLAYLIST_MODE so new playlists start with it. The toast is shown only for a non-empty
     * message.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service playlist may be a different object from ours, so it is updated separately.
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                // commit writes synchronously, so the next getPlaylistMode reads the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and on this playlist, stores it under
     * REPEAT_MODE, and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service applies the mode itself rather than having this screen edit its
            // playlist.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored PLAYLIST_MODE wins; with none stored, the order comes from this playlist, then
     * the service, then SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            // valueOf throws for a stored name that is no longer a PlaybackOrder constant.
            playbackOrder = Playlist.PlaybackOrder.valueOf(storedMode);
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    private SharedPreferences getAudioPreferences() {
        // Mode 0 is MODE_PRIVATE; this preference file holds the playback order and the repeat
        // mode.
        return getSharedPreferences("com.FenriDex.AudioActivity", 0);
    }

    /**
     * Reads listIndex from the activity's own preferences, 0 when absent, and scrolls the list
     * there.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current track in the
     * activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, so row 0 is
            // stored.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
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
     * Reuses one Toast, so a new message replaces the text on screen instead of queuing another
     * toast.
     */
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
     * The time view is looked up lazily, so calls made before the layout holds it are ignored.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view is found, so the text can still be saved and
     * shown later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Pause is shown only while playing this playlist; playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been found; otherwise it stops the timer and leaves
        // the time visible, whatever phase the blink was in.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, once found, and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // Means only that the service holds a playlist equal to ours, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Swaps in the progress view when the refresh item exists; otherwise it sets
     * startProgressWhenReady, which onCreateOptionsMenu applies later.
     */
    private void showRefreshMenu() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Removes the progress view and clears the pending flag so a later menu creation does not show
     * it again.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the time, buttons and, when no title view is cached, the title, but only while the
     * service holds this playlist. While it is playing, the once-a-second progress loop starts.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is set only when the cached view is null, which onStop and playTrack
                // arrange so that their next refresh writes it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Posting the updater here starts the loop; progressUpdater reposts itself while
                // playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // hands the playlist to the service, keeping the service's current track when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkLoaded();
                // When the service playlist still matches the screen's old playlist, the new list
                // is handed over as is; otherwise it is handed over only if it is the same list,
                // with the index carried across.
                if (!servicePlaylist.matches(playlist)) {
                    // A service busy with a different playlist is left alone.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service index does not point at the item it is actually playing, the
                    // item is looked up in the new list, first as an item and then by uri; for
                    // example, an item found at row 5 makes 5 the new index.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
                    // A -1 or out-of-range index leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's player state so the rows show the right playing or paused
                // mark.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service then uses the new list; this runs even when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String uri) {
        // The argument is passed to the cache service's getFilePath and the resulting path is
        // checked on disk; null or empty input, or no bound cache service, gives false.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private boolean isNewHtml(String uri) {
        // A null uri counts as not new, so no lookup starts for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.FenriDex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.FenriDex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded list replaces this screen's
     * playlist, is synced to the service and shown; not loaded starts an expansion; an error with
     * ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.FenriDex.Radio249259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced: no service, or a
                // service holding another list, means the service is not updated later.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // A loaded list always starts with repeat off and the stored playback order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio249259_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's static slot holds the list it just loaded; with none there,
                    // nothing changes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    updateList();
                    // Writes the loaded list back to the file straight away.
                    savePlaylist();
                    // updateService can be true only when audioService is not null, because a null
                    // service sets it to false above.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A service left paused on this list makes the time blink, as on a fresh
                    // connection.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.FenriDex.Radio249259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, for example one past its age limit, so the list is rebuilt
                // from the arrays.
                expandPlaylist();
                return;
            }
            if ("com.FenriDex.Radio249259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service check as for a loaded list; the refresh progress is hidden
                // afterwards whether or not a list came back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist expandedPlaylist = Radio249259_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
                return;
            }
            // Only ERROR broadcasts reach the status check; a saved broadcast changes nothing.
            if (!"com.FenriDex.Radio249259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.FenriDex.Radio249259.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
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

    /**
     * Drives the now-playing controls from the service's broadcasts; everything is ignored unless
     * the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stops updates from playback of another screen's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.FenriDex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.FenriDex.extra.STATE");
                intent.getIntExtra("com.FenriDex.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name; valueOf throws for any other
                // value, including null.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes the progress
                    // before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // An empty title, not the placeholder, is left after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play marks match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the seek bar when present, and the time text in every case.
            if ("com.FenriDex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(position));
                return;
            }
            if ("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.FenriDex.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // A stopped service with a real title on screen blanks the incoming text,
                    // keeping a stopped player from showing a track name.
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // An empty or missing text shows the no_track placeholder.
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR broadcasts change the title here; a missing message leaves it unchanged.
            if (!"com.FenriDex.broadcast.TRACK_CHANGED".equals(action)
                    && "com.FenriDex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.FenriDex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache states of the playlist's items in line with the stored files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the playlist and both services
         * through it.
         */
        Radio249259 activity;

        /**
         * Walks the playlist, fixing cache entries whose downloaded mark disagrees with the files
         * on disk, restarting queued downloads when online, and marking the current item as
         * streaming, playing or paused. Returns whether anything changed, so onPostExecute can
         * redraw the rows.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The flag named storageAvailable comes from NetworkUtils.isWifi(), and a
                // downloaded mark survives only when it is true and the cached file exists.
                boolean storageAvailable = NetworkUtils.isWifi();
                boolean downloadAllowed = NetworkUtils.isOnline();
                // With the audio service bound, player state is also reconciled; without it, only
                // the download marks are checked.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() makes sure no row counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The cancel check runs before each item, so onStop's cancel stops the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.sameAs(currentItem);
                            // Items the cache service does not know are skipped.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded mark is dropped when the file is gone or the isWifi
                                // flag is false.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the mark is either confirmed or
                                    // reset to NONE.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the same CacheItem fetched above, so the
                                // setItemDownloaded and setItemStatus calls just made are seen
                                // here only if they change that object.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items resume when NetworkUtils.isOnline() is true, but
                                // only cacheable non-live ones.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on a row that is no longer
                                    // current, or on another list, becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING from the service while
                            // playing, or PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: the current row keeps its status
                                    // and the loop moves on.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same download-mark rules as the bound branch, with no player-state changes.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A confirmed mark with its file present is left alone; otherwise
                                // the mark is cleared.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    // Entries neither marked nor in DOWNLOADED state need no
                                    // change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the sync changed something, the task was not cancelled and
         * the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean that doInBackground returned.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Shows a radio playlist in a RecyclerView with transport controls, drives playback in a bound
 * AudioService through action intents, and loads, expands and saves the playlist through
 * Radio249257_PlaylistManager, whose results return as local broadcasts. The activity's playlist
 * and the service's playlist are reconciled on each connection, load and expand, so both may end
 * up holding the same instance. autoPlayTrack and needsRefresh hold a one-time playback request
 * until both playlist and service exist. onStart binds and registers receivers; onStop saves,
 * unbinds and unregisters them. A per-track context menu adds info dialogs, sharing, cache actions
 * and ringtone setting behind permission checks.
 */
package com.FenriDex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
 * Acts as the click listener for the transport buttons and as the adapter's track-click and
 * context-menu listener, so taps and long presses on list rows arrive at onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Radio249257 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog: onCreateDialog builds each dialog, and onPrepareDialog either
     * fills the track info dialog or starts the lookup behind the progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These codes serve both as permission request codes and as the selector in
     * checkPermissionThenSet and onRequestPermissionsResult. Context menu groups 1 to 3 are mapped
     * to them explicitly in onContextItemSelected.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean showHints = true;
    /**
     * Shared by all instances; isParentReachable returns its check for this activity with the
     * argument "material".
     */
    private static ParentChecker menuHelper = new ParentChecker();
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ActiveLoader playlistLoader;
    /**
     * Set when the framework asks for retained non-configuration state and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    /**
     * Remembers that the refresh spinner was requested while no refresh menu item existed yet;
     * onCreateOptionsMenu starts the spinner then. It is saved and restored across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set only when the playlist is
     * expandable, and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True when the track resources describe a playlist the manager must expand; only then does
     * the activity load, save and refresh through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * One-time request to start track 0, set on a fresh launch that did not come from a
     * notification. It is cleared once the playlist and the service are both available, in
     * onServiceConnected or refreshList.
     */
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheTask;
    /**
     * -1 until onCreate resolves the app name resource; used to name the app in share text when a
     * track gives no text.
     */
    int appNameResId = -1;
    /**
     * Ringtone request code and track index kept while permission dialogs are open, so the flow
     * can finish after the user answers. -1 in both means no request is pending; each end of the
     * flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast created on first use and reused, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * Starting values for the control tint; applyThemeColors overwrites primaryColor from the
     * toolbar swatch or the theme, and derives secondaryColor from primaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; bindPending is set when bindService is
     * called and stays set after the connection arrives. onStart binds only when both are false,
     * and onStop unbinds when either is set and then clears both, so each bind is matched by one
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls,
     * reconciles the two playlists and serves any pending playback request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder; the service instance is read from its
            // serviceRef.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A player paused on this playlist shows the blinking time display again after
            // reconnecting.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (blinker != null)
                    blinker.start();
            }

            // When the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's instance so the current index and state are shared. When the
            // service's playlist is null or empty, ours is handed to it. A non-empty different
            // playlist is left in the service untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist playlistFromService = audioService.getPlaylist();
                if ((playlistFromService != null) && (playlistFromService.size() != 0)) {
                    if (playlist.isSameAs(playlistFromService)) {
                        // enforce common settings
                        playlist = playlistFromService;
                        // Each handoff sets player type 3 and turns start-paused off, as the other
                        // places that hand a playlist to the service do.
                        audioService.playerType = 3;
                        audioService.setStartPaused(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlistFromService);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                }

                // autoPlayTrack wins over needsRefresh, and both are consumed here. For example,
                // launched with AutoPlayTrack 4, track 4 plays and autoPlayTrack returns to -1; a
                // plain fresh launch plays track 0 instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Once connected, the cache service is given its current cache file and asked to merge
            // this activity's own cache file into it.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio249257_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The loader reference is dropped together with the bound flag.
            playlistLoader = null;
        }
    };
    /**
     * The list's playlist. It is replaced by resource-built, loaded or expanded playlists and may
     * become the very instance the service holds.
     */
    private Playlist playlist;
    /**
     * Feature switches: each gates both the matching context menu entry and the handling of that
     * entry when it is selected. shareInToolbar pins the share item to the toolbar or removes it
     * from the menu.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean shareInToolbar = true;
    /**
     * Blinks the time display while paused: each tick flips the view between visible and
     * invisible. Every caller that stops the blinker also sets the view visible, so it is not left
     * hidden.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the service position and reschedules itself every second only while the service is
     * playing, so it stops by itself after a pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }

            // With a seek bar the reschedule goes through the bar; without one it goes through the
            // time view.
            if (seekBar != null) {
                int time = audioService.getPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    setTimeText(TimeFormatter.format(time));
                } else {
                    seekBar.setProgress(time);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            } else {
                int time = audioService.getPosition();
                if (time != -1) {
                    setTimeText(TimeFormatter.format(time));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no request.
     */
    private int autoPlayTrack = -1;
    /**
     * Inflated content of the track info dialog, kept for onPrepareDialog and for reading its
     * scroll position in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Text and scroll position shown by the track info dialog. They are saved in
     * onSaveInstanceState and read back in onCreate, so a dialog open during recreation shows the
     * same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way; saved as GettingTrackInfo so the lookup runs again
     * after recreation. showTrackInfo clears it once a result arrives.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose lookup returned html. A later lookup of the same uri skips
     * the network task and shows empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, saved as StatusText and compared with the no-track text
     * before the title is cleared.
     */
    private String statusText;

    /**
     * Builds the share text for an item. For example, title "Song" with artist "A" and year "1999"
     * gives "Song (A, 1999)". The item's url follows after a space when it is shown. An item
     * without a title uses its url. When there is no text (e.g. a null item), an empty string is
     * returned.
     */
    private String getListeningToText(AudioItem item)
    {
        // Starts empty, so a null item, or one with neither title nor uri, produces an empty
        // result.
        String trackTitle = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                trackTitle = itemTitle;

                boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null) && (itemYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    // Parts are joined with ", " in artist, album, year order, skipping missing
                    // ones. For example album "B" and year "2001" without an artist give "Song (B,
                    // 2001)".
                    if (hasArtist) {
                        trackTitle += itemArtist;
                        if (hasAlbum)
                            trackTitle += ", " + itemAlbum;
                        if (hasYear)
                            trackTitle += ", " + itemYear;
                    } else if (hasAlbum) {
                        trackTitle += itemAlbum;
                        if (hasYear)
                            trackTitle += ", " + itemYear;
                    } else if (hasYear) {
                        trackTitle += itemYear;
                    }
                    trackTitle += ")";
                }
                if (item.isWebUrl()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            } else {
                // Items without a title fall back to their uri alone; artist, album and year are
                // not used then.
                String itemUrl = item.uri;
                if ((itemUrl != null) && (itemUrl.length() > 0))
                    trackTitle = item.uri;
            }
        }

        // Only non-empty text is wrapped in the listening_to format; the empty string lets callers
        // substitute the app name.
        String shareText = (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
        return shareText;
    }

    /**
     * Sets a ringtone, notification or alarm sound from the track at index once
     * WRITE_EXTERNAL_STORAGE is granted. Without the permission it asks for it, after a rationale
     * dialog when the platform says one should be shown, and onRequestPermissionsResult finishes
     * the work from the pending fields stored here.
     */
    private void checkPermissionThenSet(int ringtoneRequestCode, int index)
    {
        // check that external storage write permission is set
        pendingRequestCode = ringtoneRequestCode;
        pendingRequestType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button requests the permission with the stored request code; the
                // negative button or a cancel abandons the request and resets both pending fields.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio249257.this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneRequestCode);
            }
        } else {
            // Permission already held: act at once. A code that matches no case does nothing but
            // still resets the pending fields.
            switch (ringtoneRequestCode) {
                case RINGTONE_REQUEST_CODE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST_CODE:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST_CODE:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than the given
     * age in milliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the
     * latter leading to expandPlaylist. onCreate and onRestart pass 86400000, which is 24 hours.
     */
    private void loadPlaylist(long maxAgeSecsMillis)
    {
        Intent intent = new Intent("com.FenriDex.Radio249257.PlaylistManager.action.LOAD", null, this, Radio249257_PlaylistManager.class);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249257_playlist.json");
        intent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeSecsMillis);
        startService(intent);
    }

    /**
     * Ends a track info lookup. Called from the lookup callbacks, it clears the task and pending
     * item at once and posts the dialog work to the handler, which removes the progress dialog,
     * fills the trackInfo fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final AudioMetadata tags)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newline = System.getProperty("line.separator");
                    String titleText;
                    String shoutcastText;
                    // The shared StreamMetadata.empty() instance is compared by identity and
                    // treated like null: only the item title is shown and the station block stays
                    // empty.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String shoutcastTitle = metadata.getName();
                        // A non-empty station name is placed under the item title after a blank
                        // line.
                        if (shoutcastTitle.length() > 0)
                            titleText = item.title + newline + newline + metadata.getName();
                        else
                            titleText = item.title;

                        // Any non-zero online value counts as online. The status, listener and
                        // bitrate lines are joined with the platform line separator.
                        String onlineStatus = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcastText = onlineStatus + newline +
                                        currentListeners + newline +
                                        peakListeners + newline +
                                        maxListeners + newline +
                                        bitrate;
                    } else {
                        titleText = item.title;
                        shoutcastText = "";
                    }

                    trackInfoTitle = titleText;
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year come from a file's tags; without tags they are
                    // cleared so onPrepareDialog hides those rows.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = item.description;

                    // New info opens scrolled to the top; onPrepareDialog applies this value after
                    // layout.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets shuffle or sequential order on the activity's playlist and on the service's playlist,
     * which may be the same object, then persists it as PLAYLIST_MODE so getPlaylistMode returns
     * it on later launches. A non-empty message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String message)
    {
        if (playlist != null)
            playlist.playbackOrder = playbackOrder;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.playbackOrder = playbackOrder;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The saved PLAYLIST_MODE wins; without one the order falls back to the activity's playlist,
     * then the service, then SEQUENTIAL. PlaybackOrder.valueOf throws on a saved name that is not
     * one of its constants.
     */
    private Playlist.PlaybackOrder getPlaylistMode()
    {
        Playlist.PlaybackOrder ret = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            ret = Playlist.PlaybackOrder.valueOf(savedMode);

        if (ret == null) {
            if (playlist != null)
                ret = playlist.playbackOrder;
            else if (audioService != null)
                ret = audioService.getPlaybackOrder();
            else
                ret = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return ret;
    }

    /**
     * Negative indexes are ignored; any other index goes straight to playTrack.
     */
    @Override
    public void onTrackClick(int index)
    {
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
     * invalid index adds nothing, and the ringtone entry also needs a device with telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (allowNotification)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (allowAlarm)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (allowShare)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio249257_activity_title);
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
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

    /**
     * Delegates to the shared ParentChecker with this activity and "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return menuHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. An empty
     * playlist description with the saved order, repeat off and this class name as id is first
     * published through setCurrentPlaylist; the EXPAND intent then names the file, title,
     * description and type arrays and requests a save afterwards. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.FenriDex.Radio249257.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249257_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio249257/radio_playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
        builder.playbackOrder = playbackOrder;
        builder.repeatMode = Playlist.RepeatMode.OFF;

        // Same id as the resource-built playlist in onCreate.
        builder.id = getClass().getName();
        Radio249257_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249257_track_files);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249257_track_titles);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249257_track_descriptions);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249257_track_types);

        // pass filename
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249257_playlist.json");
        intent.putExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, restores the saved scroll position, and then serves any pending playback
     * request.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249257));
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Both the playlist and the service are needed; without them autoPlayTrack and
        // needsRefresh stay set for onServiceConnected to serve.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(serviceList);

                // if stopped, or paused on a different playlist, begin playing now
                if (!audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Consumed even when the service was busy and nothing started, so playing or
                // paused playback of this playlist is left alone.
                autoPlayTrack = -1;
            } else if (needsRefresh) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(serviceList);

                // if stopped, or paused on a different playlist, begin playing now
                if (!audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else
                return;

            // Reached after either request branch, so a fresh-launch request is dropped even when
            // playback did not start because the service was busy.
            needsRefresh = false;
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.FenriDex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first row, or to row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's player state and current index. Nothing is saved without a layout manager.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when a service is bound and its playlist isSameAs the activity's; most UI updates
     * and all AudioServiceReceiver handling depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Counterpart of setPlaylistMode for repeat mode: it updates the service and the playlist,
     * persists REPEAT_MODE and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    // hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkLoaded();
                // When the service's playlist does not match the activity's, it is only replaced
                // by a loaded playlist that isSameAs it; otherwise the method returns and the
                // service keeps its own playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                        return;

                    // The service's index is kept while it still points at the service's current
                    // item; otherwise the item is looked up in the loaded playlist, first as an
                    // item and then by uri. For example, a current item at index 5 in the service
                    // but at 3 in the loaded list sets the loaded list to 3. An item not found
                    // leaves the loaded index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = loadedPlaylist.indexOf(currentItem.uri);
                        } else
                            index = -1;
                    }

                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                // The loaded playlist takes over the service's player state before the service
                // receives it.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service held no playlist, so the loaded playlist is handed
            // over in that case too.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only for a non-empty file name whose path from the cache service exists on disk; false
     * while the cache service is not bound.
     */
    private boolean hasCachedFile(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
               new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The same listener receives both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * pause true means playback is running, so the pause button shows and play hides; otherwise,
     * or when the service is not playing this playlist, play shows and pause hides. Both buttons
     * are looked up on first use.
     */
    private void updatePlayPauseButtons(final boolean pause)
    {
        boolean playAvailable = pause && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (playAvailable)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playAvailable)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The parameter shadows the field: true when the given uri is non-null and differs from the
     * last uri recorded as returning html.
     */
    private boolean isNewBadHtml(String lastBadHtml)
    {
        return (lastBadHtml != null) && !lastBadHtml.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending request and asks for confirmation; OK opens the system screen for
     * granting write-settings access to the package, and onActivityResult continues with
     * checkPermissionThenSet if access was granted. Declining or cancelling clears the pending
     * request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(int ringtoneRequestCode, int index)
    {
        pendingRequestCode = ringtoneRequestCode;
        pendingRequestType = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonReceiver = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.FenriDex"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelReceiver = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(message, buttonReceiver, cancelReceiver);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 means no swatch: the primary color comes from the contrast color of the toolbar theme,
     * and stays as it was if that attribute does not resolve. The secondary color blends the theme
     * with the primary; only the primary tints the play, pause and stop icons and the title and
     * time text here.
     */
    private void applyThemeColors(int swatchSecondary)
    {
        if (swatchSecondary == -1) {
            int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                swatchSecondary = ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, attrId));
                primaryColor = swatchSecondary;
            }
        } else
            primaryColor = swatchSecondary;

        secondaryColor = primaryColor;
        int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attrId != 0)
            secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeResource(this, attrId), primaryColor);

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryColor);

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at the index, not a live
     * stream, and telephony when a ringtone is asked for. Each failure shows a long toast; success
     * starts SetRingtoneService with the item, the playlist folder and the type, and its result
     * broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int track, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track))
                    item = playlist.getItem(track);

                if (item != null) {
                    if (item.trackType.isLiveStream())
                        Toast.makeText(Radio249257.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else {
                        boolean canUseRingtone = true;
                        if ((!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))) {
                            canUseRingtone = false;
                            Toast.makeText(Radio249257.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }

                        if (canUseRingtone) {
                            Intent ringtoneIntent = new Intent(Radio249257.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.FenriDex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else
                    Toast.makeText(Radio249257.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(Radio249257.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(Radio249257.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A primary swatch of -1 leaves the control bar background alone; the secondary swatch is
     * passed on, where -1 selects theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimary, int swatchSecondary)
    {
        if (swatchPrimary != -1) {
            toolbarColor = swatchPrimary;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(swatchSecondary);
    }

    /**
     * Looks up the time view on first use and skips the update when the layout has none.
     */
    private void setTimeText(final String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Plays a track by index: marks it current, takes the item from the adapter, and with a
     * service present pushes the playlist and sends the play action with the index. Nothing is
     * sent without an item or a service.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(track) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStartPaused(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.FenriDex.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi write the title again, since
            // it sets the title only while that view is unknown.
            trackTitleView = null;
            // When the service is not bound yet, binding with the play intent connects it; when
            // bound, the controls refresh at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(stringId);
    }

    /**
     * Records the text in statusText even when no title view exists, so it still reaches the saved
     * state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Replaces the refresh item with an indeterminate progress view; when the menu item does not
     * exist yet, progressWhenReady defers the start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    /**
     * Restores the refresh item and drops any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);

        progressWhenReady = false;
    }

    /**
     * Refreshes title, time and buttons, but only when the service plays this playlist. While
     * playing it schedules positionUpdater one second later; an inactive service shows 0:00.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getTrackTitle());

                int time = audioService.getPosition();
                setTimeText((time != -1) ? TimeFormatter.format(time) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null))
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
            } else
                setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's playlist through setCurrentPlaylist, then starts SAVE for the
     * playlist file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.FenriDex.Radio249257.PlaylistManager.action.SAVE", null, this, Radio249257_PlaylistManager.class);
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249257_playlist.json");
        Radio249257_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
     * having telephony.
     */
    @SuppressLint("HardwareIds")
    private boolean hasTelephony()
    {
        boolean ret = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            ret = false;
        }
        return ret;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android M there is no write-settings grant to check, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                allow = false;
            }
        }

        return allow;
    }

    /**
     * Returning from the write-settings screen: with access granted, a pending request continues
     * to the storage permission step; without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1))
                    checkPermissionThenSet(pendingRequestCode, pendingRequestType);
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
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
     * Handles the transport, shuffle and repeat buttons.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play pushes the activity's playlist and starts its current index, or index 0 without a
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.FenriDex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this playlist; otherwise only the
            // playlist's own selection moves and the list is redrawn.
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, starting from the saved or derived order.
            if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts from OFF.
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
        }
    }

    /**
     * Dispatches context menu entries by group id, with the track index in the item id. Handled
     * groups return true even when a guard skipped the work; unknown groups and an item id of -1
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info: the progress dialog is shown, and onPrepareDialog starts the lookup for
        // pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Groups 1 to 3 check write-settings access first; without it the user goes
                // through requestWriteSettingsPermission, and with it checkPermissionThenSet
                // handles the storage permission.
                if (allowRingtone) {
                    if (canWriteSettings())
                        checkPermissionThenSet(RINGTONE_REQUEST_CODE, index);
                    else
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                }
                break;

            case 2:
                if (allowNotification) {
                    if (canWriteSettings())
                        checkPermissionThenSet(NOTIFICATION_REQUEST_CODE, index);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
                }
                break;

            case 3:
                if (allowAlarm) {
                    if (canWriteSettings())
                        checkPermissionThenSet(ALARM_REQUEST_CODE, index);
                    else
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                }
                break;

            case 4:
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getListeningToText(audioItem);
                            // An item with no usable text shares the app name instead.
                            String shareText = (text.length() == 0) ? getString(R.string.listening_to, AppUtils.getDisplayName(this, appNameResId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 11:
                // download the track and play it once downloaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // The play and load PendingIntents each get their own request code from
                        // IdGenerator.next(). Two PendingIntents for the same service with equal
                        // request codes would otherwise resolve to one, with one set of extras.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, player type 3, the playlist id,
                        // the manager's action prefix, an optional title and a PendingIntent that
                        // starts the manager's load of the saved playlist file.
                        Intent playIntent = new Intent("com.FenriDex.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.FenriDex.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.FenriDex.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.FenriDex.extra.PLAYLIST_MANAGER_PREFIX", Radio249257_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.FenriDex.extra.TITLE", title);
                        Intent loadIntent = Radio249257_PlaylistManager.createLoadIntent(this, "Radio249257_playlist.json");
                        playIntent.putExtra("com.FenriDex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service downloads directly with the play
                            // PendingIntent; otherwise the cache service is started with a
                            // DOWNLOAD intent carrying the same uri and PendingIntent with
                            // autoplay on.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            else {
                                Intent downloadIntent = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.FenriDex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.FenriDex.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Download only, with autoplay off; live streams and non-cacheable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.FenriDex.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else
                            audioCacheService.startDownload(audioItem.uri);
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the item is the current track of the playlist the
            // service is playing.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setStartPaused(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restart: the current track is reset in the service and its saved progress set to 0;
            // any other track only has its progress set to 0, which needs the cache service. The
            // list is redrawn when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setStartPaused(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.FenriDex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.FenriDex.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else
                            audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and list, restores saved state, then gets a playlist: expandable
     * playlists go through the playlist manager, others are built straight from resources. Saved
     * state is read first because it decides the maximum age loadPlaylist is given.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249257_activity_title);

        // The control bar is a ViewStub inflated with the radio control layout; if inflation
        // yields no view the stub is hidden.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler view; it and its layout manager are used without
        // null checks later.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        boolean restoringTrackInfo;
        // A pending lookup also counts as restoring track info, which changes the load age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
            fromNotification = false;

        // Only a fresh launch that did not come from a notification asks for track 0 to start.
        needsRefresh = (savedInstanceState == null) && !fromNotification;

        // While the manager is idle, an expandable playlist is loaded from its file, accepted if
        // at most 24 hours old, or with age 0 when track info is being shown or restored; a
        // non-expandable playlist is built from the resource arrays with the saved order and shown
        // at once.
        if (!Radio249257_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249257_track_types, R.array.Radio249257_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio249257/radio_playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio249257_track_files,
                        R.array.Radio249257_track_titles, R.array.Radio249257_track_descriptions,
                        R.array.Radio249257_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playbackOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already busy: a fresh launch recomputes expandability and the refresh
            // action together, and a running expansion shows the spinner.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249257_track_types, R.array.Radio249257_track_files);
            if (Radio249257_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 applies theme colors until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs. The track info dialog inflates its layout into trackInfoView and
     * clears showingTrackInfo on OK or cancel. The progress dialog cancels a running lookup when
     * the user cancels it and removes itself, so the next request builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Pins share to the toolbar when enabled and keeps the refresh item only when
     * needRefreshAction is set, starting a spinner deferred through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference before the superclass teardown.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items; anything not marked handled is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the playlist.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat choices need a playlist; without one they go on to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;

            // Share text prefers the service's track title, skipping the no-track placeholder, and
            // appends a web item's uri; with an inactive service it uses the current playlist
            // item. With no text the app name is shared.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isWebUrl()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    text = getListeningToText(playlist.getCurrentItem());

                String shareText = (text.length() == 0) ? getString(R.string.listening_to, AppUtils.getDisplayName(this, appNameResId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Shuffle choices leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the activity pauses.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields and hides a section's
     * heading, divider and text when its value is null or empty. For the progress dialog, starts
     * the lookup that matches pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is only restored when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use LiveStreamInfoTask unless the uri already returned html, in which
            // case empty metadata is shown at once. Assets use AssetInfoTask on the asset file,
            // and other items HttpTrackInfoTask. Each path ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        LiveStreamInfoTask.LiveStreamInfoTaskCallback listener = new LiveStreamInfoTask.LiveStreamInfoTaskCallback() {
                            @Override
                            public void onInfoSuccess(String url, StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata, null);
                            }

                            @Override
                            public void onInfoComplete(String url, StreamMetadata metadata, String html)
                            {
                                // An html result records this uri, so later info requests for it
                                // skip the network task.
                                if (html != null)
                                    lastBadHtml = item.uri;
                            }

                            @Override
                            public void onInfoError(String url)
                            {
                                showTrackInfo(item, null, null);
                            }
                        };
                        LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty(), null);
                    return;
                }

                pendingItem = item;
                AssetInfoTask.AssetInfoTaskCallback listener = new AssetInfoTask.AssetInfoTaskCallback() {
                    @Override
                    public void onInfoSuccess(String url, AudioMetadata metadata)
                    {
                        showTrackInfo(item, null, metadata);
                    }

                    @Override
                    public void onInfoError(String url)
                    {
                        showTrackInfo(item, null, null);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets are opened as folder/uri when the playlist has a non-empty
                        // folder, else by uri alone.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, StreamMetadata.empty(), null);
                                }
                            });
                        }
                    }
                    return;
                }

                HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // No pending item: the progress dialog is removed on the next handler turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a ringtone request after the storage permission prompt; pendingRequestType holds
     * the track index. The pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * For expandable playlists, resumes from the manager's stored status: EXPANDED expands again,
     * SAVED loads the file if at most 24 hours old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio249257_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that non-configuration state is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and menu state under the keys onCreate reads. The scroll offset is
     * taken from the live dialog view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to AudioService with a START intent unless a bind exists or is
     * pending, registers the three local receivers if they are not registered, and refreshes the
     * controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.FenriDex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.FenriDex.broadcast.STATE_CHANGED");
            filter.addAction("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.FenriDex.broadcast.POSITION_CHANGED");
            filter.addAction("com.FenriDex.broadcast.TRACK_CHANGED");
            filter.addAction("com.FenriDex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.FenriDex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.FenriDex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.FenriDex.Radio249257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.FenriDex.Radio249257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.FenriDex.Radio249257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.FenriDex.Radio249257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.FenriDex.Radio249257.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers, forgets cached views so they are looked up
     * again, and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio249257_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Empty override: the superclass implementation is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService results; both actions are accepted and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // no action is taken for either result
            if ("com.FenriDex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.FenriDex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: loaded or expanded playlists replace the activity's, are
     * reconciled with the service and shown; a missing file leads to expansion; an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.FenriDex.Radio249257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service's playlist
                // with the old one; a service without a playlist still counts.
                boolean shouldBind = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                    shouldBind = false;

                // Loaded playlists restart with repeat off and take the saved or derived playback
                // order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();

                Playlist loadedPlaylist = Radio249257_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved back right away.
                    savePlaylist();

                    if (shouldBind) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.FenriDex.Radio249257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuild the playlist from resources.
                expandPlaylist();
            } else if ("com.FenriDex.Radio249257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldBind = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                    shouldBind = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();

                Playlist loadedPlaylist = Radio249257_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (shouldBind) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager offered no playlist.
                stopRefreshAnimation();
            } else if ("com.FenriDex.Radio249257.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // PlaylistStatus.valueOf throws on a status name that is not one of its
                    // constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from playback broadcasts; anything arriving while the service is not
     * playing this playlist is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.FenriDex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.FenriDex.extra.STATE");
                int playerType = intent.getIntExtra("com.FenriDex.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                // Preparing and playing show the pause button and a steady time; stopped shows
                // play, resets the time and clears a real title; paused shows play and blinks the
                // time. The list is redrawn after each state change.
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The no-track placeholder is kept; any other title is cleared on stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.FenriDex.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar when present and update the time text in
                // both cases.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track placeholder. While the service is stopped and
                // the title shows real text, the new text is replaced by an empty title.
                String nowPlayingText = intent.getStringExtra("com.FenriDex.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                         (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.FenriDex.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message.
                String errorMessage = intent.getStringExtra("com.FenriDex.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background pass that reconciles the cache entry of each playlist item with the files on disk
     * and with the service's playback state, returning true when any entry changed; onPostExecute
     * then redraws the list. The loops check isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio249257 radio;

        @Override
        protected Object doInBackground(Object[] parameters)
        {
            boolean changed = false;

            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                // onWifi gates keeping entries marked downloaded; onMobile gates starting queued
                // downloads.
                boolean onWifi = NetworkUtils.isWifi();
                boolean onMobile = NetworkUtils.isOnline();
                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // Only items of the playlist the service is playing can be current; otherwise
                    // the current item is AudioItem.empty().
                    AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = radio.playlist.size(); (i < n) && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean isCurrent = item.sameAs(currentItem);
                            if (radio.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(cacheKey);
                                // if local file no longer exists, delete from cache
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared when not on wifi or when the
                                    // cached file is gone; an entry in DOWNLOADED state without
                                    // the flag gets the flag back if the file exists on wifi, or
                                    // is reset to NONE.
                                    if (!onWifi || !radio.hasCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && radio.hasCachedFile(cacheItem.fileName))
                                        radio.audioCacheService.setItemDownloaded(cacheKey, true);
                                    else
                                        radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when online, but never
                                // for live or non-downloadable items.
                                if (onMobile && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream())
                                        radio.audioCacheService.startDownload(item.uri);
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !isCurrent)) {
                                    // Entries marked playing or streaming that are not the current
                                    // item go back to STOPPED.
                                    radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // item is current
                            if (samePlaylist && isCurrent) {
                                // The current item mirrors the service: STREAMING or PLAYING while
                                // playing, PAUSED while paused.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming())
                                        radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no playback states are touched.
                    for (int i = 0, n = radio.playlist.size(); (i < n) && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (radio.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(cacheKey);
                                // if local file no longer exists, delete from cache
                                if (cacheItem.downloaded) {
                                    if (!onWifi || !radio.hasCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && radio.hasCachedFile(cacheItem.fileName))
                                        radio.audioCacheService.setItemDownloaded(cacheKey, true);
                                    else
                                        radio.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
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
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && changed && (radio.recyclerView != null)) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Runs a radio track list screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests to AudioService as started-service intents,
 * while binding to it to read its state. A list that Playlist.isExpandable rejects is built at
 * once from resource arrays. Otherwise Radio249263_PlaylistManager loads or expands
 * Radio249263_playlist.json, and its broadcasts replace the playlist field and resync it with the
 * service. Local broadcasts from the audio service refresh the title, time, seek bar and buttons
 * only while isPlayingThisPlaylist holds. A per-row context menu sets sounds, shares text, shows a
 * fetched track-info dialog and drives the cache service.
 */
package com.FenriDex;

import android.app.Activity;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Acts as its own click listener for the player buttons and as both adapter callbacks. The
 * AudioListAdapter created in refreshPlaylistView therefore sends row taps to onTrackClick and
 * context-menu creation to onCreateTrackContextMenu.
 */
public class Radio249263 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Request codes for the storage permission prompt. The chosen code is also stored in
     * pendingPermissionType, so onRequestPermissionsResult and handleStorageAndSet know which
     * sound to set. The three codes equal context-menu groups 1 to 3 in onContextItemSelected, and
     * they must stay distinct from REQUEST_WRITE_SETTINGS, which comes back through
     * onActivityResult instead.
     */
    private final static int PERMISSION_RINGTONE = 1;
    private final static int PERMISSION_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_ALARM_SOUND = 3;
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Values sent to SetRingtoneService as the RINGTONE_TYPE extra and accepted by
     * getSoundTypeName. They are not the same as the PERMISSION_ codes (alarm is 4 here but 3
     * there), so each path that starts the service maps a permission code to a sound type through
     * a switch instead of passing it on.
     */
    private final static int SOUND_TYPE_RINGTONE = 1;
    private final static int SOUND_TYPE_NOTIFICATION = 2;
    private final static int SOUND_TYPE_ALARM = 4;

    /**
     * Managed dialog ids for showDialog: the track-info dialog, and the indeterminate progress
     * dialog shown while its data is fetched. onCreateDialog builds them and onPrepareDialog fills
     * or starts them.
     */
    private final static int DIALOG_TRACK_INFO_ID = 2;
    private final static int DIALOG_GETTING_TRACK_INFO_ID = 3;

    private static boolean firstStart = true;
    /**
     * Shared by all instances because it is static; isParentReachable hands it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getAppNameResId, and the share
     * paths use it for the fallback text that names the app.
     */
    int appNameResId = -1;
    private int toolbarSwatchColor;

    /**
     * Hold the requested sound code and row index while the write-settings screen or the
     * permission prompt is open, since both answer asynchronously. -1 in either means nothing is
     * pending. The grant, deny, dialog-cancel and settings-refused paths each put both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so repeated mode changes update the same message instead of
     * creating a new toast each time.
     */
    private Toast toast = null;

    /**
     * Last text given to setTrackTitle, kept even when the title view is absent. It is saved as
     * StatusText and restored in onCreate, and the state receiver compares it with the no_track
     * string.
     */
    private String statusText;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested marks a bindService
     * call that may still be connecting, so onStart and playTrack don't bind twice. onStop unbinds
     * when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Stays null unless cacheServiceConnection connects. The download, delete and progress paths
     * in onContextItemSelected fall back to starting AudioCacheService with an intent whenever it
     * is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog things
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved and restored so a recreated dialog
     * reopens at the same place, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections; onPrepareDialog hides a section with its heading and
     * divider line whenever its string is null or empty. Each is saved in onSaveInstanceState and
     * read back in onCreate.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Row whose info is being fetched; non-null from the menu choice until a result or error
     * arrives. It is saved as GettingTrackInfo, so a recreated activity re-prepares the progress
     * dialog and starts the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * Uri of the last live stream whose info request failed, saved under LastBad7Html. A live row
     * with this uri gets the dialog with empty metadata at once instead of a new request.
     */
    volatile String lastBadPage;

    /**
     * Whether the resource track list needs the playlist manager. It decides whether the list is
     * loaded and expanded, saved on stop and refreshed on restart.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification.
     * refreshPlaylistView or the service connection then plays from index 0 once and clears it.
     */
    private boolean shouldAutoStart;
    private boolean isRetainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the inflated menu. It is null before the menu exists or when the menu
     * has no refresh action, and startRefreshAnimation needs it to swap in the progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is set true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog should be on screen. Both of the dialog's dismiss paths clear it,
     * and onPrepareDialog fills the dialog only while it holds.
     */
    boolean showingTrackInfo;

    /**
     * Current list shown by the adapter. It stays null until built in onCreate or delivered by the
     * playlist manager, so most user paths check it first. The service connection or the manager
     * receiver may swap it for another instance.
     */
    private Playlist playlist;

    private ActiveLoader pendingProgressTask;

    /**
     * Views looked up lazily by id and cached. onStop nulls seekBar and trackTitleView, so they
     * are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Tint for buttons and text; applyThemeColor replaces these defaults from the toolbar theme or
     * the swatch color.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Context-menu switches: sound entries are added only when their flag is true, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean showShareAction = true;

    /**
     * Visibility toggled by blinkTimer's runnable to flash the time text while paused.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so posted runnables run on the activity's thread. Info task
     * callbacks post through it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Row to play from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * the service connection or refreshPlaylistView uses it first resets it, so it plays once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Binding callback. On connect it caches the service, refreshes the now-playing area, and
     * reconciles the playlist so the activity and the service hold the same list before any
     * auto-play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // serviceRef.get() can yield null, which is why each later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A service already paused on this list makes the time text start blinking right away,
            // as the Paused broadcast would have done.
            if( audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused )
            {
                if( blinkTimer != null ) blinkTimer.start();
            }

            if( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A different non-empty service list is left untouched, so connecting does not
                // replace another list's playback. Only a null or empty service list is
                // overwritten with ours.
                if( servicePlaylist != null &&
                        servicePlaylist.size() != 0 )
                {
                    // For the same list, the service's own instance replaces ours so the current
                    // index and player state are shared, and the adapter is pointed at that
                    // instance.
                    if( playlist.isSameAs( servicePlaylist ) )
                    {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setStartPaused( false );

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if( adapter != null ) adapter.setPlaylist( servicePlaylist );
                    }
                }
                else
                {
                    // New or empty playlist, so can be force-played
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setStartPaused( false );
                }

                // An explicit AutoPlayTrack index wins over the plain auto-start, which plays
                // index 0. Both are cleared so a later reconnect does not start playback again,
                // and both need a non-null playlist.
                if( autoPlayTrackIndex >= 0 )
                {
                    playTrack( autoPlayTrackIndex );
                    autoPlayTrackIndex = -1;
                    shouldAutoStart = false;
                }
                else if( shouldAutoStart )
                {
                    playTrack( 0 );
                    shouldAutoStart = false;
                }
            }
        }

        // Only the flag changes; audioService keeps the last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache binding callback. When connected it names the active cache file and queues this
     * screen's own cache file for merging into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile( "audio_cache.dat" );
            audioCacheService.queueMerge( "Radio249263_cache.dat" );
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Losing the cache service also drops any pending progress loader.
            pendingProgressTask = null;
        }
    };

    /**
     * Flashes the time text by flipping its visibility on each tick. The state receiver starts it
     * on Paused and stops it on Stopped, Preparing and Playing, forcing the text back to visible
     * each time.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility( blinkState ? View.VISIBLE: View.INVISIBLE );
                blinkState = ! blinkState;
            }
        }
    } );

    /**
     * Reads the service position, shows it in the seek bar and time text, and reposts itself after
     * 1000 ms while the service reports playing, so the loop ends on its own once playback stops.
     * A position of -1 shows "0:00". The branch without a seek bar updates only the text and posts
     * on currentTimeView.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }

            }
        }
    };

    /**
     * Delegates the parent-navigation check to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check( this, "material" );
    }

    /**
     * From Android M, writing system settings is a special permission that the user grants on a
     * settings screen, so it is queried with Settings.System.canWrite. On older versions the
     * method answers true.
     */
    private boolean canWriteSettings()
    {
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M )
        {
            return android.provider.Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Remembers the sound type and row, then asks the user to allow writing settings. OK opens the
     * system write-settings screen for this package. The reply arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS, which continues to handleStorageAndSet. Cancel, back or any other
     * button clears the pending values.
     */
    private void requestWriteSettingsThenSet( int type, int index )
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener;
        DialogInterface.OnCancelListener cancelListener;

        listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                // showPermissionDialog attaches this one listener to both buttons, so the button
                // is told apart by which.
                switch( which )
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out, so it has to match the application id
                        // for the screen to open on this app's entry.
                        intent.setData(Uri.parse("package:com.FenriDex"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialogInterface )
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog( getString(
                R.string.write_settings_permission_request ),
                listener, cancelListener );
    }

    /**
     * Answers false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a
     * device without a cellular radio. A missing TelephonyManager counts as a phone. Ringtone
     * entries depend on this.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE );

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent volume gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState() );
    }

    /**
     * Runs its checks in order and stops at the first failure with a long toast: storage mounted,
     * playlist present, valid row, not a live stream, and a phone present for ringtones. When all
     * pass it starts SetRingtoneService with the item, the playlist folder and the sound type.
     * type must be a SOUND_TYPE_ value, or getSoundTypeName throws while building an error
     * message.
     */
    private void startSetSoundService( int index, int type )
    {
        if( !isExternalStorageMounted() )
        {
            final String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName( type ) );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
            return;
        }

        if( playlist == null )
        {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }

        // Out-of-range indexes are turned into null here, so the same toast covers both a bad
        // index and a null item.
        final AudioItem item = playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
        if( item == null )
        {
            Toast.makeText( this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG ).show();
            return;
        }

        if( item.trackType.isLiveStream() )
        {
            String message = getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
            return;
        }

        if( !hasPhoneService() && type == SOUND_TYPE_RINGTONE )
        {
            String message = getString( R.string.unable_to_set_ringtone_on_wifi );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
            return;
        }

        Intent intent = new Intent( Radio249263.this, SetRingtoneService.class );

        intent.putExtra( "com.FenriDex.SetRingtoneService.AUDIO_ITEM", item );
        intent.putExtra( "com.FenriDex.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
        intent.putExtra( "com.FenriDex.SetRingtoneService.RINGTONE_TYPE", type );

        startService( intent );
    }

    /**
     * The request code is the PERMISSION_ value that handleStorageAndSet stored, so it selects the
     * sound type. Only the first result is read because one permission was asked for. An empty
     * grantResults array, as when the prompt is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch( requestCode )
        {
            case PERMISSION_RINGTONE:
                if( grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED )
                {
                    startSetSoundService( pendingTrackIndex, SOUND_TYPE_RINGTONE );
                }
                break;
            case PERMISSION_NOTIFICATION_SOUND:
                if( grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED )
                {
                    startSetSoundService( pendingTrackIndex, SOUND_TYPE_NOTIFICATION );
                }
                break;
            case PERMISSION_ALARM_SOUND:
                if( grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED )
                {
                    startSetSoundService( pendingTrackIndex, SOUND_TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode,
                        permissions, grantResults );
                break;
        }

        // Pending values are cleared for every request code, including codes passed to the base
        // class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second permission step. With storage write already granted it starts the service at once;
     * otherwise it asks for the permission, first showing an explanation dialog when the platform
     * says a rationale is due. The PERMISSION_ code is used as the request code so
     * onRequestPermissionsResult can resume the right sound. pendingTrackIndex is set first
     * because the later paths read it rather than the argument.
     */
    private void handleStorageAndSet( final int type, final int index )
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if( ContextCompat.checkSelfPermission(
                Radio249263.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            boolean shouldShowRequestPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale( this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE  );

            if( shouldShowRequestPermissionRationale )
            {
                DialogInterface.OnClickListener listener;
                DialogInterface.OnCancelListener cancelListener;

                listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch( which )
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType, not the captured type, is sent as the
                                // request code; both hold the same value unless another call
                                // changed it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio249263.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialogInterface )
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener, cancelListener );
            }
            else
            {
                ActivityCompat.requestPermissions(Radio249263.this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingPermissionType );
            }
        }
        else
        {
            // Maps each PERMISSION_ code to its SOUND_TYPE_ value (alarm 3 becomes 4). An unknown
            // code does nothing but still clears the pending values below.
            switch( type )
            {
                case PERMISSION_RINGTONE:
                    startSetSoundService( pendingTrackIndex, SOUND_TYPE_RINGTONE );
                    break;
                case PERMISSION_NOTIFICATION_SOUND:
                    startSetSoundService( pendingTrackIndex, SOUND_TYPE_NOTIFICATION );
                    break;
                case PERMISSION_ALARM_SOUND:
                    startSetSoundService( pendingTrackIndex, SOUND_TYPE_ALARM );
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Back from the write-settings screen, the permission is re-read with canWriteSettings instead
     * of relying on resultCode. If it is granted and a request is pending, the storage step
     * follows. Every result is still passed to the base class.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if( requestCode == REQUEST_WRITE_SETTINGS )
        {
            if( canWriteSettings() )
            {
                if( pendingPermissionType != -1 && pendingTrackIndex != -1 )
                    handleStorageAndSet( pendingPermissionType, pendingTrackIndex );
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A negative index means no row and is ignored; any other index plays that row.
     */
    @Override
    public void onTrackClick( int index )
    {
        if( index < 0 )
            return;

        playTrack( index );

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu items carry the row index as their item id and the action as their group id: 6 for
     * track info (only when the row has an item), 1 ringtone, 2 notification, 3 alarm and 4 share,
     * each added only when enabled. Ringtone also needs hasPhoneService. Nothing is added for a
     * null playlist or an invalid index.
     */
    @Override
    public void onCreateTrackContextMenu( ContextMenu menu, int index )
    {
        if( playlist != null && playlist.isValidIndex( index ) )
        {
            AudioItem item = playlist.getItem( index );
            if( item != null )
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if( ringtoneEnabled && hasPhoneService() )
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if( notificationSoundEnabled )
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if( alarmSoundEnabled )
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if( shareEnabled )
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set when the menu was built. Groups 1 to 3 check write-settings
     * first and then storage; 4 shares; 6 starts the info dialog; 11 to 19 drive cache downloads
     * and playback of that row. Unknown groups and item id -1 go to the base class. Handled groups
     * return true even when a check inside stops them.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The index is embedded into the item id (see onCreateTrackContextMenu).
        final int index = item.getItemId();

        if( index == -1 )
            return super.onContextItemSelected( item );

        switch( item.getGroupId() )
        {
            // Ringtone: a missing write-settings grant is asked for first, and onActivityResult
            // resumes with handleStorageAndSet for the same row.
            case 1:
            {
                if( ringtoneEnabled )
                {
                    if( canWriteSettings() )
                        handleStorageAndSet(PERMISSION_RINGTONE, index);
                    else
                        requestWriteSettingsThenSet(PERMISSION_RINGTONE, index);
                }
                break;
            }
            case 2:
            {
                if( notificationSoundEnabled )
                {
                    if( canWriteSettings() )
                        handleStorageAndSet(PERMISSION_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettingsThenSet(PERMISSION_NOTIFICATION_SOUND, index);
                }
                break;
            }
            case 3:
            {
                if( alarmSoundEnabled )
                {
                    if( canWriteSettings() )
                        handleStorageAndSet(PERMISSION_ALARM_SOUND, index);
                    else
                        requestWriteSettingsThenSet(PERMISSION_ALARM_SOUND, index);
                }
                break;
            }
            // formatNowPlaying already wraps non-empty text in listening_to, so only an empty
            // result falls back to listening_to with the app name.
            case 4:
            {
                if( shareEnabled )
                {
                    Intent shareIntent = null;

                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( index );
                        if( audioItem != null )
                        {
                            String nowPlaying = formatNowPlaying( audioItem );
                            if( nowPlaying.length() == 0 )
                                nowPlaying = getString( R.string.listening_to, AppUtils.getDisplayName( this, appNameResId ) );
                            shareIntent =  new Intent( android.content.Intent.ACTION_SEND );
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, nowPlaying );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    if( shareIntent != null )
                        startActivity( shareIntent );
                }
                break;
            }
            // Stores the row and shows the progress dialog. The fetch itself starts in
            // onPrepareDialog, which reads trackInfoItem.
            case 6:
            {
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if( audioItem != null )
                    {
                        trackInfoItem = audioItem;
                        showDialog( DIALOG_GETTING_TRACK_INFO_ID );
                    }
                }
                break;
            }
            // Download then play: for cacheable, non-live rows, a play intent for this row is
            // wrapped in a PendingIntent that the cache service fires when the download ends. The
            // play intent also carries the playlist id, the manager prefix, an optional title, and
            // a PendingIntent for the manager's load request of Radio249263_playlist.json.
            case 11:
            {
                if( playlist != null )
                {
                    final AudioItem audioItem = playlist.getItem( index );
                    if( audioItem != null &&
                            audioItem.isCacheable() && !audioItem.trackType.isLiveStream() )
                    {
                        PendingIntent resultIntent;
                        // Each PendingIntent takes a fresh request code from IdGenerator.next().
                        // PendingIntents that differ only in extras would otherwise match and
                        // reuse one another, mixing up the row index.
                        int rcid = IdGenerator.next();

                        // Queued to download service which will call the newly created
                        // pending intent when the download finishes.
                        Playlist listClone = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent( "com.FenriDex.audio.action.PLAY",
                                null, this, AudioService.class );
                        playIntent.putExtra( "com.FenriDex.extra.TRACK_INDEX", index );
                        playIntent.putExtra( "com.FenriDex.extra.PLAYER_TYPE", 3 );
                        if( listClone != null )
                            playIntent.putExtra( "com.FenriDex.extra.PLAYLIST_ID", listClone.id );
                        playIntent.putExtra( "com.FenriDex.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio249263_PlaylistManager.getActionPrefix() );
                        if( title != null && !title.isEmpty() )
                            playIntent.putExtra( "com.FenriDex.extra.TITLE", title );

                        Intent loadIntent = Radio249263_PlaylistManager.createLoadIntent( this,
                                "Radio249263_playlist.json" );
                        playIntent.putExtra( "com.FenriDex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

                        resultIntent = PendingIntent.getService( this, rcid, playIntent, 0 );
                        if( resultIntent != null )
                        {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                            // PendingIntent starts the service.
                            if( audioCacheService != null )
                            {
                                audioCacheService.download( audioItem.uri, false, true, resultIntent );
                            }
                            else
                            {
                                Intent intent = new Intent( "com.FenriDex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.FenriDex.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.FenriDex.extra.AUTOPLAY", true );
                                intent.putExtra( "com.FenriDex.extra.AUTOPLAY_INTENT", resultIntent );

                                startService( intent );
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;
            }

            // Download only: the same cacheable and non-live test, without autoplay; the direct
            // call is used when the service is bound.
            case 12:
            {
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if( audioItem != null )
                    {
                        if( audioItem.isCacheable() && !audioItem.trackType.isLiveStream() )
                        {
                            if( audioCacheService == null )
                            {
                                Intent intent = new Intent( "com.FenriDex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.FenriDex.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.FenriDex.extra.AUTOPLAY", false );

                                startService( intent );
                            }
                            else
                                audioCacheService.startDownload( audioItem.uri );
                        }
                    }
                }
                break;
            }

            // Cancel works only through a bound cache service; with none bound the choice does
            // nothing.
            case 13:
            {
                if( playlist != null && audioCacheService != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if( audioItem != null )
                        audioCacheService.cancelDownload( audioItem.uri );
                }
                break;
            }

            // Both groups play the row, the same as a tap.
            case 14:
            case 15:
            {
                playTrack( index );

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause (16) and stop (17) apply only when the service holds this same list and the
            // row is its current one, so choosing them on another row does nothing.
            case 16:
            {
                if( audioService != null && playlist != null &&
                        playlist.isSameAs( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( index ) )
                {
                    audioService.playerType = 3;
                    audioService.setStartPaused( false );
                    Intent intent = new Intent( audioService.getPauseAction(), null, this,
                            audioService.getClass() );
                    startService( intent );
                }
                break;
            }

            case 17:
            {
                if( audioService != null && playlist != null &&
                        playlist.isSameAs( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( index ) )
                {
                    audioService.playerType = 3;
                    audioService.setStartPaused( false );
                    Intent intent = new Intent( audioService.getStopAction(), null, this,
                            audioService.getClass() );
                    startService( intent );
                }
                break;
            }

            // Restart: for the current row of the playing list the service resets playback. For
            // any row, the saved cache progress is set to 0 when the cache service is bound. The
            // adapter is redrawn only if something changed.
            case 18:
            {
                boolean update = false;

                if( audioService != null && playlist != null )
                {
                    if( playlist.isSameAs( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( index ) )
                    {
                        audioService.playerType = 3;
                        audioService.setStartPaused( false );
                        audioService.resetPlayback();

                        if( audioCacheService != null )
                        {
                            audioCacheService.setItemProgress(
                                    playlist.getItemUri( index ), 0 );
                        }

                        update = true;
                    }
                    else if( audioCacheService != null )
                    {
                        audioCacheService.setItemProgress(
                                playlist.getItemUri( index ), 0 );

                        update = true;
                    }

                    if( update )
                    {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file, directly through a bound service or with a DELETE intent
            // otherwise.
            case 19:
            {
                if( playlist != null )
                {
                    final AudioItem audioItem = playlist.getItem( index );
                    if( audioItem != null )
                    {
                        if( audioCacheService == null )
                        {
                            Intent intent = new Intent( "com.FenriDex.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.FenriDex.extra.FROM_URI", audioItem.uri );

                            startService( intent );
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile( audioItem.uri );
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected( item );
        }

        return true;
    }

    /**
     * Scrolls to the listIndex saved by saveListState, defaulting to the top row.
     */
    private void restoreListScrollPosition()
    {
        int firstVisibleIndex = 0;

        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if( prefs != null )
        {
            firstVisibleIndex = prefs.getInt( "listIndex", 0 );
            if( layoutManager != null )
                layoutManager.scrollToPosition( firstVisibleIndex );
        }
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, plus the
     * playlist's player state name and current index. It is called on pause and before a manual
     * refresh. commit writes synchronously, so the values are stored before the method returns.
     */
    private void saveListState()
    {
        int firstVisibleItemIndex;

        if( layoutManager != null )
        {
            firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if( firstVisibleItemIndex == -1 )    // List is perhaps empty or
                firstVisibleItemIndex = 0;       // not *completely* scrolled down.

            final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if( prefs != null )
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if( editor != null )
                {
                    editor.putInt( "listIndex", firstVisibleItemIndex );

                    if( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only for a non-null text that differs from lastBadPage. A null uri therefore counts as
     * bad, and showTrackInfo gets empty metadata. With lastBadPage null, any non-null uri differs.
     */
    private boolean differsFromLastBad( String pageText )
    {
        return pageText != null && !pageText.equals( lastBadPage );
    }

    /**
     * True when the cache service is bound, the name is non-empty, and the file at the service's
     * path for that name exists on disk.
     */
    private boolean cachedFileExists( String fileName )
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it to
     * Radio249263_playlist.json afterwards. The shell playlist (name, automatic source, saved
     * playback order, repeat off, id set to this class name) is handed over through the static
     * setCurrentPlaylist before startService. The result comes back as PLAYLIST_EXPANDED, which
     * stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent(
                "com.FenriDex.Radio249263.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249263_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.name = "Radio249263/radio_playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlist = builder.build();

        Radio249263_PlaylistManager.setCurrentPlaylist( playlist );

        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio249263_track_files );
        intent.putExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio249263_track_titles );
        intent.putExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio249263_track_descriptions );
        intent.putExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio249263_track_types );
        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME",
                "Radio249263_playlist.json");
        intent.putExtra( "com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );
        startRefreshAnimation();
    }

    /**
     * Clears the fetch state, then posts the dialog work to handler, so the dialog changes run on
     * the handler's thread whatever thread the callback came from. Non-empty metadata adds its
     * name under the track title after two line breaks and builds a block of status, listener,
     * peak, maximum and bitrate lines. Otherwise only the title is used. Artist, album and year
     * are set empty, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata meta)
    {
        trackInfoTaskRef = null;
        trackInfoItem = null;

        if( handler == null )
            return;

        handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog( DIALOG_GETTING_TRACK_INFO_ID );

                String lineBreak;
                String shoutcastInfo = "";

                if( meta != null && meta != StreamMetadata.empty() )
                {
                    lineBreak = System.getProperty( "line.separator" );

                    String title = item.title;
                    String shoutcastTitle = meta.getName();
                    if( shoutcastTitle.length() > 0 )
                        title += lineBreak + lineBreak + shoutcastTitle;
                    trackInfoTitle = title;

                    StringBuilder infoBlock = new StringBuilder();

                    // online is treated as a flag: any non-zero value picks the online string, and
                    // 0 picks the offline one.
                    infoBlock.append( getString( meta.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline ) );

                    infoBlock.append( lineBreak );
                    infoBlock.append(
                            getString( R.string.metadata_current_listeners,
                                    meta.currentListeners, meta.totalListeners ) );

                    infoBlock.append( lineBreak );
                    infoBlock.append(
                            getString( R.string.metadata_peak_listeners,
                                    meta.peakListeners ) );

                    infoBlock.append( lineBreak );
                    infoBlock.append(
                            getString( R.string.metadata_max_listeners,
                                    meta.maxListeners ) );

                    infoBlock.append( lineBreak );
                    infoBlock.append(
                            getString( R.string.metadata_bitrate,
                                    meta.bitrate ) );

                    shoutcastInfo = infoBlock.toString();
                }
                else
                {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastInfo;

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog( DIALOG_TRACK_INFO_ID );

                differsFromLastBad( item.uri );
            }
        } );
    }

    /**
     * Applies the mode to the service and to the local list and saves its name as REPEAT_MODE in
     * the shared audio preferences. It toasts the message when one is given; the options menu
     * passes null to stay silent.
     */
    private void setRepeatMode( final Playlist.RepeatMode mode, String message )
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * The local variable below shadows the playlist field, so both the activity's list and the
     * service's list get the new order. The order name is then saved as PLAYLIST_MODE, which
     * getPlaybackOrder prefers over any list.
     */
    private void setShuffleMode( final Playlist.PlaybackOrder order, String message )
    {
        if( playlist != null )
        {
            playlist.playbackOrder = order;
        }

        Playlist playlist = audioService != null ?
                audioService.getPlaylist() : null;
        if( playlist != null )
        {
            playlist.playbackOrder = order;
        }

        SharedPreferences prefs = getAudioPreferences();
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", order.name() );
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * One listener serves OK and Cancel, so it must switch on the button; back or tapping outside
     * goes to cancelListener.
     */
    private void showPermissionDialog( String message,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder(Radio249263.this)
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create().show();
    }

    /**
     * Pause shows only when the service is playing this list, and exactly one of play and pause is
     * visible. The buttons are looked up on first use and cached.
     */
    private void updatePlayButtons( boolean playing )
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility( showPause ? View.GONE : View.VISIBLE );

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility( showPause ? View.VISIBLE : View.GONE );
    }

    /**
     * Hands a freshly loaded list to the service while keeping the track that is playing. The
     * current index is carried over from the service's index when it still names the playing item;
     * otherwise the playing item is searched for in the loaded list, first by object and then by
     * uri. For example, with service index -1 and the playing item at row 5 of the loaded list,
     * row 5 becomes current.
     */
    private void syncWithServicePlaylist( Playlist loadedPlaylist )
    {
        if( audioService == null || loadedPlaylist == null )
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if( servicePlaylist != null )
        {
            Playlist.checkLoaded();

            // Both callers assign playlist = loadedPlaylist first, so this compares the service's
            // list with the loaded one. A service list that is not the same list ends the method
            // without touching the service.
            if( !servicePlaylist.matches( playlist ) )
            {
                if( !servicePlaylist.isSameAs( loadedPlaylist ) )
                    return;

                // Keep the new playlist in sync with the track that's playing.
                int indexPlaying = servicePlaylist.getCurrentIndex();
                if( indexPlaying == -1 ||
                        !AudioItem.areSame( servicePlaylist.getItem( indexPlaying ),
                                audioService.getCurrentItem() ) )
                {
                    AudioItem trackPlaying = audioService.getCurrentItem();
                    if( trackPlaying != null )
                    {
                        indexPlaying = loadedPlaylist.indexOf( trackPlaying );
                        if( indexPlaying == -1 )
                            indexPlaying = loadedPlaylist.indexOf( trackPlaying.uri );
                    }
                    else
                    {
                        indexPlaying = -1;
                    }
                }
                if( loadedPlaylist.isValidIndex( indexPlaying ) )
                    loadedPlaylist.setCurrentIndex( indexPlaying );
            }

            // The player state is copied whenever the service had a list. Any call reaching the
            // end hands the loaded list to the service with player type 3.
            loadedPlaylist.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist( loadedPlaylist );
        audioService.playerType = 3;
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
     * saved scroll row. With a list and a service present it runs a pending auto-play: the
     * AutoPlayTrack index, or row 0 for a fresh launch. Playback starts only if the service is
     * inactive or paused on another list, and the request is cleared either way, so it is tried
     * once.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if( recyclerView.getAdapter() == null )
        {
            final AudioListAdapter adapter =
                    new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_radio249263 );
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if( adapter != null ) adapter.setPlaylist( playlist );
        }

        restoreListScrollPosition();

        if( playlist == null || audioService == null )
            return;

        boolean autoPlay = false;
        int autoPlayIndex = 0;

        if( autoPlayTrackIndex >= 0 )
        {
            autoPlay = true;
            autoPlayIndex = autoPlayTrackIndex;
            autoPlayTrackIndex = -1;
        }
        else if( shouldAutoStart )
        {
            autoPlay = true;
        }

        if( autoPlay )
        {
            boolean playingThis = playlist.isSameAs( audioService.getPlaylist() );

            // Auto-play starts only when the service is stopped, or paused on a different
            // list.
            if( !audioService.isActive() ||
                    ( audioService.isPaused() && !playingThis ) )
            {
                playTrack( autoPlayIndex );
            }
            shouldAutoStart = false;
        }
    }

    /**
     * Marks the row current. If the adapter has an item there and audioService is set, it pushes
     * this list to the service and starts a play intent with the index. trackTitleView is nulled
     * so the next updateNowPlayingUi rewrites the title. When the connection is not yet up the
     * same intent is used to bind; otherwise the UI refreshes now.
     */
    private void playTrack( int index )
    {
        if( playlist != null )
        {
            playlist.setCurrentIndex( index );
        }

        AudioItem audioItem = null;

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if( adapter != null )
            audioItem = (AudioItem) adapter.getItem( index );

        if( audioItem != null )
        {
            if( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.playerType = 3;
                audioService.setStartPaused( false );

                Intent intent = new Intent( audioService.getPlayAction(), null, this,
                        audioService.getClass() );
                intent.putExtra( "com.FenriDex.extra.TRACK_INDEX", index );

                startService( intent );

                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from the per-activity file used for list position, that
     * holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences( "com.FenriDex.AudioActivity", Activity.MODE_PRIVATE );
    }

    /**
     * Priority: the saved PLAYLIST_MODE, then the activity's list, then the service, then
     * SEQUENTIAL. A stored name that is not a PlaybackOrder constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.PlaybackOrder getPlaybackOrder()
    {
        String savedMode = getAudioPreferences().getString( "PLAYLIST_MODE", null );
        Playlist.PlaybackOrder mode = savedMode != null ? Playlist.PlaybackOrder.valueOf( savedMode ) : null;

        if( mode == null )
        {
            if( playlist != null )
            {
                mode = playlist.playbackOrder;
            }
            else if( audioService != null )
            {
                mode = audioService.getPlaybackOrder();
            }
            else
            {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Refreshes the now-playing area only when the service holds this list. While the service is
     * active it sets the title only when trackTitleView is null (the signal left by playTrack and
     * onStop), shows the position or "0:00", and starts progressUpdater after 1000 ms if playing.
     * An inactive service shows "0:00". The buttons follow isPlaying.
     */
    private void updateNowPlayingUi()
    {
        if( audioService == null || !isPlayingThisPlaylist() )
            return;

        if( audioService.isActive() )
        {
            if( trackTitleView == null )
                setTrackTitle(audioService.getTrackTitle());

            final int pos = audioService.getPosition();
            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

            if (audioService.isPlaying())
            {
                if (currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else
        {
            setTimeText( "0:00" );
        }

        updatePlayButtons( audioService.isPlaying() );
    }

    private void setTimeText( String pos )
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById( R.id.time_current );

        if (currentTimeView != null)
            currentTimeView.setText(pos);
    }

    /**
     * Swaps the refresh action for the indeterminate progress layout, or defers the swap until the
     * menu exists.
     */
    private void startRefreshAnimation()
    {
        if( refreshMenuItem != null )
        {
            // If the menu is already inflated, start the animation immediately
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
            startProgressWhenReady = false;
        }
        else
        {
            // Else set flag so when OptionsMenu is created, the animation will start
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh action and clears the deferred start, so a menu created later
     * will not begin the animation.
     */
    private void stopRefreshAnimation()
    {
        if( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, null );
        startProgressWhenReady = false;
    }

    /**
     * Empty or null messages are skipped; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast( String message )
    {
        if( message == null || message.length() == 0 )
            return;

        if( toast == null )
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
        if( toast != null )
        {
            toast.setText( message );
            toast.show();
        }
    }

    /**
     * True when the service is set, this activity has a list, and that list isSameAs the service's
     * list; most UI updates from the service depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Hands the current list to the manager through the static setCurrentPlaylist before starting
     * a SAVE request for Radio249263_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.FenriDex.Radio249263.PlaylistManager.action.SAVE",
                null, this, Radio249263_PlaylistManager.class );

        intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249263_playlist.json");

        Radio249263_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }

    /**
     * statusText is stored even when no title view is found, so the text survives until a view
     * exists or the state is saved.
     */
    private void setTrackTitle( String message )
    {
        statusText = message;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById( R.id.track_title );

        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    /**
     * Requests a LOAD of Radio249263_playlist.json with an age limit in milliseconds. The reply
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist. For
     * example, 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
     */
    private void loadPlaylistWithMaxAge( long maxAge )
    {
        Intent intent = new Intent( "com.FenriDex.Radio249263.PlaylistManager.action.LOAD",
                null, this, Radio249263_PlaylistManager.class );
        intent.putExtra( "com.FenriDex.PlaylistManager.extra.FILENAME", "Radio249263_playlist.json" );
        intent.putExtra( "com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    /**
     * Maps a SOUND_TYPE_ value to its display string for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName( int type )
    {
        int resId;

        switch( type )
        {
            case SOUND_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + Integer.toString( type ) );
        }

        return getString( resId );
    }

    /**
     * Returns "radio_event": "Radio" lowercased plus "_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio249263_activity_title );
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Class names of possible parent screens, read from the activity_000_classes array.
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

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets up views, restores saved fields, decides where the playlist comes from, and applies the
     * theme. The order matters: the controls stub is inflated before the buttons are looked up,
     * and saved flags such as showingTrackInfo are read before the load age is chosen. The
     * playlist step either builds the list at once or defers to the manager's broadcasts.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle( R.string.Radio249263_activity_title );

        final ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
        if( viewStub != null )
        {
            viewStub.setLayoutResource( R.layout.radio_controls );
            // With NO_ID the stub does not override the id that the inflated layout's root
            // declares.
            viewStub.setInflatedId(View.NO_ID);
            final View inflatedView = viewStub.inflate();
            if( inflatedView == null )
                viewStub.setVisibility( View.GONE );
        }

        // The button lookups run after the inflation, so they also search the freshly inflated
        // controls.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);        // Improves performance

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( appNameResId == -1 )
            appNameResId = AppUtils.getAppNameResId( this );

        boolean shoutcastStatusAvailable;

        // shoutcastStatusAvailable ends true when the info dialog was showing or a fetch was
        // pending at save time; it feeds the age passed to loadPlaylistWithMaxAge.
        if( savedInstanceState == null )
        {
            shoutcastStatusAvailable = false;
        }
        else
        {
            shoutcastStatusAvailable = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = shoutcastStatusAvailable;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if( trackInfoItem != null )
                shoutcastStatusAvailable = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // A restored status text is shown right away; setTrackTitle looks the view up itself.
            statusText = savedInstanceState.getString( "StatusText" );
            if( statusText != null )
            {
                setTrackTitle( statusText );
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean( "StartProgressWhenActionReady" );

            needRefreshAction =
                    savedInstanceState.getBoolean( "NeedRefreshAction" );

            playlistIsExpandable =
                    savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if( intent != null )
        {
            autoPlayTrackIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
            fromNotification = intent.getBooleanExtra( "fromNotification", false );
        }
        // Auto-play happens only on a fresh launch, so a recreated activity, or one opened from
        // the notification, leaves current playback alone.
        shouldAutoStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast delivers the list. On a fresh start the expandable flags are computed here
        // because no saved values exist, and a running expansion restarts the refresh animation.
        if( Radio249263_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            if( savedInstanceState == null )
            {
                playlistIsExpandable = Playlist.isExpandable( this,
                        R.array.Radio249263_track_types,
                        R.array.Radio249263_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if( Radio249263_PlaylistManager.isExpanding( this ) )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio249263_track_types,
                    R.array.Radio249263_track_files);
            if( playlistIsExpandable )
            {
                needRefreshAction = true;

                // Reload regardless of age if the track info dialog is being restored.
                loadPlaylistWithMaxAge( !showingTrackInfo && !shoutcastStatusAvailable ?
                        1000L * 60 * 60 * 24 : 0L );
            }
            else
            {
                // Non-expandable lists are built directly from the track files, titles,
                // descriptions and types arrays, with the saved playback order and repeat off, and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this );

                builder.name = "Radio249263/radio_playlist_9";

                Playlist.PlaylistBuilder tracksBuilder = builder.withResources( this, R.array.Radio249263_track_files,
                        R.array.Radio249263_track_titles, R.array.Radio249263_track_descriptions,
                        R.array.Radio249263_track_types );

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.playbackOrder = getPlaybackOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        final LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdHelper.loadAd( this, adLayout );

        final Display display = ((WindowManager) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        if( display != null )
            displayRotation = display.getRotation();

        // -1 asks applyThemeColor to derive the color from the toolbar theme.
        applyThemeColor( -1 );
    }

    /**
     * A vibrantColor of -1 means no swatch; any other value colors the controls' background. The
     * theme color is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady( int vibrantColor, final int themeColor )
    {
        if( vibrantColor != -1 )
        {
            toolbarSwatchColor = vibrantColor;
            LinearLayout parent = (LinearLayout) findViewById(R.id.music_controls);
            if( parent != null )
                parent.setBackgroundColor( toolbarSwatchColor );
        }

        applyThemeColor( themeColor );
    }

    /**
     * With themeColor -1, the primary color becomes the contrast color of the toolbar theme, or
     * keeps its current value when the theme attribute resolves to 0. secondaryColor blends the
     * theme resource with it when the attribute exists. The play, pause and stop icons are tinted
     * with SRC_IN and the title and time text are recolored; missing views are skipped.
     */
    private void applyThemeColor( int themeColor )
    {
        if( themeColor == -1 )
        {
            int styleId;

            styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if( styleId != 0 )
            {
                themeColor = ThemeUtils.getContrastColor( ThemeUtils.getThemeResource( this, styleId ) );
                primaryColor = themeColor;
            }
        }
        else
        {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;
        int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if( styleId != 0 )
        {
            secondaryColor = ThemeUtils.blendColors(
                    ThemeUtils.getThemeResource( this, styleId ), primaryColor );
        }

        ImageView imageView = (ImageView) findViewById( R.id.play );
        if (imageView != null)
        {
            imageView.setColorFilter( primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById( R.id.pause );
        if (imageView != null)
        {
            imageView.setColorFilter( primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById( R.id.track_title );
        if (textView != null)
        {
            textView.setTextColor( primaryColor );
        }

        textView = (TextView) findViewById( R.id.time_current );
        if (textView != null)
        {
            textView.setTextColor( primaryColor );
        }

        imageView = (ImageView) findViewById( R.id.stop );
        if (imageView != null)
        {
            imageView.setColorFilter( primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the control buttons. Pause and stop need a service. Play pushes this list to the
     * service and plays its current index, or 0 without a list. Previous and next go to the
     * service only when it holds this list; otherwise they just move the local current index and
     * redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if( view == null )
            return;

        switch( view.getId() )
        {
            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent( audioService.getPauseAction(), null, this,
                            audioService.getClass() );
                    startService(intent);
                }
                break;
                
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;

                    Intent intent = new Intent( audioService.getPlayAction(), null, this,
                            audioService.getClass() );

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra( "com.FenriDex.extra.TRACK_INDEX", index );
                    intent.putExtra( "com.FenriDex.extra.PLAYER_TYPE", 3 );

                    startService( intent );

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.stop:
                if( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this,
                            audioService.getClass() );
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent( audioService.getPreviousAction(), null, this,
                            audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if (playlist != null)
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
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent( audioService.getNextAction(), null, this,
                            audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if (playlist != null)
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
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
                break;

            case R.id.indicator_repeat:
            {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
                // toast. With no list it acts as if the mode were OFF, so the first tap picks
                // ONE_TRACK.
                switch (playlist != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF
                ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song ));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString( R.string.repeating_all_songs ));
                        break;
                }
                break;
            }
            case R.id.indicator_shuffle:
            {
                // Shuffle toggles against getPlaybackOrder, so the saved preference decides the
                // current state.
                if( getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL )
                    setShuffleMode( Playlist.PlaybackOrder.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                else
                    setShuffleMode( Playlist.PlaybackOrder.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                break;
            }
        }
    }

    /**
     * doDefault marks an item as consumed. Repeat items act only with a list; shuffle items act
     * but let the base class decide the return value. Refresh saves the list position before
     * expanding. Share uses the service's title unless it equals no_track, plus the uri for web
     * items; without an active service it uses formatNowPlaying on the current row. Empty text
     * becomes listening_to with the app name.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean doDefault = false;

        switch( item.getItemId() )
        {
            case R.id.repeat_mode_off:
            {
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    doDefault = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    doDefault = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    doDefault = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode( Playlist.PlaybackOrder.SEQUENTIAL, null );
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode( Playlist.PlaybackOrder.SHUFFLE, null );
                break;
            }
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                doDefault = true;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                doDefault = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this,
                            audioService.getClass() );
                    startService(intent);
                }

                doDefault = true;
                break;
            }
            case R.id.share:
            {
                String extraText = "";
                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getTrackTitle();
                    if( nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals( getString( R.string.no_track ) ) )
                    {
                        extraText = getString( R.string.listening_to, nowPlaying );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if( audioItem != null && audioItem.isWebUrl() )
                    {
                        if( extraText.length() > 0 )
                            extraText += " ";
                        extraText += audioItem.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    extraText = Radio249263.this.formatNowPlaying( audioItem );
                }
                if (extraText.length() == 0)
                    extraText = getString(R.string.listening_to,
                            AppUtils.getDisplayName(this, appNameResId));

                Intent sendIntent = new Intent( Intent.ACTION_SEND );
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);

                startActivity(sendIntent);

                doDefault = true;
                break;
            }
        }

        if( doDefault || super.onOptionsItemSelected( item ) )
            return true;

        return false;
    }

    /**
     * Inflates the radio menu, forces share to show as an icon, and keeps the refresh action only
     * when needRefreshAction is set. The kept item is stored in refreshMenuItem so a deferred
     * animation can start now. The base class's three-argument variant is called last.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);

                if( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if( startProgressWhenReady )
            {
                // An animation requested before the menu existed starts now.
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The base call runs first, then the ad is loaded again into the same content layout used
        // in onCreate.
        super.onDelayedAdLoad();

        AdHelper.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Builds the two managed dialogs. OK and cancel on the info dialog clear showingTrackInfo, so
     * it isn't saved as showing. Cancelling the progress dialog cancels the running task and
     * removes the dialog, so the next showDialog builds a fresh one; with no task, cancelling
     * changes nothing here.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch( id )
        {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null );

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTaskRef != null)
                        {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            trackInfoItem = null;

                            removeDialog( DIALOG_GETTING_TRACK_INFO_ID );
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog( final int id, Dialog dialog )
    {
        // Prepare runs on every showDialog and also when the framework restores managed dialogs
        // after recreation, which is why the fetch starts here rather than in onCreateDialog.
        super.onPrepareDialog( id, dialog );

        switch( id )
        {
            case DIALOG_TRACK_INFO_ID:
            {
                // Sections are filled only while showingTrackInfo holds and the view exists.
                if( !showingTrackInfo || trackInfoView == null )
                    break;

                View heading, verticalLine;
                TextView textView;
                CharSequence text;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if( textView != null )
                {
                    // An empty or null title shows track_has_no_title.
                    if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        text = trackInfoTitle;
                    else
                        text = getString( R.string.track_has_no_title );
                    textView.setText( text );
                }

                // Each optional section (artist, album, year, the status block and the
                // description) shows its heading, divider line and text together, or hides all
                // three.
                heading = (View) trackInfoView.findViewById( R.id.artist_heading );
                verticalLine = (View) trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if( heading != null )
                        heading.setVisibility(View.VISIBLE);
                    if( verticalLine != null )
                        verticalLine.setVisibility(View.VISIBLE);
                    if( textView != null )
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( heading != null )
                        heading.setVisibility(View.GONE);
                    if( verticalLine != null )
                        verticalLine.setVisibility( View.GONE );
                    if( textView != null )
                        textView.setVisibility(View.GONE );
                }

                heading = (View) trackInfoView.findViewById( R.id.album_heading );
                verticalLine = (View) trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if( verticalLine != null )
                        verticalLine.setVisibility( View.VISIBLE );
                    if( textView != null )
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( heading != null )
                        heading.setVisibility( View.GONE );
                    if( verticalLine != null )
                        verticalLine.setVisibility( View.GONE );
                    if( textView != null )
                        textView.setVisibility( View.GONE );
                }

                heading = (View) trackInfoView.findViewById( R.id.year_heading );
                verticalLine = (View) trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if( verticalLine != null )
                        verticalLine.setVisibility( View.VISIBLE );
                    if( textView != null )
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( heading != null )
                        heading.setVisibility( View.GONE );
                    if( verticalLine != null )
                        verticalLine.setVisibility( View.GONE );
                    if( textView != null )
                        textView.setVisibility(View.GONE );
                }

                heading = (View) trackInfoView.findViewById( R.id.shoutcast_heading );
                verticalLine = (View) trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if( verticalLine != null )
                        verticalLine.setVisibility( View.VISIBLE );
                    if( textView != null )
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( heading != null )
                        heading.setVisibility( View.GONE );
                    if( verticalLine != null )
                        verticalLine.setVisibility( View.GONE );
                    if( textView != null )
                        textView.setVisibility( View.GONE );
                }

                heading = (View) trackInfoView.findViewById( R.id.description_heading );
                verticalLine = (View) trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if( trackInfoDescription != null &&
                        trackInfoDescription.length() > 0 )
                {
                    if( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if( verticalLine != null )
                        verticalLine.setVisibility( View.VISIBLE );
                    if( textView != null )
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility( View.VISIBLE );

                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has laid out the newly set text; scrolling earlier would find no
                        // content height to move within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if( scrollView != null )
                        {
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if( heading != null )
                        heading.setVisibility( View.GONE );
                    if( verticalLine != null )
                        verticalLine.setVisibility( View.GONE );
                    if( textView != null )
                        textView.setVisibility( View.GONE );
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO_ID:
            {
                // A null item (the fetch finished or was never set) closes the progress dialog in
                // a posted runnable rather than during prepare.
                final AudioItem item = trackInfoItem;
                if( item == null )
                {
                    if( handler != null )
                        handler.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog( DIALOG_GETTING_TRACK_INFO_ID );
                            }
                        } );
                    break;
                }

                // Live streams that failed before skip the request and show empty metadata. Others
                // start a LiveStreamInfoTask whose success and error both end in showTrackInfo,
                // and an error also records the uri in lastBadPage.
                if( item.trackType.isLiveStream() )
                {
                    if( !differsFromLastBad( item.uri ) )
                    {
                        showTrackInfo( item, StreamMetadata.empty() );
                        break;
                    }

                    trackInfoItem = item;
                    LiveStreamInfoTask.LiveStreamInfoTaskCallback listener = new LiveStreamInfoTask.LiveStreamInfoTaskCallback()
                    {
                        @Override
                        public void onInfoSuccess( String url, StreamMetadata streamMetadata )
                        {
                            showTrackInfo( item, streamMetadata );
                        }

                        @Override
                        public void onInfoComplete( String url, StreamMetadata streamMetadata, String html )
                        {
                        }

                        @Override
                        public void onInfoError( String url )
                        {
                            // Remember the stream that gave no metadata so it isn't queried again.
                            lastBadPage = item.uri;

                            showTrackInfo( item, StreamMetadata.empty() );
                        }
                    };

                    LiveStreamInfoTask liveInfoTask =
                            new LiveStreamInfoTask( listener );
                    trackInfoTaskRef = liveInfoTask;
                    liveInfoTask.execute( item.uri );
                    break;
                }

                trackInfoItem = item;

                // Shared callback for asset and HTTP files. Success posts the album, artist and
                // year into the dialog fields and shows the info dialog, while an error only
                // closes the progress dialog. Both clear the task and item first.
                AssetInfoTask.AssetInfoTaskCallback httpTrackInfoListener = new AssetInfoTask.AssetInfoTaskCallback()
                {
                    @Override
                    public void onInfoSuccess( String url, final AudioMetadata metadata )
                    {
                        trackInfoTaskRef = null;
                        trackInfoItem = null;

                        if( handler == null )
                            return;

                        handler.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog( DIALOG_GETTING_TRACK_INFO_ID );

                                trackInfoTitle = item.title;
                                trackInfoAlbum = metadata.album;
                                trackInfoArtist = metadata.artist;
                                trackInfoYear = metadata.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog( DIALOG_TRACK_INFO_ID );
                            }
                        } );
                    }

                    @Override
                    public void onInfoError( String url )
                    {
                        trackInfoTaskRef = null;
                        trackInfoItem = null;

                        if( handler != null )
                            handler.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog( DIALOG_GETTING_TRACK_INFO_ID );
                                }
                            } );
                    }
                };

                // Asset tracks are read from the APK, prefixed by the playlist folder when there
                // is one. playlist can still be null here while an expandable list loads.
                if( item.isAsset() )
                {
                    AssetInfoTask task = new AssetInfoTask( httpTrackInfoListener );
                    trackInfoTaskRef = task;
                    try
                    {
                        String assetPath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if( folder != null && !"".equals( folder ) )
                            assetPath = folder + "/" + assetPath;
                        // openFd can throw IOException, such as for a missing or compressed asset;
                        // that path clears the fetch state and closes the progress dialog.
                        task.execute( getAssets().openFd( assetPath ) );
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace();

                        trackInfoTaskRef = null;
                        trackInfoItem = null;

                        if( handler != null )
                            handler.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog( DIALOG_GETTING_TRACK_INFO_ID );
                                }
                            } );
                    }
                    break;
                }

                // Any other row is treated as a remote uri and fetched by HttpTrackInfoTask.
                HttpTrackInfoTask task = new HttpTrackInfoTask( httpTrackInfoListener );
                trackInfoTaskRef = task;
                task.execute( item.uri );
                break;
            }
        }
    }

    /**
     * Only expandable lists react. The AdHelper refresh runs, then the manager's saved status
     * decides between expanding again (EXPANDED) and loading with a one-day age limit (SAVED).
     * Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if( !playlistIsExpandable )
            return;

        AdHelper.refresh();

        PlaylistStatus status =
                Radio249263_PlaylistManager.readStatus( this );

        if( status == PlaylistStatus.EXPANDED )
        {
            expandPlaylist();
        }
        else if( status == PlaylistStatus.SAVED )
        {
            loadPlaylistWithMaxAge( 1000 * 60 * 60 * 24 ); // 24 hours (24h:60m:60s:1000ms)
        }
    }

    /**
     * Binds to AudioService with a START intent unless already bound or binding, registers the
     * three local receivers if onStop left them null, and refreshes the now-playing area. onStop
     * undoes the registrations, so each start pairs with one stop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        PlayerType preferredPlayer = PodcastPreferences.getPlayerType( this );
        playerType = preferredPlayer;

        if( !serviceBound && !serviceBindRequested )
        {
            serviceBindRequested = true;

            Intent intent = new Intent( "com.FenriDex.audio.action.START", null, this,
                    AudioService.class );
            intent.putExtra( "com.FenriDex.extra.PLAYER_TYPE", 3 );

            bindService( intent,
                    audioServiceConnection, Context.BIND_AUTO_CREATE );
        }

        if( audioServiceReceiver == null )
        {
            final IntentFilter filter = new IntentFilter( "com.FenriDex.broadcast.STATE_CHANGED" );
            filter.addAction( "com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.FenriDex.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.FenriDex.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.FenriDex.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "com.FenriDex.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.FenriDex.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "com.FenriDex.Radio249263.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.FenriDex.Radio249263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.FenriDex.Radio249263.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.FenriDex.Radio249263.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.FenriDex.Radio249263.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved each time the screen leaves the foreground.
        saveListState();

        isRetainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        isRetainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate. The info dialog's scroll offset is
     * taken from the live view only while the dialog is showing; otherwise it is not written and
     * onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        if( trackInfoItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
        outState.putString("LastBad7Html", lastBadPage);

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if( showingTrackInfo && trackInfoView != null )
        {
            View trackInfoScrollView = (View) trackInfoView.findViewById( R.id.scrollview );
            if( trackInfoScrollView != null )
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );

        outState.putBoolean( "PlaylistIsExpandable", playlistIsExpandable );

        outState.putString( "StatusText", statusText );
    }

    @Override
    public void onStop()
    {
        // Saves an expandable list unless the manager is already saving or expanding, cancels the
        // cache task, unbinds from the audio service, and unregisters the receivers. Cached views
        // are dropped and the refresh animation is stopped so the next start begins from scratch.
        super.onStop();

        if( playlistIsExpandable &&
                !Radio249263_PlaylistManager.isSavingOrExpanding( this ) )
            savePlaylist();

        if( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            // Only disconnect listener, don't stop the audio!
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any info fetch and forgets the service reference before the base teardown runs.
        if( trackInfoTaskRef != null )
        {
            trackInfoTaskRef.cancel( true );
            trackInfoTaskRef = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Reacts to the audio service's local broadcasts, but only while the service holds this
     * activity's list, so another list's playback cannot change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( !isPlayingThisPlaylist() )
                return;

            if( "com.FenriDex.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateText = intent.getStringExtra( "com.FenriDex.extra.STATE" );
                intent.getIntExtra( "com.FenriDex.extra.PLAYER_TYPE", 0 );
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf( stateText );

                switch( state )
                {
                    // Stopped resets the seek bar and time to zero, shows play, and stops blinking
                    // with the time visible. It blanks the title unless the title is null or the
                    // no_track text.
                    case Stopped:
                        if( seekBar == null )
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        if( seekBar != null )
                            seekBar.setProgress(0);
                        setTimeText( "0:00" );

                        updatePlayButtons( false );

                        if (blinkTimer != null &&
                                currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's title and the pause button and resets the
                    // position. Playing defers to updateNowPlayingUi for title and progress.
                    // Paused shows play and starts blinking.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayButtons( true );
                        if (blinkTimer != null &&
                                currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if (seekBar != null)
                            seekBar.setProgress( 0 );
                        setTimeText("0:00");
                        break;
                    case Playing:
                        {
                        updateNowPlayingUi();

                        updatePlayButtons( true );
                        if (blinkTimer != null &&
                                currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        break;
                        }
                    case Paused:
                        updatePlayButtons( false );
                        if( blinkTimer != null )
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // After any state change every row is redrawn, so play indicators in the list
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "com.FenriDex.broadcast.POSITION_CHANGED".equals( action ) )
            {
                int seekPosition;

                if (seekBar != null )
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    seekPosition = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekPosition = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if( "com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String nowPlaying = intent.getStringExtra(
                        "com.FenriDex.extra.NOW_PLAYING_TEXT" );

                // Overwrite status text *if* the service isn't stopped or
                // there's no current track.
                if( nowPlaying == null || nowPlaying.length() == 0 )
                {
                    nowPlaying = getString( R.string.no_track );
                }
                else if( audioService != null &&
                        audioService.getPlayerState() ==
                                AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString( R.string.no_track)) )
                {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if( "com.FenriDex.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if( "com.FenriDex.broadcast.ERROR".equals( action ) )
            {
                // Errors replace the title with the message; a missing message leaves the title as
                // it is.
                String errorMessage = intent.getStringExtra(
                        "com.FenriDex.extra.ERROR_MESSAGE");
                if( errorMessage != null )
                    setTrackTitle( errorMessage );
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( "com.FenriDex.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if( "com.FenriDex.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the delivered list,
     * NOT_LOADED starts an expansion, and ERROR stops the refresh animation only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( "com.FenriDex.Radio249263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before playlist is replaced, so it asks whether the service had no list
                // or had the old one; only then is the new list pushed to the service.
                boolean playingThis = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs( playlist ) );

                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder =
                        getPlaybackOrder();

                Playlist loadedPlaylist = Radio249263_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    // The loaded list is given repeat OFF and the saved playback order, replacing
                    // the values it came with.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncWithServicePlaylist( playlist );

                    refreshPlaylistView();
                    // After syncing and redrawing, the list is handed back to the manager to save.
                    savePlaylist();

                    if( playingThis )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if( audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused )
                    {
                        if( blinkTimer != null ) blinkTimer.start();
                    }
                }
            }
            else if( "com.FenriDex.Radio249263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                expandPlaylist();
            }
            else if( "com.FenriDex.Radio249263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // The same steps as LOADED without a save, since expandPlaylist already asked the
                // manager to save after expanding. The refresh animation stops even when no list
                // arrived.
                boolean playingThis = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs( playlist ) );

                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder =
                        getPlaybackOrder();

                Playlist loadedPlaylist = Radio249263_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncWithServicePlaylist( playlist );

                    refreshPlaylistView();

                    if( playingThis )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if( "com.FenriDex.Radio249263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if( "com.FenriDex.Radio249263.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String statusStr = intent.getStringExtra( "com.FenriDex.PlaylistManager.extra.STATUS" );
                if( statusStr != null )
                {
                    // valueOf throws if STATUS is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusStr );
                    switch( status )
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

    /**
     * Builds "title (album, artist, year)", skipping the missing parts and adding the uri when it
     * is shareable. For example, "Song" with album "A" and year "1999" gives "Song (A, 1999)".
     * Without a title, only the uri is used. An empty text gives "" instead of the wrapped string.
     */
    private String formatNowPlaying( AudioItem audioItem )
    {
        String nowPlaying = "";
        if( audioItem != null )
        {
            String title = audioItem.title;
            if( title != null && title.length() > 0 )
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if( haveAlbum || haveArtist || haveYear )
                {
                    title += " (";

                    // Artist only gives "Song (B)", and artist with year gives "Song (B, 2001)";
                    // the album, when present, always comes first.
                    if( haveAlbum )
                    {
                        title += album;

                        if( haveArtist )
                            title += ", " + artist;
                        if( haveYear )
                            title += ", " + year;
                    }
                    else if( haveArtist )
                    {
                        title += artist;
                        if( haveYear )
                            title += ", " + year;
                    }
                    else if( haveYear )
                    {
                        title += year;
                    }
                    title += ")";
                }

                if( audioItem.isWebUrl() )
                {
                    if( title.length() > 0 )
                        title += " ";
                    title += audioItem.uri;
                }

                nowPlaying = title;
            }
            else
            {
                String link = audioItem.uri;
                if( link != null && link.length() > 0 )
                {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // A non-empty result is wrapped in the "listening to" string.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Background pass over the activity's list that reconciles cache records with files on disk,
     * connectivity and the service's current track, and returns whether any row changed. It reads
     * the activity's playlist and services from the worker thread. onPostExecute redraws the
     * adapter on the UI thread when something changed and the task wasn't cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio249263 activity;

        @Override
        protected Object doInBackground( Object[] objects )
        {
            boolean updateAdapter = false;

            if( activity.playlist != null && activity.audioCacheService != null )
            {
                boolean connected = NetworkUtils.isOnline();
                // Queued downloads start only on Wi-Fi, and being online is also required to keep
                // a download marked as present.
                boolean wiFiSupported = NetworkUtils.isWifi();

                if( activity.audioService != null )
                {
                    boolean playingThis =
                            activity.playlist.isSameAs(
                                    activity.audioService.getPlaylist() );

                    // When another list is playing, AudioItem.empty() stands in for the current
                    // item.
                    AudioItem nowPlayingItem = playingThis ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int count = activity.playlist.size();

                    // The loop checks isCancelled on each row, so a cancel from onStop ends it
                    // between rows.
                    for( int index = 0; index < count && !isCancelled(); ++index )
                    {
                        AudioItem audioItem = activity.playlist.getItem( index );
                        if( audioItem == null )
                            continue;

                        String uri = audioItem.uri;
                        boolean nowPlaying = audioItem.sameAs( nowPlayingItem );

                        if( activity.audioCacheService.hasItem( uri ) )
                        {
                            CacheItem item = activity.audioCacheService.getItem( uri );

                            // A row marked downloaded stays so only when online and its file
                            // exists; otherwise the flag is cleared. For example, going offline
                            // clears the downloaded flag on every recorded row on the next pass.
                            if( item.downloaded )
                            {
                                if( !( connected && activity.cachedFileExists( item.fileName ) ) )
                                {
                                    activity.audioCacheService.setItemDownloaded( uri, false );
                                    updateAdapter = true;
                                }
                            }
                            else if( item.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                if( connected && activity.cachedFileExists( item.fileName ) )
                                    activity.audioCacheService.setItemDownloaded( uri, true );
                                else
                                    activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                                updateAdapter = true;
                            }

                            CacheItem.CacheState state =
                                    item.state;

                            // A queued, cacheable, non-live row starts downloading on Wi-Fi. A row
                            // still marked PLAYING or STREAMING that is not the playing track
                            // becomes STOPPED.
                            if( wiFiSupported &&
                                    state == CacheItem.CacheState.QUEUED )
                            {
                                if( audioItem.isCacheable() &&
                                        !audioItem.trackType.isLiveStream() )
                                {
                                    activity.audioCacheService.startDownload( audioItem.uri );
                                }
                            }
                            else if( ( state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING ) &&
                                    ( !playingThis || !nowPlaying ) )
                            {
                                activity.audioCacheService.setItemStatus(
                                        uri, CacheItem.CacheState.STOPPED );

                                updateAdapter = true;
                            }
                        }

                        // The playing row's state mirrors the service: STREAMING or PLAYING while
                        // playing, and PAUSED when paused. Any other service state leaves it
                        // untouched.
                        if( playingThis && nowPlaying )
                        {
                            CacheItem.CacheState state;

                            if( activity.audioService.isPlaying() )
                            {
                                if( activity.audioService.isStreaming() )
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            }
                            else if( activity.audioService.isPaused() )
                            {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }

                            activity.audioCacheService.setItemStatus( uri, state );
                            updateAdapter = true;
                        }
                    }
                }
                else
                {
                    final int count = activity.playlist.size();

                    for( int index = 0; index < count && !isCancelled(); ++index )
                    {
                        AudioItem audioItem = activity.playlist.getItem( index );
                        if( audioItem == null )
                            continue;

                        String uri = audioItem.uri;
                        if( activity.audioCacheService.hasItem( uri ) )
                        {
                            CacheItem item = activity.audioCacheService.getItem( uri );

                            if( item.downloaded )
                            {
                                if( connected && activity.cachedFileExists( item.fileName ) )
                                    continue;

                                activity.audioCacheService.setItemDownloaded( uri, false );
                            }
                            else
                            {
                                if( item.state != CacheItem.CacheState.DOWNLOADED )
                                    continue;

                                if( connected && activity.cachedFileExists( item.fileName ) )
                                    activity.audioCacheService.setItemDownloaded( uri, true );
                                else
                                    activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                            }
                            updateAdapter = true;
                        }
                    }
                }
            }
            else if( activity.playlist != null )
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return updateAdapter;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute( Object result )
        {
            // doInBackground returns its boolean, autoboxed, so the cast to Boolean holds.
            boolean updateAdapter = ( Boolean ) result;

            if( !isCancelled() &&
                    updateAdapter &&
                    activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

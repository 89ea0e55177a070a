/*
 * Shows a playlist of radio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, stop, previous, next, shuffle and repeat controls. onCreate
 * either builds the playlist straight from resource arrays or, when Playlist.isExpandable says so,
 * asks Radio249250_PlaylistManager to load or expand it; the result comes back as a local
 * broadcast to PlaylistManagerReceiver. onStart binds the service and registers three local
 * receivers, and onStop saves an expandable playlist, unbinds and unregisters them, so the two
 * calls must stay paired. Row context menus start track-info lookups (progress dialog, then info
 * dialog), downloads through AudioCacheService, playback actions and ringtone requests that may
 * first pass through permission prompts. Playback state flows back from the service as broadcasts,
 * which update the title, time text, seek bar and play/pause buttons only while this list is the
 * one the service holds.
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
 * Serves as its own click listener for the transport buttons and as the adapter's track-click and
 * context-menu listener, so every button press and row action ends up in this class's handlers.
 */
public class Radio249250 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean firstRun = true;

    /**
     * Shared across instances; isParentReachable asks it whether a parent activity can be reached
     * for this activity.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet looked up; onCreate fills it once from AppUtils, and the share paths use it
	 * as the fallback name when no track text can be built.
	 */
	int appNameResId = -1;

	/**
	 * Together with pendingTrackIndex, holds a ringtone, notification or alarm request (codes 1,
	 * 2, 3) and its track index while a permission dialog or the system settings screen is open;
	 * -1 in both means nothing is pending, and every path that completes or abandons the request
	 * resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Broadcast Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Created and registered in onStart only when null; onStop unregisters it and sets it back to
	 * null, so each start registers exactly one instance.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and cleared in onStop so a running sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Set from onToolbarSwatchReady and used as the background of the music controls.
	 */
	private int toolbarColor;

	// Track info
	AudioItem pendingItem;
	/**
	 * Running info task, kept so the progress dialog's cancel handler and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the uri of the last live stream whose lookup returned no metadata, so isNewBadHtml can
	 * skip querying it again; volatile so a write made on any thread is visible to the reader.
	 */
	volatile String lastBadHtml;

	/**
	 * Non-null only when onCreateOptionsMenu kept the refresh item; startRefreshSpinner falls back
	 * to setting startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it, and
	 * it is saved in instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only on a fresh start not launched from the notification; the first place that attempts
	 * autoplay clears it, so the first track auto-plays at most once per start.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * Decides whether the refresh menu item is kept; it is true whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Chooses between the manager-driven load/expand path and building the playlist directly from
	 * resources; it also decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set while a configuration-change instance is being retained and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Reused by showToast so a new message replaces the text of the same Toast instead of creating
	 * another one.
	 */
	private Toast toast = null;

	// View references (cached)
	private View trackInfoView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ActiveLoader activeLoader;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	// Theme/color-related
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	// State
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Set by cacheConnection's callbacks.
	 */
	private boolean cacheBound;
	/**
	 * Gates the matching context-menu entries and handlers; as initialised, ringtone, notification
	 * and alarm entries are not offered while share is.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Controls whether the toolbar shows the share action or removes it.
	 */
	private boolean shareActionAllowed = true;
		/**
		 * True while the info dialog is up; saved so a restored activity knows it, and it also
		 * makes onCreate load the playlist with a maximum age of 0.
		 */
		boolean showingTrackInfo;

		/**
		 * The info dialog's contents, filled by fillTrackInfo; kept as fields so they survive
		 * through instance state and onPrepareDialog can refill a recreated dialog.
		 */
		String trackInfoTitle;
		String trackInfoAlbum;
		String trackInfoArtist;
		String trackInfoYear;
		String trackInfoShoutcast;
		String trackInfoDescription;
		/**
		 * Saved vertical scroll of the info dialog, reapplied after layout; showTrackInfo resets
		 * it to 0 for each new lookup.
		 */
		int trackInfoScrollY;
	/**
	 * Flipped on every blink tick; decides whether the next tick shows or hides the current-time
	 * view.
	 */
	private boolean titleVisible = false;
	/**
	 * Last text passed to setTrackTitle, saved in instance state; the Stopped and now-playing
	 * handlers compare it with the no_track string.
	 */
	private String statusText;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	// Services
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Created on the thread that builds the activity, and used to post info-dialog work back to
	 * it.
	 */
	private final Handler handler = new Handler();
	/**
	 * The list shown in the RecyclerView; when it matches the service's list (isSameAs), it is
	 * replaced by the service's own instance so both share one current index and state.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;


	/**
	 * Display rotation captured in onCreate; -1 until read.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
	 * cleared once autoplay has been attempted.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio249250_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Reads the player type, binds AudioService unless a bind exists or is pending, registers the
	 * three local receivers that onStop removes, then refreshes the controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceBound && !bindPending)
		{
			bindPending = true;

			// The bind intent carries the START action and player type; BIND_AUTO_CREATE creates
			// the service if needed, and audioConnection receives the result.
			Intent intent = new Intent("com.FenriDex.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register the broadcast receivers.
		if (audioServiceReceiver == null)
		{
			// These actions are handled by AudioServiceReceiver, which ignores them while this
			// list is not the service's list.
			IntentFilter filter = new IntentFilter("com.FenriDex.broadcast.STATE_CHANGED");
			filter.addAction("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.FenriDex.broadcast.POSITION_CHANGED");
			filter.addAction("com.FenriDex.broadcast.TRACK_CHANGED");
			filter.addAction("com.FenriDex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.FenriDex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.FenriDex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.FenriDex.Radio249250.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.FenriDex.Radio249250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.FenriDex.Radio249250.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.FenriDex.Radio249250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.FenriDex.Radio249250.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
			
		// Does nothing until audioService is set; onServiceConnected calls it again once the
		// binding completes.
		updatePlaybackControls();
	}

	/**
	 * Tears down in reverse of onStart: saves an expandable playlist, cancels the cache sync,
	 * unbinds, unregisters each receiver and drops cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is written back through the manager, but not while the manager
		// reports it is saving or expanding.
		if (playlistExpandable && (!Radio249250_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylistToFile();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A pending bind is unbound too, since a bindService call already issued must be undone
		// even if onServiceConnected has not arrived yet.
		if (serviceBound || bindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these forces fresh lookups; updatePlaybackControls only sets the title while
		// trackTitleView is null, so the next start refreshes the title from the service.
		trackTitleView = null;
		seekBar = null;

		// Clears the action view and any deferred spinner request.
		stopRefreshSpinner();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
			// Marks that an instance is being retained for a configuration change; onPause clears
			// the flag.
			retainingInstance = true;
			return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending info item, the last bad stream uri, the info-dialog fields and scroll, the
	 * refresh flags and the status text under the keys onCreate reads back; the keys in both
	 * places must match exactly.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog is showing; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
     * Adds nothing to the base restore; the saved keys are read in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Called when the Activity is created.
	 *
	 * @param savedInstanceState If the Activity is being re-initialized after previously being shut down then this
	 * Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
	 * Note: Otherwise it is null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class runs first; the layout, toolbar and LocalBroadcastManager used by the
		// steps below depend on it.
		super.onCreate(savedInstanceState);

		Intent intent;

		// Get a reference to the LocalBroadcastManager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the Activity Title.
		setToolbarTitle(R.string.Radio249250_activity_title);

		// Inflate the radio controls into the music controls placeholder.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		// The placeholder is swapped for radio_controls; with NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout, and if inflation yields nothing the stub
		// is hidden.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only after the stub is inflated because they live in
		// radio_controls.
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

        // Set up the RecyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}

        // Update fields if restoring state.
	    boolean restoring = false;

        // Reads back every key written by onSaveInstanceState; missing strings come back null and
        // the scroll defaults to 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending info item means a lookup was interrupted, which later makes the playlist
            // load with a maximum age of 0.
            if (pendingItem != null)
            {
                restoring = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // setTrackTitle puts the restored text on screen and stores it in statusText again.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable= savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


		// Auto-play only on a fresh start that was not launched from the notification.
		boolean fromNotification = false;

        intent = getIntent();

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

		// Autoplay happens only on a fresh creation that was not launched from the notification; a
		// recreation after rotation never auto-plays.
		autoPlayOnLoad = (savedInstanceState == null) && (fromNotification == false);

		// When the manager is idle, the expandable check decides the path; an expandable list is
		// loaded through the manager with a maximum age of 86,400,000 ms (one day), or 0 when the
		// info dialog was showing or a lookup was pending.
		if (Radio249250_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio249250_track_types,
				R.array.Radio249250_track_files);

			if (playlistExpandable)
			{
				// Since playlist has not been loaded...
				needRefreshAction = true;

				long maxAge =  (((!showingTrackInfo) && (!restoring)) ? 86400000L : 0L);

				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable list is built at once from the four resource arrays with the
				// same name, source and id that expandPlaylist uses, the saved playback order and
				// repeat OFF.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.name = "Radio249250/radio_playlist_11";

				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
						R.array.Radio249250_track_files,
						R.array.Radio249250_track_titles,
						R.array.Radio249250_track_descriptions,
						R.array.Radio249250_track_types);

				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.playbackOrder = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();

				playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is already busy, so its result will arrive through
			// PlaylistManagerReceiver; on a fresh start the flags are recomputed, while a restored
			// activity keeps its saved flags.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio249250_track_types,
					R.array.Radio249250_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Make sure the refresh icon is visible
			if (Radio249250_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to derive the accent color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs: id 2 is the track-info box and id 3 the progress box shown
	 * while info is fetched; each is created once, and onPrepareDialog runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			// Track info dialog; its contents are set in onPrepareDialog().
			case 2:
			{
				// Kept in a field so onPrepareDialog can fill the same view each time the dialog
				// is shown.
				trackInfoView = LayoutInflater.from(this).
					inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						// Both OK and cancel clear showingTrackInfo, so a later save records that
						// the dialog is closed.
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
			}
            break;

			// Progress dialog shown while the track info is fetched.
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress box cancels the running task, drops the pending item and
				// removes the dialog, so the next showDialog(3) builds it afresh; with no task
				// running, the cancel changes nothing else.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if ((trackInfoTask != null))
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;

			default:
			{
				dialog = super.onCreateDialog(id);
			}
			break;
		}

		return dialog;
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields; for the progress dialog,
	 * starts the lookup that matches the pending track type, and every route ends in
	 * showTrackInfo, which swaps the progress box for the info box.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					String temp;

					// Title.
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					// The title row is always shown, falling back to track_has_no_title when the
					// title is null or empty.
					temp = "";

					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							temp = trackInfoTitle;
						}
						else
						{
							temp = getString(R.string.track_has_no_title);
						}

						textView.setText(temp);
					}
					// Artist.
					View header = null;
					View line = null;

					header = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = null;
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					temp = "";

					if (trackInfoArtist != null)
					{
						temp = trackInfoArtist;
					}

					// Artist, album, year, stream info and description each show their heading,
					// divider and text only when the text is non-empty; a null field counts as
					// empty, so its section is hidden.
					if (temp.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(temp);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Album.
					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = null;
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					temp = "";

					if (trackInfoAlbum != null)
					{
						temp = trackInfoAlbum;
					}

					if (temp.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(temp);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Year.
					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = null;
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					temp = "";

					if (trackInfoYear != null)
					{
						temp = trackInfoYear;
					}

					if (temp.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(temp);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast Info.
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = null;
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					temp = "";

					if (trackInfoShoutcast != null)
					{
						temp = trackInfoShoutcast;
					}

					if (temp.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(temp);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Description.
					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = null;
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					temp = "";

					if (trackInfoDescription != null)
					{
						temp = trackInfoDescription;
					}

					if (temp.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
	
						if (textView != null)
						{
							textView.setText(temp);
							textView.setVisibility(View.VISIBLE);

							// Scroll back to the saved position.
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								final ScrollView scrollViewFinal = scrollView;
								scrollViewFinal.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollViewFinal.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			// A final local copy lets the callbacks use the item even after the pendingItem field
			// has been cleared.
			final AudioItem currentPendingItem = pendingItem;

			if (currentPendingItem != null)
			{
				if (currentPendingItem.trackType.isLiveStream())
				{
					// A live stream is queried only when its uri differs from lastBadHtml; for the
					// stream that last returned no metadata, the dialog is shown at once with
					// empty metadata.
					if (isNewBadHtml(currentPendingItem.uri))
					{
						pendingItem = currentPendingItem;

						LiveStreamInfoTask.LiveStreamInfoTaskCallback listener = new LiveStreamInfoTask.LiveStreamInfoTaskCallback()
						{
							@Override
							public void onInfoSuccess(String url, StreamMetadata metadata)
							{
							}

							@Override
							public void onInfoError(String url)
							{
							}

							@Override
							public void onInfoComplete(String url, StreamMetadata metadata, String html)
							{
								// Remember a stream that returned no metadata so it is not queried again.
								if ((metadata == null) || (metadata == StreamMetadata.empty()))
								{
									lastBadHtml = currentPendingItem.uri;
								}

								showTrackInfo(currentPendingItem, metadata, null);
							}
						};

						LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(listener);

						trackInfoTask = liveStreamInfoTask;
						liveStreamInfoTask.execute(new String[] {currentPendingItem.uri});
						return;
					}

					// Known-bad or null-uri stream: no lookup, empty metadata.
					showTrackInfo(currentPendingItem, StreamMetadata.empty(), null);
					return;
				}

				pendingItem = currentPendingItem;

				AssetInfoTask.AssetInfoTaskCallback listener = new AssetInfoTask.AssetInfoTaskCallback()
				{
					@Override
					public void onInfoSuccess(String url, AudioMetadata metadata)
					{
						showTrackInfo(currentPendingItem, null, metadata);
					}

					@Override
					public void onInfoError(String url)
					{
						showTrackInfo(currentPendingItem, null, null);
					}
				};

				// Assets are read through a file descriptor; the path is prefixed with the
				// playlist folder when there is one, so folder "music" and uri "a.mp3" open
				// "music/a.mp3", while a null or empty folder opens "a.mp3".
				if (currentPendingItem.isAsset())
				{
					AssetInfoTask getAssetInfo = new AssetInfoTask(listener);

					trackInfoTask = getAssetInfo;
	
					try
					{
						String filename = currentPendingItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;
	
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor, which sends control to the catch below.
						getAssetInfo.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;

						// On failure the lookup state is cleared and the dialog is still shown,
						// with empty metadata, so the title and description remain visible.
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(currentPendingItem, StreamMetadata.empty(), null);
								}
							});
						}

						return;
					}
				}

				// Any other track goes through the HTTP lookup with the same callback; on error
				// the dialog shows the item without tags.
				HttpTrackInfoTask getHttpTrackInfo = new HttpTrackInfoTask(listener);

				trackInfoTask = getHttpTrackInfo;
	
				getHttpTrackInfo.execute(new String[] {currentPendingItem.uri});
				return;
			}

			// With no pending item there is nothing to fetch, so the progress box is removed again
			// in a posted step.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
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
	 * The share item becomes an always-visible action with its icon, or is removed; the refresh
	 * item is kept only when needRefreshAction is set, and capturing it lets a spinner requested
	 * before the menu existed start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionAllowed)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// If the expansion task was not complete...
			if (startProgressWhenReady == true)
			{
				// ...start the refresh spinner.
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * For an expandable list, asks the manager's status on return: EXPANDED expands again, SAVED
	 * reloads with a maximum age of one day, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio249250_PlaylistManager.getStatus(this);
			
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
	public void onPause()
	{
		super.onPause();

		// Saving here lets restoreListPosition return to the same row after the activity comes
		// back or the list is rebuilt.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onDestroy()
	{
		// Cancelling stops a lookup from finishing into a destroyed activity; the service
		// reference is dropped as well.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Overrides without calling super, so the base class's leave-hint handling does not run for
	 * this activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		// intentionally do nothing
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// After the base delayed-load work, the ad is loaded into the same content layout that
		// onCreate uses.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * This method is invoked when an item in the options menu is
	 * selected.
	 *
	 * @param item - The item that was selected
	 * @return true if the item was handled here, otherwise the result of the default processing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each handled branch sets handled so true is returned; repeat entries count only when a
		// playlist exists, while the shuffle entries change the order but leave handled false, so
		// the item still reaches super.onOptionsItemSelected.
		boolean handled = false;
		Playlist.PlaybackOrder playlistOrder = null;
		Playlist.RepeatMode repeatMode = null;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				handled = true;

				// This action only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.stop:
			{
				handled = true;

				if (audioService != null)
				{
					// Stop goes through startService with the service's own stop action rather
					// than a direct call.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
			}
			break;

			case R.id.refresh:
			{
				handled = true;

				// The position is saved before expanding so the rebuilt list scrolls back to the
				// same row.
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case R.id.share:
			{
				handled = true;

				String shareText = "";
				String title = "";

				// While the service is active, the text is listening_to with the track title
				// (unless it is empty or the no_track string), followed by the uri when the item
				// is a web URL; otherwise it is built from the playlist's current item, and if
				// still empty it falls back to the app name.
				if ((audioService != null) && audioService.isActive())
				{
					title = audioService.getTrackTitle();

					if ((title != null) &&
						(title.length() > 0) &&
						(title.equals(getString(R.string.no_track)) == false))
					{
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem currentTrack = audioService.getCurrentItem();

					if (currentTrack != null)
					{
						if (currentTrack.isWebUrl())
						{
							if (shareText.length() > 0)
							{
								shareText += " ";
							}

							shareText += currentTrack.uri;
						}
					}
				}
				else
				{
					if ((playlist != null) &&
						(playlist.getCurrentIndex() != -1))
					{
						AudioItem currentTrack = playlist.getCurrentItem();

						shareText = buildListeningToText(currentTrack);
					}
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getDisplayName(this, appNameResId));
				}

				// Hands the text to any app that accepts plain-text ACTION_SEND.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					handled = true;

					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					handled = true;

					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
			}
			break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					handled = true;

					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
			}
			break;

			case R.id.shuffle_mode_on:
			{
				playlistOrder = Playlist.PlaybackOrder.SHUFFLE;
				setPlaylistMode(playlistOrder, null);
			}
			break;

			case R.id.shuffle_mode_off:
			{
				playlistOrder = Playlist.PlaybackOrder.SEQUENTIAL;
				setPlaylistMode(playlistOrder, null);
			}
			break;

			default:
			{
			}
			break;
		}

		if (handled)
		{
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Clears the lookup state at once, then posts the UI work: remove the progress box, fill the
	 * fields, reset the scroll and show the info dialog; posting keeps the dialog work on the
	 * handler's thread whichever thread the callback came from.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final AudioMetadata tags)
	{
		trackInfoTask = null;
		pendingItem = null;

		// Show the result. This must run on the UI thread.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the progress box.
					removeDialog(3);

					fillTrackInfo(item, metadata, tags);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewBadHtml(item.uri);
				 }
			});
		}
	}

	/**
	 * With metadata, the title gains the stream name after two line separators, so "Jazz" with
	 * name "Live" becomes "Jazz", a blank line, then "Live", and the stream text lists online
	 * status, current/total, peak and max listeners and bitrate, one per line; without metadata
	 * only the item title is used and the stream section stays empty.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata, AudioMetadata tags)
	{
		String metadataText;

		if ((metadata != null) && (metadata != StreamMetadata.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = (metadata.getName().length() > 0)
				? item.title + lineSeparator + lineSeparator + metadata.getName()
				: item.title;

			// Package up the Metadata.
			metadataText = new StringBuilder().
				append(getString(metadata.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline)).
				append(lineSeparator).
				append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners),
					Integer.valueOf(metadata.totalListeners))).
				append(lineSeparator).
				append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).
				append(lineSeparator).
				append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).
				append(lineSeparator).
				append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).
				toString();
		}
		else
		{
			trackInfoTitle = item.title;
			metadataText = "";
		}

		// An empty string here hides the stream-info section in onPrepareDialog.
		trackInfoShoutcast = metadataText;
		// Artist, album and year come from a file's tags; without tags they are emptied, so those
		// sections are hidden.
		trackInfoArtist = (tags != null) ? tags.artist : "";
		trackInfoAlbum = (tags != null) ? tags.album : "";
		trackInfoYear = (tags != null) ? tags.year : "";
		// The description always comes from the playlist item, whatever the lookup returned.
		trackInfoDescription = item.description;
	}

	/**
	 * True only for a non-null uri that differs from the last stream that returned no metadata; a
	 * null uri gives false, so the live path shows empty metadata.
	 */
	private boolean isNewBadHtml(String html)
	{
		return ((html != null) && (html.equals(lastBadHtml) == false));
	}

	/**
	 * Needs a bound cache service and a non-empty name; the file is then checked at the path the
	 * service reports for that name.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return (audioCacheService != null) &&
			(fileName != null) &&
			(fileName.length() > 0) &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The playlist itself is handed over through the manager's static setLoadedPlaylist rather
	 * than the intent, and it is set before the SAVE service is started.
	 */
	private void savePlaylistToFile()
	{
		String filename = "Radio249250_playlist.json";
		Intent intent = new Intent("com.FenriDex.Radio249250.PlaylistManager.action.SAVE", null, this, Radio249250_PlaylistManager.class);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
		Radio249250_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored, so callers may pass a missing message.
		if ((message == null) || (message.length() == 0))
		{
			return;
		}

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

	/**
	 * OK and Cancel share one listener that tells them apart by the button id; dismissing with
	 * back or outside the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

 	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Rows add their items with the track index as the item id and the action as the group id,
		// so the id finds the track and the group selects what to do; id -1 and unknown groups go
		// to the base class.
		int menuItemId = item.getItemId();

        if (menuItemId != -1)
		{
        	int menuItemGroupId = item.getGroupId();
             
			switch (menuItemGroupId)
			{
                // Ringtone, notification and alarm each run only when allowed, go straight on when
                // system settings may be written, and otherwise ask for that permission first.
                case 1  : // ringtone
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(1, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(1, menuItemId);
						}
					}
				}
                break;

                case 2  : // notification
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(2, menuItemId);
						}
					}
				}
                break;

                case 3  : // alarm
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(3, menuItemId);
						}
					}
				}
                break;

                case 4  : // share
				{
					if (shareAllowed)
					{
						Intent intent = null;
						String title = "";
						int errorResId = -1;

						// An error toast covers a missing playlist or track, and the share sheet
						// opens only when an intent was built.
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(menuItemId);

							if (track != null)
							{
								// Create the Intent to send information about the selected track.
								String shareText = buildListeningToText(track);

								if (shareText.length() == 0)
								{
									title = AppUtils.getDisplayName(this, appNameResId);
									shareText = getString(R.string.listening_to, title);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								errorResId = R.string.error_could_not_get_selected_item;
							}
						}
						else
						{
							errorResId = R.string.error_no_playlist;
						}

						if (errorResId != -1)
						{
							Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
				}
                break;

                case 6  : // track info
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(menuItemId);

						if (track != null)
						{
							// Only the item is stored here; onPrepareDialog for the progress box
							// starts the actual lookup.
							pendingItem = track;
							showDialog(3);
						}
					}
				}
                break;

                case 11 : // download and play
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(menuItemId);

						if (track != null)
						{
							// Only cacheable, non-live tracks are downloaded; on completion the
							// cache service receives a PendingIntent that starts AudioService's
							// PLAY with this track's index, player type, playlist id, manager
							// prefix and title.
							if (track.isCacheable() && (track.trackType.isLiveStream() == false))
							{
								int contentId = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = track.title;

								final PendingIntent pendingIntent;

								// Create the Intent that starts playback of the item once it is downloaded.
								final Intent contentIntent = new Intent("com.FenriDex.audio.action.PLAY", null, this, AudioService.class);

								contentIntent.putExtra("com.FenriDex.extra.TRACK_INDEX", menuItemId);
								contentIntent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);

								if (currentPlaylist != null)
								{
									contentIntent.putExtra("com.FenriDex.extra.PLAYLIST_ID", currentPlaylist.id);
								}
	
								contentIntent.putExtra("com.FenriDex.extra.PLAYLIST_MANAGER_PREFIX",
									Radio249250_PlaylistManager.getActionPrefix());

								if ((title != null) && (title.isEmpty() == false))
								{
									contentIntent.putExtra("com.FenriDex.extra.TITLE", title);
								}

								// Create the load Intent.
								Intent loadIntent = Radio249250_PlaylistManager.createLoadIntent(this, "Radio249250_playlist.json");

								// A second PendingIntent for the manager's load of the saved json
								// travels inside the play intent; each PendingIntent gets a fresh
								// IdGenerator request code, so the system does not hand back an
								// earlier one with old extras.
								contentIntent.putExtra("com.FenriDex.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								pendingIntent = PendingIntent.getService(this,
									contentId,
									contentIntent,
									0);

								if (pendingIntent != null)
								{
									// A bound cache service is called directly; otherwise a
									// DOWNLOAD intent with autoplay and the play PendingIntent
									// starts the cache service.
									if (audioCacheService != null)
									{
										audioCacheService.download(track.uri, false, true, pendingIntent);
									}
									else
									{
										Intent cacheIntent = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.FenriDex.extra.FROM_URI", track.uri);
										cacheIntent.putExtra("com.FenriDex.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.FenriDex.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(cacheIntent);
									}

									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;

                case 12 : // download
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(menuItemId);

						if (track != null)
						{
							// Same eligibility as download-and-play, but without autoplay.
							if (track.isCacheable() && (track.trackType.isLiveStream() == false))
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(track.uri);
								}
								else
								{
									Intent cacheIntent = new Intent("com.FenriDex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.FenriDex.extra.FROM_URI", track.uri);
									cacheIntent.putExtra("com.FenriDex.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
				}

				break;

                case 13 : // cancel download
				{
					// Cancelling needs a bound cache service; there is no intent fallback here.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem track = playlist.getItem(menuItemId);

						if (track != null)
						{
							audioCacheService.cancelDownload(track.uri);
						}
					}
				}

				break;

                // Both groups start playback of the selected row.
                case 14 :
                case 15 : // play
				{
					playTrack(menuItemId);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

				break;

                case 16 : // pause
				{
					// Pause and stop act only when this list is the service's list and the row is
					// its current track, so a menu on another row never interrupts what is
					// playing.
					if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(menuItemId))
					{
						audioService.playerType = 3;
						audioService.setStartPaused(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;

                case 17 : // stop
				{
					if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(menuItemId))
					{
						audioService.playerType = 3;
						audioService.setStartPaused(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

                case 18 : // reset
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean needToUpdate = false;

						// For the current track, playback is reset in the service and its saved
						// progress zeroed; for any other track only the saved progress is zeroed,
						// and only when the cache service is bound; the adapter then redraws the
						// rows.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
						{
							audioService.playerType = 3;
							audioService.setStartPaused(false);
							audioService.resetPlayback();

							if (audioCacheService != null)
							{
								String uri = playlist.getItemUri(menuItemId);
								audioCacheService.setItemProgress(uri, 0);
							}

							needToUpdate = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								String uri = playlist.getItemUri(menuItemId);
								audioCacheService.setItemProgress(uri, 0);
								needToUpdate = true;
							}
						}

						if (needToUpdate)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

                case 19 : // delete
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(menuItemId);

						if (track != null)
						{
							if (audioCacheService != null)
							{
								// Deletes the cached file directly when bound, otherwise through a
								// DELETE intent to the cache service.
								audioCacheService.deleteCachedFile(track.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.FenriDex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.FenriDex.extra.FROM_URI", track.uri);
								startService(cacheIntent);
							}
						}
					}
				}
				break;

				default :
				{
					return super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	// --------------------------------------------------------------------------------

	private Playlist.PlaybackOrder getPlaylistMode()
	{
		// Order of preference: the saved PLAYLIST_MODE name, then the playlist's order, then the
		// service's, then SEQUENTIAL; valueOf throws IllegalArgumentException if the saved name
		// matches no constant.
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.PlaybackOrder playlistOrder = (savedOrder != null) ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;

		if (playlistOrder == null)
		{
			if (playlist != null)
			{
				playlistOrder = playlist.playbackOrder;
			}
			else if (audioService != null)
			{
				playlistOrder = audioService.getPlaybackOrder();
			}
			else
			{
				playlistOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return playlistOrder;
	}

	/**
	 * Applies the order to the activity's playlist and to the service's playlist, persists it
	 * under PLAYLIST_MODE and shows the message if one is given.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder playlistOrder, String message)
	{
		if (playlist != null)
		{
			playlist.playbackOrder = playlistOrder;
		}

    	// This local shadows the field, so the block below changes the service's playlist, which
    	// may be the same object as the activity's.
    	Playlist playlist = null;

		if (audioService != null)
		{
			playlist = audioService.getPlaylist();
		}

		if (playlist != null)
		{
			playlist.playbackOrder = playlistOrder;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistOrder.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	// --------------------------------------------------------------------------------

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Sets the mode on the service and the local playlist, stores it under REPEAT_MODE in the
		// shared prefs, and shows the message if one is given.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	@Override
	public void onClick(View view)
	{
        // Play hands the service this playlist and starts it at the playlist's current index (0
        // with no playlist); previous and next go to the service when this is its list, and
        // otherwise only move the local cursor and redraw the rows.
        if (view != null)
		{
            int id = view.getId();

            if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.FenriDex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.FenriDex.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
            }
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isCurrentPlaylistPlaying())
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
				if (isCurrentPlaylistPlaying())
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
				if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a
				// toast naming the new mode; with no playlist the cycle starts from OFF.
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

					default:
						break;
				}
			}
		}
	}

    @Override
    public final void onTrackClick(int position)
	{
        // Negative positions, such as the no-position value, are ignored.
        if (position < 0)
		{
			return;
		}

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
	}

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Builds the row menu only for a valid index; every item uses the position as its id and
		// the action code as its group, which onContextItemSelected relies on.
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	
			// The ringtone entry also requires telephony, matching the check in
			// setAsRingtoneOrSound.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
	
			if (alarmAllowed)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Stores the request, then needs WRITE_EXTERNAL_STORAGE: if it is missing it either explains
	 * first or asks at once, using the request code (1, 2 or 3) so onRequestPermissionsResult
	 * knows the sound type, and leaves the pending values for that callback; if granted it sets
	 * the sound now and clears them.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// We do not have permission to write to external storage.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why the permission is needed.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the stored request code because this runs later, from the
								// dialog's button.
								ActivityCompat.requestPermissions(Radio249250.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							}
							break;

							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});

				// Callback in onRequestPermissionsResult(int, String[], int[]).
				return;
			}
			else
			{
				// Request permission.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);

				// Callback in onRequestPermissionsResult(int, String[], int[]).
				return;
			}
		}

		// Handle requests with permissions already granted.
		switch (requestCode)
		{
			case 1: // ringtone
			{
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

			case 2: // notification sound
			{
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

			case 3: // alarm sound
			{
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		// Once the attempt has been made, clear the pending request vars so we don't try to re-attempt them later.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

    /**
     * Acts only when the first result is a grant; a denial or an empty result does nothing, and
     * the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
		{
			case 1: // ringtone
			{
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
		        	setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: // notification sound
			{
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
		        	setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: // alarm sound
			{
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
		        	setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

			default: // will get here if we don't handle the permission requested
			{
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
            break;
        }
        // Once the attempt has been made, clear the pending request vars so we don't try to re-attempt them later.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
			}
			break;

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
			}
			break;

			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
			}
			break;

			default:
			{
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}

		return getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for a ringtone only, that the device has telephony; each
	 * failure shows its own toast, and success hands item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int ringtoneType)
	{
		AudioItem item;
		String error;
		Intent intent;

		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				item = null;

				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					if (item.trackType.isLiveStream() == false)
					{
						if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
						{
							// Hand the item to SetRingtoneService.
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.FenriDex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.FenriDex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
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
			error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist cursor, takes the item from the adapter at the same index, and asks the
	 * service to play it; nothing is sent without both an item and a bound service.
	 */
	private void playTrack(int index)
	{
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }

        if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);

			audioService.playerType = 3;
			audioService.setStartPaused(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.FenriDex.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes the next updatePlaybackControls set the title
			// from the service.
			trackTitleView = null;

			if (serviceBound)
			{
				updatePlaybackControls();
			}
			else
			{
				bindPending = true;
				// If not bound yet, the play intent itself is used for the bind, and
				// onServiceConnected then refreshes the controls.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

    private void setTrackTitle(String title)
    {
		// The text is stored even when the view cannot be found, so it still reaches the saved
		// state.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
    }

    private void setCurrentTimeText(String timeText)
    {
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
    }

	/**
	 * Builds the share line: the title plus whichever of artist, album and year are present in
	 * parentheses, so "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; web URLs add
	 * a space and the uri, a missing title falls back to the uri, and with neither the result is
	 * an empty string rather than listening_to.
	 */
	private String buildListeningToText(AudioItem item)
	{
		String message = "";

		if (item != null)
		{

			// Build the name.
			String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				// Append the artist, album and year in parentheses.
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
						{
							title += ", ";
							title += album;
						}

						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else // has only year
					{
						title += year;
					}

					title += ")";
				}

				if (item.isWebUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += item.uri;
				}

				message = title;
			}
            else if ((item.uri != null) && (item.uri.length() > 0))
			{
                message = item.uri;
			}
		}

		String listeningToText = (message.length() > 0) ? getString(R.string.listening_to, message) : "";

		return listeningToText;
	}

	//-----------------------------------------------------------------------------
	// Media handling.
	//-----------------------------------------------------------------------------

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both ringtone results are matched, but neither branch does anything.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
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
	 * Hands the manager an empty playlist carrying the name, source, order, repeat mode and id,
	 * then sends EXPAND with the four resource arrays, the json file name and a
	 * save-after-expanding flag; the result arrives as PLAYLIST_EXPANDED, and the spinner runs
	 * until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.FenriDex.Radio249250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249250_PlaylistManager.class);

		// Set up the Playlist object.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.name = "Radio249250/radio_playlist_11";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio249250_PlaylistManager.setLoadedPlaylist(builder.build());

		// Send the resources needed to expand the Playlist.
		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio249250_track_files);

		intent.putExtra("com.FenriDex.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio249250_track_titles);

		intent.putExtra("com.FenriDex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio249250_track_descriptions);

		intent.putExtra("com.FenriDex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio249250_track_types);

		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME",
			"Radio249250_playlist.json");

		intent.putExtra("com.FenriDex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the scroll
	 * position, then tries autoplay once a playlist and service are both present.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this,
				this,
				this,
				playlist,
                R.layout.audio_list_row_radio249250));
		}
		else
		{
       	 	AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

       	 	if (adapter != null)
			{
           		adapter.setPlaylist(playlist);
       		}
		}

		restoreListPosition();

		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					// Autoplay fires only when the service is stopped, or paused on a different
					// playlist, so it never cuts into this list's own paused track.
					boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());

					// Autoplay runs when the service is idle, or paused on a different list; a
					// service playing anything, or paused on this list, is left alone.
					if (!audioService.isActive() || (audioService.isPaused() && sameAsService == false))
					{
						playTrack(autoPlayTrack);
					}

					// Both autoplay triggers are cleared even when playback was skipped, so
					// autoplay is attempted only once.
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				}
				else if (autoPlayOnLoad == true)
				{
					boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());

					if (!audioService.isActive() || (audioService.isPaused() && sameAsService == false))
					{
						playTrack(0);
					}

					autoPlayOnLoad = false;
				}
			}
		}
	}

	/**
	 * Reconciles a newly loaded list with the service: if the service holds a list that differs
	 * from the activity's list and is not the same as the new one, it is left untouched; otherwise
	 * the service's current track is carried over and the new list takes the service's player
	 * state and replaces the service's playlist.
	 */
	private void setLoadedPlaylistNow(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.checkLoaded();

				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Carry the service's current track over to the new playlist.
					int index = servicePlaylist.getCurrentIndex();

					// The service's index is kept when it still points at the service's current
					// item; otherwise the item is searched in the new list, first as an item and
					// then by uri, and -1 results when it cannot be found.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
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

	/**
	 * Reads listIndex from the activity's own preferences file, not the shared one getPrefs
	 * returns, defaulting to the top row.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first completely visible row (-1, meaning none is fully visible, becomes 0) plus
	 * the playlist's player state and current index.
	 */
	private void saveListPosition()
	{
		int index = 0;

		if (layoutManager != null)
		{
			// Get the index of the first completely visible view on screen.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				// Save the current List position to the Preferences.
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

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

	/**
	 * Receives the service from ServiceBinder, refreshes the controls and blinks the time if this
	 * list is paused; if the service already holds the same list, that instance replaces the
	 * activity's so both share state, and if it holds none the activity's list is handed over.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackControls();

			if ((audioService != null) && isCurrentPlaylistPlaying() &&
				(audioService.getPlayerState() == AudioService.PlayerState.Paused))
			{
				startBlinking();
			}

			// Needs the local playlist; when it is still loading, autoplay is left for
			// refreshPlaylistView once the list arrives.
			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceListInfo = audioService.getPlaylist();

				if ((serviceListInfo != null) && (serviceListInfo.size() != 0))
				{
					if (playlist.isSameAs(serviceListInfo))
					{
						playlist = serviceListInfo;

						audioService.playerType = 3;
						audioService.setStartPaused(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(serviceListInfo);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setStartPaused(false);
				}

				// Auto-play the requested track, or the first one.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
					return;
				}

				if (autoPlayOnLoad)
				{
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Sets the cache service's current file and queues the merge of this activity's cache
		// file.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio249250_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			activeLoader = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick flips visibility, so with titleVisible false the time is hidden, then shown on
		// the next tick, and so on.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (titleVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleVisible = !titleVisible;
			}
		}
	});

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		// Stopping also forces the time visible so it is not left hidden mid-blink; nothing
		// happens while the view is still unknown.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the seek bar and time text back at zero, looking the seek bar up if it was dropped.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * True whenever the service is bound and holds the same list (isSameAs), whatever its play
	 * state.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean playing = ((audioService != null) &&
            (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist())));

		return playing;
	}

	/**
	 * Runs only for this list: sets the title if not cached, shows the formatted position, starts
	 * the one-second progress updates while playing, and syncs the play/pause buttons.
	 */
	private void updatePlaybackControls()
	{
		if ((audioService != null) &&
			isCurrentPlaylistPlaying())
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getTrackTitle());
				}

				int position = audioService.getPosition();
				// A position of -1 means none, shown as "0:00".
				String timeText = (position != -1
					? TimeFormatter.format(position)
					: "0:00");

				setCurrentTimeText(timeText);

				if (audioService.isPlaying() && (currentTimeView != null))
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Ignores every broadcast while this list is not the service's list; otherwise it maps state,
	 * position, now-playing text and errors onto the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isCurrentPlaylistPlaying() == false)
			{
				return;
			}

			if ("com.FenriDex.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.FenriDex.extra.STATE");
				intent.getIntExtra("com.FenriDex.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlayerState constant; valueOf throws for null or any
				// other string.
				switch (AudioService.PlayerState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
					}
					break;

					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// On stop the title is blanked unless it already shows the no_track text.
						if ((statusText != null) &&
							(statusText.equals(getString(R.string.no_track)) == false))
						{
							setTrackTitle("");
						}
					}
					break;

					case Playing:
					{
						updatePlaybackControls();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;

					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
					}
					break;

					default:
					{
					}
					break;
				}

				// Every state change redraws the rows so their playing indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.FenriDex.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position goes to the seek bar when it is known and always to the time text.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					String timeText = TimeFormatter.format(position);
					setCurrentTimeText(timeText);
				}
				else
				{
					int position = intent.getIntExtra("com.FenriDex.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(position);
					setCurrentTimeText(timeText);
				}
			}

			else if ("com.FenriDex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.FenriDex.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; when the service is stopped and the title is not
				// already no_track, the text is blanked instead.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
					(audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
					(statusText != null) &&
					(statusText.equals(getString(R.string.no_track)) == false))
				{
					text = "";
				}
				
				setTrackTitle(text);
			}

			else if ("com.FenriDex.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.FenriDex.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title; a broadcast without a message changes nothing.
				String errorMessage = intent.getStringExtra("com.FenriDex.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms through the seek bar or the time view for as long as the
	 * service reports playing; the chain stops on the first tick that finds it not playing.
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
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);

						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * LOADED adopts the manager's list, resets repeat to OFF, applies the saved order, reconciles
	 * with the service and saves it back; NOT_LOADED falls back to expanding from resources;
	 * EXPANDED adopts the list and stops the spinner; an ERROR with ERROR_EXPANDING also stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.FenriDex.Radio249250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced: the service takes the new list only if it
				// had none or held the same list as the old one.
				boolean detected = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playlistOrder = getPlaylistMode();
				Playlist loadedPlaylist = Radio249250_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistOrder;
					setLoadedPlaylistNow(playlist);

					refreshPlaylistView();
					// Writes the adopted list back through the manager with its new repeat mode
					// and order.
					savePlaylistToFile();

					if (detected == true)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackControls();

					if ((audioService != null) && isCurrentPlaylistPlaying() &&
						(audioService.getPlayerState() == AudioService.PlayerState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.FenriDex.Radio249250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.FenriDex.Radio249250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean detected = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playlistOrder = getPlaylistMode();
				Playlist loadedPlaylist = Radio249250_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistOrder;
					setLoadedPlaylistNow(playlist);

					// No save here, since the expand request already asked the manager to save
					// after expanding.
					refreshPlaylistView();

					if (detected == true)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.FenriDex.Radio249250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.FenriDex.Radio249250.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.FenriDex.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws IllegalArgumentException if the status string names no
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
                        case ERROR_EXPANDING:
                        {
							stopRefreshSpinner();
                        }
                        break;

                        default:
                        break;
					}
				}
			}
		}
    }

	/**
	 * Asks the manager to load the json file, passing the maximum age in milliseconds that the
	 * caller chose.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		String filename = "Radio249250_playlist.json";
		Intent intent = new Intent("com.FenriDex.Radio249250.PlaylistManager.action.LOAD", null, this, Radio249250_PlaylistManager.class);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.FenriDex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// --------------------------------------------------------------------------------

	private SharedPreferences getPrefs()
	{
		// A named file shared under one name, holding the playback order and repeat mode; list
		// position lives separately in getPreferences.
		final int mode = Context.MODE_PRIVATE;

		SharedPreferences prefs = getSharedPreferences("com.FenriDex.AudioActivity", mode);

		return prefs;
	}

	// --------------------------------------------------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * From Android M on, writing system settings needs the user-granted Settings.System.canWrite;
	 * on earlier versions that permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * Stores the request, explains why it is needed, and on OK opens the system write-settings
	 * screen with request code 50; onActivityResult resumes from there, while declining or
	 * cancelling clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.FenriDex"));
						startActivityForResult(intent, 50);
					}
					break;

					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
		{
			case 50: // write settings permission request
		    {
				// If settings may now be written and a request is still pending, it is replayed
				// through setRingtoneWithPermission, which then checks the storage permission;
				// otherwise the pending request is dropped.
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					{
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
            }
		    break;

			default:
			{
			}
			break;
	   }

	   // Every result, handled or not, also goes to the base class.
	   super.onActivityResult(requestCode, resultCode, data);
    }

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as telephony; only a phone type of NONE gives false.
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * External storage is used by SetRingtoneService to copy the ringtone/notification/alarm file,
	 * so it can then be used as a ringtone/notification/alarm sound.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * -1 means derive the accent as the contrast color of the toolbar theme; without a toolbar
	 * theme attribute the current accent stays, and the secondary color blends the theme with the
	 * accent before the play, pause and stop icons and the title and time text are tinted.
	 */
	private void applyToolbarColors(int requestedAccentColor)
	{
		if (requestedAccentColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				requestedAccentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, toolbarTheme));
				accentColor = requestedAccentColor;
			}
		}
		else
		{
			accentColor = requestedAccentColor;
		}

		secondaryColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeResource(this, toolbarTheme), accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int secondaryColor)
	{
		// A title color of -1 leaves the background unchanged; the secondary color is passed on to
		// applyToolbarColors as the accent.
		if (titleColor != -1)
		{
			toolbarColor = titleColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(secondaryColor);
	}

	/**
	 * Shows the indeterminate progress layout in place of the refresh icon, or records the request
	 * so onCreateOptionsMenu starts it once the item exists.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			// Then start the progress spinner now.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			// Will need to start the progress spinner in onCreateOptionsMenu().
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	private void updatePlayPauseButtons(boolean isCurrent)
	{
		// Pause shows and play hides only when the caller says playing and this is the service's
		// list; for example, playing true on another list still shows play.
		boolean isCurrentAndPlaying = ((isCurrent == true) && isCurrentPlaylistPlaying());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isCurrentAndPlaying == true)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isCurrentAndPlaying == true)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static String getAnalyticsEventName()
	{
		// Always returns "radio_event".
		String eventName = "Radio".toLowerCase() + "_event";

		return eventName;
	}

	// --------------------------------------------------------------------------------
	// Cache synchronization.
	// --------------------------------------------------------------------------------

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * All state is read through this reference, so it must be set before the task runs.
		 */
		Radio249250 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Walks the playlist and brings each cached item's flags in line with the files on
			// disk and the service's state, returning whether anything changed so onPostExecute
			// can redraw.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist != null) &&
				(activity.audioCacheService != null))
			{
				boolean wifiAvailable = NetworkUtils.isWifi();
				boolean mobileAvailable = NetworkUtils.isOnline();

				if (activity.audioService != null)
				{
					boolean sameAsServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceItem = sameAsServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							// When the lists differ, serviceItem is AudioItem.empty(), so no row
							// is treated as the service's track.
							boolean isServiceItem = item.sameAs(serviceItem);

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded)
								{
									// The cached file is gone; clear the downloaded flag.
									if (!(wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An item in DOWNLOADED state without the flag gains it if its
									// file is present and Wi-Fi is on, and otherwise drops back to
									// NONE.
									if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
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

								// Queued items start downloading once the device is online,
								// provided they are cacheable and not live streams.
								if (mobileAvailable && (status == CacheItem.CacheState.QUEUED))
								{
									// Start the download for the queued item.
									if (item.isCacheable() && (item.trackType.isLiveStream() == false))
									{
										activity.audioCacheService.startDownload(item.uri);
									}
								}
								else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
									(!sameAsServicePlaylist || !isServiceItem))
								{
									// Not the current track, so mark it stopped.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; when it is stopped its status is left as it
							// is.
							if (sameAsServicePlaylist && isServiceItem)
							{
								CacheItem.CacheState newStatus;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}

									newStatus = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded flags are reconciled; items already in
					// line are skipped with continue and do not count as changes.
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded)
								{
									if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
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

									if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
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
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}

		/**
		 * Redraws the list only when the task was not cancelled and some item changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
        
			if (isCancelled() == false)
			{
				if (changed)
				{
					if (activity.recyclerView != null)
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
	}
}

package com.dalvitix.dev27.yorubabibleaudio;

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
import android.view.SubMenu;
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
 * Implements the adapter's track-click and context-menu callbacks, so the list adapter forwards
 * row taps to onTrackClick and long presses to onCreateTrackContextMenu; the View click listener
 * covers the transport buttons wired in onCreate.
 */
public class Audio29189
extends AndromoActivity
implements View.OnClickListener,
		   PlaylistAdapter.ContextMenuListener,
		   PlaylistAdapter.TrackClickListener
{
    private static boolean firstRun = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; shouldShowAds asks it with
	 * this screen's fixed key.
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
	/**
	 * Assigned only when applyToolbarColors receives a value other than -1, and then used as the
	 * background of the music controls bar.
	 */
	private int					toolbarColor;
	/**
	 * Copy of the text last sent to the title label by setTrackTitle; it is saved in the bundle,
	 * restored in onCreate, and compared with the no-track string to decide whether a newer title
	 * may replace it.
	 */
	private String              statusText;
	/**
	 * Set in audioServiceConnection.onServiceConnected and cleared in onDestroy; every use checks
	 * it for null, because clicks and broadcasts can arrive before the binding completes.
	 */
	private AudioService 		  				playerService;
	private AudioServiceReceiver 		  		audioReceiver;
    private boolean                             cacheBound;
    /**
     * Null until cacheServiceConnection connects; the download and delete actions fall back to
     * explicit service intents while it is null.
     */
    private AudioCacheService				    cacheService;
    private SetRingtoneReceiver 				ringtoneReceiver;
    private PlaylistManagerReceiver             playlistReceiver;
    private AudioCacheServiceReceiver           cacheReceiver;
    private LocalBroadcastManager				broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a running refresh stops checking items once the screen
     * is stopped.
     */
    private CacheRefreshTask                    cacheTask;
    /**
     * Content view of the track-info dialog (id 2), inflated anew in onCreateDialog;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View 		trackInfoView;
    /**
     * Vertical scroll of the track-info text; restored after rotation and reset to 0 whenever a
     * new item is shown.
     */
    int 		        trackInfoScrollY;
    /**
     * The six track-info strings are filled by setTrackInfo, saved and restored through the
     * bundle, and rendered row by row in onPrepareDialog, where a null or empty value hides its
     * whole row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog is being prepared; set before showDialog(3) and cleared by
     * showTrackInfo, by a failed asset open, by cancelling the progress dialog, or in onDestroy.
     */
    AudioItem	        pendingItem;
    /**
     * The running info fetch; kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask2 	    trackInfoTask;
	/**
	 * Address of a stream whose metadata page was reported missing or in an unexpected format;
	 * isNewTrackInfoUrl compares against it so that stream is not queried again. volatile so a
	 * write made on one thread is seen on the others.
	 */
	volatile String     lastTrackInfoUrl;
    /**
     * True when the track resources need the playlist manager to expand them; it chooses between
     * building the playlist in place and the load, expand and save round trip, and it is saved in
     * the bundle.
     */
    private boolean				playlistExpandable;
    /**
     * Asks updatePlaylistAdapter or onServiceConnected to start track 0 once both the playlist and
     * the service are available.
     */
    private boolean				startPlayPending;
    private boolean             retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null when refresh is not offered or the menu has not been
     * created yet.
     */
    private MenuItem			refreshMenuItem;
    /**
     * Set when the refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu applies it and it is saved in the bundle.
     */
    private boolean             startProgressPending;
    /**
     * Whether the refresh item stays in the options menu; true only for an expandable playlist.
     */
    private boolean				needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open; its OK and cancel handlers clear it,
     * and it is saved so the dialog content can be rebuilt after rotation.
     */
    boolean		                showingTrackInfo;
    /**
     * The playlist the screen shows. It is replaced wholesale by playlist broadcasts and may
     * become the very instance the service plays (see onServiceConnected), so changes made to it
     * can reach the service without a copy.
     */
    private Playlist            globalPlaylist;
    private TrackInfoTask 		pendingPlaylistTask;

    /**
     * Re-read in refreshPlaybackUi and nulled in onStop; progressUpdater stops rescheduling itself
     * once it finds it null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Kept in fields because setPlayPauseVisible toggles them on every state change; they are
     * looked up again when null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index handed to TrackNames.getName for the share text when no better text is found.
     */
    int lastPlayedIndex = -1;
    /**
     * Sound type of the pending set-as-sound request (1 ringtone, 2 notification, 3 alarm) and, in
     * permissionItemId, its track index; both are -1 when nothing is pending. They carry the
     * choice across the settings page and the permission dialog.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;

    /**
     * Refreshed from the preferences on every onStart.
     */
    private PlayerType        playerType =             PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * current toast.
     */
    private Toast                                      toast =                           null;
    /**
     * Starting value for both colors until applyThemeColors, run at the end of onCreate and from
     * applyToolbarColors, replaces them.
     */
    private int accentColor =                           -536870913;
    private int tintColor =                             -536870913;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending,
     * and onStop unbinds in either state.
     */
    private boolean					serviceBound =           false;
    private boolean        			bindRequested =          false;

    /**
     * Switches for the context menu: the ringtone, notification and alarm entries appear only when
     * their switch is true, sharing is on by default, and onContextItemSelected checks the same
     * switch again before acting.
     */
    private boolean                     ringtoneAllowed =       false;
    private boolean                     notificationAllowed =   false;
    private boolean                     alarmAllowed =          false;
    private boolean                     shareAllowed =          true;
    /**
     * When true the share item is forced into the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean                     shareActionEnabled =    true;

    /**
     * Next visibility to apply when the blinker fires; flipped on each run so the label
     * alternates.
     */
    private boolean                     timeBlinkVisible =      false;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * fetch callbacks run where views can be touched.
     */
    private final Handler mainHandler = new Handler();

    private int rotation = -1;
    /**
     * Track requested through the AutoPlayTrack intent extra, or -1 when none; it is consumed once
     * and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Request code for the write-settings page; onActivityResult matches on it to resume the
     * ringtone flow.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Each run flips the current-time label between visible and invisible; startTimeBlink and
     * stopTimeBlink drive it while the player is paused, and stopTimeBlink leaves the label
     * visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        @Override
    	public final void run()
        {
            // The label may not have been looked up yet; setCurrentTime fills this field on first
            // use.
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (playerService != null)
            {
                // seekBar is null after onStop, which ends the loop until refreshPlaybackUi posts
                // it again.
                if (seekBar != null)
                {
                    // A position of -1 means the service has none yet; the label then shows 0:00
                    // instead of a formatted time.
                    int currentMillis = playerService.getCurrentPosition();
                    if (currentMillis != -1)
                    {
                        seekBar.setProgress(currentMillis);
                        setCurrentTime(TimeFormatter.format(currentMillis));
                    }
                    else
                    {
                        seekBar.setProgress(currentMillis);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself only while playing, so a pause or stop ends the
                    // one-second loop; refreshPlaybackUi starts it again.
                    if (playerService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

	@Override
	protected final boolean shouldShowAds()
	{
		return Audio29189.adHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		// Class names of the app's screens, read from a resource array for the base activity.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio29189_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 stands for no value: with it the toolbar color is left unchanged and applyThemeColors
	 * derives the accent from the toolbar theme instead.
	 */
	@Override
    protected final void applyToolbarColors(int defaultPrimaryToolbarColor, int defaultAccentColor) {
        if (defaultPrimaryToolbarColor != -1) {
            toolbarColor = defaultPrimaryToolbarColor;
            final LinearLayout playPauseLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playPauseLayout != null) {
                playPauseLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultAccentColor);
    }

	/**
	 * Accent color is applied to the play, pause, previous and next icons and to the title and
	 * both time labels; tint color goes to the shuffle and repeat indicators, which the indicator
	 * updaters later switch between the two to show the mode. With -1 and no toolbar theme,
	 * accentColor keeps its previous value.
	 */
	private void applyThemeColors(int defaultToolbarColor)
	{
	    if (defaultToolbarColor == -1)
	    {
	        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	        if (toolbarTheme != 0)
	        {
	            accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
	        }
	    }
	    else
	    {
	        accentColor = defaultToolbarColor;
	    }
	    // tintColor starts as the accent and is replaced by the theme's secondary color when a
	    // toolbar theme exists, with accentColor passed along to that lookup.
	    tintColor = accentColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        final ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
        	titleText.setTextColor(accentColor);
        }
        final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
        	currentTimeText.setTextColor(accentColor);
        }

        final ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
        {
        	prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
        {
        	nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
        	shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
        	repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
        	totalTimeText.setTextColor(accentColor);
        }
	}

	/**
	 * Inflates the controls, wires listeners, restores saved state, then gets the playlist in one
	 * of three ways: from the manager's cache file, built directly from resources, or by waiting
	 * for a manager run that is already going. Player binding is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title of the toolbar
		setActivityTitle(com.dalvitix.dev27.yorubabibleaudio.R.string.Audio29189_activity_title);

		// The stub is replaced by the music_controls layout; setInflatedId(-1), which is
		// View.NO_ID, keeps whatever id the inflated root has in its own layout.
		final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Looked up only when the field is still empty, the same lazy pattern setPlayPauseVisible
        // uses.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
        {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null)
        {
            indicatorButton.setOnClickListener(this);
        }

        // Used without a null check here and in several later methods, so the audio_main layout
        // must contain this view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Every key read here is written by onSaveInstanceState; the status text is pushed back
        // into the title label at once so it shows before the service connects.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read only on a fresh start: after rotation the bundle is non-null, so the requested
        // track is not started a second time.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation; nothing in onCreate asks for track 0 to start.
        startPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so this branch is skipped and no second load is started.
        if (!Audio29189_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29189_track_types, R.array.Audio29189_track_files);
            if (playlistExpandable)
            {
                // An expandable playlist always offers the refresh item, which runs
                // refreshPlaylist.
                needRefreshAction = true;
                // Try to load the playlist from file
                long maxAgeMillis = 1000*60*60*24;    // One day
                if (showingTrackInfo || pendingItem != null)
                {
                    // If getting track info, don't automatically refresh playlist
                    maxAgeMillis = 0L;
                }
                // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver, and the second starts an expansion.
                loadPlaylistFromFile(maxAgeMillis);
            }
            else
            {
                // Build the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path literal is used in refreshPlaylist, so keep the two equal.
                builder.path = "Audio29189/playlist_270504_214224_29189";
                // Titles, descriptions, files and types come from four parallel resource arrays
                // indexed by track position.
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio29189_track_files,
                        R.array.Audio29189_track_titles,
                        R.array.Audio29189_track_descriptions,
                        R.array.Audio29189_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat modes come from the saved preferences, and the id is the
                // class name, the same id refreshPlaylist gives its playlist.
                tracksBuilder.playlistMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                globalPlaylist = tracksBuilder.build();
                // The playlist is ready now, so the adapter is created here rather than from a
                // broadcast.
                updatePlaylistAdapter();
            }
        }
        else
        {
            // Fresh start while the manager is busy: the flags the bundle would otherwise supply
            // are recomputed.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio29189_track_types, R.array.Audio29189_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the progress item; a plain load does not.
            if (Audio29189_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // Music should always play at media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded as a Surface rotation constant from the default display.
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
	}

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services, registers the four local receivers when they are not registered yet,
     * and refreshes the transport bar from whatever the service reports.
     */
    @Override
	protected void onStart()
	{
		super.onStart();

		// Get preferred player type
		playerType = PodcastPreferences.getPlayerType(this);

        // Start/bind player service if not running
		if (!serviceBound && !bindRequested)
		{
			// Both services are bound with BIND_AUTO_CREATE; the player intent carries the START
			// action and player type 0. Results arrive in audioServiceConnection and
			// cacheServiceConnection.
			bindRequested = true;
			Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Get local broadcast receiver for position, now-playing, state and error broadcasts
        if (audioReceiver == null)
        {
            // Five player broadcasts; AudioServiceReceiver ignores each of them unless the service
            // is playing this screen's playlist.
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Get broadcast receiver for SetRingtoneService
        if (ringtoneReceiver == null)
        {
            // Success and error broadcasts from SetRingtoneService.
            final IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Get broadcast receiver for the playlist manager
        if (playlistReceiver == null)
        {
            // Load, not-loaded, saved, expanded and error results from the playlist manager,
            // handled by PlaylistManagerReceiver.
            final IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29189.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        if (cacheReceiver == null)
        {
            final IntentFilter cacheFilter = new IntentFilter();
            // All nine cache-service broadcasts go to one receiver.
            for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                    AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
                    AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
                    AudioCacheService.BROADCAST_STATUS_CHANGE})
                cacheFilter.addAction(action);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Update play/pause button, now-playing, track time, etc.
        refreshPlaybackUi();
	}

	/**
	 * Runs on return from the stopped state. For an expandable playlist a finished expansion
	 * (EXPANDED) starts a new refresh, while a SAVED playlist is reloaded from file with 86400000
	 * ms = 24 × 60 × 60 × 1000, the same one-day limit onCreate uses.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

        if (playlistExpandable)
        {
			// Ads are refreshed only on this expandable path.
			AdManager.refresh();
            PlaylistStatus status = Audio29189_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromFile(86400000L);
            }
        }
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	@Override
	protected void onPause()
	{
		super.onPause();

	    // Saving here means the list position and player state are stored each time the screen
	    // leaves the foreground.
	    savePlaybackState();

		retainingInstance = false;
	}

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache task, unbinds both services, unregisters the four receivers
     * and drops view references.
     */
    @Override
	protected void onStop()
	{
		super.onStop();

        // Save playlist to cache file
        if (playlistExpandable && !Audio29189_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

	    if (cacheTask != null)
	    {
	        cacheTask.cancel(true);
	        cacheTask = null;
	    }

		// Unbind from the player service
		if (serviceBound || bindRequested)
		{
			// Both connections are released together and both flags cleared, so the next onStart
			// binds again.
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Stop listening to messages from the player service
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

        // Stop listening for ringtone callbacks
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for playlist manager callbacks
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping the title and seek bar references makes setTrackTitle and refreshPlaybackUi
        // look them up again after restart, and progressUpdater stops when it finds seekBar null.
        trackTitleView = null;
        seekBar = null;
        stopTimeBlink();

        // Also clears startProgressPending, so a stopped screen does not show the refresh progress
        // on return.
        hideRefreshItem();
	}

	@Override
	protected void onDestroy()
	{
		// Cancel any pending track info request
        if (trackInfoTask != null)
        {
            // Cancelled before super.onDestroy so a fetch finishing later finds no pending item.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
		playerService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
	    // Marks that the activity is being kept across a configuration change; onPause clears the
	    // flag.
	    retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys mirror the reads in onCreate. The scroll position is written only while the
		// track-info dialog is showing; otherwise the key is absent and onCreate reads the default
		// 0.
		super.onSaveInstanceState(outState);

		// Save state to restore after orientation change
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastTrackInfoUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null)
    		{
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands the manager a playlist built without the resource arrays, carrying path, load mode,
	 * saved modes and id, then asks it to expand the four track arrays into it and save the result
	 * to Audio29189_playlist.json. Completion arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver, which hides the progress item.
	 */
	private void refreshPlaylist()
	{
        // Start the expanding service
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29189.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio29189_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio29189/playlist_270504_214224_29189";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // Placed in the manager's static slot before startService, so it is there when the manager
        // handles the EXPAND action.
        Audio29189_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29189_track_files);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29189_track_titles);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29189_track_descriptions);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29189_track_types);
	    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29189_playlist.json");
	    // Save playlist to file after expanding
	    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);

        // Start showing progress indicator
        showRefreshItem();

        // Expand will be finished via a broadcast
	}

    /**
     * Points the list at globalPlaylist, creating the adapter the first time, scrolls to the
     * position savePlaybackState stored, then starts a pending playback once both the playlist and
     * the service exist. A pending autoplay index takes priority over startPlayPending.
     */
    private void updatePlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // Create adapter
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, globalPlaylist, R.layout.audio_list_row_audio29189));
    	}
    	else
    	{
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(globalPlaylist);
            }
        }

        // Scroll to saved index
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row saved by savePlaybackState; 0 when nothing
            // was saved.
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedIndex);
            }
    	}

    	if (globalPlaylist != null && playerService != null)
    	{
            if (autoPlayTrackIndex >= 0)
            {
                // Determine if the current playlist is the same as the one from the player service
                boolean samePlaylist = globalPlaylist.isSamePlaylist(playerService.getPlaylist());
                // Play the indicated track if player is stopped OR if the player is paused on a different playlist
                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist)
                {
                    playTrackAt(autoPlayTrackIndex);
                }

                // Cleared even when nothing was played, so the intent's request is used at most
                // once.
                autoPlayTrackIndex = -1;
            }
            else if (startPlayPending)
            {
                // Determine if the current playlist is the same as the one from the player
                boolean samePlaylist = globalPlaylist.isSamePlaylist(playerService.getPlaylist());

                // Play the first track if player is stopped OR if the player is paused on a different playlist
                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // Nothing pending: return before the reset below.
                return;
            }
            startPlayPending = false;
        }
    }

    @Override
    public final void onTrackClick(int trackIndex)
    {
        // Check index
        if (trackIndex < 0)
        {
            return;
        }

        playTrackAt(trackIndex);

        // Track event
        getEventName();
        getString(R.string.Audio29189_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio29189");
    }

    // Update now-playing UI, and start playback if not already started
    private void playTrackAt(int trackIndex)
    {
        if (globalPlaylist != null)
        {
            // The shown playlist's selection moves first, so the adapter row and the playlist
            // agree on the track.
            globalPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem ai = null;
        if (adapter != null)
        {
            // The row item is read from the adapter; with no adapter or no item, nothing is sent
            // to the service.
            ai = (AudioItem)adapter.getItem(trackIndex);
        }

        // Start the player service
        if (ai != null && playerService != null)
        {
            // The service gets this playlist instance, a zeroed retry counter and autoplay off
            // before the play action is sent with the track index.
            playerService.setPlaylist(globalPlaylist);
            playerService.retryCount = 0;
            playerService.setAutoPlay(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Remove reference to any old label, so it is looked up again
            trackTitleView = null;

            // Not bound yet, for example after onStop: the same play intent is also used to bind,
            // and onServiceConnected then refreshes the UI, so this path returns early.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the activity's own
     * getPreferences file holds the list position and player state instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the shown playlist, redraws the indicator, stores the
     * enum name under REPEAT_MODE and shows the optional message; a null or empty message shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        // AudioService handles changing repeats and shuffle on the fly
        if (playerService != null)
        {
            playerService.setRepeatMode(mode);
        }
        if (globalPlaylist != null)
        {
            globalPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save new mode
        SharedPreferences pref = getPrefs();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode called right after reads the new
                // value.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist, shuffling each when
     * SHUFFLE is chosen, then redraws the indicator, stores the enum name under PLAYLIST_MODE and
     * shows the optional message.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMsg)
    {
        // AudioService handles changing repeats and shuffle on the fly
        if (globalPlaylist != null)
        {
            globalPlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                // Shuffle playlist when shuffle is requested
                globalPlaylist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (playerService != null)
        {
            serviceList = playerService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                // The service list is shuffled only when hasSameOrder reports it differs from the
                // newly shuffled shown playlist, so a list already in that order is not reordered
                // again.
                boolean samePlaylist = globalPlaylist != null && serviceList.hasSameOrder(globalPlaylist);
                if (!samePlaylist)
                {
                    // Shuffle service playlist when shuffle is requested and the current instances are not the same
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save new mode
        SharedPreferences pref = getPrefs();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent. The fallback below runs only if
     * getPrefs returns null, and then takes the playlist's mode, then the service's, then OFF. A
     * stored string that is no RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        // Load saved value
        SharedPreferences pref = getPrefs();
        if (pref != null)
        {
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Use default
        if (mode == null)
        {
            if (globalPlaylist != null)
            {
                mode = globalPlaylist.repeatMode;
            }
            else if (playerService != null)
            {
                mode = playerService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * valueOf behaviour on a stored name that is not a PlaylistMode.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode mode = null;
        // Load saved value
        SharedPreferences pref = getPrefs();
        if (pref != null)
        {
            mode = Playlist.PlaylistMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        // Use default
        if (mode == null)
        {
            if (globalPlaylist != null)
            {
                mode = globalPlaylist.playlistMode;
            }
            else if (playerService != null)
            {
                mode = playerService.getPlaylistMode();
            }
            else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Save scroll position, player state and current track for later restoration
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is completely visible, as with an empty list or only partly visible
            // rows; it is stored as 0.
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == -1)
            {
                trackIndex = 0;
            }

    		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		if (prefs != null)
    		{
    			final SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null)
    			{
                    editor.putInt("listIndex", trackIndex);
                    if (globalPlaylist != null)
                    {
                        // The playlist's player state and current index are stored beside the
                        // scroll index in the activity's own preferences.
                        editor.putString("playerState", globalPlaylist.state.name());
                        editor.putInt("currentTrack", globalPlaylist.getCurrentIndex());
                    }
    			    editor.commit();
    			}
    		}
        }
    }

    /**
     * Inflates the list menu, places or removes the share item, and keeps or removes the refresh
     * item depending on needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.dalvitix.dev27.yorubabibleaudio.R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.dalvitix.dev27.yorubabibleaudio.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // refreshMenuItem is captured only when refresh is offered; a progress start requested
            // before the menu existed is applied now through showRefreshItem.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passed to the base activity's createOptionsMenu with the inflater so it can add its own
        // items.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs before each showing of the menu and checks the submenu entries that match the saved
     * modes; for example ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all,
     * and OFF or any other mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check current shuffle/repeat mode
        {
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null)
            {
                SubMenu sub = item.getSubMenu();
                if (sub != null)
                {
                    // Any mode other than SEQUENTIAL counts as shuffle on.
                    int menuItemId = getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    item = sub.findItem(menuItemId);
                    if (item != null)
                    {
                        item.setChecked(true);
                    }
                }
            }
        }
        {
            MenuItem item = menu.findItem(R.id.repeat_mode);
            if (item != null)
            {
                SubMenu sub = item.getSubMenu();
                if (sub != null)
                {
                    Playlist.RepeatMode mode = getRepeatMode();
                    int menuItemId = R.id.repeat_mode_off;
                    switch (mode)
                    {
                        case ONE_TRACK:
                            menuItemId = R.id.repeat_mode_single;
                            break;

                        case ALL_TRACKS:
                            menuItemId = R.id.repeat_mode_all;
                            break;

                        default:
                            break;
                    }
                    item = sub.findItem(menuItemId);
                    if (item != null)
                    {
                        item.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Shows the no-current-track message and counts as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, com.dalvitix.dev27.yorubabibleaudio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // State is saved first so updatePlaylistAdapter can scroll back to the stored list
            // position when the refreshed playlist arrives.
            case R.id.refresh:
            {
                // Save the current playback state
                savePlaybackState();
                // Reload the playlist
                refreshPlaylist();
                // Track event
                getEventName();
                getString(R.string.Audio29189_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio29189");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
            }
            break;

            case R.id.repeat_mode_all:
                // Repeat choices act only with a playlist; without one, handled stays false and
                // the call goes to super.
                if (globalPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (globalPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (globalPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Text comes, in order of preference, from the service's now-playing text plus a
            // remote item's address, then from the selected item through getNowPlayingText, then
            // from the listening-to string around TrackNames.getName. Example: title T and remote
            // address U give the listening-to text of T, a space, then U.
            case R.id.share:
            {
                String text = "";
                if (playerService != null && playerService.hasTrack())
                {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    // Try to append the AudioItem's web address
                    AudioItem ai = playerService.getCurrentItem();
                    if (ai != null && ai.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + ai.uri;
                    }
                }
                else if (globalPlaylist != null && globalPlaylist.getCurrentIndex() != -1)
                {
                    // Not playing, but has item selected, use that AudioItem instead
                    text = getNowPlayingText(globalPlaylist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, TrackNames.getName(this, lastPlayedIndex));
                }

                // Launch an activity to share
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
                // Both shuffle choices go through setPlaylistMode with no message; handled stays
                // false, so super is also called.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop player service
                if (playerService != null)
                {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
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
     * Shared test for the receivers, prev and next, the seek bar and the play/pause toggle: true
     * only when both sides exist and isSamePlaylist says the service is on the shown playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return playerService != null && globalPlaylist != null && globalPlaylist.isSamePlaylist(playerService.getPlaylist());
    }

	/**
	 * Each entry uses its group id as the action code and the track index as its item id, which
	 * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
	 * invalid index builds no entries at all.
	 */
	@Override
    public final void onCreateTrackContextMenu(
        ContextMenu menu,
        int trackIndex)
    {
        if (globalPlaylist != null && globalPlaylist.isValidIndex(trackIndex))
        {
            final AudioItem ai = globalPlaylist.getItem(trackIndex);
            if (ai != null)
            {
                menu.setHeaderTitle(ai.title);
                menu.add(6, trackIndex, Menu.NONE, com.dalvitix.dev27.yorubabibleaudio.R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(com.dalvitix.dev27.yorubabibleaudio.R.string.audio_context_menu_title);
            }

            // Won't set ringtone on WiFi device
            if (ringtoneAllowed && hasPhoneService())
            {
                // Shown only when hasPhoneService also reports telephony, matching the check
                // setAsSound makes before a ringtone is set.
                menu.add(1, trackIndex, Menu.NONE, com.dalvitix.dev27.yorubabibleaudio.R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, trackIndex, Menu.NONE, com.dalvitix.dev27.yorubabibleaudio.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, trackIndex, Menu.NONE, com.dalvitix.dev27.yorubabibleaudio.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, trackIndex, Menu.NONE, com.dalvitix.dev27.yorubabibleaudio.R.string.audio_context_menu_share);
            }
        }
    }

	@Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // The item id is the track index the menu was built with; the group id below picks the
        // action.
        final int trackIndex = item.getItemId();
        // -1 is the id of items not built with a track index, which the base class handles.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Live streams and other items both set pendingItem and open the progress dialog;
            // onPrepareDialog then picks the fetch by item type.
            case 6:
            {
                if (globalPlaylist != null)
                {
                    final AudioItem ai = globalPlaylist.getItem(trackIndex);
                    if (ai != null && ai.type.isLiveStream())
                    {
                        // Live stream, show metadata
                        pendingItem = ai;
                        showDialog(3);
                    }
                    else if (ai != null)
                    {
                        // Asset or remote file
                    	pendingItem = ai;
                        showDialog(3);
                    }
                }
            }
            break;

            case 1:
                // Ringtone, notification and alarm share one flow: system write-settings access
                // first, then the storage permission in handleRingtonePermission, with the group
                // number passed along as the sound type.
                if (ringtoneAllowed)
                {
                    // On Android 6.0 and above, if we don't have WRITE_SETTINGS permission, request it
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    else
                    {
                        handleRingtonePermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    // On Android 6.0 and above, if we don't have WRITE_SETTINGS permission, request it
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    else
                    {
                        handleRingtonePermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    // On Android 6.0 and above, if we don't have WRITE_SETTINGS permission, request it
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    else
                    {
                        handleRingtonePermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                // Builds the share text for the long-pressed track, falling back to the
                // listening-to string when the item yields empty text; missing item or playlist
                // shows an error toast instead.
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (globalPlaylist != null)
                    {
                        final AudioItem ai = globalPlaylist.getItem(trackIndex);
                        if (ai != null)
                        {
                            String text = getNowPlayingText(ai);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, TrackNames.getName(this, lastPlayedIndex));
                            }

                            // Launch an activity to share
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads the track and plays it when the download finishes, by handing the cache
            // service a PendingIntent that starts AudioService with the track index, playlist id,
            // manager prefix and title.
            case 11:
            {
                if (globalPlaylist != null)
                {
                    final AudioItem ai = globalPlaylist.getItem(trackIndex);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                    {
                        // Get requestCode for start player service PendingIntent
                        int requestCode = IdGenerator.next();
                        final Playlist playlist = globalPlaylist;
                        final String trackTitle = ai.title;
	                    // Build the player service start intent (to be sent with play later callback)
	                    Intent playIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null, this, AudioService.class);
	                    playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", trackIndex);
	                    playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", Audio29189_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", trackTitle);
                        }
	                    // Build the playlist load intent (to be sent in the play later intent)
	                    Intent loadIntent = Audio29189_PlaylistManager.createLoadIntent(this, "Audio29189_playlist.json");
                        // The nested load intent names Audio29189_playlist.json, the file the
                        // playlist manager saves to, and gets its own fresh request code.
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent callback = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (callback != null)
                        {
                            // Download the item now, submit callback to be run after download is complete
                            if (cacheService != null)
                            {
                                // With the cache service bound the download is queued directly;
                                // otherwise the DOWNLOAD intent below carries the same address and
                                // callback.
                                cacheService.enqueueDownload(ai.uri, false, true, callback);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", callback);
                                startService(intent);
                            }
                            // Track event
                            getEventName();
                            getString(R.string.Audio29189_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio29189");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12:
                // Plain download with no playback afterwards, for downloadable non-live items
                // only.
                if (globalPlaylist != null)
                {
                    final AudioItem ai = globalPlaylist.getItem(trackIndex);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(ai.uri);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (globalPlaylist != null && cacheService != null)
                {
                    // Tell cache service to cancel the download
                    final AudioItem ai = globalPlaylist.getItem(trackIndex);
                    if (ai != null)
                    {
                        cacheService.cancelDownload(ai.uri);
                    }
                }
                break;

            case 14:
            {
                // Groups 14 and 15 both play the track and log the same event.
                playTrackAt(trackIndex);
                // Track event
                getEventName();
                getString(R.string.Audio29189_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29189");
            }
            break;

            case 15:
            {
                playTrackAt(trackIndex);
                // Track event
                getEventName();
                getString(R.string.Audio29189_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29189");
            }
            break;

            case 16:
            {
                // Pause acts only on the current track of the playlist the service is playing;
                // other rows are ignored.
                if (playerService != null && globalPlaylist != null
                    && globalPlaylist.isSamePlaylist(playerService.getPlaylist()) && globalPlaylist.isCurrentIndex(trackIndex))
                {
                    playerService.retryCount = 0;
                    playerService.setAutoPlay(false);
                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            }
            break;

            case 17:
            {
                // Stop follows the same rule as pause: only the current track of the playing
                // playlist.
                if (playerService != null && globalPlaylist != null
                    && globalPlaylist.isSamePlaylist(playerService.getPlaylist()) && globalPlaylist.isCurrentIndex(trackIndex))
                {
                    playerService.retryCount = 0;
                    playerService.setAutoPlay(false);
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            }
            break;

            case 18:
            {
                // Restart: for the playing track the player seeks to 0 and the stored progress for
                // its address is reset to 0; for any other track only the stored progress is
                // reset. The list is redrawn when either happened.
                if (playerService != null && globalPlaylist != null)
                {
                    boolean changed = false;
                    if (globalPlaylist.isSamePlaylist(playerService.getPlaylist()) && globalPlaylist.isCurrentIndex(trackIndex))
                    {
                        playerService.retryCount = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        // Wipe out any cached position for this track
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(globalPlaylist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        // Wipe out any cached position for this track
                        cacheService.setProgress2(globalPlaylist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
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

            case 19:
                // Deletes the cached file for the track, directly through the bound service or
                // through a DELETE intent.
                if (globalPlaylist != null)
                {
                    final AudioItem ai = globalPlaylist.getItem(trackIndex);
                    if (ai != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(ai.uri);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base class; every handled group falls through to return
                // true.
                return super.onContextItemSelected(item);
        }

        // True to prevent further callbacks
        return true;
    }

    /**
     * Last gate before setAsSound: with WRITE_EXTERNAL_STORAGE granted the sound is set at once,
     * otherwise the permission is requested, after an explaining dialog when the platform says a
     * rationale should be shown. The sound type doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void handleRingtonePermission(int ringToneType, int itemIndex)
    {
        // Stored so onRequestPermissionsResult and the dialog handlers know which track and type
        // are pending.
        permissionRequestCode = ringToneType;
        permissionItemId = itemIndex;

        // On Android 6.0 and above, if we don't have WRITE_EXTERNAL_STORAGE permission, request it
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Negative button or any other outcome drops the pending request; only OK
                        // asks again.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                            break;

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Try requesting permission again
                                ActivityCompat.requestPermissions(	Audio29189.this,
                                        new String[]{	Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                            }
                            break;

                            default:
                            {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                };

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    listener, cancelListener);
            }
            else
            {
                // request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringToneType);
            }
        }
        else
        {
            // Set ringtone now
            switch (ringToneType) {
                // Sound types 1, 2 and 3 map to RingtoneManager ringtone, notification and alarm;
                // any other value sets nothing.
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the direct path; the request path clears them later in
            // onRequestPermissionsResult or the dialog handlers.
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * One listener serves OK and Cancel and tells them apart by its which argument; the back key
     * or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the sound types handleRingtonePermission used; only the first
     * result is checked because one permission was requested. The pending fields are reset
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the grantResults array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the grantResults array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the grantResults array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /**
     * Stores the pending choice, then explains why access to system settings is needed; OK opens
     * the settings page for this app, while Cancel, back or dismiss drop the choice.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
    {
        permissionRequestCode = ringtoneType;
        permissionItemId = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                    break;

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Show the WRITE_SETTINGS permission page,
                        // so the user can allow write access to Android system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
                        // The result comes back to onActivityResult under code 50, which checks
                        // canWriteSettings again.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    }
                    break;

                    default:
                    {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        };

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists from API 23; older versions grant the permission at install
     * time, so true.
     */
    private boolean canWriteSettings()
    {
        // On Android 6.0 and above, check for WRITE_SETTINGS permission
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * May be called from fetch callbacks, so the dialog work is posted to mainHandler. Clearing
     * trackInfoTask and pendingItem first leaves the progress dialog's cancel listener nothing to
     * cancel.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata shoutcast)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remove progress dialog
                    removeDialog(3);

                    setTrackInfo(item, shoutcast);
                    // Reset so a newly shown item opens at the top of the scroll view.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Track event
                    if (isNewTrackInfoUrl(item.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the dialog strings from the item and stream metadata. Artist, album and year are
     * always cleared to empty, so onPrepareDialog hides their rows, and the description comes from
     * the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata shoutcast)
    {
        // Show metadata to user
        if (shoutcast != null && shoutcast != ShoutcastMetadata.empty())
        {
            String newLine = System.getProperty("line.separator");
            if (shoutcast.getSongTitle().length() > 0)
            {
                // Example: item title Station and song title Song give Station, two line
                // separators, then Song.
                trackInfoTitle = item.title + newLine + newLine
                        + shoutcast.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines: online or offline (status not 0 means online), current and unique
            // listeners, peak, maximum, then bitrate, joined by the platform line separator.
            trackInfoShoutcast = getString(shoutcast.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners,
                        shoutcast.currentListeners, shoutcast.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners,
                        shoutcast.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners,
                        shoutcast.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate,
                            shoutcast.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for null and for the address last recorded as lacking a usable metadata page.
     */
    private boolean isNewTrackInfoUrl(String html)
    {
        return (html != null) && (!html.equals(lastTrackInfoUrl));
    }

    /**
     * Creates the two managed dialogs: 2 shows the track info, 3 is the indeterminate progress
     * dialog shown during a fetch. removeDialog(3) discards dialog 3 so it is created anew on its
     * next showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                // Track Info
                LayoutInflater dialogInflater = LayoutInflater.from(this);
                // Inflated on each creation; trackInfoView always refers to the latest copy, which
                // onPrepareDialog and onSaveInstanceState read.
                trackInfoView = dialogInflater.inflate(com.dalvitix.dev27.yorubabibleaudio.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(com.dalvitix.dev27.yorubabibleaudio.R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear showingTrackInfo, so the info is no longer
                            // saved as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            case 3:
                // Get metadata / track info dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels a running fetch; if none is
                        // running, the dialog is only dismissed.
                        if (trackInfoTask != null)
                        {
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
     * Runs before each showing of a managed dialog. For 2 it copies the saved strings into their
     * rows; for 3 it starts the fetch that ends in showTrackInfo, which removes 3 and shows 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Track Info
            if (showingTrackInfo && trackInfoView != null)
            {
                // Set title
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                {
                    // An empty title shows the no-title string rather than a blank row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textview.setText(trackInfoTitle);
                    }
                    else
                    {
                        textview.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Set artist, if available
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView itemView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional row has a heading, a divider line and a text view, hidden or shown
                // together; the same pattern repeats for album, year, stream metadata and
                // description.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    // Hide artist
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (itemView != null)
                    {
                        itemView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // Show artist
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null)
                    {
                        itemView.setText(trackInfoArtist);
                        itemView.setVisibility(View.VISIBLE);
                    }
                }
                // Set album, if available
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                itemView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    // Hide album
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (itemView != null)
                    {
                        itemView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // Show album
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null)
                    {
                        itemView.setText(trackInfoAlbum);
                        itemView.setVisibility(View.VISIBLE);
                    }
                }
                // Set year, if available
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                itemView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    // Hide year
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (itemView != null)
                    {
                        itemView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // Show year
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null)
                    {
                        itemView.setText(trackInfoYear);
                        itemView.setVisibility(View.VISIBLE);
                    }
                }
                // Set Shoutcast metadata, if available
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                itemView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    // Hide Shoutcast metadata
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (itemView != null)
                    {
                        itemView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // Show Shoutcast metadata
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null)
                    {
                        itemView.setText(trackInfoShoutcast);
                        itemView.setVisibility(View.VISIBLE);
                    }
                }
                // Set description, if available
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                itemView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    // Hide description
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (itemView != null)
                    {
                        itemView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // Show description
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null)
                    {
                        itemView.setText(trackInfoDescription);
                        itemView.setVisibility(View.VISIBLE);
                        // The saved scroll is restored only in this description branch, the row
                        // that can make the content tall.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so scrollTo runs after the new text has been laid out;
                            // scrolling before layout would hit the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Chooses the fetch by item type: live streams go to the metadata fetcher unless their
            // address is recorded as lacking a page, assets are opened from the app's assets, and
            // other items are fetched by address.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live stream, get metadata
                    if (isNewTrackInfoUrl(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int status) {
                                // ERROR_NO_PAGE and ERROR_NOT_SHOUTCAST: the server has no usable
                                // 7.html, so it is not asked again.
                                if (status == MetadataFetchTask.ERROR_NO_PAGE || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
                                    lastTrackInfoUrl = url;
                                }
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        // Kept so cancelling the progress dialog can cancel it.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                        return;
                    }
                    // Stream was opened before, show the item without metadata
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                pendingItem = item;
                // The callback shows the item with empty stream metadata, so the dialog's title
                // and description come from the item itself.
                MetadataListener callback = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata result) {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                };
                if (item.isAsset()) {
                    // Get track info via AssetFileDescriptor
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String dir = globalPlaylist != null ? globalPlaylist.folder : null;
                        // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
                        // folder leaves a.mp3 unchanged.
                        String filePath = dir != null && !"".equals(dir) ? dir + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(filePath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // Show item with no metadata
                                    showTrackInfo(item, ShoutcastMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Get track info via remote URL
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // AudioItem null, remove progress dialog
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            // Track event
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

	// Watch for response from the write settings page
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the settings page: if writing is now allowed and a choice is still pending,
		// the flow resumes at the storage-permission step; otherwise the choice is dropped. super
		// is called in every case.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			// Check for WRITE_SETTINGS permission
			if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionItemId != -1)
                {
                    handleRingtonePermission(permissionRequestCode, permissionItemId);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
		}

		// Chain back to parent
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * True when there is no TelephonyManager or its phone type is anything other than
     * PHONE_TYPE_NONE; only a reported PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasPhoneService()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream and that a ringtone is not being set without phone
     * service; each failure shows its own toast.
     */
    private void setAsSound(int itemIndex, int soundType)
    {
        // Get storage state
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (globalPlaylist != null)
            {
                AudioItem item = null;
                if (globalPlaylist.isValidIndex(itemIndex))
                {
                    item = globalPlaylist.getItem(itemIndex);
                }
                if (item != null)
                {
                    // Make sure item isn't a live stream
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Start the ringtone-creating service
                        Intent intent = new Intent(this, com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", globalPlaylist.folder);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, com.dalvitix.dev27.yorubabibleaudio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, com.dalvitix.dev27.yorubabibleaudio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeText = getTypeLabel(soundType);

            // Show error message
            String message = getString(R.string.unable_to_set_no_external_storage, typeText);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
     * other value; every caller in this class passes one of the three.
     */
    private String getTypeLabel(int soundType)
    {
        String typeText = "";
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeText = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeText = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeText = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeText;
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, appends the address for remote
     * items, and wraps the result in the listening-to string. Examples: artist A, no album, year Y
     * give T (A, Y); album B alone gives T (B); no title but address U gives just U; with neither,
     * the string wraps an empty text.
     */
    private String getNowPlayingText(AudioItem ai)
    {
        String nowPlayingText = "";
        // Give priority to media metadata
        if (ai != null && ai.title != null && ai.title.length() > 0)
        {
            nowPlayingText = ai.title;
            String artist = ai.artist;
            String album = ai.album;
            String year = ai.year;
            boolean hasArtistOrAlbum = (artist != null && artist.length() > 0) ||
                                        (album != null && album.length() > 0);
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtistOrAlbum || hasYear)
            {
                // The brackets are added only when at least one of artist, album or year is
                // non-empty.
                nowPlayingText += " (";
                if (artist != null && artist.length() > 0)
                {
                    nowPlayingText += artist;
                    if (album != null && album.length() > 0)
                    {
                        nowPlayingText += ", " + album;
                    }
                    if (hasYear)
                    {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (album != null && album.length() > 0)
                {
                    nowPlayingText += album;
                    if (hasYear)
                    {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }
            // Append the web address, if the item has one
            if (ai.isRemote())
            {
                nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText) + ai.uri;
            }
        }
        else if (ai != null && ai.uri != null && ai.uri.length() > 0)
        {
            // Can only get the URL
            nowPlayingText = ai.uri;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Transport bar clicks: play, pause and stop go to the service as intents; previous and next
     * go to the service only when it plays this playlist, otherwise they move the selection
     * locally; the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (playerService != null) {
                // Play hands the service this playlist and starts the playlist's current index, or
                // 0 when there is no playlist.
                playerService.setPlaylist(globalPlaylist);
                playerService.retryCount = 0;
                final Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                int trackIndex = globalPlaylist != null ? globalPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                startService(intent);
                // Track event
                getEventName();
                getString(R.string.Audio29189_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29189");
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                final Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                final Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the service on another playlist or unbound, previous only moves the shown
            // selection and redraws the list.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                startService(intent);
            } else if (globalPlaylist != null) {
                globalPlaylist.previous();
                // Update adapter view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.dalvitix.dev27.yorubabibleaudio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                startService(intent);
            } else if (globalPlaylist != null) {
                globalPlaylist.next(Playlist.AdvanceReason.MANUAL);
                // Update adapter view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.dalvitix.dev27.yorubabibleaudio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.PlaylistMode mode = getPlaylistMode();
            // Toggles between the two modes and names the new one in a toast.
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(com.dalvitix.dev27.yorubabibleaudio.R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(com.dalvitix.dev27.yorubabibleaudio.R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dalvitix.dev27.yorubabibleaudio.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dalvitix.dev27.yorubabibleaudio.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dalvitix.dev27.yorubabibleaudio.R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. Before the menu
     * exists, the request is parked in startProgressPending and applied by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the progress view and clears any parked request, so a later menu creation does not
     * show it again.
     */
    private void hideRefreshItem() {
        // Hide progress view
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Brings the transport bar in line with the service: seek bar enabled, duration, position,
     * title and play/pause when the service is on this playlist; otherwise every control is reset
     * to idle and the list redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    // Seekbar max
                    seekBar.setMax(playerService.getDuration());

                    // Now playing
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.dalvitix.dev27.yorubabibleaudio.R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    // Current time
                    int currentMillis = playerService.getCurrentPosition();
                    // -1 means no position yet, shown as 0:00 with the bar at 0.
                    if (currentMillis != -1) {
                        seekBar.setProgress(currentMillis);
                        setCurrentTime(TimeFormatter.format(currentMillis));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Total time
                    int totalMillis = playerService.getDuration();
                    if (totalMillis != -1) {
                        setTotalTime(TimeFormatter.format(totalMillis));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (playerService.isPlaying()) {
                        // Start posting progress updates
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Change seek position when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; the player seeks only when it plays this playlist,
                        // but the label follows the thumb either way.
                        if (fromUser && playerService != null) {
                            if (Audio29189.this.isPlayingCurrentPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            // Update the time display, because the UI doesn't update while paused
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Show pause icon
                setPlayPauseVisible(playerService.isPlaying());
            } else {
                // Nothing is playing
                // Reset progress display
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Reset now-playing text
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Update adapter view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio29189_playlist.json if it is no older than maxAgeMillis; the
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFromFile(long maxAgeMillis)
    {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29189.PlaylistManager.action.LOAD", null, this, Audio29189_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29189_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager reads the playlist to save from its static slot, so globalPlaylist is placed
     * there before the service starts.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29189.PlaylistManager.action.SAVE", null, this, Audio29189_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29189_playlist.json");
        Audio29189_PlaylistManager.setCurrentPlaylist(globalPlaylist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean showPause) {
        // Only show the pause button while the player is playing the current playlist
        showPause = showPause && isPlayingCurrentPlaylist();

        // Exactly one of the two buttons is visible at a time: pause while the service plays this
        // playlist, play otherwise.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode show the plain shuffle icon in the tint color; SHUFFLE keeps
     * the current icon and only switches to the accent color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        final ImageButton shuffleImageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the tint color, ONE_TRACK the repeat-one icon in the accent,
     * ALL_TRACKS the repeat icon in the accent, so the icon and color together show the mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created and reused: each call sets its text and shows it again; null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time labels are looked up once and cached; a missing view is ignored.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no label is found, so the text is still saved in the bundle.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Stop blinking the current time and leave it visible
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        // Blink the current time while paused
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Looks the seek bar up again if needed, then shows position 0 and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Update the player service's playlist reference, keeping the currently selected track in sync
    private void syncServicePlaylist(Playlist playlist) {
        // When the service's list differs from the shown one but has the same identity, the
        // current track is carried over: the service's index is used if it still points at the
        // item the service is playing, otherwise that item is searched in the new list by item and
        // then by address. The player state is copied and the service is handed the new list.
        if (playerService != null && playlist != null)
        {
            Playlist serviceList = playerService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.sync();
                if (!serviceList.matches(globalPlaylist))
                {
                    // A service playing some other playlist is left untouched.
                    if (!serviceList.isSamePlaylist(playlist))
                    {
                        return;
                    }
                    int serviceTrackIndex = serviceList.getCurrentIndex();
                    // Example: the service is on index 4, but the expanded list holds its item at
                    // index 6; indexOf gives 6, and 6 becomes the current index.
                    if (serviceTrackIndex == -1
                        || !AudioItem.areSame(serviceList.getItem(serviceTrackIndex), playerService.getCurrentItem()))
                    {
                        AudioItem serviceItem = playerService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            serviceTrackIndex = playlist.indexOf(serviceItem);
                            // Try to find by URI if the items don't match
                            if (serviceTrackIndex == -1)
                            {
                                serviceTrackIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An item that cannot be found (-1) leaves the playlist's own current index in
                    // place.
                    if (playlist.isValidIndex(serviceTrackIndex))
                    {
                        playlist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The state is copied whenever the service has a list, whether or not the index
                // changed.
                playlist.state = playerService.getState();
            }
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
        }
    }

    /**
     * Redraws both indicators from the saved modes.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    ////////////////////////////////////////////////////////////////////////
    ///////////////////////////////    ////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, reapply the saved modes, resync the service and redraw; NOT_LOADED falls back to
     * an expansion; ERROR with ERROR_EXPANDING hides the progress item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before globalPlaylist is replaced: true when the service exists and
                // either has no playlist or is on the old shown playlist. Example: service bound
                // with no list gives true; service on another playlist gives false, so it keeps
                // its own list.
                boolean refreshServiceUi = !(playerService == null || playerService.getPlaylist() != null
                        && !playerService.getPlaylist().isSamePlaylist(globalPlaylist));
                // Modes are read before the switch so the new playlist gets the saved modes rather
                // than those stored in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio29189_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    globalPlaylist = playlist;
                    // Reset playback modes
                    globalPlaylist.repeatMode = repeatMode;
                    globalPlaylist.playlistMode = playlistMode;

                    // Update playlist reference in playerService (this syncs their states)
                    syncServicePlaylist(globalPlaylist);

                    // Adapter playlist needs to match the new global playlist
                    updatePlaylistAdapter();
                    updateIndicators();

                    // Save the playlist
                    savePlaylistToFile();

                    // Update player service's playlist reference
                    if (refreshServiceUi)
                    {
                        playerService.setPlaylist(globalPlaylist);
                        playerService.retryCount = 0;
                    }

                    // Update UI, showing playback position and duration of current track
                    refreshPlaybackUi();
                    // A paused player on this playlist restarts the time blink, since the refresh
                    // above stops it only on the idle path.
                    if (playerService != null && isPlayingCurrentPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable cached file: the playlist is rebuilt by expansion.
                refreshPlaylist();
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean refreshServiceUi = !(playerService == null || playerService.getPlaylist() != null
                        && !playerService.getPlaylist().isSamePlaylist(globalPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio29189_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    globalPlaylist = playlist;
                    // Reset playback modes
                    globalPlaylist.repeatMode = repeatMode;
                    globalPlaylist.playlistMode = playlistMode;

                    // Update playlist reference in playerService (this syncs their states)
                    syncServicePlaylist(globalPlaylist);

                    // Adapter playlist needs to match the new global playlist
                    updatePlaylistAdapter();
                    updateIndicators();

                    // Update player service's playlist reference
                    if (refreshServiceUi)
                    {
                        playerService.setPlaylist(globalPlaylist);
                        playerService.retryCount = 0;
                    }
                }
                // Hide progress bar
                hideRefreshItem();
                return;
            }
            if (!"com.dalvitix.dev27.yorubabibleaudio.Audio29189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev27.yorubabibleaudio.Audio29189.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status names a PlaylistStatus; valueOf throws IllegalArgumentException for
                // any other string.
                String status = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        // Only an expansion error hides the progress item; save and load errors
                        // return without UI change.
                        case ERROR_EXPANDING:
                            // Hide progress bar
                            hideRefreshItem();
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
     * Applies player broadcasts to the transport bar: state changes switch play/pause, blinking
     * and title; position updates move the bar; now-playing text and errors go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are dropped while the service plays another playlist or is unbound, so
            // that playlist's events never change this screen.
            if (!isPlayingCurrentPlaylist())
            {
                // Callback from a playlist other than the one currently playing, no need to do anything
                return;
            }

            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action))
            {
                // Get player state from broadcast intent
                String playbackState = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                // The state extra names an AudioService.PlaybackState; Preparing resets progress
                // and shows pause, Stopped resets everything, Playing refreshes the whole bar,
                // Paused shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        // Reset progress displays
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        // Reset now-playing text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        setPlayPauseVisible(false);
                        // Flash current time while paused
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // Update adapter view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // The list is redrawn after every state change so row indicators follow the
                    // player.
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Player position has changed, update progress indicators
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while the player is stopped any other
                // text is cleared instead, unless the title already shows no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Player is stopped, so clear the now-playing text
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves it as is.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    ///////////////////////////////    ////////////////////////////////////

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Called when we have a connection to the service, we can now interact with the service
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service; its get() result may be null, which the
            // checks below allow for.
            playerService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Update play/pause button, now-playing, track time, etc.
            refreshPlaybackUi();

            // The UI refresh above stops blinking on the idle path, so a paused player restarts it
            // here.
            if (playerService != null && isPlayingCurrentPlaylist()
                    && playerService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            if (globalPlaylist != null && playerService != null)
            {
                Playlist serviceList = playerService.getPlaylist();
                // If the service already holds this same playlist, the screen adopts the service's
                // instance so both work on one object; if the service has no or an empty list, it
                // is given the shown playlist.
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (globalPlaylist.isSamePlaylist(serviceList))
                    {
                        // Use the Playlist instance already used by the service
                        globalPlaylist = serviceList;
                        playerService.retryCount = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // Set player service to use global playlist
                    playerService.setPlaylist(globalPlaylist);
                    playerService.retryCount = 0;
                    playerService.setAutoPlay(false);
                }

                // A track requested by intent wins over startPlayPending; both are cleared after
                // use.
                if (autoPlayTrackIndex >= 0)
                {
                    // Play track requested via intent
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlayPending = false;
                }
                else if (startPlayPending)
                {
                    // Play the first track in the list
                    playTrackAt(0);
                    startPlayPending = false;
                }
            }

            updateIndicators();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; playerService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Called when we have a connection to the service, we can now interact with the service
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // On connect the cache service selects the shared cache file and merges this screen's
            // own cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Set cache files
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio29189_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clears the bound flag and the pending playlist task.
            cacheBound = false;
            pendingPlaylistTask = null;
        }
    };

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * player's current state off the main thread, then redraws the list if any record changed. It
     * works through the fields of the activity object it holds.
     */
    final class CacheRefreshTask
    extends AsyncTask
    {
        Audio29189 activity;

        @Override
        protected final void onPostExecute(Object obj)
        {
            // Refresh the list when the cache state changed
            Boolean result = ((Boolean)obj);
            // A cancelled task or a missing list skips the redraw.
            if ((!isCancelled()) && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Background thread
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.globalPlaylist;
            boolean refreshView = false;
            if (playlist != null && activity.cacheService != null)
            {
                // Both cache settings are read once per run, before the loop.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.playerService != null)
                {
                    // With the service on another playlist, no item here is compared with the
                    // service's track; AudioItem.empty() stands in as the current item.
                    boolean playingThisPlaylist = activity.globalPlaylist.isSamePlaylist(activity.playerService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int lastItem = activity.globalPlaylist.size();
                    // isCancelled is checked on each step, so cancelling in onStop ends the loop
                    // early.
                    for (int i = 0; i < lastItem && !isCancelled(); i++)
                    {
                        AudioItem ai = activity.globalPlaylist.getItem(i);
                        if (ai != null)
                        {
                            String sourceUri = ai.uri;
                            boolean itemIsPlaying = ai.isSameTrack(currentItem);
                            if (activity.cacheService.isDownloaded(sourceUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                                // A pinned record whose file is gone, or whose storage is off, is
                                // unpinned.
                                if (cacheItem.pinned)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        // File was removed without updating pinned state
                                        activity.cacheService.setPinned(sourceUri, false);
                                        refreshView = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded record becomes pinned when its file exists;
                                    // otherwise its state falls back to NONE. Either way the list
                                    // needs a redraw.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        // File exists, so update status to pinned
                                        activity.cacheService.setPinned(sourceUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshView = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download allowed, queued records of downloadable,
                                // non-live items are downloaded now.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream())
                                    {
                                        activity.cacheService.download(ai.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !itemIsPlaying))
                                {
                                    // A record still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    refreshView = true;
                                }
                            }

                            // Show playback state for the current track
                            if (playingThisPlaylist && itemIsPlaying)
                            {
                                // The current track's record shows STREAMING or PLAYING while
                                // playing and PAUSED while paused; any other player state leaves
                                // it unchanged without a redraw.
                                if (activity.playerService.isPlaying())
                                {
                                    if (activity.playerService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.playerService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                }
                                refreshView = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run: pinned records with a present
                    // file are skipped, and only DOWNLOADED records are re-checked.
                    int lastItem = activity.globalPlaylist.size();
                    for (int i = 0; i < lastItem && !isCancelled(); i++)
                    {
                        AudioItem ai = activity.globalPlaylist.getItem(i);
                        if (ai != null)
                        {
                            String sourceUri = ai.uri;
                            if (activity.cacheService.isDownloaded(sourceUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                                if (cacheItem.pinned)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    // File was removed without updating pinned state
                                    activity.cacheService.setPinned(sourceUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setPinned(sourceUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshView = true;
                            }
                        }
                    }
                }
            }
            else if (activity.globalPlaylist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The flag tells onPostExecute whether to redraw the list.
            return new Boolean(refreshView);
        }

        // Main thread
        @Override
        protected final void onCancelled()
        {
        }
    }
}

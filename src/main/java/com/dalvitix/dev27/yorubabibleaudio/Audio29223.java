/*
 * Presents one audio playlist with a playback control bar, and drives a bound playback service and
 * a bound download cache service from the UI. The playlist is either built directly from resource
 * arrays or, when its track types make it expandable, requested from a playlist manager service.
 * That service reports back through local broadcasts and hands the playlist over through a static
 * current-playlist slot. onStart binds both services and registers four local receivers, and
 * onStop undoes all of it, so the service fields may be null or stale between those calls.
 * Playback broadcasts and a one-second poll keep the seek bar, times, title and buttons current,
 * while per-track context actions open a metadata dialog filled by background tasks or set a track
 * as a system sound after write-settings and storage permission steps.
 */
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
 * Single screen combining the track list, the control bar and the per-track context menu. The
 * class itself is the click listener for the control buttons and receives the adapter's row-tap
 * and context-menu callbacks. All mutable state lives in fields shared by lifecycle callbacks,
 * service connections, broadcast receivers and dialog callbacks. CacheStatusTask is the only code
 * here that reads these fields from a background thread.
 */
public class Audio29223 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener
{
	/**
	 * Name of the shared preferences file holding the shuffle and repeat modes (see getPrefs); the
	 * scroll position goes instead into the activity's own getPreferences file.
	 */
	private static final String SHARED_PREFS_NAME = "com.dalvitix.dev27.yorubabibleaudio.AudioActivity";
	/**
	 * Key for the first fully visible row, written by savePlaylistState and read back by
	 * updatePlaylistAdapter to restore the list's scroll position.
	 */
	private static final String PLAY_POSITION = "listIndex";

	// Context menu options
	private static final int CONTEXT_MENU_QUEUE_FOR_DOWNLOAD = 11;
	/**
	 * These action values are matched against the menu item's group ID in onContextItemSelected,
	 * while the item ID carries the playlist position of the row.
	 */
	private static final int CONTEXT_MENU_QUEUE_FOR_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_CANCEL_QUEUED_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_FROM_CACHE = 14;
	private static final int CONTEXT_MENU_PLAY_FROM_NETWORK = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_PLAY_FROM_BEGINNING = 18;
	private static final int CONTEXT_MENU_CACHE_DELETE = 19;

	/**
	 * Group IDs for the entries onCreateTrackContextMenu adds; they are switched on in the same
	 * getGroupId() switch as the 11–19 action values, so the two ranges must not overlap.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog IDs: the progress dialog is shown while metadata loads, then removed and
	 * replaced by the track info dialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Request codes for permission requests
	private int pendingPermissionRequest = -1;
	/**
	 * This field and the one above hold the requested sound type and playlist position across the
	 * asynchronous write-settings screen and the runtime permission request; -1 means nothing is
	 * pending, and every path that ends the flow resets both.
	 */
	private int pendingPermissionItem = -1;
	/**
	 * The request codes 1–3 also select the sound type: requestStoragePermissionAndSet and
	 * onRequestPermissionsResult map them to RingtoneManager types. Code 50 is the
	 * startActivityForResult code for the system write-settings screen, and onActivityResult
	 * checks for it.
	 */
	private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_PERMISSION_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_PERMISSION_SETTINGS = 50;

	/**
	 * Fallback position handed to TrackNames.getName when share text cannot be built from a track.
	 */
	int selectedIndex = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Audio service
	private AudioService audioService;
	/**
	 * Set in the service connections; both stay null until binding completes, so every use is
	 * null-checked.
	 */
	private AudioCacheService cacheService;

	// Toolbar and content text colors
	private int primaryColor = -536870913;
	/**
	 * Tints for the control bar: applyColors replaces primaryColor with the toolbar theme colour
	 * and derives secondaryColor from it. Mode icons use primary when a mode is active and
	 * secondary when it is off.
	 */
	private int secondaryColor = -536870913;

	/**
	 * serviceBinding is true from the bindService call in onStart until onStop, so a second
	 * onStart before the connection arrives does not bind again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Tracks whether cacheConnection is currently connected.
	 */
	private boolean cacheBound;

	// Playlist and adapter
	private Playlist playlist;
	/**
	 * cacheTask is dropped on cache service disconnect; cachePanelTask is cancelled in onStop.
	 */
	private TrackInfoTask cacheTask;
	private CacheStatusTask cachePanelTask;

	// Playlist menu options
	private MenuItem refreshMenuItem;
	/**
	 * needRefresh keeps the refresh menu item (true for expandable playlists).
	 * startProgressWhenReady remembers a progress request made before the menu existed, so
	 * onCreateOptionsMenu can start it later. Both survive rotation through the saved instance
	 * state.
	 */
	private boolean needRefresh;
	private boolean startProgressWhenReady;
	private boolean shareMenuAllowed = true;

	// Some UI
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A single Toast is reused by showToast, so rapid shuffle or repeat taps replace the message
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	// Setting ringtones, notifications, alarms, sharing
	private boolean shareAllowed = true;
	/**
	 * These flags decide which context menu entries onCreateTrackContextMenu adds; with these
	 * initial values only track info and share appear.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * All four receivers are registered on this in-process broadcast bus, so they only see
	 * broadcasts sent through LocalBroadcastManager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private int controlsBackgroundColor;
	/**
	 * statusText mirrors the last text given to setTrackTitle and is saved across configuration
	 * changes.
	 */
	private String statusText;
	private int rotation = -1;

	// Service connection for playback controls UI
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// The binder carries a reference to the service instance; the cast assumes
			// AudioService sits behind this connection.
			audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// Restores the paused blink when the service was already paused on this same playlist.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTitleBlink();
			}

			// If the service already holds a non-empty playlist that isSamePlaylist as ours, the
			// service's instance is adopted so the current index and state come from the running
			// player. An empty or missing service playlist is replaced with ours. A service busy
			// with a different playlist is left untouched.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// Deferred auto-play: a track index from the launching intent wins over
				// playOnLoad. Both are cleared so that a later rebind does not start playback
				// again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnLoad = false;
				}
				else if (playOnLoad)
				{
					playTrack(0);
					playOnLoad = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its last reference, which
			// playTrack uses to decide whether it must rebind.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
			cacheBound = true;
			// Runs on every connect, so the cache file selection and merge are repeated after each
			// rebind in onStart.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio29223_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Make sure an existing CacheRefreshTask can be subsequently GC'd
			cacheTask = null;
		}
	};

	/**
	 * Blink phase; flipped on every Blinker tick.
	 */
	private boolean titleBlinkOn = false;
	// Toggles the visibility of the current time while paused
	private Blinker titleBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// The blink toggles the current-time view, not the title view, and does nothing until
			// setCurrentTime has looked that view up.
			if (currentTimeView != null)
			{
				if (titleBlinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * Created on the main thread with the activity, so runnables posted by metadata task callbacks
	 * run on the UI thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once per second. It reschedules itself only while the service reports
	 * isPlaying, so a pause or stop ends the loop, and updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null) { return; }

			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				// A -1 position from the service is shown as "0:00".
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					// Posted on the seek bar view; once onStop clears the seekBar field, the next
					// tick still runs but no longer reschedules itself.
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * -1 means none. It is set from the launching intent and consumed by whichever comes first
	 * with a connected service: onServiceConnected or updatePlaylistAdapter.
	 */
	private int autoPlayTrack = -1;
	private boolean playOnLoad;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	// Dialog
	int trackInfoScrollY;
	/**
	 * The trackInfo fields hold the text of the info dialog and are written to the instance state,
	 * so the dialog can be refilled after recreation; trackInfoScrollY is reapplied by a posted
	 * scrollTo.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private static boolean firstLaunch = true;

	/**
	 * pendingItem is the item whose metadata is being fetched. It is parcelable and saved in the
	 * instance state, so recreation during a fetch counts as a new request in onCreate.
	 */
	AudioItem pendingItem;
	TrackInfoTask2 infoTask;
	/**
	 * Last live-stream URL whose metadata page was missing or not a stream server; isNewInfoUrl
	 * stops further fetches for it. Marked volatile because it is written in the fetch listener's
	 * onError.
	 */
	volatile String lastInvalidInfoUrl;
	boolean showingTrackInfo;
	private View trackInfoView;
	private boolean playlistExpandable;
	private static AndromoActivity.AdHelper helper = new AndromoActivity.AdHelper();

	@Override
	protected final boolean shouldShowAds()
	{
		// Ads are shown only if the shared helper enables them for the key "none".
		return helper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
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
		return getString(R.string.Audio29223_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the UI, restores saved state, and then either builds the playlist at once or hands
	 * loading to the playlist manager service. localBroadcastManager is assigned here because
	 * onStart uses it to register the receivers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio29223_activity_title);

		// Inflate the audio indicator views
		ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the ID from its own layout, which
			// applyToolbarColors looks up as R.id.music_controls.
			musicControlsStub.setInflatedId(View.NO_ID);
			// With a null inflation result the stub is hidden, and the control lookups below just
			// find nothing.
			if (musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Attach click handlers to the playback controls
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
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; it is used without a null check here and in many
		// methods below.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore the minimum amount of instance state to handle setting/creating the playlist
		boolean trackInfoRequested;
		// Only state needed before the playlist arrives is restored here; the base class restores
		// managed dialogs separately.
		if (savedInstanceState != null)
		{
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a metadata fetch was interrupted; treating it as a request
			// makes the playlist load below use a zero age limit.
			if (pendingItem != null)
			{
				trackInfoRequested = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the last title text so it appears before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoRequested = false;
		}

		Intent intent = getIntent();
		// The launching intent is read only on first creation; after a rotation the track would
		// otherwise auto-play again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playOnLoad = false;

		// When the manager service is idle, an expandable playlist is requested from it. The age
		// limit is normally 86400000 ms (24 hours), and 0 when the info dialog is showing or was
		// requested. A non-expandable playlist is built here from the resource arrays.
		if (!Audio29223_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio29223_track_types, R.array.Audio29223_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				long refreshIntervalMillisecs = 86400000L;
				if (showingTrackInfo || trackInfoRequested)
				{
					refreshIntervalMillisecs = 0L;
				}
				requestPlaylistLoad(refreshIntervalMillisecs);
			}
			else
			{
				// Builds the playlist from four parallel resource arrays and applies the stored
				// shuffle and repeat modes. The id is this class name, the same id
				// requestExpandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio29223/playlist_270504_214224_29223";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio29223_track_files, R.array.Audio29223_track_titles, R.array.Audio29223_track_descriptions, R.array.Audio29223_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playlistMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistAdapter();
			}
		}
		else
		{
			// The manager is already busy, and its result will arrive as a broadcast. Only the
			// flags are set on first creation, and the progress indicator is started if an
			// expansion is underway.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio29223_track_types, R.array.Audio29223_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio29223_PlaylistManager.isExpanding(this))
			{
				startRefreshing();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Display rotation is captured once at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) { rotation = display.getRotation(); }

		// NO_ID makes applyColors take its colour from the toolbar theme.
		applyColors(View.NO_ID);
	}

	/**
	 * View.NO_ID as the argument means "use the toolbar theme's primary colour"; if the theme
	 * attribute is missing, primaryColor keeps its current value. secondaryColor is derived from
	 * the primary colour. Buttons, title and times get the primary tint, while the shuffle and
	 * repeat icons get the secondary tint until updateModeIcons recolours them by mode.
	 */
	private void applyColors(int primaryColor)
	{
		if (primaryColor == View.NO_ID)
		{
			int defaultColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (defaultColor != 0)
			{
				this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, defaultColor));
			}
		}
		else
		{
			this.primaryColor = primaryColor;
		}

		secondaryColor = this.primaryColor;
		int toolbarResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarResourceId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarResourceId), this.primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Called by the base class with the toolbar colours. A real primary colour paints the control
	 * bar background, and the toolbar's secondary colour becomes the foreground primary for the
	 * controls.
	 */
	@Override
	protected final void applyToolbarColors(int primaryColor, int secondaryColor)
	{
		if (primaryColor != View.NO_ID)
		{
			controlsBackgroundColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyColors(secondaryColor);
	}

	private static String getEventName()
	{
		// Always yields "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Binds both services once per start and registers each receiver once, then draws the control
	 * bar at once; until the connection arrives, it shows the no-track state.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The player service is started with the START action and player type 0 inside a bind
			// intent; the cache service is bound alongside it, and onStop unbinds both together.
			Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created lazily and nulled in onStop, so each start registers each receiver
		// exactly once.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Register broadcast receivers
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			// Subscribes to every cache service broadcast action in one filter.
			for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
					AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
					AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
					AudioCacheService.BROADCAST_STATUS_CHANGE})
				filter.addAction(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Runs when the activity comes back from stopped. For expandable playlists it re-expands if
	 * the manager reports EXPANDED, or reloads (24-hour age limit) if it reports SAVED.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (!playlistExpandable) { return; }

		AdManager.refresh();

		PlaylistStatus status = Audio29223_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED)
		{
			requestExpandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED)
		{
			requestPlaylistLoad(86400000L);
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
		// Saves the scroll position and current track each time the activity leaves the
		// foreground.
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Reverses onStart. It saves an expandable playlist through the manager unless the manager is
	 * already saving or expanding, cancels the cache task, unbinds, unregisters the receivers and
	 * drops view references.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio29223_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cachePanelTask != null)
		{
			cachePanelTask.cancel(true);
			cachePanelTask = null;
		}

		// A completed or pending bind is undone here.
		if (serviceBound || serviceBinding)
		{
			// A pending bind is undone as well, so a connection that has not yet arrived is not
			// delivered to a stopped activity.
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Nulling these forces fresh lookups next time; a null titleView also makes
		// updatePlaybackUi rewrite the title from the service.
		titleView = null;
		seekBar = null;
		stopTitleBlink();

		stopRefreshing();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch so its callbacks do not show dialogs on a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastInvalidInfoUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the dialog is shown and its view
		// exists; otherwise the last stored value is written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the resource arrays and save the
	 * result as JSON. The playlist cannot travel in the intent, so an empty builder-made playlist
	 * carrying the path, modes and id is placed in the manager's static slot first. The progress
	 * indicator runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void requestExpandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio29223_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio29223/playlist_270504_214224_29223";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();

		// Store the playlist in the static value Audio29223_PlaylistManager will fetch
		Audio29223_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29223_track_files);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29223_track_titles);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29223_track_descriptions);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29223_track_types);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29223_playlist.json");
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshing();
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, and restores the saved scroll row.
	 * It then handles deferred auto-play only if the service is connected. Playback starts only
	 * when the service is stopped, or paused on another playlist, so a track already running here
	 * is not interrupted. For example, with autoPlayTrack 3 and the service paused on this
	 * playlist, nothing plays and autoPlayTrack becomes -1.
	 */
	private void updatePlaylistAdapter()
	{
		if (recyclerView == null) { return; }

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio29223));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Set scroll position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int position = preferences.getInt(PLAY_POSITION, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist == null || audioService == null)
		{
			return;
		}

		if (autoPlayTrack >= 0)
		{
			boolean alreadyPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if ((audioService.isStopped())
					|| ((audioService.isPaused()) && (!alreadyPlayingPlaylist)))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (playOnLoad)
		{
			boolean alreadyPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if ((audioService.isStopped())
					|| ((audioService.isPaused()) && (!alreadyPlayingPlaylist)))
			{
				playTrack(0);
			}
		}
		else
		{
			return;
		}

		// Reached only after one of the two auto-play branches ran.
		playOnLoad = false;
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public final void onTrackClick(int index)
	{
		if (index < 0) { return; }

		playTrack(index);
		getEventName();
		getString(R.string.Audio29223_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio29223");
	}

	/**
	 * The playlist index is set even if no adapter item is found. The service gets the whole
	 * playlist with retryCount 0 and auto-play off; the track is chosen by the TRACK_INDEX
	 * extra.
	 */
	private void playTrack(int index)
	{
		// If the adapter has no item at this index or the service is not connected yet, only the
		// playlist index moves and nothing is started.
		if (playlist != null) { playlist.setCurrentIndex(index); }
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			// Start play/pause handling in service
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			// Started rather than called, so the service keeps playing after this activity
			// unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
			startService(intent);

			// Make sure the title text is displayed
			titleView = null;

			// audioService can be non-null while unbound after a disconnect, so the service is
			// rebound with the same play intent; onServiceConnected then refreshes the UI.
			if (!serviceBound)
			{
				// Started service wasn't bound to yet, bind to it
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, then persists it
	 * synchronously with commit so getRepeatMode reads it back at once. A null or empty toast
	 * string shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	/**
	 * Applies the mode to the local playlist and the service playlist, shuffling each when needed.
	 * When both are the same object, as after onServiceConnected adopts the service's playlist,
	 * the second shuffle is skipped because the orders already match. With no local playlist, the
	 * service playlist is always shuffled.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String toastString)
	{
		if (playlist != null)
		{
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) { playlist.shuffle(); }
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				// Don't shuffle the same playlist twice
				boolean needShuffle = playlist != null ? (!servicePlaylist.hasSameOrder(playlist)) : true;
				if (needShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	/**
	 * Reads the stored mode, defaulting to OFF. valueOf never returns null (it throws on an
	 * unknown name), so the playlist and service fallbacks run only when getPrefs yields null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// First check to see if there's a valid stored preference
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Set repeat mode from playlist if available
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode: the stored mode defaults to SEQUENTIAL, and the fallbacks
	 * apply only without a preferences object.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		// First check to see if there's a valid stored preference
		SharedPreferences preferences = getPrefs();
		Playlist.PlaylistMode playlistMode = null;
		if (preferences != null)
		{
			playlistMode = Playlist.PlaylistMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		// Set shuffle mode from playlist if available
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.playlistMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getPlaylistMode();
			}
			else
			{
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// Save scroll position
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// An empty or fully scrolled-past list reports NO_POSITION, which is stored as row 0.
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(PLAY_POSITION, position);
					if (playlist != null)
					{
						// The player state and current track are stored alongside the scroll row
						// in the activity's own preferences file.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Share is pinned to the action bar or removed. Refresh is kept only for playlists that need
	 * it, and its progress starts here if it was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuAllowed)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshing();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" radio item.
				int id = getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				menuItem = subMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode)
				{
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Repeat choices are handled only when a playlist exists. The shuffle choices leave
		// handled false, so the base class also sees them.
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if ((playlist != null))
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(Audio29223.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share:
			{
				// Share text is built in order: the service's now-playing text plus the URI of a
				// remote track, then the local current item, then a name from TrackNames.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					// The no-track placeholder is not worth sharing, so it is skipped.
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlaying.length() > 0) { nowPlaying = nowPlaying + " "; }
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);

				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Saves the scroll row before the expanded playlist replaces the adapter contents.
				savePlaylistState();
				requestExpandPlaylist();
				getEventName();
				getString(R.string.Audio29223_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio29223");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service is connected and holds the same playlist as this screen; most
		// playback controls and all service broadcasts are gated on this.
		return (this.audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Each entry's item ID is the playlist position and its group selects the action. Invalid
	 * positions add nothing, and the ringtone entry also requires telephony hardware.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if ((ringtoneAllowed) && (isPhoneAvailable())) { menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone); }
		if (notificationAllowed) { menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound); }
		if (alarmAllowed) { menu.add(CONTEXT_MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound); }
		if (shareAllowed) { menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share); }
	}

	/**
	 * The item ID is the playlist position given in onCreateTrackContextMenu; -1 goes straight to
	 * super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Ignore item ID == -1
		int itemId = item.getItemId();
		if (itemId == -1) { return super.onContextItemSelected(item); }

		Intent intent;
		switch (item.getGroupId())
		{
			case CONTEXT_MENU_GROUP_TRACK_INFO:
			{
				// Only stores the item and shows the progress dialog; onPrepareDialog starts the
				// actual fetch.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_RINGTONE:
			{
				if (ringtoneAllowed)
				{
					// With write-settings access, the flow goes straight to the storage
					// permission; otherwise the system settings screen opens first and
					// onActivityResult resumes the flow.
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(REQUEST_WRITE_PERMISSION_RINGTONE, itemId);
						break;
					}
					requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, itemId);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_NOTIFICATION:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND, itemId);
						break;
					}
					requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND, itemId);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_ALARM:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(REQUEST_WRITE_PERMISSION_ALARM_SOUND, itemId);
						break;
					}
					requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM_SOUND, itemId);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_SHARE:
			{
				if (shareAllowed)
				{
					intent = null;
					// Builds a plain-text share for the chosen row, with the same TrackNames
					// fallback as the options menu share.
					if (this.playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String nowPlaying = getNowPlayingText(audioItem);
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
			}
			case CONTEXT_MENU_PLAY_FROM_NETWORK:
			{
				playTrack(itemId);
				getEventName();
				getString(R.string.Audio29223_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio29223");
				break;
			}
			case CONTEXT_MENU_PLAY_FROM_CACHE:
			{
				playTrack(itemId);
				getEventName();
				getString(R.string.Audio29223_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio29223");
				break;
			}
			case CONTEXT_MENU_QUEUE_FOR_DOWNLOAD:
			{
				if (this.playlist == null) { break; }
				AudioItem audioItem = playlist.getItem(itemId);

				// Only queue items supported by the cache service that aren't live streams
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Two separate IdGenerator request codes keep the two PendingIntents built
					// here distinct, since PendingIntent.getService returns an existing one for
					// the same code and an equal intent.
					int nextRequestCode = IdGenerator.next();

					// Pending intent that lets the cache service start playback once the download completes
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;
					// The play intent carries everything the player needs without this activity:
					// index, player type, playlist id, manager action prefix, title, and a
					// PendingIntent that reloads the playlist from its saved JSON file.
					Intent playerIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null, this, AudioService.class);
					playerIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", itemId);
					playerIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
					{
						playerIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playerIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", Audio29223_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						playerIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", title);
					}

					Intent playlistLoadIntent = Audio29223_PlaylistManager.createLoadIntent(this, "Audio29223_playlist.json");
					playerIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio29223.this, IdGenerator.next(), playlistLoadIntent, 0));

					PendingIntent playIntent = PendingIntent.getService(Audio29223.this, nextRequestCode, playerIntent, 0);

					if (playIntent != null)
					{
						// Uses the bound cache service when available; otherwise it starts the
						// service with an equivalent DOWNLOAD intent carrying the auto-play
						// PendingIntent.
						if (cacheService != null)
						{
							// We have a connection to the cache service - add the file to the download queue
							cacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
						}
						else
						{
							// No connection to the cache service
							Intent downloadIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", playIntent);
							Audio29223.this.startService(downloadIntent);
						}

						getEventName();
						getString(R.string.Audio29223_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio29223");
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case CONTEXT_MENU_QUEUE_FOR_DOWNLOAD_ONLY:
			{
				if (this.playlist == null) { break; }
				AudioItem audioItem = playlist.getItem(itemId);

				// Only queue items supported by the cache service that aren't live streams
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// The download-only path: the bound call when connected, otherwise a DOWNLOAD
					// intent with AUTOPLAY false.
					if (cacheService != null)
					{
						// We have a connection to the cache service - add the file to the download queue
						cacheService.download(audioItem.uri);
					}
					else
					{
						// No connection to the cache service
						Intent downloadIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
						Audio29223.this.startService(downloadIntent);
					}
				}
				break;
			}
			case CONTEXT_MENU_CANCEL_QUEUED_DOWNLOAD:
			{
				// Cancelling requires a bound cache service; there is no started-service fallback.
				if (this.playlist == null || cacheService == null) { break; }
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) { break; }

				cacheService.cancelDownload(audioItem.uri);
				break;
			}
			case CONTEXT_MENU_PAUSE:
			{
				// Pause and stop act only on the row the service is currently playing from this
				// same playlist.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case CONTEXT_MENU_STOP:
			{
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case CONTEXT_MENU_PLAY_FROM_BEGINNING:
			{
				if (audioService == null || playlist == null) { break; }

				boolean needAdapterRefresh = false;
				// The current track is seeked to 0. In every case, the stored progress for the
				// track's URI is reset in the cache service when it is connected, and the list is
				// redrawn so the row shows its reset progress.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(itemId), 0);
					}
					needAdapterRefresh = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress2(playlist.getUri(itemId), 0);
					needAdapterRefresh = true;
				}

				if (needAdapterRefresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case CONTEXT_MENU_CACHE_DELETE:
			{
				if (this.playlist == null) { break; }
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) { break; }

				if (cacheService != null)
				{
					// We have a connection to the cache service - delete the file from the queue or the cache
					cacheService.deleteCache(audioItem.uri);
				}
				else
				{
					// No connection to the cache service, ask the service to delete it
					Intent deleteIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
					Audio29223.this.startService(deleteIntent);
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Records the pending type and position, then checks the storage permission. If it is denied,
	 * it shows a rationale dialog or requests the permission directly, using the sound type as
	 * request code so onRequestPermissionsResult can route the result. If it is already granted,
	 * it sets the sound at once and clears the pending state.
	 */
	private void requestStoragePermissionAndSet(final int requestType, final int index)
	{
		// Store the request type and item index for onRequestPermissionsResult
		pendingPermissionRequest = requestType;
		pendingPermissionItem = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio29223.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user before requesting the permission
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Reads the field, which still equals requestType unless
										// another request replaced it while the dialog was open.
										ActivityCompat.requestPermissions(Audio29223.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										// Declining or dismissing the rationale abandons the
										// request.
										pendingPermissionRequest = -1;
										pendingPermissionItem = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
							}
						});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(Audio29223.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			return;
		}

		// Permission has already been granted, proceed with the requested operation
		switch (requestType)
		{
			case REQUEST_WRITE_PERMISSION_RINGTONE:
			{
				setSoundAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND:
			{
				setSoundAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_WRITE_PERMISSION_ALARM_SOUND:
			{
				setSoundAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Routes the permission result by request code; an empty grantResults array counts as denied.
	 * The target position comes from pendingPermissionItem. Both pending fields are cleared on
	 * every result, including unrelated codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_PERMISSION_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_PERMISSION_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Stores the pending request, then offers to open the system write-settings screen for this
	 * package. The result returns to onActivityResult with REQUEST_WRITE_PERMISSION_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int index)
	{
		// Store the request type and item index for onActivityResult
		pendingPermissionRequest = requestType;
		pendingPermissionItem = index;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
								Audio29223.this.startActivityForResult(intent, REQUEST_WRITE_PERMISSION_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no separate write-settings grant exists, so writing is allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * May be reached from fetch callbacks, so the task state is cleared immediately and the dialog
	 * switch is posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
	{
		infoTask = null;
		pendingItem = null;
		if (handler == null) { return; }
		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				setTrackInfo(item, metadata);
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);

				// Picks the analytics label only.
				if (isNewInfoUrl(item.uri))
				{
					Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					return;
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
			}
		});
	}

	private boolean isNewInfoUrl(String url)
	{
		// A null URL is never new, so such items are always counted under the invalid label.
		return (url != null && !url.equals(lastInvalidInfoUrl));
	}

	/**
	 * The info dialog view is inflated once per dialog creation and kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so a
	 * closed dialog is not restored after rotation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the spinner only acts while a fetch is running. removeDialog
						// discards the dialog, so the next showDialog recreates it and runs
						// onPrepareDialog again.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							Audio29223.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The progress dialog starts a metadata fetch for pendingItem each time it is prepared; with
	 * no item it schedules its own removal. The info dialog is filled from the trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					// Live streams use MetadataFetchTask unless their uri equals lastInvalidInfoUrl;
					// then empty metadata is shown at once. Other items are read from assets, or
					// through RemoteTrackInfoTask when not an asset.
					if (item.type.isLiveStream())
					{
						if (isNewInfoUrl(item.uri))
						{
							pendingItem = item;
							MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener()
							{
								@Override
								public void onMetadataLoaded(ShoutcastMetadata metadata)
								{
									showTrackInfo(item, metadata);
								}

								@Override
								public void onError(String url, int status)
								{
									// ERROR_NO_PAGE and ERROR_NOT_SHOUTCAST: the server has no usable 7.html, so it is not asked again.
									if (status == MetadataFetchTask.ERROR_NO_PAGE || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) { lastInvalidInfoUrl = url; }
								}
							};
							// The task is kept in infoTask so cancel and onDestroy can stop it.
							MetadataFetchTask loader = new MetadataFetchTask(listener);
							infoTask = loader;
							loader.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, ShoutcastMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;
						// Shared by the asset and remote paths.
						MetadataListener listener = new MetadataListener()
						{
							@Override
							public void onMetadataLoaded(TrackMetadata metadata)
							{
								// Tags that cannot be read still show the dialog, with artist,
								// album and year left empty.
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								infoTask = null;
								trackInfoTitle = item.title;
								trackInfoArtist = metadata != null ? metadata.artist : "";
								trackInfoAlbum = metadata != null ? metadata.album : "";
								trackInfoYear = metadata != null ? metadata.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								pendingItem = null;
								showDialog(DIALOG_TRACK_INFO);
								Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
							}
						};
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try
							{
								String url = item.uri;
								// The asset path is prefixed with the playlist folder when that is
								// non-empty, e.g. folder "audio" and uri "a.mp3" give
								// "audio/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									url = folder + "/" + url;
								}
								// openFd throws for missing or compressed assets, which leads to
								// the fallback below showing the dialog without tags.
								task.execute(getAssets().openFd(url));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, ShoutcastMetadata.empty());
										}
									});
								}
							}
						}
						else
						{
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							infoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// No item to fetch for, so the progress dialog is removed on the next
					// main-loop pass.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				// Each section's heading, divider line and text are shown only when its field is
				// non-empty and hidden otherwise; a missing title falls back to a "no title"
				// string.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (text != null) { text.setVisibility(View.GONE); }
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (text != null) { text.setVisibility(View.GONE); }
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so it runs after layout has sized the new text;
								// ScrollView clamps scrollTo to the child's size, so an earlier
								// call could lose the saved offset.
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
					else
					{
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (text != null) { text.setVisibility(View.GONE); }
					}
				}
				break;
			}
		}
	}

	/**
	 * After returning from the system settings screen, the grant is checked again. If writing is
	 * now allowed and a request is pending, the flow continues with the storage permission;
	 * otherwise the request is dropped. The base class always receives the result too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_PERMISSION_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
				{
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionItem);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
		// without one.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Requires mounted external storage, a valid position, a non-live track, and telephony for the
	 * ringtone type, with a toast for each failure. It then hands the item, the playlist folder
	 * and the sound type to SetRingtoneService, which answers with broadcasts to
	 * SetRingtoneReceiver.
	 */
	private void setSoundAsRingtone(int index, int soundType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String typeName = getSoundTypeName(soundType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (this.playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				item = playlist.getItem(index);
			}

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					String typeName = getSoundTypeName(soundType);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
				}
				else if ((!isPhoneAvailable()) && (soundType == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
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

	private String getSoundTypeName(int soundType)
	{
		String typeName;
		switch (soundType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = getString(R.string.ringtone);
				break;
			}
			default:
			{
				// Only the three RingtoneManager types are passed from this class; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(soundType));
			}
		}
		return typeName;
	}

	/**
	 * With a title, optional details follow in parentheses, e.g. title "T", artist "A", no album,
	 * year "2001" gives "T (A, 2001)"; remote items then get " " plus their URI. Without a title
	 * the URI is used, or "" if there is none. The result is wrapped in the listening_to format
	 * string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
						{
							text += ", " + album;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}

				// Append the URL, preceded by a space, if the item is from a network source
				if (item.isRemote())
				{
					if (text.length() > 0) { text += " "; }
					text += item.uri;
				}
			}
			else
			{
				text = item.uri;
				if (text == null || text.length() <= 0)
				{
					text = "";
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action))
			{

			}
		}

	}

	/**
	 * Play sends the whole local playlist to the service with its current index, or 0 without a
	 * playlist. Previous and next go through the service only when it plays this playlist;
	 * otherwise they just move the local index and redraw. Repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) { return; }

		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio29223.this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio29223_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio29223");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio29223.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Audio29223.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio29223.this, audioService.getClass());
				startService(intent);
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
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, Audio29223.this, audioService.getClass());
				startService(intent);
			}
			else if (this.playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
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
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Expanding the refresh action view shows the progress; before the menu exists, the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshing()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again each time, since onStop clears it. The bar is enabled only when
	 * the service plays this playlist, with its maximum set to the track duration. The title is
	 * taken from the service only when no title view is cached, no status exists, or the status is
	 * the no-track placeholder, so an error message shown by a receiver survives. The one-second
	 * poll starts only while playing.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) { return; }

		if (audioService != null && isPlayingPlaylist())
		{
			seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				// A -1 duration is shown as "0:00".
				if (duration != -1) { setTotalTime(TimeFormatter.format(duration)); }
				else { setTotalTime("0:00"); }

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// Seeks only on user drags while this playlist is playing; the time label follows the
			// drag in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) { }

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayButtons(audioService.isPlaying());
		}
		else
		{
			// The service is absent or busy with another playlist, so the bar is reset to the
			// no-track state and the list redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager loads the saved JSON playlist if it is younger than the age limit. It answers
	 * with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver request an expansion.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.action.LOAD", null, this, Audio29223_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29223_playlist.json");
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.action.SAVE", null, Audio29223.this, Audio29223_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29223_playlist.json");
		// The playlist is handed over through the manager's static slot before the SAVE intent
		// starts, because the intent carries only the file name.
		Audio29223_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean isPlaying)
	{
		// Exactly one of play and pause is visible; pause shows only while playing this playlist.
		boolean showPause = isPlaying && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause) { playButton.setVisibility(View.GONE); }
			else { playButton.setVisibility(View.VISIBLE); }
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause) { pauseButton.setVisibility(View.VISIBLE); }
			else { pauseButton.setVisibility(View.GONE); }
		}
	}

	private void updateShuffleIcon(Playlist.PlaylistMode mode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// Shuffle on keeps the current drawable and only switches to the primary tint.
				case SHUFFLE:
				{
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

					// Consistent with PlaylistMode.SHUFFLE
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showToast(String message)
	{
		if (message == null || message.length() <= 0) { return; }

		// The toast is created once with empty text and then only retargeted.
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

	private void setTotalTime(String text)
	{
		// View lookups are cached lazily in fields, so these setters work before and after onStop
		// clears other references.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/*
		One drawback to the use of this method is that it will override whatever text the service
		is trying to set.
	 */
	private void setTrackTitle(String text)
	{
		// statusText is stored even if the title view is missing, so it is still saved and
		// restored with the instance state.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void stopTitleBlink()
	{
		// Also forces the time view visible, so stopping mid-blink does not leave it hidden.
		if ((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean cacheFileExists(String fileName)
	{
		// False without a bound cache service or with an empty name; otherwise it checks the file
		// at the service's path for that name.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata)
	{
		// Stream metadata is compared by reference with ShoutcastMetadata.empty(). A non-empty
		// song title is appended after a blank line, e.g. "Station" becomes "Station", a blank
		// line, then "Song".
		if (metadata != null && metadata != ShoutcastMetadata.empty())
		{
			String newLine = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// Five lines: online state, current/unique listeners, peak, max and bitrate.
			// status 0 reads as offline.
			trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Stream items have no tag data, so artist, album and year are always cleared.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void resetPosition()
	{
		// Looks the seek bar up again if onStop cleared it.
		if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
		if (seekBar != null) { seekBar.setProgress(0); }
		setCurrentTime("0:00");
	}

	private void startTitleBlink()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	// Hands the new playlist to the service, keeping the track the service is currently on
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();
				// When the service playlist already matches ours, only the playback state is
				// copied. A different playlist altogether is left alone and not handed over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is trusted only if its item is the one actually playing.
					// Otherwise the playing item is searched for in the new playlist by item, then
					// by URI. For example, if the playing track moved to position 6 in the
					// reloaded list, the new playlist's index becomes 6.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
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
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED adopt the manager's static playlist,
	 * reapply the stored modes, sync the service and refresh the list. LOADED additionally saves
	 * and refreshes the control bar, while EXPANDED stops the progress indicator. NOT_LOADED falls
	 * back to expansion, and ERROR_EXPANDING only stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before `playlist` is replaced, because the comparison must be against
				// the playlist the service was following; a service with no playlist also gets the
				// new one.
				boolean updateService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateService = false;
				}

				// The modes are read before the replacement because the getters can fall back to
				// the current playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();

				Playlist loadedPlaylist = Audio29223_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Reset modes to the current saved values
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					updateModeIcons();
					// Writes the loaded playlist, with the reapplied modes, back through the
					// manager.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();
					if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startTitleBlink();
					}
				}
			}
			else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				requestExpandPlaylist();
			}
			else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();

				Playlist expandedPlaylist = Audio29223_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;

					// Reset modes to the current saved values
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					updateModeIcons();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshing();
			}
			else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws on a status name that PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshing();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
						{
							break;
						}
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
	 * Reflects player broadcasts in the control bar, but only while the service plays this
	 * playlist. STATE_CHANGED adjusts the buttons, blinking, position and title, then redraws the
	 * list. POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR replace
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or names no PlaybackState.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
				switch (newState)
				{
					// While preparing, the pause button already shows and the position resets to
					// 0:00.
					case Preparing:
					{
						if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
						updatePlayButtons(true);
						stopTitleBlink();
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{
						resetPosition();
						updatePlayButtons(false);
						stopTitleBlink();
						// A stopped player clears any real title but keeps the no-track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) { setTrackTitle(""); }
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						updatePlayButtons(true);
						stopTitleBlink();
						break;
					}
					// Paused shows the play button and makes the current time blink.
					case Paused:
					{
						updatePlayButtons(false);
						startTitleBlink();
						break;
					}
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null) { return; }
				int position = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// An empty or missing text shows the placeholder; a stopped player with a real
					// title gets a blank title instead of the new text.
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the cached files and the player
	final class CacheStatusTask extends AsyncTask
	{
		Audio29223 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null)
			{
				// Both flags come from CacheSettings: whether caching is enabled and whether
				// auto-download is enabled.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item.
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A pinned entry whose file is gone, or whose caching is disabled,
								// is unpinned. A downloaded unpinned entry is pinned if its file
								// exists, and otherwise reset to NONE.
								if (cacheItem.pinned)
								{
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.cacheService.setPinned(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Uses the state captured before the updates above. A queued entry
								// is downloaded when auto-download is on and the item is
								// downloadable and not live. A PLAYING or STREAMING mark on any
								// track that is not currently playing here becomes STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (networkAvailable && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.download(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent))
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused. A stopped player leaves the
							// status as it is.
							if (playingPlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player service only the pinning rules apply; entries that need no
					// change are skipped before changed is set.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setPinned(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.cacheService.setPinned(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
				AudioCacheService service = activity.cacheService;
			}
			// false unless at least one cache entry was updated.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}
	}
}

/*
 * Runs a playlist screen for audio tracks. A RecyclerView lists the tracks, and a control bar
 * offers play/pause, previous/next, shuffle, repeat, a seek bar and time labels. Playback itself
 * runs in AudioService, and downloads run in AudioCacheService. The playlist is built straight
 * from string-array resources, or, when Playlist.isExpandable holds, loaded or expanded by
 * Audio29187_PlaylistManager, whose result arrives as a local broadcast that
 * PlaylistManagerReceiver installs and syncs with the service. onStart binds both services and
 * registers four local receivers, and onStop releases them, so the service fields can be null
 * whenever a callback runs. Shuffle, repeat and scroll position persist in SharedPreferences, and
 * dialog state persists in the saved Bundle.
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
 * Serves as its own click listener for the control-bar buttons and as the adapter's track-click
 * and context-menu callback. PlaylistAdapter therefore calls back into onTrackClick and
 * onCreateTrackContextMenu with list positions.
 */
@SuppressWarnings("unused")
public class Audio29187 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener
{
	private static boolean enabledFlag = true;
	/**
	 * Shared by every instance of the activity; shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AdHelper andromoSettings = new AndromoActivity.AdHelper();

	private static final String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/**
	 * Request codes 1 to 3 serve two roles. They are the runtime-permission request codes, and
	 * they are also the values kept in pendingPermissionRequest while the write-settings screen is
	 * open. onRequestPermissionsResult maps each one back to a ringtone type, and context-menu
	 * groups 1 to 3 lead to them in the same order.
	 */
	private static final int WRITE_STORAGE_FOR_RINGTONE_REQUEST = 1;
	private static final int WRITE_STORAGE_FOR_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int WRITE_STORAGE_FOR_ALARM_SOUND_REQUEST = 3;
	/**
	 * Activity-result code for the system write-settings screen; onActivityResult resumes the
	 * ringtone flow when it sees this code.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// ringtone types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Each receiver field is null while unregistered. onStart registers a receiver only when its
	 * field is null, and onStop unregisters it and nulls the field, so no receiver is registered
	 * twice across start/stop cycles.
	 */
	private AudioServiceReceiver audioServiceReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;
	private AudioCacheServiceReceiver cacheReceiver = null;
	private LocalBroadcastManager broadcastManager;

	protected android.support.v7.widget.RecyclerView recycler;
	protected android.support.v7.widget.LinearLayoutManager layoutManager;

	/**
	 * True while the track-info dialog is open. It is saved in the Bundle, and on recreation it
	 * makes onCreate reload an expandable playlist with maxAge 0. Both dialog buttons clear it.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	private boolean pendingPlaylistRefresh;
	int currentIndex = -1;

	/**
	 * Hold the ringtone request (1 to 3) and the list position it applies to, across the rationale
	 * dialog, the system permission prompt and the write-settings screen. A value of -1 in either
	 * means nothing is pending, and every dialog outcome resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService = null;
	private AudioCacheService cacheService = null;
	private boolean cacheBound = false;
	private CacheSyncTask syncTask = null;
	private Playlist playlist = null; // this is the playlist that we show in the UI
	private TrackInfoTask cacheListener;
	private boolean configRetained = false;

	/**
	 * The metadata lookup started from onPrepareDialog for the wait dialog. Cancelling the wait
	 * dialog or destroying the activity cancels it.
	 */
	TrackInfoTask2 trackInfoTask = null;
	/**
	 * The item whose track info is being fetched. It is saved under "GettingTrackInfo", and a
	 * restored non-null value counts as a pending task in onCreate.
	 */
	AudioItem pendingItem = null;
	private TextView currentTimeView = null;
	private TextView totalTimeView = null;
	private TextView trackTitleView = null;
	private SeekBar seekBar = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private Toast toast = null;

	/**
	 * Fields of the track-info dialog. They are filled by showTrackInfo or the metadata listener
	 * and read by onPrepareDialog, where an empty or null field hides that section.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	int trackInfoScrollY;

	/**
	 * The accent and secondary tints start at a fixed value. applyColors replaces them with
	 * colours from the toolbar theme or with the colour that applyToolbarColors passes in.
	 */
	private int accentColor = 0xdfffffff;
	private int controlsBackgroundColor;
	private int secondaryColor = 0xdfffffff;
	/**
	 * The last text given to setTrackTitle. Several places compare it with the no_track string to
	 * decide whether the title still needs the service's now-playing text.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * URI of the last live stream whose metadata fetch reported an error; isNewTrackInfoSource
	 * skips a new fetch for it. Because the field is volatile, a write from any thread is seen by
	 * later reads.
	 */
	volatile String lastInvalidHtml;

	/**
	 * bindRequested is set as soon as bindService is called, and serviceBound only once the audio
	 * connection arrives. onStart binds only when both are false. onStop unbinds when either is
	 * true, which also covers a bind still in progress.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Set by showRefreshAction when the refresh menu item does not exist yet; onCreateOptionsMenu
	 * then expands the item once it is built. It is saved in the Bundle so the request survives
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	private android.view.MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. In onCreate it follows
	 * playlistExpandable; otherwise it is restored from the Bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and which context groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean titleBlinkVisible = false;
	/**
	 * Each run flips the current-time label between visible and invisible, so the time blinks
	 * while playback is paused. It does nothing until currentTimeView has been looked up. Paused
	 * states start it, and stopTimeBlink stops it and leaves the label visible.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				if(titleBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Created with no arguments while the activity is constructed, so it posts to the main
	 * thread's looper. Metadata callbacks use it to touch dialogs and fields on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
	 * Whichever of updateAdapter or onServiceConnected first has both a playlist and a service
	 * consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected final boolean shouldShowAds()
	{
		return andromoSettings.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return this.getString(R.string.Audio29187_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters here. The control bar is inflated before any button lookup. The list is set up
	 * before a playlist can be handed to the adapter. The Bundle is read before the loading path
	 * is chosen, because a showing dialog or a pending fetch changes the maxAge.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio29187_activity_title);

		// With NO_ID the inflated root keeps the id from R.layout.music_controls. applyToolbarColors
		// looks the controls up by R.id.music_controls as a LinearLayout.
		android.view.ViewStub viewStub = (android.view.ViewStub) findViewById(R.id.music_controls);

		if(viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			android.view.View controlsView = viewStub.inflate();

			if(controlsView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if(this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
		if(imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) this.findViewById(R.id.next);
		if(imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if(imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if(imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		this.recycler = (android.support.v7.widget.RecyclerView) this.findViewById(R.id.recycler);
		this.recycler.setHasFixedSize(true);
		this.layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
		this.recycler.setLayoutManager(this.layoutManager);

		// Records whether a track-info fetch was in progress when the activity was last saved.
		boolean hadPendingTask = false;

		if(savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingItem != null) hadPendingTask = true;
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// The restored title goes back on screen at once, before any service connection can
			// supply a new one.
			if(this.statusText != null) setTrackTitle(this.statusText);
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();

		// Only a fresh launch reads the extras, so a rotation does not restart the auto-play
		// track.
		if(intent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingPlaylistRefresh = false;

		// When the manager is idle, this branch decides how to build the playlist. When the
		// manager is still loading or expanding, its result arrives later through
		// PlaylistManagerReceiver, so nothing is built here.
		if(!Audio29187_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio29187_track_types,
									 R.array.Audio29187_track_files);

			if(this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// 1000 × 60 × 60 × 24 gives 86,400,000 ms, which is sent to the manager as the
				// MAX_AGE_MILLISECS extra.
				long maxAge = 1000L * 60L * 60L * 24L; // one day

				// A dialog that was showing, or a fetch that was pending, sets the age to 0. This
				// forces a fresh load instead of a reuse of the saved file.
				if(this.showingTrackInfo || hadPendingTask)
				{
					maxAge = 0L;
				}

				this.loadPlaylist(maxAge);
			}
			else
			{
				// A plain playlist is built synchronously from the four resource arrays. It gets
				// the stored shuffle and repeat modes and uses the class name as its id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio29187/playlist_270504_214224_29187";
				builder = builder.fromResources(this, R.array.Audio29187_track_files, R.array.Audio29187_track_titles,
											  R.array.Audio29187_track_descriptions, R.array.Audio29187_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playlistMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.id = this.getClass().getName();
				this.playlist = builder.build();
				this.updateAdapter(); // must be called to populate the RecyclerView!
			}
		}
		else
		{
			// On recreation the restored playlistExpandable and needRefreshAction values are kept;
			// only a fresh start works them out again.
			if(savedInstanceState == null)
			{
				this.playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio29187_track_types,
										 R.array.Audio29187_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// An expansion that is already running keeps the refresh action shown while it runs.
			if(Audio29187_PlaylistManager.isExpanding(this))
			{
				this.showRefreshAction();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation at creation time is kept in lastRotation.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).
								getDefaultDisplay();

		if(display != null)
		{
			this.lastRotation = display.getRotation();
		}

		// -1 tells applyColors to read the accent colour from the toolbar theme.
		this.applyColors(-1);
	}

	/**
	 * Sets accentColor and secondaryColor. The accent tints the play, pause, previous and next
	 * buttons and the title and time labels; the secondary colour tints the shuffle and repeat
	 * indicators. Since -1 is also the int for opaque white, a caller passing white gets the theme
	 * colour instead.
	 */
	private void applyColors(int color)
	{
		if(color == -1)
		{
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if(toolbarThemeId != 0)
			{
				this.accentColor = ThemeUtils.foregroundColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
			}
		}
		else
		{
			this.accentColor = color;
		}

		// Without a toolbar theme the secondary colour equals the accent. With one,
		// getSecondaryColor derives it from the theme colour and the accent.
		this.secondaryColor = this.accentColor;
		{
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if(toolbarThemeId != 0)
			{
				this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarThemeId),
														this.accentColor);
			}
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);

		if(imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView =  (ImageView) this.findViewById(R.id.pause);

		if(imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		android.widget.TextView textView = (android.widget.TextView)
				this.findViewById(R.id.track_title);

		if(textView != null)
		{
			textView.setTextColor(this.accentColor);
		}

		textView = (android.widget.TextView) this.findViewById(R.id.time_current);

		if(textView != null)
		{
			textView.setTextColor(this.accentColor);
		}

		imageView = (ImageView) this.findViewById(R.id.prev);

		if(imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.next);

		if(imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);

		if(imageView != null)
		{
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);

		if(imageView != null)
		{
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (android.widget.TextView) this.findViewById(R.id.time_total);

		if(textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * A bg of -1 leaves the control-bar background as it is. fg goes straight to applyColors,
	 * where -1 again means the theme colour. The bar is found by R.id.music_controls because
	 * onCreate inflated it with NO_ID.
	 */
	@Override
	protected final void applyToolbarColors(int bg, int fg)
	{
		if(bg != -1)
		{
			this.controlsBackgroundColor = bg;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);

			if(layout != null)
			{
				layout.setBackgroundColor(this.controlsBackgroundColor);
			}
		}

		this.applyColors(fg);
	}

	/**
	 * Builds the key "audio_event".
	 */
	private static String getEventKey()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Runs on every start. The audio-service intent carries the START action and a player type of
	 * 0. Because it is used with bindService, Android hands it to the service's onBind rather than
	 * onStartCommand. Both services are bound together under one guard.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		if(!this.serviceBound && !this.bindRequested)
		{
			this.bindRequested = true;
			Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		}

		// The receivers are registered through LocalBroadcastManager, so they see only broadcasts
		// sent within this app's process.
		if(this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();

			if(this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if(this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();

			if(this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if(this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();

			if(this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		if(this.cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			for(String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
					AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
					AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
					AudioCacheService.BROADCAST_STATUS_CHANGE})
				filter.addAction(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
		}

		// Brings the controls in line with whatever service reference is held. Before the first
		// connection audioService is null, so this shows the idle "no track" state until
		// onServiceConnected calls it again.
		this.updatePlaybackUi();
	}

	/**
	 * Only an expandable playlist reacts. An EXPANDED manager status starts a new expansion, and a
	 * SAVED status reloads the saved file with a one-day maxAge. Other statuses leave the list
	 * alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio29187_PlaylistManager.getStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(1000L * 60L * 60L * 24L); // 1 day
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

	/**
	 * Saves the scroll position and playback index each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		this.savePlaylistState();
		this.configRetained = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The steps run in this order: save the playlist, stop the background task, unbind, unregister
	 * the receivers, then clear view state. The save is skipped while the manager is already
	 * saving or expanding.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(this.playlistExpandable)
		{
			if(!Audio29187_PlaylistManager.isSavingOrExpanding(this))
			{
				this.savePlaylist();
			}
		}

		if(this.syncTask != null)
		{
			this.syncTask.cancel(true);
			this.syncTask = null;
		}

		if(this.serviceBound || this.bindRequested)
		{
			this.unbindService(this.audioConnection);
			this.unbindService(this.cacheConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if(this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		if(this.cacheReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		// Clearing trackTitleView makes the next updatePlaybackUi take the service's now-playing
		// text. Clearing seekBar ends the progressUpdater chain at its next tick.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopTimeBlink();
		this.hideRefreshAction();
	}

	/**
	 * Cancels any track-info fetch before the activity goes away. It also drops the service
	 * reference, which onStop leaves in place.
	 */
	@Override
	protected void onDestroy()
	{
		if(this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * The keys written here must match those read in onCreate. The info dialog's scroll offset is
	 * read from the live ScrollView only while the dialog is showing. Otherwise no offset is
	 * written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state.
		super.onSaveInstanceState(savedInstanceState);

		if(this.pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", this.lastInvalidHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if(this.showingTrackInfo && this.trackInfoView != null)
		{
			View scroller = this.trackInfoView.findViewById(R.id.scrollview);

			if(scroller != null)
			{
				this.trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays. Before the service
	 * starts, the manager receives an empty playlist carrying the path, modes and id through the
	 * static setCurrentPlaylist. SAVE_AFTER_EXPANDING asks it to write Audio29187_playlist.json,
	 * the same file that loadPlaylist and savePlaylist use. The result comes back as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio29187_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio29187/playlist_270504_214224_29187";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Audio29187_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio29187_track_files);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio29187_track_titles);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio29187_track_descriptions);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio29187_track_types);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
				"Audio29187_playlist.json");
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * On the first call this creates the adapter, with this activity as both click and
	 * context-menu listener; later calls only swap in the current playlist. It then scrolls to the
	 * "listIndex" saved by savePlaylistState, or 0 if none is saved.
	 */
	private void updateAdapter()
	{
		if(this.recycler == null) return;

		if(this.recycler.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
													this.playlist, R.layout.audio_list_row_audio29187);
			this.recycler.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
			if(adapter != null) adapter.setPlaylist(this.playlist);
		}

		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);

		if(preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);

			if(this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play applies only when both a playlist and a service are present. The service is
		// interrupted only if it is stopped, or paused on another playlist. For example, with
		// autoPlayTrack 3 and the service playing, nothing starts, but autoPlayTrack is still
		// reset so a later connection does not start it.
		if(this.playlist != null && this.audioService != null)
		{
			if(this.autoPlayTrack >= 0)
			{
				// is this the same playlist as the current one in the service?
				boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if(this.audioService.isStopped() || (this.audioService.isPaused() && !same))
				{
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
				this.pendingPlaylistRefresh = false;
			}
			else if(this.pendingPlaylistRefresh)
			{
				boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if(this.audioService.isStopped() || (this.audioService.isPaused() && !same))
				{
					this.playTrack(0);
				}

				this.pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Negative positions are ignored; any other position goes to playTrack and is counted as a
	 * Play event.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if(position < 0) return;

		this.playTrack(position);

		getEventKey();
		getString(R.string.Audio29187_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio29187");
	}

	/**
	 * The activity's playlist moves to the position even if nothing else happens. Playback starts
	 * only if the adapter returns an item and the service is known. In that case the service gets
	 * this playlist, a zero retry count and auto-play off, followed by a play intent with
	 * TRACK_INDEX.
	 */
	private void playTrack(int position)
	{
		if(this.playlist != null)
		{
			this.playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();

		if(adapter != null)
		{
			item = (AudioItem) adapter.getItem(position);
		}

		if(item != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null,
							   this, this.audioService.getClass());
			intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position);
			this.startService(intent);
			// Dropping the cached title view makes updatePlaybackUi show the new track's text.
			this.trackTitleView = null;

			// If not yet bound, the same play intent is reused for binding, and onServiceConnected
			// updates the UI later.
			if(!this.serviceBound)
			{
				this.bindRequested = true;
				this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				this.updatePlaybackUi();
			}
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes. It is separate from
	 * getPreferences, which holds the per-activity scroll and track state.
	 */
	private SharedPreferences getPreferencesStore()
	{
		return this.getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to this playlist, updates the indicator and stores the
	 * mode's name. commit returns only after the write completes. Menu choices pass null and show
	 * no toast, while the indicator button passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
        if(this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

		SharedPreferences store = this.getPreferencesStore();

		if(store != null)
		{
			android.content.SharedPreferences.Editor editor = store.edit();

			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
	    		editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			this.showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on this playlist and reshuffles it when the mode is SHUFFLE. The service's
	 * playlist gets the same mode. It is also reshuffled when this playlist is null or
	 * hasSameOrder reports that the two lists differ.
	 */
	private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastMessage)
	{
        if(this.playlist != null)
        {
            this.playlist.playlistMode = playlistMode;

            if(playlistMode == Playlist.PlaylistMode.SHUFFLE)
            {
				this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if(this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null)
        {
            servicePlaylist.playlistMode = playlistMode;

            if(playlistMode == Playlist.PlaylistMode.SHUFFLE)
            {
                if(this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))
                {
					servicePlaylist.shuffle();
				}
            }
        }

        this.updateShuffleIndicator(playlistMode);

		SharedPreferences store = this.getPreferencesStore();

		if(store != null)
		{
			SharedPreferences.Editor editor = store.edit();

			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
	    		editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			this.showToast(toastMessage);
		}
	}

	/**
	 * The stored name wins, defaulting to OFF when absent. valueOf accepts only an exact constant
	 * name, which setRepeatMode guarantees by writing name(). The fallbacks to the playlist, then
	 * the service, then OFF apply only when no preferences store is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences store = this.getPreferencesStore();

		if(store != null)
		{
			String repeatModeName = store.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if(repeatMode == null)
		{
			if(this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if(this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, but for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode playlistMode = null;

		SharedPreferences store = this.getPreferencesStore();

		if(store != null)
		{
			String playlistModeName = store.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			playlistMode = Playlist.PlaylistMode.valueOf(playlistModeName);
		}

		if(playlistMode == null)
		{
			if(this.playlist != null)
			{
				playlistMode = this.playlist.playlistMode;
			}
			else if(this.audioService != null)
			{
				playlistMode = this.audioService.getPlaylistMode();
			}
			else
			{
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible
	 * (findFirstCompletelyVisibleItemPosition gives -1, as with an empty list). It also stores the
	 * playlist's state name and current index when there is a playlist.
	 */
	private void savePlaylistState()
	{
		if(this.layoutManager != null)
		{
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			if(index == -1) index = 0;
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);

			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", index);

					if(this.playlist != null)
					{
						editor.putString("playerState", this.playlist.state.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the menu from the flags. Share is pinned to the action bar or removed, and refresh is
	 * kept only when needRefreshAction is set. refreshMenuItem is stored so showRefreshAction and
	 * hideRefreshAction can expand or collapse it later, and a request made before the menu
	 * existed is honoured here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(this.shareActionEnabled)
		{
			android.view.MenuItem item = menu.findItem(R.id.share);

			if(item != null)
			{
				item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null)
				{
					item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if(this.startProgressWhenReady)
			{
				this.showRefreshAction();
			}
		}
		else // remove refresh option if not using personalized playlists
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs before each display of the menu and checks the radio entries from the stored modes.
	 * SEQUENTIAL checks shuffle off and any other mode checks shuffle on. ONE_TRACK and ALL_TRACKS
	 * check their own entries, and anything else checks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		android.view.MenuItem item = menu.findItem(R.id.shuffle_mode);
		android.view.SubMenu subMenu = null;

		if(item != null)
		{
			subMenu = item.getSubMenu();

			if(subMenu != null)
			{
				int id = this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);

				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if(item != null)
		{
			subMenu = item.getSubMenu();

			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch(repeatMode)
				{
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					default: break;
				}

				item = subMenu.findItem(id);

				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true when the item is handled here; otherwise the base class decides. Repeat choices
	 * count as handled only when there is a playlist. Shuffle choices leave handled false, so
	 * super.onOptionsItemSelected also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Saves the scroll position first, so updateAdapter can scroll back to it when the
			// expanded list arrives.
			case R.id.refresh:
				this.savePlaylistState();
				this.expandPlaylist();
				handled = true;

				getEventKey();
				getString(R.string.Audio29187_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio29187");
				Analytics.trackEvent("Audio", "Refresh", null);
				break;

			case R.id.repeat_mode_off:
				if(this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Stop is sent to the service as a started-service intent with its stop action.
			// Without a service reference nothing is sent, but the item is still reported as
			// handled.
			case R.id.stop:
				if(this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null,
													 this, this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;

			// The share text comes from the first source that yields something. First is the
			// service's now-playing text (unless it is the no_track string), plus the item's URI
			// for a remote item. Next is this playlist's current item via getNowPlayingText. Last
			// is listening_to with TrackNames' name for currentIndex.
			case R.id.share:
				{
					String shareBody = "";

					if(this.audioService != null && this.audioService.hasTrack())
					{
						String text = this.audioService.getNowPlayingText();

						if(text != null && text.length() > 0)
						{
							if(!text.equals(this.getString(R.string.no_track)))
							{
								shareBody = this.getString(R.string.listening_to, text);
							}
						}

						AudioItem currentItem = this.audioService.getCurrentItem();

						if(currentItem != null && currentItem.isRemote())
						{
							if(shareBody.length() > 0) shareBody += " ";
							shareBody += currentItem.uri;
						}
					}
					else if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
					{
						shareBody = this.getNowPlayingText(this.playlist.getCurrentItem());
					}

					if(shareBody.length() == 0)
					{
						String nowPlaying = TrackNames.getName(this, this.currentIndex);
						shareBody = this.getString(R.string.listening_to, nowPlaying);
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
					this.startActivity(shareIntent);
					handled = true;
				}
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both references exist and the service holds a playlist that isSamePlaylist
	 * accepts. Receivers and UI updates use it to ignore playback of other playlists.
	 */
	private boolean isPlayingThisPlaylist()
    {
    	return this.audioService != null && this.playlist != null &&
    			this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

	/**
	 * Context items carry the action in the group id. onCreateTrackContextMenu adds group 6 (track
	 * info) and groups 1 to 4 (ringtone, notification, alarm, share), and onContextItemSelected
	 * switches on the group id.
	 */
	private static final int CONTEXT_MENU_ID_PLAY_CACHE = 11;
	private static final int CONTEXT_MENU_ID_DOWNLOAD_CACHE = 12;
	private static final int CONTEXT_MENU_ID_CANCEL_CACHE = 13;
	private static final int CONTEXT_MENU_ID_PLAY_AUDIO = 14;
	private static final int CONTEXT_MENU_ID_RESUME_AUDIO = 15;
	private static final int CONTEXT_MENU_ID_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_ID_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_ID_RESTART_TRACK = 18;
	private static final int CONTEXT_MENU_ID_DELETE_CACHE = 19;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;

	/**
	 * Builds the long-press menu only for a valid index. The header shows the track title when the
	 * item exists. The ringtone entry also requires isPhone.
	 */
	@Override
	public final void onCreateTrackContextMenu(android.view.ContextMenu menu, int position)
	{
		if(this.playlist != null && this.playlist.isValidIndex(position))
		{
			AudioItem item = this.playlist.getItem(position);

			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0,
							 R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneEnabled)
			{
				if(this.isPhone())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if(this.notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Every group this switch knows returns true, even when its preconditions fail and nothing is
	 * done. Unknown groups and an item id of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		int position = item.getItemId(); // actually a position not an ID

		if(position == -1)
		{
			return super.onContextItemSelected(item);
		}

		android.content.Intent intent = null;

		switch(item.getGroupId())
		{
			// Builds a play intent for AudioService, wraps it in a PendingIntent and asks the
			// cache to download the item with autoplay. A second PendingIntent, which loads
			// Audio29187_playlist.json through the manager, travels inside the play intent. Live
			// streams and non-downloadable items are skipped.
			case CONTEXT_MENU_ID_PLAY_CACHE:
				if(this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);

					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Android ignores extras when matching PendingIntents, so with flags 0,
						// play intents for different positions could resolve to one PendingIntent.
						// To keep them apart, each takes its request code from IdGenerator.next().
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String trackTitle = audioItem.title;
						intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null,
														this, AudioService.class);
						intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position);
						intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);

						if(currentPlaylist != null)
						{
							intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX",
										Audio29187_PlaylistManager.getActionPrefix());

						if(trackTitle != null && !trackTitle.isEmpty())
						{
							intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Audio29187_PlaylistManager.createLoadIntent(this,
																	"Audio29187_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
																	loadIntent, 0);
						intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT",
													loadPendingIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
																	intent, 0);

						if(pendingIntent != null)
						{
							// With the cache bound, the request goes straight to enqueueDownload.
							// Otherwise the cache service is started with a DOWNLOAD action
							// carrying the URI, AUTOPLAY true and the PendingIntent.
							if(this.cacheService != null)
							{
								this.cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								intent = new android.content.Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
																	null,
																	this.getApplicationContext(),
																	AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
								intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT",
														pendingIntent);
								this.startService(intent);
							}

							getEventKey();
							getString(R.string.Audio29187_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio29187");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												 Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			// A plain download without autoplay. It goes directly to the service when bound, and
			// through a started DOWNLOAD intent otherwise.
			case CONTEXT_MENU_ID_DOWNLOAD_CACHE:
				if(this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);

					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if(this.cacheService != null)
						{
							this.cacheService.download(audioItem.uri);
						}
						else
						{
							intent = new android.content.Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
																null,
																this.getApplicationContext(),
																AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}

				break;

			// Cancelling needs the bound cache service; there is no intent fallback here.
			case CONTEXT_MENU_ID_CANCEL_CACHE:
				if(this.playlist != null && this.cacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);

					if(audioItem != null)
					{
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;

			// Only records the item and opens the wait dialog; onPrepareDialog for WAIT_DIALOG
			// starts the actual lookup.
			case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
				if(this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);

					if(audioItem != null)
					{
						this.pendingItem = audioItem;
						this.showDialog(WAIT_DIALOG);
					}
				}

				break;

			case CONTEXT_MENU_ID_PLAY_AUDIO:
				this.playTrack(position);
				getEventKey();
				getString(R.string.Audio29187_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio29187");
				break;

			case CONTEXT_MENU_ID_RESUME_AUDIO:
				this.playTrack(position);
				getEventKey();
				getString(R.string.Audio29187_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio29187");
				break;

			// Pause acts only when the service plays this playlist and the chosen position is its
			// current one; stop below uses the same test.
			case CONTEXT_MENU_ID_PAUSE_TRACK:
				if(this.audioService != null && this.playlist != null &&
					this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(position))
				{
					this.audioService.retryCount = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getPauseAction(),
												 null, this, this.audioService.getClass()));
				}

				break;

			case CONTEXT_MENU_ID_STOP_TRACK:
				if(this.audioService != null && this.playlist != null)
				{
					if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(position))
					{
						this.audioService.retryCount = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				}

				break;

			// If the row is the current track, the service is rewound, and the cache's stored
			// progress for the URI is reset to 0 when the cache is bound. For any other row only
			// the stored progress is reset. The list is redrawn if anything changed.
			case CONTEXT_MENU_ID_RESTART_TRACK:
				if(this.audioService != null && this.playlist != null)
				{
					boolean changed = false;

					if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(position))
					{
						this.audioService.retryCount = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if(this.cacheService != null)
						{
							this.cacheService.setProgress2(this.playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if(this.cacheService != null)
					{
						this.cacheService.setProgress2(this.playlist.getUri(position), 0);
						changed = true;
					}

					if(changed)
					{
						RecyclerView.Adapter adapter = this.recycler.getAdapter();

						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			case CONTEXT_MENU_ID_DELETE_CACHE:
				if(this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);

					if(audioItem != null)
					{
						if(this.cacheService != null)
						{
							this.cacheService.deleteCache(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null,
												this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
					}
				}

				break;

			// Group 4 shares one row's text. When that text is empty it uses the same TrackNames
			// fallback as the options-menu share.
			case 4:
				if(this.shareEnabled)
				{
					if(this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);

						if(audioItem != null)
						{
							String shareBody = this.getNowPlayingText(audioItem);

			                if(shareBody.length() == 0)
			                {
								String nowPlaying = TrackNames.getName(this, this.currentIndex);
								shareBody = this.getString(R.string.listening_to, nowPlaying);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareBody);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null)
					{
						this.startActivity(intent);
					}
				}

				break;

			// Groups 1 to 3 follow one chain. Without write-settings access the user is first sent
			// to the system settings screen; otherwise the storage permission is checked. Both
			// paths carry the position through the pending fields.
			case 1:
				if(this.ringtoneEnabled)
				{
					if(this.canWriteSettings())
					{
						this.requestStoragePermissionThen(WRITE_STORAGE_FOR_RINGTONE_REQUEST, position);
					}
					else this.requestWriteSettings(WRITE_STORAGE_FOR_RINGTONE_REQUEST, position);
				}

				break;

			case 2:
				if(this.notificationEnabled)
				{
					if(this.canWriteSettings())
					{
						this.requestStoragePermissionThen(WRITE_STORAGE_FOR_NOTIFICATION_SOUND_REQUEST, position);
					}
					else this.requestWriteSettings(WRITE_STORAGE_FOR_NOTIFICATION_SOUND_REQUEST, position);
				}

				break;

			case 3:
				if(this.alarmEnabled)
				{
					if(this.canWriteSettings())
					{
						this.requestStoragePermissionThen(WRITE_STORAGE_FOR_ALARM_SOUND_REQUEST, position);
					}
					else this.requestWriteSettings(WRITE_STORAGE_FOR_ALARM_SOUND_REQUEST, position);
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records the request and position first, because dialog buttons and permission results arrive
	 * later and read them. If the permission is already granted, the matching ringtone type is set
	 * at once and the pending state is cleared. Otherwise either a rationale dialog comes before
	 * the system prompt or the prompt is shown directly, and onRequestPermissionsResult finishes
	 * the job.
	 */
	private void requestStoragePermissionThen(int requestId, int position)
	{
		this.pendingPermissionRequest = requestId;
		this.pendingRingtoneType = position;

		int hasPermission = ContextCompat.checkSelfPermission(this, WRITE_STORAGE_PERMISSION);

		if(hasPermission != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_STORAGE_PERMISSION))
			{
				String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;

							// pendingPermissionRequest still holds requestId here, so the system
							// prompt returns with the same request code.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio29187.this,
										new String[] {WRITE_STORAGE_PERMISSION},
										pendingPermissionRequest);
								break;

							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
						}
					}
                };

               	android.content.DialogInterface.OnCancelListener cancelListener = new
               																DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
                    }
                };

               	this.showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {WRITE_STORAGE_PERMISSION}, requestId);
			}
		}
		else
		{
			switch(requestId)
			{
				case WRITE_STORAGE_FOR_RINGTONE_REQUEST:
						this.setRingtone(position, RINGTONE_TYPE_RINGTONE);
					break;

				case WRITE_STORAGE_FOR_NOTIFICATION_SOUND_REQUEST:
						this.setRingtone(position, RINGTONE_TYPE_NOTIFICATION);
					break;

				case WRITE_STORAGE_FOR_ALARM_SOUND_REQUEST:
						this.setRingtone(position, RINGTONE_TYPE_ALARM);
					break;

				default:
					break;
			}

			this.pendingPermissionRequest = -1;
			this.pendingRingtoneType = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. A back press or
	 * a tap outside the dialog reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   android.content.DialogInterface.OnClickListener listener,
								   android.content.DialogInterface.OnCancelListener cancelListener)
	{
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
	}

	/**
	 * The position comes from pendingRingtoneType, saved before the prompt. An empty grantResults,
	 * as when the prompt is interrupted, sets nothing. The pending state is cleared for every
	 * request code, including codes passed to the base class.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
										   int[] grantResults)
	{
        switch(requestCode)
        {
        	case WRITE_STORAGE_FOR_RINGTONE_REQUEST:
        		if(grantResults.length > 0 &&
        			grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		{
	        		this.setRingtone(this.pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
	            }

        		break;

			case WRITE_STORAGE_FOR_NOTIFICATION_SOUND_REQUEST:
        		if(grantResults.length > 0 &&
        			grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		{
	        		this.setRingtone(this.pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
	            }

        		break;

			case WRITE_STORAGE_FOR_ALARM_SOUND_REQUEST:
        		if(grantResults.length > 0 &&
        			grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		{
	        		this.setRingtone(this.pendingRingtoneType, RINGTONE_TYPE_ALARM);
	            }

        		break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
	}

	/**
	 * Explains the need first. OK opens the system's write-settings page for this package, and the
	 * pending fields stay set until onActivityResult. Cancel or dismissal clears them.
	 */
	private void requestWriteSettings(int requestId, int position)
    {
        this.pendingPermissionRequest = requestId;
        this.pendingRingtoneType = position;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio");
                        intent.setData(uri);
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};

        this.showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M); earlier versions always
     * report true.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

	/**
	 * Clears the task fields at once and posts all dialog work to the main-thread handler. There
	 * the wait dialog is removed and the info dialog is shown.
	 */
	void showTrackInfo(AudioItem item, ShoutcastMetadata metadata)
	{
		this.trackInfoTask = null;
		this.pendingItem = null;
		final Audio29187 activity = this;
		final AudioItem finalItem = item;
		final ShoutcastMetadata finalMetadata = metadata;

		if(this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					activity.removeDialog(WAIT_DIALOG);

					// ShoutcastMetadata.empty() is compared by reference, so only that exact
					// object counts as no metadata.
					if(finalMetadata != null && finalMetadata != ShoutcastMetadata.empty())
					{
						String newline = System.getProperty("line.separator");
						// A non-empty song title is appended after a blank line. For example, an
						// item titled "T" playing song "S" gives "T", two line separators, then
						// "S".
						if(finalMetadata.getSongTitle().length() > 0)
						{
							activity.trackTitle = finalItem.title +
													(newline + newline + finalMetadata.getSongTitle());
						}
						else
						{
							activity.trackTitle = finalItem.title;
						}

						// A non-zero status is shown as online. The other lines fill the
						// listener and bitrate format strings in order.
						activity.trackShoutcast =
                                activity.getString(finalMetadata.status != 0 ?
                                                R.string.metadata_status_online :
                                            		R.string.metadata_status_offline) +
                                newline + activity.getString(R.string.metadata_current_listeners,
                                        finalMetadata.currentListeners, finalMetadata.uniqueListeners) +
                                        newline + activity.getString(R.string.metadata_peak_listeners,
                                        finalMetadata.peakListeners) +
                                        newline + activity.getString(R.string.metadata_max_listeners,
                                        finalMetadata.maxListeners) +
                                        newline + activity.getString(R.string.metadata_bitrate,
                                        finalMetadata.bitrate);
					}
					else
					{
						activity.trackTitle = finalItem.title;
						activity.trackShoutcast = "";
					}

					// Streams supply no artist, album or year here, so those sections stay hidden;
					// the description comes from the playlist item.
					activity.trackArtist = "";
					activity.trackAlbum = "";
					activity.trackYear = "";
					activity.trackDescription = finalItem.description;
					activity.trackInfoScrollY = 0;
					activity.showingTrackInfo = true;
					activity.showDialog(TRACK_INFO_DIALOG);

					// The analytics label records whether this stream's URI is the one that last
					// failed.
					if(activity.isNewTrackInfoSource(finalItem.uri))
					{
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					}
					else
					{
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * False for a null URI or for the URI stored after the last failed fetch. That stream is then
	 * shown with empty metadata instead of being fetched again.
	 */
	private boolean isNewTrackInfoSource(String uri)
	{
		return uri != null && !uri.equals(this.lastInvalidHtml);
	}

	/**
	 * Ids for showDialog and removeDialog. The activity calls onCreateDialog once per id and
	 * onPrepareDialog on every showDialog. removeDialog discards the dialog, so the next show
	 * creates it afresh.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int WAIT_DIALOG = 3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case TRACK_INFO_DIALOG:
				// The layout is inflated into trackInfoView, which onPrepareDialog fills and
				// onSaveInstanceState reads for its scroll position.
				this.trackInfoView = android.view.LayoutInflater.
					from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				dialog = alertBuilder.setTitle(R.string.track_info_dialog_title).setView(
						this.trackInfoView)
                	.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.
                                     OnClickListener()
                	{
                    	@Override
                    	public final void onClick(DialogInterface dialog,
                    							  int which)
                    	{
                    		Audio29187.this.showingTrackInfo = false;
                    	}
                	})
                	.setOnCancelListener(new android.content.DialogInterface.
                                     OnCancelListener()
                	{
                    	@Override
                    	public final void onCancel(DialogInterface dialog)
                    	{
                    		Audio29187.this.showingTrackInfo = false;
                    	}
                	})
                	.create();
				break;

			case WAIT_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the wait dialog stops a running lookup and forgets the
						// pending item. With no task running, the dialog simply closes.
						if(Audio29187.this.trackInfoTask != null)
						{
							Audio29187.this.trackInfoTask.cancel(true);
							Audio29187.this.trackInfoTask = null;
							Audio29187.this.pendingItem = null;
							Audio29187.this.removeDialog(WAIT_DIALOG);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * For TRACK_INFO_DIALOG this fills the view from the track fields. For WAIT_DIALOG it is where
	 * the lookup starts, because it runs on each showDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case TRACK_INFO_DIALOG:
				if(this.showingTrackInfo && this.trackInfoView != null)
				{
					TextView textView = (TextView)
						this.trackInfoView.findViewById(R.id.title_text);

					if(textView != null)
					{
			        	if(this.trackTitle != null && this.trackTitle.length() > 0)
			        	{
							textView.setText(this.trackTitle);
						}
						else
						{
							textView.setText(this.getString(R.string.track_has_no_title));
						}
					}

					final View artistHeading =
						this.trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);

					final TextView artistTextView = (TextView)
						this.trackInfoView.findViewById(R.id.artist_text);

					// Each section is a heading, a divider and a text view. An empty or null value
					// hides all three, and any of the three may be absent from the layout.
					if(this.trackArtist != null && this.trackArtist.length() > 0)
			        {
			        	if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			        	if(artistLine != null) artistLine.setVisibility(View.VISIBLE);

			        	if(artistTextView != null)
			        	{
							artistTextView.setText(this.trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
			        else
			        {
			        	if(artistHeading != null) artistHeading.setVisibility(View.GONE);
			        	if(artistLine != null) artistLine.setVisibility(View.GONE);

			        	if(artistTextView != null)
			        	{
							artistTextView.setVisibility(View.GONE);
						}
					}

					View headingView =
						this.trackInfoView.findViewById(R.id.album_heading);
					View lineView =
						this.trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView =
						(TextView) this.trackInfoView.findViewById(R.id.album_text);

					if(this.trackAlbum != null && this.trackAlbum.length() > 0)
			        {
			        	if(headingView != null) headingView.setVisibility(View.VISIBLE);
			        	if(lineView != null) lineView.setVisibility(View.VISIBLE);

			        	if(albumTextView != null)
			        	{
							albumTextView.setText(this.trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
			        else
			        {
			        	if(headingView != null) headingView.setVisibility(View.GONE);
			        	if(lineView != null) lineView.setVisibility(View.GONE);

			        	if(albumTextView != null)
			        	{
							albumTextView.setVisibility(View.GONE);
						}
					}

					headingView = this.trackInfoView.findViewById(R.id.year_heading);
					lineView = this.trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView =
						(TextView) this.trackInfoView.findViewById(R.id.year_text);

					if(this.trackYear != null &&
							this.trackYear.length() > 0)
			        {
			        	if(headingView != null) headingView.setVisibility(View.VISIBLE);
			        	if(lineView != null) lineView.setVisibility(View.VISIBLE);

			        	if(yearTextView != null)
			        	{
							yearTextView.setText(this.trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
			        else
			        {
			        	if(headingView != null) headingView.setVisibility(View.GONE);
			        	if(lineView != null) lineView.setVisibility(View.GONE);

			        	if(yearTextView != null)
			        	{
							yearTextView.setVisibility(View.GONE);
						}
					}

					headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView =
						(TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

					if(this.trackShoutcast != null &&
							this.trackShoutcast.length() > 0)
			        {
			        	if(headingView != null) headingView.setVisibility(View.VISIBLE);
			        	if(lineView != null) lineView.setVisibility(View.VISIBLE);

			        	if(shoutcastTextView != null)
			        	{
							shoutcastTextView.setText(this.trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
			        else
			        {
			        	if(headingView != null) headingView.setVisibility(View.GONE);
			        	if(lineView != null) lineView.setVisibility(View.GONE);

			        	if(shoutcastTextView != null)
			        	{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					headingView = this.trackInfoView.findViewById(R.id.description_heading);
					lineView = this.trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView =
						(TextView) this.trackInfoView.findViewById(R.id.description_text);

				    if(this.trackDescription != null &&
				    		this.trackDescription.length() > 0)
			        {
			        	if(headingView != null) headingView.setVisibility(View.VISIBLE);
			        	if(lineView != null) lineView.setVisibility(View.VISIBLE);

			        	if(descriptionTextView != null)
			        	{
							descriptionTextView.setText(this.trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)
				    			this.trackInfoView.findViewById(R.id.scrollview);

							if(scrollView != null)
							{
								// The scroll is posted so it runs after the new text has been laid
								// out; ScrollView clamps scrollTo to the current content height.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, Audio29187.this.trackInfoScrollY);
									}
								});
							}
						}
					}
				    else
			        {
			        	if(headingView != null) headingView.setVisibility(View.GONE);
			        	if(lineView != null) lineView.setVisibility(View.GONE);

			        	if(descriptionTextView != null)
			        	{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}

				break;

			case WAIT_DIALOG:
				final AudioItem audioItem = this.pendingItem;
				final Audio29187 activity = this;

				if(audioItem != null)
				{
					// Live streams are asked for stream metadata unless their URI failed last
					// time; in that case the dialog shows the title and description at once. Other
					// items read their tags from the asset file or the remote URI.
					if(audioItem.type.isLiveStream())
					{
						if(this.isNewTrackInfoSource(audioItem.uri))
						{
							this.pendingItem = audioItem;
							MetadataFetchTask.DownloadListener metadataListener = new MetadataFetchTask.DownloadListener()
							{
								@Override
								public final void onMetadataLoaded(ShoutcastMetadata metadata)
								{
									activity.showTrackInfo(audioItem, metadata);
								}

								@Override
								public final void onError(String url, int status)
								{
									activity.lastInvalidHtml = audioItem.uri;
								}
							};

							MetadataFetchTask task = new MetadataFetchTask(metadataListener);
							this.trackInfoTask = task;
							task.execute(audioItem.uri);
						}
						else
						{
							this.showTrackInfo(audioItem, ShoutcastMetadata.empty());
						}
					}
					else
					{
						this.pendingItem = audioItem;
						MetadataListener trackInfoListener = new MetadataListener()
						{
							@Override
							public final void onMetadataLoaded(final TrackMetadata metadata)
							{
								// Clears the task fields before posting, so a wait-dialog cancel
								// after this point finds no task to cancel.
								activity.trackInfoTask = null;
								activity.pendingItem = null;

								if(activity.handler != null)
								{
									activity.handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											activity.removeDialog(WAIT_DIALOG);
											// Falls back to the item's title when the metadata has
											// none. Null metadata gives empty artist, album and
											// year.
											activity.trackTitle = (metadata != null && metadata.title != null && metadata.title.length() > 0)
													? metadata.title : audioItem.title;
											activity.trackAlbum = metadata != null ? metadata.album : "";
											activity.trackArtist = metadata != null ? metadata.artist : "";
											activity.trackYear = metadata != null ? metadata.year : "";
											activity.trackShoutcast = "";
											activity.trackDescription = audioItem.description;
											activity.trackInfoScrollY = 0;
											activity.showingTrackInfo = true;
											activity.showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						};

						if(audioItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(trackInfoListener);
							this.trackInfoTask = task;

							try
							{
								String uri = audioItem.uri;
								// Asset paths are relative to the playlist folder when one is set:
								// folder "a" and uri "b.mp3" open "a/b.mp3".
								String audioFolder = this.playlist != null ? this.playlist.folder : null;
								if(audioFolder != null && !"".equals(audioFolder)) uri =
									audioFolder + "/" + uri;
								task.execute(this.getAssets().openFd(uri));
							}
							catch(IOException ex)
							{
								// If the asset cannot be opened, the task is dropped and the wait
								// dialog is removed, so no info dialog appears.
								ex.printStackTrace();
								this.trackInfoTask = null;
								this.pendingItem = null;

								if(this.handler != null)
								{
									this.handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											activity.removeDialog(WAIT_DIALOG);
										}
									});
								}
							}
						}
						else
						{
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoListener);
							this.trackInfoTask = task;
							task.execute(audioItem.uri);
						}
					}
				}
				else
				{
					// Without a pending item, the wait dialog is removed at once and the case is
					// recorded as an error event.
					if(this.handler != null)
					{
						this.handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								activity.removeDialog(WAIT_DIALOG);
							}
						});
					}

					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Handles the return from the write-settings page. If access is now granted and a request is
	 * still pending, the flow moves on to the storage permission with the saved request and
	 * position. If access is not granted, the pending state is dropped. Other codes pass straight
	 * to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case WRITE_SETTINGS_REQUEST:
				if(this.canWriteSettings())
				{
					if(this.pendingPermissionRequest != -1 && this.pendingRingtoneType != -1)
					{
						this.requestStoragePermissionThen(this.pendingPermissionRequest,
								this.pendingRingtoneType);
					}
				}
				else
				{
					this.pendingPermissionRequest = -1;
					this.pendingRingtoneType = -1;
				}

				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhone()
	{
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

		// a missing telephony service counts as a phone
		if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			// A phone type of PHONE_TYPE_NONE makes this false; any other phone type keeps it
			// true.
			result = false;
		}

		return result;
	}

	/**
	 * Checks, in order: mounted external storage, a playlist, a valid item, an item that is not a
	 * live stream, and, for the ringtone type only, that the device is a phone. Each failure shows
	 * its own toast. On success SetRingtoneService receives the item, the playlist folder and the
	 * type, and reports back through RINGTONE_SET or ERROR.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(this.playlist != null)
			{
				AudioItem item = null;

				if(this.playlist.isValidIndex(position))
				{
					item = this.playlist.getItem(position);
				}

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						// audio item is a stream
						Toast.makeText(this,
							this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// if this device does not have a phone, it cannot set a ringtone
						boolean isPhone = this.isPhone();

						if(isPhone || ringtoneType != RINGTONE_TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.folder);
							intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							this.startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
						.show();
		}
	}

	/**
	 * Maps the three ringtone constants (1, 2 and 4) to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;

		switch(ringtoneType)
		{
			case RINGTONE_TYPE_RINGTONE:
				typeName = this.getString(R.string.ringtone);
				break;

			case RINGTONE_TYPE_NOTIFICATION:
				typeName = this.getString(R.string.notification_sound);
				break;

			case RINGTONE_TYPE_ALARM:
				typeName = this.getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * Builds "title (artist, album, year)" from the parts that are non-empty, then appends the URI
	 * for a remote item. For example, title "T", artist "A", no album and year "Y" give "T (A,
	 * Y)", and a remote item with URI "U" becomes "T (A, Y) U". Without a title only the URI is
	 * used. The result is always formatted through listening_to.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";

		if(item != null)
		{
			String title = item.title;

			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if(hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if(hasArtist)
					{
						title += artist;

						if(hasAlbum)
						{
							title += ", " + album;
                        }

						if(hasYear)
						{
							title += ", " + year;
                        }
					}
					else if(hasAlbum)
					{
						title += album;

						if(hasYear)
						{
							title += ", " + year;
                        }
					}
					else if(hasYear)
					{
						title += year;
					}

					title += ")";
				}

				if(item.isRemote())
				{
					if(title.length() > 0) title += " ";
					title += item.uri;
				}

				text = title;
			}
			else
			{
				if(item.uri != null && item.uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Play gives the service this playlist, then sends the playlist's current index, or 0 with no
	 * playlist. Previous and next go to the service only when it plays this playlist; otherwise
	 * they just move this playlist's index and redraw. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();

			if(id == R.id.play)
			{
				if(this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.retryCount = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null,
													 this, this.audioService.getClass());
					intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX",
							(this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					getEventKey();
					getString(R.string.Audio29187_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio29187");
				}
			}
			else if(id == R.id.pause)
			{
				if(this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getPauseAction(), null,
													 this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null,
													 this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				if(this.isPlayingThisPlaylist())
				{
					Intent intent = new Intent(this.audioService.getPreviousAction(), null,
													 this, this.audioService.getClass());
					this.startService(intent);
				}
				else
				{
					if(this.playlist != null)
			        {
			            this.playlist.previous();

						RecyclerView.Adapter adapter = this.recycler.getAdapter();

						if(adapter != null)
			    		{
			    			adapter.notifyDataSetChanged();
			    		}
					}
                    else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			}

			else if(id == R.id.next)
			{
				if(this.isPlayingThisPlaylist())
				{
					Intent intent = new Intent(this.audioService.getNextAction(), null,
													 this, this.audioService.getClass());
					this.startService(intent);
				}
				else
				{
					if(this.playlist != null)
			        {
			            this.playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = this.recycler.getAdapter();

						if(adapter != null)
			    		{
			    			adapter.notifyDataSetChanged();
			    		}
					}
                    else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				if(this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
										this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
										this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = this.getRepeatMode();

				switch(repeatMode)
				{
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
										   this.getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
										   this.getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF,
								this.getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it stores the request
	 * in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if(this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the item if it exists and always clears the pending request, so a menu built later
	 * starts collapsed.
	 */
	private void hideRefreshAction()
	{
		if(this.refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * On connect this takes the service instance and refreshes the controls. It restarts the
	 * blinking time if this playlist is paused, then reconciles the activity's and the service's
	 * playlists as the inner comments describe. Finally the indicators are redrawn from the stored
	 * modes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			Audio29187.this.updatePlaybackUi();

			if(Audio29187.this.audioService != null && Audio29187.this.isPlayingThisPlaylist())
			{
				if(Audio29187.this.audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if(Audio29187.this.titleBlinker != null)
					{
						Audio29187.this.titleBlinker.start();
					}
				}
			}

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// replace the activity's playlist with the matching one from the service
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if(adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// the service has no playlist yet: give it the activity's playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// Unlike updateAdapter, this plays a pending auto-play track regardless of the
				// service's state.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlaylistRefresh = false;
				}
				else if(pendingPlaylistRefresh)
				{
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Keeps the cache service instance. It then calls selectFile with "audio_cache.dat" before
	 * calling loadAndMerge with "Audio29187_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			Audio29187.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio29187_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Looks the seek bar up again on each call, because onStop clears the field. The controls are
	 * live only when the service plays this playlist. In that case the bar's max is the duration,
	 * a position or duration of -1 shows 0:00, a playing track schedules progressUpdater after
	 * 1000 ms, and user drags seek the service. Otherwise everything resets to the idle "no track"
	 * state and the list is redrawn.
	 */
	private void updatePlaybackUi()
	{
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if(this.seekBar != null)
		{
			if(this.audioService != null && this.isPlayingThisPlaylist())
			{
				this.seekBar.setEnabled(true);

				if(this.audioService.hasTrack())
				{
					this.seekBar.setMax(this.audioService.getDuration());

					// update the track title if there isn't one set or it shows "no track"
					if(this.trackTitleView == null ||
						   this.statusText == null ||
						   this.statusText.equals(this.getString(R.string.no_track)))
					{
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();

					if(position != -1)
					{
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					int duration = this.audioService.getDuration();

					if(duration != -1)
					{
						this.setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						this.setTotalTime("0:00");
					}

					if(this.audioService.isPlaying())
					{
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act. Progress set from code also fires this callback,
						// and the fromUser check keeps it from causing a seek.
						if(fromUser && Audio29187.this.audioService != null)
						{
							if(Audio29187.this.isPlayingThisPlaylist())
							{
								Audio29187.this.audioService.seekTo(progress);
							}

							Audio29187.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopTimeBlink();
				RecyclerView.Adapter adapter = this.recycler.getAdapter();

                if(adapter != null)
		    	{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the service once a second while it plays. The chain ends when the service stops
	 * playing, when the service reference is gone, or when onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(Audio29187.this.audioService != null)
			{
				if(Audio29187.this.seekBar != null)
				{
				    int position = Audio29187.this.audioService.getCurrentPosition();

					if(position != -1)
					{
						Audio29187.this.seekBar.setProgress(position);
						Audio29187.this.setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						Audio29187.this.seekBar.setProgress(position);
						Audio29187.this.setCurrentTime("0:00");
					}

					if(Audio29187.this.audioService.isPlaying())
					{
						Audio29187.this.seekBar.postDelayed(Audio29187.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.action.LOAD",
				null, this, Audio29187_PlaylistManager.class);
		// must use exact same name as save(), or it won't load the right file
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
				"Audio29187_playlist.json");
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); // use 0L to force expire
		this.startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.action.SAVE",
				null, this, Audio29187_PlaylistManager.class);
		// must use exact same name as load(), or it won't update the right file
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
				"Audio29187_playlist.json");
		// The playlist to save reaches the manager through this static setter, so it must be set
		// before the SAVE intent starts.
		Audio29187_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * When both buttons exist, exactly one is visible. Pause shows only when playing is true and
	 * the service plays this playlist; play shows in every other case. The buttons are looked up
	 * lazily if onCreate did not find them.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean doPause = playing && this.isPlayingThisPlaylist();

    	if(this.playButton == null)
    	{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if(this.playButton != null)
		{
            if(doPause)
    		{
    			this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

    	if(this.pauseButton == null)
    	{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    	}

		if(this.pauseButton != null)
		{
            if(doPause)
    		{
    			this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with the accent colour. SEQUENTIAL and any other
	 * value restore the shuffle icon with the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

		if(imageButton != null)
		{
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(this.getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon and differ
	 * in tint: secondary for OFF, accent for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);

		if(imageView != null)
		{
			switch(repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(this.getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(this.getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(this.getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this,
										R.attr.colorPrimary));
					imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(this.getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Keeps one Toast and changes only its text, instead of creating a Toast per message. Empty or
	 * null messages are dropped.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Each label setter looks its view up once and caches it; if the view is not in the layout,
	 * the call does nothing.
	 */
	private void setTotalTime(String totalTime)
    {
    	if(this.totalTimeView == null)
    	{
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null)
		{
			this.totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
    {
    	if(this.currentTimeView == null)
    	{
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null)
		{
			this.currentTimeView.setText(currentTime);
		}
	}

    private void setTrackTitle(String title)
    {
    	// statusText is updated even when the view is absent, because other code compares it with
    	// no_track.
    	this.statusText = title;

    	if(this.trackTitleView == null)
    	{
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Leaves the label visible, so a blink stopped mid-cycle does not keep the time hidden.
	 */
	private void stopTimeBlink()
	{
		if(this.titleBlinker != null && this.currentTimeView != null)
		{
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False for a null or empty name or without the cache service. Otherwise it checks that a file
	 * exists at the path the cache service gives.
	 */
	private boolean hasCachedFile(String fileName)
	{
		return this.cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(this.cacheService.getFilePath(fileName)).exists();
	}

	// hands a newly loaded playlist to the audio service, keeping the current track if possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list. A service with no playlist simply
		// receives the new one.
		if(this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();

			if(servicePlaylist != null)
			{
				Playlist.sync();

				// Callers assign this.playlist = newPlaylist before calling, so this compares the
				// service's list with the new one. When they differ and the service's list does
				// not match the new one either, the method returns without handing anything to the
				// service.
				if(!servicePlaylist.matches(this.playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's own index is kept when the item there is still the service's
					// current item, and is then applied to newPlaylist as is. Otherwise the current
					// item is looked up in the new list, first as an item, then by its uri.
					// Example: the service plays an item that the new list holds at 6, while the
					// service list's item at 4 is something else; the check fails, indexOf finds
					// 6, and the new list moves to 6.
					int newIndex = servicePlaylist.getCurrentIndex();

					if(newIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(newIndex), this.audioService.getCurrentItem()))
					{
						AudioItem audioItem = this.audioService.getCurrentItem();

						if(audioItem != null)
						{
							newIndex = newPlaylist.indexOf(audioItem);

							if(newIndex == -1)
							{
								newIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}

					if(newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// The new list takes the service's playback state before it replaces the service's
				// list.
				newPlaylist.state = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.retryCount = 0;
		}
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED both take the manager's current playlist,
	 * apply the stored shuffle and repeat modes, sync it with the service, and refresh the list
	 * and indicators. LOADED also saves the list again and updates the controls, while EXPANDED
	 * always collapses the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before this.playlist is replaced, so it compares against the old list.
				// It is false with no service, true when the service has no list or one matching
				// the old list, and false when the service holds another list.
				boolean equalsService = !(Audio29187.this.audioService == null ||
										(Audio29187.this.audioService.getPlaylist() != null &&
											!Audio29187.this.audioService.getPlaylist().isSamePlaylist(Audio29187.this.playlist)));
				Playlist.RepeatMode repeatMode = Audio29187.this.getRepeatMode();
				Playlist.PlaylistMode shuffleMode = Audio29187.this.getShuffleMode();
				Playlist newPlaylist = Audio29187_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					Audio29187.this.playlist = newPlaylist;
					Audio29187.this.playlist.repeatMode = repeatMode;
					Audio29187.this.playlist.playlistMode = shuffleMode;
					Audio29187.this.syncServicePlaylist(Audio29187.this.playlist);

					Audio29187.this.updateAdapter();
					Audio29187.this.updateShuffleIndicator(Audio29187.this.getShuffleMode());
					Audio29187.this.updateRepeatIndicator(Audio29187.this.getRepeatMode());
					Audio29187.this.savePlaylist();

					// The service held the old list or none, so it is given the new one outright.
					// Because equalsService is false with no service, audioService is non-null
					// here.
					if(equalsService)
					{
						Audio29187.this.audioService.setPlaylist(Audio29187.this.playlist);
						Audio29187.this.audioService.retryCount = 0;
					}

					Audio29187.this.updatePlaybackUi();

					if(Audio29187.this.audioService != null && Audio29187.this.isPlayingThisPlaylist())
					{
						if(Audio29187.this.audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if(Audio29187.this.titleBlinker != null)
							{
								Audio29187.this.titleBlinker.start();
							}
						}
					}
				}
			}
			else if("com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports the playlist as not loaded, a full expansion follows.
				Audio29187.this.expandPlaylist();
			}
			else if("com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean equalsService = !(Audio29187.this.audioService == null ||
										(Audio29187.this.audioService.getPlaylist() != null &&
											!Audio29187.this.audioService.getPlaylist().isSamePlaylist(Audio29187.this.playlist)));
				Playlist.RepeatMode repeatMode = Audio29187.this.getRepeatMode();
				Playlist.PlaylistMode shuffleMode = Audio29187.this.getShuffleMode();
				Playlist newPlaylist = Audio29187_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					Audio29187.this.playlist = newPlaylist;
					Audio29187.this.playlist.repeatMode = repeatMode;
					Audio29187.this.playlist.playlistMode = shuffleMode;
					Audio29187.this.syncServicePlaylist(Audio29187.this.playlist);

					Audio29187.this.updateAdapter();
					Audio29187.this.updateShuffleIndicator(Audio29187.this.getShuffleMode());
					Audio29187.this.updateRepeatIndicator(Audio29187.this.getRepeatMode());

					if(equalsService)
					{
						Audio29187.this.audioService.setPlaylist(Audio29187.this.playlist);
						Audio29187.this.audioService.retryCount = 0;
					}
				}

				// Collapses the refresh action even when the manager returned no playlist.
				Audio29187.this.hideRefreshAction();
			}
			else if("com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if("com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as an enum name. Only ERROR_EXPANDING changes the UI, by
				// collapsing the refresh action.
				String statusName = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");

				if(statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch(status)
					{
						case ERROR_SAVING: break;
						case ERROR_LOADING: break;
						case ERROR_EXPANDING: Audio29187.this.hideRefreshAction(); break;
						default: break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// nothing to do
			}
			else if("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action))
			{
				// nothing to do
			}
		}
	}

	/**
	 * Ignores every broadcast while the service plays another playlist. State changes adjust the
	 * buttons, seek bar, blinking time and title, then redraw the list. POSITION_CHANGED moves the
	 * seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
			String action = intent.getAction();

			if(!Audio29187.this.isPlayingThisPlaylist())
			{
				return;
			}

			if("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action))
			{
			    String stateName = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
			    intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);

				switch(AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing already shows the pause button and resets the position, before
					// playback actually begins.
					case Preparing:
						if(audioService != null)
				    	{
				        	setTrackTitle(audioService.getNowPlayingText());
				        }

				        updatePlayPauseButtons(true);
				        stopTimeBlink();

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
				        stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if(titleBlinker != null)
						{
							titleBlinker.start();
						}

						break;

					// Stopped resets the position and blanks the title unless it already reads
					// no_track.
					case Stopped:
						if(seekBar == null)
						{
							seekBar = (SeekBar) Audio29187.this.findViewById(R.id.seekbar);
						}

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
				        stopTimeBlink();

				        if(statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
				        {
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recycler.getAdapter();

				if(adapter != null)
		    	{
		    		adapter.notifyDataSetChanged();
		    	}
			}
			else if("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
   					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. A non-empty text that arrives while the service
				// is stopped is blanked if the title shows anything other than no_track. For
				// example, with the title "X" and state Stopped, the title becomes empty.
				if(nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if(statusText != null &&
							!(statusText.equals(getString(R.string.no_track))))
						{
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action))
			{
				// nothing to do
			}
			else if("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action))
			{
				// Service errors take the title slot; a null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");

				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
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
	 * Walks the displayed playlist in the background and reconciles each item's cache entry with
	 * the files on disk and with what the service is playing. It returns whether anything changed,
	 * and onPostExecute redraws the list only then. The owner field is dereferenced throughout, so
	 * it must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio29187 owner;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean modified)
		{
			// A cancelled task or an unchanged cache leaves the list as it is.
			if(!this.isCancelled() && modified && this.owner.recycler != null)
			{
				RecyclerView.Adapter adapter = this.owner.recycler.getAdapter();

				if(adapter != null)
               	{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void ... args)
		{
			boolean modified = false;

			// Needs both a playlist and a cache service; otherwise it reports no change.
			if(this.owner.playlist != null && this.owner.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

				// get the cache state and the play state of the audio items
				if(this.owner.audioService != null)
				{
					// When the service plays another playlist, AudioItem.empty() takes the place
					// of its current item, so no row counts as selected.
					boolean equalService = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
					AudioItem itemInService = equalService ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = this.owner.playlist.size();

					// The loop checks isCancelled on every item, so onStop's cancel(true) ends it
					// early.
					for(int i = 0; i < itemCount && !this.isCancelled(); i++)
					{
						AudioItem item = this.owner.playlist.getItem(i);

						if(item != null)
						{
							String uri = item.uri;
							boolean selected = item.isSameTrack(itemInService);

							if(this.owner.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = this.owner.cacheService.getItem(uri);

								// A pinned entry is unpinned when caching is off or its file is
								// gone. A downloaded, unpinned entry is pinned if its file exists
								// and caching is on; otherwise its state is reset to NONE.
								if(cacheItem.pinned)
								{
									if(!(cacheEnabled && this.owner.hasCachedFile(cacheItem.fileName)))
									{
										this.owner.cacheService.setPinned(uri, false);
										modified = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(cacheEnabled && this.owner.hasCachedFile(cacheItem.fileName))
									{
										this.owner.cacheService.setPinned(uri, true);
									}
									else
									{
										this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									modified = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, a QUEUED item that is downloadable and
								// not a live stream is handed to the cache service.
								if(downloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										// the service downloads and updates the state
										this.owner.cacheService.download(item.uri);
									}
								}
								else if((cacheState == CacheItem.CacheState.PLAYING ||
										 cacheState == CacheItem.CacheState.STREAMING) &&
									    (!equalService || !selected))
								{
									// the item is no longer being played by the service
									this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The service's current item gets STREAMING or PLAYING while it plays,
							// or PAUSED when it is paused.
							if(equalService && selected)
							{
								if(this.owner.audioService.isPlaying())
								{
									if(this.owner.audioService.isStreaming())
                                   	{
										this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								    }
								    else
								    {
										this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								    }

								    modified = true;
							    }
								else if(this.owner.audioService.isPaused())
								{
									this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the pin and file checks run; no play states change.
					int itemCount = this.owner.playlist.size();

					for(int i = 0; i < itemCount && !this.isCancelled(); i++)
					{
						AudioItem item = this.owner.playlist.getItem(i);

						if(item != null)
						{
							String uri = item.uri;

							if(this.owner.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = this.owner.cacheService.getItem(uri);

								if(cacheItem.pinned)
								{
									if(!(cacheEnabled && this.owner.hasCachedFile(cacheItem.fileName)))
									{
										this.owner.cacheService.setPinned(uri, false);
										modified = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(cacheEnabled && this.owner.hasCachedFile(cacheItem.fileName))
									{
										this.owner.cacheService.setPinned(uri, true);
									}
									else
									{
										this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									modified = true;
								}
							}
						}
					}
				}
			}

			return modified;
		}
    }
}

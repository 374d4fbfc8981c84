/*
 * Drives an audio playlist screen: it builds or loads a playlist, binds to AudioService for
 * playback and AudioCacheService for cached files, and mirrors playback state into the seek bar,
 * time labels, track title and play/pause buttons. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves an expandable playlist, unbinds and unregisters
 * them, so the receivers react only between those two calls. Fixed playlists are built straight
 * from parallel resource arrays, while expandable ones go through Audio29184_PlaylistManager,
 * whose LOADED, NOT_LOADED and EXPANDED broadcasts replace currentPlaylist and pass it to the
 * service. Track context menu actions lead to sharing, caching, a track info dialog filled by
 * background tasks, or setting a ringtone after write-settings and storage permission steps.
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

import com.dalvitix.dev27.yorubabibleaudio.Playlist.PlaylistMode;
import com.dalvitix.dev27.yorubabibleaudio.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

//
// This is the Audio activity.
//

public class Audio29184 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener
{
	private static boolean firstRun = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
	 * whether ads are on.
	 */
	private static AndromoActivity.AdHelper sharedHelper = new AndromoActivity.AdHelper();
	private int backgroundColor;
	private String statusText;
	/**
	 * Null until audioServiceConnection delivers the service, and nulled again in onDestroy;
	 * almost every playback path checks it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set only by cacheServiceConnection. Many context menu actions fall back to starting
	 * AudioCacheService with an explicit intent when this is still null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop, so a running sync never outlives the started state.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private View trackInfoView;
	/**
	 * This field and the trackInfo strings below feed the track info dialog in onPrepareDialog.
	 * They are written to the saved state and read back in onCreate, so the dialog shows the same
	 * text after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null from the context menu choice until a
	 * fetch result or a cancel clears it, and onCreate treats a restored non-null value as an info
	 * request in progress.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask2 trackInfoTask;
	/**
	 * Uri of the last stream whose metadata page was reported as missing or not Shoutcast.
	 * isNewHtmlUrl compares against it, so that stream is not fetched again. It is volatile so a
	 * write from a fetch callback is visible on other threads.
	 */
	volatile String lastHtmlUrl;
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh starts track 0. It is cleared as
	 * soon as either of them handles it.
	 */
	private boolean pendingPlaylistReload;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it later, and the flag is kept across recreation in the saved
	 * state.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist currentPlaylist;
	private TrackInfoTask metadataFetcher;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to TrackNames.getName when a share text would otherwise be empty.
	 */
	int lastTrackId = -1;
	/**
	 * Together with pendingTrackIndex, carries a ringtone request across the permission dialogs,
	 * the settings screen and the permission result. Every path that ends a request resets the
	 * pair to TYPE_UNDEFINED and -1.
	 */
	private int pendingRequestType = TYPE_UNDEFINED;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors when a toolbar colour is passed or the theme has a toolbar
	 * theme; otherwise the value set here is used as the tint.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and before any connection arrives, so onStart does not bind a
	 * second time while a bind is pending. onStop resets it with serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * With the values set here, the ringtone, notification sound and alarm entries are left out of
	 * the track context menu, while the share entry and the share option are shown.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareContextEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean titleBlinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the main
	 * thread; dialog updates from fetch callbacks go through it.
	 */
	private final Handler handler = new Handler();
	private int orientation = -1;
	/**
	 * Read from the launch intent only on a fresh start, so a recreation does not start playback
	 * again. It is consumed once, by the service connection or by refreshPlaylistAdapter, and
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binderService) {
			ServiceBinder binder = (ServiceBinder)binderService;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// If we're currently paused, blink the title field
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				blinkTitle();
			}

			// If the service already holds a non-empty copy of this same playlist, the activity
			// adopts that object, so both share one current index and order. A service with no
			// playlist or an empty one is given ours instead. A different non-empty playlist is
			// left playing and ours is kept apart.
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						// Keep the service's copy of the playlist
						currentPlaylist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						// Refresh adapter
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// An autoplay request from the launch intent takes precedence over a pending
				// reload. Both flags are cleared here, so refreshPlaylistAdapter does not start
				// the track a second time.
				if (autoPlayTrack >= 0) {
					// Track autoplay is handled now, so drop the flag to avoid starting again
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlaylistReload = false;
				} else if (pendingPlaylistReload) {
					playTrack(0);
					pendingPlaylistReload = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binderService) {
			ServiceBinder binder = (ServiceBinder)binderService;
			// The binder exposes the service through serviceRef. cacheServiceBound becomes true
			// only here and false only on disconnect, when metadataFetcher is dropped as well.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio29184_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			metadataFetcher = null;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, so while started it
	 * makes the time blink; Blinker decides how often it runs. stopTimeBlink stops it and forces
	 * the label visible, so it never stays hidden.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service reports playing, and stops as soon as it does
	 * not or when seekBar is null. onStop nulls seekBar, which ends the loop on the next tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means no position is known. It is still passed to
					// setProgress, which clamps it to the bar's range, and the label shows "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Repost ourself so the progress keeps getting updated
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected final boolean shouldShowAds() {
		// The ad decision is delegated to the shared helper, with "none" as its second argument.
		return sharedHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio29184_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched before anything else because onStart, which always follows onCreate, registers
		// every receiver through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title using a resource.
		setActivityTitle(R.string.Audio29184_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls are inflated into the stub. With NO_ID as the inflated id, the inflated
		// root keeps the id from its own layout, and the stub is hidden if inflation returns
		// nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayButtons toggles them
		// often; the other buttons only need their click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when track info is shown or being fetched
		boolean trackInfoRequested;
		// trackInfoRequested becomes true when the dialog was showing or a fetch was in progress.
		// Below, it forces a playlist load with a maximum age of 0.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;

			lastHtmlUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}

		Intent intent = getIntent();
		// Read only on a fresh start; after recreation the saved state decides, so a rotation does
		// not repeat the autoplay.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlaylistReload = false;
		// While the manager is busy no new load is started. Expandable lists are loaded from the saved file,
		// and fixed lists are built from the parallel resource arrays right away.
		if (!Audio29184_PlaylistManager.isBusyLoadingOrExpanding(this)) {
			// Whether the list needs expanding is judged from the track types and files arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio29184_track_types, R.array.Audio29184_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Example: with the info dialog showing the age limit is 0. Otherwise it is 24 *
				// 60 * 60 * 1000 = 86,400,000 ms, one day, passed to the manager's LOAD action.
				long maxAge;
				if (showingTrackInfo || trackInfoRequested) {
					maxAge = 0;
				} else {
					// 24 hours
					maxAge = 24 * 60 * 60 * 1000L;
				}
				loadPlaylist(maxAge);
			} else {
				// A fixed list is built at once from four parallel arrays (files, titles,
				// descriptions, types), with the shuffle and repeat modes stored in preferences
				// and the class name as its id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio29184/playlist_270504_214224_29184";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio29184_track_files, R.array.Audio29184_track_titles, R.array.Audio29184_track_descriptions, R.array.Audio29184_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playlistMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				currentPlaylist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy, the expandable flag is worked out again only on a fresh
			// start, because otherwise it was restored from the saved state. If the manager is
			// expanding, the spinner is started, or put off until the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio29184_track_types, R.array.Audio29184_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio29184_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			orientation = display.getRotation();
		}

		// -1 tells applyThemeColors to read the colours from the theme rather than from a passed
		// toolbar colour.
		applyThemeColors(-1);
	}

	private void applyThemeColors(int toolbarColor) {
		// -1 means no explicit colour: the primary colour is read from the toolbar theme if the
		// theme has one, and otherwise the current value is kept.
		if (toolbarColor == -1) {
			// Color value from XML theme
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			primaryColor = toolbarColor;
		}

		// The secondary colour starts equal to the primary one, and is replaced by a value derived
		// from the same toolbar_theme attribute when that exists.
		secondaryColor = primaryColor;
		int toolbarPopupThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarPopupThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarPopupThemeId), primaryColor);
		}

		// SRC_IN replaces each icon's colour and keeps its alpha. Play, pause, previous, next and
		// the texts get the primary colour, while the shuffle and repeat indicators get the
		// secondary one, which the mode icons later swap.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	@Override
	protected final void applyToolbarColors(int colorPrimary, int colorToolbar) {
		// -1 leaves the controls' background unchanged; colorToolbar goes on to applyThemeColors,
		// where -1 also means use the theme.
		if (colorPrimary != -1) {
			backgroundColor = colorPrimary;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(colorToolbar);
	}

	/**
	 * Always returns "audio_event", built from the lower-cased prefix.
	 */
	private static String getEventName() {
		String prefix = "Audio";
		return prefix.toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on each start, so a preference change made elsewhere is
		// picked up.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together, and only when neither a connection nor a pending bind
		// exists. The audio service gets the START action and player type 0.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// Connect to the audio service, creating it if needed
			Intent serviceIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so every start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29184.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29184.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29184.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
					AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
					AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
					AudioCacheService.BROADCAST_STATUS_CHANGE})
				filter.addAction(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// On a first start audioService is still null here, so this shows the idle state until the
		// connection callback calls it again.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed when the activity comes back. An EXPANDED status
		// triggers a fresh expansion, and SAVED reloads the file with a one-day age limit; any
		// other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio29184_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 1 day: 24 hours * 60 minutes * 60 seconds * 1000 milliseconds
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll position and the current track before the activity leaves the front.
		savePlaylistPosition();
		configRetained = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio29184_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Both services are unbound and both flags reset, so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
			// Once fully unbound, it's OK to rebind when next needed
			serviceBound = false;
			bindRequested = false;
		}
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
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropping these views makes progressUpdater stop reposting and lets the title view be
		// looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		stopTimeBlink();
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels a track info fetch still running and drops the pending item, so no result
		// reaches a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);

		// Keys here match the reads in onCreate. The scroll offset is stored only while the info
		// dialog is showing and its view exists; otherwise the key is absent and onCreate falls
		// back to 0.
		if (pendingTrackItem != null) {
			saveState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		saveState.putString("LastBad7Html", lastHtmlUrl);
		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saveState.putString("TrackInfoTitle", trackInfoTitle);
		saveState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveState.putString("TrackInfoArtist", trackInfoArtist);
		saveState.putString("TrackInfoYear", trackInfoYear);
		saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", trackInfoDescription);
		saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		saveState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Asks the manager to expand the list from the resource arrays and save it to
		// Audio29184_playlist.json. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast
		// in PlaylistManagerReceiver, which stops the spinner started here.
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29184.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio29184_PlaylistManager.class);

		// Create playlist to expand
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio29184/playlist_270504_214224_29184";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio29184_PlaylistManager.setCurrentPlaylist(builder.build());
		// Specify expansion info
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29184_track_files);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29184_track_titles);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29184_track_descriptions);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29184_track_types);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29184_playlist.json");
		// Request the expanded playlist also be saved
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * With no list view nothing happens. The first call creates the adapter; later calls only swap
	 * its playlist.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio29184);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		// Restore the saved scroll position
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int requestIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(requestIndex);
			}
		}

		// Autoplay or reload starts a track only if the service is stopped, or paused on a
		// different playlist, so a paused track from this same playlist is not restarted. Both
		// flags are cleared whether a track started or not. With no service yet, the flags are
		// kept for onServiceConnected.
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean servicePlaylistSameAsCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSameAsCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingPlaylistReload) {
				boolean servicePlaylistSameAsCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSameAsCurrent)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingPlaylistReload = false;
		}
	}

	/**
	 * Called when any item on the playlist is clicked.
	 * @param position
	 */
	@Override
	public final void onTrackClick(int position) {
		// If item id hasn't been set properly, do nothing
		if (position < 0) {
			return;
		}

		playTrack(position);
		// Track play event in analytics
		getEventName();
		getString(R.string.Audio29184_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio29184");
	}

	private void playTrack(int position) {
		// The index is set on the playlist even when nothing can be played, so the list selection
		// moves regardless.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}

		// Play the selected item
		PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter at that position; both the item and the service must
		// exist, otherwise only the index changes.
		final AudioItem item = (audioListAdapter != null) ? (AudioItem)audioListAdapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			// The play intent carries the position as TRACK_INDEX and is sent with startService,
			// so playback can outlive the binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position);
			startService(intent);

			// The title view will be looked up again when needed
			trackTitleView = null;

			// When not bound, the same intent is used to bind; bindRequested keeps onStart from
			// binding again. When bound, the UI is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				// Service already bound, so call update directly
				updatePlaybackUi();
			}
		}
	}

	/**
	 * This named file holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the activity's own
	 * preferences, which hold listIndex, playerState and currentTrack.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The mode is applied to the service, the playlist, the icon and the preferences in turn.
	 * commit writes synchronously, so the next getRepeatMode reads the new value. The toast
	 * appears only for a non-empty text; menu choices pass null.
	 */
	private void setRepeatMode(RepeatMode mode, String desc) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences pref = getPreferences2();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (desc != null && desc.length() > 0) {
			showToast(desc);
		}
	}

	/**
	 * Choosing SHUFFLE reorders the activity's playlist. The service's playlist is shuffled as
	 * well only when there is no activity playlist or hasSameOrder says the two orders differ.
	 * Choosing SEQUENTIAL only sets the mode and reorders nothing.
	 */
	private void setShuffleMode(PlaylistMode mode, String desc) {
		if (currentPlaylist != null) {
			currentPlaylist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE && (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences pref = getPreferences2();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (desc != null && desc.length() > 0) {
			showToast(desc);
		}
	}

	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences pref = getPreferences2();
		if (pref != null) {
			// Enum.valueOf never returns null and throws for an unknown name, so the fallbacks
			// below are reached only when no preferences object is returned.
			mode = RepeatMode.valueOf(pref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		SharedPreferences pref = getPreferences2();
		if (pref != null) {
			mode = PlaylistMode.valueOf(pref.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int index = 0;
			// Example: with rows 3 to 8 fully visible, 3 is stored. When no row is fully visible
			// the call gives -1 and 0 is stored instead.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition != -1) {
				index = firstPosition;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// The playlist's state name and current index are stored next to the scroll
					// position whenever a playlist exists.
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.state.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Create the activity's "home" menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is on, the share item is always shown in the action bar with the share
		// icon; otherwise it is removed from the menu.
		if (shareOptionEnabled) {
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

		// The refresh item is only shown for expandable playlists
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	// Check the menu items matching the current shuffle and repeat modes.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" item. Repeat defaults to the
				// "off" item unless the mode is ONE_TRACK or ALL_TRACKS.
				MenuItem shuffleModeItem = shuffleMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(repeatModeId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Handle clicks on the activity's "home" menu.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;

		int id = item.getItemId();
		switch (id) {
			case R.id.share:
				success = true;
				String content = "";
				// Example: a service playing "Track A" from a remote uri gives the listening_to
				// text for "Track A", then a space and that uri. Empty text or the no_track string
				// is skipped. With no service track, the playlist's current item is described
				// instead.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						content = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
						if (content.length() > 0) {
							content += " ";
						}
						content += nowPlayingItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					content = describeTrack(currentPlaylist.getCurrentItem());
				}
				if (content.length() == 0) {
					content = getString(R.string.listening_to, TrackNames.getName(this, lastTrackId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(shareIntent);
				break;

			case R.id.stop:
				success = true;
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Always only shows the no_current_track toast.
			case R.id.goto_current_track:
				success = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The shuffle choices leave success false, so the call still reaches the base class;
			// the repeat choices succeed only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				success = (currentPlaylist != null);
				if (success) {
					setRepeatMode(RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				success = (currentPlaylist != null);
				if (success) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				success = (currentPlaylist != null);
				if (success) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.refresh:
				success = true;
				// The scroll position is saved before the list is expanded and replaced.
				savePlaylistPosition();
				expandPlaylist();
				// Track refresh event in analytics
				getEventName();
				getString(R.string.Audio29184_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio29184");
				Analytics.trackEvent("Audio", "Refresh", null);
				break;

			default:
				break;
		}

		return success || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is known and holds this same playlist. Most UI updates and
		// every service broadcast are gated on it.
		return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// The group id of each entry carries the action and the item id the track position, which
		// onContextItemSelected decodes. The info entry is added only when the item exists, and
		// the ringtone entry also needs a phone device.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Retrieve information about that track.
				menu.add(MASK_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(MASK_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MASK_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MASK_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(MASK_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the track index and the group id the action, as set up in
	 * onCreateTrackContextMenu. Every handled group returns true even when its checks let nothing
	 * happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		// An item id of -1 carries no track position and is passed to the base class.
		if (index != -1) {
			int group = menuItem.getGroupId();
			if (group != MASK_TRACK_INFO) {
				switch (group) {
					case MASK_RINGTONE:
						if (ringtoneEnabled) {
							// Setting a sound takes two steps: write-settings permission first,
							// then storage permission. Without the first, a dialog leads to the
							// system settings screen, and onActivityResult resumes the flow from
							// there.
							if (canWriteSettings()) {
								checkStoragePermissionForRingtone(REQUEST_RINGTONE, index);
								break;
							}
							checkWriteSettingsPermission(REQUEST_RINGTONE, index);
						}
						break;

					case MASK_NOTIFICATION_SOUND:
						if (notificationSoundEnabled) {
							if (canWriteSettings()) {
								checkStoragePermissionForRingtone(REQUEST_NOTIFICATION_SOUND, index);
								break;
							}
							checkWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
						}
						break;

					case MASK_ALARM_SOUND:
						if (alarmSoundEnabled) {
							if (canWriteSettings()) {
								checkStoragePermissionForRingtone(REQUEST_ALARM_SOUND, index);
								break;
							}
							checkWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
						}
						break;

					case MASK_SHARE:
						if (shareContextEnabled) {
							Intent shareIntent = null;
							if (currentPlaylist != null) {
								AudioItem item = currentPlaylist.getItem(index);
								if (item != null) {
									String content = describeTrack(item);
									if (content.length() == 0) {
										content = getString(R.string.listening_to, TrackNames.getName(this, lastTrackId));
									}
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, content);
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

					case MASK_PLAY:
						if (currentPlaylist != null) {
							AudioItem item = currentPlaylist.getItem(index);
							// Only downloadable items that are not live streams are handled. Each
							// PendingIntent gets its own request code from IdGenerator, so the
							// load intent and the play intent are not merged into one.
							if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
								int autoPlayRequestCode = IdGenerator.next();
								Playlist playlist = currentPlaylist;
								String title = item.title;

								Intent playIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", Audio29184_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", title);
								}

								// Lets the service reload the playlist before playing
								Intent playlistLoadIntent = Audio29184_PlaylistManager.createLoadIntent(this, "Audio29184_playlist.json");
								playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
								PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
								if (autoPlayIntent != null) {
									// A bound cache service gets the download queued directly;
									// otherwise the DOWNLOAD action is sent with autoplay set and
									// the play PendingIntent attached.
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(item.uri, false, true, autoPlayIntent);
									} else {
										// Enqueue a download to cache, autoplaying when cached
										Intent startDownloadIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										startDownloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", item.uri);
										startDownloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
										startDownloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(startDownloadIntent);
									}
									// Track play event in analytics
									getEventName();
									getString(R.string.Audio29184_activity_title);
									Analytics.trackEvent("Audio", "Play", "Audio29184");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;

					case MASK_DOWNLOAD:
						if (currentPlaylist != null) {
							AudioItem item = currentPlaylist.getItem(index);
							if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item.uri);
								} else {
									Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", item.uri);
									intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						break;

					case MASK_CANCEL:
						if (currentPlaylist != null && audioCacheService != null) {
							AudioItem item = currentPlaylist.getItem(index);
							if (item != null) {
								// Cancel queued download
								audioCacheService.cancelDownload(item.uri);
							}
						}
						break;

					case MASK_PLAY2:
						playTrack(index);
						// Track play event in analytics
						getEventName();
						getString(R.string.Audio29184_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio29184");
						break;

					case MASK_PLAY3:
						playTrack(index);
						// Track play event in analytics
						getEventName();
						getString(R.string.Audio29184_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio29184");
						break;

					// Pause and stop act only when the chosen track is the current one of the
					// playlist the service holds.
					case MASK_PAUSE:
						if (audioService != null && currentPlaylist != null
								&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
						break;

					case MASK_STOP:
						if (audioService != null && currentPlaylist != null
								&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
						break;

					case MASK_RESET_POSITION:
						if (audioService != null && currentPlaylist != null) {
							boolean positionReset = false;
							// The playback position is seeked to 0 only for the current track; for
							// any track the cached progress is reset when the cache service is
							// bound. The list is redrawn only if something was reset.
							if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress2(currentPlaylist.getUri(index), 0);
								}
								positionReset = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress2(currentPlaylist.getUri(index), 0);
								positionReset = true;
							}
							if (positionReset) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					case MASK_REMOVE_CACHE:
						if (currentPlaylist != null) {
							AudioItem item = currentPlaylist.getItem(index);
							if (item != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCache(item.uri);
								} else {
									Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", item.uri);
									startService(intent);
								}
							}
						}
						break;

					default:
						return super.onContextItemSelected(menuItem);
				}
			} else if (currentPlaylist != null) {
				// The info request is only recorded here; showDialog leads to onPrepareDialog,
				// which starts the fetch for pendingTrackItem.
				AudioItem item = currentPlaylist.getItem(index);
				if (item != null) {
					item.type.isLiveStream();
					pendingTrackItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Request codes 1 to 3 are passed to requestPermissions as they are and come back in
	 * onRequestPermissionsResult; 50 identifies the return from the write-settings screen. The
	 * MASK values are the context menu group ids.
	 */
	private static final String RINGTONE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	private static final int TYPE_UNDEFINED = -1;
	private static final int MASK_RINGTONE = 1;
	private static final int MASK_NOTIFICATION_SOUND = 2;
	private static final int MASK_ALARM_SOUND = 3;
	private static final int MASK_SHARE = 4;
	private static final int MASK_TRACK_INFO = 6;
	private static final int MASK_PLAY = 11;
	private static final int MASK_DOWNLOAD = 12;
	private static final int MASK_CANCEL = 13;
	private static final int MASK_PLAY2 = 14;
	private static final int MASK_PLAY3 = 15;
	private static final int MASK_PAUSE = 16;
	private static final int MASK_STOP = 17;
	private static final int MASK_RESET_POSITION = 18;
	private static final int MASK_REMOVE_CACHE = 19;

	/**
	 * The request is recorded first, because a permission result carries only the request code and
	 * the track index has to come from pendingTrackIndex. If permission is already granted, the
	 * sound is set at once and the record cleared.
	 */
	private void checkStoragePermissionForRingtone(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, RINGTONE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the request is made only after the
			// user confirms; otherwise the system request starts at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, RINGTONE_PERMISSION)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ok button clicked
								ActivityCompat.requestPermissions(Audio29184.this, new String[] { RINGTONE_PERMISSION }, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel button clicked
								pendingRequestType = TYPE_UNDEFINED;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestType = TYPE_UNDEFINED;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestType = TYPE_UNDEFINED;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { RINGTONE_PERMISSION }, requestType);
			}
		} else {
			// We already have permission
			switch (requestType) {
				case REQUEST_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = TYPE_UNDEFINED;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons, which is why its callers switch on which to tell OK
	 * from Cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okClickListener)
			.setNegativeButton(android.R.string.cancel, okClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestType, String permissions[], int[] grantResults) {
		switch (requestType) {
			case REQUEST_RINGTONE:
				// Only the first result is checked. An empty grantResults array, as when a request
				// is interrupted, sets nothing. The pending request is cleared afterwards for
				// every code.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestType, permissions, grantResults);
				break;
		}
		pendingRequestType = TYPE_UNDEFINED;
		pendingTrackIndex = -1;
	}

	private void checkWriteSettingsPermission(int requestType, int index) {
		pendingRequestType = requestType;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Ok button clicked
						{
							// Opens the system screen where this package can be allowed to change
							// system settings; the return is handled in onActivityResult under
							// REQUEST_MANAGE_WRITE_SETTINGS.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:" + Audio29184.this.getPackageName());
							intent.setData(uri);
							startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel button clicked
						pendingRequestType = TYPE_UNDEFINED;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestType = TYPE_UNDEFINED;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestType = TYPE_UNDEFINED;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Below Android 6.0 (API 23) this always returns true; from then on the system setting
		// decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Called from a metadata fetch. The task and pending item are cleared at once, while the
	 * dialog work is posted to the main-thread handler. The analytics label depends on whether the
	 * uri differs from lastHtmlUrl.
	 */
	void showTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;

		final ShoutcastMetadata metadataCopy = metadata;
		final AudioItem itemCopy = item;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(itemCopy, metadataCopy);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// Track track info event in analytics
					if (isNewHtmlUrl(itemCopy.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	private boolean isNewHtmlUrl(String uri) {
		// A null uri counts as not new.
		return uri != null && !uri.equals(lastHtmlUrl);
	}

	private static final int DIALOG_TRACK_INFO = 2;
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog pendingDialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset. OK and cancel both clear
				// showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				pendingDialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				pendingDialog = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the dialog cancels a running track info task
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				pendingDialog = super.onCreateDialog(id);
				break;
		}

		return pendingDialog;
	}

	// Overridden so we can change the values displayed
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section below is shown with its heading and line only for non-empty text
				// and is hidden with GONE otherwise. Example: an empty artist hides
				// artist_heading, artist_line and artist_text together.
				if (showingTrackInfo && trackInfoView != null) {
					// Title
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					// Shoutcast metadata
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					// Description
					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descHeading != null) {
							descHeading.setVisibility(View.VISIBLE);
						}
						if (descLine != null) {
							descLine.setVisibility(View.VISIBLE);
						}
						if (descView != null) {
							descView.setText(trackInfoDescription);
							descView.setVisibility(View.VISIBLE);
							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog is laid out;
								// scrolling earlier could have no effect.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descHeading != null) {
							descHeading.setVisibility(View.GONE);
						}
						if (descLine != null) {
							descLine.setVisibility(View.GONE);
						}
						if (descView != null) {
							descView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live stream
					if (item.type.isLiveStream()) {
						// Check for 7.html info
						if (isNewHtmlUrl(item.uri)) {
							// pendingTrackItem stays set while the fetch runs, so
							// onSaveInstanceState keeps it.
							pendingTrackItem = item;
							MetadataFetchTask loader = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
								@Override
								public final void onMetadataLoaded(ShoutcastMetadata metadata) {
									showTrackInfo(item, metadata);
								}

								@Override
								public final void onError(String url, int status) {
									// The server has no usable 7.html, so it is not asked again.
									if (status == MetadataFetchTask.ERROR_NO_PAGE || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
										lastHtmlUrl = url;
									}
								}
							});
							trackInfoTask = loader;
							loader.execute(item.uri);
							return;
						}
						// Fall back to default track info
						showTrackInfo(item, ShoutcastMetadata.empty());
						return;
					}
					pendingTrackItem = item;
					// Shared by the asset and remote tasks. A null result still shows the dialog,
					// with artist, album and year left empty.
					MetadataListener listener = new MetadataListener() {
						@Override
						public final void onMetadataLoaded(TrackMetadata metadata) {
							// Tags that cannot be read still show the dialog, with artist, album and
							// year left empty.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTask = null;
							trackInfoTitle = item.title;
							trackInfoArtist = metadata != null ? metadata.artist : "";
							trackInfoAlbum = metadata != null ? metadata.album : "";
							trackInfoYear = metadata != null ? metadata.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingTrackItem = null;
							showDialog(DIALOG_TRACK_INFO);
							Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
						}
					};
					// Local asset file
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String path = item.uri;
							if (currentPlaylist == null) {
								throw new IOException("Playlist not loaded");
							}
							String dir = currentPlaylist.folder;
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder leaves the uri alone. A missing playlist or a file
							// that cannot be opened ends in the catch, which closes the progress
							// dialog.
							String fullPath = dir != null && !"".equals(dir) ? dir + "/" + path : path;
							assetTask.execute(getAssets().openFd(fullPath));
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
							return;
						}
					}
					// Any other item is read from its uri by RemoteTrackInfoTask.
					RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(listener);
					trackInfoTask = streamTask;
					streamTask.execute(item.uri);
					return;
				}
				// Without a pending item the progress dialog is closed through the handler and the
				// failure is logged to analytics.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				break;
			}

			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		case REQUEST_MANAGE_WRITE_SETTINGS:
			// Back from the settings screen: if writing is now allowed and a request is still
			// pending, it moves on to the storage permission step; otherwise the request is
			// dropped.
			if (canWriteSettings()) {
				if (pendingRequestType != TYPE_UNDEFINED && pendingTrackIndex != -1) {
					checkStoragePermissionForRingtone(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = TYPE_UNDEFINED;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		// Without a TelephonyManager the device counts as a phone; only PHONE_TYPE_NONE marks it
		// as not one.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setRingtone(int index, final int type) {
		String error = null;

		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and a phone device for TYPE_RINGTONE. The first failure becomes a single toast; on
		// success SetRingtoneService gets the item, the folder and the type.
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (currentPlaylist != null) {
				AudioItem item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					} else {
						if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
							error = getString(R.string.unable_to_set_ringtone_on_wifi);
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					error = getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				error = getString(R.string.error_no_playlist);
			}
		} else {
			error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
		}

		if (error != null) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Callers pass only the three RingtoneManager types handled above; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Example: title "T", album "A", year "Y", Shoutcast text "S" give "T (A, Y, S)", and a remote
	 * item adds a space and its uri. Without a title the uri alone is used. The result is always
	 * wrapped in the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String content = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String year = item.year;
				String shoutcast = item.shoutcast;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
				if (hasAlbum || hasYear || hasShoutcast) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", " + year;
						}
						if (hasShoutcast) {
							name += ", " + shoutcast;
						}
					} else if (hasYear) {
						name += year;
						if (hasShoutcast) {
							name += ", " + shoutcast;
						}
					} else if (hasShoutcast) {
						name += shoutcast;
					}
					name += ")";
				}
				if (item.isRemote()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}
				content = name;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					content = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, content);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					// Unlike playTrack, resume is not disabled here. The index is whatever
					// getCurrentIndex returns, -1 included.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position = 0;
					if (currentPlaylist != null) {
						position = currentPlaylist.getCurrentIndex();
					}
					// The service gets the playlist's current index as TRACK_INDEX, or 0 when
					// there is no playlist.
					intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position);
					intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
					startService(intent);
					// Track play event in analytics
					getEventName();
					getString(R.string.Audio29184_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio29184");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, previous and next go to it; otherwise
				// only the playlist's index moves and the list is redrawn, with no playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves the mode one step along OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF, with a toast naming the new mode.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	private void startRefreshAnimation() {
		// Expands the refresh item's action view. If the menu has not been built yet, the request
		// is remembered and onCreateOptionsMenu carries it out.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		} else {
			// If action isn't here yet, start the spinner when it is.
			startProgressWhenActionReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

	// Synchronizes the cache states of the playlist items with the playback state
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Must be set before execute. doInBackground reads the activity's fields from a background
		 * thread.
		 */
		Audio29184 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			Boolean needUpdate = (Boolean)result;
			if (!isCancelled() && needUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needUpdate = false;
			// For each playlist item the cache reports as downloaded: a pinned item is unpinned
			// when caching is off or its file is gone, and an unpinned DOWNLOADED item is pinned
			// if its file exists or set back to NONE if not.
			if (activity.currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean enableDownloadAll = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead of a real item.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					needUpdate = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cItem = activity.audioCacheService.getItem(uri);
								if (cItem.pinned) {
									// Unpin when the cached file is gone
									if (!(cacheEnabled && activity.cachedFileExists(cItem.fileName))) {
										activity.audioCacheService.setPinned(uri, false);
										needUpdate = true;
									}
								} else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cItem.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
								CacheItem.CacheState status = cItem.state;
								// With auto-download on, a QUEUED downloadable non-live item is
								// downloaded. A PLAYING or STREAMING mark on an item the service
								// is not playing becomes STOPPED.
								if (enableDownloadAll && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}
							// The item the service is playing is marked STREAMING or PLAYING, or
							// PAUSED, from the service's state.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needUpdate = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the pin and file checks are made; playback marks are
					// left as they are.
					int count = activity.currentPlaylist.size();
					needUpdate = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cItem = activity.audioCacheService.getItem(uri);
								if (cItem.pinned) {
									if (cacheEnabled && activity.cachedFileExists(cItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								} else {
									if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(cItem.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								needUpdate = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(needUpdate);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both RINGTONE_SET and ERROR are matched, and neither changes anything here.
			if (!"com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action)) {
				// The state of the service has changed
				String stateName = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
				// Preparing resets progress and shows the pause button, Stopped clears the title
				// unless it already shows no_track, Playing refreshes everything and restarts
				// progressUpdater, and Paused shows the play button and starts the blink. The list
				// is redrawn after any state change.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						blinkTitle();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. When the service is stopped and the title is not
				// already no_track, new text is replaced by a blank, so a stopped player keeps an
				// empty title.
				if (titleText != null && titleText.length() != 0) {
					// Keep the title cleared once playback has stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						titleText = "";
					}
				} else {
					titleText = getString(R.string.no_track);
				}
				setTrackTitle(titleText);
			} else if (!"com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev27.yorubabibleaudio.Audio29184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is worked out before currentPlaylist is replaced, so it compares against
				// the old list; a service with no playlist counts as playing it.
				boolean playingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getShuffleMode();
				Playlist newPlaylist = Audio29184_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded list takes the modes stored in preferences, goes to the service
					// through syncServicePlaylist, refreshes the list and icons, and is saved back
					// through the manager.
					currentPlaylist = newPlaylist;
					// Set the current modes on the loaded playlist
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playlistMode = playlistMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistAdapter();
					updateModeIcons();
					savePlaylist();
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// If we're currently paused, blink the title field
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						blinkTitle();
					}
				}
			} else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the saved file could not be loaded, the list is expanded from the resources
				// instead.
				expandPlaylist();
			} else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getShuffleMode();
				Playlist newPlaylist = Audio29184_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					// Set the current modes on the expanded playlist
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playlistMode = playlistMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// No save here, because expandPlaylist already asked the manager to save after
					// expanding. The spinner is stopped even when no new playlist arrived.
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.dalvitix.dev27.yorubabibleaudio.Audio29184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev27.yorubabibleaudio.Audio29184.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// Only ERROR_EXPANDING needs a response, stopping the spinner; save and load
					// errors are ignored.
					switch (status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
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

	private void loadPlaylist(long ageMillis)
	{
		// The manager loads Audio29184_playlist.json if it is no older than ageMillis and reports
		// back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29184.PlaylistManager.action.LOAD", null, this, Audio29184_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29184_playlist.json");
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29184.PlaylistManager.action.SAVE", null, this, Audio29184_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29184_playlist.json");
		// The manager saves the playlist it holds, so the current one is handed over before the
		// SAVE request.
		Audio29184_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private void updatePlaybackUi() {
		// Looked up on every call, because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist. Its maximum is the
			// track duration, and position or duration values of -1 show as "0:00".
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service when no title view is cached yet or the
					// current status is empty or no_track, so a message already shown is not
					// overwritten.
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Start updating the progress every second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, and the service seeks only while it plays this
				// playlist; the time label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				// With no service or another playlist playing, everything shows the idle state:
				// disabled bar, zero times, no_track title, and no blink.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Playing counts only while the service plays this playlist; exactly one of play and pause
		// is then visible.
		playing = (playing && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(PlaylistMode mode)
	{
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			// SEQUENTIAL and any other value set the shuffle icon in the secondary colour. SHUFFLE
			// keeps the current drawable and only tints it with the primary colour.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			// OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
			// the primary colour, and ALL_TRACKS the repeat icon, whose last setColorFilter leaves
			// it in the primary colour.
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so repeated taps replace its text instead of
			// queueing new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String message) {
		// statusText is stored even when no title view exists. It is saved with the instance state
		// and compared against no_track elsewhere.
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	// Stops the blinking and leaves the current time visible
	private void stopTimeBlink() {
		// Nothing is done until the time view has been looked up.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean cachedFileExists(String fileName) {
		// Needs the bound cache service to resolve the path; a null or empty file name counts as
		// missing.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Example: title "T" with song title "S" gives "T", two line separators, then "S". Artist,
	 * album and year are always blanked, so those sections stay hidden. The comparison with
	 * ShoutcastMetadata.empty() is by reference.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A non-zero status reads as online. Then come current and unique listeners,
			// peak, maximum and bitrate, one per line.
			trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
				getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
				getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Shoutcast data carries no artist, album or year, so these are always blanked and their
		// dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Unlike updatePlaybackUi, this keeps a cached seek bar and looks it up only when none is
	 * held.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void blinkTitle() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	// Hands the given playlist to the service, keeping the selection of the track it is playing
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// Both callers pass currentPlaylist. If the service holds a different playlist,
				// nothing is handed over and it keeps playing. If it holds the same one but it
				// does not match, the index of the playing track is carried across.
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// Example: the service index 4 points at the playing item, so 4 is kept. If it
					// points elsewhere, the playing item is searched by item and then by uri, say
					// found at 7, and 7 is set when valid.
					int selectedIndex = servicePlaylist.getCurrentIndex();
					if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selectedIndex = playlist.indexOf(currentItem);
							if (selectedIndex == -1) {
								selectedIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}
					if (playlist.isValidIndex(selectedIndex)) {
						playlist.setCurrentIndex(selectedIndex);
					}
				}
				// The service's playback state is copied onto the playlist before it is handed
				// over.
				playlist.state = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	private void updateModeIcons() {
		// Both icons are redrawn from the stored modes read through the preferences.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected void onUserLeaveHint() {
	}
}

/*
 * Shows a list of audio tracks and plays them through a bound AudioService, with play, pause and
 * stop buttons in a bottom bar. The playlist comes from one of two places: it is built at once
 * from resource arrays, or, when those arrays are expandable, Radio32505_PlaylistManager loads,
 * expands and saves it and reports back through local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds the playback and cache services and registers four receivers, and onStop
 * saves, unbinds and unregisters them, so the two calls must stay paired. Menus and the context
 * menu lead to a track info dialog, setting a track as a sound after permission checks, sharing,
 * and cache downloads. Most methods read and write the shared playlist, audioService and
 * cacheService fields.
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

public class Radio32505 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener {
	/**
	 * Set only in playbackConnection.onServiceConnected, from the binder's serviceRef. It is null
	 * until then and again after onDestroy, so each use checks it first.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true only after the connection callback has run. bindRequested is set as
	 * soon as bindService is called, so onStart does not bind a second time while a connection is
	 * still pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Cancelled and cleared in onStop, so a sync pass cannot report into a stopped activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and which groups
	 * onContextItemSelected acts on. Ringtone, notification and alarm start off. Share starts on.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;
	private boolean allowShare = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share action in the options menu or removes
	 * it.
	 */
	private boolean showShareOption = true;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The blinker runnable flips this on each tick to switch the time text between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity. Metadata callbacks post through it so that
	 * dialog and field updates run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation read in onCreate. It stays -1 when no default display is returned.
	 */
	private int rotation = -1;
	private static boolean enabled = true;
	private View trackInfoView;
	/**
	 * The vertical scroll offset of the track info dialog. onSaveInstanceState captures it, and
	 * onPrepareDialog restores it by posting scrollTo after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose track info is being fetched while the progress dialog (id 3) is up. It is
	 * saved under "GettingTrackInfo", so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running track info fetch. It is cancelled in onDestroy and when the progress dialog is
	 * cancelled. It is cleared when its result arrives.
	 */
	TrackInfoTask2 infoTask;
	/**
	 * The last stream URL whose fetch failed with ERROR_NO_PAGE or ERROR_NOT_SHOUTCAST.
	 * isNewInfoUrl compares against it, so that URL gets empty metadata straight away instead of
	 * another fetch. It is saved across recreation.
	 */
	volatile String lastInfoUrl;
	/**
	 * Whether the track resource arrays need PlaylistManager expansion. It picks the load, save
	 * and refresh path in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, updateAdapter or the service connection starts track 0 and then clears the flag.
	 * onCreate resets it to false.
	 */
	private boolean playFirstOnLoad;
	/**
	 * A track index taken from the "AutoPlayTrack" extra on first creation. -1 means none. It is
	 * consumed once, by updateAdapter or by the service connection, whichever gets there with both
	 * a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	private Playlist playlist;
	private TrackInfoTask cacheHelper;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType podcastMode = PlayerType.STREAM;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Set when startRefresh runs before the refresh menu item exists. onCreateOptionsMenu then
	 * starts the progress. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog (id 2) is meant to be visible. The dialog's OK button and
	 * cancel clear it. onPrepareDialog refuses to fill the view when it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * This stays -1 and is passed to TrackNames.getName to build the fallback share text when no
	 * track title is available.
	 */
	int trackIndex = -1;

	/**
	 * Static, so every instance shares the same helper. shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AdHelper helper = new AndromoActivity.AdHelper();

	@Override
	protected final boolean shouldShowAds() { return helper.isEnabled(this, "none"); }

	@Override
	public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected final String getActivityTitle() { return getString(R.string.Radio32505_activity_title); }
	@Override
	protected final String getActivityType() { return "Radio"; }
	@Override
	protected final void setContentLayout() { setContentView(R.layout.audio_main); }

	/**
	 * Order matters here. The controls are inflated before the button lookups, and the saved state
	 * is restored before the playlist decision, because that decision reads showingTrackInfo and
	 * pendingItem.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Radio32505_activity_title);

		// Inflates radio_controls into the music_controls stub. setInflatedId(-1) (View.NO_ID)
		// leaves the inflated root with the id from its own layout. If inflation yields nothing,
		// the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up once and cached in fields. Each one gets this activity as its
		// listener, so clicks arrive in onClick and are told apart by view id.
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

		recycler = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when only the adapter content
		// changes.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Records that a track info fetch was in progress before recreation. This sets the maximum
		// playlist age below to 0.
		boolean pendingTrackInfo = false;
		// The keys read here mirror the ones written in onSaveInstanceState. A key added there
		// must also be read here, or its value is lost on rotation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				pendingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text goes straight back into the title view, which also stores it
			// again in statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Only a fresh start reads AutoPlayTrack, so a recreated activity does not start the same
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnLoad = false;

		// If the manager is not already loading or expanding, the activity decides for itself. An
		// expandable playlist is loaded asynchronously. Any other playlist is built here at once.
		if (!Radio32505_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio32505_track_types, R.array.Radio32505_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a normal launch with no info dialog passes 86,400,000 ms (one day) as
				// the maximum age. If the info dialog was showing or its fetch was pending, 0 is
				// passed instead.
				long maxAge = 0;
				if (!showingTrackInfo && !pendingTrackInfo) {
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			} else {
				// Builds the playlist at once from four parallel resource arrays. It uses the same
				// path, id (this class name), load mode and repeat mode as expandPlaylist, so both
				// paths describe the same playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio32505/radio_playlist_270504_214224_32505";
				builder = builder.fromResources(this, R.array.Radio32505_track_files, R.array.Radio32505_track_titles, R.array.Radio32505_track_descriptions, R.array.Radio32505_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playlistMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				updateAdapter();
			}
		} else {
			// While the manager is busy, only a fresh start recomputes the expandable flags, and a
			// recreation keeps its restored ones. If an expansion is running, the refresh progress
			// is shown; the result arrives later in PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio32505_track_types, R.array.Radio32505_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio32505_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 takes the colors from the toolbar theme, as applyToolbarColor's branch shows.
		applyToolbarColor(-1);
	}

	/**
	 * Both colors start at 0xDFFFFFFF until a theme or applyToolbarColors supplies others.
	 * toolbarBackground stays 0 until a background other than -1 arrives.
	 */
	private int toolbarColor = 0xDFFFFFFF, toolbarBackground, toolbarAccent = 0xDFFFFFFF;

	// -1 takes the color from the toolbar theme
	private void applyToolbarColor(int annotatedColor) {
		if (annotatedColor == -1) {
			final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			toolbarColor = annotatedColor;
		}

		// The accent starts equal to the main color. When a toolbar theme resolves, the accent
		// comes from its secondary color, with toolbarColor passed along.
		toolbarAccent = toolbarColor;
		{
			final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				toolbarAccent = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), toolbarColor);
			}
		}

		// The icons are tinted with SRC_IN so only their shapes take the color. The title and time
		// text get the same color. A view missing from the layout is skipped.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(toolbarColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected final void applyToolbarColors(int background, int accentColor) {
		// A background of -1 leaves the bottom bar's color unchanged. accentColor is passed on as
		// is, so -1 there again means the theme color.
		if (background != -1) {
			toolbarBackground = background;
			LinearLayout bottomControlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomControlBar != null) {
				bottomControlBar.setBackgroundColor(toolbarBackground);
			}
		}
		applyToolbarColor(accentColor);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		podcastMode = PodcastPreferences.getPlayerType(this);

		// Binds both services at most once per start. The playback intent carries the START action
		// and PLAYER_TYPE 3, the same value the other methods assign to audioService.playerType.
		// BIND_AUTO_CREATE creates a service that is not yet running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
		// this process arrive. It is created only when its field is null. onStop unregisters it
		// and nulls the field, so each start registers it exactly once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Listens for every status the cache service broadcasts, so the list can follow downloads.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
			filter.addAction(AudioCacheService.BROADCAST_CANCELLED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADING);
			filter.addAction(AudioCacheService.BROADCAST_ERROR);
			filter.addAction(AudioCacheService.BROADCAST_LOADED);
			filter.addAction(AudioCacheService.BROADCAST_SAVED);
			filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// audioService keeps its reference from an earlier connection until onDestroy. After a
		// restart, the bar is refreshed before the new connection arrives; on a first start this
		// returns early.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio32505_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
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
	protected void onUserLeaveHint() {}

	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingConfig = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding, since expansion
		// saves its own result.
		if (playlistExpandable) {
			if (!Radio32505_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A completed or pending connection is unbound. Clearing bindRequested lets the next onStart
		// bind again.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing titleText makes the next updatePlaybackUi look up the title view and set the
		// now-playing text again, because it sets the title only when titleText is null. seekBar
		// is cleared as well.
		titleText = null;
		seekBar = null;
		// Stops the paused-state blinking and leaves the time visible, so it is not frozen in the
		// hidden phase when the activity returns.
		if (blinker != null && timeText != null) {
			blinker.stop();
			timeText.setVisibility(View.VISIBLE);
		}
		stopRefresh();
	}

	@Override
	protected void onDestroy() {
		// Cancels any metadata fetch so its listener cannot show dialogs on a destroyed activity.
		// It then drops the pending item and the service reference.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastInfoUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
	 * Gives the manager an empty playlist with the standard path, id and modes as its current
	 * playlist, then starts EXPAND with the resource ids and the JSON file name.
	 * SAVE_AFTER_EXPANDING asks the manager to save the result. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR, and both paths call stopRefresh to end the progress that
	 * startRefresh shows here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio32505_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio32505/radio_playlist_270504_214224_32505";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist newPlaylist = builder.build();
		Radio32505_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio32505_track_files);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio32505_track_titles);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio32505_track_descriptions);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio32505_track_types);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Radio32505_playlist.json");
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}

	/**
	 * Creates the adapter once, passing this activity as context, context menu listener and click
	 * listener. After that it only swaps in the new playlist. The scroll position comes from
	 * "listIndex" (default 0), which savePreferences writes.
	 */
	private void updateAdapter() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio32505
			));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}

		// Auto-play needs both a playlist and a service, and autoPlayTrack takes priority over
		// playFirstOnLoad. A track starts only if the service is stopped, or paused on a different
		// playlist. Example: autoPlayTrack 2 with the service paused on this same playlist plays
		// nothing, yet autoPlayTrack is still reset to -1. With no service yet, nothing is
		// consumed and the connection callback handles it.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatch = (playlist.isSamePlaylist(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstOnLoad) {
				boolean playlistMatch = (playlist.isSamePlaylist(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(0);
				}
			} else {
				return;
			}
			playFirstOnLoad = false;
		}
	}

	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getString(R.string.Radio32505_activity_title);
		Analytics.trackEvent("Radio", "Play", "Radio32505");
	}

	/**
	 * Sets the current index first so the playlist handed to the service already points at the
	 * chosen track. The item is read from the adapter, and nothing happens unless both the item
	 * and the service exist. Nulling titleText makes the next updatePlaybackUi refresh the title.
	 * If the service is not bound, it is bound with the same intent, and the connection callback
	 * then updates the UI.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position);

			startService(serviceIntent);
			titleText = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * A named preferences file, separate from the per-activity getPreferences file that
	 * savePreferences uses for the list position.
	 */
	private SharedPreferences getRadioPreferences(int mode) {
		return getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", mode);
	}

	/**
	 * Updates the service, this playlist and the stored REPEAT_MODE name. commit() writes
	 * synchronously. A null or empty toastText gives a silent change, which the options menu uses.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) { audioService.setRepeatMode(mode); }
		if (playlist != null) { playlist.repeatMode = mode; }
		SharedPreferences prefs = getRadioPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeString = mode.name();
				editor.putString("REPEAT_MODE", modeString);
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on both this playlist and the service's playlist, because the service may hold
	 * a different Playlist object. The mode is stored as PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String toastText) {
		if (playlist != null) { playlist.playlistMode = mode; }

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) { serviceList.playlistMode = mode; }

		SharedPreferences prefs = getRadioPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeString = mode.name();
				editor.putString("PLAYLIST_MODE", modeString);
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The mode is taken from this activity's playlist first, then from the service, and falls back
	 * to SEQUENTIAL when neither exists.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible (NO_POSITION). The
	 * player state name and current index are added only when a playlist exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);

					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareOption) {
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
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The share text is built in priority order: the service's now-playing text (unless it
			// is the no_track string), followed by the URI of a remote item; otherwise the label
			// of the playlist's current item; otherwise a TrackNames fallback. Example:
			// now-playing text X with a remote item at URI U gives listening_to(X) followed by "
			// U".
			case R.id.share: {
				String title = "";
				if (audioService != null && audioService.hasTrack()) {
					String playingText = audioService.getNowPlayingText();
					if (
						playingText != null
						&&
						playingText.length() > 0
						&&
						!playingText.equals(getString(R.string.no_track))
					) {
						title = getString(R.string.listening_to, playingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					title = getTrackLabel(currentItem);
				}
				if (title.length() == 0) {
					String default_title = TrackNames.getName(this, trackIndex);
					title = getString(R.string.listening_to, default_title);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			// Saves the list position first, because expansion replaces the playlist and
			// updateAdapter scrolls back to the saved row.
			case R.id.refresh: {
				savePreferences();
				expandPlaylist();
				getEventName();
				getString(R.string.Radio32505_activity_title);
				Analytics.trackEvent("Radio", "Refresh", "Radio32505");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;
			}
			default:
				break;
		}
		return (handled ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * True only when the service exists and is playing this activity's playlist. Prev, next, pause
	 * display and the broadcast handlers all depend on it.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (!(playlist != null && playlist.isValidIndex(position))) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (allowRingtone && hasVoiceService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (allowNotification) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarm) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (allowShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Track info: storing pendingItem and showing the progress dialog (id 3) starts the
			// fetch, because onPrepareDialog for id 3 launches it.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Groups 1 to 3 first need permission to write system settings, then storage
			// permission. Each group number is passed on as the request code that
			// checkStoragePermission maps to a ringtone type.
			case 1: {
				if (allowRingtone) {
					if (canWriteSettings()) {
						checkStoragePermission(1, position);
					} else {
						checkWriteSettings(1, position);
					}
				}
				break;
			}
			case 2: {
				if (allowNotification) {
					if (canWriteSettings()) {
						checkStoragePermission(2, position);
					} else {
						checkWriteSettings(2, position);
					}
				}
				break;
			}
			case 3: {
				if (allowAlarm) {
					if (canWriteSettings()) {
						checkStoragePermission(3, position);
					} else {
						checkWriteSettings(3, position);
					}
				}
				break;
			}
			// Shares the selected row's label. It falls back to the TrackNames text when the label
			// is empty, and shows a toast when the row or the playlist is missing.
			case 4: {
				Intent intent = null;
				if (allowShare) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String title = getTrackLabel(audioItem);
							if (title.length() == 0) {
								String default_title = TrackNames.getName(this, trackIndex);
								title = getString(R.string.listening_to, default_title);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Downloads the item and plays it afterwards. A PLAY intent for this row, wrapped in a
			// PendingIntent with a fresh IdGenerator id, is handed to the cache. A pending LOAD
			// intent rides along so the service can reload this playlist. The bound cache service
			// is used when present; otherwise a DOWNLOAD intent with AUTOPLAY starts the cache
			// service.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int notificationId = IdGenerator.next();
							Playlist tempPlaylist = playlist;
							String title = audioItem.title;
							Intent serviceIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position);
							serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 3);
							if (tempPlaylist != null) {
								serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", tempPlaylist.id);
							}
							serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", Radio32505_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", title);
							}
							Intent loadIntent = Radio32505_PlaylistManager.createLoadIntent(this, "Radio32505_playlist.json");
							serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, serviceIntent, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getEventName();
								getString(R.string.Radio32505_activity_title);
								Analytics.trackEvent("Radio", "Play", "Radio32505");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			// Downloads without playing, only for downloadable items that are not live streams.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			}
			// Cancelling works only through a bound cache service, with no fallback intent.
			case 13: {
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case 14: {
				playTrack(position);
				getEventName();
				getString(R.string.Radio32505_activity_title);
				Analytics.trackEvent("Radio", "Play", "Radio32505");
				break;
			}
			case 15: {
				playTrack(position);
				getEventName();
				getString(R.string.Radio32505_activity_title);
				Analytics.trackEvent("Radio", "Play", "Radio32505");
				break;
			}
			// Pause and stop (group 17) act only when this row is the current track of the
			// playlist the service is playing, so a stale menu cannot stop another track.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean playlistMatch = (playlist.isSamePlaylist(audioService.getPlaylist()));
					if (playlistMatch && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean playlistMatch = (playlist.isSamePlaylist(audioService.getPlaylist()));
					if (playlistMatch && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			// Rewinds to 0. For the current track it also seeks the player. For any other row it
			// resets the stored progress only if the cache service is bound. The rows are redrawn
			// only when something was reset.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean playlistMatch = (playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean update = false;
					if (playlistMatch && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
						}
						update = true;
					} else if (cacheService != null){
						cacheService.setProgress2(playlist.getUri(position), 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Removes the cached file, through the bound service or by starting the service with a
			// DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every listed group reports handled, even when its guard stopped it from acting.
		return true;
	}

	/**
	 * These carry a sound request across the permission rationale dialog, the system permission
	 * prompt and the write-settings screen. -1 means no request, and every path that ends a
	 * request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * With storage permission already granted, setAsSound runs at once. Codes 1, 2 and 3 map to
	 * ringtone, notification and alarm. Otherwise the permission is requested, after a rationale
	 * dialog when the platform asks for one, and onRequestPermissionsResult finishes the job using
	 * pendingPosition.
	 */
	private void checkStoragePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
					message,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(
										Radio32505.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
									);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;
								}
								default:
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode
				);
			}
		} else {
			switch (requestCode) {
				case 1: {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument.
	 * Cancelling through back or an outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener
	) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults
	) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * OK opens the system screen for changing system settings for this package with request code
	 * 50, and onActivityResult continues from there. Any other outcome clears the pending request.
	 */
	private void checkWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
			message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
			}
		);
	}

	/**
	 * From API 23 the app needs Settings.System.canWrite to change system sounds. Earlier versions
	 * have no such check, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Text for the track info dialog's sections. showTrackInfo or the metadata listener fills
	 * them, and they are saved in the instance state. A null or empty value hides its section in
	 * onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Handles the result for live streams. It clears the task and pending item, then posts to the
	 * handler to swap the progress dialog for the info dialog. Example: item title "S" with song
	 * title "T" gives the title "S", two line separators, then "T". ShoutcastMetadata.empty() is
	 * compared by reference and treated as no metadata.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
		infoTask = null;
		pendingItem = null;
		if (handler == null) {
			return;
		}
		handler.post(
			new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					if ((info != null) && (info != ShoutcastMetadata.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The listener statistics become one block: online or offline (from status
						// being nonzero), current and unique listeners, peak, maximum and bitrate,
						// each on its own line.
						trackInfoShoutcast = (
							getString(
								(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate)
						);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					// The analytics label depends on whether this URI differs from the last URL
					// recorded as having no usable page.
					if (isNewInfoUrl(item.uri)) {
						Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
					}
				}
			}
		);
	}

	private boolean isNewInfoUrl(String htmlUrl) {
		return (htmlUrl != null && !htmlUrl.equals(lastInfoUrl));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, listener statistics, description) shows its heading,
		// divider and text only when its string is non-empty, and hides all three otherwise.
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is restored in a posted runnable so it runs after layout, when
					// the text height is known. This happens only when a description exists.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						scroll.post(new Runnable() {
							@Override
							public final void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewInfoUrl(item.uri)) {
						this.pendingItem = item;
						MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onMetadataLoaded(ShoutcastMetadata info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int status) {
								// ERROR_NO_PAGE and ERROR_NOT_SHOUTCAST: the stream has no usable 7.html, so it
								// is not fetched again.
								if (status == MetadataFetchTask.ERROR_NO_PAGE || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
									lastInfoUrl = url;
								}
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						infoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					this.pendingItem = item;
					// one listener serves both the asset and the remote task
					MetadataListener listener = new MetadataListener() {
						@Override
						public final void onMetadataLoaded(final TrackMetadata metadata) {
							infoTask = null;
							pendingItem = null;
							handler.post(
								new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										// Tags that cannot be read leave artist, album and year empty.
										trackInfoTitle = (metadata != null && metadata.title != null && metadata.title.length() > 0) ? metadata.title : item.title;
										trackInfoAlbum = metadata != null ? metadata.album : "";
										trackInfoArtist = metadata != null ? metadata.artist : "";
										trackInfoYear = metadata != null ? metadata.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								}
							);
						}
					};
					// Asset files are opened relative to the playlist folder when one is set.
					// Example: folder "f" and uri "a.mp3" open "f/a.mp3", while an empty folder
					// opens "a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String filename = item.uri;
							String assetPath = playlist != null ? playlist.folder : null;
							if (assetPath != null && !"".equals(assetPath)) {
								filename = assetPath + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public void run() {
											showingTrackInfo = true;
											trackInfoTitle = item.uri;
											showDialog(2);
										}
									}
								);
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(
						new Runnable() {
							@Override
							public void run() {
								showingTrackInfo = true;
								trackInfoTitle = "";
								showDialog(2);
							}
						}
					);
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 returns from the write-settings screen. If permission was granted and a
		// request is pending, the flow continues to the storage check; otherwise the request is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// back from the write-settings screen, continue the pending request
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					checkStoragePermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as voice-capable. Only PHONE_TYPE_NONE reports no voice
	 * service.
	 */
	private boolean hasVoiceService() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Requires mounted external storage and a valid row. Live streams are refused, and ringtones
	 * are refused on devices without voice service. Otherwise SetRingtoneService gets the item,
	 * the playlist folder and the sound type, and reports back through broadcasts to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int pos, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasVoiceService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names here, and any other value throws. setAsSound
	 * receives only those three from the permission flow.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts exist, then appends the URI for
	 * remote items. Example: title T, album A, year Y and no artist give "T (A, Y)". An empty
	 * title falls back to the URI alone. The result is wrapped in listening_to, so a null item
	 * gives listening_to with an empty string.
	 */
	private String getTrackLabel(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				title = "";
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int currentPosition = (playlist != null ? playlist.getCurrentIndex() : 0);
						serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", currentPosition);
						serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 3);
						startService(serviceIntent);

						getEventName();
						getString(R.string.Radio32505_activity_title);
						Analytics.trackEvent("Radio", "Play", "Radio32505");
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev: {
					if (isPlaylistActive()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isPlaylistActive()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.indicator_shuffle: {
					Playlist.PlaylistMode mode = getPlaylistMode();
					if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
					String toastText;
					switch (mode) {
						case OFF: {
							mode = Playlist.RepeatMode.ONE_TRACK;
							toastText = getString(R.string.repeating_current_song);
							setRepeatMode(mode, toastText);
							break;
						}
						case ONE_TRACK: {
							mode = Playlist.RepeatMode.ALL_TRACKS;
							toastText = getString(R.string.repeating_all_songs);
							setRepeatMode(mode, toastText);
							break;
						}
						case ALL_TRACKS: {
							mode = Playlist.RepeatMode.OFF;
							toastText = getString(R.string.repeat_is_off);
							setRepeatMode(mode, toastText);
							break;
						}
						default: {
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view if the menu exists. Otherwise it defers the start to
	 * onCreateOptionsMenu through startProgressWhenReady.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private String statusText;
	private TextView timeText;
	private TextView titleText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * After resolving the service, the activity takes over the service's playlist if it is
	 * non-empty and the same playlist, so both sides share one object; otherwise it hands its own
	 * playlist to the service. Any pending auto-play runs after this, so playTrack sets the index
	 * on the shared object.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					playTrack(0);
					playFirstOnLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Acts only while the service plays this playlist. The title is written only when titleText is
	 * null, so callers null that field to force a refresh. A position of -1 shows "0:00". While
	 * playing, progressUpdater is scheduled 1000 ms later on the time view.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || playlist == null) {
			return;
		}

		boolean playlistMatch = (playlist.isSamePlaylist(audioService.getPlaylist()));
		if (playlistMatch) {
			if (audioService.hasTrack()) {
				if (titleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeText != null) {
						timeText.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * On connection the cache service selects "audio_cache.dat" and merges "Radio32505_cache.dat"
	 * into it. The cacheBound flag lets onStop unbind only a connection that was made.
	 */
	private boolean cacheBound = false;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio32505_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver start an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager.action.LOAD", null, this, Radio32505_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Radio32505_playlist.json");
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The manager saves its static current playlist, so that playlist is set before the service
	 * starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager.action.SAVE", null, this, Radio32505_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Radio32505_playlist.json");
		Radio32505_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private Toast toast = null;

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and this playlist is the active one.
	 */
	private void updatePlayButtons(boolean useVisiblePause) {
		boolean showPause = (useVisiblePause && isPlaylistActive());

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
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reuses one Toast, so quick repeated toggles replace the text instead of queueing messages.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTimeText(String text) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(text);
		}
	}

	/**
	 * Also records the text in statusText, which onSaveInstanceState stores and the Stopped
	 * handling compares against no_track.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(text);
		}
	}

	private AudioCacheService cacheService;

	/**
	 * The parameter shadows the field. If the service's playlist does not match the field's
	 * playlist, the merge goes ahead only when the service's playlist is the same playlist as the
	 * new one. The current track is then located: the service's index is kept if it still points
	 * at the playing item; otherwise the new list is searched by item, then by URI. The service's
	 * playback state is copied over and the new playlist is handed to the service.
	 */
	private void mergePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.sync();
				if (!currentPlaylist.matches(this.playlist)) {
					if (!currentPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int position = currentPlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(currentPlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							position = playlist.indexOf(item);
							if (position == -1) {
								position = playlist.indexOfUri(item.uri);
							}
						} else {
							position = -1;
						}
					}
					if (playlist.isValidIndex(position)) {
						playlist.setCurrentIndex(position);
					}
				}
				playlist.state = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action)){
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. The state extra must
	 * name a PlaybackState constant, because valueOf throws otherwise.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistMatch = isPlaylistActive();

			if (!playlistMatch) {
				return;
			}

			if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
					// Preparing resets the seek bar and time and shows pause. Stopped resets them,
					// shows play, and clears the title unless it already reads no_track. Playing
					// refreshes the bar. Paused shows play and starts blinking the time. The rows
					// are redrawn after every state change.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinker != null && timeText != null) {
							blinker.stop();
							timeText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinker != null && timeText != null) {
							blinker.stop();
							timeText.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinker != null && timeText != null) {
							blinker.stop();
							timeText.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty now-playing text becomes the no_track string. While the service is
				// stopped, a non-empty text is replaced by "" unless the title already reads
				// no_track, which matches the blank title left by the Stopped case.
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * For LOADED and EXPANDED, playlistMatch is computed before the field is replaced, so it
	 * records whether the service had no playlist or was on the old one. The manager's playlist is
	 * then adopted, with repeat reset to OFF and the current shuffle mode kept, merged with the
	 * service and shown. LOADED also saves it, while EXPANDED ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode currentPlaylistMode = getPlaylistMode();
				Playlist managerPlaylist = Radio32505_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.playlistMode = currentPlaylistMode;
					mergePlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (playlistMatch){
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode currentPlaylistMode = getPlaylistMode();
				Playlist managerPlaylist = Radio32505_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.playlistMode = currentPlaylistMode;
					mergePlaylist(playlist);
					updateAdapter();
					if (playlistMatch){
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefresh();
			} else if ("com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING needs
				// handling, to stop the refresh progress that expandPlaylist started.
				String statusName = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the time (and the seek bar when present) and reposts itself every 1000 ms while the
	 * service is playing. It stops once playback stops, and updatePlaybackUi starts it again. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				} else {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeText.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible. Stopping the blinker does not
	 * restore visibility, which is why its callers set the text visible afterwards.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeText != null) {
				if (blinkOn) {
					timeText.setVisibility(View.VISIBLE);
				} else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Brings the cache service's item states in line with the playlist and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist, services and list the task reads. Every field access goes
		 * through it.
		 */
		Radio32505 age;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (age.playlist != null && age.cacheService != null) {
				boolean offlineCacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (age.audioService != null) {
					boolean playlistMatch = (age.playlist.isSamePlaylist(age.audioService.getPlaylist()));
					// When the service plays another playlist, rows are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = (playlistMatch ? age.audioService.getCurrentItem() : AudioItem.empty());
					int size = age.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = age.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;

							boolean currentTrackAnnotated = item.isSameTrack(currentItem);

							// first update the service if it has an item that may have been modified on disk
							if (age.cacheService.isDownloaded(key)) {
								CacheItem cacheItem = age.cacheService.getItem(key);
								if (cacheItem.pinned) {
									if (!(offlineCacheEnabled && isOnDisk(cacheItem.fileName))) {
										age.cacheService.setPinned(key, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (offlineCacheEnabled && isOnDisk(cacheItem.fileName)) {
											age.cacheService.setPinned(key, true);
										} else {
											age.cacheService.setStatus(key, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// With auto-download on, queued downloadable non-stream
								// items are queued again.
								if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED ) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										age.cacheService.download(item.uri);
									}
								} else if (
										cacheItemState == CacheItem.CacheState.PLAYING
										||
										cacheItemState == CacheItem.CacheState.STREAMING
								) {
									// a playing state left over for a track that is no longer the current one
									if (!playlistMatch || !currentTrackAnnotated) {
										age.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// now continue to work with the current track
							if (playlistMatch && currentTrackAnnotated) {
								if (age.audioService.isPlaying()) {
									if (age.audioService.isStreaming()) {
										age.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										age.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (age.audioService.isPaused()) {
									age.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = age.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = age.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;

							if (age.cacheService.isDownloaded(key)) {
								CacheItem cacheItem = age.cacheService.getItem(key);
								if (cacheItem.pinned) {
									if (!(offlineCacheEnabled && isOnDisk(cacheItem.fileName))) {
										age.cacheService.setPinned(key, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (offlineCacheEnabled && isOnDisk(cacheItem.fileName)) {
											age.cacheService.setPinned(key, true);
										} else {
											age.cacheService.setStatus(key, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (age.playlist != null) {
				AudioCacheService cacheService = age.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (isCancelled()) {
				return;
			}
			if (changed) {
				if (age.recycler != null) {
					RecyclerView.Adapter adapter = age.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * The stored file name is resolved through the cache service's getFilePath. A null or
		 * empty name, or no cache service, counts as not on disk.
		 */
		private boolean isOnDisk(String downloadedLocation) {
			return (
					age.cacheService != null
							&&
							(downloadedLocation != null && downloadedLocation.length() > 0)
							&&
							new File(age.cacheService.getFilePath(downloadedLocation)).exists()
			);
		}
	}
}

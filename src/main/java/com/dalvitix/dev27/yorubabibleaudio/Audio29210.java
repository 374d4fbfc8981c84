/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by the Audio29210_PlaylistManager service, which reports back
 * through local broadcasts handled in PlaylistManagerReceiver. onStart binds both services and
 * registers four local broadcast receivers, and onStop undoes all of that, so service calls only
 * take effect between those two callbacks. Ringtone, notification and alarm actions pass through a
 * write-settings step and a storage permission step before SetRingtoneService is started, with the
 * pending request kept in two fields across dialogs and callbacks. The track info dialog is filled
 * by background tasks that read stream metadata or file tags.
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
 * Acts as its own click listener for the control buttons and as both PlaylistAdapter callbacks,
 * which is why refreshPlaylistAdapter passes this three times when it creates the adapter.
 */
public class Audio29210
	extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.TrackClickListener
{
	private static boolean loggingEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; shouldShowAds asks it with
	 * the key "none".
	 */
	private static AndromoActivity.AdHelper themeHelper = new AndromoActivity.AdHelper();

	//ringtone types passed to SetRingtoneService
	private final static int RINGTONE = 1;
	/**
	 * The ringtone type values are sent to SetRingtoneService as the RINGTONE_TYPE extra and
	 * mapped to display names by getRingtoneTypeName, which throws for any other value.
	 */
	private final static int NOTIFICATION = 2;
	private final static int ALARM = 4;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it differs
	 * from the context group values 1 to 3, which serve as permission request codes.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids: the group tells onContextItemSelected which action was chosen and
	 * the item id carries the track position. RINGTONE, NOTIFICATION and ALARM are also reused as
	 * runtime permission request codes, so they must stay distinct from other request codes this
	 * activity or its base handles.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACKINFO = 6;
	private static final int CONTEXT_GROUP_PLAYNOW = 11;
	private static final int CONTEXT_GROUP_ADDTOCACHE = 12;
	private static final int CONTEXT_GROUP_REMOVEFROMQUEUE = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_RESUME = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOPPLAYING = 17;
	private static final int CONTEXT_GROUP_RESTART = 18;
	private static final int CONTEXT_GROUP_DELETEFROMCACHE = 19;

	/**
	 * Read in onCreate only on a fresh launch, then kept in autoPlayTrack until a track is
	 * actually started.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate so the track info
	 * dialog, the refresh progress and the title survive recreation.
	 */
	private static final String STATE_SHOWING_INFO_DIALOG = "ShowingTrackInfo";
	private static final String STATE_DOWNLOADING_INFO_FOR_ITEM = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private int controlsBackgroundColor;
	/**
	 * True when the playlist is produced by the playlist manager service rather than built
	 * directly; it decides whether onStop saves, whether onRestart reloads, and it is saved in the
	 * bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started as soon as both the playlist and the audio service are
	 * available; refreshPlaylistAdapter and onServiceConnected clear it once handled.
	 */
	private boolean playFirstPending;
	private boolean configChanging;
	/**
	 * Passed to TrackNames.getName to build share text when no other text could be produced.
	 */
	int trackIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh progress should be shown once the options menu exists; set by
	 * showRefreshAction when refreshMenuItem is still null and consumed in onCreateOptionsMenu.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * Volatile because the metadata task's error callback writes it outside the main thread path;
	 * isNewHtml compares against it so a stream URL that failed once is not fetched again.
	 */
	volatile String lastInvalidHtml;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when the title view was not found, so it
	 * can be saved and compared with the no-track placeholder.
	 */
	String statusText;
	/**
	 * The trackInfo fields hold the text the track info dialog shows; setTrackInfo or the tag
	 * callback fills them and onPrepareDialog reads them, and they go into the bundle so the
	 * dialog can be rebuilt after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	AudioItem pendingItem;							//AudioItem for which info is shown or downloading
	/**
	 * Background task currently fetching track info; cancelled when the loading dialog is
	 * cancelled and in onDestroy.
	 */
	TrackInfoTask2 infoTask;
	private View trackInfoView;						//for Audio Info dialog
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_LOADING_TRACK_INFO = 3;

	/**
	 * Local playlist shown in the list; onServiceConnected may replace it with the service's own
	 * instance when both are the same playlist, and the playlist manager broadcasts replace it
	 * with the loaded one.
	 */
	private Playlist playlist;
	private TrackInfoTask cacheObserver;
	private Audio29210.CacheSyncTask cacheTask;

	/**
	 * Context group and track waiting on a permission step, -1 when nothing is pending; they carry
	 * the request through the rationale dialog, the settings screen and the permission callback,
	 * and every outcome resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Non-null only after playerConnection has connected; onDestroy clears it, while a disconnect
	 * only clears serviceBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Shuffle and repeat modes are stored by name in the file returned by getPrefs, while
	 * listIndex, currentTrack and playerState are stored in the activity's own preferences by
	 * savePlaylistState.
	 */
	private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREF_LIST_INDEX = "listIndex";	//last visible track (0 if top)
	private final static String PREF_CURRENT_TRACK = "currentTrack";
	private final static String PREF_PLAYER_STATE = "playerState";

	/**
	 * Set as the builder path for both the directly built playlist and the one handed to the
	 * manager before expanding.
	 */
	private final static String PLAYLIST_NAME = "Audio29210/playlist_270504_214224_29210";
	/**
	 * File name the playlist manager uses when loading, saving and expanding this playlist.
	 */
	private final static String PLAYLIST_FILE_NAME = "Audio29210_playlist.json";

	private final static String EXTRA_TRACK_INDEX = "com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX";
	private final static String EXTRA_PLAYER_TYPE = "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE";
	private final static String EXTRA_FROM_URI = "com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI";
	private final static String EXTRA_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME";

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private Toast toast = null;
	/**
	 * Both colors start at the same fixed value and are replaced by applyThemeColors, which
	 * onCreate calls with -1 and applyToolbarColors calls with the toolbar icon color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * bindingInProgress is set before bindService so a second onStart before the connection
	 * arrives does not bind again; onStop unbinds both connections when either flag is set and
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean bindingInProgress = false;

	/**
	 * These flags gate both adding the ringtone, notification and alarm items in
	 * onCreateTrackContextMenu and acting on them in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * shareAllowed gates the context menu share item, shareMenuAllowed the share item in the
	 * options menu.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;

	/**
	 * Toggled by the blinker runnable on each tick to alternate the current time view between
	 * visible and invisible.
	 */
	private boolean blinkState = false;

	// Define a handler for updating UI
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Broadcasts sent by the audio service, received by AudioServiceReceiver while it is
	 * registered between onStart and onStop.
	 */
	private final static String ACTION_PLAYBACK_STATE_CHANGED = "com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED";
	private final static String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private final static String ACTION_POSITION_CHANGED = "com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED";
	private final static String ACTION_TRACK_CHANGED = "com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED";
	private final static String ACTION_ERROR = "com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR";

	/**
	 * Results of the playlist manager service, handled by PlaylistManagerReceiver.
	 */
	private final static String ACTION_PLAYLIST_LOADED = "com.dalvitix.dev27.yorubabibleaudio.Audio29210.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = "com.dalvitix.dev27.yorubabibleaudio.Audio29210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_EXPANDED = "com.dalvitix.dev27.yorubabibleaudio.Audio29210.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_PLAYLIST_SAVED = "com.dalvitix.dev27.yorubabibleaudio.Audio29210.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String ACTION_PLAYLIST_ERROR = "com.dalvitix.dev27.yorubabibleaudio.Audio29210.PlaylistManager.broadcast.ERROR";

	/**
	 * Results of SetRingtoneService, received by SetRingtoneReceiver.
	 */
	private final static String ACTION_RINGTONE_SET = "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET";
	private final static String ACTION_ERROR_RINGTONE = "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR";

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Track to play on launch, -1 for none; it is reset to -1 as soon as refreshPlaylistAdapter or
	 * onServiceConnected runs with both a playlist and a connected service, so it applies at most
	 * once.
	 */
	int autoPlayTrack = -1;

	/**
	 * Stores the first fully visible row so refreshPlaylistAdapter can scroll back to it, plus the
	 * playlist's player state and current index when a playlist exists. Called from onPause and
	 * before a manual refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager == null)
			return;
		// NO_POSITION comes back when no row is fully visible, for example with an empty list, and
		// is stored as 0 so the restore scrolls to the top.
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION)
			firstVisible = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putInt(PREF_LIST_INDEX, firstVisible);
		if (playlist != null) {
			editor.putString(PREF_PLAYER_STATE, playlist.state.name());
			editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
		}
		// commit writes synchronously, so the values are on disk before onPause returns.
		editor.commit();
	}

	@Override
	protected final boolean shouldShowAds() {
		return themeHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio29210_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}


	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the control bar and list, restores dialog and refresh state from the bundle, then
	 * either starts a load of an expandable playlist through the manager service or builds the
	 * playlist directly from resources. The audio service is not bound yet; onStart does that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio29210_activity_title);

		// The controls layout is inflated into the stub; with setInflatedId(NO_ID) the inflated
		// root keeps the id from its own layout instead of taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons only need onClick, which dispatches by view id.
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

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The list must exist in audio_main; setHasFixedSize tells RecyclerView that content
		// changes do not change its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		//Restore saved instance if any
		boolean gettingTrackInfo = false;
		// gettingTrackInfo ends up true when the info dialog was showing or a track info download
		// was in progress; it selects a maximum age of 0 for the playlist load below instead of
		// one day.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_INFO_DIALOG);
			showingTrackInfo = gettingTrackInfo;
			lastInvalidHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_DOWNLOADING_INFO_FOR_ITEM);
			if (pendingItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Only a non-null saved title is restored; otherwise the title view keeps its layout
			// text until updatePlayerUi runs in onStart.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// Only a fresh launch reads the auto-play track, so recreation after rotation does not
		// start the same track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		playFirstPending = false;

		// When the manager is already loading or expanding, no new request is started; its
		// broadcast will deliver the playlist to PlaylistManagerReceiver.
		if (!Audio29210_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio29210_track_types, R.array.Audio29210_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The value becomes the MAX_AGE_MILLISECS extra: 1000 * 60 * 60 * 24 = 86,400,000
				// ms, one day, or 0 when a track info dialog was showing or loading.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 1000L * 60 * 60 * 24 : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the saved shuffle and repeat modes; its id is the class name, the same id
				// expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = PLAYLIST_NAME;

				builder = builder.fromResources(this, R.array.Audio29210_track_files, R.array.Audio29210_track_titles,
						R.array.Audio29210_track_descriptions, R.array.Audio29210_track_types);

				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();

				refreshPlaylistAdapter();
			}
		} else {
			// After recreation the flags were already restored from the bundle, so they are
			// recomputed only on a fresh launch.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio29210_track_types, R.array.Audio29210_track_files);
			}

			// Shows the refresh progress while an expansion is still running; hideRefreshAction
			// runs when it finishes or fails.
			if (Audio29210_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		//-1 reads the colors from the toolbar theme
		applyThemeColors(-1);
	}

	/**
	 * Resolves activeColor and inactiveColor and tints the controls. A toolbarColor of -1 means
	 * the foreground color of the toolbar theme is used; any other value is used as given.
	 * inactiveColor equals activeColor unless the theme attribute exists, in which case
	 * getSecondaryColor derives it. Play, pause, previous, next and the time and title texts use
	 * activeColor, while the shuffle and repeat indicators start with inactiveColor until their
	 * update methods retint them.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				int toolbarThemeRes = ThemeUtils.getThemeColor(this, toolbarThemeAttr);
				activeColor = ThemeUtils.foregroundColor(toolbarThemeRes);
			}
		} else {
			activeColor = toolbarColor;
		}
		// Without a toolbar theme attribute both colors stay equal, so the indicators look the
		// same whether on or off.
		inactiveColor = activeColor;
		int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			int toolbarThemeRes = ThemeUtils.getThemeColor(this, toolbarThemeAttr);
			inactiveColor = ThemeUtils.getSecondaryColor(toolbarThemeRes, activeColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * A toolbar color of -1 leaves the controls background unchanged; the icon color is passed on,
	 * where -1 again means theme colors.
	 */
	@Override
	protected final void applyToolbarColors(int toolbarcolor, int toolbariconcolor) {
		if (toolbarcolor != -1) {
			controlsBackgroundColor = toolbarcolor;
			LinearLayout backgroundView = (LinearLayout) findViewById(R.id.music_controls);
			if (backgroundView != null) {
				backgroundView.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(toolbariconcolor);
	}

	/**
	 * Returns "audio_event": the lowercase type name followed by "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the player and cache services together under one guard, registers each receiver only
	 * if its field is null so repeated starts do not register twice, and ends with updatePlayerUi,
	 * which shows the no-track state until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			// The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent serviceIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service shares the player's binding flags, so onStop always unbinds both
			// connections together.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_PLAYBACK_STATE_CHANGED);
			filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(ACTION_POSITION_CHANGED);
			filter.addAction(ACTION_TRACK_CHANGED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
			filter.addAction(ACTION_ERROR_RINGTONE);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			filter.addAction(ACTION_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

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

		updatePlayerUi();
	}

	/**
	 * On return from the stopped state, an expandable playlist is refreshed according to the
	 * manager's status: EXPANDED starts a new expansion, SAVED reloads with a one-day maximum age
	 * of 86,400,000 ms, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio29210_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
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

	/**
	 * Saves the list position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();

		configChanging = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services and unregisters all receivers. Receiver fields are set to
	 * null so onStart registers fresh ones, and the cached title view and seek bar are cleared so
	 * later updates look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio29210_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbindService must match an earlier bindService on the same connection, which is why it
		// runs only when a bind was started or completed.
		if (serviceBound || bindingInProgress) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindingInProgress = false;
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

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Cancels any running track info task so its callback does not show a dialog on a destroyed
	 * activity, then stops the time blinking.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
		stopTimeBlink();
		super.onDestroy();
	}

	/**
	 * Flags that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//onSaveInstanceState() is called before orientation change and before onStop()
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is saved as a Parcelable, so onCreate can see that a track info load was in
		// progress and restart it after recreation.
		if (pendingItem != null) {
			outState.putParcelable(STATE_DOWNLOADING_INFO_FOR_ITEM, pendingItem);
		}

		outState.putString(STATE_LAST_BAD_HTML, lastInvalidHtml);

		outState.putBoolean(STATE_SHOWING_INFO_DIALOG, showingTrackInfo);

		// The scroll offset is read from the dialog's scroll view only while the dialog is
		// showing; otherwise the last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Audio
	 */

	private void expandPlaylist() {
		// Hands the manager an empty playlist built with the current modes through the static
		// setCurrentPlaylist, then starts EXPAND with the resource array ids and the file name,
		// asking for a save afterwards. The result arrives as ACTION_PLAYLIST_EXPANDED, or
		// ACTION_PLAYLIST_ERROR with ERROR_EXPANDING, and both hide the progress shown here.
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29210.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio29210_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = PLAYLIST_NAME;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio29210_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29210_track_files);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29210_track_titles);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29210_track_descriptions);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29210_track_types);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved first visible row. Only when both the playlist and the audio service exist does it go
	 * on to start autoPlayTrack or, if playFirstPending, track 0.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio29210));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist == null || audioService == null)
			return;

		if (autoPlayTrack >= 0) {
			boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// && binds tighter than ||, so playback starts when the service is stopped, or when it
			// is paused on a different playlist; a pause on this same playlist is left alone.
			// Example: stopped on any list plays the track, paused on this list does not.
			if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
				playTrack(autoPlayTrack);
			}

			// Cleared whether or not the track was started, so the launch request applies only
			// once.
			autoPlayTrack = -1;
		} else {
			if (!playFirstPending)
				return;
			boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
				playTrack(0);
			}
		}
		playFirstPending = false;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored before playTrack.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getString(R.string.Audio29210_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio29210");
	}


	/**
	 * Sets the local current index, reads the item from the adapter and stops if there is none or
	 * the service is not bound. Otherwise it pushes the local playlist to the service, resets its
	 * retry counter, turns auto-play off and starts the play action with the position.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(position);
		if (item == null) {
			return;
		}

		if (audioService == null)
			return;

		audioService.setPlaylist(playlist);	//always update the service with the local playlist
		audioService.retryCount = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra(EXTRA_TRACK_INDEX, position);
		startService(intent);
		// Clearing the cached title view makes updatePlayerUi rewrite the title from the service's
		// now playing text.
		trackTitleView = null;

		// If the connection was lost, binding again with the play intent lets onServiceConnected
		// refresh the UI; otherwise the UI is refreshed now.
		if (!serviceBound) {
			bindingInProgress = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerUi();
		}
	}


	/**
	 * Named preferences file shared by anything that opens the same name, holding the shuffle and
	 * repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, retints the indicator and
	 * stores the mode name. The toast appears only for a non-empty message; menu selections pass
	 * null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Sets the mode on the local playlist and the service's playlist and stores it; SHUFFLE
	 * reorders the lists, while SEQUENTIAL only changes the mode field and reorders nothing here.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String msg) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			// When hasSameOrder reports the service list as the local one, it was already shuffled
			// above and is not shuffled again.
			if (mode == Playlist.PlaylistMode.SHUFFLE && !(playlist != null && servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Reads the stored name with OFF as the default; valueOf throws IllegalArgumentException if
	 * the stored name is not a RepeatMode constant. The fallback chain below is reached only when
	 * the preferences object is null.
	 */
	@SuppressWarnings("ConstantConditions")
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same valueOf failure on
	 * an unknown stored name.
	 */
	@SuppressWarnings("ConstantConditions")
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
			mode = Playlist.PlaylistMode.valueOf(name);
		}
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
	 * The share item is forced onto the action bar with an icon when sharing is allowed, otherwise
	 * removed. The refresh item is kept and remembered only when needRefresh is set, and a refresh
	 * that started before the menu existed shows its progress now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuAllowed) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu is shown: only
	 * SEQUENTIAL maps to shuffle off, every other mode to shuffle on, and repeat falls back to off
	 * for any mode other than ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				int resId = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ?  R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}


		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch(repeatMode) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * showNext marks items handled here; shuffle items leave it false and repeat items leave it
	 * false without a playlist, so those selections are also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean showNext = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();

			getEventName();
			getString(R.string.Audio29210_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio29210");
			Analytics.trackEvent("Audio", "Refresh", null);
			showNext = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			showNext = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				showNext = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				showNext = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				showNext = true;
			}
			break;
		case R.id.share:
			// Share text comes from the service's now playing text plus the URI of a remote item;
			// without a service track it comes from the local playlist's current item, and as a
			// last resort from the track name.
			String msg = "";
			AudioItem currentItem = null;

			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				// The no-track placeholder is not shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, title);
				}

				currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = getNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			showNext = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			showNext = true;
			break;
		default:
			break;
		}
		return showNext || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both the service and the local playlist exist and isSamePlaylist matches
	 * them; UI updates and the service receiver depend on this check.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService == null)
			return false;
		if (playlist == null)
			return false;
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	//Context menu

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each item's id is the track position, which onContextItemSelected reads back with
		// getItemId. The track info item is added only for an existing item, and the ringtone item
		// also needs a phone radio.
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The group id picks the action and the item id gives the track position; -1 and unknown
	 * groups go to the base class, every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId()) {
		// When system settings can already be written, the flow goes straight to the storage
		// permission step; otherwise it first sends the user to the settings screen and
		// onActivityResult resumes the flow.
		case CONTEXT_GROUP_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(CONTEXT_GROUP_RINGTONE, position);
				} else {
					requestWriteSettings(CONTEXT_GROUP_RINGTONE, position);
				}
			}
			break;

		case CONTEXT_GROUP_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(CONTEXT_GROUP_NOTIFICATION, position);
				} else {
					requestWriteSettings(CONTEXT_GROUP_NOTIFICATION, position);
				}
			}
			break;

		case CONTEXT_GROUP_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(CONTEXT_GROUP_ALARM, position);
				} else {
					requestWriteSettings(CONTEXT_GROUP_ALARM, position);
				}

			}
			break;

		case CONTEXT_GROUP_SHARE:
			if (shareAllowed) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						String msg = getNowPlayingText(item);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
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

		// For downloadable, non-live items this builds a PendingIntent that starts AudioService
		// playing this position, carrying the playlist id, the manager prefix, the title and a
		// nested PendingIntent that reloads the playlist file. The cache service fires it after
		// the download, reached through the binder if bound or a DOWNLOAD intent otherwise.
		// IdGenerator.next supplies the request codes so each PendingIntent stays distinct rather
		// than being matched to an earlier one.
		case CONTEXT_GROUP_PLAYNOW:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable()) {
					if (!item.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String trackTitle = item.title;

						Intent playIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, position);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (pl != null) {
							playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", Audio29210_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio29210_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
						playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);
								cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getString(R.string.Audio29210_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio29210");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		// Queues a download without playing, through the bound service if available or a DOWNLOAD
		// intent with AUTOPLAY false otherwise; live streams are skipped.
		case CONTEXT_GROUP_ADDTOCACHE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable()) {
					if (!item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri);
						} else {
							Intent cacheIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);
							cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
			}
			break;
		// Requires a bound cache service; there is no intent route for cancelling.
		case CONTEXT_GROUP_REMOVEFROMQUEUE:
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		case CONTEXT_GROUP_PLAY:
			playTrack(position);

			getEventName();
			getString(R.string.Audio29210_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio29210");
			break;
		case CONTEXT_GROUP_RESUME:
			playTrack(position);

			getEventName();
			getString(R.string.Audio29210_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio29210");
			break;
		// Pause and stop act only when the service plays this playlist and the position is its
		// current track; other positions are ignored.
		case CONTEXT_GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playlistAtPosition = playlistMatches && playlist.isCurrentIndex(position);
				if (playlistAtPosition) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case CONTEXT_GROUP_STOPPLAYING:
			if (audioService != null && playlist != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playlistAtPosition = playlistMatches && playlist.isCurrentIndex(position);
				if (playlistAtPosition) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		// For the current track the player seeks to 0 and the stored progress is reset; for any
		// other track only the stored progress is reset, which needs the cache service. The
		// adapter is then redrawn so rows show the new progress.
		case CONTEXT_GROUP_RESTART:
			if (audioService != null && playlist != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playlistAtPosition = playlistMatches && playlist.isCurrentIndex(position);
				boolean refresh = false;

				if (playlistAtPosition) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						String uri = playlist.getUri(position);
						audioCacheService.setProgress2(uri, 0);
					}
					refresh = true;
				} else if (audioCacheService != null) {
					String uri = playlist.getUri(position);
					audioCacheService.setProgress2(uri, 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case CONTEXT_GROUP_DELETEFROMCACHE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(item.uri);
					} else {
						Intent cacheIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		// Stores the item and shows the loading dialog; onPrepareDialog for that dialog starts the
		// actual fetch.
		case CONTEXT_GROUP_TRACKINFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					item.type.isLiveStream();

					pendingItem = item;

					showDialog(DIALOG_LOADING_TRACK_INFO);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * @param itemType - one of CONTEXT_GROUP_RINGTONE, CONTEXT_GROUP_NOTIFICATION, CONTEXT_GROUP_ALARM
	 * @param trackIndex - index of track
	 */
	private void requestStoragePermission(int itemType, int trackIndex) {
		// Records the pending action, then asks for storage permission if it is missing, first
		// through an explanation dialog when the platform suggests one. The group id is the
		// request code, so onRequestPermissionsResult can map the answer back. With permission
		// already granted the ringtone is set at once and the pending fields are cleared.
		pendingPermissionType = itemType;
		pendingPermissionTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The pending type is read at click time, which is the
										// group stored above.
										ActivityCompat.requestPermissions(Audio29210.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining or dismissing abandons the request by clearing
										// both pending fields.
										pendingPermissionType = pendingPermissionTrack = -1;
										break;
									default:
										pendingPermissionType = pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = pendingPermissionTrack = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, itemType);
			}
		} else {
			switch (itemType) {
			case CONTEXT_GROUP_RINGTONE:
				setRingtone(trackIndex, RINGTONE);
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				setRingtone(trackIndex, NOTIFICATION);
				break;
			case CONTEXT_GROUP_ALARM:
				setRingtone(trackIndex, ALARM);
				break;
			default:
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Uses pendingPermissionTrack for the track, since the permission result carries only the
	 * group. The pending fields are cleared after every result, whichever request code it carries.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case CONTEXT_GROUP_RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RINGTONE);
			}
			break;
		}
		case CONTEXT_GROUP_NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, NOTIFICATION);
			}
			break;
		}
		case CONTEXT_GROUP_ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Stores the pending action and, on OK, opens the system screen that lets this package modify
	 * system settings; the answer returns to onActivityResult with REQUEST_WRITE_SETTINGS, where
	 * the permission is checked again.
	 */
	private void requestWriteSettings(int itemType, int trackIndex) {
		pendingPermissionType = itemType;
		pendingPermissionTrack = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = pendingPermissionTrack = -1;
								break;
							default:
								pendingPermissionType = pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Before API 23 there is no per-app switch for writing settings, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Can be called from a task callback, so the dialog work is posted to the main thread handler.
	 * infoTask and pendingItem are cleared first so the cancel listener and onSaveInstanceState no
	 * longer see a load in progress.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_LOADING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// The analytics label depends on whether the URL differs from the one last
					// recorded as failed.
					if (isNewHtml(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * The empty metadata instance is recognised by reference. With real metadata the stream's song
	 * title follows the item title after two line separators, for example "Radio" and "Song" give
	 * "Radio", a blank line, then "Song", and the stream text lists status, current and unique
	 * listeners, peak, maximum and bitrate one per line. Artist, album and year are cleared.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String ln = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + ln + ln + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ln
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + ln
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + ln
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + ln
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	//true if the url isn't the one last recorded as invalid
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastInvalidHtml);
	}

	/**
	 * Managed dialogs: onCreateDialog builds each id once until removeDialog, while
	 * onPrepareDialog runs before every show and fills in the contents.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
				// inside the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear the flag, so a closed dialog is not
								// reopened after recreation.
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
			case DIALOG_LOADING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task and drops the pending item, so a result
				// arriving later does not open the info dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_LOADING_TRACK_INFO);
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
	 * For the info dialog, each section of artist, album, year, stream and description shows its
	 * heading, divider and text only when its text is non-empty; otherwise all three are hidden.
	 * For the loading dialog, it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {

				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View quoteView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (quoteView != null) {
						quoteView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (quoteView != null) {
						quoteView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				quoteView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (quoteView != null) {
						quoteView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (quoteView != null) {
						quoteView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				quoteView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (quoteView != null) {
						quoteView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (quoteView != null) {
						quoteView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				quoteView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (quoteView != null) {
						quoteView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (quoteView != null) {
						quoteView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				quoteView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (quoteView != null) {
						quoteView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						// post runs the scroll after the dialog has been laid out, when scrollTo
						// has content to scroll.
						if (scrollView != null) {
							//Can't set scroll position directly because the view hasn't been drawn yet,
							//so we use post(Runnable)
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (quoteView != null) {
						quoteView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_LOADING_TRACK_INFO) {
			// Three routes: a live stream fetches stream metadata unless its URL failed before, in
			// which case the dialog opens at once with empty metadata; an asset reads tags from
			// the asset file descriptor; anything else reads tags from the remote URI.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							Toast.makeText(Audio29210.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}

				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			} else {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
							@Override
							public final void onMetadataLoaded(ShoutcastMetadata metadata) {
								showTrackInfo(item, metadata);
							}
							@Override
							public final void onError(String url, int status) {
								// Recording the URL makes the next attempt for this stream skip
								// the fetch and show empty metadata.
								lastInvalidHtml = url;
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
						infoTask = metadataTask;

						metadataTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					pendingItem = item;
					MetadataListener callback = new MetadataListener() {
						@Override
						public final void onMetadataLoaded(TrackMetadata metadata) {
							// Tags that cannot be read still show the dialog, with artist, album
							// and year left empty.
							removeDialog(DIALOG_LOADING_TRACK_INFO);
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
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						infoTask = assetInfoTask;
						try {
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder leaves the uri unchanged.
							String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
							// openFd throws IOException, for example when the asset is missing or
							// stored compressed, which the catch below handles.
							assetInfoTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();

							// Clears the pending state and closes the loading dialog on the main
							// thread before telling the user.
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_LOADING_TRACK_INFO);
										Toast.makeText(Audio29210.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			}
		}
	}

	/**
	 * After the settings screen, the flow continues to the storage permission step if writing is
	 * now allowed and a request is still pending; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = pendingPermissionTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only a reported phone type of NONE, as
	 * on devices without a phone radio, returns false.
	 */
	@SuppressWarnings("ConstantConditions")
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage, a valid track and a non-live item; a ringtone additionally
	 * needs a phone radio, while notification and alarm sounds do not. The work itself goes to
	 * SetRingtoneService with the item, the playlist folder and the type, and each failed check
	 * shows a toast instead.
	 */
	private void setRingtone(int trackIndex, int type) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || type != RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Used to fill the user-facing error messages; only RINGTONE, NOTIFICATION and ALARM are
	 * accepted.
	 */
	private String getRingtoneTypeName(int type) {
		switch(type) {
		case RINGTONE:
			return getString(R.string.ringtone);
		case NOTIFICATION:
			return getString(R.string.notification_sound);
		case ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds the title with album, artist and year in parentheses, whichever are present. Example:
	 * title "Song", album "A" and artist "B" give "Song (A, B)"; a remote item then adds a space
	 * and its URI. Without a title the URI alone is used. The text is then formatted into the
	 * listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String msg = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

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
				msg = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					msg = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, msg);
	}


	/**
	 * Dispatches by view id. Play pushes the local playlist to the service and plays its current
	 * index, or 0 without a playlist. Previous and next go to the service when it plays this
	 * playlist and otherwise only move the local current index and redraw the list. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio29210_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio29210");
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode) {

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
	 * Expands the refresh item's action view to show progress; when the menu is not created yet,
	 * the flag lets onCreateOptionsMenu do it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on every call because onStop clears it. When the service plays
	 * this playlist, it sets the range to the duration, fills in both times, schedules
	 * progressUpdater one second later if playing, and attaches a listener that seeks only on user
	 * changes. Otherwise it resets everything to the no-track state, starts the time blinking and
	 * redraws the list.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten when no title view is cached, no status is known, or
					// the placeholder is showing.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none, shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out setProgress calls from progressUpdater and the
						// broadcasts, so only drags seek; seeking also needs the service to be
						// playing this playlist.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The result comes back as ACTION_PLAYLIST_LOADED, or ACTION_PLAYLIST_NOT_LOADED, which makes
	 * the receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29210.PlaylistManager.action.LOAD", null, this, Audio29210_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
		intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist is handed to the manager through the static setter before SAVE starts, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29210.PlaylistManager.action.SAVE", null, this, Audio29210_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
		Audio29210_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing and only when the
	 * service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active; any other mode restores the
	 * shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch(mode) {
				case SEQUENTIAL: {
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the same icon as OFF, and its
	 * second setColorFilter call replaces the first, so it ends tinted with activeColor and
	 * differs from OFF only by color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgView != null) {
			switch(mode) {
				case OFF:
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS: {
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Reads both modes from preferences and retints both indicators.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * One Toast is reused, so rapid taps replace the text instead of queueing several toasts.
	 */
	private void showToast(String msg) {
		if (msg == null || msg.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so it is still saved and compared
	 * later.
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
	 * Blinking needs currentTimeView, which setCurrentTime caches, and starts from the visible
	 * state.
	 */
	private void startTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stopping leaves the time view in whatever visibility the last tick set.
	 */
	private void stopTimeBlink() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	//Hands the loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// When the service's playlist differs from the local one but is the same playlist as the
		// loaded one, the loaded list's current index is aligned with the track the service is
		// playing. The service's own index is used if its item is the service's current item;
		// otherwise the item is searched by identity and then by URI. Example: a track at index 3
		// in the service's list found at index 5 in the loaded list sets the loaded index to 5.
		if (audioService == null || loadedPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.sync();
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
					return;

				int playIndex = servicePlaylist.getCurrentIndex();
				if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
					AudioItem audioServiceItem = audioService.getCurrentItem();
					if (audioServiceItem != null) {
						playIndex = loadedPlaylist.indexOf(audioServiceItem);
						if (playIndex == -1) {
							playIndex = loadedPlaylist.indexOfUri(audioServiceItem.uri);
						}
					} else {
						playIndex = -1;
					}
				}
				if (loadedPlaylist.isValidIndex(playIndex)) {
					loadedPlaylist.setCurrentIndex(playIndex);
				}
			}
			// The loaded playlist takes over the service's playback state, so the list rows show
			// the right state.
			loadedPlaylist.state = audioService.getState();
		}

		// Every path that reaches here replaces the service's playlist with the loaded one and
		// resets retryCount to 0.
		audioService.setPlaylist(loadedPlaylist);
		audioService.retryCount = 0;
	}

	/**
	 * Each tick flips the current time view between visible and invisible; the tick rate is set
	 * inside Blinker.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service is playing, so it stops on pause or
	 * stop, when the service is gone, or after onStop clears the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}

		}
	};

	/**
	 * The binder is a ServiceBinder holding a reference to the service. After connecting, the UI
	 * is refreshed; if the service already holds the same non-empty playlist, the activity adopts
	 * that instance so both share the current index and state, and if the service has none, it
	 * receives the local one. Then any pending auto-play runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A paused track keeps its time visible instead of blinking.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				stopTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared cache file and then merges this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio29210_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Ignores every broadcast unless the service plays this playlist. A state name is parsed with
	 * valueOf, which throws for an unknown or missing name; each state sets the buttons, blinking,
	 * progress and title, and the list is redrawn afterwards so rows show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if (ACTION_PLAYBACK_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					startTimeBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// updatePlayerUi reads position and duration again and restarts
					// progressUpdater.
					updatePlayerUi();
					updatePlayPauseButtons(true);
					startTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					stopTimeBlink();
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (ACTION_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
				String errorMsg = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_RINGTONE_SET.equals(action)) {
			} else if (ACTION_ERROR_RINGTONE.equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both replace the local playlist with the manager's, apply the stored
	 * modes, sync the service, refresh the adapter, which may start an auto-play track, and retint
	 * the indicators. LOADED also saves the playlist back and refreshes the player UI; EXPANDED
	 * hides the refresh progress. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// Computed before the local playlist is replaced, so it compares against the old
				// one, and it is also true when the service has no playlist.
				boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.PlaylistMode loadedPlaylistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio29210_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = loadedRepeatMode;
					playlist.playlistMode = loadedPlaylistMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					savePlaylist();
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						stopTimeBlink();
					}
				}
			} else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.PlaylistMode loadedPlaylistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio29210_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = loadedRepeatMode;
					playlist.playlistMode = loadedPlaylistMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			} else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
				String statusName = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's entries with the playlist on a worker thread: pinned entries
	 * stay pinned only when offline keeping is on and the file exists, and downloaded unpinned
	 * entries are pinned or reset to NONE by the same test. With a player it also downloads queued
	 * items when auto-download is on, marks stale PLAYING or STREAMING entries STOPPED and sets
	 * the current item's state. activity must be assigned before execute, since doInBackground
	 * dereferences it, and the result tells onPostExecute whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

		Audio29210 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean needsRefresh = false;

			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean keepOffline = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrent = item.isSameTrack(currentItem);

						if (activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							if (cacheItem.pinned) {
								if (!(keepOffline && activity.isCachedFile(cacheItem.fileName))) {
									//This will unpin it
									activity.audioCacheService.setPinned(uri, false);
									needsRefresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepOffline && activity.isCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setPinned(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								needsRefresh = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isCurrent)) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								needsRefresh = true;
							}
						}

						if (isPlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
							} else {
								// A current item that is neither playing nor paused keeps its
								// state and does not mark the list for redraw.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							}
							needsRefresh = true;
						}
					}
				} else {
					// Without a player only pinning is reconciled; items skipped by continue leave
					// needsRefresh unchanged.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						if (activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							if (cacheItem.pinned) {
								if (keepOffline && activity.isCachedFile(cacheItem.fileName)) {
									continue;
								}
								//This will unpin it
								activity.audioCacheService.setPinned(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepOffline && activity.isCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setPinned(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							needsRefresh = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return needsRefresh;
		}

		@Override
		protected final void onPostExecute(Boolean needsRefresh) {
			if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for it.
	 */
	private boolean isCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

}

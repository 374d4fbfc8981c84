/*
 * Shows an audio playlist, drives a bound AudioService for playback and an AudioCacheService for
 * downloads, and mirrors their state in a control bar with a seek bar, time labels, play/pause and
 * shuffle/repeat indicators. onStart binds both services and registers four local broadcast
 * receivers; onStop saves an expandable playlist, then unbinds and unregisters them, so service
 * calls and broadcasts are handled between those two callbacks. The playlist is either built
 * directly from resource arrays or loaded and expanded by Audio29221_PlaylistManager through LOAD
 * and EXPAND intents. Those results come back as broadcasts and are handed to the service through
 * syncServicePlaylist. Shuffle and repeat modes live in a named preferences file, while scroll
 * position and playlist state go to the activity's own preferences.
 */
package com.dalvitix.dev27.yorubabibleaudio;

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
 * Handles clicks for every transport button and both PlaylistAdapter listener interfaces.
 * refreshPlaylistAdapter passes this activity to the adapter constructor three times, so row taps
 * arrive in onTrackClick and row context menus in onCreateTrackContextMenu.
 */
public class Audio29221 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener {

    private static boolean sFirstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity; in this class it is
     * consulted only by shouldShowAds.
     */
    private static AndromoActivity.AdHelper sTheme = new AndromoActivity.AdHelper();

    /**
     * Index handed to TrackNames.getName when a share message falls back to a generic "listening
     * to" line; it starts at -1 and this class never assigns it.
     */
    int nameIndex = -1;
    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm. These are the same
     * numbers used as context menu group ids and permission request codes; -1 means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Track position paired with pendingPermissionType and carried across the rationale dialog,
     * the permission result and the write-settings screen; both are reset to -1 together once a
     * request ends.
     */
    private int pendingPermissionRequest = -1;

    private int rotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh launch.
     * onServiceConnected or refreshPlaylistAdapter consumes it and sets it back to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true, the next service connection or adapter refresh starts track 0, and that path
     * clears the flag afterwards; onCreate sets it false before loading.
     */
    private boolean reloadPlaylistPending;
    /**
     * The list shown in the RecyclerView. It can be replaced by the service's own instance on
     * connect, or by the manager's result on load or expand, so playlists are compared with
     * isSamePlaylist rather than by reference.
     */
    private Playlist playlist;

    /**
     * Set from the binder on connection and cleared only in onDestroy, so after onStop it can
     * still refer to the previously bound service object.
     */
    private AudioService audioService;
    /**
     * serviceBinding is raised before bindService so that a second onStart during binding does not
     * bind again; onStop clears both flags so the next start binds afresh.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    /**
     * When this is null, download, delete and download-and-play requests are sent as explicit
     * intents to AudioCacheService instead of direct method calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * The four receivers are registered with the local broadcast manager in onStart and
     * unregistered and nulled in onStop; the null checks keep a single registration of each per
     * start.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when the track resources mark the playlist as expandable through
     * Audio29221_PlaylistManager. It enables the refresh action, saving in onStop and reloading in
     * onRestart, and it survives recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * The visibility applied by the next titleBlinker tick; it flips on each tick, so the
     * current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    private TextView trackTitleView;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    private View trackInfoView;
    /**
     * Background task fetching metadata for the info dialog; it is cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask2 infoTask;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so after recreation onCreate
     * knows a fetch was under way and loads the playlist with a max age of 0 instead of one day.
     */
    AudioItem pendingInfoItem;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved in onSaveInstanceState,
     * reapplied after layout in onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings are the info dialog's contents. onPrepareDialog hides any section whose string
     * is null or empty, and all of them survive recreation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog should be visible. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Last URL whose stream metadata fetch failed with ERROR_NO_PAGE or ERROR_NOT_SHOUTCAST;
     * isNewTrackInfo compares against it so that URL is not fetched again. It is written from a
     * task listener and read elsewhere, hence volatile.
     */
    volatile String lastBadHtml;

    /**
     * Looked up in onCreate and again lazily by setPlayPauseVisibility, since the controls come
     * from an inflated stub.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the previous one
     * instead of creating another toast.
     */
    private Toast toast = null;

    /**
     * Records that a refresh animation was requested while refreshMenuItem did not exist yet.
     * onCreateOptionsMenu starts the animation when it sees the flag, and the flag is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh entry stays in the options menu; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Refresh entry found in onCreateOptionsMenu, or null when it was removed. Its action view is
     * expanded and collapsed to show loading.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created during construction, so it posts to the main thread; it runs dialog updates
     * requested from task callbacks.
     */
    private final Handler mainHandler = new Handler();
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. updateControls
     * and the service receiver compare it with R.string.no_track to decide whether to overwrite
     * the title.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * ARGB defaults with alpha 0xDF, about 87% opaque white. applyThemeColors replaces them in
     * onCreate and on every toolbar color change.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    private int toolbarBackgroundColor;

    /**
     * Reconciles the activity's playlist and controls with the service each time the binding comes
     * up.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The null checks that follow allow serviceRef.get() to have produced null here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Synchronize UI with service state
            updateControls();
            // The controls are refreshed first from the service's state. If the service holds this
            // playlist and is paused, the current time starts blinking to show the pause.
            if (audioService != null &&
                isPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // An empty service takes this playlist without autoplay. When the service already
            // holds the same playlist, the activity adopts the service's instance and hands it to
            // the adapter so the list follows what plays. A service on a different playlist is
            // left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's copy of the playlist so the list matches what is playing.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A launch-requested track wins over a pending reload. For example, AutoPlayTrack
                // 3 plays track 3 and also clears reloadPlaylistPending, so track 0 is not started
                // afterwards.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    reloadPlaylistPending = false;
                } else if (reloadPlaylistPending) {
                    playTrack(0);
                    reloadPlaylistPending = false;
                }
            }

            // The icons are read from the player preferences rather than the service, so they
            // match what the menus show.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is pointed at "audio_cache.dat" first, and then this activity's
            // "Audio29221_cache.dat" is loaded and merged, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio29221_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoCallbackTask = null;
        }

    };

    /**
     * Toggle run by Blinker. It is started when playback is paused, and stopBlinking stops it and
     * leaves the label visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            // Without a current-time view nothing toggles, so blinkVisible keeps its value until
            // the view is found.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run reschedules itself on the seek bar
     * only if the service is still playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none to report; the label then shows 0:00
                // and the bar receives -1.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                // No reschedule happens while seekBar is null, so onStop, which nulls it, also
                // ends the loop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private TrackInfoTask trackInfoCallbackTask;

    /**
     * The answer comes from the shared static helper, queried with this activity and "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return sTheme.isEnabled(this, "none");
    }

    /**
     * The class list is the R.array.activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio29221_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates and wires the controls, restores dialog and refresh state, then either loads,
     * builds or waits for the playlist, and finally applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio29221_activity_title);

        // The control bar comes from a ViewStub. With View.NO_ID the inflated root keeps the id
        // from its own layout instead of taking the stub's id.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for setPlayPauseVisibility; prev, next, shuffle and
        // repeat only need a click listener, and each lookup tolerates a missing view.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several later methods, so the
        // layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a fetch for the info dialog was in progress when the state was saved.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState; a missing key yields
            // null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle also rebuilds statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read only when there is no saved state, so a rotation does not replay the launch
        // request.
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the list of audio tracks
        reloadPlaylistPending = false;
        // When the playlist manager is already loading, this launch waits for its broadcast
        // instead of starting another load.
        if (!Audio29221_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio29221_track_types,
                    R.array.Audio29221_track_files);
            // An expandable playlist is loaded by the manager from "Audio29221_playlist.json". The
            // max age is normally INTERVAL_DAY (86,400,000 ms), and 0 when the activity is
            // recreated during a track info dialog or fetch.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // Refresh the online playlist no more than once a day.
                    maxAge = AlarmManager.INTERVAL_DAY;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built on the spot from the files, titles,
                // descriptions and types arrays. It takes its modes from preferences and the class
                // name as its id, the same id expandPlaylist uses.
                final Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.path = "Audio29221/playlist_270504_214224_29221";
                final Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(
                    this,
                    R.array.Audio29221_track_files,
                    R.array.Audio29221_track_titles,
                    R.array.Audio29221_track_descriptions,
                    R.array.Audio29221_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.playlistMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, a fresh launch still works out playlistExpandable and the
            // refresh action; after recreation both come from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio29221_track_types,
                        R.array.Audio29221_track_files);
            }
            // Keeps the refresh spinner going if an expansion started earlier is still running.
            if (Audio29221_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // Stores the current display rotation in rotation.
        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 asks for the accent to be derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1, the accent becomes the foreground color of the toolbar theme, or stays as it was
     * without a toolbar theme; any other value is used as given, so opaque white, whose int value
     * is also -1, takes the theme path. iconColor then becomes the theme's secondary color for
     * that accent, or the accent itself.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.foregroundColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            accentColor = accent;
        }
        iconColor = accentColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarTheme), accentColor);
        }

        // The transport buttons and the time and title text take the accent. Shuffle and repeat
        // take iconColor, and updateShuffleIcon and updateRepeatIcon switch them to the accent
        // when a mode is on.
        final ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        final TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        final ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    /**
     * A background of -1 leaves the control bar background as it was, while the accent is always
     * reapplied.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int accent) {
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            final LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(accent);
    }

    /**
     * Returns "audio_event", built by lowercasing "Audio".
     */
    private static String logPlayEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each start binds both services once, registers the local receivers and refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before the bind call so that a repeated onStart while binding does
        // not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Try starting the service. If it's already running, then this does nothing.
            final Intent intent = new Intent(
                    "com.dalvitix.dev27.yorubabibleaudio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The same PLAYER_TYPE value 0 is sent with the play intent in onClick and with the
            // download-and-play intent.
            intent.putExtra(
                    "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard; its own flag is set only when its
            // connection arrives.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls it, so there is one registration per start.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results reported by SetRingtoneService.
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Results of the LOAD, EXPAND and SAVE requests sent to Audio29221_PlaylistManager.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev27.yorubabibleaudio."
                    + "Audio29221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.dalvitix.dev27.yorubabibleaudio."
                    + "Audio29221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.dalvitix.dev27.yorubabibleaudio."
                    + "Audio29221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.dalvitix.dev27.yorubabibleaudio."
                    + "Audio29221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.dalvitix.dev27.yorubabibleaudio."
                    + "Audio29221.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Cache service broadcasts; AudioCacheServiceReceiver takes no action on any of them.
        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
            filter.addAction(AudioCacheService.BROADCAST_CANCELLED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADING);
            filter.addAction(AudioCacheService.BROADCAST_ERROR);
            filter.addAction(AudioCacheService.BROADCAST_LOADED);
            filter.addAction(AudioCacheService.BROADCAST_SAVED);
            filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // On a restart audioService may still hold the previous service object here, because only
        // onDestroy clears it.
        updateControls();
    }

    /**
     * Only expandable playlists are checked. An EXPANDED status reruns the expansion, and a SAVED
     * status reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio29221_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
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
     * Scroll position and playlist state are written every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        final LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Undoes what onStart set up. The playlist is saved first, unless the manager is still busy
     * saving one.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio29221_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or binding; both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Dropping these references makes the setters and updateControls find the views again. A
        // null trackTitleView also lets updateControls replace the title with the service's
        // now-playing text.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * The info task is cancelled before the activity goes away, and audioService is released after
     * the unbinding done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a configuration-change instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads. "LastBad7Html" and the pending info item let a
     * recreated activity continue the info flow, and the scroll offset is taken from the dialog
     * only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to expand the resource tracks. An empty playlist with path, modes and
     * class-name id goes into the manager's static slot, and the resource ids, the file name and a
     * save-after-expanding flag go in the intent. The result arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.dalvitix.dev27.yorubabibleaudio."
                + "Audio29221.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio29221_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio29221/playlist_270504_214224_29221";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio29221_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio29221_track_files);
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio29221_track_titles);
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio."
                + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio29221_track_descriptions);
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio."
                + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio29221_track_types);
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                "Audio29221_playlist.json");
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio."
                + "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * index, then acts on a pending autoplay or reload.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio29221));
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The index comes from the activity's private preferences written by savePlaybackState,
        // and defaults to 0.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Playback starts only when the service is stopped, or is paused on a different playlist.
        // For example, a pending AutoPlayTrack 2 with the service paused on this same playlist
        // leaves it paused but still clears the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))  {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (!reloadPlaylistPending) {
                return;
            } else {
                final boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))  {
                    playTrack(0);
                }
            }
            reloadPlaylistPending = false;
        }
    }

    /**
     * Negative positions, such as -1 for a row without an adapter position, are ignored.
     */
    @Override
    public final void onTrackClick(int adapterPosition) {
        if (adapterPosition < 0) {
            return;
        }
        playTrack(adapterPosition);
        logPlayEvent();
        getString(R.string.Audio29221_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio29221");
    }

    /**
     * Marks the index current and checks that the adapter has an item there. With a service bound,
     * it hands over the playlist without autoplay and sends the play action with TRACK_INDEX.
     */
    private void playTrack(int adapterPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(adapterPosition);
        }

        final PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(adapterPosition) : null;
        if (item == null) {
            return;
        } else {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX",
                        adapterPosition);
                startService(intent);

                // Clearing trackTitleView makes the next updateControls fetch the now-playing
                // title.
                trackTitleView = null;
                // If the connection is not up yet, the same play intent is also used to bind, and
                // onServiceConnected refreshes the controls later.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(
                            intent,
                            audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Name of the preferences file holding the repeat and shuffle modes; listIndex, playerState
     * and currentTrack are stored separately through getPreferences.
     */
    private static final String PLAYER_SETTINGS_NAME =
            "com.dalvitix.dev27.yorubabibleaudio."
            + "AudioActivity";
    private static final String REPEAT_MODE_NAME = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_NAME = "PLAYLIST_MODE";
    private static final String LIST_INDEX_NAME = "listIndex";
    private static final String PLAYER_STATE_NAME = "playerState";
    private static final String CURRENT_TRACK_NAME = "currentTrack";

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PLAYER_SETTINGS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist and updates the icon. It then stores the
     * enum name with a synchronous commit so the getters read it back at once; menu callers pass
     * null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_NAME, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The activity's playlist is shuffled first. The service's playlist is shuffled only if
     * hasSameOrder reports that its order differs, so when both references are one object it is
     * not reshuffled. The icon and preferences are then updated as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode,
                         String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                final boolean shouldShuffle =
                        playlist != null ?
                        !audioServicePlaylist.hasSameOrder(playlist) :
                        true;
                if (shouldShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_NAME, playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Whenever the preferences exist, the stored name, or OFF when it is absent, is returned.
     * Enum.valueOf throws IllegalArgumentException on an unknown name instead of returning null,
     * so the fallback chain runs only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_NAME,
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(
                    prefs.getString(
                            PLAYLIST_MODE_NAME,
                            Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, with -1 (no fully visible row) becoming 0.
     * The playlist's state name and current index are stored with it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int adapterIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (adapterIndex == -1) {
                adapterIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_NAME, adapterIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_NAME, playlist.state.name());
                        editor.putInt(CURRENT_TRACK_NAME, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is forced into the action bar with its own icon. The refresh item is kept only when
     * needRefreshAction is set, and it starts its animation if one was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(
                        R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked; an
     * unmatched repeat mode falls to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int matchItem;
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    matchItem = R.id.shuffle_mode_off;
                } else {
                    matchItem = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleSubMenu.findItem(matchItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int matchItem;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        matchItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        matchItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        matchItem = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem item = repeatSubMenu.findItem(matchItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices need a playlist. Shuffle choices are applied regardless but leave handled
     * false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            // Stop is sent to the service as an intent; without a service it is still reported as
            // handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved before expanding, so the list can return to it once the
            // new playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                logPlayEvent();
                getString(R.string.Audio29221_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio29221");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The message prefers the service's now-playing text plus the URI of a remote item,
            // then the playlist's current item, then a generic line built with TrackNames. It is
            // shared as plain text.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string counts as absent.
                    if (nowPlaying != null &&
                        nowPlaying.length() > 0 &&
                        !nowPlaying.equals(
                                getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            TrackNames.getName(this, nameIndex));
                }
                final Intent shareIntent =
                        new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is bound and holds a playlist that isSamePlaylist accepts; the
     * receivers and the controls ignore the service otherwise.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
               playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the row menu with group 6 for info, 1 ringtone, 2 notification, 3 alarm and 4 share,
     * using the row position as the item id. With the field defaults in this class, only info
     * (when the item exists) and share are offered.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the track position; an id of -1 goes
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        int groupId;
        if (id != -1) {
            groupId = item.getGroupId();
        } else {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            case 1:
                // Sound types need write-settings permission first. If it is missing, the settings
                // screen flow runs, and onActivityResult resumes with the storage check.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, id);
                    } else {
                        checkSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, id);
                    } else {
                        checkSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, id);
                    } else {
                        checkSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Share text for a specific row uses describeItem. A missing playlist or item
                    // shows an error toast instead of sharing.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        TrackNames.getName(this, nameIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Showing the progress dialog triggers onPrepareDialog, which starts the actual fetch
            // for pendingInfoItem.
            case 6: {
                if (playlist == null) {
                    break;
                }
                final AudioItem trackItem = playlist.getItem(id);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    pendingInfoItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;
            }
            // Download then play, for downloadable non-live items only. A PLAY intent for the
            // service carries the track index, playlist id, manager prefix, title and a pending
            // load intent. It is wrapped in a PendingIntent and handed over with the download
            // request.
            case 11: {
                if (playlist == null) {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(id);
                if (audioItem == null) {
                    break;
                }
                if (!audioItem.isDownloadable()) {
                    break;
                }
                if (audioItem.type.isLiveStream()) {
                    break;
                }

                // Fresh request codes from IdGenerator keep the PendingIntents distinct, since
                // PendingIntents that differ only in extras would otherwise resolve to the same
                // one.
                final int requestCode = IdGenerator.next();
                final Playlist queuePlaylist = playlist;
                final String queueTitle = audioItem.title;
                final Intent queueIntent = new Intent(
                        "com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                queueIntent.putExtra(
                        "com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX",
                        id);
                queueIntent.putExtra(
                        "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE",
                        0);
                if (queuePlaylist != null) {
                    queueIntent.putExtra(
                            "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID",
                            queuePlaylist.id);
                }
                queueIntent.putExtra(
                        "com.dalvitix.dev27.yorubabibleaudio."
                                + "extra.PLAYLIST_MANAGER_PREFIX",
                        Audio29221_PlaylistManager.getActionPrefix());

                if (queueTitle != null && !queueTitle.isEmpty()) {
                    queueIntent.putExtra(
                            "com.dalvitix.dev27.yorubabibleaudio.extra.TITLE",
                            queueTitle);
                }
                // A separate PendingIntent that loads "Audio29221_playlist.json" travels inside
                // the play intent.
                final Intent queuePlaylistLoadIntent =
                        Audio29221_PlaylistManager.createLoadIntent(this,
                                "Audio29221_playlist.json");
                queueIntent.putExtra(
                        "com.dalvitix.dev27.yorubabibleaudio."
                                + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                queuePlaylistLoadIntent,
                                0));
                final PendingIntent pendingIntent =
                        PendingIntent.getService(this, requestCode, queueIntent, 0);
                if (pendingIntent != null) {
                    // If the cache service is not bound, the same request goes out as a DOWNLOAD
                    // intent with AUTOPLAY true and the play PendingIntent attached.
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(
                                audioItem.uri,
                                false,
                                true,
                                pendingIntent);
                    } else {
                        final Intent downloadIntent = new Intent(
                                "com.dalvitix.dev27.yorubabibleaudio."
                                + "AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra(
                                "com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra(
                                "com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY",
                                true);
                        downloadIntent.putExtra(
                                "com.dalvitix.dev27.yorubabibleaudio."
                                + "extra.AUTOPLAY_INTENT",
                                pendingIntent);
                        startService(downloadIntent);
                    }
                    logPlayEvent();
                    getString(R.string.Audio29221_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio29221");
                } else {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Plain download, with the same eligibility checks as download-and-play; AUTOPLAY is
            // false when the request is sent by intent.
            case 12: {
                if (playlist == null) {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(id);
                if (audioItem == null) {
                    break;
                }
                if (!audioItem.isDownloadable()) {
                    break;
                }
                if (audioItem.type.isLiveStream()) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri);
                } else {
                    final Intent downloadIntent = new Intent(
                            "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra(
                            "com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                            audioItem.uri);
                    downloadIntent.putExtra(
                            "com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY",
                            false);
                    startService(downloadIntent);
                }
                break;
            }
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track at the row position.
            case 14:
                playTrack(id);
                logPlayEvent();
                getString(R.string.Audio29221_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29221");
                break;
            case 15:
                playTrack(id);
                logPlayEvent();
                getString(R.string.Audio29221_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29221");
                break;
            // Pause, and stop in group 17, act only when the row is the current track of the
            // playlist the service holds; autoplay and retries are reset first.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean itemIsPlaying =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (itemIsPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean itemIsPlaying =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (itemIsPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            // Restart seeks the playing track to 0. The cache's stored progress for the row's URI
            // is reset to 0 whether or not that row is playing, and the list is redrawn when
            // anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateView = false;
                    boolean itemIsPlaying =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (itemIsPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                    playlist.getUri(id),
                                    0);
                        }
                        updateView = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(
                                playlist.getUri(id),
                                0);
                        updateView = true;
                    }
                    if (updateView) {
                        final RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the row, through the bound cache service or through a
            // DELETE intent.
            case 19: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent(
                                    "com.dalvitix.dev27.yorubabibleaudio."
                                    + "AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognized group reports the item as handled, even when its checks did nothing.
        return true;
    }

    /**
     * Records the pending request, then applies the sound at once if writing to storage is
     * granted; otherwise it shows a rationale first or asks directly. The type doubles as the
     * request code, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification
     * and alarm.
     */
    private void checkStoragePermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionRequest = position;
        int storagePermissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // OK requests the permission with pendingPermissionType, read at
                                // click time; cancelling or dismissing clears the pending request.
                                ActivityCompat.requestPermissions(
                                        Audio29221.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionRequest = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionRequest = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * An empty grant array means the request was interrupted, so nothing is set. The pending
     * request is cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionRequest = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult sees the outcome and continues with checkStoragePermission.
     */
    private void checkSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionRequest = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionRequest = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime check, so the result is true; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT < 23) {
            hasPermission = true;
        } else {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Called from fetch-task callbacks, so the dialog work is posted to the main thread. The
     * progress dialog is removed and the info fields are filled before DIALOG_TRACK_INFO is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // ShoutcastMetadata.empty() is compared by reference, so only that exact
                    // instance counts as no data. For example, item "Radio" with song "News" gives
                    // "Radio", two line separators, then "News".
                    if (metadata != null &&
                        metadata != ShoutcastMetadata.empty()) {
                        final String separator =
                                java.lang.System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    separator +
                                    separator +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 is shown as offline and any other value as online,
                        // followed by the listener counts and bitrate, one per line.
                        trackInfoShoutcast = getString(
                                metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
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
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the URI differs from the last failing
                    // one.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio",
                                "Show Track Info",
                                "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio",
                                "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * For example, once lastBadHtml holds a stream's URL, that URL returns false and its fetch is
     * skipped; a null uri also returns false.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused until removed, so their contents are
     * filled in onPrepareDialog; trackInfoView is kept so later preparations find its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and forgets the pending
                // item.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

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
     * Runs before every show of a managed dialog. For the info dialog it fills the title, or a
     * placeholder, and shows artist, album, year, stream status and description only when each is
     * non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo || trackInfoView == null)  {
                    break;
                }
                final TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section is a heading, a divider and a text view, and all three are shown or
                // hidden together.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = trackInfoView.findViewById(R.id.album_text);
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = trackInfoView.findViewById(R.id.year_text);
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the layout is done.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                break;
            }
            // Starts the fetch that the progress dialog waits for. Live streams get stream
            // metadata unless their URL failed before; other items have their tags read from an
            // asset descriptor or from the remote URI.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingInfoItem = item;
                            final MetadataFetchTask.DownloadListener listener =
                                new MetadataFetchTask.DownloadListener() {
                                    @Override
                                    public void onMetadataLoaded(
                                            ShoutcastMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }

                                    @Override
                                    public void onError(
                                            String url, int status) {
                                        // ERROR_NO_PAGE and ERROR_NOT_SHOUTCAST: the server has no usable 7.html, so it is not asked again.
                                        if (status == MetadataFetchTask.ERROR_NO_PAGE || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
                                            lastBadHtml = url;
                                        }
                                    }
                                };
                            final MetadataFetchTask task = new MetadataFetchTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            // A stream whose URL failed before shows the info dialog at once with
                            // empty metadata.
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        final MetadataListener listener =
                                new MetadataListener() {

                                    @Override
                                    public void onMetadataLoaded(TrackMetadata metadata) {
                                        // Tags that cannot be read still show the dialog, with
                                        // artist, album and year left empty.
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
                                        pendingInfoItem = null;
                                        showDialog(DIALOG_TRACK_INFO);
                                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                                    }

                                };
                        // Asset items are opened relative to the playlist folder; for example,
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                if (playlist != null && playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                    uri = playlist.folder + "/" + item.uri;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            } catch (IOException e) {
                                // openFd throws IOException, for example for a missing asset, and
                                // the info flow is abandoned. The dialog removal is posted, so it
                                // runs after the current preparation returns.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }

                                    });
                                }
                            }
                        } else {
                            final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed on the next main-thread
                    // turn and the failure is logged to analytics.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }

                        });
                    }
                    Analytics.trackEvent("Audio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If the permission is now present and
     * a complete request is pending, the storage check continues; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50: { /* permission check */
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                        pendingPermissionRequest != -1) {
                        checkStoragePermission(pendingPermissionType,
                                pendingPermissionRequest);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionRequest = -1;
                }
                break;
            }
            default:
                break;
        }
        // The base class receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as capable; PHONE_TYPE_NONE marks devices without
     * telephony.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage and a valid row. Live streams, and ringtones on devices
     * without telephony, are refused with a toast; anything else goes to SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int soundType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                        Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() &&
                            soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.dalvitix.dev27.yorubabibleaudio."
                                + "SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.dalvitix.dev27.yorubabibleaudio."
                                + "SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.dalvitix.dev27.yorubabibleaudio."
                                + "SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered for SetRingtoneService's RINGTONE_SET and ERROR actions; neither of them changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (("com.dalvitix.dev27.yorubabibleaudio."
                + "SetRingtoneService.RINGTONE_SET").equals(action)) {
                // Nothing to do.
            } else if (("com.dalvitix.dev27.yorubabibleaudio."
                    + "SetRingtoneService.ERROR").equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names, and any other value throws
     * IllegalArgumentException. setAsSound is only called in this class with those three
     * constants.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch(soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
        }
        return typeName;
    }

    /**
     * Builds a share line from the title, followed by album, artist and year in that order inside
     * parentheses, joined by ", ", plus the URI for remote items. An untitled item falls back to
     * its URI. For example, "Song" with album "A" and year "2001" gives "Song (A, 2001)", which is
     * then formatted through R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        String selection = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album, artist, year;
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum, hasArtist, hasYear;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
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
                selection = title;
            } else {
                String uri = item.uri;
                if (uri == null || uri.length() <= 0) {
                    selection = "";
                } else {
                    selection = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, selection);
    }

    /**
     * Routes each transport button by view id. Play hands this playlist to the service and plays
     * its current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View component) {
        if (component == null) {
            return;
        }

        final int componentId = component.getId();
        if (componentId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                logPlayEvent();
                getString(R.string.Audio29221_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29221");
            }
        } else if (componentId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (componentId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (componentId == R.id.prev) {
            // When the service is playing this playlist, previous and next go to the service.
            // Otherwise only the playlist's current index moves and the list is redrawn, without
            // starting playback.
            if (isPlaylistPlaying()) {
                startService(new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (componentId == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (componentId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (componentId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets refreshAnimating
     * so onCreateOptionsMenu can start it once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
            return;
        }
        refreshAnimating = true;
    }

    /**
     * Clears the request even when there is no menu item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Re-finds the seek bar and shows either the idle state (no service, or another playlist) or
     * the service's track. Max and position come from the service, -1 values show as 0:00, polling
     * starts while playing, and a listener seeks only while this playlist plays.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped or the status is empty
                    // or no_track, so text set by a broadcast such as an error stays.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also reaches this listener,
                        // with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                setPlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load "Audio29221_playlist.json" with the given age limit. The result
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long sinceMilliseconds) {
        final Intent intent = new Intent(
                "com.dalvitix.dev27.yorubabibleaudio."
                + "Audio29221.PlaylistManager.action.LOAD",
            null,
            this,
            Audio29221_PlaylistManager.class);
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                "Audio29221_playlist.json");
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio."
                + "PlaylistManager.extra.MAX_AGE_MILLISECS",
                sinceMilliseconds);
        startService(intent);
    }

    /**
     * The manager takes the playlist from its static slot, so the slot is set before the SAVE
     * intent goes out.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.dalvitix.dev27.yorubabibleaudio."
                + "Audio29221.PlaylistManager.action.SAVE",
            null,
            this,
            Audio29221_PlaylistManager.class);
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                "Audio29221_playlist.json");
        Audio29221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Points the service at a newly loaded playlist, keeping its current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist = newPlaylist first, so matches(playlist) compares the service's
        // list with the new one. If they do not match and isSamePlaylist also fails, the service
        // keeps its own list. Otherwise the service's current item is located in the new list, by
        // object first and then by URI, and the playback state is copied before handing the list
        // over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service
                    // reports as current; for example, index 4 holding a different item than
                    // getCurrentItem triggers the search.
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Pause is shown only when playing and the service holds this playlist; in every other case
     * play is shown.
     */
    private void setPlayPauseVisibility(boolean playing) {
        final boolean isItAPlaylist = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isItAPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isItAPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; other modes reset the
     * drawable and use iconColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
        final ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the accent, while
     * OFF uses iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This single-color filter is replaced right after by the accent filter.
                    repeat.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are not shown.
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
     * Looked up on first use and cached in the field.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and later
     * comparisons see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops only when the time view exists, and leaves the view visible so a pause that ends
     * mid-blink does not hide it.
     */
    private void stopBlinking() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that reconciles each playlist item's cache record with files on disk and
     * with what the service is playing; onPostExecute redraws the list when anything changed.
     * activity must be set before execute, and the fields it reads are read off the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio29221 activity;

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist == null ||
                activity.audioCacheService == null) {
                return false;
            }
            final boolean cacheEnabled = CacheSettings.isCacheEnabled();
            final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            boolean edited = false;
            // With a service, each item also gets its playing status; without one, only the file
            // checks in the second loop run.
            if (activity.audioService != null) {
                final boolean playlistIsPlaying =
                    activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                // When the service plays another playlist, currentItem is AudioItem.empty(), and
                // isCurrentItem is computed against it.
                final AudioItem currentItem =
                    playlistIsPlaying ?
                    activity.audioService.getCurrentItem() :
                    AudioItem.empty();
                final int size = activity.playlist.size();
                for (int i = 0;
                    i < size &&
                    !isCancelled();
                    i++) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String key = item.uri;
                    final boolean isCurrentItem = item.isSameTrack(currentItem);
                    final boolean inCache =
                            activity.audioCacheService.isDownloaded(key);
                    if (inCache) {
                        boolean fileExists;
                        final CacheItem cacheItem =
                                activity.audioCacheService.getItem(key);
                        // A pinned record whose file is missing, or whose cache is disabled, is
                        // unpinned. A DOWNLOADED record is pinned when its file exists and reset
                        // to NONE otherwise.
                        if (cacheItem.pinned) {
                            fileExists =
                                cacheEnabled &&
                                activity.audioCacheService != null &&
                                cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0 &&
                                (new File(
                                    activity.audioCacheService.getFilePath(
                                            cacheItem.fileName)))
                                    .exists();
                            if (!fileExists) {
                                activity.audioCacheService.setPinned(
                                        key,
                                        false);
                                edited = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            fileExists =
                                cacheEnabled &&
                                activity.audioCacheService != null &&
                                cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0 &&
                                (new File(
                                    activity.audioCacheService.getFilePath(
                                            cacheItem.fileName)))
                                    .exists();
                            if (fileExists) {
                                activity.audioCacheService.setPinned(
                                        key,
                                        true);
                            } else {
                                activity.audioCacheService.setStatus(
                                        key,
                                        CacheItem.CacheState.NONE);
                            }
                            edited = true;
                        }
                        final CacheItem.CacheState status =
                                cacheItem.state;
                        // Queued items are downloaded here when auto-download is on. PLAYING or
                        // STREAMING records of anything but the current item become STOPPED.
                        if (autoDownload &&
                            status == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING ||
                                   status == CacheItem.CacheState.STREAMING) {
                            if (!playlistIsPlaying || !isCurrentItem) {
                                activity.audioCacheService.setStatus(
                                        key,
                                        CacheItem.CacheState.STOPPED);
                                edited = true;
                            }
                        }
                    }
                    // The current item's record mirrors the service: STREAMING or PLAYING while
                    // playing, and PAUSED while paused.
                    if (playlistIsPlaying && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(
                                        key,
                                        CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(
                                        key,
                                        CacheItem.CacheState.PLAYING);
                            }
                            edited = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(
                                    key,
                                    CacheItem.CacheState.PAUSED);
                            edited = true;
                        }
                    }
                }
            } else {
                final int size = activity.playlist.size();
                for (int i = 0;
                    i < size &&
                    !isCancelled();
                    i++) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String key = item.uri;
                    if (!activity.audioCacheService.isDownloaded(
                            key)) {
                        continue;
                    }
                    boolean fileExists;
                    final CacheItem cacheItem =
                            activity.audioCacheService.getItem(key);
                    if (cacheItem.pinned) {
                        fileExists =
                            cacheEnabled &&
                            activity.audioCacheService != null &&
                            cacheItem.fileName != null &&
                            cacheItem.fileName.length() > 0 &&
                            (new File(
                                activity.audioCacheService.getFilePath(
                                        cacheItem.fileName)))
                                .exists();
                        if (!fileExists) {
                            activity.audioCacheService.setPinned(
                                    key,
                                    false);
                            edited = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        fileExists =
                            cacheEnabled &&
                            activity.audioCacheService != null &&
                            cacheItem.fileName != null &&
                            cacheItem.fileName.length() > 0 &&
                            (new File(
                                activity.audioCacheService.getFilePath(
                                        cacheItem.fileName)))
                                .exists();
                        if (fileExists) {
                            activity.audioCacheService.setPinned(
                                    key,
                                    true);
                        } else {
                            activity.audioCacheService.setStatus(
                                    key,
                                    CacheItem.CacheState.NONE);
                        }
                        edited = true;
                    }
                }
            }
            return edited;
        }
    }

    /**
     * Ignores every service broadcast unless the service holds this playlist, then updates the
     * controls for each action and redraws the list after state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra(
                        "com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra(
                        "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE",
                        0);
                // valueOf throws if the extra is missing or is not a PlaybackState name.
                final AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the position and buttons, and blanks the title unless it
                    // already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the pause button before any audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Paused shows the play button and starts the time blink.
                    case Paused: {
                        setPlayPauseVisibility(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    // Playing refreshes the controls, which also restarts progress polling.
                    case Playing: {
                        updateControls();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar reference is null.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A text arriving while the service is stopped
                // blanks the title, unless the title shows no_track.
                String title = intent.getStringExtra(
                        "com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a null message leaves the title as it is.
                final String message = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the current one,
     * takes the preference modes, is synced to the service and shown; a failed load starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (("com.dalvitix.dev27.yorubabibleaudio."
                +
                "Audio29221.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                // Computed before playlist is replaced, since afterwards the comparison would be
                // made against the new list; a service with no playlist counts as using it.
                boolean serviceUsesPlaylist = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceUsesPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist =
                    Audio29221_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the repeat and shuffle modes from prefs
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if (audioService != null &&
                            isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if (("com.dalvitix.dev27.yorubabibleaudio."
                       + "Audio29221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // A failed load falls back to expanding the resource tracks.
                expandPlaylist();
            } else if (("com.dalvitix.dev27.yorubabibleaudio."
                       +
                       "Audio29221.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean serviceUsesPlaylist = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceUsesPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // Same as the loaded case, but without saving here, since expandPlaylist asked the
                // manager to save after expanding; the spinner stops even when no playlist came
                // back.
                final Playlist expandedPlaylist = Audio29221_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Set the repeat and shuffle modes from prefs
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (("com.dalvitix.dev27.yorubabibleaudio."
                        + "Audio29221.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
                // Nothing to do.
            } else if (("com.dalvitix.dev27.yorubabibleaudio."
                       +
                       "Audio29221.PlaylistManager.broadcast.ERROR").equals(action)) {
                final String statusName =
                    intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect, which is stopping the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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
     * Registered in onStart for nine cache-service actions; onReceive takes no action for any of
     * them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

}

/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a second bound AudioCacheService for downloads and cached files. The playlist is either built at
 * once from four resource arrays or, when those arrays make it expandable, loaded or expanded by
 * the Audio29219_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop undoes all of it and saves the playlist, so the service fields are only meant to be used
 * between those two calls. Playback broadcasts from the service go to AudioServiceReceiver, which
 * updates the seek bar, time texts, play and pause buttons and the paused blink. Context menu
 * actions set ringtones after a two-step permission flow, share, download or delete cached audio,
 * and open a track-info dialog whose data survives recreation through the saved instance state.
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
 * Acts as the click listener for every transport and indicator button, and as both adapter
 * callbacks, because refreshPlaylistView hands this activity to PlaylistAdapter for both roles.
 */
public class Audio29219 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.TrackClickListener {

    private static boolean initialized = true;

    /**
     * Shared helper that shouldShowAds asks whether ads are enabled for this screen.
     */
    private static AndromoActivity.AdHelper optionChecker = new AndromoActivity.AdHelper();

    /**
     * Background of the music controls bar; applyToolbarColors sets it only when given a value
     * other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * Text last passed to setTrackTitle. It is saved as "StatusText", and it is compared against
     * the no_track string to decide whether the title may be replaced from the service.
     */
    private String statusText;

    /**
     * Service instance taken from the binder in onServiceConnected and cleared in onDestroy; it is
     * null before the first connection, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only while the cache service connection is up; onStop unbinds it only when this is set.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache states; onStop cancels it and drops the reference.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Content view of the track-info dialog, inflated when dialog 2 is created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, restored after the dialog is laid out and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Track-info fields shown by dialog 2. setTrackInfo or the tag listener fill them, and
     * onSaveInstanceState and onCreate carry them across recreation under matching "TrackInfo…"
     * keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running. It is saved as "GettingTrackInfo", and onCreate treats
     * its presence as a track-info restore, so the playlist load then uses a max age of 0.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info lookup; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask2 pendingTask;
    /**
     * URL of a stream whose info page was rejected. isNewInfoUrl compares against it so that URL
     * is not fetched again, and it is saved as "LastBad7Html".
     */
    volatile String lastInvalidInfoUrl;
    /**
     * True when the track arrays need the playlist manager to build the playlist; this enables
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started as soon as both a playlist and a connected service are
     * present, in onServiceConnected or refreshPlaylistView.
     */
    private boolean playPending;
    /**
     * Set when the framework asks for a retained instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose action view is expanded to show that an expand is running; null when the
     * menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu exists;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be shown. It is cleared by the dialog's OK button or
     * cancel, and it decides whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask metadataFetcher;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource key handed to TrackNames.getName for the share text used when no track description
     * is available.
     */
    int defaultShareTextId = -1;
    /**
     * Sound action waiting for permission: 1 ringtone, 2 notification, 3 alarm, taken from the
     * context menu group id; -1 means none.
     */
    private int pendingType = -1;
    /**
     * Playlist position for the waiting sound action; -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences at every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast so a new message replaces the text on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. applyControlColors replaces it with a theme color when the toolbar
     * theme resolves.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind already issued but not yet connected, so onStart does not bind again. onStop
     * unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * These four flags decide which entries onCreateTrackContextMenu adds and which ones
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused blink: the next blink tick shows the time when true and hides it when
     * false.
     */
    private boolean titleVisible = false;
    /**
     * Handler bound to the thread that builds the activity; showTrackInfo and the dialog code post
     * work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate when a default display is available.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1. Whichever of onServiceConnected and
     * refreshPlaylistView first sees both a playlist and a service uses it and resets it to -1, so
     * it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback connection. It adopts the service, redraws the controls and then reconciles the
     * activity's playlist with the one the service holds.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service; get() may return
            // null, so the later steps check audioService again.
            Audio29219.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio29219.this.serviceBound = true;
            Audio29219.this.refreshPlaybackUi();
            // A paused service playing this playlist starts the blink at once, because no Paused
            // broadcast may come while the activity was away.
            if (Audio29219.this.audioService != null && Audio29219.this.isPlayingThisPlaylist()
                    && Audio29219.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio29219.this.startTitleBlink();
            }
            // Reconciling needs both a playlist and a service; before the playlist arrives from
            // the manager, this whole step is skipped.
            if (Audio29219.this.playlist != null && Audio29219.this.audioService != null) {
                final Playlist servicePlaylist = Audio29219.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds this playlist, the activity takes the service's
                    // instance so both work on one object with one current index and state. The
                    // adapter is pointed at it too.
                    if (Audio29219.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio29219.this.playlist = servicePlaylist;
                        Audio29219.this.audioService.retryCount = 0;
                        Audio29219.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio29219.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, gets the activity's playlist,
                    // with retries reset and the service's auto-play turned off.
                    Audio29219.this.audioService.setPlaylist(Audio29219.this.playlist);
                    Audio29219.this.audioService.retryCount = 0;
                    Audio29219.this.audioService.setAutoPlay(false);
                }
                // An explicit auto-play track wins over playPending. Both are cleared so neither
                // fires again on a later reconnect.
                if (Audio29219.this.autoPlayTrack >= 0) {
                    Audio29219.this.playTrackAt(Audio29219.this.autoPlayTrack);
                    Audio29219.this.autoPlayTrack = -1;
                    Audio29219.this.playPending = false;
                } else if (Audio29219.this.playPending) {
                    Audio29219.this.playTrackAt(0);
                    Audio29219.this.playPending = false;
                }
            }
            // Indicators are redrawn after the connection because getShuffleMode and getRepeatMode
            // may fall back to the service's modes.
            Audio29219.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio29219.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio29219.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio29219.this.cacheServiceBound = true;
            // selectFile runs before loadAndMerge, with the shared "audio_cache.dat" name first
            // and this screen's own cache file second.
            Audio29219.this.audioCacheService.selectFile("audio_cache.dat");
            Audio29219.this.audioCacheService.loadAndMerge("Audio29219_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio29219.this.cacheServiceBound = false;
            // The fetcher reference is dropped with the cache service because it cannot outlive
            // the connection.
            Audio29219.this.metadataFetcher = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time between visible and invisible; stopTitleBlink
            // forces it back to visible.
            if (Audio29219.this.currentTimeView != null) {
                if (Audio29219.this.titleVisible) {
                    Audio29219.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio29219.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio29219.this.titleVisible = !Audio29219.this.titleVisible;
            }
        }
    });

    /**
     * Progress loop: each run shows the service position and, while the service is playing,
     * schedules itself again 1000 ms later on the seek bar, so the loop ends on its own after
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio29219.this.audioService != null) {
                if (Audio29219.this.seekBar != null) {
                    final int position = Audio29219.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none. A SeekBar clamps -1 to 0, and
                    // the time shows "0:00".
                    if (position != -1) {
                        Audio29219.this.seekBar.setProgress(position);
                        Audio29219.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio29219.this.seekBar.setProgress(position);
                        Audio29219.this.setCurrentTimeText("0:00");
                    }
                    if (Audio29219.this.audioService.isPlaying()) {
                        Audio29219.this.seekBar.postDelayed(Audio29219.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean shouldShowAds() {
        // The AdHelper is asked with the key "none".
        return optionChecker.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names that the base activity uses for this app's screen list, read from a string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio29219_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state, and then either builds the playlist at once or
     * asks the playlist manager for it. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio29219_activity_title);
        // The stub is replaced by the music controls layout. setInflatedId(-1) is View.NO_ID, so
        // the inflated root keeps the id from its own layout.
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not yet cached, and each one is optional: a missing view
        // simply gets no listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; unlike the buttons, it is used without a null
        // check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // restoringTrackInfo becomes true when the track-info dialog was showing or a track-info lookup was in
        // flight before recreation.
        boolean restoringTrackInfo;
        // Keys read here mirror those written in onSaveInstanceState; a string that was never
        // saved comes back null.
        if (null != icicle) {
            restoringTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastInvalidInfoUrl = icicle.getString("LastBad7Html");
            this.pendingAudioItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A lookup that was still running counts as a track-info restore even when the dialog
            // itself was not showing.
            if (this.pendingAudioItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = icicle.getString("TrackInfoTitle");
            this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            this.trackInfoArtist = icicle.getString("TrackInfoArtist");
            this.trackInfoYear = icicle.getString("TrackInfoYear");
            this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = icicle.getString("TrackInfoDescription");
            this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            this.statusText = icicle.getString("StatusText");
            // A restored status is shown at once, before the service connects and possibly
            // replaces it.
            if (null != this.statusText) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not auto-play
        // the same track again.
        if (intent != null && icicle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playPending = false;
        // When the manager is idle, this decides how to get the playlist. If it is loading or
        // expanding, the result comes later by broadcast.
        if (!Audio29219_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio29219_track_types, R.array.Audio29219_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // An expandable playlist is loaded from the saved file with a max age of
                // 86,400,000 ms (24 × 60 × 60 × 1000, i.e. 24 hours). While track info is showing
                // or being restored, 0 is passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built right here from the files, titles,
                // descriptions and types arrays, with the saved shuffle and repeat modes and the
                // class name as its id, and is shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio29219/playlist_270504_214224_29219";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio29219_track_files,
                        R.array.Audio29219_track_titles, R.array.Audio29219_track_descriptions,
                        R.array.Audio29219_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            if (null == icicle) {
                // On a fresh start with the manager busy, both flags get the same expandability
                // result, so the refresh item appears. After recreation, the saved values are
                // kept.
                this.playlistExpandable = (this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio29219_track_types, R.array.Audio29219_track_files));
            }
            if (Audio29219_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpin();
            }
        }
        // Hardware volume keys then change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyControlColors take the color from the toolbar theme.
        this.applyControlColors(-1);
    }

    /**
     * Chooses primary and secondary tints and applies them: main controls and time texts get the
     * primary color, while shuffle and repeat get the secondary color, which the indicator methods
     * use for the off state.
     */
    private void applyControlColors(final int color) {
        // With -1 and a toolbar theme id of 0, primaryColor keeps its previous value, and the
        // secondary color below also stays equal to it.
        if (color == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.primaryColor = color;
        }
        // The secondary color defaults to the primary one and is replaced only when a toolbar
        // theme exists, derived from that theme and the primary color.
        this.secondaryColor = this.primaryColor;
        final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (0 != toolbarThemeId) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.primaryColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * A background of -1 leaves the bar's background unchanged, but the control tint is always
     * reapplied, and controlColor -1 again means the theme color.
     */
    @Override
    protected final void applyToolbarColors(final int controlsBackgroundColor, final int controlColor) {
        if (-1 != controlsBackgroundColor) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyControlColors(controlColor);
    }

    /**
     * Builds the string "audio_event" from the lowercased word.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services once per start, registers each receiver only if it is not already
     * registered, and then draws the controls, which show the no-track state until the service
     * connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamingMode = PodcastPreferences.getPlayerType(this);
        // Skipped when a bind is connected or still pending, so a quick start–stop–start does not
        // stack binds.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START intent carries player type 0. BIND_AUTO_CREATE creates the service if it
            // is not running.
            final Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same block, so it is bound only together with a
            // new playback bind.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts come through LocalBroadcastManager, so only senders in this
            // process reach this receiver.
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Result actions of the playlist manager: loaded, not loaded, saved, expanded and
            // error.
            final IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            // Cache service actions are registered, but their receiver takes no action on them.
            final IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
            cacheFilter.addAction(AudioCacheService.BROADCAST_CANCELLED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADING);
            cacheFilter.addAction(AudioCacheService.BROADCAST_ERROR);
            cacheFilter.addAction(AudioCacheService.BROADCAST_LOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_SAVED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }
        this.refreshPlaybackUi();
    }

    /**
     * Only an expandable playlist is refreshed when coming back from stopped. Status EXPANDED
     * triggers another expand, SAVED reloads with the 24-hour max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio29219_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * Stores the list scroll position and the playlist state each time the screen leaves the
     * front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Mirrors onStart: it saves, cancels background work, unbinds and unregisters everything, and
     * drops cached views so the next refreshPlaybackUi finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is saving or expanding; the expand path saves on
        // its own through SAVE_AFTER_EXPANDING.
        if (this.playlistExpandable && !Audio29219_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // A pending bind is unbound too, because bindService already registered the connection
        // even though it never connected.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        // Each receiver field is set to null so onStart's null checks register a new instance next
        // time.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // Clearing the title view makes refreshPlaybackUi take the title from the service again on
        // the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopTitleBlink();
        this.stopRefreshSpin();
    }

    /**
     * Cancels a running info lookup before teardown so its listener does not show a dialog on a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is written only while the dialog
     * is showing and has a scroll view; otherwise onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingAudioItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        bundle.putString("LastBad7Html", this.lastInvalidInfoUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the playlist manager to build the playlist from the four track arrays. A builder with
     * only path, modes and id is installed as the manager's current playlist first, the result
     * arrives as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING makes the manager write the file
     * afterwards.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio29219_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio29219/playlist_270504_214224_29219";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio29219_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29219_track_files);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29219_track_titles);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29219_track_descriptions);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29219_track_types);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29219_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh progress starts now; the EXPANDED or ERROR_EXPANDING broadcast stops it.
        this.startRefreshSpin();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved position, and then uses up any pending
     * auto-play once a service is present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio29219));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" lives in this activity's own preferences file, written by
        // savePlaylistPosition, and defaults to the first row.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or when it is paused on a
                // different playlist. It never interrupts a track that is playing, or paused on
                // this playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(autoPlayTrack);
                }
                // The auto-play index is cleared even when nothing was started.
                autoPlayTrack = -1;
            } else {
                // Without a pending play request, the method returns here and playPending is left
                // as it is.
                if (!playPending) {
                    return;
                }
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
            }
            playPending = false;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored; RecyclerView reports -1 for a row that no longer has a
        // position.
        if (position < 0) return;
        playTrackAt(position);
        getEventPrefix();
        getString(R.string.Audio29219_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio29219");
    }

    /**
     * The playlist index is moved first, even if playback cannot start. Playback needs an adapter
     * item at index and a connected service.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            // The play action name comes from the service itself, and the intent carries the
            // chosen track index.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackUi take the title from
            // the service.
            this.trackTitleView = null;
            // Without a live connection, the same play intent is also used to bind, and the UI is
            // refreshed when onServiceConnected arrives.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Named preferences file holding the repeat and shuffle modes. It is separate from
     * getPreferences(0), which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", 0);
    }

    /**
     * Applies the repeat mode to the service, the playlist and the indicator, then stores it by
     * enum name with commit, which writes synchronously. The toast appears only for a non-empty
     * message.
     */
    private void updateRepeatAndSave(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the mode on the activity's playlist and shuffles it for SHUFFLE. The service's playlist
     * gets the same mode and is shuffled only when there is no activity playlist or the two are
     * not in the same order. The mode is then stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(final Playlist.PlaylistMode playlistMode, final String message) {
        if (this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(playlistMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf never returns null, so the
     * playlist, service and OFF fallbacks apply only when the preferences object is null; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.PlaylistMode playlistMode;
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            playlistMode = null;
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.playlistMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the scroll position, the playlist state name and its current index. When no row is
     * fully visible, for example with an empty list, -1 becomes 0.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is made an always-visible action with its icon when sharing is enabled,
     * otherwise removed. The refresh item is kept, and remembered for the spinner, only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spin requested before the menu existed is started now that the refresh item is
            // available.
            if (this.startProgressWhenReady) {
                this.startRefreshSpin();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entry that matches the stored mode each time the menu opens. For example,
     * ONE_TRACK checks repeat_mode_single, and any mode other than ONE_TRACK or ALL_TRACKS checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final boolean sequential = this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL;
                final MenuItem shuffleChoice = subMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem repeatChoice = repeatSubMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the list position first, then asks the manager for a new expand.
            case R.id.refresh: {
                this.savePlaylistPosition();
                this.expandPlaylist();
                getEventPrefix();
                this.getString(R.string.Audio29219_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio29219");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            // The repeat choices act only when a playlist exists; otherwise the item goes on to
            // the base class.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.updateRepeatAndSave(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.updateRepeatAndSave(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.updateRepeatAndSave(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text comes first from the service's now-playing text, ignored when empty or
            // equal to no_track, followed by the item URI for a remote track. Without a track in
            // the service, it comes from the playlist's current item. If it is still empty, the
            // default name is used.
            case R.id.share: {
                String value = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        value = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (value.length() > 0) {
                            value = value + " ";
                        }
                        value = value + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    value = this.describeTrack(this.playlist.getCurrentItem());
                }
                final String shareText = value.length() == 0
                        ? this.getString(R.string.listening_to, TrackNames.getName(this, this.defaultShareTextId))
                        : value;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop works only through a connected service, but the item is reported as handled
            // either way.
            case R.id.stop: {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and holds a playlist that isSamePlaylist accepts as
     * the activity's. Most playback updates and controls depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Menu entries carry the action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the playlist position in the item id, which onContextItemSelected decodes.
     * Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, as judged by hasTelephony.
            if (ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the playlist position; -1 means there is none, so the base class handles
        // it.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info stores the item and opens progress dialog 3; onPrepareDialog for that dialog
        // starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                final AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingAudioItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound actions first need the system write-settings permission. If it is missing, the
            // settings screen is opened first and onActivityResult continues with the storage
            // permission step.
            case 1: {
                if (ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureWritePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureWritePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureWritePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Shares a description of the chosen row, with toasts for a missing playlist or item
            // instead.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.describeTrack(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, TrackNames.getName(this, defaultShareTextId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download-then-play is offered only for downloadable, non-live items. The cache
            // service receives a PendingIntent that later sends PLAY to AudioService with the
            // index, playlist id, manager prefix, title and a nested PendingIntent that loads the
            // saved playlist file.
            case 11: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator. With the
                        // same code and an equal intent, the system would hand back an existing
                        // PendingIntent instead of a new one.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", Audio29219_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio29219_PlaylistManager.createLoadIntent(this, "Audio29219_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service queues the download directly. Otherwise the
                            // DOWNLOAD action is sent to the service with the URI, the autoplay
                            // flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getEventPrefix();
                            this.getString(R.string.Audio29219_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio29219");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download, with the same bound-or-intent fallback and autoplay false.
            case 12: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14: {
                this.playTrackAt(itemId);
                getEventPrefix();
                this.getString(R.string.Audio29219_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29219");
                break;
            }
            case 15: {
                this.playTrackAt(itemId);
                getEventPrefix();
                this.getString(R.string.Audio29219_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29219");
                break;
            }
            // Pause and stop go to the service only when the row is the current track of the
            // playlist the service is playing.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Rewind: for the current track of the playing playlist, it seeks to 0 and resets the
            // stored progress; for another track, only the stored progress is reset, and only with
            // a bound cache service. Rows are redrawn only if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // not bound.
            case 19: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Second permission step for setting a sound. It stores the pending action, asks for storage
     * access if needed using the pending type as request code, or else runs the action at once and
     * clears it.
     */
    private void ensureWritePermission(final int pendingType, final int pendingTrackIndex) {
        this.pendingType = pendingType;
        this.pendingTrackIndex = pendingTrackIndex;
        // Any value other than PackageManager.PERMISSION_GRANTED means the storage permission
        // still has to be asked for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any answer other than positive drops the pending action.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio29219.this.pendingType = -1;
                                Audio29219.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending type (1 to 3), which
                                // onRequestPermissionsResult maps back to a sound.
                                ActivityCompat.requestPermissions(Audio29219.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio29219.this.pendingType);
                                return;
                            }
                            default: {
                                Audio29219.this.pendingType = -1;
                                Audio29219.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio29219.this.pendingType = -1;
                        Audio29219.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
            return;
        }
        // Menu group 3 (alarm) becomes sound code 4, while 1 and 2 stay the same; soundTypeName
        // accepts only 1, 2 and 4.
        switch (pendingType) {
            case 1: {
                this.setSound(pendingTrackIndex, 1);
                break;
            }
            case 2: {
                this.setSound(pendingTrackIndex, 2);
                break;
            }
            case 3: {
                this.setSound(pendingTrackIndex, 4);
                break;
            }
            default:
                break;
        }
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; the back
     * key goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Runs the sound action once storage access is granted. An empty result array, which the
     * platform sends when the request is interrupted, counts as denied. The pending action is
     * cleared on every path, including unrelated request codes.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * First permission step: it asks the user to allow system-settings changes and opens this
     * app's write-settings screen with request code 50, keeping the pending action until
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(final int pendingType, final int pendingTrackIndex) {
        this.pendingType = pendingType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio29219.this.pendingType = -1;
                        Audio29219.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
                        Audio29219.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio29219.this.pendingType = -1;
                        Audio29219.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio29219.this.pendingType = -1;
                Audio29219.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23, write-settings access is granted at install time, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows stream info. The actual dialog work is posted to the handler so it runs on the thread
     * that built the activity, even if the caller is a task callback.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata shoutcastMetadata) {
        this.pendingTask = null;
        this.pendingAudioItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates a new one.
                    Audio29219.this.removeDialog(3);
                    Audio29219.this.setTrackInfo(audioItem, shoutcastMetadata);
                    Audio29219.this.trackInfoScrollY = 0;
                    Audio29219.this.showingTrackInfo = true;
                    Audio29219.this.showDialog(2);
                    // The analytics label depends only on whether this URL differs from the last
                    // rejected one.
                    if (Audio29219.this.isNewInfoUrl(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A null URL never counts as new.
     */
    private boolean isNewInfoUrl(final String url) {
        return url != null && !url.equals(this.lastInvalidInfoUrl);
    }

    /**
     * Managed dialogs: 2 is track info and 3 is the indeterminate progress dialog shown during
     * lookup. Each is created once and reused until removeDialog, and onPrepareDialog runs before
     * each show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The OK button and cancel both clear showingTrackInfo, so the dialog is not saved
                // or restored as open after that.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio29219.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio29219.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling progress also cancels the running lookup and forgets its
                        // item; without a running task, nothing is cleared.
                        if (Audio29219.this.pendingTask != null) {
                            Audio29219.this.pendingTask.cancel(true);
                            Audio29219.this.pendingTask = null;
                            Audio29219.this.pendingAudioItem = null;
                            Audio29219.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2, it fills the info view from the trackInfo fields. For dialog 3, it starts the
     * lookup matching the pending item's type.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section (artist, album, year, stream stats, description) shows its
            // heading, divider and text only when the value is non-empty, and hides all three with
            // GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its text;
                            // scrolling earlier would hit a view with no height yet. It is
                            // restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio29219.this.trackInfoScrollY);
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
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingAudioItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream with a new URL gets its info page fetched. A URL that was
                    // rejected before skips the fetch and shows the dialog at once with empty
                    // metadata.
                    if (this.isNewInfoUrl(item.uri)) {
                        this.pendingAudioItem = item;
                        final MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(final ShoutcastMetadata metadata) {
                                Audio29219.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(final String url, final int status) {
                                // ERROR_NO_PAGE and ERROR_NOT_SHOUTCAST: the server has no usable 7.html, so it is not asked again.
                                if (status == MetadataFetchTask.ERROR_NO_PAGE || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
                                    Audio29219.this.lastInvalidInfoUrl = url;
                                }
                            }
                        };
                        // The task is kept in pendingTask so cancelling the dialog or destroying
                        // the activity can stop it.
                        final MetadataFetchTask loader = new MetadataFetchTask(listener);
                        this.pendingTask = loader;
                        loader.execute(item.uri);
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingAudioItem = item;
                final MetadataListener listener = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(final TrackMetadata metadata) {
                        // Tags that cannot be read still show the dialog, with artist, album and
                        // year left empty.
                        Audio29219.this.removeDialog(3);
                        Audio29219.this.pendingTask = null;
                        Audio29219.this.trackInfoTitle = item.title;
                        Audio29219.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                        Audio29219.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                        Audio29219.this.trackInfoYear = metadata != null ? metadata.year : "";
                        Audio29219.this.trackInfoShoutcast = "";
                        Audio29219.this.trackInfoDescription = item.description;
                        Audio29219.this.trackInfoScrollY = 0;
                        Audio29219.this.showingTrackInfo = true;
                        Audio29219.this.pendingAudioItem = null;
                        Audio29219.this.showDialog(2);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                    }
                };
                // Asset items are read through an AssetFileDescriptor. Other local or remote items
                // go through RemoteTrackInfoTask.
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty playlist folder is put in front of the asset name, e.g.
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for an asset it cannot open as a descriptor,
                        // such as a compressed one.
                        assetTask.execute(this.getAssets().openFd(assetPath));
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingAudioItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // The fallback shows the dialog with title and description
                                    // only, since setTrackInfo treats null metadata like empty
                                    // metadata.
                                    Audio29219.this.showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(listener);
                this.pendingTask = streamTask;
                streamTask.execute(item.uri);
                return;
            }
            // With no pending item, there is nothing to look up, so the progress dialog is removed
            // in a posted step rather than during its own preparation.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio29219.this.removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code of the write-settings screen. If access is now allowed and an
        // action is pending, the storage permission step follows; otherwise the pending action is
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
                    this.ensureWritePermission(this.pendingType, this.pendingTrackIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Phone type 0 is
     * TelephonyManager.PHONE_TYPE_NONE, the only value treated as no telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager || telephonyManager.getPhoneType() != 0;
    }

    /**
     * soundType is 1, 2 or 4. The checks run in order: external storage mounted, a playlist, a
     * valid index, not a live stream, and telephony for a ringtone. Only after all of them pass is
     * SetRingtoneService started with the item, its folder and the type.
     */
    private void setSound(final int trackIndex, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps sound codes 1, 2 and 4 to their names; any other value throws IllegalArgumentException.
     */
    private String soundTypeName(final int soundType) {
        String name;
        switch (soundType) {
            case 1: {
                name = this.getString(R.string.ringtone);
                return name;
            }
            case 2: {
                name = this.getString(R.string.notification_sound);
                return name;
            }
            case 4: {
                name = this.getString(R.string.alarm_sound);
                return name;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, appends the URI for a remote
     * item, and falls back to the bare URI when there is no title. For example, title "Song",
     * artist "A", year "1999" with no album gives "Song (A, 1999)". The result is always wrapped
     * in listening_to, even when the text is empty.
     */
    private String describeTrack(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        final String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Transport and indicator buttons; each service action needs a connected service and is
     * otherwise ignored.
     */
    @Override
    public void onClick(final View view) {
        if (null == view) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play hands the activity's playlist to the service and starts its current index,
                // or 0 when there is no playlist.
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventPrefix();
                this.getString(R.string.Audio29219_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29219");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist. Otherwise
            // just the playlist's current index moves, and the list is redrawn to show the new
            // selection.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the
            // new mode.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.updateRepeatAndSave(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.updateRepeatAndSave(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.updateRepeatAndSave(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * If the refresh item does not exist yet, the request is stored and onCreateOptionsMenu starts
     * the spin later.
     */
    private void startRefreshSpin() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpin() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. Everything is live only while the service plays this
     * playlist; otherwise the seek bar is disabled and the times, title, buttons and blink are
     * reset. The seek bar is looked up again on each call because onStop clears it.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when the title view was cleared, no
                    // status exists, or the status is no_track, so other status text already shown
                    // is left in place.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress loop while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags act. They seek the service only while it plays this
                        // playlist, but the time text follows the drag in every case.
                        if (fromUser && Audio29219.this.audioService != null) {
                            if (Audio29219.this.isPlayingThisPlaylist()) {
                                Audio29219.this.audioService.seekTo(progress);
                            }
                            Audio29219.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file; maxAgeMillis is passed on unchanged. The
     * result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager.action.LOAD", null, this, Audio29219_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29219_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager.action.SAVE", null, this, Audio29219_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29219_playlist.json");
        // The intent carries only the file name, so the playlist is handed to the manager as its
        // current playlist before the service starts.
        Audio29219_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (null == this.playButton) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on is tinted with the primary color, and off uses the shuffle icon with the
     * secondary color.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistMode playlistMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending with
     * the primary tint; OFF and other values use the plain icon with the secondary tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * This setter and the two below look up their view once and cache it; when the view is
     * missing, nothing is shown.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The status is recorded even when there is no title view, so onSaveInstanceState still saves
     * it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(this.statusText);
        }
    }

    /**
     * Forcing the time visible keeps the text from staying hidden if the blink stopped on its
     * invisible phase.
     */
    private void stopTitleBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A cache file counts as existing only with a bound cache service and a non-empty name, using
     * the path the service builds for that name.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * For stream metadata, the song title is added below the item title after a blank line; e.g.
     * "Radio" and "Song X" give "Radio", an empty line, then "Song X". Artist, album and year are
     * cleared; only the description comes from the item.
     */
    private void setTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Null and the shared empty instance are treated alike: title only, no stream stats.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // A status of 0 is shown as offline. Any other value is shown as online.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Unlike refreshPlaybackUi, it looks up the seek bar only when it is not already cached.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void startTitleBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    // Keeps the current track position when the service already plays an equivalent playlist.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // The service is always given newPlaylist with retries reset, unless it holds a playlist
        // that neither matches the activity's nor is the same as the new one; in that case it
        // returns early and the service keeps its own.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while its item is still the service's
                    // current item. Otherwise the current item is searched in the new playlist, by
                    // item first and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Redraws both indicators from the stored modes, with the same fallbacks as the getters.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded playlists replace the activity's
     * playlist; a failed load turns into an expand; and an expand error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist only
                // when it exists and either holds no playlist or holds the same playlist as the
                // old one.
                boolean syncService = true;
                if (Audio29219.this.audioService == null
                        || Audio29219.this.audioService.getPlaylist() != null && !Audio29219.this.audioService.getPlaylist().isSamePlaylist(Audio29219.this.playlist)) {
                    syncService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio29219.this.getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = Audio29219.this.getShuffleMode();
                final Playlist currentPlaylist = Audio29219_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio29219.this.playlist = currentPlaylist;
                    // The manager's copy gets the stored repeat and shuffle modes, so the user's
                    // choice wins over whatever the file held.
                    Audio29219.this.playlist.repeatMode = repeatMode;
                    Audio29219.this.playlist.playlistMode = shuffleMode;
                    Audio29219.this.syncServicePlaylist(Audio29219.this.playlist);
                    Audio29219.this.refreshPlaylistView();
                    Audio29219.this.updateModeIndicators();
                    // A loaded playlist is saved again right away; the expanded branch skips this
                    // because the expand request already asked the manager to save.
                    Audio29219.this.savePlaylist();
                    if (syncService) {
                        Audio29219.this.audioService.setPlaylist(Audio29219.this.playlist);
                        Audio29219.this.audioService.retryCount = 0;
                    }
                    Audio29219.this.refreshPlaybackUi();
                    if (Audio29219.this.audioService != null && Audio29219.this.isPlayingThisPlaylist()
                            && Audio29219.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio29219.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio29219.this.expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = true;
                if (Audio29219.this.audioService == null
                        || Audio29219.this.audioService.getPlaylist() != null && !Audio29219.this.audioService.getPlaylist().isSamePlaylist(Audio29219.this.playlist)) {
                    syncService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio29219.this.getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = Audio29219.this.getShuffleMode();
                final Playlist currentPlaylist = Audio29219_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio29219.this.playlist = currentPlaylist;
                    Audio29219.this.playlist.repeatMode = repeatMode;
                    Audio29219.this.playlist.playlistMode = shuffleMode;
                    Audio29219.this.syncServicePlaylist(Audio29219.this.playlist);
                    Audio29219.this.refreshPlaylistView();
                    Audio29219.this.updateModeIndicators();
                    if (syncService) {
                        Audio29219.this.audioService.setPlaylist(Audio29219.this.playlist);
                        Audio29219.this.audioService.retryCount = 0;
                    }
                }
                // Refresh progress stops after an expand even when the manager had no playlist to
                // give.
                Audio29219.this.stopRefreshSpin();
                return;
            }
            if (!"com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name; Enum.valueOf throws for an
                // unknown name. Only ERROR_EXPANDING affects the screen.
                final String statusName = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio29219.this.stopRefreshSpin();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts onto the controls. Every broadcast is ignored unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio29219.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold a PlaybackState name; Enum.valueOf throws for null or
                // unknown text.
                final String state = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // zeroes progress before any position arrives.
                    case Preparing: {
                        if (Audio29219.this.audioService != null) {
                            Audio29219.this.setTrackTitle(Audio29219.this.audioService.getNowPlayingText());
                        }
                        Audio29219.this.updatePlayPauseButtons(true);
                        Audio29219.this.stopTitleBlink();
                        if (Audio29219.this.seekBar != null) {
                            Audio29219.this.seekBar.setProgress(0);
                        }
                        Audio29219.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio29219.this.resetProgress();
                        Audio29219.this.updatePlayPauseButtons(false);
                        Audio29219.this.stopTitleBlink();
                        // On stop, the title is cleared unless it already reads no_track.
                        if (Audio29219.this.statusText != null && !Audio29219.this.statusText.equals(Audio29219.this.getString(R.string.no_track))) {
                            Audio29219.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing runs a full refresh, which also restarts the one-second progress
                        // loop.
                        Audio29219.this.refreshPlaybackUi();
                        Audio29219.this.updatePlayPauseButtons(true);
                        Audio29219.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio29219.this.updatePlayPauseButtons(false);
                        Audio29219.this.startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row shows the current track's
                // state.
                final RecyclerView.Adapter adapter = Audio29219.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio29219.this.seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    final int position = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                    Audio29219.this.seekBar.setProgress(position);
                    Audio29219.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows no_track. While the service is stopped and a real
                // title is shown, new text blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio29219.this.getString(R.string.no_track);
                } else if (Audio29219.this.audioService != null && Audio29219.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio29219.this.statusText != null && !Audio29219.this.statusText.equals(Audio29219.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio29219.this.setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR reaches this block; its message, when present, replaces the title.
            if (!"com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio29219.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read. It must be assigned before execute,
         * because doInBackground uses it directly.
         */
        Audio29219 activity;

        /**
         * Runs after the background pass and redraws the rows only when it reported a change and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs off the main thread. Without the playback service, it only fixes pin state of
         * downloaded items. With it, it also starts queued downloads, marks stale playing rows as
         * stopped and sets the current row's state. Cancellation is checked before each item.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current one for the comparisons below.
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned item loses its pin when caching is disabled or its file
                                // is gone. An unpinned DOWNLOADED item is pinned if its file
                                // exists, and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a queued item is downloaded if it is
                                // downloadable and not live. A row still marked PLAYING or
                                // STREAMING that is not the current track becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the playing playlist becomes STREAMING or
                            // PLAYING, depending on the service, or PAUSED when paused. In any
                            // other state it is skipped.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Same pin rules as above; items with an intact pin, or in a state
                                // other than DOWNLOADED, are skipped without counting as a change.
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}

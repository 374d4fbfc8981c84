/*
 * Runs a screen that lists audio tracks and drives playback through a bound AudioService, with a
 * second binding to AudioCacheService for downloads and cached files. The playlist is either built
 * directly from resource arrays or, when those arrays mark it expandable, loaded or expanded by
 * Audio29215_PlaylistManager, which returns its result through a static current-playlist slot
 * followed by a local broadcast. onStart binds both services and registers the local receivers,
 * and onStop saves, unbinds and unregisters, so the playlist and audioService fields are the state
 * that connection callbacks, receivers and click handlers all share. Shuffle and repeat choices
 * persist in shared preferences and are copied onto both the local and the service playlist.
 * Context-menu actions cover track info dialogs, ringtone-style assignments behind a
 * settings-then-storage permission chain, sharing, and cache download, play, pause and delete
 * requests.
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

public class Audio29215 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.TrackClickListener
{
    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one helper; here it is only consulted by
     * shouldShowAds with the key "none".
     */
    private static AndromoActivity.AdHelper permissionHelper = new AndromoActivity.AdHelper();
    /**
     * Set by applyToolbarColors only when it receives a real colour (not -1), then painted onto
     * the inflated music controls bar.
     */
    private int backgroundColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * a new now-playing text may replace it.
     */
    private String statusText;
    /**
     * Filled from the binder in playerConnection and cleared in onDestroy; until the service
     * connects it is null, so every player call below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and disconnecting; cacheService itself is what the
     * context-menu actions test.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog for the info dialog; onSaveInstanceState reads the scroll
     * offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved across recreation and re-applied by a posted scroll
     * in onPrepareDialog; showTrackInfo resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts are filled by fillTrackInfo and read by onPrepareDialog; a null or empty
     * value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved as the "GettingTrackInfo" parcelable so a fetch
     * interrupted by recreation counts as a showing dialog in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask2 infoTask;
    /**
     * Volatile so a value written on one thread is seen by isNewTrackInfo on another; it is saved
     * and restored under "LastBad7Html".
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays require the playlist manager; it selects the loading path in
     * onCreate and makes onStop save and onRestart reload.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter or playerConnection plays track 0 once both a playlist and a
     * service exist, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the platform retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the menu has no refresh item or has not been created yet; startRefreshing then
     * records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred spinner request: onCreateOptionsMenu starts the spinner when this is true, and it
     * is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; set whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; both dialog buttons and cancel clear it, and onCreate
     * uses it to pass a zero max age when loading.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; it may be replaced by the service's instance on connect or by the
     * manager's result, so other code must reread the field instead of caching it.
     */
    private Playlist playlist;
    private TrackInfoTask pendingConnection;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int currentTrackIndex = -1;
    /**
     * pendingPermissionType and pendingItemId carry a ringtone request across the confirm dialog,
     * the system settings screen and the runtime permission result; -1 in either means no request
     * is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;
    /**
     * Read from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so rapid shuffle or repeat toggles replace the shown text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * accentColor tints the playback controls, time and title texts and the active shuffle or
     * repeat icon; inactiveColor tints those mode icons when off. Both are replaced in
     * applyThemeColors.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the player connection; bindRequested records that bindService was
     * already called, so onStart never binds twice before the connection arrives and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries; with the values given here, only the share entry
     * is added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * State the next blink step applies to the elapsed-time view; it flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that built this screen; used to
     * move dialog work out of fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when this instance was created; stays -1 if no display is
     * returned.
     */
    private int initialRotation = -1;
    /**
     * Track requested by the launching intent's "AutoPlayTrack" extra; whichever of
     * playerConnection or refreshAdapter first has both a playlist and a service plays it and
     * resets this to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Player connection: stores the service, refreshes the player bar, reconciles the two
     * playlists and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through its reference; the checks that follow all
            // tolerate a null result.
            Audio29215.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio29215.this.serviceBound = true;
            // The bar is rebuilt first so the blink below acts on a view that already shows the
            // right time.
            Audio29215.this.updatePlayerUi();
            // A service paused on this screen's playlist is shown by blinking the elapsed time.
            if (Audio29215.this.audioService != null && Audio29215.this.isPlayingCurrentPlaylist()
                    && Audio29215.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio29215.this.blinkCurrentTime();
            }

            if (Audio29215.this.playlist != null && Audio29215.this.audioService != null) {
                Playlist servicePlaylist = Audio29215.this.audioService.getPlaylist();
                // A missing or empty service playlist means nothing is loaded there, so this
                // screen's playlist is handed over with its retry count reset and no auto-play.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both describe the same playlist the service's instance is adopted, so
                    // index and state changes made by the service show directly in the list; a
                    // different, non-empty service playlist is left alone and this screen keeps
                    // its own.
                    if (Audio29215.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio29215.this.playlist = servicePlaylist;
                        // A retry count of 0 and auto-play off are set on every hand-over here and
                        // in playTrack, so an earlier failure or auto-play setting does not carry
                        // into this playlist.
                        Audio29215.this.audioService.retryCount = 0;
                        Audio29215.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio29215.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio29215.this.audioService.setPlaylist(Audio29215.this.playlist);
                    Audio29215.this.audioService.retryCount = 0;
                    Audio29215.this.audioService.setAutoPlay(false);
                }

                // An explicit index wins over the general autoPlayPending request, and both are
                // cleared so auto-play happens only once per launch.
                if (Audio29215.this.autoPlayTrackIndex >= 0) {
                    Audio29215.this.playTrack(Audio29215.this.autoPlayTrackIndex);
                    Audio29215.this.autoPlayTrackIndex = -1;
                    Audio29215.this.autoPlayPending = false;
                } else if (Audio29215.this.autoPlayPending) {
                    Audio29215.this.playTrack(0);
                    Audio29215.this.autoPlayPending = false;
                }
            }

            // Runs even without a playlist so the icons reflect the stored preferences.
            Audio29215.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio29215.this.serviceBound = false;
        }
    };
    /**
     * Cache connection: stores the cache service and prepares its data files each time it
     * connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio29215.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio29215.this.cacheServiceBound = true;
            // Both calls repeat on every reconnection; the shared file is selected before this
            // screen's own file is loaded and merged.
            Audio29215.this.cacheService.selectFile("audio_cache.dat");
            Audio29215.this.cacheService.loadAndMerge("Audio29215_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio29215.this.cacheServiceBound = false;
            // Cleared together with the bound flag so no stale task reference survives a lost
            // connection.
            Audio29215.this.pendingConnection = null;
        }
    };
    /**
     * Each run flips the elapsed-time view between visible and hidden; blinkVisible holds the
     * state the next run applies. blinkCurrentTime starts the Blinker and stopTimeBlink stops
     * it.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The elapsed-time view is looked up lazily by setCurrentTime, so it can still be null
            // when the blink first runs.
            if (Audio29215.this.currentTimeView != null) {
                if (Audio29215.this.blinkVisible) {
                    Audio29215.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio29215.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio29215.this.blinkVisible = !Audio29215.this.blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling refresher: each run moves the seek bar and time label to the service
     * position and posts itself again 1000 ms later only while the service is playing, so it stops
     * by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio29215.this.audioService != null) {
                // onStop sets progressBar to null, which ends the chain at the next run.
                if (Audio29215.this.progressBar == null) {
                    return;
                }

                int position = Audio29215.this.audioService.getCurrentPosition();
                // -1 means the service has no position; the label then shows "0:00" and the bar
                // receives -1, which ProgressBar clamps to its minimum.
                if (position != -1) {
                    Audio29215.this.progressBar.setProgress(position);
                    Audio29215.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio29215.this.progressBar.setProgress(position);
                    Audio29215.this.setCurrentTime("0:00");
                }

                if (Audio29215.this.audioService.isPlaying()) {
                    Audio29215.this.progressBar.postDelayed(Audio29215.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Ad display depends on the shared helper's setting for the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return permissionHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio29215_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, then obtains the playlist either from
     * resources, through the manager's load, or by waiting for a running manager job; services are
     * not bound here but in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio29215_activity_title);
        // The control bar is inflated from a stub; an inflated id of -1 (View.NO_ID) lets the
        // inflated root keep the id from its own layout, and the stub is hidden if nothing
        // inflates.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayButtons toggles them
        // often; the other buttons are only wired for clicks.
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

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes never change its own dimensions,
        // avoiding a relayout of the parent.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showingDialog;
        // showingDialog is true when the info dialog was open or an info fetch was pending at save
        // time; it only affects the max age passed when loading.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingDialog;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted, which counts as a showing dialog
            // even if showingTrackInfo was false.
            if (this.pendingItem != null) {
                showingDialog = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back immediately, before the service connects and sends its
            // own text.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }

        Intent intent = this.getIntent();
        // The auto-play extra is only honoured on first creation; after recreation the saved state
        // exists and the same intent would otherwise start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the manager is not already loading or expanding, this screen starts the work itself;
        // otherwise the result arrives later through PlaylistManagerReceiver.
        if (!Audio29215_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio29215_track_types,
                    R.array.Audio29215_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A one-day max age (86400000 ms) is normally passed to the manager's load; when
                // an info dialog was open or being fetched, 0 is passed instead.
                this.loadPlaylistFile(!this.showingTrackInfo && !showingDialog ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The path and the id (this class name) match those used in expandPlaylist, so
                // both ways of building produce the same playlist identity.
                builder.path = "Audio29215/playlist_270504_214224_29215";
                builder = builder.fromResources(this, R.array.Audio29215_track_files,
                        R.array.Audio29215_track_titles,
                        R.array.Audio29215_track_descriptions,
                        R.array.Audio29215_track_types);
                // Shuffle and repeat come from preferences so a rebuilt playlist keeps the user's
                // last choice.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                // Creates or updates the adapter and, if the service is already known, runs the
                // auto-play checks.
                this.refreshAdapter();
            }
        } else {
            // The expandable flag is recomputed only on first creation; after recreation it and
            // needRefreshAction were restored from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio29215_track_types,
                        R.array.Audio29215_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // A running expansion shows the refresh spinner, or records the request until the menu
            // exists.
            if (Audio29215_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing plays.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Picks the accent colour (theme primary for -1, otherwise the given value) and derives the
     * inactive colour from the theme's secondary colour, then tints each control; views that are
     * missing from the layout are skipped.
     */
    private void applyThemeColors(int customAccentColor) {
        if (customAccentColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.accentColor = customAccentColor;
        }

        // Inactive starts equal to the accent, so without a resolvable toolbar theme the mode
        // icons look the same on and off.
        this.inactiveColor = this.accentColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int newBackgroundColor, int newAccentColor) {
        if (newBackgroundColor != -1) {
            this.backgroundColor = newBackgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.backgroundColor);
            }
        }

        this.applyThemeColors(newAccentColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services once per start, registers the four local receivers, and
     * redraws the player bar; everything set up here is torn down in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind when onStart runs again before the connection
        // callback has fired.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this,
                    AudioService.class);
            // The start action and a player type of 0 travel with the bind intent, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop unregisters and nulls
        // it, so one start/stop pair registers exactly one instance of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29215.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29215.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29215.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // The cache receiver listens for the service's own action constants, built into one filter
        // in a loop.
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                    AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
                    AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
                    AudioCacheService.BROADCAST_STATUS_CHANGE})
                filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        // The service may not be connected yet, in which case this shows the idle bar;
        // onServiceConnected redraws it once the service arrives.
        this.updatePlayerUi();
    }

    /**
     * For expandable playlists returning to the screen re-runs the last manager step: an expanded
     * status expands again, a saved status reloads with a one-day max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio29215_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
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
     * Stores the first fully visible row and the current track so refreshAdapter can scroll back
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * background sync, unbinds both services and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio29215_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // bindRequested alone is enough, because bindService was already called even if the
        // connection has not arrived; both services are unbound together since they were bound
        // together.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Nulling the seek bar stops progressUpdater at its next run, and a null title view lets
        // updatePlayerUi write the service's text again after the next start.
        this.trackTitleView = null;
        this.progressBar = null;
        this.stopTimeBlink();
        this.stopRefreshing();
    }

    /**
     * Cancels any info fetch so its callback no longer reaches this instance, and drops the
     * service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is only written while the dialog is shown; otherwise the key is absent
        // and onCreate reads its default of 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a manager expansion: stores a bare playlist carrying the shared path, id and modes in
     * the manager's static slot, sends the resource-array ids and file name with a
     * save-after-expanding flag, and turns on the refresh spinner until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29215.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio29215_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio29215/playlist_270504_214224_29215";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        // The playlist goes into the manager's static slot before the intent is sent; the receiver
        // later reads the expanded result from that same slot.
        Audio29215_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio29215_track_files);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio29215_track_titles);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio29215_track_descriptions);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio29215_track_types);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                "Audio29215_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshing();
    }

    /**
     * Attaches a new adapter on first use or hands the current playlist to the existing one,
     * scrolls to the saved row, and then runs auto-play if a service is known.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio29215));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences(0) is this activity's private file, written by saveListPosition; with no
        // saved value the list scrolls to row 0.
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // Auto-play only starts when the service is stopped, or paused on a different
            // playlist; a playing service, or one paused on this playlist, is left alone. For
            // example index 3 with a stopped service plays track 3, and the index is cleared
            // either way.
            if (this.autoPlayTrackIndex >= 0) {
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else {
                // Without a pending request the method returns here, leaving autoPlayPending
                // untouched.
                if (!this.autoPlayPending) {
                    return;
                }

                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Negative positions from the adapter are ignored; any other tap plays that track and logs a
     * play event.
     */
    @Override
    public final void onTrackClick(int selectedIndex) {
        if (selectedIndex < 0) {
            return;
        }

        this.playTrack(selectedIndex);
        getAnalyticsEventName();
        this.getString(R.string.Audio29215_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio29215");
    }

    /**
     * Moves the local playlist to index even when no service is there. The service is told to play
     * only when the adapter has an item at index and a service reference exists; it gets this
     * playlist with its retry count reset and no auto-play, then a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlayerUi write the service's now-playing
            // text instead of keeping the old title.
            this.trackTitleView = null;
            // When not yet bound, the play intent is also used to bind; updatePlayerUi then runs
            // from onServiceConnected rather than here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updatePlayerUi();
        }
    }

    /**
     * Named preference file for REPEAT_MODE and PLAYLIST_MODE, separate from the activity-private
     * file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", 0);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon, stores the
     * mode's name with a synchronous commit, and toasts only for a non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and reshuffles it when shuffling; the service's
     * playlist gets the mode too but is shuffled only when there is no local playlist or
     * hasSameOrder reports a different order. The mode is then drawn and stored.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastText) {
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
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(playlistMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The stored name is parsed with valueOf, which throws IllegalArgumentException for a name
     * that is not a RepeatMode constant; the fallback to the playlist, the service and then OFF
     * applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored name that
     * is not a PlaylistMode constant makes valueOf throw.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.PlaylistMode playlistMode;
        if (preferences != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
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
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example in
     * an empty list, and that is stored as 0; the player state and current track are added only
     * when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Pins the share item as an action with its icon when sharing is on, and keeps the refresh
     * item only when needRefreshAction is set, starting any spinner requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the radio entries that match the stored modes each time the menu opens: SEQUENTIAL
     * checks shuffle off and any other mode checks shuffle on; ONE_TRACK checks single, ALL_TRACKS
     * checks all, and anything else checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled to false also reach the base class; this includes both shuffle items,
     * which first apply their mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always shows the no-current-track message, whatever the player state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshAdapter can return to it
                // when the new playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getString(R.string.Audio29215_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio29215");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they fall through to the base class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            // Share text comes from the service when it has a track: the listening_to text around
            // the now-playing text unless that is empty or the no_track text, then the URI for a
            // remote item after a space. Without a track the local current item is formatted by
            // buildShareText.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                }

                // An empty result falls back to the listening_to text around the name TrackNames
                // returns for currentTrackIndex.
                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, TrackNames.getName(this, this.currentTrackIndex))
                        : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as an intent to the service's own stop action and ignored when no
            // service is known.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is known and holds the same playlist as this screen; most receivers
     * and controls use it to tell this screen's playback from another screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a valid position: group 6 is track info, 1 to 3 are ringtone,
     * notification and alarm, 4 is share. The position is used as the item id so
     * onContextItemSelected knows which track was pressed.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is only offered when the item exists; a missing item gets the
                // generic menu title instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry also requires telephony, as judged by isPhone.
            if (this.ringtoneEnabled && this.isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes a context action by group, with the item id holding the playlist position; ids of -1
     * and unknown groups go to the base class, and every other group reports the action as
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // With write-settings already granted the request goes straight to the
                            // storage permission step; otherwise the settings screen is offered
                            // first, and onActivityResult resumes with the stored type and
                            // position.
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(1, itemId);
                                break;
                            }

                            this.requestWriteSettings(1, itemId);
                        }
                        break;
                    case 2:
                        if (this.notificationSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(2, itemId);
                                break;
                            }

                            this.requestWriteSettings(2, itemId);
                        }
                        break;
                    case 3:
                        if (this.alarmSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(3, itemId);
                                break;
                            }

                            this.requestWriteSettings(3, itemId);
                        }
                        break;
                    // Share builds the text for the pressed track, not the current one, and
                    // reports a missing playlist or item with a toast.
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String shareText = this.buildShareText(audioItem);
                                    String text = shareText.length() == 0
                                            ? this.getString(R.string.listening_to,
                                            TrackNames.getName(this, this.currentTrackIndex)) : shareText;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download-then-play: a PLAY PendingIntent carrying the index, player
                            // type, playlist id, manager prefix, title and a nested PendingIntent
                            // that reloads the playlist file is handed to the cache service, or
                            // sent in a DOWNLOAD intent when that service is not bound. Live
                            // streams and items that are not downloadable get nothing.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Each PendingIntent takes a fresh request code from
                                        // IdGenerator.next(), so intents with the same action and
                                        // component are not merged into one earlier PendingIntent.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }

                                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio29215_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio29215_PlaylistManager.createLoadIntent(this, "Audio29215_playlist.json");
                                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            if (this.cacheService != null) {
                                                this.cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
                                                        null, this.getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                                        audioItem.uri);
                                                downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT",
                                                        playPendingIntent);
                                                this.startService(downloadIntent);
                                            }

                                            getAnalyticsEventName();
                                            this.getString(R.string.Audio29215_activity_title);
                                            Analytics.trackEvent("Audio", "Play", "Audio29215");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // Download only: the bound cache service is called directly, otherwise
                            // a DOWNLOAD intent with AUTOPLAY false is sent.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(audioItem.uri);
                                        } else {
                                            Intent downloadIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
                                            this.startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Cancelling needs the bound cache service; without it the action
                                // does nothing.
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            case 14:
                                this.playTrack(itemId);
                                getAnalyticsEventName();
                                this.getString(R.string.Audio29215_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio29215");
                                break;
                            case 15:
                                this.playTrack(itemId);
                                getAnalyticsEventName();
                                this.getString(R.string.Audio29215_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio29215");
                                break;
                            // Pause and stop act only when the pressed track is the service's
                            // current track on this same playlist; for any other track nothing is
                            // sent.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                                            this.audioService.getClass()));
                                }
                                break;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                                            this.audioService.getClass()));
                                }
                                break;
                            // Restart: for the playing track the service seeks to 0 and the stored
                            // progress is reset; for other tracks only the stored progress is
                            // reset, which needs the cache service. The list is redrawn only when
                            // something changed.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.retryCount = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        }

                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }

                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            // Deletes the cached file through the bound service, or by a DELETE
                            // intent when the cache service is not bound.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCache(audioItem.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                                    audioItem.uri);
                                            this.startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Second step of the ringtone chain: the type (1 ringtone, 2 notification, 3 alarm) doubles as
     * the permission request code, and once storage access is granted setTrackAs receives 1, 2 or
     * 4, so an alarm request of type 3 becomes ringtone type 4.
     */
    private void requestRingtonePermission(int type, int itemId) {
        this.pendingPermissionType = type;
        this.pendingItemId = itemId;
        // Without storage access either a rationale dialog or the system request is shown, and the
        // pending fields stay set so onRequestPermissionsResult knows which track to use.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer other than the positive button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio29215.this.pendingPermissionType = -1;
                                Audio29215.this.pendingItemId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio29215.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio29215.this.pendingPermissionType);
                                return;
                            default:
                                Audio29215.this.pendingPermissionType = -1;
                                Audio29215.this.pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio29215.this.pendingPermissionType = -1;
                        Audio29215.this.pendingItemId = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Storage access is already granted, so the track is set at once and the pending request
        // cleared.
        switch (type) {
            case 1:
                this.setTrackAs(itemId, 1);
                break;
            case 2:
                this.setTrackAs(itemId, 2);
                break;
            case 3:
                this.setTrackAs(itemId, 4);
                break;
            default:
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingItemId = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The request code equals the pending type, so 1, 2 and 3 map to ringtone types 1, 2 and 4
     * using pendingItemId; an empty result array (an interrupted request) sets nothing, and the
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingItemId = -1;
    }

    /**
     * First step of the ringtone chain when system settings may not be written: the positive
     * button opens the platform's write-settings screen for this package with request code 50,
     * keeping the pending request for onActivityResult; any other answer drops it.
     */
    private void requestWriteSettings(int type, int itemId) {
        this.pendingPermissionType = type;
        this.pendingItemId = itemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio29215.this.pendingPermissionType = -1;
                        Audio29215.this.pendingItemId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
                        Audio29215.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio29215.this.pendingPermissionType = -1;
                        Audio29215.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio29215.this.pendingPermissionType = -1;
                Audio29215.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Completes an info fetch: the task fields are cleared at once, and the dialog work is posted
     * to the handler so it runs on the activity's thread, where the progress dialog is removed,
     * the texts filled and the info dialog shown from the top.
     */
    void showTrackInfo(final AudioItem currentItem, final ShoutcastMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio29215.this.removeDialog(3);
                    Audio29215.this.fillTrackInfo(currentItem, metadata);
                    Audio29215.this.trackInfoScrollY = 0;
                    Audio29215.this.showingTrackInfo = true;
                    Audio29215.this.showDialog(2);
                    // The analytics label records whether the URI differs from lastBad7Html.
                    if (Audio29215.this.isNewTrackInfo(currentItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBad7Html, true otherwise.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    /**
     * Creates the managed dialogs: 2 is the info dialog built around trackInfoView, 3 the
     * indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio29215.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio29215.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog builds a fresh one; with no task running,
                        // cancelling only closes it.
                        if (Audio29215.this.infoTask != null) {
                            Audio29215.this.infoTask.cancel(true);
                            Audio29215.this.infoTask = null;
                            Audio29215.this.pendingItem = null;
                            Audio29215.this.removeDialog(3);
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
     * Runs on every show of a managed dialog, including the re-show after recreation: for the info
     * dialog it fills each section from the saved fields, and for the progress dialog it starts
     * the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text together when its
                // value is non-empty, and hides all three otherwise.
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the new description is laid out; a
                        // scroll made earlier is clamped by the ScrollView to its still-empty
                        // content.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio29215.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Chooses the fetch by item kind: live streams fetch stream metadata unless the URI
            // equals lastBad7Html, in which case info is shown at once without metadata; assets
            // read their file descriptor; all other items use the remote task.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        Audio29215_TrackInfoDownloadListener callback = new Audio29215_TrackInfoDownloadListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        this.infoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                this.pendingItem = item;
                Audio29215_TrackMetadataListener callback = new Audio29215_TrackMetadataListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and the item URI, so folder
                        // "audio" and URI "a.mp3" give "audio/a.mp3", while a null or empty folder
                        // uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio29215_TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }

                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, for example after it was cleared, an error runnable is posted
            // and the failure logged.
            if (this.handler != null) {
                this.handler.post(new Audio29215_TrackInfoErrorRunnable(this));
            }

            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Return from the write-settings screen: if the grant is now present the stored request
     * continues with the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingItemId != -1) {
                    this.requestRingtonePermission(this.pendingPermissionType, this.pendingItemId);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, so only a device reporting no telephony counts as not a
     * phone; a missing TelephonyManager counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Checks that external storage is mounted, that a playlist and a valid item exist, that the
     * item is not a live stream, and that a ringtone target has telephony, then starts
     * SetRingtoneService with the item, its folder and the type; each failed check shows its own
     * toast.
     */
    private void setTrackAs(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getTypeLabel(ringtoneType)), 1).show();
                        return;
                    }

                    if (!this.isPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                this.getTypeLabel(ringtoneType)), 1).show();
    }

    /**
     * Maps ringtone type 1 to the ringtone label, 2 to notification sound and 4 to alarm sound;
     * any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    return this.getString(R.string.ringtone);
                case 2:
                    return this.getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return this.getString(R.string.alarm_sound);
    }

    /**
     * Formats an item for sharing: the title followed by any of artist, album and year in
     * parentheses, separated by commas, then a space and the URI for remote items; without a title
     * the URI alone is used. For example title "T", artist "A", year "Y" and no album give "T (A,
     * Y)". The result is always wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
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

                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Handles the player bar: play hands this playlist to the service and plays its current index;
     * prev and next go through the service only when it plays this playlist and otherwise just
     * move the local index; shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The playlist is handed over first so the index in the intent refers to this
                    // screen's list; without a playlist the index is 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getString(R.string.Audio29215_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio29215");
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
                                this.audioService.getClass()));
                        return;
                    }

                    // Without the service on this playlist only the local selection moves, and the
                    // list is redrawn to show it.
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                if (id == R.id.next) {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this,
                                this.audioService.getClass()));
                        return;
                    }

                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }

                    this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }

                if (id == R.id.indicator_repeat) {
                    switch (this.getRepeatMode()) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner; before the menu exists the request is
     * remembered and honoured in onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }

        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the spinner if the menu exists and always clears the deferred request.
     */
    private void stopRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the player bar from the service: when it plays this playlist the bar is enabled,
     * scaled to the track duration, filled with position, times and title, and wired for seeking;
     * otherwise everything is reset to idle and the list redrawn. The seek bar is looked up again
     * on each call because onStop clears it.
     */
    private void updatePlayerUi() {
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.progressBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.progressBar.setMax(this.audioService.getDuration());
                    // The title is only replaced when no title view is cached, no text is stored,
                    // or the stored text is no_track, so a title set by a receiver is kept.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position yet, shown as 0 and "0:00"; the total
                    // time is handled the same way.
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.progressBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // The periodic updater is started only while playing; it stops itself when
                    // playback ends.
                    if (this.audioService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }

                // The listener is set again on each redraw; user drags seek only when the service
                // plays this playlist, but the time label follows the thumb in either case.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio29215.this.audioService != null) {
                            if (Audio29215.this.isPlayingCurrentPlaylist()) {
                                Audio29215.this.audioService.seekTo(progress);
                            }

                            Audio29215.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                this.updatePlayButtons(this.audioService.isPlaying());
                return;
            }

            this.progressBar.setEnabled(false);
            this.progressBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29215.PlaylistManager.action.LOAD",
                null, this, Audio29215_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29215_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Puts this playlist into the manager's static slot before the SAVE intent so the manager
     * saves the current list under the shared file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29215.PlaylistManager.action.SAVE",
                null, this, Audio29215_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29215_playlist.json");
        Audio29215_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this playlist.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shuffle on keeps the current drawable and only switches to the accent tint; off and any
     * other mode restore the plain icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Only ONE_TRACK swaps in the single-repeat drawable; ALL_TRACKS shows the normal repeat
     * drawable tinted with the accent, and OFF uses the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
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
     * The time views are found on first use and cached; a layout without them makes these setters
     * do nothing.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is stored even when the title view is missing, so the text survives recreation
     * and later comparisons see it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Stops the elapsed-time blink and leaves the time visible.
     */
    private void stopTimeBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a bound cache service or for a null or empty name; otherwise checks that the
     * path returned by the cache service exists on disk.
     */
    private boolean isCachedFileExisting(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the info fields: with real metadata (anything other than the shared empty instance,
     * compared by reference) the song title follows the item title after two line separators, so
     * "Radio" and "Song" give "Radio", a blank line, "Song", and a status block lists listeners
     * and bitrate. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // A status of 0 reads as offline and any other value as online.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(this.getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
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
     * Finds the seek bar if needed, zeroes it and shows "0:00".
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private void blinkCurrentTime() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    // Hands the given playlist to the service, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The index is recovered when the service's own index is -1 or points to a different item
        // than it is playing: its current item is looked up in the new playlist first as an item
        // and then by URI. For example a service playing URI u, which sits at 5 in the new list,
        // gives the new list index 5.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // A service playlist that neither matches this screen's list nor is the same
                // playlist as the new one is left in place and the method returns without handing
                // anything over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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

                // The new playlist takes the service's playback state so the list shows the same
                // play or pause marker.
                newPlaylist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Draws both mode icons from the stored preferences rather than from any playlist.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to manager results: LOADED and EXPANDED replace this screen's playlist with the
     * manager's and push it to the service, NOT_LOADED starts an expansion, ERROR may stop the
     * spinner, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before this.playlist is replaced, so the service is
                // only updated when it has no playlist or holds this screen's previous one.
                if (Audio29215.this.audioService == null
                        || Audio29215.this.audioService.getPlaylist() != null
                        && !Audio29215.this.audioService.getPlaylist().isSamePlaylist(Audio29215.this.playlist)) {
                    updateService = false;
                }

                // The stored modes are read before the swap and applied to the loaded list, since
                // a loaded file may carry other modes.
                Playlist.RepeatMode repeatMode = Audio29215.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio29215.this.getShuffleMode();
                Playlist loadedPlaylist = Audio29215_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio29215.this.playlist = loadedPlaylist;
                    Audio29215.this.playlist.repeatMode = repeatMode;
                    Audio29215.this.playlist.playlistMode = playlistMode;
                    Audio29215.this.syncServicePlaylist(Audio29215.this.playlist);
                    Audio29215.this.refreshAdapter();
                    Audio29215.this.updateModeIcons();
                    // A loaded playlist is saved straight back; the expanded branch skips this
                    // because expandPlaylist asked the manager to save after expanding.
                    Audio29215.this.savePlaylist();
                    // updateService can only be true when audioService was non-null at the check
                    // above.
                    if (updateService) {
                        Audio29215.this.audioService.setPlaylist(Audio29215.this.playlist);
                        Audio29215.this.audioService.retryCount = 0;
                    }

                    Audio29215.this.updatePlayerUi();
                    if (Audio29215.this.audioService != null && Audio29215.this.isPlayingCurrentPlaylist()
                            && Audio29215.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio29215.this.blinkCurrentTime();
                    }
                }
                return;
            }

            // No usable saved file, so the list is rebuilt by expanding the resource arrays.
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio29215.this.expandPlaylist();
                return;
            }

            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio29215.this.audioService == null
                        || Audio29215.this.audioService.getPlaylist() != null
                        && !Audio29215.this.audioService.getPlaylist().isSamePlaylist(Audio29215.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio29215.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio29215.this.getShuffleMode();
                Playlist expandedPlaylist = Audio29215_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio29215.this.playlist = expandedPlaylist;
                    Audio29215.this.playlist.repeatMode = repeatMode;
                    Audio29215.this.playlist.playlistMode = playlistMode;
                    Audio29215.this.syncServicePlaylist(Audio29215.this.playlist);
                    Audio29215.this.refreshAdapter();
                    Audio29215.this.updateModeIcons();
                    if (updateService) {
                        Audio29215.this.audioService.setPlaylist(Audio29215.this.playlist);
                        Audio29215.this.audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Audio29215.this.stopRefreshing();
                return;
            }

            // Errors carry a STATUS name parsed with valueOf, which throws for an unknown name;
            // only ERROR_EXPANDING needs action, stopping the spinner.
            if (!"com.dalvitix.dev27.yorubabibleaudio.Audio29215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev27.yorubabibleaudio.Audio29215.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio29215.this.stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service in the player bar, but only for broadcasts while the service plays this
     * screen's playlist; broadcasts about another screen's playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio29215.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track title, the pause button and a zeroed position
                    // before any progress arrives.
                    case Preparing:
                        if (Audio29215.this.audioService != null) {
                            Audio29215.this.setTrackTitle(Audio29215.this.audioService.getNowPlayingText());
                        }

                        Audio29215.this.updatePlayButtons(true);
                        Audio29215.this.stopTimeBlink();
                        if (Audio29215.this.progressBar != null) {
                            Audio29215.this.progressBar.setProgress(0);
                        }

                        Audio29215.this.setCurrentTime("0:00");
                        break;
                    // Stopping clears a real title to blank but keeps the no_track text as it is.
                    case Stopped:
                        Audio29215.this.resetProgress();
                        Audio29215.this.updatePlayButtons(false);
                        Audio29215.this.stopTimeBlink();
                        if (Audio29215.this.statusText != null
                                && !Audio29215.this.statusText.equals(Audio29215.this.getString(R.string.no_track))) {
                            Audio29215.this.setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole bar, which also restarts the periodic updater.
                    case Playing:
                        Audio29215.this.updatePlayerUi();
                        Audio29215.this.updatePlayButtons(true);
                        Audio29215.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audio29215.this.updatePlayButtons(false);
                        Audio29215.this.blinkCurrentTime();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row markers follow the player.
                RecyclerView.Adapter adapter = Audio29215.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position comes in the SEEK_POSITION extra, defaulting to 0 when absent.
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio29215.this.progressBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                    Audio29215.this.progressBar.setProgress(position);
                    Audio29215.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            // An empty or missing text shows no_track; a non-empty text is blanked when the
            // service is stopped and a real title is showing, so a stopped player shows an empty
            // title.
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio29215.this.audioService != null
                            && Audio29215.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio29215.this.statusText != null
                            && !Audio29215.this.statusText.equals(Audio29215.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio29215.this.getString(R.string.no_track);
                }

                Audio29215.this.setTrackTitle(nowPlaying);
                return;
            }

            // Only the ERROR action sets the title, and only when it carries a message.
            if (!"com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio29215.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Redraws the list on the main thread only when the pass was not cancelled and something
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Audio29215.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Audio29215.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reconciles each item's cache record: pinned items whose file is gone, or with caching
         * off, are unpinned; unpinned DOWNLOADED items are pinned if the file exists or reset to
         * NONE; with auto-download QUEUED items start downloading; stale PLAYING or STREAMING
         * marks become STOPPED; and the current item takes the service's state. Without a player
         * service only the pin and downloaded checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = Audio29215.this.playlist;
            boolean changed = false;
            if (currentPlaylist != null && Audio29215.this.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioCacheService cache = Audio29215.this.cacheService;
                if (Audio29215.this.audioService != null) {
                    boolean isCurrentPlaylist = Audio29215.this.playlist.isSamePlaylist(Audio29215.this.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ? Audio29215.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Audio29215.this.playlist.size();
                    changed = false;
                    // The loop also checks isCancelled so onStop's cancel ends a long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = Audio29215.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (cache.isDownloaded(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && Audio29215.this.isCachedFileExisting(cacheItem.fileName))) {
                                        cache.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && Audio29215.this.isCachedFileExisting(cacheItem.fileName)) {
                                        cache.setPinned(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Starting a queued download does not set changed, so the list is
                                // not redrawn for it.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayingItem)) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing item becomes STREAMING or PLAYING while the service
                            // plays and PAUSED when paused; in any other state it is skipped and
                            // changed stays as it was.
                            if (isCurrentPlaylist && isPlayingItem) {
                                if (Audio29215.this.audioService.isPlaying()) {
                                    if (Audio29215.this.audioService.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!Audio29215.this.audioService.isPaused()) {
                                        continue;
                                    }

                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = Audio29215.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = Audio29215.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.isDownloaded(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && Audio29215.this.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }

                                    cache.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && Audio29215.this.isCachedFileExisting(cacheItem.fileName)) {
                                        cache.setPinned(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed as a Boolean for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}
    }
}

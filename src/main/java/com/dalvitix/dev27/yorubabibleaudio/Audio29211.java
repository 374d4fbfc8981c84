/*
 * Drives an audio playlist screen: it shows a Playlist in a RecyclerView through PlaylistAdapter
 * and sends play, pause, stop, next and previous requests to a bound AudioService by starting it
 * with action intents. onStart binds the playback and cache services and registers four local
 * broadcast receivers, and onStop undoes all of it, so service fields are only live between those
 * calls. Playback state, position and titles come back through AudioServiceReceiver.
 * Audio29211_PlaylistManager loads, expands and saves the list off screen and reports through
 * PlaylistManagerReceiver. Shuffle and repeat modes persist in shared preferences and are pushed
 * to both the local and the service playlist.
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
 * The activity passes itself three times to PlaylistAdapter, so one object handles row taps, row
 * context menus and the control-bar buttons. Context menu rows carry the action in the group id
 * and the track position in the item id; onCreateTrackContextMenu writes them and
 * onContextItemSelected reads them back.
 */
public class Audio29211 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener {
    
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; shouldShowAds asks it with the key "none" to decide whether this
     * screen shows ads.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
    /**
     * Starts at -1 and is only handed to TrackNames.getName to build share text when no other
     * track description is available.
     */
    int currentTrackIndex;
    private int controlsColor;
    /**
     * Holds the last text given to setTrackTitle, even when the title view is not found. It is
     * saved across recreation, and updatePlayback and the stop handling compare it with
     * R.string.no_track to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Each use first checks
     * it for null, because broadcasts, clicks and menu choices can arrive before the connection
     * completes.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled with interruption in onStop and then dropped, so its doInBackground loop, which
     * checks isCancelled, ends early and onPostExecute makes no change.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated for dialog 2 and kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read the scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info scroll view, restored with a posted scrollTo when dialog 2
     * is prepared again after recreation.
     */
    int trackInfoScrollY;
    /**
     * These strings are exactly what dialog 2 renders. They are written by showTrackInfo or the
     * metadata listener, saved in onSaveInstanceState and read back in onCreate, so a recreated
     * dialog shows the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up. It is saved as
     * "GettingTrackInfo", and a non-null value after restore makes onCreate ask the playlist
     * manager for a fresh load.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * URI of a stream whose metadata page was reported missing or not Shoutcast. isNewHtml returns
     * false for it, so that stream is not fetched again. It is volatile because the fetch task's
     * error callback writes it and the UI path reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by Audio29211_PlaylistManager. It decides
     * whether onCreate loads through the manager, whether onRestart reloads, and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are present. updateAdapter and
     * onServiceConnected consume it and reset it to false.
     */
    private boolean autoPlayFirst;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action whose action view is expanded as a progress indicator while the manager
     * expands the list. It stays null until the menu is built or when refresh is removed from the
     * menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a startRefreshing call made before the menu existed; onCreateOptionsMenu replays
     * it once the refresh item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set only for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask metadataTask;
    /**
     * Views are looked up lazily and cached. onStop and playTrack null titleView, and onStop nulls
     * seekBar, so the next updatePlayback or setTrackTitle finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A sound assignment waiting for permission: kind 1 is ringtone, 2 notification, 3 alarm (the
     * context menu group ids), and the track is a playlist index. Both are -1 when nothing is
     * pending, and the kind doubles as the storage permission request code.
     */
    private int pendingKind;
    private int pendingTrack;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Full and dimmed tint colours for the control bar. Active shuffle or repeat uses themeColor;
     * inactive modes use themeColorDim. Both are replaced from the toolbar theme in applyColors.
     */
    private int themeColor;
    private int themeColorDim;
    /**
     * bindRequested turns true as soon as bindService is called, and serviceBound only when the
     * connection arrives. onStop unbinds when either is true, so a bind still in flight is
     * released too.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These three start false, so the ringtone, notification and alarm context items are never
     * added and their handlers do nothing. Share starts true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Phase flag for the blinker: each tick shows or hides the current-time text and then flips
     * it.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity, the main
     * thread; dialogs and toasts from fetch callbacks are posted through it.
     */
    private final Handler handler;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start. It
     * is played once both playlist and service are ready, then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Blinker blinker;
    private Runnable progressUpdater;

    /**
     * Sets the -1 sentinels and builds the two service connections, the blinker callback and the
     * progress updater before any lifecycle method runs, so onStart can bind immediately.
     */
    public Audio29211() {
        super();
        this.currentTrackIndex = -1;
        this.pendingKind = -1;
        this.pendingTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = 0xDFFFFFFF;
        this.themeColorDim = 0xDFFFFFFF;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is a ServiceBinder whose serviceRef yields the service object; the
                // following steps check the result for null before using it.
                Audio29211.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio29211.this.serviceBound = true;
                // Refreshes the seek bar, times, title and play/pause buttons as soon as the
                // service is reachable.
                Audio29211.this.updatePlayback();
                // A service already paused on this screen's playlist restarts the blinking time
                // display, matching what the Paused broadcast does.
                if (Audio29211.this.audioService != null && Audio29211.this.isPlaylistActive() && Audio29211.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio29211.this.blinker != null) {
                    Audio29211.this.blinker.start();
                }
                // Reconciles the two playlists: a non-empty service list that isSamePlaylist with
                // ours replaces the local object, so index and state come from the service. An
                // empty or missing service list receives ours. A different non-empty list is left
                // alone, and this screen's controls stay inactive.
                if (Audio29211.this.playlist != null && Audio29211.this.audioService != null) {
                    final Playlist servicePlaylist = Audio29211.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio29211.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio29211.this.playlist = servicePlaylist;
                            Audio29211.this.audioService.retryCount = 0;
                            Audio29211.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio29211.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio29211.this.audioService.setPlaylist(Audio29211.this.playlist);
                        Audio29211.this.audioService.retryCount = 0;
                        Audio29211.this.audioService.setAutoPlay(false);
                    }
                    // A specific auto-play track wins over autoPlayFirst. Both are cleared after
                    // use, so a later reconnection does not restart playback.
                    if (Audio29211.this.autoPlayTrack >= 0) {
                        Audio29211.this.playTrack(Audio29211.this.autoPlayTrack);
                        Audio29211.this.autoPlayTrack = -1;
                        Audio29211.this.autoPlayFirst = false;
                    }
                    else if (Audio29211.this.autoPlayFirst) {
                        Audio29211.this.playTrack(0);
                        Audio29211.this.autoPlayFirst = false;
                    }
                }
                // Mode buttons are redrawn from the stored preferences, not from the service, so
                // the saved choice is what shows.
                Audio29211.this.updateShuffleButton(Audio29211.this.getPlaylistMode());
                Audio29211.this.updateRepeatButton(Audio29211.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio29211.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The cache service comes through the same ServiceBinder shape as the player.
                Audio29211.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio29211.this.cacheBound = true;
                // "audio_cache.dat" is selected before "Audio29211_cache.dat" is passed to
                // loadAndMerge; the two calls run in this order each time the connection arrives.
                Audio29211.this.cacheService.selectFile("audio_cache.dat");
                Audio29211.this.cacheService.loadAndMerge("Audio29211_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio29211.this.cacheBound = false;
                Audio29211.this.metadataTask = null;
            }
        };
        // Each tick alternates the current-time text. With blinkOn false the text is hidden and
        // blinkOn becomes true; on the next tick it is shown and blinkOn becomes false.
        // stopBlinking leaves the text visible whatever the phase.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio29211.this.currentTimeView != null) {
                    if (Audio29211.this.blinkOn) {
                        Audio29211.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio29211.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio29211.this.blinkOn = !Audio29211.this.blinkOn;
                }
            }
        });
        // Polls the service once a second while it plays. It reposts itself through
        // seekBar.postDelayed only when isPlaying is true, so pausing or stopping ends the loop.
        // An unknown position (-1) shows "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio29211.this.audioService != null) {
                    if (Audio29211.this.seekBar != null) {
                        final int position = Audio29211.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio29211.this.seekBar.setProgress(position);
                            Audio29211.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Audio29211.this.seekBar.setProgress(position);
                            Audio29211.this.setCurrentTime("0:00");
                        }
                        if (Audio29211.this.audioService.isPlaying()) {
                            Audio29211.this.seekBar.postDelayed(Audio29211.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    @Override
    protected final boolean shouldShowAds() {
        return Audio29211.adHelper.isEnabled(this, "none");
    }
    
    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio29211_activity_title);
    }
    
    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio29211_activity_title);
        // The control bar lives in a ViewStub. setInflatedId(-1) passes View.NO_ID, so the
        // inflated layout keeps its own ids. A null inflate result hides the stub.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        // Local copies of the restored dialog flags, used below to choose the maximum age passed
        // to loadPlaylist.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Every key read here must match the one written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (this.trackInfoItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects and
            // updatePlayback runs.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The extra is honoured only on a fresh start; after rotation savedInstanceState is
            // non-null and autoPlayTrack stays -1, so recreation does not restart a track.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // If the manager is neither loading nor expanding, this screen decides how to get a
        // playlist. Otherwise it waits for the manager's broadcast and only shows the spinner when
        // an expansion is running.
        if (!Audio29211_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio29211_track_types, R.array.Audio29211_track_files);
            // Expandable lists go through the manager with a 86,400,000 ms (24 hour) age limit, or
            // 0 when a track info dialog is being restored; the result arrives as PLAYLIST_LOADED
            // or PLAYLIST_NOT_LOADED.
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A track info dialog being restored forces a fresh load
                this.loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // AUTOMATIC load mode, the stored shuffle and repeat modes, and this class's name
                // as the id.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio29211/playlist_270504_214224_29211";
                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio29211_track_files, R.array.Audio29211_track_titles, R.array.Audio29211_track_descriptions, R.array.Audio29211_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.playlistMode = this.getPlaylistMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.updateAdapter();
            }
        }
        else {
            // A fresh start recomputes the expandable flags even while the manager is busy; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio29211_track_types, R.array.Audio29211_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio29211_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColors to take the colour from the toolbar theme.
        this.applyColors(-1);
    }
    
    /**
     * color -1 means read the primary colour from the toolbar theme; any other value is used as
     * given, so opaque white (0xFFFFFFFF, which equals -1) cannot be passed explicitly. The dim
     * colour defaults to themeColor and is replaced by the theme's secondary colour when a toolbar
     * theme exists. Transport buttons, title and times get themeColor; shuffle and repeat get the
     * dim colour.
     */
    private void applyColors(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.themeColor = color;
        }
        this.themeColorDim = this.themeColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.themeColorDim = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.themeColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.themeColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.themeColorDim, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.themeColorDim, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.themeColor);
        }
    }
    
    @Override
    protected final void applyToolbarColors(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            this.controlsColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsColor);
            }
        }
        this.applyColors(textColor);
    }
    
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The PLAYER_TYPE extra travels in the bind intent; bindService delivers it to the
            // service's onBind, not onStartCommand.
            final Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound together with the player and unbound together with it in
            // onStop.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // All filters go through LocalBroadcastManager, so only broadcasts sent inside this
            // app process reach these receivers.
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        if (this.cacheReceiver == null) {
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
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        // The service may not be connected yet, in which case this shows the no-track state until
        // onServiceConnected calls updatePlayback again.
        this.updatePlayback();
    }
    
    @Override
    protected void onRestart() {
        // Only expandable lists react: a manager status of EXPANDED starts a new expansion, and
        // SAVED reloads the saved file if it is under 24 hours old.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio29211_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
    
    @Override
    protected void onPause() {
        // The first fully visible row and the current track are stored so updateAdapter can scroll
        // back to them later.
        super.onPause();
        this.saveListPosition();
        this.retained = false;
    }
    
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onStop() {
        // Expandable lists are saved unless the manager is already saving or expanding. Services
        // are unbound and all four receivers unregistered, and the cached title and seek bar views
        // are dropped so the next start looks them up again.
        super.onStop();
        if (this.playlistExpandable && !Audio29211_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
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
        this.titleView = null;
        this.seekBar = null;
        // Blinking and the refresh spinner are stopped so neither keeps running while the screen
        // is hidden.
        this.stopBlinking();
        this.stopRefreshing();
    }
    
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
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
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    private void expandPlaylist() {
        // The manager gets a fresh playlist with the same path, id and modes through the static
        // setCurrentPlaylist, set before the service is started. The intent carries the resource
        // ids of the four track arrays, the JSON file name and SAVE_AFTER_EXPANDING, and the
        // spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        final Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio29211_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio29211/playlist_270504_214224_29211";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio29211_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29211_track_files);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29211_track_titles);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29211_track_descriptions);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29211_track_types);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29211_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshing();
    }
    
    private void updateAdapter() {
        // Creates the adapter on first use or swaps the playlist into the existing one, then
        // scrolls to the saved "listIndex" (0 if none). Pending auto-play runs only when the
        // service is stopped, or paused on a different playlist. Example: autoPlayTrack 3 with the
        // service paused on this same playlist plays nothing, yet autoPlayTrack is reset to -1.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio29211));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is this activity's private preference file, the same one
        // saveListPosition writes.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without both playlist and service the auto-play requests stay pending, so
        // onServiceConnected can carry them out later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayFirst) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }
    
    @Override
    public final void onTrackClick(final int position) {
        // Negative positions, such as -1 from a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventKey();
        this.getString(R.string.Audio29211_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio29211");
    }
    
    private void playTrack(final int currentTrack) {
        // The local current index changes first, so the row highlight moves even if the service is
        // not connected. The item is looked up through the adapter; with no item or no service
        // nothing more happens.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentTrack);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem audioItem = (playlistAdapter != null) ? ((AudioItem)playlistAdapter.getItem(currentTrack)) : null;
        if (audioItem != null && this.audioService != null) {
            // The service receives the whole playlist, a reset retry count and auto-play off
            // before the play intent carries the index to start.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", currentTrack);
            this.startService(intent);
            // Clearing titleView makes the next updatePlayback overwrite the title with the
            // service's now-playing text.
            this.titleView = null;
            // If the connection has dropped while audioService is still held, the same play intent
            // is used to bind again; otherwise the controls refresh at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlayback();
            }
        }
    }
    
    private SharedPreferences getAppPreferences() {
        // A fixed, private shared-preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate
        // from the per-activity file that stores list position.
        return this.getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", 0);
    }
    
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // The mode is applied to the service, the local list, the button and the stored
        // preference; commit writes synchronously so getRepeatMode right after sees the new value.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatButton(repeatMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    private void setPlaylistMode(final Playlist.PlaylistMode playlistMode, final String message) {
        // Shuffle reorders the local list at once. The service's list is shuffled as well when no
        // local list exists or when hasSameOrder reports its order differs from the local one.
        if (this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE && ((this.playlist != null) ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleButton(playlistMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf either returns a constant or throws for an unknown stored name, so the fallbacks
        // below are reached only when appPreferences is null: the local list, then the service,
        // then OFF.
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (appPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    private Playlist.PlaylistMode getPlaylistMode() {
        // Same lookup as getRepeatMode with SEQUENTIAL as both the stored default and the final
        // fallback.
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.PlaylistMode playlistMode = null;
        if (appPreferences != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.playlistMode;
            }
            else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaylistMode();
            }
            else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }
    
    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
        // example with an empty list; that is stored as 0. The playlist state name and current
        // index are stored alongside when a playlist exists.
        if (this.layoutManager != null) {
            int firstVisibleItemPosition;
            if ((firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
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
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshing();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleModeItem = subMenu.findItem((this.getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatModeId = 0;
                switch (this.getRepeatMode()) {
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text, unless it is the no-track
                // string, plus the item's URI for remote items. Next comes the local current item
                // through describeTrack, and last the name from TrackNames.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, TrackNames.getName(this, this.currentTrackIndex));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item shows the no-current-track message every time it is chosen.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the manager rebuilds the list, so
                // updateAdapter can scroll back to it afterwards.
                this.saveListPosition();
                this.expandPlaylist();
                getEventKey();
                this.getString(R.string.Audio29211_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio29211");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    
    private boolean isPlaylistActive() {
        // True only when the service holds a playlist that isSamePlaylist with this screen's.
        // Transport buttons, the seek bar and AudioServiceReceiver all act on the service only
        // when this holds.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                // Builds a plain-text share intent from describeTrack for the chosen row. A
                // missing playlist or item shows an error toast instead.
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.describeTrack(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, TrackNames.getName(this, this.currentTrackIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // The info group stores the item and shows progress dialog 3;
                        // onPrepareDialog for id 3 then starts the fetch.
                        item.type.isLiveStream();
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                // Download-and-play: only downloadable, non-live items proceed. The play intent
                // names the track, playlist id, manager prefix and title, and carries a
                // PendingIntent that reloads the saved playlist.
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    return true;
                }
                if (!item.isDownloadable()) {
                    return true;
                }
                if (item.type.isLiveStream()) {
                    return true;
                }
                // Each PendingIntent gets a new request code from IdGenerator. PendingIntents
                // whose intents differ only in extras and that share a request code are treated as
                // one, so fresh codes keep each track's extras.
                final int requestCode = IdGenerator.next();
                final Playlist playlist = this.playlist;
                final String title = item.title;
                final Intent playIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", Audio29211_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", title);
                }
                final Intent loadIntent = Audio29211_PlaylistManager.createLoadIntent(this, "Audio29211_playlist.json");
                playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent != null) {
                    // With the cache service bound the download is queued directly, with the play
                    // PendingIntent to fire afterwards; otherwise a DOWNLOAD intent with AUTOPLAY
                    // true and the same PendingIntent starts the service.
                    if (this.cacheService != null) {
                        this.cacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(downloadIntent);
                    }
                    getEventKey();
                    this.getString(R.string.Audio29211_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio29211");
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case 12: {
                // Plain download without auto-play, skipped for live streams and items that are
                // not downloadable.
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null && item.isDownloadable()) {
                    if (item.type.isLiveStream()) {
                        return true;
                    }
                    if (this.cacheService != null) {
                        this.cacheService.download(item.uri);
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the choice is consumed with
                // no effect.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 14: {
                this.playTrack(itemId);
                getEventKey();
                this.getString(R.string.Audio29211_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29211");
                return true;
            }
            case 15: {
                this.playTrack(itemId);
                getEventKey();
                this.getString(R.string.Audio29211_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29211");
                return true;
            }
            case 16: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 18: {
                // Rewind: for the current track of the active list the service seeks to 0 and the
                // stored progress is reset; for any other row only the stored progress is reset,
                // which needs the cache service. The list is redrawn when anything changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Deletes the cached copy directly when the cache service is bound, otherwise
                // through a DELETE intent naming the URI.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(item.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
        }
    }
    
    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, it shows
     * a rationale dialog when Android asks for one or requests the permission directly, with
     * pendingKind as request code. If it is granted, it applies the sound at once, mapping kind 3
     * (alarm) to sound type 4, and clears the pending values.
     */
    private void requestSoundPermission(final int pendingKind, final int pendingTrack) {
        this.pendingKind = pendingKind;
        this.pendingTrack = pendingTrack;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Only the positive button asks again. Any other button clears the
                            // pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio29211.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio29211.this.pendingKind);
                                return;
                            }
                            default: {
                                Audio29211.this.pendingKind = -1;
                                Audio29211.this.pendingTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio29211.this.pendingKind = -1;
                        Audio29211.this.pendingTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingKind);
            return;
        }
        else {
            switch (pendingKind) {
                case 1: {
                    this.setAsSound(this.pendingTrack, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(this.pendingTrack, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(this.pendingTrack, 4);
                    break;
                }
            }
            this.pendingKind = -1;
            this.pendingTrack = -1;
        }
    }
    
    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrack, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrack, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrack, 4);
                    break;
                }
                break;
            }
        }
        this.pendingKind = -1;
        this.pendingTrack = -1;
    }
    
    private void requestWriteSettingsPermission(final int pendingKind, final int pendingTrack) {
        // The pending values outlive this dialog. The positive button opens the system
        // write-settings screen for this package with request code 50, and onActivityResult
        // carries the request on from there.
        this.pendingKind = pendingKind;
        this.pendingTrack = pendingTrack;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
                        Audio29211.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio29211.this.pendingKind = -1;
                        Audio29211.this.pendingTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio29211.this.pendingKind = -1;
                Audio29211.this.pendingTrack = -1;
            }
        });
    }
    
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata shoutcastMetadata) {
        // The task and item are cleared first, so cancelling or destroying afterwards does nothing
        // to a finished task. The dialog work is posted through the main-thread handler because
        // the callback may arrive from the fetch task.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio29211.this.removeDialog(3);
                    // Metadata is compared with ShoutcastMetadata.empty() by reference. A
                    // non-empty song title is appended after a blank line, and the listener, peak,
                    // maximum and bitrate figures go into the Shoutcast section; a status other
                    // than 0 reads as online.
                    if (shoutcastMetadata != null && shoutcastMetadata != ShoutcastMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastMetadata.getSongTitle().length() > 0) {
                            Audio29211.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastMetadata.getSongTitle();
                        }
                        else {
                            Audio29211.this.trackInfoTitle = audioItem.title;
                        }
                        Audio29211.this.trackInfoShoutcast = Audio29211.this.getString(shoutcastMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio29211.this.getString(R.string.metadata_current_listeners, shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners) + lineSeparator + Audio29211.this.getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners) + lineSeparator + Audio29211.this.getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners) + lineSeparator + Audio29211.this.getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate);
                    }
                    else {
                        Audio29211.this.trackInfoTitle = audioItem.title;
                        Audio29211.this.trackInfoShoutcast = "";
                    }
                    Audio29211.this.trackInfoArtist = "";
                    Audio29211.this.trackInfoAlbum = "";
                    Audio29211.this.trackInfoYear = "";
                    Audio29211.this.trackInfoDescription = audioItem.description;
                    Audio29211.this.trackInfoScrollY = 0;
                    Audio29211.this.showingTrackInfo = true;
                    Audio29211.this.showDialog(2);
                    // The analytics label records whether the URI was new to isNewHtml or the one
                    // remembered as bad.
                    if (Audio29211.this.isNewHtml(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }
    
    private boolean isNewHtml(final String uri) {
        // False for a null URI or for the URI last recorded as lacking a usable metadata page, so
        // that stream is shown without a new fetch.
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear showingTrackInfo, so a later save does not
                        // record an open dialog.
                        Audio29211.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio29211.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and drops the item, so no
                        // info dialog follows.
                        if (Audio29211.this.trackInfoTask != null) {
                            Audio29211.this.trackInfoTask.cancel(true);
                            Audio29211.this.trackInfoTask = null;
                            Audio29211.this.trackInfoItem = null;
                            Audio29211.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, Shoutcast, description) has a heading, a divider and
        // a text view. The section is shown only when its string is non-empty and set GONE
        // otherwise; a missing title shows the no-title string.
        if (id == 2) {
        	if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text is laid
                            // out; scrolling before layout would have no content height to move
                            // into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio29211.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Preparing dialog 3 starts the fetch. A null item means there is nothing to look up,
            // so the dialog is removed and an error toast is posted.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio29211.this.removeDialog(3);
                            Toast.makeText(Audio29211.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
            // A live stream whose URI passes isNewHtml is fetched through MetadataFetchTask.
            // Otherwise its info is shown at once with empty metadata.
            if (trackInfoItem.type.isLiveStream()) {
                if (this.isNewHtml(trackInfoItem.uri)) {
                    // The item is kept while the stream fetch runs, so it is saved with instance
                    // state if the activity is recreated.
                    this.trackInfoItem = trackInfoItem;
                    final MetadataFetchTask.DownloadListener downloadListener = new MetadataFetchTask.DownloadListener() {
                        @Override
                        public final void onMetadataLoaded(final ShoutcastMetadata metadata) {
                            Audio29211.this.showTrackInfo(trackInfoItem, metadata);
                        }

                        @Override
                        public final void onError(final String url, final int status) {
                            // ERROR_NO_PAGE and ERROR_NOT_SHOUTCAST: the server has no usable
                            // 7.html, so it is not asked again.
                            if (status == MetadataFetchTask.ERROR_NO_PAGE || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
                                Audio29211.this.lastBadHtml = url;
                            }
                        }
                    };
                    final MetadataFetchTask liveInfoTask = new MetadataFetchTask(downloadListener);
                    this.trackInfoTask = liveInfoTask;
                    liveInfoTask.execute(trackInfoItem.uri);
                    return;
                }
                this.showTrackInfo(trackInfoItem, ShoutcastMetadata.empty());
                return;
            }
            // Files that are not live streams read tags through a MetadataListener shared by the
            // asset and remote paths. It closes the progress dialog, fills the info fields and
            // shows dialog 2.
            this.trackInfoItem = trackInfoItem;
            final MetadataListener metadataListener = new MetadataListener() {
                @Override
                public final void onMetadataLoaded(final TrackMetadata metadata) {
                    // Tags that cannot be read still show the dialog, with artist, album and year
                    // left empty.
                    Audio29211.this.removeDialog(3);
                    Audio29211.this.trackInfoTask = null;
                    Audio29211.this.trackInfoTitle = trackInfoItem.title;
                    Audio29211.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                    Audio29211.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                    Audio29211.this.trackInfoYear = metadata != null ? metadata.year : "";
                    Audio29211.this.trackInfoShoutcast = "";
                    Audio29211.this.trackInfoDescription = trackInfoItem.description;
                    Audio29211.this.trackInfoScrollY = 0;
                    Audio29211.this.showingTrackInfo = true;
                    Audio29211.this.trackInfoItem = null;
                    Audio29211.this.showDialog(2);
                    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                }
            };
            // Assets are opened as file descriptors under the playlist folder when one is set:
            // folder "audio" and URI "a.mp3" open "audio/a.mp3". An IOException clears the task
            // and item and posts an error toast.
            if (trackInfoItem.isAsset()) {
                final AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                this.trackInfoTask = assetTask;
                try {
                    final String uri = trackInfoItem.uri;
                    final String folder = this.playlist != null ? this.playlist.folder : null;
                    final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetTask.execute(this.getAssets().openFd(path));
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.trackInfoTask = null;
                    this.trackInfoItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio29211.this.removeDialog(3);
                                Toast.makeText(Audio29211.this, Audio29211.this.getString(R.string.error_general, "Could not open " + trackInfoItem.uri), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
            }
            // Remote URIs are read in the background by RemoteTrackInfoTask.
            final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
            this.trackInfoTask = remoteTask;
            remoteTask.execute(trackInfoItem.uri);
        }
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingKind != -1 && this.pendingTrack != -1) {
                    this.requestSoundPermission(this.pendingKind, this.pendingTrack);
                }
            }
            else {
                this.pendingKind = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    private boolean hasPhoneService() {
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing telephony service counts as
        // a phone, so only a device reporting no radio is treated as lacking one.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * soundType is 1, 2 or 4. External storage has to be mounted first.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Live streams and, on a device
        // without a phone, ringtones are refused with a toast; otherwise SetRingtoneService
        // receives the item, the playlist folder and the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private String getSoundName(final int soundType) {
        // Only 1, 2 and 4 are accepted; any other value, including the menu kind 3, throws
        // IllegalArgumentException, so callers must map the alarm kind to 4 first.
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    private String describeTrack(final AudioItem audioItem) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty, then appends "
        // " and the URI for remote items. Example: title "Genesis", empty artist, album "Old",
        // year "2001" gives "Genesis (Old, 2001)". Without a title the URI alone is used, and a
        // null item gives an empty string; the result is wrapped in the listening_to format.
        String nowPlaying = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = title + " (";
                    if (hasArtist) {
                        withDetails += artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        withDetails += album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        withDetails += year;
                    }
                    text = withDetails + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
                nowPlaying = text;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlaying);
    }
    
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play pushes this screen's playlist to the service and starts it at the local current
        // index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventKey();
                this.getString(R.string.Audio29211_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29211");
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, previous and next go through the service;
            // otherwise only the local current index moves and the rows are redrawn, with no
            // playback.
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (this.getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    private void startRefreshing() {
        // The spinner is the refresh item's expanded action view. Before the menu exists the
        // request is remembered in startProgressWhenReady.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    private void stopRefreshing() {
        // The remembered request is cleared even when there is no menu item yet, so a later menu
        // build does not start the spinner.
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }
    
    private void updatePlayback() {
        // The seek bar is looked up again on each call because onStop drops it. With this screen's
        // list active and a track loaded, max is the duration, position and times are filled, and
        // the updater is scheduled while playing; otherwise everything resets to the no-track
        // state and the rows are redrawn.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when the view was dropped, no text is recorded,
                    // or the no-track text shows, so an error or stream title already on screen
                    // survives a refresh.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this list is active; the time text follows
                // the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio29211.this.audioService != null) {
                            if (Audio29211.this.isPlaylistActive()) {
                                Audio29211.this.audioService.seekTo(progress);
                            }
                            Audio29211.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.setPlayVisible(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayVisible(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    
    /**
     * maxAgeMillis is the maximum age of a saved list the manager may reuse. 0 means any saved
     * copy is too old.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager.action.LOAD", null, this, Audio29211_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29211_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    private void savePlaylist() {
        // The playlist to save is handed over through the static setCurrentPlaylist before the
        // service is started, and is written to "Audio29211_playlist.json".
        final Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager.action.SAVE", null, this, Audio29211_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29211_playlist.json");
        Audio29211_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void setPlayVisible(final boolean playing) {
        // The pause button shows only when the service is playing and this list is active; exactly
        // one of play and pause is visible when both views exist.
        final boolean showPause = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void updateShuffleButton(final Playlist.PlaylistMode playlistMode) {
        // SEQUENTIAL and unknown modes set the plain icon with the dim tint; SHUFFLE only switches
        // to the full tint and keeps the current drawable.
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.themeColorDim, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.themeColorDim, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    private void updateRepeatButton(final Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes use the repeat icon dimmed, ONE_TRACK the repeat-one icon in full
        // colour, ALL_TRACKS the repeat icon in full colour.
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.themeColorDim, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the one set just above, so themeColor is the
                    // tint that shows.
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.themeColorDim, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    private void showToast(final String text) {
        // A single Toast is reused, so quick mode toggles replace the text on screen instead of
        // queueing several toasts.
        if (text != null) {
            if (text.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(text);
                    this.toast.show();
                }
            }
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void setTrackTitle(final String statusText) {
        // statusText is recorded even when no title view is found, so a later updatePlayback or
        // state save still sees it.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }
    
    private void stopBlinking() {
        // The time text is left visible so blinking never ends in its hidden phase.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private boolean isCachedFileAvailable(final String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service reports for it.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }
    
    // Hands the given playlist to the service, keeping the service's current track position when it plays the same list
    private void attachPlaylistToService(final Playlist currentPlaylist) {
        if (this.audioService != null && currentPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service's list does not match ours and is not the same playlist, this
                // returns without giving the service anything. For the same playlist, the current
                // index comes from the service when it points at the service's current item;
                // otherwise the item is searched in the new list, first as an item and then by
                // URI.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = currentPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = currentPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's current index
                    // unchanged.
                    if (currentPlaylist.isValidIndex(index)) {
                        currentPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list copies the service's playback state before replacing the service's
                // list.
                currentPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(currentPlaylist);
            this.audioService.retryCount = 0;
        }
    }
    
    /**
     * All broadcasts are ignored unless the service plays this screen's playlist. State changes
     * update buttons, seek bar, blinking and title, then redraw rows so their status icons follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio29211.this.isPlaylistActive()) {
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio29211.this.audioService != null) {
                            Audio29211.this.setTrackTitle(Audio29211.this.audioService.getNowPlayingText());
                        }
                        Audio29211.this.setPlayVisible(true);
                        Audio29211.this.stopBlinking();
                        if (Audio29211.this.seekBar != null) {
                            Audio29211.this.seekBar.setProgress(0);
                        }
                        Audio29211.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio29211.this.seekBar == null) {
                            Audio29211.this.seekBar = (SeekBar)Audio29211.this.findViewById(R.id.seekbar);
                        }
                        if (Audio29211.this.seekBar != null) {
                            Audio29211.this.seekBar.setProgress(0);
                        }
                        Audio29211.this.setCurrentTime("0:00");
                        Audio29211.this.setPlayVisible(false);
                        Audio29211.this.stopBlinking();
                        // On stop a shown track title is replaced by an empty string; the no-track
                        // text is left as it is.
                        if (Audio29211.this.statusText != null && !Audio29211.this.statusText.equals(Audio29211.this.getString(R.string.no_track))) {
                            Audio29211.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio29211.this.updatePlayback();
                        Audio29211.this.setPlayVisible(true);
                        Audio29211.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio29211.this.setPlayVisible(false);
                        if (Audio29211.this.blinker != null) {
                            Audio29211.this.blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio29211.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio29211.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                    Audio29211.this.seekBar.setProgress(position);
                    Audio29211.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track string. While the service is stopped and a
                // real title is shown, the new text is blanked instead, keeping the stopped bar
                // empty.
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio29211.this.getString(R.string.no_track);
                }
                else if (Audio29211.this.audioService != null && Audio29211.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio29211.this.statusText != null && !Audio29211.this.statusText.equals(Audio29211.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio29211.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title so the failure is visible in the control bar.
                final String errorMessage = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio29211.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither action changes
     * anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if (!"com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
    
    /**
     * Reacts to the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's
     * list, reapply the stored modes, hand it to the service and redraw. PLAYLIST_NOT_LOADED
     * starts an expansion, and errors stop the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local list is replaced: true when a service exists and it has
                // no playlist or one that isSamePlaylist with the old local list. A missing
                // service or a different list leaves the service alone.
                final boolean attachToService = !(Audio29211.this.audioService == null || (Audio29211.this.audioService.getPlaylist() != null && !Audio29211.this.audioService.getPlaylist().isSamePlaylist(Audio29211.this.playlist)));
                final Playlist.RepeatMode repeatMode = Audio29211.this.getRepeatMode();
                final Playlist.PlaylistMode playlistMode = Audio29211.this.getPlaylistMode();
                final Playlist currentPlaylist = Audio29211_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio29211.this.playlist = currentPlaylist;
                    // The stored modes overwrite whatever modes the loaded file held, so the
                    // user's latest choice wins.
                    Audio29211.this.playlist.repeatMode = repeatMode;
                    Audio29211.this.playlist.playlistMode = playlistMode;
                    Audio29211.this.attachPlaylistToService(Audio29211.this.playlist);
                    Audio29211.this.updateAdapter();
                    Audio29211.this.updateShuffleButton(Audio29211.this.getPlaylistMode());
                    Audio29211.this.updateRepeatButton(Audio29211.this.getRepeatMode());
                    // The loaded list is saved again straight away through the manager.
                    Audio29211.this.savePlaylist();
                    if (attachToService) {
                        Audio29211.this.audioService.setPlaylist(Audio29211.this.playlist);
                        Audio29211.this.audioService.retryCount = 0;
                    }
                    Audio29211.this.updatePlayback();
                    if (Audio29211.this.audioService != null && Audio29211.this.isPlaylistActive() && Audio29211.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio29211.this.blinker != null) {
                        Audio29211.this.blinker.start();
                    }
                }
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio29211.this.expandPlaylist();
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without a save, since the expand request
                // already asked for SAVE_AFTER_EXPANDING; the spinner stops whether or not a list
                // arrived.
                final boolean attachToService = !(Audio29211.this.audioService == null || (Audio29211.this.audioService.getPlaylist() != null && !Audio29211.this.audioService.getPlaylist().isSamePlaylist(Audio29211.this.playlist)));
                final Playlist.RepeatMode repeatMode = Audio29211.this.getRepeatMode();
                final Playlist.PlaylistMode playlistMode = Audio29211.this.getPlaylistMode();
                final Playlist currentPlaylist = Audio29211_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio29211.this.playlist = currentPlaylist;
                    Audio29211.this.playlist.repeatMode = repeatMode;
                    Audio29211.this.playlist.playlistMode = playlistMode;
                    Audio29211.this.attachPlaylistToService(Audio29211.this.playlist);
                    Audio29211.this.updateAdapter();
                    Audio29211.this.updateShuffleButton(Audio29211.this.getPlaylistMode());
                    Audio29211.this.updateRepeatButton(Audio29211.this.getRepeatMode());
                    if (attachToService) {
                        Audio29211.this.audioService.setPlaylist(Audio29211.this.playlist);
                        Audio29211.this.audioService.retryCount = 0;
                    }
                }
                Audio29211.this.stopRefreshing();
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            Audio29211.this.stopRefreshing();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default: {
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Reconciles the cache service's records with the owner's playlist off the main thread and
     * reports through its Boolean result whether anything changed; onPostExecute then redraws the
     * list unless cancelled. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio29211 owner;
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.cacheService != null) {
                // Pinned entries whose file is missing, or with caching disabled, are unpinned.
                // Downloaded unpinned entries are pinned when the file exists and caching is on,
                // otherwise reset to NONE. Queued entries start downloading when auto-download is
                // on. PLAYING or STREAMING entries that are not the active current track become
                // STOPPED.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    final boolean active = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When this list is not active, the current item is AudioItem.empty(), which
                    // the isSameTrack test below compares against.
                    final AudioItem currentItem = active ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.owner.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.owner.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.owner.cacheService.setPinned(uri, true);
                                    }
                                    else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current track gets STREAMING or PLAYING while playing and
                            // PAUSED while paused. When the service is neither, it keeps its
                            // status and the loop moves on.
                            if (active && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pinning rules run; no playback statuses are
                    // written.
                    final int size = this.owner.playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem item = this.owner.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setPinned(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.owner.cacheService.setPinned(uri, true);
                                    }
                                    else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.owner.playlist != null) {
                final AudioCacheService cacheService = this.owner.cacheService;
            }
            // The Boolean is unboxed in onPostExecute, which redraws the list only when it is
            // true.
            return new Boolean(changed);
        }
    }

}

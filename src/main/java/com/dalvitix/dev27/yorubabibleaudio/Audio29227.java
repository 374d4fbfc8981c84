/*
 * Shows one audio playlist with a player bar (play, pause, previous, next, shuffle, repeat, seek
 * bar, times, now-playing text) and drives playback through a bound AudioService and track caching
 * through a bound AudioCacheService. The playlist is either built straight from resource arrays
 * or, when those arrays are expandable, loaded, expanded and saved as Audio29227_playlist.json by
 * Audio29227_PlaylistManager, which hands results back through a static slot and local broadcasts.
 * When the service already holds the same playlist, the activity adopts the service's instance so
 * both share one current index and state. Service and manager broadcasts keep the controls in
 * step. Shuffle and repeat choices persist in preferences. Context-menu actions reach
 * SetRingtoneService after write-settings and storage permission steps, and track details are
 * fetched by background tasks behind two managed dialogs.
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
 * Audio playlist screen: shows the track list and the player controls, and talks to
 * AudioService (playback) and AudioCacheService (caching).
 */
public class Audio29227 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener {

    private static boolean debugEnabled = true;
    /**
     * One static helper shared by every instance of this screen; shouldShowAds asks it with the
     * key "none" whether ads appear here.
     */
    private static AndromoActivity.AdHelper activityHelper = new AndromoActivity.AdHelper();

    /**
     * Set only by applyToolbarColors when it receives a background other than -1, and then painted
     * onto the music_controls bar.
     */
    private int backgroundColor;
    /**
     * Text last given to setStatusText, kept even when the title view is missing so it can be
     * saved in the bundle and compared with the no_track string before being overwritten.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * an unbind; every use in this screen checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Null until the cache connection comes up; download, delete and play-after-download actions
     * fall back to starting AudioCacheService with an intent when it is null, while cancel and
     * progress reset need it bound.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a running sync cannot touch the list after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, replaced each time dialog 2 is created; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog, saved across recreation and reapplied after the
     * dialog lays out; reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The six trackXxx strings are the content of the track info dialog, filled either by
     * fillTrackInfo for live streams or by the metadata listener for files, and saved in the
     * bundle so a recreated activity shows the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose details are being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable, and onCreate treats its presence like an open info dialog when choosing the
     * playlist load age.
     */
    AudioItem trackInfoItem;
    /**
     * Holds whichever fetch task is running (MetadataFetchTask, AssetInfoTask or
     * RemoteTrackInfoTask); cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Last stream URL whose 7.html page was found unusable; written from a fetch listener and read
     * by isGoodHtmlUrl, and volatile so the write is visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable playlist; then the playlist comes from
     * Audio29227_PlaylistManager, onRestart may reload or re-expand it and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the service and the playlist are ready; onCreate
     * sets it false and each place that acts on it clears it again.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu is not built yet or refresh is removed;
     * showRefreshProgress uses startProgressOnReady to defer until it exists.
     */
    private MenuItem refreshItem;

    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu honours it, and it is saved so a recreated screen keeps spinning.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * when that is computed and survives recreation through the bundle.
     */
    private boolean refreshNeeded;

    /**
     * True from the moment track info is shown until the OK button or cancel closes dialog 2;
     * saved so the dialog content is prepared again after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It can be replaced by the service's instance when both are the
     * same playlist, or by the manager's loaded or expanded copy.
     */
    private Playlist playlist;
    private TrackInfoTask cacheObserver;

    /**
     * Looked up again on every updatePlayerControls and set to null in onStop, which also ends the
     * once-a-second seekUpdater loop because that loop needs it non-null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in onStop and after playTrack so the next updatePlayerControls takes the
     * now-playing text from the service instead of keeping the old title.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index passed to TrackNames.getName for share text when no other text could be built; it
     * starts at -1.
     */
    int selectedIndex = -1;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex hold the
     * context action waiting for a permission; -1 means none, and every outcome of the permission
     * flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * A single Toast kept for showToast so rapid shuffle or repeat taps change the text of one
     * toast instead of queuing several.
     */
    private Toast toast = null;

    /**
     * themeColor tints active controls and inactiveColor tints shuffle and repeat when off; both
     * are replaced by applyForegroundColor during onCreate.
     */
    private int themeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true once the audio connection is up; serviceBinding is true from the bind
     * request on. Together they keep onStart from binding twice and let onStop unbind whenever a
     * bind was requested.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the context-menu entries and their handlers; with these initial values only the
     * share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    // for the blinking time display while paused
    private boolean blinkState = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread; task callbacks
     * use it to show and remove dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * rotation holds the display rotation read in onCreate. autoPlayTrack is the AutoPlayTrack
     * extra from a fresh launch, played once the service and list are ready and then reset to -1.
     */
    private int rotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService: on connect it reconciles the screen's playlist with the
     * service's, refreshes the controls and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the result of get() is not assumed
            // non-null, which is why audioService is checked before each use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // If the service is already paused on this playlist when the screen binds, the current
            // time starts blinking at once, just as a Paused broadcast would make it.
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation: a non-empty service playlist that is the same playlist as ours
            // replaces ours, so screen and service share one object with one current index; an
            // empty or missing one receives ours. A different non-empty playlist in the service is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Retry count and auto-play are reset on every hand-over of a playlist to
                        // the service, in this method and in playTrack, onClick and the context
                        // actions alike.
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
                // Pending auto-play runs only after reconciliation so the index refers to the list
                // the service now holds; a specific track from the launch intent wins over
                // autoPlayFirst, and both flags are cleared so it happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are refreshed even when no playlist was reconciled, because the modes
            // come from preferences, not from the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Connection to AudioCacheService. On connect it selects audio_cache.dat and then
            // calls loadAndMerge with this screen's own Audio29227_cache.dat, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio29227_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheObserver is dropped with the connection.
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips blinkState and shows or hides the current time, so on alternate ticks it is
     * visible; stopBlinking stops the ticks and forces it visible again.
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
     * Polls the service once a second while it plays: it sets the seek bar and the current-time
     * text, then reposts itself only if still playing, so pausing, stopping or onStop (seekBar
     * becomes null) ends the loop.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar is still given -1,
                    // which SeekBar clamps to its lower end, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only if the shared helper allows them for the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio29227_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, then picks how the playlist is obtained:
     * loaded through the manager, built from resources, or left to a manager job already running.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio29227_activity_title);
        // The controls are inflated from a stub; setInflatedId(-1) leaves the inflated root with
        // its own id, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause may already have been found, so they are looked up only when still null;
        // all control buttons route their clicks to onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check here and in many methods below, so the
        // layout must always contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // Keys read here match those written in onSaveInstanceState; "LastBad7Html" is spelled as
        // it is written there.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            // A fetch that was in progress counts as pending track info even if the info dialog
            // itself was not showing.
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restoring status text also pushes it to the title view at once, before the service
            // connects.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressOnReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle: an expandable list enables refresh and loads the saved JSON
        // with a maximum age of 86400000 ms (24 hours), or 0 when track info was showing or
        // pending; a fixed list is built here from the four resource arrays. Example: fresh
        // launch, expandable list, no dialog, so loadPlaylist(86400000).
        if (!Audio29227_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29227_track_types,
                    R.array.Audio29227_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The builder path and id match those used in expandPlaylist, so both ways of
                // building give the same identity to the list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio29227/playlist_270504_214224_29227";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio29227_track_files,
                        R.array.Audio29227_track_titles,
                        R.array.Audio29227_track_descriptions,
                        R.array.Audio29227_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.playlistMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                updatePlaylistView();
            }
        } else {
            // When the manager is already loading or expanding, a fresh start recomputes the
            // flags, a restored one keeps its saved flags, and the playlist arrives later through
            // the manager's broadcast; only an expansion shows the spinner.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio29227_track_types,
                        R.array.Audio29227_track_files);
            }
            if (Audio29227_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyForegroundColor to take the colour from the toolbar theme.
        applyForegroundColor(-1);
    }

    /**
     * Works out themeColor and inactiveColor and tints the controls. A colour of -1, which is also
     * opaque white as an ARGB int, always means take the toolbar theme's primary colour. Shuffle
     * and repeat get inactiveColor, the rest themeColor.
     */
    private void applyForegroundColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }
        // inactiveColor falls back to themeColor when no toolbar theme attribute resolves, so then
        // the off state looks like the on state.
        inactiveColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(themeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(themeColor);
        }
    }

    /**
     * Called by the base class with new toolbar colours; -1 as background keeps the current bar
     * colour, and the foreground is passed on so -1 again means theme colour.
     */
    @Override
    protected final void applyToolbarColors(int background, int foreground) {
        if (background != -1) {
            backgroundColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyForegroundColor(foreground);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds both services once, registers the four local receivers if they
     * are not registered, then refreshes the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before the bind request so a second onStart before the
            // callback does not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the same intent action and
            // PLAYER_TYPE 0 are also used when playTrack rebinds.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound together with the audio service and relies on the same
            // guard flags, so onStop unbinds both together too.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent in this process
        // reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // Every cache broadcast action is collected into one filter for the cache receiver.
            for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_STATUS_CHANGE})
                filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Refreshed now in case the service was already bound; otherwise onServiceConnected does
        // it again.
        updatePlayerControls();
    }

    /**
     * On return to the screen, an expandable list is brought up to date: an expansion that
     * completed while away is run again, and a saved list is reloaded with the one-day age limit;
     * other manager states leave it as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio29227_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * The list's scroll position and the playlist's state are stored every time the screen loses
     * focus, before onStop runs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list unless the manager is busy saving or expanding, then cancels the cache sync,
     * unbinds, unregisters the receivers and drops view references, in that order.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio29227_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is attempted whenever a bind was requested, even if the connection never
        // arrived, and both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Clearing seekBar stops the seekUpdater loop; clearing trackTitleView makes the next
        // updatePlayerControls reload the now-playing text.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        hideRefreshProgress();
    }

    /**
     * Cancels any running track info fetch and drops the service reference; the audio service
     * itself keeps running if it was started.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * retainingInstance is set true here on configuration change and reset to false in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads. The info dialog's scroll offset is captured only while that
     * dialog is showing and its scroll view exists; otherwise the stored trackInfoScrollY is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the manager service to expand the playlist from the resource arrays and save it
     * afterwards; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio29227_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio29227/playlist_270504_214224_29227";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager receives the template playlist through a static slot, set before
        // startService so it is in place when the service handles the intent.
        Audio29227_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio29227_track_files);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio29227_track_titles);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio29227_track_descriptions);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio29227_track_types);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                "Audio29227_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or
        // onStop hides it.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist, restores the saved scroll position and runs pending auto-play.
     * The adapter is created once and later only given the new playlist, so the list keeps its
     * scroll.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio29227));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is this activity's private preferences file, where saveListState
        // writes listIndex.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only if the service is stopped, or paused on a different playlist; &&
        // binds tighter than ||. Example: service paused on this same list means no restart, but
        // the request is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Negative positions, such as a click on no valid row, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio29227_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio29227");
    }

    /**
     * Sets the current index on our playlist first, so even without a service the list shows the
     * selection. Playback starts only if the adapter has an item there and the service is
     * connected; the service then gets the playlist and a play intent with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view forces the next control refresh to show the new track's
            // now-playing text.
            trackTitleView = null;
            // If the connection dropped, the intent is also used to rebind; the controls then
            // refresh from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * A named preferences file, separate from getPreferences, holding REPEAT_MODE and
     * PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", 0);
    }

    /**
     * Applies a repeat mode to the service and our playlist, updates the indicator, persists the
     * mode and shows the message if there is one; an empty or null message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes synchronously, so getRepeatMode reads the new value at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the playlist mode on our list and on the service's list; choosing SHUFFLE shuffles
     * ours, and shuffles the service's only when its order differs from ours or ours is null, so a
     * shared list is not reshuffled.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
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
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored repeat mode, default OFF. The fallbacks to the playlist, then the service,
     * then OFF apply only when no preferences object is returned. Enum.valueOf throws if the
     * stored name matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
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
     * Same rules as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and final
     * fallback.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlaylistMode mode;
        if (preferences != null) {
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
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
     * Stores the first fully visible row (0 when none, as -1 is returned then), plus the
     * playlist's state name and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Shows share as an action unless it is disabled, keeps refresh only when refreshNeeded, and
     * starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the shuffle and repeat sub-menu entries from the stored modes; any mode other than
     * SEQUENTIAL checks shuffle on, and any repeat mode not matched falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled is 1 when this screen consumed the item. Repeat entries need a playlist; shuffle
     * entries act but leave handled at 0, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before expanding so updatePlaylistView can
                    // restore it when the expanded list arrives.
                    saveListState();
                    expandPlaylist();
                    getEventName();
                    getString(R.string.Audio29227_activity_title);
                    Analytics.trackEvent("Audio", "Refresh", "Audio29227");
                    Analytics.trackEvent("Audio", "Refresh", null);
                    handled = 1;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share:
                {
                    // Share text from the service: the listening_to string with its now-playing
                    // text, unless that is empty or the no_track string, then the current item's
                    // URI when it is remote. Without a service track it comes from our playlist's
                    // current item, and when still empty a name from TrackNames is used.
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, TrackNames.getName(this, selectedIndex)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = 0;
                break;
            // Stop goes to the service as an intent, so it reaches the service even while the
            // binding is changing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        // The base class sees the item only when this switch did not handle it.
        return handled != 0 || super.onOptionsItemSelected(item);
    }

    // true when the service is playing this screen's playlist
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id
     * carries the row position, which onContextItemSelected reads back. The ringtone entry also
     * needs a telephony-capable device.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id: 6 shows track info, 1 to 3 set a sound after permissions, 4 shares,
     * 11 to 19 are play, download, cache and progress actions, and any other group goes to the
     * base class. Handled groups return true even when a check stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                // changed is set only by group 18 to decide whether the list is redrawn.
                int changed = 0;
                switch (groupId) {
                    case 1:
                        // Groups 1 to 3 ask for the write-settings grant first when it is missing;
                        // requestWriteSettings returns through onActivityResult to
                        // requestStoragePermission with the same group and row.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                break;
                            }
                            requestWriteSettings(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                break;
                            }
                            requestWriteSettings(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                break;
                            }
                            requestWriteSettings(3, itemId);
                        }
                        break;
                    case 4:
                        // Share uses getShareText for the row's item and falls back to a
                        // TrackNames name only if that text is empty; missing item or playlist
                        // gives an error toast instead.
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = getShareText(audioItem);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            TrackNames.getName(this, selectedIndex)) : text;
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
                                startActivity(intent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    // Download-then-play applies only to downloadable items that
                                    // are not live streams.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Both PendingIntents below take a fresh request code from
                                        // IdGenerator.next(). PendingIntents are matched on
                                        // request code plus intent identity, and extras are not
                                        // counted. With flag 0, a reused code could hand back an
                                        // older PendingIntent whose TRACK_INDEX points at a
                                        // different track.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX",
                                                itemId);
                                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio29227_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", title);
                                        }
                                        // The load intent for Audio29227_playlist.json travels
                                        // inside the play intent as its own PendingIntent, so
                                        // whoever fires the play intent also has a way to load
                                        // this screen's saved list.
                                        Intent loadIntent = Audio29227_PlaylistManager.createLoadIntent(this, "Audio29227_playlist.json");
                                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingPlayIntent != null) {
                                            // With the cache service bound, the download is queued
                                            // directly with the pending play intent; otherwise the
                                            // cache service is started with a DOWNLOAD action
                                            // carrying the URI, AUTOPLAY true and the same pending
                                            // intent.
                                            if (cacheService != null) {
                                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                                        audioItem.uri);
                                                downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY",
                                                        true);
                                                downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT",
                                                        pendingPlayIntent);
                                                startService(downloadIntent);
                                            }
                                            getEventName();
                                            getString(R.string.Audio29227_activity_title);
                                            Analytics.trackEvent("Audio", "Play", "Audio29227");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // A plain download: same item rules as group 11, but
                                        // AUTOPLAY is false and no play intent is attached.
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri);
                                        } else {
                                            Intent downloadIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY",
                                                    false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Cancelling needs the bound cache service; there is no intent
                                // path for it.
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            case 14:
                                {
                                    // Groups 14 and 15 both play the row through playTrack, which
                                    // handles the missing-service case.
                                    playTrack(itemId);
                                    getEventName();
                                    getString(R.string.Audio29227_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio29227");
                                    break;
                                }
                            case 15:
                                {
                                    playTrack(itemId);
                                    getEventName();
                                    getString(R.string.Audio29227_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio29227");
                                    break;
                                }
                            case 16:
                                // Pause and stop act only when the row is the service's current
                                // track in this same playlist; for other rows nothing is sent.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                }
                                break;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                }
                                break;
                            case 18:
                                // Restarting the row's progress: if it is the current track the
                                // player seeks to 0 and the cached progress is reset; otherwise
                                // only the cached progress is reset, and only with the cache
                                // service bound. The list is redrawn when either happened.
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                                        }
                                        changed = 1;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                                        changed = 1;
                                    }
                                    if (changed != 0) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            // Deleting goes to the bound service or, without it,
                                            // to a started AudioCacheService with a DELETE action.
                                            cacheService.deleteCache(audioItem.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                                    audioItem.uri);
                                            startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending action, then either runs it at once when storage permission is granted,
     * shows a rationale dialog, or requests the permission with the group number as request code
     * so onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without the grant, the action waits for onRequestPermissionsResult, which reads
        // pendingTrackIndex.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any value other than BUTTON_POSITIVE is treated as a refusal.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingRequestCode, which the dialog
                                // listener reads when clicked rather than when created.
                                ActivityCompat.requestPermissions(Audio29227.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Maps group to sound type: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4 (alarm),
        // matching getSoundTypeName. Example: alarm on row 5 gives setAsSound(5, 4).
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside-touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The grant result does not carry the row, so the stored pendingTrackIndex is used. An empty
     * grantResults array, as when the request is interrupted, counts as a denial. The pending pair
     * is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the write-settings need; OK opens the system screen for this package with request
     * code 50 and keeps the pending pair for onActivityResult, while cancel or back clears it.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
                            Audio29227.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant write access at install,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called when stream details are ready. The task and item are cleared at once, while the
     * dialog swap is posted to the main thread: progress dialog 3 is removed, the fields filled,
     * scroll reset and dialog 2 shown.
     */
    void onTrackInfoReady(final AudioItem item, final ShoutcastMetadata info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Analytics records whether the stream's page was usable, judged after the
                    // fetch so an error recorded during it counts.
                    if (isGoodHtmlUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    // false for the last url whose 7.html could not be read
    private boolean isGoodHtmlUrl(String url) {
        // A null URL counts as not good.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog drops it, while
     * onPrepareDialog runs on every showDialog. Id 2 is the info dialog, id 3 the progress dialog
     * whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its widgets.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling removes dialog 3 so the next request creates it fresh;
                            // without a task the dialog is only dismissed and stays cached.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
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

    /**
     * For id 2 it fills the info view, showing each section (heading, divider line, text) only
     * when its text is non-empty. For id 3 it starts the fetch that will later replace the dialog
     * with id 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would have no content height to scroll
                            // into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            // Chooses a fetch by item type: a live stream with a usable page goes to
            // MetadataFetchTask, one with a known-bad page shows the dialog at once with empty
            // metadata, an asset goes to AssetInfoTask and any other item to RemoteTrackInfoTask.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isGoodHtmlUrl(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata info) {
                                onTrackInfoReady(item, info);
                            }

                            @Override
                            public void onError(String url, int status) {
                                // ERROR_NO_PAGE and ERROR_NOT_SHOUTCAST: the server has no usable 7.html,
                                // so it is not asked again.
                                if (status == MetadataFetchTask.ERROR_NO_PAGE
                                        || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    // ShoutcastMetadata.empty() makes fillTrackInfo leave the stream statistics
                    // blank.
                    onTrackInfoReady(item, ShoutcastMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;
                MetadataListener listener = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        // Tags that cannot be read still show the dialog, with artist, album and
                        // year left empty.
                        removeDialog(3);
                        trackInfoTask = null;
                        trackTitle = item.title;
                        trackArtist = metadata != null ? metadata.artist : "";
                        trackAlbum = metadata != null ? metadata.album : "";
                        trackYear = metadata != null ? metadata.year : "";
                        // File tags have no stream statistics, so that section is blanked and
                        // hidden.
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        trackInfoItem = null;
                        showDialog(2);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                    }
                };
                // Assets are read through a file descriptor; other non-stream items go to
                // RemoteTrackInfoTask by URI.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        // Asset paths are relative to the playlist folder when there is one.
                        // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // Without an item there is nothing to fetch; the removal is posted so it runs after
            // the current showDialog call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Request code 50 is the write-settings screen. Its result code is not used; the grant is
     * checked again, and if now granted the saved action continues to the storage permission step,
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as having telephony; phone type 0 is PHONE_TYPE_NONE,
     * which marks a device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row with an item, not a live
     * stream, and for ringtones a phone radio. Only then SetRingtoneService gets the item, folder
     * and type; each failure shows its own toast.
     */
    private void setAsSound(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Duration 1 is Toast.LENGTH_LONG.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
    }

    /**
     * Only types 1, 2 and 4 are known; any other value, including 3, throws, so callers must map
     * group 3 to type 4 first.
     */
    private String getSoundTypeName(int type) {
        if (type != 4) {
            switch (type) {
                case 1:
                    return getString(R.string.ringtone);
                case 2:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Builds title (artist, album, year) with only the non-empty parts, separated by ", ".
     * Example: "Psalm 23", artist "A", album "", year "2001" gives "Psalm 23 (A, 2001)". Remote
     * items append a space and the URI; with no title the URI alone is used. The result is always
     * wrapped in the listening_to string.
     */
    private String getShareText(AudioItem item) {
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
        return getString(R.string.listening_to, text);
    }

    /**
     * Play hands the playlist to the service and replays its current index, 0 without a playlist.
     * Previous and next go through the service only when it plays this list; otherwise they move
     * our list's index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is set before the play intent so the service plays this
                    // screen's list, even if it was playing another.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio29227_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio29227");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        // Moving the local index changes which row is marked current without
                        // starting playback.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The spinner is the refresh item's expanded action view; if the menu is not built yet, the
     * request is stored and applied by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
            return;
        }
        startProgressOnReady = true;
    }

    /**
     * Also clears a stored request, so a menu built later does not start a spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Rebuilds the player bar. It is enabled only when the service is playing from this playlist,
     * with duration as seek range, current and total times, and polling while playing. Otherwise
     * it shows a disabled, zeroed bar with the no_track text, stops blinking and redraws the list.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Now-playing text replaces the status only when the title view is not yet
                    // bound, nothing was shown, or the status still says no_track, so an error
                    // message set by the receiver survives a refresh.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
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
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; drags seek the service only if it still
                // plays this playlist at drag time, while the time text follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load Audio29227_playlist.json, passing the maximum age in milliseconds;
     * the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager.action.LOAD",
                null, this, Audio29227_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                "Audio29227_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through the static slot before starting the SAVE
     * action, so the service finds it when handling the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager.action.SAVE",
                null, this, Audio29227_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                "Audio29227_playlist.json");
        Audio29227_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause is shown only when playing and the service is on this playlist; otherwise play is
     * shown. Exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE only tints the button with themeColor and keeps its image; every other mode resets
     * the shuffle icon with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon. For ALL_TRACKS the later setColorFilter call replaces
     * the earlier one, so it ends tinted with themeColor and differs from ONE_TRACK only by icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * setText on the kept toast replaces its message, so several quick taps show the latest text
     * instead of a queue.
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
     * The time views are found on first use and cached.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the bundle and the no_track
     * comparisons still see the latest text.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Restores visibility after stopping so the time is not left hidden mid-blink; nothing happens
     * before currentTimeView has been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without the cache service or with an empty name; otherwise the name is resolved to a
     * path by the cache service and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Fills the info fields for a live stream. Metadata is compared with ShoutcastMetadata.empty()
     * by reference; real data puts the song under the item title after two line breaks and builds
     * five lines: online or offline (status non-zero is online), current and unique listeners,
     * peak, maximum and bitrate. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata info) {
        if (info != null && info != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            trackShoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Finds the seek bar if needed before zeroing it, so a Stopped broadcast before the first
     * control refresh still resets the bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Brings a newly loaded list in line with the service. Both callers assign playlist first, so
     * playlist and newPlaylist are one object here. If the service holds the same playlist in
     * another form, the service's current item is located in the new list and its playback state
     * copied over, then the new list replaces the service's.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist in the service is left untouched, and the new list
                        // is not handed over.
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is on; otherwise the new list is searched by item, then by URI. Example:
                    // service index -1 while playing an item found at row 3 of the new list gives
                    // index 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's current index
                    // unchanged.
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
     * Both indicators read the stored modes, so they show the saved choice even before a playlist
     * exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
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
     * Handles manager results. LOADED and EXPANDED install the manager's list with the stored
     * modes, sync it with the service and refresh the view; LOADED also saves and refreshes the
     * controls. NOT_LOADED starts an expansion, and ERROR reads a status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service is not given the list when it is missing or holds a different
                // playlist; this check uses the old playlist and also guards the later dereference
                // of audioService.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Audio29227_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes from preferences override those stored in the file, so the user's last
                    // shuffle and repeat choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // Saving right after loading writes the list back with the applied modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getPlaylistMode();
                Playlist expandedPlaylist = Audio29227_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Only ERROR actions pass this test; the status extra names a PlaylistStatus, and
            // valueOf throws on an unknown name. Only ERROR_EXPANDING hides the spinner.
            if (!"com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Applies AudioService broadcasts to the bar, but only while the service plays this playlist;
     * broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState; Enum.valueOf throws for
                // an unknown name. Paused starts the blink, and every other state stops it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears the status text unless it already says no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        {
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the service is stopped and a
                // non-placeholder status is showing, the new text is blanked so a stopped player
                // shows no title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            // Only ERROR actions reach this block; a null message leaves the status as it was.
            if (!"com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs; doInBackground reads the playlist, cache service and
         * audio service through it off the main thread.
         */
        Audio29227 activity;

        /**
         * Redraws the list only when something changed and the task was not cancelled, as onStop
         * cancels it.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * For each downloaded item: a pinned one is unpinned when caching is off or its file is
         * gone; an unpinned DOWNLOADED one is pinned if its file exists, else reset to NONE. With
         * the service on this playlist, the current item is then marked STREAMING, PLAYING or
         * PAUSED. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist current is AudioItem.empty(), and isCurrent is only
                    // acted on together with isServicePlaylist.
                    AudioItem current = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only with auto-download on. A PLAYING or
                                // STREAMING status on an item the player is not on is reset to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isServicePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current item neither playing nor paused gets no new
                                        // status and does not set changed.
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and file checks run; play statuses
                    // are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // The loop stops early once the task is cancelled, leaving the remaining
                        // items as they were.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}
    }
}

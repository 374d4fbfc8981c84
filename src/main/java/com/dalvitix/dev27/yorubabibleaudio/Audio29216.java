/*
 * Runs an audio playlist screen whose controls, list rows and menus drive a bound AudioService and
 * AudioCacheService. onCreate builds the Playlist either directly from resource arrays or by
 * asking Audio29216_PlaylistManager to load or expand it in the background, and
 * PlaylistManagerReceiver swaps the finished list in. onStart binds both services and registers
 * four local broadcast receivers; onStop saves state, unbinds and unregisters, so the two must
 * stay paired. User actions become start-service intents to the audio service, and its
 * STATE_CHANGED, POSITION_CHANGED and text broadcasts flow back into the seek bar, title and
 * play/pause buttons. The fields playlist, audioService, autoPlayTrack and the pending-permission
 * pair are shared by the connection callbacks, receivers, dialogs and menu handlers.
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
import android.graphics.Color;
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
 * Acts as the click listener for every transport button and as the adapter's row-click and
 * context-menu callback, so all user input funnels into the handlers below.
 */
public class Audio29216 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener {
    @Override
    public final String[] getActivityClasses() {
        // The class list comes from a string-array resource, so changing which activities are
        // listed needs no code edit.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected final boolean shouldShowAds() {
        // Whether ads appear is decided by the shared static helper, queried with the key "none"
        // for this activity.
        return sPermissionHelper.isEnabled(this, "none");
    }

    private static String eventPrefix() {
        // Yields "audio_event"; lower-casing the literal happens on each call.
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean sFirstRun = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity across
     * recreations.
     */
    private static AndromoActivity.AdHelper sPermissionHelper = new AndromoActivity.AdHelper();
    /**
     * Only set by applyToolbarColors when the new color is not white, and then painted onto the
     * music_controls layout.
     */
    private int actionBarColor;
    private View trackInfoView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text passed to setTrackTitle; saved in the instance state and compared with the
     * no_track string to decide whether the service's now-playing text may overwrite the title.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Cancelled and dropped in onStop so a background cache pass cannot outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * For internal use; indicates whether we already have a connection to the
     * Audio Cache Service.
     */
    private boolean cacheBound;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * True when the track resources describe a list that must be expanded in the background;
     * selects the load path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean expandablePlaylist;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; kept across
     * recreation in the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Remembers a refresh-pending request made before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it once the item is created.
     */
    private boolean startProgressWhenReady;

    /**
     * Asks for track 0 to be played once both the service and a playlist are available;
     * onServiceConnected and refreshAdapter clear it after acting.
     */
    private boolean pendingAutoPlay;

    /**
     * Its action view is expanded while a playlist expansion is running and collapsed when it
     * finishes or fails.
     */
    private MenuItem refreshMenuItem;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and
     * whichever of onServiceConnected or refreshAdapter runs with the service available consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;



    /**
     * Whether the track info dialog (id 2) is open; saved so the dialog's scroll position is
     * captured and its contents can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * These strings stage the track info dialog's sections; onPrepareDialog hides any section
     * whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched for dialog 3; saved as "GettingTrackInfo" and its
     * presence at restore forces a zero max age for the playlist load.
     */
    AudioItem pendingItem;
    /**
     * The running details fetch; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * URL whose stream metadata page was reported unusable; written from a fetch callback and read
     * on the UI thread, hence volatile, and consulted before fetching again.
     */
    volatile String lastBadHtml;


    /**
     * The list shown in the RecyclerView; may be replaced by the service's own instance when both
     * describe the same playlist, so index and state changes are then shared.
     */
    private Playlist playlist;

    /**
     * Passed to TrackNames.getName to build the fallback share text when no track label is
     * available.
     */
    int sourceIndex = -1;

    /**
     * Track index and request type waiting for a permission or settings result; both are -1 when
     * nothing is pending and are reset together on every outcome.
     */
    private int pendingPermissionTrack = -1;
    private int pendingPermissionType = -1;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoTask metadataFetcher;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colors used until applyThemeColors replaces them from the theme or the toolbar
     * callback.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBound is set by the connection callback, bindRequested when a bind is issued; onStart
     * binds only when both are false, and onStop unbinds when either is set, which keeps binds and
     * unbinds balanced.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate the context menu entries and their handlers; ringtone, notification and
     * alarm entries stay hidden with the initial false values.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick; the next tick applies the value it holds before flipping.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built the activity,
     * which is where the dialog calls in showTrackInfoAsync must happen.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;

    /**
     * Bridges the bind to AudioService: on connect it reconciles this screen's playlist with the
     * service's and then replays any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be this app's ServiceBinder; the referenced service is
            // unwrapped so methods can be called on it directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar and title first
            // reflect whatever the service was already doing.
            updateFromService();

            // A service paused on this same list resumes the blinking time display that the Paused
            // broadcast would otherwise have started.
            if (audioService != null && isPlaylistPlaying()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            Playlist serviceList;

            // Three cases: the service has no list, so it receives ours; it holds the same list,
            // so ours is replaced by its instance and the adapter re-pointed; or it holds another
            // list, which is left alone.
            if (playlist != null && audioService != null) {
                serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An explicit track from the intent wins over the generic auto-play of track 0,
                // and both flags are cleared once used so a reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if(pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Shuffle and repeat icons are redrawn from the stored modes after any playlist swap.
            updateUiFromPlaylistState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Bridges the bind to AudioCacheService; on connect it points the service at its data file and
     * merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selecting the file must come before loadAndMerge so the merge lands in
            // "audio_cache.dat".
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio29216_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops metadataFetcher.
            cacheBound = false;
            metadataFetcher = null;
        }
    };

    /**
     * Each tick shows or hides the current-time text; stopTimeBlink halts the ticks and forces the
     * view visible again so it never stays hidden.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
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
     * Updates the seek bar and current time once, then reposts itself every 1000 ms only while the
     * service reports playing, so pausing or stopping ends the loop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            // onStop sets seekBar to null, so a queued tick after that does nothing and the loop
            // ends.
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; the bar then receives -1 and the
                // text shows "0:00".
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio29216_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state, and either builds the playlist immediately or
     * sends it to the playlist manager to be loaded in the background.
     */
    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio29216_activity_title);

        // The controls layout is inflated into a ViewStub; NO_ID leaves the inflated root with its
        // own id, and a failed inflate hides the stub.
        ViewStub mcStub = (ViewStub)findViewById(R.id.music_controls);
        if (mcStub != null) {
            mcStub.setLayoutResource(R.layout.music_controls);

            View inflated;
            mcStub.setInflatedId(View.NO_ID);

            inflated = mcStub.inflate();
            if (inflated == null) {
                mcStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields and all share this activity as their click listener, so
        // onClick dispatches on view id.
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

        // Later code such as playTrack calls playlistView.getAdapter() without a null check, so
        // the layout must contain R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean trackInfoBundleExists = false;
        // Restores the track info dialog state and refresh flags saved by onSaveInstanceState
        // under the same keys.
        if (instanceState != null) {
            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = instanceState.getString("LastBad7Html");

            // A non-null item means a details fetch was interrupted by recreation; it also makes
            // the playlist load below use a zero age limit.
            pendingItem = (AudioItem) instanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoBundleExists = true;
            }

            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);

            // Reapplies the saved title so the header matches before the service reconnects.
            statusText = instanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = instanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
            expandablePlaylist = instanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Extras are read only on a fresh launch, so a rotation does not replay the auto-play
        // request.
        if (intent != null && instanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When no background load is running, decide from the resources whether the list needs
        // expansion; expandable lists load asynchronously, others are built here synchronously.
        if (!Audio29216_PlaylistManager.isLoading(this)) {
            expandablePlaylist = Playlist.isExpandable(this,
                R.array.Audio29216_track_types,
                R.array.Audio29216_track_files);
            if (expandablePlaylist) {
                // An expandable playlist always shows the refresh action
                needRefreshAction = true;
                // The age limit is 86400000 normally and 0 while track info is showing or a fetch
                // was interrupted.
                long maxAge = !showingTrackInfo && !trackInfoBundleExists ? 86400000L : 0L;
                loadPlaylistAsync(maxAge);
            } else {
                // Builds the list from the files, titles, descriptions and types arrays, applying
                // the stored shuffle and repeat modes and using the class name as the playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio29216/playlist_270504_214224_29216";
                builder = builder.fromResources(this, R.array.Audio29216_track_files,
                    R.array.Audio29216_track_titles, R.array.Audio29216_track_descriptions,
                    R.array.Audio29216_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // A load is already running: only a fresh launch recomputes the expandable flag, since
            // a recreated activity keeps the saved one.
            if (instanceState == null) {
                expandablePlaylist = Playlist.isExpandable(this,
                    R.array.Audio29216_track_types,
                    R.array.Audio29216_track_files);
                needRefreshAction = expandablePlaylist;
            }

            // Shows the refresh progress again if the manager is still expanding after a
            // recreation.
            if (Audio29216_PlaylistManager.isExpanding(this)) {
                setRefreshPending();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White works as the marker for "take the accent from the theme"; see applyThemeColors.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Passing Color.WHITE derives the accent from the toolbar theme's primary color, any other
     * value becomes the accent directly; the tint is then taken from the theme's secondary color
     * when the attribute exists, otherwise it equals the accent.
     */
    private void applyThemeColors(int accent) {
        if (accent == Color.WHITE) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, attr);
                accentColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            accentColor = accent;
        }
        tintColor = accentColor;
        int tintAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tintAttr != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, tintAttr);
            tintColor = ThemeUtils.getSecondaryColor(themedContext, accentColor);
        }

        // Transport buttons, the title and both time labels use the accent; the shuffle and repeat
        // indicators use the tint until updateShuffleIcon and updateRepeatIcon recolor them by
        // mode.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int newColor, int accentColor) {
        if (newColor != Color.WHITE) {
            actionBarColor = newColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(actionBarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // See if we've already bound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null,
                this, AudioService.class);
            // PLAYER_TYPE 0 is also sent with the play intents from onClick and the cache-and-play
            // menu item.
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection,
                android.content.Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so start and stop stay symmetric.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // Registers all nine cache service broadcast actions with a receiver whose onReceive
            // does nothing.
            for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                    AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
                    AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
                    AudioCacheService.BROADCAST_STATUS_CHANGE})
                filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Syncs the controls with the service in case it was already bound and playing.
        updateFromService();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (expandablePlaylist) {
            AdManager.refresh();
            PlaylistStatus status = Audio29216_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistAsync(86400000L);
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
        savePlaylistIndex();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (expandablePlaylist && !Audio29216_PlaylistManager.isWriting(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound together because onStart binds both in the same step.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling seekBar stops progressTicker; nulling titleView makes the next updateFromService
        // look the title view up again.
        titleView = null;
        seekBar = null;
        stopTimeBlink();
        clearRefreshPending();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // The offset is read from the dialog's scroll view so onPrepareDialog can return to it
            // after recreation.
            View inner = trackInfoView.findViewById(R.id.scrollview);
            if (inner != null) {
                trackInfoScrollY = inner.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", expandablePlaylist);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager an empty shell playlist with the path, modes and id, then asks it to
     * expand the resource arrays into Audio29216_playlist.json; the finished list returns through
     * the PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio29216_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio29216/playlist_270504_214224_29216";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The shell is stored in a static on the manager before the intent is sent, so the service
        // finds it when it processes EXPAND.
        Audio29216_PlaylistManager.setLoadedPlaylist(builder.build());

        msgIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio29216_track_files);
        msgIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio29216_track_titles);
        msgIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio29216_track_descriptions);
        msgIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio29216_track_types);
        msgIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
            "Audio29216_playlist.json");
        msgIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        // Shows refresh progress now, or defers it until the menu exists.
        setRefreshPending();
    }

    /**
     * Points the RecyclerView at the current playlist, restores the saved scroll position and then
     * honours any pending auto-play request.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio29216));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Index saved by savePlaylistIndex; 0 when nothing was saved.
            int offset = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(offset);
            }
        }

        // Play the requested track unless the service is already busy with this list.
        if (playlist == null || audioService == null) {
            return;
        }

        // Starts playback only if the service is stopped, or paused on a different list; a service
        // paused on this same list keeps its position. autoPlayTrack is cleared either way.
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean matches = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;

        } else if (pendingAutoPlay) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean matches = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Reached only after one of the auto-play branches, so pendingAutoPlay is cleared once it
        // has been considered.
        pendingAutoPlay = false;
    } // end refreshAdapter

    @Override
    public final void onTrackClick(int idx) {
        if (idx < 0) return;

        playTrack(idx);

        eventPrefix();
        getString(R.string.Audio29216_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio29216");
    }

    /**
     * Moves this list's cursor, then hands the whole list to the service and starts its play
     * action with TRACK_INDEX, binding first if the connection is not up yet.
     */
    private void playTrack(int idx) {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }

        // The item comes from the adapter; without an adapter or service nothing beyond the cursor
        // move happens.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(idx) : null;

        if (item != null && audioService != null) {
            // We need to tell the Audio Service player if it has switched to a new list.
            audioService.setPlaylist(playlist);
            // Resetting retryCount and disabling auto-play gives the new track a fresh start in
            // the service.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", idx);
            startService(intent);

            // Nulling titleView lets updateFromService overwrite the title with the service's
            // now-playing text.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateFromService();
            }
        }
    }

    /**
     * Holds shuffle and repeat modes under a fixed name, separate from the activity preferences
     * that store the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.dalvitix.dev27.yorubabibleaudio.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Tells the audio service to change repeat mode. The 'message' parameter
     * is used for Toasts; if it is null, no Toast will be shown.
     *
     * @param mode The repeat mode to set.
     * @param message The message for a Toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service, then this list, the icon and the stored preference;
        // commit writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor ed;
        if (prefs != null) {
            ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Changes the playlist mode to shuffled or sequential. The 'message'
     * parameter is used for Toasts; if it is null, no Toast will be shown.
     *
     * @param mode The mode to change to.
     * @param message The message for a Toast.
     */
    private void setShuffleMode(
        Playlist.PlaylistMode mode, String message) {

        // Shuffling this list first, then shuffling the service's list only if its order differs,
        // means a shared instance is shuffled once and not twice.
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sList = null;
        if (audioService != null) {
            sList = audioService.getPlaylist();
        }

        if (sList != null) {
            sList.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !sList.hasSameOrder(playlist);
                }

                if (shuffle) {
                    sList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor ed;
        if (prefs != null) {
            ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name is parsed with valueOf, which throws for a name that is not a RepeatMode
     * constant; the fallback chain below is used only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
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
     * Remembers the first fully visible list entry and the playlist state.
     */
    private void savePlaylistIndex() {
        // Uses the first fully visible row; -1 means no row is fully visible and is stored as 0.
        if (layoutManager != null) {
            int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (offset == -1) {
                offset = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed;

            if (prefs != null) {
                ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", offset);
                    // Player state and current track are stored only when a playlist exists; the
                    // scroll index is stored regardless.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                setRefreshPending();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflater and menu are handed to the base class's createOptionsMenu for further
        // items.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                if (getShuffleMode()
                    == Playlist.PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode m = getRepeatMode();
                switch (m) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaylistIndex();
                expandPlaylist();

                eventPrefix();
                getString(R.string.Audio29216_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio29216");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            // Builds share text from the service's now-playing text plus the stream URI for remote
            // items, otherwise from this list's current item, falling back to a generic "listening
            // to" line.
            case R.id.share: {
                String listeningTo;
                String trackLabel;

                listeningTo = "";
                trackLabel = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();

                    if (text != null && text.length() > 0
                        && !text.equals(getString(R.string.no_track))) {
                        // For example, now-playing text "T" on a remote item gives the
                        // listening_to text for "T" followed by a space and the item URI.
                        trackLabel = getString(R.string.listening_to, text);
                    } else {
                        trackLabel = null;
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackLabel == null) {
                            trackLabel = currentItem.uri;
                        } else {
                            trackLabel += " " + currentItem.uri;
                        }
                    }

                    if (trackLabel == null) {
                        trackLabel = "";
                    }

                    listeningTo = trackLabel;
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        listeningTo = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                // Neither the service nor the list gave a label, so the name from TrackNames is
                // used.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                        TrackNames.getName(this, sourceIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                    Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                    Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A convenience method to see if the playlist is currently playing.
     *
     * @return True if the audio service is playing the playlist shown in the playlist view.
     */
    private boolean isPlaylistPlaying() {
        Playlist sList = null;
        if (audioService != null) {
            sList = audioService.getPlaylist();
        }

        return audioService != null && playlist != null
            && playlist.isSamePlaylist(sList);
    }

    // --------------------------------------------------------------------------------
    // Context menus.

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int idx) {
        if (playlist == null || !playlist.isValidIndex(idx)) {
            return;
        }

        AudioItem item = playlist.getItem(idx);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs both the flag and a device with telephony.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, idx, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int idx = item.getItemId();
        if (idx == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;

        switch (item.getGroupId()) {
            // Sound entries first need the system write-settings permission; only then is the
            // storage permission checked and the sound set.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, idx);
                    } else {
                        requestWriteSettingsPermission(1, idx);
                    }
                }
                break;
            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, idx);
                    } else {
                        requestWriteSettingsPermission(2, idx);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, idx);
                    } else {
                        requestWriteSettingsPermission(3, idx);
                    }
                }
                break;
            case 4: { // Share
                if (shareEnabled) {
                    String listeningTo = null;
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(idx);

                        if (aItem != null) {
                            String trackLabel = buildTrackLabel(aItem);
                            if (trackLabel.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                    TrackNames.getName(this, sourceIndex));
                            } else {
                                listeningTo = trackLabel;
                            }

                            // Share listening to
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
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
            // Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
            // actual fetch.
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(idx);

                    if (aItem != null) {
                        aItem.type.isLiveStream();

                        pendingItem = aItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Builds a pending play intent that the cache service fires once the download
            // finishes; separate IdGenerator request codes keep this PendingIntent and the
            // playlist-load one from matching each other.
            case 11: { // Cache and play
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(idx);

                    // Only tracks that are not live streams can be cached.
                    if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                        int pendingIntentId = IdGenerator.next();
                        Playlist statePlaylist = playlist;
                        String itemTitle = aItem.title;
                        Intent serviceIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null,
                            this, AudioService.class);
                        serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", idx);
                        serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                        if (statePlaylist != null) {
                            serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID",
                                statePlaylist.id);
                        }
                        serviceIntent.putExtra(
                            "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio29216_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", itemTitle);
                        }

                        Intent ploadIntent = Audio29216_PlaylistManager.createLoadIntent(this,
                            "Audio29216_playlist.json");

                        // The load intent lets the audio service reload Audio29216_playlist.json
                        // when it has to resolve PLAYLIST_ID itself.
                        serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), ploadIntent, 0));
                        PendingIntent pendingIntent =
                            PendingIntent.getService(this, pendingIntentId, serviceIntent, 0);

                        if (pendingIntent != null) {
                            // Uses the bound cache service when available, otherwise reaches it
                            // with a DOWNLOAD start-service intent carrying the same URI and
                            // pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(aItem.uri, false, true,
                                    pendingIntent);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", aItem.uri);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            eventPrefix();
                            getString(R.string.Audio29216_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio29216");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads without auto-play, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: { // Cache track
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(idx);

                    // Only tracks that are not live streams can be cached.
                    if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(aItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", aItem.uri);
                            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: { // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem aItem = playlist.getItem(idx);
                    if (aItem != null) {
                        audioCacheService.cancelDownload(aItem.uri);
                    }
                }
                break;
            }
            // Play and Select both start the chosen row through playTrack.
            case 14: { // Play
                playTrack(idx);

                eventPrefix();
                getString(R.string.Audio29216_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29216");
                break;
            }
            case 15: { // Select
                playTrack(idx);

                eventPrefix();
                getString(R.string.Audio29216_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29216");
                break;
            }
            // Pause and Stop act only when the service holds this list and the row is the current
            // track, so other rows' menus cannot stop unrelated playback.
            case 16: { // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case 17: { // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // On the current track of the shared list the service seeks to 0 and the cache
            // progress resets; on any other row only the cached progress resets, which needs the
            // cache service.
            case 18: { // Reset playback position
                boolean relevant;
                boolean changed = false;

                if (audioService != null && playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    relevant = playlist.isSamePlaylist(serviceList);

                    if (relevant) {
                        relevant = playlist.isCurrentIndex(idx);
                    }

                    if (relevant) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(idx), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(idx), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through the bound cache service, or with a DELETE start-service intent when
            // it is not bound.
            case 19: { // Delete downloaded file
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(idx);
                    if (aItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(aItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", aItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Records the request, then sets the sound at once if storage permission is held, explains
     * with a dialog when Android asks for a rationale, or requests it directly; ringtoneType
     * doubles as the permission request code.
     */
    private void requestRingtonePermission(int ringtoneType, int idx) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = idx;

        if (ContextCompat
            .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    setMediaAsSound(idx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    setMediaAsSound(idx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                // The plain 3 is the alarm case from the context menu and is translated to
                // TYPE_ALARM here and in onRequestPermissionsResult.
                case 3:
                    setMediaAsSound(idx, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showAlertDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can choose the sound kind.
                                ActivityCompat.requestPermissions(Audio29216.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });

        } else {
            ActivityCompat
                .requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which, while back or outside-tap
     * cancellation goes to the separate cancel listener.
     */
    private void showAlertDialog(String message, DialogInterface.OnClickListener onYesNo,
                                 DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onYesNo)
            .setNegativeButton(android.R.string.cancel, onYesNo)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RingtoneManager.TYPE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains, then opens the system write-settings screen for this package; the result arrives
     * in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int permissionType, int idx) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = idx;

        showAlertDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:"
                                + "com.dalvitix.dev27.yorubabibleaudio"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Below API 23 there is no per-app write-settings permission, so access counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Clears the fetch bookkeeping immediately, then posts to the activity's thread to close the
     * progress dialog, fill the fields and open the info dialog.
     */
    void showTrackInfoAsync(final AudioItem item, final ShoutcastMetadata meta) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfoFields(item, meta);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Records whether the item's URL differs from the one last reported unusable.
                    if (isDifferentFromLastHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * With real metadata the title gains the song title after two line separators, for example
     * "T", separator, separator, "S"; the status section lists online state, listeners and
     * bitrate. Otherwise only the item title and description are used.
     */
    private void setTrackInfoFields(AudioItem item, ShoutcastMetadata meta) {
        // Compared by reference, so only the instance that empty() returns counts as empty.
        if (meta != null && meta != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (meta.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + meta.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any nonzero status shows as online.
            trackInfoShoutcast = getString(meta.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline)
                + separator
                + getString(R.string.metadata_current_listeners,
                meta.currentListeners, meta.uniqueListeners)
                + separator
                + getString(R.string.metadata_peak_listeners, meta.peakListeners)
                + separator
                + getString(R.string.metadata_max_listeners, meta.maxListeners)
                + separator
                + getString(R.string.metadata_bitrate, meta.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isDifferentFromLastHtml(String url) {
        // A null URL counts as not different, so no fetch starts for it.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Track Info Dialog
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // Closing by button or cancel clears the flag so onSaveInstanceState
                            // stops saving scroll position.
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
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and drops the pending
                        // item so no info dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;

                view = (TextView) trackInfoView.findViewById(
                    R.id.title_text);
                if (view != null) {
                    // An empty title shows the track_has_no_title string, unlike the other
                    // sections, which are hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(
                    R.id.artist_text);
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

                TextView shoutcastText = (TextView) trackInfoView.findViewById(
                    R.id.shoutcast_text);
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

                TextView descriptionText = (TextView) trackInfoView.findViewById(
                    R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out the new
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
            }
        } else if (id == 3) {
            AudioItem item = pendingItem;

            if (item != null) {
                final AudioItem tmp = item;
                // Live streams fetch stream metadata unless their URL is the last one marked
                // unusable, in which case the dialog opens straight away with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public final void onMetadataLoaded(ShoutcastMetadata meta) {
                                showTrackInfoAsync(tmp, meta);
                            }

                            @Override
                            public final void onError(String url, int status) {
                                // ERROR_NO_PAGE and ERROR_NOT_SHOUTCAST: the server has no usable
                                // 7.html, so it is not asked again.
                                if (status == MetadataFetchTask.ERROR_NO_PAGE
                                        || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        MetadataFetchTask metaTask = new MetadataFetchTask(listener);
                        trackInfoTask = metaTask;
                        metaTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoAsync(item, ShoutcastMetadata.empty());
                    return;
                }

                pendingItem = item;
                // Shared by the asset and remote fetches; a null result blanks every section and
                // the description.
                MetadataListener listener = new MetadataListener() {
                    @Override
                    public final void onMetadataLoaded(TrackMetadata ti) {
                        pendingItem = null;
                        trackInfoTask = null;
                        removeDialog(3);

                        trackInfoTitle = tmp.title;
                        if (ti != null) {
                            trackInfoArtist = ti.artist;
                            trackInfoAlbum = ti.album;
                            trackInfoYear = ti.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = tmp.description;
                        } else {
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = "";
                        }
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Asset items are opened from the playlist folder when one is set, so folder "f"
                // and uri "a.mp3" open "f/a.mp3", and an empty folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfoFields(tmp, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets fetch details from their URI.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item: the progress dialog is closed and the case is logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }

            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE rules
     * it out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for ringtones, that the device has telephony; then SetRingtoneService
     * does the work with the item, folder and type.
     */
    private void setMediaAsSound(int idx, int type) {
        AudioItem item = null;
        String extStorage = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorage)) {
            if (playlist != null) {
                if (playlist.isValidIndex(idx)) {
                    item = playlist.getItem(idx);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (type != RingtoneManager.TYPE_RINGTONE || isPhoneCapable()) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unknown types throw, so callers must pass one of the three RingtoneManager types handled
     * here.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * With a title, appends a parenthesised, comma-separated list of the album, artist and year
     * that are present, plus the URI for remote items; for example title "T", album "A", year "Y"
     * gives "T (A, Y)". Without a title the URI is used, and the result is always wrapped in
     * listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";
        String title;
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
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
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

                result = title;

            } else {
                // An empty or null URI leaves the label empty, so listening_to still wraps an
                // empty string.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    result = item.uri;
                }
            }
        }

        result = getString(R.string.listening_to, result);
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and resumes at its current index, using 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventPrefix();
                getString(R.string.Audio29216_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29216");
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            // When the service holds this list it moves to the previous track; otherwise only this
            // list's cursor moves and the rows redraw.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle and confirms with a toast.
            Playlist.PlaylistMode mode = getShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (mode) {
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
     * Without a menu item yet, the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void setRefreshPending() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, even when the menu item is absent.
     */
    private void clearRefreshPending() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again, then shows either an idle state when the service is not on this
     * list, or the service's duration, position, title and play state, starting the progress
     * ticker while playing.
     */
    private void updateFromService() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            int duration = audioService.getDuration();

            seekBar.setMax(duration);
            // The service text replaces the title only when no title view was cached, no title was
            // set, or the title shows no_track, so an error message stays visible.
            if (titleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int curPosition = audioService.getCurrentPosition();
            if (curPosition != -1) {
                seekBar.setProgress(curPosition);
                setCurrentTimeText(TimeFormatter.format(curPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Each call while playing posts another ticker run after 1000 ms.
                seekBar.postDelayed(progressTicker, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // User drags seek the service only when it is playing this list; the time text follows the
        // thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {

            }

        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the manager to load Audio29216_playlist.json if it is younger than maxAge; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistAsync(long maxAge) {
        Intent msgIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager.action.LOAD", null,
            this, Audio29216_PlaylistManager.class);
        msgIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
            "Audio29216_playlist.json");
        msgIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msgIntent);
    }

    private void savePlaylist() {
        Intent msgIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager.action.SAVE", null,
            this, Audio29216_PlaylistManager.class);
        msgIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
            "Audio29216_playlist.json");
        // The list travels to the manager through its static setter, not through the intent.
        Audio29216_PlaylistManager.setLoadedPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Shows pause only when the service is playing this list; in every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlaylistPlaying()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }

        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateUiFromPlaylistState() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Shuffle keeps the current drawable and gains the accent; the other modes restore the plain
     * icon with the tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced right away by the accent filter on the next line.
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing new toasts.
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

    private void setTotalTimeText(String msg) {
        // Views are looked up lazily and cached; a missing view makes the call a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(msg);
        }
    }

    private void setCurrentTimeText(String msg) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the title view is missing, so later comparisons still
        // see the latest text.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopTimeBlink() {
        // The blink stops only once the time view has been found, and the view is then left
        // visible.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * path.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current
     * track selected when it belongs to the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Skipped entirely without a service or a new list; when the service holds a different
        // playlist the method returns without replacing it.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item there is still the one
                    // playing; otherwise the playing item is searched in the new list by item,
                    // then by URI, and -1 follows when nothing is playing.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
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
                // The new list takes the service's playback state so row icons match what is
                // actually playing.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Ignores every broadcast while the service is on another list, then updates the controls per
     * action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                // The extra must hold a PlaybackState constant name for valueOf to succeed.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // On stop the title is cleared unless it already shows no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateFromService();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused starts the time blink; Preparing, Stopped and Playing stop it through
                    // stopTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows redraw after any state change so their play indicators match.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }

            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text while stopped blanks a title that is
                // not already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                           && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action)) {
                // This is not currently used
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { /* no-op */ }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is shown once the sound has been set.
            } else if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    /**
     * Applies results from the playlist manager: loaded or expanded lists replace this one, a
     * failed load triggers expansion, and errors end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Relevance is checked against the old list before the swap, so a service that was
                // on this list, or on none, is pointed at the new instance.
                boolean relevant = false;
                if (audioService != null) {
                    Playlist aList = audioService.getPlaylist();
                    if (aList == null || aList.isSamePlaylist(playlist)) {
                        relevant = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio29216_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    // The new list takes the stored repeat and shuffle modes, not the ones saved
                    // in the file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateUiFromPlaylistState();
                    // The loaded list is written back at once through the manager.
                    savePlaylist();
                    if (relevant) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateFromService();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }

            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resources.
                expandPlaylist();

            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean relevant = false;
                if (audioService != null) {
                    Playlist sList = audioService.getPlaylist();
                    if (sList == null || sList.isSamePlaylist(playlist)) {
                        relevant = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist aList = Audio29216_PlaylistManager.getLoadedPlaylist();

                if (aList != null) {
                    playlist = aList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateUiFromPlaylistState();
                    if (relevant) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh progress ends even when the manager returned no list.
                clearRefreshPending();

            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the UI here, by ending the refresh progress.
                String stateStr = intent.getStringExtra(
                    "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");

                if (stateStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            clearRefreshPending();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that makes each track's cache entry agree with the cache settings, the files
     * on disk and the service's current playback.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio29216 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Boolean doInBackground(Void[] params) {
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // When the service is on another list, AudioItem.empty() is matched against
                    // each row, so no row counts as active.
                    boolean relevant = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used so that no row
                    // counts as active.
                    AudioItem active = relevant ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int i, len = activity.playlist.size();

                    // Cancellation is checked before each row, so onStop's cancel(true) stops the
                    // pass between rows.
                    for (i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isActive = item.isSameTrack(active);
                            if (audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cItem = audioCacheService.getItem(itemUri);
                                // Pinned entries lose the pin when caching is off or the file is
                                // gone; unpinned DOWNLOADED entries become pinned if the file
                                // exists, otherwise they reset to NONE.
                                if (cItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cItem.fileName))) {
                                        changed = true;
                                        audioCacheService.setPinned(itemUri, false);
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    changed = true;
                                    if (cacheEnabled && activity.cachedFileExists(cItem.fileName)) {
                                        audioCacheService.setPinned(itemUri, true);
                                    } else {
                                        audioCacheService.setStatus(itemUri,
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                CacheItem.CacheState state = cItem.state;
                                // Queued entries download only when auto-download is on and the
                                // item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the active track is reset to STOPPED.
                                    if (!relevant || !isActive) {
                                        changed = true;
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The active row gets STREAMING or PLAYING while the service plays,
                            // PAUSED while paused, and is left as is otherwise.
                            if (relevant && isActive) {
                                if (audioService.isPlaying()) {
                                    changed = true;
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    changed = true;
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and file checks run; playback states are left
                    // untouched.
                    int i, len = activity.playlist.size();
                    for (i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cItem = audioCacheService.getItem(itemUri);
                                if (cItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cItem.fileName))) {
                                        changed = true;
                                        audioCacheService.setPinned(itemUri, false);
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    changed = true;
                                    if (cacheEnabled && activity.cachedFileExists(cItem.fileName)) {
                                        audioCacheService.setPinned(itemUri, true);
                                    } else {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows redraw only if the pass changed something, was not cancelled and the list view
            // still exists.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

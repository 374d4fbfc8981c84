/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a control bar with play, pause,
 * previous, next, shuffle and repeat buttons, a seek bar, and per-track context menus. onCreate
 * builds the playlist from resource arrays or asks Audio29213_PlaylistManager to load or expand
 * it. onStart binds AudioService for playback and AudioCacheService for downloads, then registers
 * local broadcast receivers; onStop saves the playlist, unbinds and unregisters. The activity's
 * playlist is reconciled with the service's playlist whenever either side changes, and service
 * broadcasts drive the title, times, seek bar and blinking pause indicator. Shuffle and repeat
 * modes persist in shared preferences, and ringtone-style actions pass through a
 * settings-then-storage permission sequence.
 */
package com.dalvitix.dev27.yorubabibleaudio;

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
 * Implements the click listener for every transport and indicator button, plus the adapter
 * callbacks for a row's long-press menu and a row tap, so all user input arrives through methods
 * of this class.
 */
public class Audio29213
    extends AndromoActivity
    implements
        View.OnClickListener
        , PlaylistAdapter.ContextMenuListener
        , PlaylistAdapter.TrackClickListener

{

    /* package */ int selectedTrack = -1;

    /**
     * Together with pendingTrackIndex, holds the sound type (1 ringtone, 2 notification, 3 alarm)
     * and the row position across the asynchronous permission round trips. The value -1 means
     * nothing is pending, and every completion, refusal or cancel path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The activity's own playlist. It stays null until built from resources or delivered by the
     * playlist manager. It can be replaced by the service's playlist object in onServiceConnected
     * when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The refresh action item. It is non-null only when the options menu was created while
     * needRefresh was true, so the spinner methods must tolerate null.
     */
    private MenuItem refreshItem;

    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner when it sees this flag. It is saved across configuration changes.
     */
    private boolean startProgressPending;
    /**
     * Decides whether the refresh menu item is kept. onCreate sets it from playlistExpandable on a
     * fresh start, and it is restored from the bundle after recreation.
     */
    private boolean needRefresh;
    /**
     * True when the track resources must be expanded by the playlist manager rather than read
     * directly. It selects the load, save and restart paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter and onServiceConnected play track 0 and clear the flag; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * The three text views are looked up lazily by their setters. titleView is cleared in onStop
     * and playTrack so that refreshPlaybackUi treats the title as unset and rewrites it.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Re-found on every refreshPlaybackUi and nulled in onStop. A null value makes progressUpdater
     * and the POSITION_CHANGED handler skip their updates.
     */
    private SeekBar seekBar;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound is true between onServiceConnected and unbinding or disconnection.
     * bindRequested prevents a second bindService while a connection is still pending. onStop
     * unbinds both services if either flag is set.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean bindRequested;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * A single Toast is reused by showToast, so quick repeated toggles replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Only one of play and pause is visible at a time; setPlayPauseVisibility switches them
     * together.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Background colour applied to the music_controls bar by applyToolbarColors.
     */
    private int toolbarColor;
    /**
     * accentColor tints play, pause, previous, next, the title, both time labels and active
     * indicators; tintColor tints inactive shuffle and repeat indicators. Both keep their initial
     * value until applyColors assigns them.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Flipped by every blinker tick; a tick shows the time label when it is true and hides it when
     * false.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Per-feature switches for the track context menu. They are assigned only here, so the menu
     * offers track info and share and omits the ringtone, notification and alarm entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether to blank the title
     * on stop.
     */
    private String statusText;
    private TrackInfoTask metadataTask;

    // Toggles the visibility of the current time view to make it blink
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Each tick flips the current-time label. Because blinkVisible starts false, the first
        // tick hides the label, the second shows it, and so on. The blinker is started when
        // playback of this playlist is paused, and stopBlink ends it with the label visible.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Called to update the progress bar
    private Runnable progressUpdater = new Runnable()
    {
        // Polls the service once a second. It reschedules itself only while the service reports
        // playing, so pausing or stopping ends the loop after one more tick. A null seekBar (after
        // onStop) or a null service also ends it.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 still goes to setProgress, but the label shows 0:00 instead
                    // of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Created during construction on the UI thread, so runnables posted from track-info callbacks
     * run on that thread and may touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask loadTask;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Both service references come from the binders in the ServiceConnection callbacks.
     * audioService is cleared only in onDestroy, so it can outlive an unbind in onStop.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;

    private static boolean initialized = true;
    /**
     * Static, so one helper instance serves every instance of this activity.
     */
    private static AndromoActivity.AdHelper adGate = new AndromoActivity.AdHelper();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever
     * of refreshAdapter or onServiceConnected first runs with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    //region ADMOB

    @Override
    protected final boolean shouldShowAds()
    {
        // Ad display is delegated to the shared helper with the key "none".
        return adGate.isEnabled(this, "none");
    }

    //endregion ADMOB

    //region THEME

    @Override
    public final String[] getActivityClasses()
    {
        // The list of activity classes comes from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio29213_activity_title);
    }

    /**
     * audio_main must supply R.id.recycler, because onCreate uses the recycler without a null
     * check. The other views are optional and are null-checked everywhere.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    //endregion THEME

    //region LifeCycle

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the control stub, wires the buttons, restores saved state, then picks one of
        // three playlist paths: wait for a manager already at work, request a load of the saved
        // expanded playlist, or build the playlist directly from resources. It finishes with
        // volume routing, the ad, the rotation and the colours.
        super.onCreate(savedInstanceState);

        // Becomes true when the saved state holds an item whose info was being fetched; it forces
        // a zero max age on the playlist load below.
        boolean showingDialog = false;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Import custom toolbar
        setActivityTitle(R.string.Audio29213_activity_title);

        // Import play and pause buttons
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(NO_ID) leaves the inflated root with the id from its own layout rather
        // than giving it a new one. If inflation returns null, the stub is hidden.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // All buttons share this activity as listener; onClick dispatches by view id. Each lookup
        // is null-checked, so a layout without some controls still works.
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is required; setHasFixedSize tells it that adapter changes do not change
        // its own size.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Keys here must match the ones written in onSaveInstanceState. A missing key gives null,
        // false or the default given.
        if (savedInstanceState != null)
        {
            // Recover from rotation
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // lastInfoUrl is stored under this key and read back by isNewInfoUrl.
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                showingDialog = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is shown at once, before any service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh launch, so recreating after rotation does not replay the
        // auto-play request.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is loading or expanding, no new request is sent. The flags are set up,
        // and the spinner starts if an expansion is running.
        boolean playlistLoading =
                Audio29213_PlaylistManager.isLoadingOrExpanding(this);
        if (playlistLoading)
        {
            // After recreation the restored playlistExpandable and needRefresh values are kept
            // rather than recomputed.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio29213_track_types, R.array.Audio29213_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio29213_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29213_track_types, R.array.Audio29213_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The default max age is 86400000 ms, that is 24 hours. When track info was
                // showing or being fetched, 0 is passed instead.
                long expirationMS = 86400000L;
                if ((showingTrackInfo) || (showingDialog))
                    expirationMS = 0;
                loadPlaylist(expirationMS);
            }
            else
            {
                // Builds the playlist from four parallel resource arrays, taking shuffle and
                // repeat modes from preferences. The id is the activity class name, the same id
                // expandPlaylist gives its playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio29213/playlist_270504_214224_29213";
                builder = builder.fromResources(this, R.array.Audio29213_track_files, R.array.Audio29213_track_titles,
                        R.array.Audio29213_track_descriptions, R.array.Audio29213_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad!
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Passing -1 makes applyColors read the accent from the toolbar theme.
        applyColors(-1);
    }

    /**
     * An accent of -1 means taking the primary colour of the toolbar theme; without a toolbar
     * theme accentColor keeps its previous value. tintColor becomes the theme's secondary colour
     * derived from the accent, or the accent itself when there is no toolbar theme. The update
     * indicator methods later override the indicator tint for active modes.
     */
    private void applyColors(int accent)
    {
        if (accent == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            accentColor = accent;
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(accentColor);
    }

    /**
     * A primaryColor of -1 leaves the control bar background unchanged. The foreground colours are
     * always reapplied, and an accentColor of -1 makes applyColors fall back to the theme.
     */
    @Override
    protected final void applyToolbarColors(int primaryColor, int accentColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(accentColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Runs on every return to the foreground: it reloads the player type, binds both services if
     * not already bound or binding, and registers the four local receivers that are currently
     * null. It then refreshes the control bar. Because LocalBroadcastManager is used, only
     * broadcasts sent inside this process reach the receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound in one step, and onStop unbinds both in one step, so the two
        // connections always share the same lifetime.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this,
                    AudioService.class);
            // The start intent carries PLAYER_TYPE 0, the same value the play button and the
            // download-then-play intent send.
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (serviceReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                broadcastManager.registerReceiver(serviceReceiver, serviceFilter);
            }
        }

        // Ringtone service results: success and error actions.
        if (ringtoneReceiver == null)
        {
            IntentFilter saveFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            saveFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, saveFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null)
        {
            IntentFilter saveFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            saveFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            saveFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saveFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            saveFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, saveFilter);
            }
        }
        // The cache receiver subscribes to every AudioCacheService broadcast listed in the array.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                    AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
                    AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
                    AudioCacheService.BROADCAST_STATUS_CHANGE})
                filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // audioService may still be set from an earlier start, since onStop does not clear it.
        // After a restart this call can therefore show live state before the new connection
        // arrives.
        refreshPlaybackUi();

    }

    /**
     * Called when activity is back in the foreground after being stopped.
     */
    @Override
    protected void onRestart()
    {
        // Only expandable playlists react. An EXPANDED status re-runs the expansion, a SAVED
        // status reloads the saved file with a 24-hour max age, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio29213_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Called when the system is about to start resuming another activity.
     * Saves the list position.
     */
    @Override
    protected void onPause()
    {
        // Stores the list scroll position, player state and current track before another activity
        // takes over.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        // Ad!
        super.refreshAds();

        // Reloads the ad into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop()
    {
        // Releases everything onStart acquired: it saves the playlist, cancels the cache task,
        // unbinds both services, unregisters each receiver, and drops the cached seek bar and
        // title views.
        super.onStop();

        // Save the playlist, if valid
        if ((playlistExpandable)
                && (!Audio29213_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds both connections whether the connection completed or was only requested, then
        // clears both flags so onStart binds again.
        if ((serviceBound) || (bindRequested))
        {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling seekBar stops progressUpdater on its next tick. Nulling titleView makes the next
        // setTrackTitle look the view up again.
        titleView = null;
        seekBar = null;
        // stopBlink only acts when currentTimeView was found, and that view is not cleared here.
        stopBlink();

        stopRefreshSpinner();
    }

    /**
     * The final call you receive before your activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // Cancels any running track-info fetch, forgets the pending item and drops the service
        // reference before the base class tears down.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that a replacement instance is about to be created; the value returned is the base
     * class's.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called by the system, as part of destroying an activity due to a configuration change, when it is known that a new instance will immediately be created for the new configuration.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is captured live
     * from its scroll view only while the dialog is showing; otherwise TrackInfoScrollY is not
     * written and the restore uses its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //endregion LifeCycle

    private void expandPlaylist()
    {
        // Asks the playlist manager to expand the resource arrays into a playlist and save it to
        // the JSON file. Beforehand the manager's current playlist is set to an empty builder
        // result with this activity's path, modes and id. The result comes back as
        // PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
        Intent intent = new Intent(
                "com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio29213_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio29213/playlist_270504_214224_29213";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio29213_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio29213_track_files);
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio29213_track_titles);
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio29213_track_descriptions);
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio29213_track_types);
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                "Audio29213_playlist.json");

        // SAVE_AFTER_EXPANDING is true, so the EXPANDED branch of the receiver does not request
        // its own save, unlike the LOADED branch.
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshSpinner();
    }

    //region RECYCLER

    private void refreshAdapter()
    {
        // The first call creates the adapter; later calls only swap in the current playlist. The
        // scroll position saved by saveListPosition is then restored, and pending auto-play is
        // handled.
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(
                    new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio29213));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore listPosition if present
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            int listPosition = sharedPref.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }

        // Auto-play needs both a playlist and a service. Without either, autoPlayTrack and
        // autoPlayPending stay set for onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Precedence groups this as stopped OR (paused AND different playlist). For
                // autoPlayTrack 3: a stopped service plays track 3, while a service playing
                // anything or paused on this playlist is left alone. Either way autoPlayTrack is
                // cleared.
                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist)
                    playTrack(0);

            }
            else
                return;
            autoPlayPending = false;
        }
    }

    //endregion RECYCLER

    //region AUDIOSERVICE

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioConnection =
            new ServiceConnection()
            {
                // Stores the service, refreshes the controls and starts the blinker if this
                // playlist is paused. It then reconciles playlists: a non-empty service playlist
                // that is the same playlist replaces the activity's, so the list shows the
                // service's index and state; an empty or missing one receives the activity's
                // playlist; a different non-empty one is left alone. Pending auto-play then runs,
                // unlike in refreshAdapter, without checking the service state.
                @Override
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    // Cast the IBinder and get the AudioService instance
                    ServiceBinder binder = (ServiceBinder) service;
                    audioService = (AudioService) binder.serviceRef.get();
                    serviceBound = true;

                    refreshPlaybackUi();

                    // Set the active indicator for the track
                    if ((audioService != null) && (isPlayingThisPlaylist()))
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }

                    if ((playlist != null) && (audioService != null))
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if ((servicePlaylist != null)
                                && (servicePlaylist.size() != 0))
                        {
                            // Replace activity playlist with service's
                            if (playlist.isSamePlaylist(servicePlaylist))
                            {
                                // After this the activity and the service share one Playlist
                                // object, so index changes by either side show in the list.
                                playlist = servicePlaylist;
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);

                                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                                if (adapter != null)
                                    adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        else
                        {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                        }

                        if (autoPlayTrack >= 0)
                        {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;

                        }
                        else if (autoPlayPending)
                        {
                            playTrack(0);
                            autoPlayPending = false;

                        }
                    }

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                // Only the flag is cleared; the audioService reference is kept until onDestroy.
                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                    serviceBound = false;

                }
            };

    /**
     * Moves the playlist's current index to the row. When the adapter yields an item and the
     * service exists, it hands the playlist to the service, resets retries and auto-play, and
     * sends the play action with the index through startService. The service therefore runs as a
     * started service and not only as a bound one. Without a service or item, only the index
     * changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()); // will call onStartCommand

            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing titleView makes refreshPlaybackUi, or the next setTrackTitle, write the new
            // track title.
            titleView = null;

            // If the connection is not up, the play intent itself is used to bind.
            // onServiceConnected then refreshes the UI.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Receiver for broadcasts sent by {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * another playlist's state never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action))
            {
                // service state changed
                String stateString = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                // constant; anything else throws.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateString);

                switch (status)
                {
                    // Preparing counts as playing for the buttons, so pause is shown while
                    // progress and time reset to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisibility(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // Stopped resets the seek bar, time and buttons. The title is blanked unless
                    // it already reads the no-track text; for example a title of a track name
                    // becomes empty, while the no-track text stays.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        stopBlink();
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi(); // in case a new service started
                        setPlayPauseVisibility(true);
                        stopBlink();
                        break;
                    default:
                        break;
                }

                // No Playing status-dependent code below this line!

                // use notifyDataSetChanged() to invalidate views
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The new position is applied only while the seek bar is attached; after onStop
                // the broadcast is dropped.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no-track string. Non-empty text is blanked instead when
                // the service is stopped and the title shows something other than the no-track
                // text, so a stopped player does not show the old title again.
                String text = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track))))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    //endregion AUDIOSERVICE

    //region PLAYLISTMANAGER

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's replies in order: loaded, not loaded, expanded, then errors. The
         * first three branches return immediately.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // For a loaded playlist, pushToService becomes false when there is no service or the
            // service holds a different playlist, which also keeps the explicit setPlaylist below
            // away from a null service. The loaded playlist takes the modes from preferences, is
            // synced with the service, shown, written back with savePlaylist and, when allowed,
            // handed to the service again.
            boolean loaded = "com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean pushToService = true;
            if (loaded)
            {
                if ((audioService == null)
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    pushToService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio29213_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (pushToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so one is built by expanding the resources.
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                expandPlaylist();
                return;
            }
            // The same adoption as the loaded branch, without a save because expansion saves by
            // itself. The spinner stops even when the manager returns no playlist.
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                if ((audioService == null)
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    pushToService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio29213_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (pushToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Of the saved and error actions, only the error action passes this test. Errors while
            // saving or loading are ignored; an error while expanding stops the spinner.
            if (!"com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusString = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant exactly, or valueOf
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Only acts once the service is bound. When the service already holds a playlist, its
        // playback state is copied onto newPlaylist. When the two are the same playlist, the
        // selected track is carried over too. The service then always receives newPlaylist, with
        // its retry count reset.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service playlist's own index is trusted only when its item is the one
                    // the service is playing. Otherwise the playing item is searched in
                    // newPlaylist, first as the same item and then by URI, with -1 when nothing is
                    // playing or nothing matches.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or one outside newPlaylist leaves newPlaylist's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Requests the saved playlist file with a maximum age in milliseconds. A PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast answers, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager.action.LOAD",
                null, this, Audio29213_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                "Audio29213_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager saves whatever playlist it holds as current, so the activity's playlist is
     * placed there before the SAVE request starts. Load, save and expand all use the same file
     * name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager.action.SAVE",
                null, this, Audio29213_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                "Audio29213_playlist.json");
        Audio29213_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //endregion PLAYLISTMANAGER

    //region AUDIOCACHE

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Once bound, the cache service is pointed at the shared cache file and merges in this
        // activity's own cache file.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio29213_cache.dat");

        }

        // Clears the bound flag and the metadata task; cacheService itself keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            metadataTask = null;
        }
    };

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Registered in onStart for every cache broadcast and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //endregion AUDIOCACHE

    //region Playlist

    //region preferences

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named preferences file. The list position lives in
        // the activity's private getPreferences file instead.
        return (getSharedPreferences(
                "com.dalvitix.dev27.yorubabibleaudio.AudioActivity", 0));
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default, so a fresh install gives SEQUENTIAL.
     * valueOf never returns null, so the fallbacks to the playlist or the service apply only when
     * no preferences object is returned. A stored name that is not a constant throws.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            ret = Playlist.PlaylistMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (ret == null)
        {
            if (playlist != null)
                ret = playlist.playlistMode;
            else if (audioService != null)
                ret = audioService.getPlaylistMode();
            else
                ret = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return ret;
    }

    /**
     * Same pattern as getShuffleMode for REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            ret = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        if (ret == null)
        {
            if (playlist != null)
                ret = playlist.repeatMode;
            else if (audioService != null)
                ret = audioService.getRepeatMode();
            else
                ret = Playlist.RepeatMode.OFF;
        }
        return ret;
    }

    /**
     * Applies the mode to the activity playlist, shuffling it for SHUFFLE, and to the service
     * playlist. The service list is reshuffled only when its order differs from the activity list,
     * so a shared or already matching list is not shuffled twice. The mode is then persisted, and
     * the optional message is shown as a toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean same = false;
                if (playlist != null)
                    same = servicePlaylist.hasSameOrder(playlist);
                if (!same)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Repeat mode goes to the service through its setter and to the activity playlist's field, is
     * persisted under REPEAT_MODE, and an optional toast confirms it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    //endregion preferences

    // Save the current position so it can be restored later
    private void saveListPosition()
    {
        // Saves the first fully visible row, with NO_POSITION, as in an empty list, stored as 0.
        // When a playlist exists, the playback state name and current index are also saved.
        // refreshAdapter reads listIndex back.
        if (layoutManager != null)
        {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION)
                listPosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listPosition);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    //endregion Playlist

    //region CONTEXTMENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        // Share is either pinned to the action bar with its icon or removed. Refresh is kept only
        // when needRefresh is true; a spinner requested before the menu existed starts now.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is shown, checking the submenu entries that match the modes
        // stored in preferences rather than the playlist fields.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                int submenuItemId = getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem submenuItem = submenu.findItem(submenuItemId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                int submenuItemId;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        submenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem submenuItem = submenu.findItem(submenuItemId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Share text comes from the service when it has a track: the now-playing title unless it
        // is the no-track text, followed by a space and the item's URI for remote items. Otherwise
        // it comes from the playlist's current item through buildNowPlayingText. If both yield
        // nothing, the name for selectedTrack is used.
        boolean consumed = true;
        switch (item.getItemId())
        {
            case R.id.share:
                String text = "";
                if ((audioService != null)
                        && (audioService.hasTrack()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track))))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null)
                            && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0)
                {
                    String title = TrackNames.getName(this, selectedTrack);
                    text = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            // Shuffle choices set consumed to false, so after changing the mode the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on:
                consumed = false;
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                consumed = false;
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            // Repeat choices apply only when a playlist exists; otherwise the item goes to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    consumed = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                break;
            // Always shows the no-current-track message.
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position before re-expanding, so the rebuilt list can scroll back,
            // then logs the refresh twice, with and without a label.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio29213_activity_title);
                Analytics.trackEvent("Audio",
                        "Refresh", "Audio29213");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            default:
                consumed = false;
                break;
        }

        return consumed
                || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists, the activity has a playlist, and the two are the same
     * playlist. Most UI updates are gated on this check.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Invalid positions get no menu. Each entry uses the row position as its item id and the
     * action code as its group id: 6 track info, 1 ringtone (only with telephony), 2 notification,
     * 3 alarm, 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int position)
    {
        if ((playlist == null)
                || ! playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (item != null)
        {
            int groupId = 6;
            menu.add(groupId, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        }

        if ((ringtoneEnabled)
                && (hasTelephony()))
        {
            int groupId = 1;
            menu.add(groupId, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            int groupId = 2;
            menu.add(groupId, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            int groupId = 3;
            menu.add(groupId, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            int groupId = 4;
            menu.add(groupId, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateTrackContextMenu adds every item with the row position as its item id; the group
        // id selects the action.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        // Codes 11 to 19 drive download, playback and cache actions; 1 to 4 and 6 match the
        // entries onCreateTrackContextMenu adds. Handled codes return true, and unknown ones go to
        // the base class.
        switch (item.getGroupId())
        {
            // Download-then-play: only downloadable, non-live items qualify. A play intent for
            // this row is wrapped in a PendingIntent and handed to the cache service, which gets
            // it directly when bound and through a DOWNLOAD intent otherwise.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null)
                            && audioItem.isDownloadable()
                            && (!audioItem.type.isLiveStream()))
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so a new
                        // one does not match and reuse an earlier one for another row.
                        int recallCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio29213_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                        {
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", title);
                        }
                        // The play intent also carries a pending LOAD intent for the saved
                        // playlist file.
                        Intent loadIntent = Audio29213_PlaylistManager.createLoadIntent(this, "Audio29213_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, recallCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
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
                                        "com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }

                            eventName();
                            getString(R.string.Audio29213_activity_title);
                            Analytics.trackEvent("Audio",
                                    "Play", "Audio29213");
                        }
                        else
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Downloads the whole file without auto-play, through the bound service or a DOWNLOAD
            // intent when unbound.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null)
                            && (audioItem.isDownloadable())
                            && (!audioItem.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent preloadIntent = new Intent(
                                    "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", // whole file
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            preloadIntent.putExtra(
                                    "com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                    audioItem.uri);
                            preloadIntent.putExtra(
                                    "com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY",
                                    false);
                            startService(preloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Deletes the cached copy, through the bound service or a DELETE intent when unbound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent preloadIntent = new Intent(
                                    "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            preloadIntent.putExtra(
                                    "com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                    audioItem.uri);
                            startService(preloadIntent);
                        }
                    }

                }
                break;
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getString(R.string.Audio29213_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29213");
                break;
            // Pause and stop (next case) act only when this row is the service's current track in
            // the same playlist, so another row's menu cannot interrupt playback.
            case 16:
                if ((audioService != null) && (playlist != null))
                {
                    boolean isPlaying =
                            playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isPlaying)
                    {
                        // reset the retry count and auto-play
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()); // will call onStartCommand
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null))
                {
                    boolean isPlaying =
                            playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                    if (isPlaying)
                    {
                        // reset the retry count and auto-play
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()); // will call onStartCommand
                        startService(stopIntent);
                    }
                }
                break;
            // For the playing row, seeks to 0 and resets its stored progress. For any other row,
            // only the stored progress is reset, and only when the cache service is bound. The
            // list is redrawn whenever something changed.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean isPlaying =
                            playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                    if (isPlaying)
                    {
                        // reset the retry count and auto-play
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress2(
                                    playlist.getUri(position), 0);
                    }
                    else if (cacheService != null)
                        cacheService.setProgress2(
                                playlist.getUri(position), 0);
                    if ((isPlaying) || (cacheService != null))
                    {
                        // use notifyDataSetChanged() here to invalidate views
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Shares the row's description. A missing item or playlist shows an error toast
            // instead.
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                String title = TrackNames.getName(this, selectedTrack);
                                text = getString(R.string.listening_to, title);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Alarm, notification and ringtone follow one sequence. Where the system-settings
            // write permission is missing, its settings screen is requested first; otherwise the
            // flow goes straight to the storage permission step.
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(
                                3,
                                position);
                    }
                    else
                        requestWriteSettings(3, position);
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(
                                2,
                                position);
                    }
                    else
                        requestWriteSettings(2, position);
                }
                break;
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(
                                1,
                                position);
                    }
                    else
                        requestWriteSettings(1, position);
                }
                break;
            // Remembers the item and shows progress dialog 3; onPrepareDialog then starts the
            // actual info fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the pending type and position first, because the permission answer arrives later in a
     * callback. The type doubles as the permission request code. When permission is already
     * granted, the sound is set at once and the pending values are cleared.
     */
    private void requestStoragePermission(int type, int trackPosition)
    {
        // Store these for use when the permission request returns
        this.pendingRequestType = type;
        this.pendingTrackIndex = trackPosition;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; after the user sees it,
                // the permission is requested again.

                String dialogMsg = getString(R.string.file_save_permission_request);


                showPermissionRationale(
                        dialogMsg,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // Only the positive button requests the permission; the
                                    // negative button and the default case forget the pending
                                    // action.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio29213.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the rationale dialog cancels the pending action as
                                // well.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionRationale(
            String dialogMsg,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the button constant it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(Audio29213.this)
                .setMessage(dialogMsg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm. An empty grant array means
     * the request was cancelled. The pending values are cleared after every code, including ones
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        // Coordinate with the requestStoragePermission method

        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need and, on OK, opens the system screen for this package's write-settings
     * permission with request code 50. onActivityResult retries the storage step from there.
     */
    private void requestWriteSettings(int type, int trackPosition)
    {
        // Store these for use when the permission request returns
        this.pendingRequestType = type;
        this.pendingTrackIndex = trackPosition;

        String dialogMsg = getString(R.string.write_settings_permission_request);

        showPermissionRationale(
                dialogMsg,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));

                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    //region TRACKINFO

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata dialogSCM)
    {
        // The fetch callbacks can call this off the UI thread, so the dialog work is posted to the
        // handler. It drops the progress dialog, fills the info fields and shows dialog 2. Artist,
        // album and year are always blanked here, so only title, stream status and description can
        // appear.
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // The empty metadata is detected by reference to the shared empty instance, as
                    // well as by null.
                    if ((dialogSCM == null)
                            || (dialogSCM == ShoutcastMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSep = System.getProperty("line.separator");
                        if (dialogSCM.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSep + lineSep + dialogSCM.getSongTitle();
                        }
                        else
                            trackInfoTitle = item.title;
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast =
                                getString(dialogSCM.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners,
                                dialogSCM.currentListeners, dialogSCM.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                dialogSCM.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners,
                                dialogSCM.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate,
                                dialogSCM.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    if (!isNewInfoUrl(item.uri))
                        Analytics.trackEvent("Audio",
                                "Show Track Info", "Invalid 7.html");
                    else
                        Analytics.trackEvent("Audio",
                                "Show Track Info", "Valid 7.html");
                }
            });
    }

    /**
     * A null URL is never new; any other URL is new unless it equals lastInfoUrl.
     */
    private boolean isNewInfoUrl(String urlString)
    {
        return (urlString != null)
                && (!urlString.equals(lastInfoUrl));
    }

    /**
     * The running info fetch, cancelled by the progress dialog's cancel action and in onDestroy.
     * pendingInfoItem, the item being fetched, is saved across recreation, and lastInfoUrl is
     * volatile because fetch threads may read it.
     */
    TrackInfoTask2 trackInfoTask;
    /* package */ AudioItem pendingInfoItem;
    /* package */ boolean showingTrackInfo;
    /* package */ volatile String lastInfoUrl;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ int trackInfoScrollY;

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the fetch. Dialog 2 shows
     * the track info and keeps its inflated view in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can reach its children. OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case 3:
            {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // removeDialog discards the managed dialog, so the next
                                // showDialog(3) builds a new one and runs onPrepareDialog again.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            }
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /* package */ View trackInfoView;

    /**
     * For dialog 2, each optional section hides its heading, divider and text when its value is
     * empty, and the title falls back to a fixed string. For dialog 3, every preparation starts a
     * fresh fetch chosen by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if ((showingTrackInfo)
                    && (trackInfoView != null))
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0))
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would have no content height to scroll into.
                            scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    } );
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

            }
        }
        else if (id == 3)
        {
            AudioItem item = pendingInfoItem;
            if (item != null)
            {
                // Live streams fetch metadata only for a URL different from lastInfoUrl; otherwise
                // the dialog opens with empty metadata straight away.
                if (item.type.isLiveStream())
                {
                    if (isNewInfoUrl(item.uri))
                    {
                        pendingInfoItem = item;
                        AudioItemCallback callback = new AudioItemCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    pendingInfoItem = item;
                    TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            // Asset paths get the playlist folder as a prefix when one is set; for
                            // example a folder "audio" and a URI "a.mp3" open "audio/a.mp3".
                            String assetPath = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder)))
                                assetPath = folder + "/" + assetPath;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                                handler.post(new TrackInfoErrorTask(this, item));
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Without a pending item, a toast runnable is posted and the failure is logged.
                if (handler != null)
                    handler.post(new TrackInfoToastTask(this));

                Analytics.trackEvent("Audio",
                        "Show Track Info", "Error (AudioItem null)");

            }
        }
    }

    //endregion TRACKINFO

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen the permission is checked again. If granted and an
        // action is pending, the storage step runs; otherwise the pending action is forgotten.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Retry the pending ringtone action upon return of permission
                if ((pendingRequestType != -1)
                        && (pendingTrackIndex != -1))
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion CONTEXTMENU

    //region RINGTONES

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported phone type of NONE
     * returns false, which blocks the ringtone entry.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams are rejected, and
     * so are ringtones on devices without telephony. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the sound type.
     */
    private void setAsSound(int itemPosition, int type)
    {
        // Check if writing to external storage possible
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState))
        {
            if (playlist != null)
            {
                AudioItem audioItem = (playlist.isValidIndex(itemPosition))
                        ? playlist.getItem(itemPosition)
                        : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String typeName = getSoundTypeName(type);
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony())
                            && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent saveIntent = new Intent(this, SetRingtoneService.class);
                        saveIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        saveIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        saveIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(saveIntent);
                    }
                }
                else
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getSoundTypeName(type);
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Formats the title with up to three details in brackets. For example title "A", artist "B",
     * no album and year "Y" give "A (B, Y)". Remote items append a space and the URI. Without a
     * title the URI alone is used, and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null)
                    && (title.length() > 0))
            {
                String desc1 = item.artist;
                String desc2 = item.album;
                String desc3 = item.year;
                boolean d1 = (desc1 != null)
                        && (desc1.length() > 0);
                boolean d2 = (desc2 != null)
                        && (desc2.length() > 0);
                boolean d3 = (desc3 != null)
                        && (desc3.length() > 0);
                if (d1 || d2 || d3)
                {
                    title += " (";
                    if (d1)
                    {
                        title += desc1;
                        if (d2)
                        {
                            title += ", " + desc2;
                            if (d3)
                                title += ", " + desc3;
                        }
                        else if (d3)
                            title += ", " + desc3;
                    }
                    else if (d2)
                    {
                        title += desc2;
                        if (d3)
                            title += ", " + desc3;
                    }
                    else if (d3)
                        title += desc3;
                    title += ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                text = title;
            }
            else
            {
                String url = item.uri;
                if ((url != null)
                        && (url.length() > 0))
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    //endregion RINGTONES

    //region LISTENERS

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as a row no longer attached, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        eventName();
        getString(R.string.Audio29213_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio29213");
    }

    //endregion LISTENERS

    //region CONTROLS

    @Override
    public void onClick(View view)
    {
        // Dispatches on view id. Play hands the activity playlist to the service even if it holds
        // another playlist. Previous and next go through the service only when it plays this
        // playlist; otherwise they move the local selection and redraw. Shuffle toggles, and
        // repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()); // will call onStartCommand
                // The index may be -1 when the playlist has no current track, since -1 marks no
                // current index throughout this class.
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getString(R.string.Audio29213_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29213");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(
                        new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass())); // will call onStartCommand
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass())); // will call onStartCommand
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
                startService(
                        new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass())); // will call onStartCommand
            else if (playlist != null)
            {
                playlist.previous();

                // use notifyDataSetChanged() to invalidate views
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
                startService(
                        new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass())); // will call onStartCommand
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // use notifyDataSetChanged() to invalidate views
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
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
     * Re-finds the seek bar each time. When the service plays this playlist, the bar is enabled
     * and sized to the duration, and position, total time and title come from the service. The
     * one-second poller restarts while playing, and a listener forwards user drags. Otherwise
     * every control is reset to the idle state.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when no title view is cached or the title is unset or
                    // reads no-track, so an error or status text already shown is not overwritten.
                    if ((titleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, so the poller's own setProgress calls do not seek
                        // the player back. The time label follows the drag even when another
                        // playlist is playing.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                setPlayPauseVisibility(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Pause shows only when playback is reported and the service plays this playlist; in every
     * other case play shows.
     */
    private void setPlayPauseVisibility(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the accent tint; every other mode resets the
     * icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK take the accent tint, while
     * OFF and anything else use the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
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
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both time setters look their view up once and do nothing when the layout lacks it.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is updated before the view check, so the text survives into onSaveInstanceState
     * even when the view is missing.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    // Stops blinking and leaves the current time view visible
    private void stopBlink()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //endregion CONTROLS

    //region CACHE

    private boolean isCachedFileAvailable(String fileName)
    {
        // True only with a bound cache service and a non-empty file name whose path, as resolved
        // by the service, exists on disk.
        return (cacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * An asynchronous task that synchronizes the cache states of the playlist's
     * items in a background thread.
     */
    final class PlaylistCacheTask
            extends AsyncTask<Object, Void, Object>
    {
        /**
         * The activity whose playlist and services the task reads; it is used on the background
         * thread and on the UI thread, so it must be set before execute.
         */
        Audio29213 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraws the list only when the run was not cancelled and reported a change.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && (activity.recycler != null))
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Updates the cache state of each playlist item.
         *
         * @param args No additional arguments
         * @return Boolean.TRUE if any cache state changed
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean updated = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null)
                    && (activity.cacheService != null))
            {
                // Both settings are read once per run, so toggling them mid-run takes effect on
                // the next run.
                boolean downloadEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, items are compared with an empty
                    // item, so no row counts as current.
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; index++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A pinned item stays pinned only while downloads are enabled and
                                // its file exists. A DOWNLOADED item becomes pinned under the same
                                // test, or drops back to NONE.
                                if (cacheItem.pinned)
                                {
                                    if (!(downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setPinned(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items start downloading if
                                // downloadable and not live.
                                if ((queueEnabled) && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && (!item.type.isLiveStream()))
                                        activity.cacheService.download(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!samePlaylist || !isCurrent)
                                    {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This runs whether or not the
                            // item is downloaded.
                            if (samePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the pinned and downloaded checks run.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; index++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    // A pinned item whose file still exists is left untouched and
                                    // not counted as a change.
                                    if (downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setPinned(uri, false);
                                }
                                else
                                {
                                    // Downloaded items in any state other than DOWNLOADED are
                                    // skipped here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setPinned(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // The boxed flag reaches onPostExecute, which casts it back to Boolean.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    //endregion CACHE

    //region REFRESH

    private void startRefreshSpinner()
    {
        // Expanding the refresh action view shows the spinner. If the menu is not created yet, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else
            startProgressPending = true;
    }

    /**
     * Always clears the remembered request, even when there is no menu item to collapse.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressPending = false;
    }

    //endregion REFRESH

    @Override
    protected final String getActivityType()
    {
        // Returns the fixed type string "Audio".
        return "Audio";
    }
}

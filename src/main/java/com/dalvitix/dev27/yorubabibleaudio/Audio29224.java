/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService by starting it with action
 * intents. onCreate either builds the playlist from four parallel resource arrays or asks
 * Audio29224_PlaylistManager to load or expand it; the result comes back as a local broadcast to
 * PlaylistManagerReceiver, which installs the playlist, hands it to the service and refreshes the
 * adapter. onStart binds the audio and cache services and registers four local receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so these two methods must stay paired.
 * Service broadcasts are mirrored into the seek bar, time labels, title, play/pause buttons and a
 * blinking time label while paused. Shuffle and repeat modes persist in shared preferences, and a
 * per-track context menu offers track info dialogs, sharing, cache actions and setting a track as
 * a system sound through a chain of permission requests.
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

// Activity that lists and plays the Audio29224 playlist.
public class Audio29224 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener {
    private static boolean enabledByDefault = true;
    /**
     * One helper shared by every instance of this activity; shouldShowAds asks it whether ads are
     * on for the "none" key.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and compared against the no_track string before the title is
     * overwritten.
     */
    private String statusText;
    /**
     * Holds the controls' background only after applyToolbarColors receives a color other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first connection, so every use checks it first.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Null until the cache service connects; delete and download actions then fall back to
     * starting the service with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog layout, inflated once in onCreateDialog(2) and reused by
     * onPrepareDialog and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved and restored so a recreated dialog reopens at the
     * same place; reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. They are written by showTrackInfo or the metadata
     * listener, saved in onSaveInstanceState and read back in onCreate so dialog 2 can be refilled
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. A non-null value
     * restored in onCreate marks a pending info request and forces the playlist load age to 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * URI of the last live stream whose status page failed. isNewInfoUrl compares against it, and
     * a match skips the network fetch and shows the item with empty metadata. It is saved under
     * the "LastBad7Html" key.
     */
    volatile String lastInvalidInfoUrl;
    /**
     * True when the track resources must be expanded by the playlist manager; it gates the load,
     * save and expand calls in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are available; it is
     * cleared after use so a later rebind does not restart playback.
     */
    private boolean pendingAutoSelect;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu is built or when refresh is removed;
     * showRefreshAction falls back to progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Index handed to TrackNames.getName for the fallback share text when no other title is found;
     * it starts at -1.
     */
    int currentTrackIndex = -1;
    boolean showingTrackInfo;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track waiting on a permission result,
     * or -1 when nothing is pending. The type also serves as the runtime permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused for mode messages, so a quick series of taps replaces the text instead of
     * queueing several toasts.
     */
    private Toast statusToast = null;
    /**
     * The list's playlist. onServiceConnected may replace it with the service's own instance when
     * both describe the same playlist, after which both sides share one object.
     */
    private Playlist playlist;
    private TrackInfoTask cacheBinding;
    /**
     * Views looked up lazily by the setters; seekBar and trackTitleView are cleared in onStop and
     * playTrack to force a fresh lookup and, for the title, a refresh from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Initial colors, overwritten by applyThemeColors as soon as onCreate runs; primary marks
     * active controls and secondary marks inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only when the connection arrives, while serviceBindRequested records
     * that bindService was called; onStop keys its unbinding on the second flag.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the ringtone, notification and alarm entries in the track context menu;
     * all start false here.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Alternates on each blinker tick to show or hide the current time label.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the thread that
     * created the activity, where dialogs and toasts may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is consumed
     * once, either in onServiceConnected or in refreshPlaylistAdapter, whichever finds both
     * service and playlist ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Called when a track in the playlist is clicked.
     *
     * @param position The position of the track that was clicked.
     */
    @Override
    public final void onTrackClick(int position) {
        // A negative position, such as -1 from a row no longer in the adapter, is ignored so no
        // playback is requested.
        if (position < 0) return;

        // The analytics event below is sent whether or not the service was ready to play.
        playTrack(position);

        getEventName();
        getString(R.string.Audio29224_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio29224");
    }

    /**
     * Moves the playlist's current index, then, only when the adapter has an item at that position
     * and the service is bound, gives the service this playlist, resets its retry count, turns off
     * auto-play and starts it with its play action and the track index. If the connection has not
     * arrived yet, it also binds with the same intent so onServiceConnected refreshes the UI;
     * otherwise the UI is refreshed at once. recyclerView must already exist.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The action and class come from the bound service itself, so the intent reaches the
            // same service class that is bound.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached view makes updatePlaybackUi look the title up again and rewrite
            // it from the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * On connection the UI is refreshed, blinking resumes if this playlist is paused, and the two
     * playlists are reconciled: if the service's non-empty playlist is the same as ours, the
     * activity and adapter adopt the service's instance so both track one current index; if the
     * service has none or an empty one, ours is handed over. A pending auto-play track then wins
     * over pendingAutoSelect, and both are cleared so a later reconnect does not replay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef;
            // the result is checked for null before each later use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused track shows the current time blinking; onStop stops the blinker, so it is
            // restarted here.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) blinker.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // Update adapter with the service's playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No playlist assigned to service; assign it now.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Check for tracks to autoPlay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoSelect = false;
                } else if (pendingAutoSelect) {
                    playTrack(0);
                    pendingAutoSelect = false;
                }
            }

            // The indicators are redrawn from the saved modes even when no playlist exists yet.
            updateModeIndicators();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference and serviceBindRequested
            // stays true, so onStop still unbinds the connection.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is taken from the binder; the calls below select the shared cache
            // file first and then merge this activity's own cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio29224_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheBinding is dropped together with the flag when the cache service goes away.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible, producing the paused
     * blink; stopBlinking stops it and forces the label visible again.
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
     * Refreshes the seek bar and time label from the service and reposts itself every 1000 ms only
     * while the service reports playing, so the loop ends on pause or stop. A position of -1 shows
     * "0:00". Because onStop clears seekBar, the check below also ends the loop once the activity
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected final boolean shouldShowAds() {
        // Ad display is decided by the shared helper for the "none" key.
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio29224_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // The audio_main layout must provide the recycler, music_controls stub and content ad ids
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: views and the list are set up first, then saved dialog and title
        // state is restored, then the launch intent's auto-play track is read, and only then is
        // the playlist loaded, expanded or built, so refreshPlaylistAdapter finds the list and the
        // auto-play value in place.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio29224_activity_title);

        // The control bar is a ViewStub filled with music_controls; with an inflated id of -1
        // (View.NO_ID) the inflated root keeps the id from its own layout, which
        // applyToolbarColors later finds as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached; setPlayPauseVisible uses the same lazy lookup.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // All six controls share this activity as click listener, and onClick dispatches on the
        // view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoredTrackInfoDialog = false;
        // restoredTrackInfoDialog becomes true when the info dialog was showing or a fetch was
        // pending; it later forces a playlist load with a maximum age of 0.
        if (savedInstanceState != null) {
            restoredTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfoDialog;
            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is written straight back to the view so it survives rotation
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not start the same
        // track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoSelect = false;

        // When the manager is idle, an expandable playlist is requested from the manager and
        // arrives later through PlaylistManagerReceiver, while a fixed playlist is built at once
        // from the four resource arrays with the saved shuffle and repeat modes and the class name
        // as id.
        if (!Audio29224_PlaylistManager.isLoadingOrExpanding(this)) {
            // The PlaylistManager is idle, so start a new playlist load or build the playlist from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29224_track_types, R.array.Audio29224_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 60*60*24*1000 = 86,400,000 ms normally, and 0 when an info
                // dialog or fetch is being restored.
                long maxAgeMS = (restoredTrackInfoDialog || showingTrackInfo) ? 0 : (60 * 60 * 24 * 1000);  // 24 hrs
                loadPlaylist(maxAgeMS);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio29224/playlist_270504_214224_29224";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio29224_track_files,
                    R.array.Audio29224_track_titles, R.array.Audio29224_track_descriptions, R.array.Audio29224_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy: a fresh start recomputes the flags, while a restore keeps the
            // values read from the bundle. If it is expanding, refresh progress is shown and the
            // result arrives through the receiver registered in onStart.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio29224_track_types, R.array.Audio29224_track_files);
            }
            if (Audio29224_PlaylistManager.isExpanding(this)) {
                // Reconnect to pending expand operation
                showRefreshAction();
            }
        }

        // Let the hardware volume keys control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into the layout's ad container; refreshAds repeats the same
        // call.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // The display's current rotation is recorded once here.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the colors from the toolbar theme instead of taking a
        // given color.
        applyThemeColors(-1);
    }

    /**
     * With -1 the primary color comes from the toolbar theme when one is set, otherwise the given
     * color is used. The secondary color equals the primary unless the theme derives one from it.
     * Primary tints play, pause, previous and next, the title and both time labels; secondary
     * tints the shuffle and repeat indicators, which switch to primary only while their mode is
     * on.
     */
    private void applyThemeColors(final int color) {
        int themeRes;

        // Apply base primary theme color.
        if (color == -1) {
            themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            primaryColor = color;
        }
        // Without a toolbar theme the indicators use the primary color too.
        secondaryColor = primaryColor;

        themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int bgColor, final int themeColor) {
        // A background of -1 leaves the control bar as it is; only the foreground colors are
        // reapplied.
        if (bgColor != -1) {
            controlsBackgroundColor = bgColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(themeColor);
    }

    /**
     * Returns "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended.
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Binds both services only when no bind is outstanding, so repeated onStart calls without
     * onStop do not bind twice. Each receiver is created and registered only while its field is
     * null, and onStop nulls the field after unregistering, which keeps one registration per
     * start. updatePlaybackUi at the end shows the idle state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The start action and PLAYER_TYPE 0 travel with the bind intent; the cache service is
            // bound in the same block so both unbinds in onStop follow the same flag.
            Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The five service broadcasts handled by AudioServiceReceiver: state, now-playing
            // text, position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            // Playlist manager results; the action names carry this activity's prefix, so results
            // for other playlists are not delivered here.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29224.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // All nine cache service broadcasts go into one filter for a single receiver.
            for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_STATUS_CHANGE})
                filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are rechecked when returning from the stopped state: an EXPANDED
     * status expands again, a SAVED status reloads with a 24-hour maximum age, and any other
     * status does nothing. Ads are refreshed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio29224_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000);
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
    protected void onUserLeaveHint() {
    }

    /**
     * The list position and playlist state are written on every pause, so they are stored even if
     * the process is later killed without onStop.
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

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, unregisters the four receivers and clears cached views,
     * which also ends the progress polling loop. The bind flags and receiver fields are reset so
     * the next onStart starts again from scratch.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio29224_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // both unbinds depend on the bind request flag.
        if (serviceBindRequested) {
            unbindService(audioServiceConnection);
            unbindService(audioCacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // With these cleared, the next updatePlaybackUi looks both views up again and writes the
        // title afresh.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blinker again after the next bind if the track is still paused.
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // The running info task is cancelled and references are dropped before the superclass
        // tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked true here and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending, which onCreate treats as a pending info
        // dialog.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastInvalidInfoUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept in the field but not written.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registers a template playlist (path, modes and class-name id) with the manager before
     * starting the EXPAND intent, which names the four resource arrays, the JSON file name and a
     * request to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and refresh
     * progress is shown until then.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29224.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio29224_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio29224/playlist_270504_214224_29224";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.playlistMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio29224_PlaylistManager.setLastPlaylist(playlistBuilder.build());

        expandPlaylistIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29224_track_files);
        expandPlaylistIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29224_track_titles);
        expandPlaylistIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29224_track_descriptions);
        expandPlaylistIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29224_track_types);
        expandPlaylistIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29224_playlist.json");
        expandPlaylistIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        showRefreshAction();
    }

    // ---------- Playlist Adapter ----------

    private void refreshPlaylistAdapter() {
        // The adapter is created on first use, with this activity as context, context menu
        // listener and click listener, and later only given the new playlist. The list scroll is
        // restored from the "listIndex" value written by savePlaybackState.
        if (recyclerView == null) return;

        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
        if (recyclerViewAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio29224);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerViewAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // getPreferences opens the file private to this activity class, separate from the mode
            // file used by getPrefs.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If the service is not bound yet, any auto-play request stays pending for
        // onServiceConnected. Playback starts only when the service is stopped, or paused on a
        // different playlist, so running playback is not interrupted; autoPlayTrack is cleared
        // even when nothing was started.
        if ((playlist != null) && (audioService != null)) {
            // If an autoPlay track is specified, start playback.
            if (autoPlayTrack >= 0) {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !playlistsEqual) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoSelect) {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !playlistsEqual) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the flags are left untouched.
                return;
            }

            pendingAutoSelect = false;
        }
    }

    // ---------- Menu Methods ----------

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, so every activity that opens the same
        // name reads the same modes.
        return Audio29224.this.getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
     * enum name under REPEAT_MODE, which getRepeatMode reads back with valueOf. The menu passes
     * null and gets no toast; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String REPEAT_MODE_KEY = "REPEAT_MODE";
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The local playlist is reshuffled when shuffle turns on. The service's playlist is reshuffled
     * only when hasSameOrder says its order differs from the local one, or when there is no local
     * playlist. Turning shuffle off only changes the mode and reshuffles nothing. The mode name is
     * stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
                editor.putString(SHUFFLE_MODE_KEY, playlistMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name is read with OFF as the default, so valueOf returns a constant or throws
     * IllegalArgumentException for an unknown name. The fallback through the playlist, the service
     * and OFF therefore runs only when no preferences object was obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String REPEAT_MODE_KEY = "REPEAT_MODE";
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode with SEQUENTIAL as default; the playlist and service are
     * consulted only when no preferences object was obtained.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), and when a playlist exists its
     * state name and current index. Without a layout manager nothing at all is written.
     */
    private void savePlaybackState() {
        int index;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
        } else {
            return;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String listIndexKey = "listIndex";
                editor.putInt(listIndexKey, index);

                if (playlist != null) {
                    final String playlistStateKey = "playerState";
                    editor.putString(playlistStateKey, playlist.state.name());
                    final String currentTrackKey = "currentTrack";
                    editor.putInt(currentTrackKey, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The share item is pinned to the action bar with its icon when enabled and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set; its reference lets
     * showRefreshAction expand it, and a request deferred earlier through progressWhenReady is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();          // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    // Prepare the Screen's standard options menu to be displayed.
    // This is called right before the menu is shown, every time it is shown.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu opens and checks the radio items matching the stored modes; for
        // example a stored ONE_TRACK checks repeat_mode_single.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = (subMenuItem != null) ? subMenuItem.getSubMenu() : null;
        MenuItem menuItem = (subMenu != null) ? subMenu.findItem((getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on) : null;
        if (menuItem != null) {
            menuItem.setChecked(true);
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        subMenu = (subMenuItem != null) ? subMenuItem.getSubMenu() : null;
        if (subMenu != null) {
            int repeatMode = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
                case OFF:
                    repeatMode = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatMode = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatMode = R.id.repeat_mode_all;
                    break;
            }
            menuItem = subMenu.findItem(repeatMode);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	// Pick a menu item from the options menu.
    // This is called when the user selects one of the menu options.
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each handled case returns true; unhandled items, and the shuffle items, whose handled
        // flag stays false, also go to the superclass.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                android.widget.Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            // The list position is saved before the playlist is expanded again, and refresh events
            // go to analytics with and without the activity label.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio29224_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio29224");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            }

            case R.id.share: {
                // With a track loaded in the service, the text is the listening_to string
                // formatted with the service's now-playing text (unless it is empty or equals
                // no_track), followed by the URI for remote items. Otherwise the playlist's
                // current item is formatted by getNowPlayingText. If the text is still empty, the
                // TrackNames name for currentTrackIndex is used.
                String nowPlayingText = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    // Just share the currently playing track.
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    // Append the URI that's playing.
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.isRemote()) {
                        // A space separates the URI only when some text precedes it.
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        String description = item.uri;
                        nowPlayingText += description;
                    }
                } else {
                    // No track playing; use the playlist's current track.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem item = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(item);
                    }
                }

                // If no track title found, use the default share text.
                if (nowPlayingText.length() == 0) {
                    // The fallback text comes from TrackNames for currentTrackIndex.
                    String trackTitle = TrackNames.getName(this, currentTrackIndex);
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                }

                // Send "now playing" text to the user using a share intent.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;

                break;
            }

            case R.id.stop: {
                // Stop is sent only when the service is bound, but the item counts as handled
                // either way.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        return (handled) ? true : super.onOptionsItemSelected(menuItem);
    }

    // ---------- Context Menu Method ----------

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and its playlist is the same as ours; receivers and
        // controls use it to ignore playback of other playlists.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            final AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                String title = audioItem.title;
                menu.setHeaderTitle(title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneEnabled) && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the track index; -1 goes straight to the superclass.
        int index = item.getItemId();

        if (index == -1) return super.onContextItemSelected(item);

        // Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 19 act on the cache or playback.
        // Each handled group returns true even when its preconditions fail.
        switch (item.getGroupId()) {
            // The item is stored and progress dialog 3 shown; its onPrepareDialog starts the
            // metadata fetch for trackInfoItem.
            case 6: {  // Track info
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        trackInfoItem = playlistItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            case 4: {  // Track Share
                // A missing playlist or item gives an error toast, and the share intent is started
                // only when it was built.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String nowPlayingText = getNowPlayingText(playlistItem);

                            // If no track title found, use the default share text.
                            if (nowPlayingText.length() == 0) {
                                String trackTitle = TrackNames.getName(this, currentTrackIndex);
                                nowPlayingText = getString(R.string.listening_to, trackTitle);
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(Audio29224.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio29224.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                return true;
            }

            // With permission to write system settings the storage step follows at once; otherwise
            // the user is sent to the settings screen and onActivityResult resumes the flow.
            case 1: {  // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                return true;
            }

            case 2: {  // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                return true;
            }

            case 3: {  // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                return true;
            }

            // Deletes the cached file directly when the cache service is bound; otherwise a DELETE
            // intent starts the service with the item's URI.
            case 19: {
                // Delete the cached file of the item.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(playlistItem.uri);
                        } else {
                            // Queue delete operation...
                            Intent audioCacheIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", playlistItem.uri);
                            startService(audioCacheIntent);
                        }
                    }
                }

                return true;
            }

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13: {
                // Cancel the item's download.
                if ((audioCacheService != null) && (playlist != null)) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }

                return true;
            }

            // Only downloadable items that are not live streams are downloaded, with auto-play off
            // in the intent fallback.
            case 12: {
                // Download the audio resource associated with the item.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if ((playlistItem != null) && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(playlistItem.uri);
                        } else {
                            // Queue download operation...
                            Intent audioCacheIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", playlistItem.uri);
                            audioCacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
                            startService(audioCacheIntent);
                        }
                    }
                }

                return true;
            }

            // Both play groups call playTrack and send the same analytics event.
            case 14: {
                // Play the associated audio item.
                playTrack(index);

                getEventName();
                getString(R.string.Audio29224_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29224");

                return true;
            }

            case 15: {
                // Play the associated audio item.
                playTrack(index);

                getEventName();
                getString(R.string.Audio29224_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29224");

                return true;
            }

            // Stop is sent only when this track is the service's current one in our playlist.
            case 17: {
                // Stop the track if it is the current one.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }

            // For the current track the player seeks to 0; the cached progress is reset for any
            // track when the cache service is bound. The list is redrawn only if something was
            // reset.
            case 18: {
                // Reset the playback position of the track.
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Builds a PLAY intent with the track index, player type, playlist id, manager prefix,
            // title and a PendingIntent that reloads the playlist file, and wraps it in a
            // PendingIntent for the cache service to fire once the download completes. Fresh
            // request codes from IdGenerator keep these PendingIntents from matching earlier ones,
            // since extras do not count when the system compares PendingIntents.
            case 11: {
                // Download the item and play it once downloaded.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if ((playlistItem != null) && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        final int requestId = IdGenerator.next();
                        final Playlist lastPlaylist = playlist;
                        final String lastAudioTitle = playlistItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                        if (lastPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", lastPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", Audio29224_PlaylistManager.getActionPrefix());
                        if ((lastAudioTitle != null) && !lastAudioTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", lastAudioTitle);
                        }
                        Intent loadIntent = Audio29224_PlaylistManager.createLoadIntent(this, "Audio29224_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // Queue download operation...
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(playlistItem.uri, false, true, pendingIntent);
                            } else {
                                Intent audioCacheIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", playlistItem.uri);
                                audioCacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
                                audioCacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(audioCacheIntent);
                            }

                            getEventName();
                            getString(R.string.Audio29224_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio29224");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            case 16: {
                // Pause the track if it is the current one.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request, then checks storage permission. Without it, a rationale dialog
     * or a direct request follows, with the sound type (1 to 3) as request code for
     * onRequestPermissionsResult. With it, the type maps to the RingtoneManager type and the
     * pending state is cleared at once.
     */
    private void setSoundWithPermission(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The field was just set to type, so the request code matches
                                    // the one onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(Audio29224.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;

                                // Declining or any other button drops the pending request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A result array can be empty when the request is interrupted, hence the length check. The
        // pending state is cleared whatever the outcome.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The positive button opens the system screen for changing settings for this package, with
     * request code 50, which onActivityResult checks; declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            final int MANAGE_WRITE_SETTINGS_REQUEST = 50;
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
                            startActivityForResult(writeSettingsIntent, MANAGE_WRITE_SETTINGS_REQUEST);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },

            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs an explicit grant; earlier versions allow it.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the task and item at once, then posts to the handler to replace progress dialog 3
     * with info dialog 2. With stream metadata, the title becomes the item title, two line
     * separators and the song title; for example "Station A" and "Song B" give "Station A", a
     * blank line, then "Song B". Artist, album and year stay empty. The analytics label reads
     * "Invalid" when the URI matches the last failed one.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Set the track info results here...
                    if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Any non-zero status reads as online. The listener, peak, max and
                        // bitrate lines follow, one per line.
                        trackInfoShoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    if (isNewInfoUrl(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewInfoUrl(final String url) {
        // A null URL counts as not new, so no fetch is started for it.
        return (url != null) && !url.equals(lastInvalidInfoUrl);
    }

    /**
     * Managed dialogs: id 2 is the info dialog and id 3 the progress dialog. A created dialog is
     * reused until removeDialog, while onPrepareDialog runs on every showDialog, so content is
     * filled there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;

        switch (id) {
            case 2:
                // The item info dialog UI if the dialog has never been created before
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // Closing the info dialog either way clears the flag that
                            // onSaveInstanceState stores.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog so the next
                        // request creates a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // If the flag is off or the view is missing, the dialog keeps its previous contents.
            if (!showingTrackInfo || (trackInfoView == null)) return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is deferred to a posted runnable so it runs after the new
                        // text has been laid out and the restored offset can apply.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Only URLs that have not failed before are fetched; a known bad URL shows the
                    // item at once with empty metadata.
                    if (isNewInfoUrl(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        final MetadataFetchTask.DownloadListener taskListener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String url, int status) {
                                // Don't request this stream's status page again. The task then
                                // delivers empty metadata, so the dialog still opens, showing the
                                // item's own title and description.
                                lastInvalidInfoUrl = audioItem.uri;
                            }
                        };

                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(taskListener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    final MetadataListener taskListener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // Tags that cannot be read still show the dialog, with artist, album
                            // and year left empty.
                            removeDialog(3);
                            trackInfoTask = null;
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoItem = null;
                            showDialog(2);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };

                    // Asset items are opened from the APK's assets, prefixed with the playlist
                    // folder when one is set; for example folder "audio" and URI "gen1.mp3" open
                    // "audio/gen1.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetFileName = audioItem.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                assetFileName = audioFolder + "/" + assetFileName;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed, which leads to the error toast below.
                            AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio29224.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask streamingInfoTask = new RemoteTrackInfoTask(taskListener);
                        trackInfoTask = streamingInfoTask;
                        streamingInfoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // The dialog is removed on the handler so it happens after this prepare call
                // returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio29224.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 matches the request code used in requestWriteSettings; if writing is now allowed and
        // a request is pending, the storage permission step runs next, otherwise the request is
        // dropped.
        final int MANAGE_WRITE_SETTINGS_REQUEST = 50;
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean telephony = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return telephony;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has telephony, each
     * failure ending with its own toast. The item, folder and type then go to SetRingtoneService.
     */
    private void setAsSystemSound(final int trackIndex, final int type) {
        String storageState = Environment.getExternalStorageState();
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(storageState);
        if (!storageMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony()) {
            if (type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * Throws for any type other than ringtone, notification or alarm; setAsSystemSound passes only
     * those three.
     */
    private String getSoundTypeLabel(final int type) {
        String label;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Appends album, artist and year in brackets, joined by ", ", for those that are non-empty.
     * For example title "Psalm 23" with album "Vol 1" and no artist or year gives "Psalm 23 (Vol
     * 1)". Remote items get a space and the URI appended; an item without a title uses its URI
     * alone. The result is formatted into listening_to, and a null item formats an empty string.
     */
    private String getNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String audioAlbum = item.album;
                String audioArtist = item.artist;
                String audioYear = item.year;
                boolean hasAlbum = (audioAlbum != null) && (audioAlbum.length() > 0);
                boolean hasArtist = (audioArtist != null) && (audioArtist.length() > 0);
                boolean hasYear = (audioYear != null) && (audioYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += audioAlbum;
                        if (hasArtist) {
                            trackTitle += ", " + audioArtist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + audioYear;
                        }
                    } else if (hasArtist) {
                        trackTitle += audioArtist;
                        if (hasYear) {
                            trackTitle += ", " + audioYear;
                        }
                    } else if (hasYear) {
                        trackTitle += audioYear;
                    }
                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    // Append the URI that's playing.
                    nowPlayingText = ((trackTitle.length() > 0) ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    nowPlayingText = trackTitle;
                }
            } else {
                String description = item.uri;
                if ((description != null) && (description.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    // Controls click handler
    @Override
    public void onClick(final View view) {
        // Controls are dispatched by view id; a null view is ignored.
        if (view == null) return;
        int viewId = view.getId();

        // Plays the playlist's current index, or 0 without a playlist; unlike playTrack it leaves
        // auto-play alone and does not bind when the service is missing.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getString(R.string.Audio29224_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29224");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays our playlist it moves to the previous track itself; otherwise
            // only the local current index moves and the list is redrawn to show it.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Same split as previous: the service advances its own playlist, or the local index
            // moves with a MANUAL reason.
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap switches between SEQUENTIAL
            // and SHUFFLE.
            boolean isShuffleOn = (getShuffleMode() != Playlist.PlaylistMode.SEQUENTIAL);
            if (!isShuffleOn) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as progress, or, before the menu exists, records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The deferred request is dropped too, so a later menu build does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call. While our playlist is active, it sets the maximum
     * to the duration, updates position and times, replaces the title only when needed and starts
     * the polling loop if playing; user drags seek only while our playlist is still active.
     * Otherwise the controls are reset to the idle "no track" state and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view must be looked up again or no real
                    // title is shown, so a text set by a broadcast is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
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
                    // A duration of -1 means unknown and shows "0:00".
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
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

                // Display the play/pause button.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // No playlist playing, so just display status and initialize UI.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist if its saved copy is newer than the maximum age;
     * it replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29224.PlaylistManager.action.LOAD", null, this, Audio29224_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29224_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // The playlist is handed to the manager before the SAVE intent starts, so the service has
        // it when the intent arrives.
        Intent saveIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29224.PlaylistManager.action.SAVE", null, this, Audio29224_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29224_playlist.json");
        Audio29224_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    // Shows the pause button while playing this playlist, otherwise the play button.
    private void setPlayPauseVisible(boolean playing) {
        // The pause button shows only while our playlist is playing; playback of another playlist
        // leaves play visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and switches to the primary color; every other mode
     * resets the plain icon with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets its own icon; ONE_TRACK and ALL_TRACKS end in the primary color and OFF in
     * the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Empty or null messages are ignored; otherwise the single toast's text is replaced and shown.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The view is found on first use and cached; calls before the controls exist do nothing.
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

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so saving and later
        // comparisons see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops only when the label is known and forces it visible so it is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service gives for it.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has a playlist that does not match ours but is the same playlist as the
        // new one, the service's current item is located in the new playlist: its own index if
        // that still holds the playing item, else a search by item and then by URI. The new
        // playlist takes that index when valid and the service's state. A service playing an
        // unrelated playlist keeps it; otherwise the new one is handed over with retries reset.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            index = newPlaylist.indexOf(activeItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(activeItem.uri);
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

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Reconciles cache records with the files on disk and with the player state in the background,
     * returning whether the list needs redrawing; onPostExecute redraws unless cancelled. activity
     * must be assigned before execute, since doInBackground reads everything through it. onStop
     * cancels the task, and the loops check isCancelled per item.
     */
    private final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio29224 activity;

        @Override
        protected final Object doInBackground(final Object[] objects) {
            boolean refreshRequired = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty(), so none is treated as the current one.
                    final AudioItem audioItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int arraySize = activity.playlist.size();
                    for (int index = 0; (index < arraySize) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrentAudioItem = item.isSameTrack(audioItem);

                            if (activity.audioCacheService.isDownloaded(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // A pinned record whose file is gone, or whose cache is disabled,
                                // is unpinned; a downloaded unpinned record is pinned if its file
                                // exists, otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    // Make sure the cached file still exists.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(audioUri, false);
                                        refreshRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshRequired = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart only when auto-download is on and the
                                // item is downloadable and not a live stream.
                                if (resumeQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Restart the queued download.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Mark an item that is no longer playing as stopped.
                                    if (!isPlayingCurrentPlaylist || !isCurrentAudioItem) {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        refreshRequired = true;
                                    }
                                }
                            }

                            // Reflect the player state on the current item.
                            if (isPlayingCurrentPlaylist && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshRequired = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    refreshRequired = true;
                                }
                            }
                        }
                    }  // for each playlist entry
                } else {
                    // No Service
                    int arraySize = activity.playlist.size();
                    for (int index = 0; (index < arraySize) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioUri = item.uri;

                            if (activity.audioCacheService.isDownloaded(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.pinned) {
                                    // Make sure the cached file still exists.
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) continue;
                                    activity.audioCacheService.setPinned(audioUri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                refreshRequired = true;
                            }
                        }
                    }  // for each playlist entry
                }  // if audio service
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(refreshRequired);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean refreshRequired = (Boolean) result;
            // A cancelled task never redraws, even if records changed.
            if (!isCancelled() && refreshRequired) {
                RecyclerView recyclerView = activity.recyclerView;
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing our playlist.
            if (!Audio29224.this.isPlayingCurrentPlaylist()) return;

            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name; valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button ahead of playback and resets the position
                    // to "0:00".
                    case Preparing:
                        if (Audio29224.this.audioService != null) {
                            Audio29224.this.setTrackTitle(Audio29224.this.audioService.getNowPlayingText());
                        }
                        Audio29224.this.setPlayPauseVisible(true);
                        Audio29224.this.stopBlinking();
                        if (Audio29224.this.seekBar != null) {
                            Audio29224.this.seekBar.setProgress(0);
                        }
                        Audio29224.this.setCurrentTime("0:00");
                        break;

                    // Stopped resets the position and buttons and blanks the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (Audio29224.this.seekBar == null) Audio29224.this.seekBar = (SeekBar) Audio29224.this.findViewById(R.id.seekbar);
                        if (Audio29224.this.seekBar != null) {
                            Audio29224.this.seekBar.setProgress(0);
                        }
                        Audio29224.this.setCurrentTime("0:00");
                        Audio29224.this.setPlayPauseVisible(false);
                        Audio29224.this.stopBlinking();
                        if ((Audio29224.this.statusText != null) && !Audio29224.this.statusText.equals(Audio29224.this.getString(R.string.no_track))) {
                            Audio29224.this.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        Audio29224.this.updatePlaybackUi();
                        Audio29224.this.setPlayPauseVisible(true);
                        Audio29224.this.stopBlinking();
                        break;

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        Audio29224.this.setPlayPauseVisible(false);
                        if (Audio29224.this.blinker != null) {
                            Audio29224.this.blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so rows reflect the new state.
                RecyclerView.Adapter adapter = Audio29224.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio29224.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                    Audio29224.this.seekBar.setProgress(position);
                    Audio29224.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, new text blanks the
                // title instead when a real title is showing. For example, stopped with title
                // "Psalm 23" shown, any new text results in "".
                if ((status == null) || (status.length() == 0)) {
                    status = Audio29224.this.getString(R.string.no_track);
                } else {
                    if ((Audio29224.this.audioService != null) && (Audio29224.this.audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((Audio29224.this.statusText != null) && !Audio29224.this.statusText.equals(Audio29224.this.getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                Audio29224.this.setTrackTitle(status);
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio29224.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean updateUi = "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!updateUi) {
                "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED installs the manager's playlist with the stored modes, syncs it with the service,
     * refreshes the list and indicators, saves it and refreshes playback. NOT_LOADED expands from
     * resources. EXPANDED does the same as LOADED without saving or refreshing playback, then
     * hides the refresh progress. ERROR hides progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updatePlaylist = true;

            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updatePlaylist = false;
                }
                Playlist.RepeatMode playerRepeatMode = getRepeatMode();
                Playlist.PlaylistMode playerShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio29224_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playerRepeatMode;
                    playlist.playlistMode = playerShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist is written back, so the applied modes and synced index
                    // are stored with it.
                    savePlaylist();
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    // Blinking resumes if the newly installed playlist is paused in the service.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt by expanding the resources.
                expandPlaylist();
            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updatePlaylist = false;
                }
                Playlist.RepeatMode playerRepeatMode = getRepeatMode();
                Playlist.PlaylistMode playerShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio29224_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playerRepeatMode;
                    playlist.playlistMode = playerShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress is hidden even if the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29224.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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
}

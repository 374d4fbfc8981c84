/*
 * Shows a fixed list of audio tracks defined in resource arrays and plays them through a bound
 * AudioService, with AudioCacheService bound alongside it. Both services are bound in onStart and
 * unbound in onStop, which also removes the four local broadcast receivers that onStart registers.
 * Commands reach the audio service as startService intents, and the UI follows its broadcasts. An
 * expandable list is loaded or expanded by Audio29218_PlaylistManager, which returns the result
 * through its static current playlist and a broadcast. Shuffle and repeat modes live in a named
 * preferences file, the list position in the activity's own preferences.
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

/** An activity showing a defined list of audio tracks. */
public class Audio29218 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener {

    /**
     * Lower-cases the activity type and adds a suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     * Preparing DLG_LOADING_TRACK_INFO is the step that starts the metadata fetch, and the fetch's
     * callback then shows DLG_TRACK_INFO.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_LOADING_TRACK_INFO = 3;

    /**
     * Set by the context menu's track info entry just before the loading dialog is shown, and read
     * in onPrepareDialog to choose a fetch. It is saved in the instance state so a recreated
     * activity knows a fetch was under way, and cleared once the info is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackItem;         // The item whose info is being obtained.
    int pendingTrackIndex = -1;
    /**
     * Kept so that the loading dialog's cancel listener and onDestroy can cancel the running
     * fetch. It is set to null when a result arrives through showTrackInfo or the non-stream
     * metadata listener.
     */
    TrackInfoTask2 trackInfoTask;        // The task getting the info.
    String trackInfoTitle;              // The info dialog's title,
    String trackInfoAlbum;              // album,
    String trackInfoArtist;             // artist,
    String trackInfoYear;               // year,
    String trackInfoShoutcast;          // Shoutcast info,
    String trackInfoDescription;        // and description.
    /**
     * Read from the dialog's scroll view in onSaveInstanceState and applied with a posted scrollTo
     * in onPrepareDialog, so the description reopens at the same offset after recreation. It is
     * reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;               // The scroll position of the track info dialog.
    private View trackInfoView;         // The dialog's view.
    /**
     * Set to true just before showDialog(DLG_TRACK_INFO) and to false by the dialog's OK button or
     * cancel. onPrepareDialog fills the view only while it is true, and it is saved across
     * recreation together with the trackInfo* strings.
     */
    boolean showingTrackInfo;           // True if displaying the dialog.
    /**
     * The URL last reported by the metadata fetch as having no page or not being a stream server.
     * isNewBadHtml compares against it, so a live stream with this URL skips the network fetch and
     * shows empty metadata at once. Marked volatile so that a write from any thread is seen by
     * later reads, and it is kept in the instance state.
     */
    volatile String lastBadHtml;  // The last URL of a non-existent Shoutcast "7.html"

    private static boolean firstLaunch = true;

    /**
     * Static, so one helper serves every instance of this activity; shouldShowAds asks it whether
     * ads are enabled here.
     */
    private static AndromoActivity.AdHelper dialogHelper = new AndromoActivity.AdHelper();

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved and restored across recreation and compared with R.string.no_track in the receiver and
     * in updatePlayerControls to decide whether a new title may overwrite the one shown.
     */
    private String statusText;

    @Override
    protected final boolean shouldShowAds() {
        return dialogHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio29218_activity_title);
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
     * Builds the controls, the list and the playlist in a fixed order. Views are found before the
     * saved state is read, and the state is read before the playlist decision because the restored
     * flags choose the playlist's maximum age. The ad, the volume stream and the colours are
     * applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here because onStart registers every receiver through it and onStop unregisters
        // them through the same instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the layout title.
        setActivityTitle(R.string.Audio29218_activity_title);

        // Enable any missing playback control buttons.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only in layouts that still hold it. Passing -1, View.NO_ID, to
        // setInflatedId leaves the inflated root with the id from its own layout, which
        // applyToolbarColors later looks up as R.id.music_controls. A null result hides the stub.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The field is null on first creation, so the lookup always happens here;
        // updatePlayButtons reuses the cached reference and looks it up again only when it is
        // still null.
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

        // Each control routes to onClick, which dispatches on the view id; a button missing from
        // the layout is skipped instead of failing.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Changes in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //Get saved state.
        boolean gettingTrack;
        // gettingTrack ends up true when the info dialog was showing or a track info fetch was
        // pending. Either case changes the maximum age given to loadPlaylistFromStorage below.
        if (savedInstanceState != null) {
            gettingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrack;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is reapplied at once, before the service connects and
            // updatePlayerControls can refresh it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags let onCreateOptionsMenu, which runs later, restore the refresh progress
            // and keep or drop the refresh item.
            refreshRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrack = false;
        }

        //Update from intent extras.
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation after rotation does not replay
        // AutoPlayTrack; -1 means no track is requested. The requested track is played by
        // refreshPlaylistAdapter or onServiceConnected, whichever first finds both a playlist and
        // a service.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistLoad = false;

        //Get the playlist definition.
        if (!Audio29218_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29218_track_types, R.array.Audio29218_track_files);
            if (playlistExpandable) {
                //Load the saved or expanded playlist.
                needRefreshAction = true;
                // A normal start passes 86400000 ms, which is 24 × 60 × 60 × 1000 or one day, as
                // the maximum age of the saved playlist file; a recreation with the info dialog
                // open or a fetch pending passes 0. The manager answers with PLAYLIST_LOADED, or
                // with PLAYLIST_NOT_LOADED, which starts an expansion.
                loadPlaylistFromStorage(!showingTrackInfo && !gettingTrack ? 86400000L : 0L);
            } else {
                //Build the list now.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio29218/playlist_270504_214224_29218";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio29218_track_files, R.array.Audio29218_track_titles, R.array.Audio29218_track_descriptions, R.array.Audio29218_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.playlistMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here because the manager is busy;
            // on recreation it was already restored from the bundle. During an expansion the
            // refresh progress is requested, which only sets refreshRequested until the menu
            // exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio29218_track_types, R.array.Audio29218_track_files);
            }
            if (Audio29218_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        //Set up volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show an ad.
        LinearLayout topAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, topAd);

        // Get the initial display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        //Colors
        applyThemeColors(-1);
    }

    /**
     * With -1 the primary colour comes from the toolbar theme; any other value is used directly,
     * so opaque white, whose int value is also -1, cannot be passed explicitly. The secondary
     * colour is derived from the primary when a toolbar theme exists and otherwise equals it.
     * Primary tints the transport buttons and the time and title texts, secondary the shuffle and
     * repeat indicators.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            //Get the theme color.
            int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme resource id of 0 is treated as no toolbar theme, and primaryColor then keeps
            // its previous value.
            if (toolbarStyle != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyle), primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A background of -1 leaves the controls bar unchanged; any other value is stored in
     * accentColor and painted on the bar. The foreground is passed on, where -1 again means taking
     * the theme colour.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            accentColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    private int accentColor;
    /**
     * Initial tints, used only until a theme or toolbar colour replaces them in applyThemeColors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;


    private boolean playlistExpandable;         // True if the playlist needs to be expanded.
    private boolean pendingPlaylistLoad;        // True if the first track should play once the playlist is ready.
    private boolean retainedInstance;           // True if saving the state in the custom non-configuration instance.

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by showRefreshAction while the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can show the progress later. needRefreshAction is true only for
     * expandable playlists and decides whether the menu keeps the refresh item at all.
     */
    private boolean refreshRequested;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;


    // The audio service's binder.
    private boolean serviceBound;
    private AudioService audioService;
    private boolean bindingRequested;

    /**
     * audioCacheBound turns true only once the cache service connects, and onStop unbinds it only
     * in that case.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private TrackInfoTask playlistInfoTrack;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Playlist.
    private Playlist playlist;

    private Toast toast = null;

    /**
     * Feature switches for the context menu. Ringtone, notification and alarm entries are off and
     * sharing is on; onCreateTrackContextMenu adds only the enabled entries, and
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * Flipped on every tick of progressBlinker to alternate the visibility of the elapsed time.
     */
    private boolean progressBlinkState = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private int autoPlayTrack = -1;             // Index of a track to autoplay when ready, or -1 if nothing.

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;  // The audio service state change listener.
    private SetRingtoneReceiver setRingtoneReceiver;    // The ringtone service completion listener.
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Binds both services and registers the receivers, each guarded by a null or flag check so a
     * second onStart before onStop does not register twice. onStop undoes all of it and nulls the
     * receiver fields, which lets the next onStart register fresh ones.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingRequested) {
            // Connect to the audio service
            bindingRequested = true;
            // The START action carries player type 0; BIND_AUTO_CREATE creates the service if it
            // is not running. The connection callback then fills audioService.
            Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound inside the same guard, so it is requested only when the
            // audio service is.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Set up a listener for all audio service state changes.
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
        if (setRingtoneReceiver == null) {
            // Set up a listener for ringtone completion or error.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Lists the playlist manager results handled by PlaylistManagerReceiver: loaded, not
        // loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            // Set up a listener for playlist manager events.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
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
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Before the service connects audioService is null, so this shows the not playing state;
        // onServiceConnected calls it again with the service in place.
        updatePlayerControls();
    }

    /**
     * After the activity was stopped, the playlist is fetched again based on the manager's status.
     * EXPANDED starts a fresh expansion, which also saves the result; SAVED reloads the file with
     * a one-day maximum age. Other statuses, or a non-expandable playlist, change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio29218_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                //Load the previously expanded playlist.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                //Load the previously saved playlist.
                long maxAgeMilliseconds = 86400000L;
                loadPlaylistFromStorage(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the first fully visible row, the playlist state and the current index, so
     * refreshPlaylistAdapter can scroll back after a reload or recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current playlist position.
        savePlaylistPosition();

        retainedInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Rebuild the content ad.
        LinearLayout topAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, topAd);
    }

    /**
     * Undoes onStart and stops UI work that needs the views. Unbinding clears serviceBound and
     * bindingRequested, so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, since an expansion started by
        // expandPlaylist saves its own result.
        if (playlistExpandable && !Audio29218_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption also stops the task's loop, which checks isCancelled on
        // every track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingRequested) {
            // Disconnect the service.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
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
        // Nulling seekBar ends the progressUpdater loop, which reposts itself only while seekBar
        // is set, and makes the POSITION_CHANGED branch ignore updates. The title view is found
        // again on next use.
        trackTitleView = null;
        seekBar = null;
        stopTimeBlink();

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // onSaveInstanceState runs before this, so the pending item is already in the bundle when
        // it is cleared here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys mirror those read in onCreate. The scroll offset is stored only when the info
        // dialog is showing and its scroll view exists; otherwise onCreate reads the default 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Stored even when null, so a restored activity keeps the same known-bad stream URL.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshRequested);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* Starts the playlist manager service to expand the playlist and save it afterwards. */
    private void expandPlaylist() {
        // Starts the playlist manager's EXPAND action and shows the refresh progress. The manager
        // receives, through its static setter, a playlist built with path, modes and id but
        // without fromResources, while the four resource array ids travel as extras.
        // SAVE_AFTER_EXPANDING makes it write Audio29218_playlist.json afterwards. The reply is
        // PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING, and both hide the progress.
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio29218_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio29218/playlist_270504_214224_29218";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The playlist is handed over through static state that the manager and
        // PlaylistManagerReceiver share, so it must be set before the service starts.
        Audio29218_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29218_track_files);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29218_track_titles);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29218_track_descriptions);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29218_track_types);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29218_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    // Refreshes the playlist view, if present.
    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use, with this activity as context, menu and click
        // listener, and later only swaps its playlist. It then scrolls to the saved row and plays
        // any requested track once both playlist and service exist. onServiceConnected covers the
        // opposite order, when the service connects after the playlist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio29218));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        //Scroll the list to the saved index.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int savedIndex = preferences.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // A requested track plays only if the service is stopped, or paused on a different
        // playlist. For example, with the service paused on this same playlist nothing plays and
        // the paused track is kept. autoPlayTrack is cleared either way, so the request runs at
        // most once.
        if (autoPlayTrack >= 0) {
            //Play a file requested by intent extra.
            final boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean autoPlay = (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying));
            if (autoPlay) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (pendingPlaylistLoad) {
            //Play the first file if the service isn't playing anything else.
            final boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean autoPlay = (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying));
            if (autoPlay) {
                playTrack(0);
            }
        } else {
            // With nothing pending, the method ends before touching pendingPlaylistLoad.
            return;
        }
        pendingPlaylistLoad = false;
    }

    // Handle clicks on items in the playlist.
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio29218_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio29218");
    }

    /* Plays a single file. */
    private void playTrack(final int position) {
        // The index is set on the playlist before the service gets it, so the list and the service
        // agree on the current track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(position);
        }
        // Without an adapter item nothing is started, though the playlist index has already moved.
        if (item == null) {
            return;
        }

        // The service gets this playlist, a reset retry count and auto-play turned off before the
        // PLAY intent names the index. Without a bound service only the index changes.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Nulling the title view makes setTrackTitle look it up again. When not yet bound,
            // binding with the play intent makes onServiceConnected refresh the controls; when
            // bound, they are refreshed now.
            trackTitleView = null;
            if (!serviceBound) {
                bindingRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /* Receiver of audio service state changes. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this activity's playlist, so playback
         * started elsewhere does not change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                //This activity is not playing.
                return;
            }

            // Preparing shows the pause button and resets progress; Stopped resets progress and
            // blanks the title unless it is no_track; Playing refreshes all controls, which
            // restarts the progress timer; Paused starts blinking the time. The list is redrawn
            // afterwards so its rows follow the new state.
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action)) {
                //The playback state changed.
                String state = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for null
                // or any other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop nulls the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                //Update the list state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action)) {
                //The playback position changed.
                if (seekBar != null) {
                    // The position is shown on the seek bar and the time label; it is dropped
                    // while seekBar is null, for example after onStop.
                    final int currentPosition = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //The title changed.
                String text = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");

                // Null or empty text becomes the no_track string. Non-empty text is replaced by an
                // empty title while the service is stopped and the title is not no_track, so the
                // title blanked by the Stopped branch stays blank.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        //Keep the stopped track title cleared.
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action)) {
                //The index changed.  Nothing to do.
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action)) {
                //An error occurred during playback.
                final String errorMessage = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                // A playback error replaces the title, and the next title change overwrites it.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /* Receiver of ringtone service results. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone service's completion and error actions.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Registered in onStart for every cache service action and removed in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each cache entry with the cache setting, the file on disk and the playback state,
     * off the UI thread. doInBackground reads the activity's fields through the activity field,
     * which must be set before execute. It returns whether anything changed, and onPostExecute
     * redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio29218 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made during the loop applies on
                // the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the service on another playlist, nowPlaying comes from
                    // AudioItem.empty(); the status sync further down also requires
                    // currentPlaylist, so no track is marked playing then.
                    AudioItem nowPlaying = (currentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    //Iterate over the list of tracks in the playlist, and sync with the cache.
                    for (int index = 0; index < playlistCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String source = item.uri;
                        boolean same = item.isSameTrack(nowPlaying);

                        // A pinned entry loses its pin when caching is off or its file is gone. An
                        // unpinned DOWNLOADED entry becomes pinned when caching is on and its file
                        // exists, and otherwise falls back to NONE.
                        if (activity.audioCacheService.isDownloaded(source)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(source);
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(source, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(source, true);
                                } else {
                                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED entry starts downloading only with auto-download on and
                            // only for a downloadable track that is not a live stream.
                            if (queuingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                //Download after queueing.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && ((!currentPlaylist) || (!same))) {
                                activity.audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        //Sync the current status.
                        if (currentPlaylist && same) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without the audio service only the pins and DOWNLOADED entries are
                    // reconciled; no play status is changed.
                    int playlistCount = activity.playlist.size();
                    for (int index = 0; index < playlistCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String source = item.uri;
                        if (activity.audioCacheService.isDownloaded(source)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(source);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(source, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(source, true);
                                } else {
                                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            final boolean updated = (Boolean) resultObj;
            // A cancelled task leaves the list alone.
            if (isCancelled()) {
                return;
            }

            if (updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes the manager's results. currentPlaylist is worked out before the local playlist is
     * replaced, comparing the service's list with the old one; a service with no playlist also
     * counts. The new playlist gets the stored modes, is synced with the service, shown and, after
     * a load, saved again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // For example, when the service holds no playlist yet, currentPlaylist is true and
                // the loaded list is handed to the service below.
                final boolean currentPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio29218_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncPlaylistWithService(playlist);

                    // Show the saved playlist.
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save it.
                    savePlaylist();

                    if (currentPlaylist) {
                        //Synchronize with the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerControls();

                    // Animate the now playing indicator, if paused.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist leads to a fresh expansion.
                expandPlaylist();
            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same adoption as after a load, without saving (the expansion saves itself)
                // and without refreshing the player controls.
                final boolean currentPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio29218_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Show the received playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentPlaylist) {
                        //Synchronize with the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs whether or not the manager supplied a playlist, so the progress never stays
                // on after an expansion.
                hideRefreshAction();
            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //The playlist has been written.. nothing to do.
            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager.broadcast.ERROR".equals(action)) {
                //An error occurred during a file operation.
                final String statusString = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING hides the refresh progress; saving and loading errors
                    // change nothing here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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

    /* Defines callbacks for service binding (passed to bindService()). */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder exposes the service through serviceRef; if get() returns null, audioService
        // stays null while serviceBound is still set. The controls are refreshed first, then the
        // playlists are reconciled and any pending track is played.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerControls();

            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Animate the now playing indicator.
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Synchronize the local playlist with the running one, if any, or supply a new one.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service playlist with zero tracks counts as none. A non-empty copy of the same
                // playlist replaces the local object, so index and state changes by the service
                // show in the list. A non-empty different playlist is left playing.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // The service's copy of the same playlist is the master.
                        playlist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Supply the new playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Start playing the currently requested track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistLoad = false;
                } else if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // bindingRequested stays true, so onStart does not bind again, and onStop still
            // unbinds.
            serviceBound = false;
        }

    };

    /**
     * On each connection it selects the shared cache file and then loads Audio29218_cache.dat into
     * it through loadAndMerge.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio29218_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            playlistInfoTrack = null;
        }

    };

    /* Preference keys. */
    private static final String PREFS_LIST_INDEX = "listIndex";
    /**
     * These three keys live in the activity-private preferences used by savePlaylistPosition and
     * refreshPlaylistAdapter, not in the named file that holds the shuffle and repeat modes.
     */
    private static final String PREFS_PLAYLIST_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    // Blinks the current time display.
    private Blinker progressBlinker = new Blinker(new Runnable() { @Override public final void run() {
        // Each tick flips the elapsed time between visible and invisible; stopTimeBlink
        // stops it.
        if (currentTimeView != null) {
            // The flag is flipped after it is used, so starting from false the first tick hides
            // the time and the next one shows it. Started when playback pauses, and stopped by
            // stopTimeBlink, which also forces the time visible.
            if (progressBlinkState) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            progressBlinkState = !progressBlinkState;
        }
    }});

    /**
     * The share item is forced into the action bar when sharing is allowed and removed otherwise.
     * The refresh item is kept, with its reference stored, only when needRefreshAction is set, and
     * a refresh requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
            // Show the action button.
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

        // Hide the refresh action if there isn't a dynamic playlist.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRequested) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.createOptionsMenu(menuInflater, menu));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                int selectedId = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Handle the overflow (three dot) menu selection.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A handled item returns true; otherwise the base class gets it.
        boolean consumed;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshPlaylistAdapter scrolls
                // back to it when the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio29218_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio29218");
                Analytics.trackEvent("Audio", "Refresh", null);
                consumed = true;
                break;
            }
            // Each repeat entry counts as handled only when a playlist exists; without one the
            // item falls through to the base class.
            case R.id.repeat_mode_all:
                consumed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                consumed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                consumed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share: {
                // The shared text prefers the service's current title, wrapped in listening_to,
                // followed by a space and the track's uri when the track is remote. Without a
                // playing track it describes the playlist's current item, and with neither it
                // falls back to the TrackNames name of pendingTrackIndex.
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    //If playing, prefer the actual title, if present.
                    String actualTitle = audioService.getNowPlayingText();
                    if (actualTitle != null && actualTitle.length() > 0 && !actualTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, actualTitle);
                    }

                    //If playing, append the link, if any.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = describeTrack(playlist.getCurrentItem());
                }
                String text = sharedText.length() == 0
                        ? getString(R.string.listening_to, TrackNames.getName(this, pendingTrackIndex)) : sharedText;

                // Share the text.
                Intent textIntent = new Intent(Intent.ACTION_SEND);
                textIntent.setType("text/plain");
                textIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(textIntent);
                consumed = true;
                break;
            }
            // The shuffle entries return false, so the base class also receives them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }

        // The base class is consulted only when no case handled the item.
        return consumed || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistPlaying() {
        // True when the service is bound and its playlist is the same as this activity's, whether
        // or not audio is actually playing; it gates every UI update driven by the service.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Builds the context menu for a playlist item.
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id the track position;
        // onContextItemSelected decodes both. The ringtone entry also requires a phone radio, and
        // the info entry a non-null item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A named preferences file holding the repeat and shuffle modes.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults used when no mode is stored: repeat off and sequential order.
     */
    private static final String REPEAT_MODE_DEFAULT = Playlist.RepeatMode.OFF.name();
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_DEFAULT = Playlist.PlaylistMode.SEQUENTIAL.name();
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    // Sets the repeat mode for this Activity and the playing service, if any.
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        // Applies the mode to the service and the local playlist, updates the indicator and stores
        // the name with a synchronous commit. Menu selections pass null and get no toast; the
        // repeat button passes a message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save it.
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /* Sets the shuffle mode for this Activity and the playing service, if any. */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastText) {
        // Shuffles the local playlist and updates the service's copy, reshuffling it only when
        // hasSameOrder reports a different order from the local list or there is no local list.
        // Switching to SEQUENTIAL only changes the mode here and does not reorder either list.
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist mainPlaylist = null;
        if (audioService != null) {
            mainPlaylist = audioService.getPlaylist();
        }
        if (mainPlaylist != null) {
            mainPlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean reshuffleService = (playlist != null) ? !mainPlaylist.hasSameOrder(playlist) : true;
                if (reshuffleService) {
                    mainPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // Save it.
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, playlistMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Enum.valueOf never returns null, so the fallbacks below run only when no preferences object
     * is available; a stored name that matches no constant throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            String repeatModeName = preferences.getString(REPEAT_MODE_KEY, REPEAT_MODE_DEFAULT);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Mirrors getRepeatMode: a stored name wins, and the playlist, the service and SEQUENTIAL are
     * tried only when preferences are unavailable.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            String playlistModeName = preferences.getString(PLAYLIST_MODE_KEY, PLAYLIST_MODE_DEFAULT);
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeName);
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
     * Saves the first fully visible row, or 0 when none is, for example in an empty list. The
     * playlist state and current index are added only when a playlist exists.
     */
    private void savePlaylistPosition() {
        // Save the playlist position in the saved preferences.
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, firstVisibleItemIndex);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYLIST_STATE, playlist.state.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The request code picks the sound type, and the track comes from pendingPermissionTrack,
     * saved before the request. Cancelled requests arrive with empty arrays and do nothing. Both
     * pending fields are reset after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_STORAGE__RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_STORAGE__NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_STORAGE__ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    // Handle item context-sensitive menu selection.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the selected item type and its index.
        final int trackIndex = item.getItemId();
        // Item ids hold the track position, so -1 means no track and goes to the base class.
        if (trackIndex == -1) {
            // No track index supplied.
            return super.onContextItemSelected(item);
        }

        int itemGroupId = item.getGroupId();
        // Groups 1 to 3 set a sound. With the write-settings permission held they go straight to
        // the storage permission step; otherwise the settings screen comes first and
        // onActivityResult continues to the storage step.
        switch (itemGroupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_STORAGE__RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_STORAGE__RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_STORAGE__NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_STORAGE__NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_STORAGE__ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_STORAGE__ALARM_SOUND, trackIndex);
                    }
                }
                break;
            // Shares a description of the chosen track, falling back to the TrackNames text when
            // the description is empty; a missing playlist or item shows an error toast instead.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String sharedText = describeTrack(audioItem);
                            sharedText = ((sharedText.length() == 0) ? getString(R.string.listening_to, TrackNames.getName(this, pendingTrackIndex)) : sharedText);
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
            case 6:
                //Show track info.
                if (playlist != null) {
                    // Stores the item and shows the loading dialog, whose onPrepareDialog starts
                    // the fetch.
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(DLG_LOADING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                //Cache now.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int autoPlayRequestId = IdGenerator.next();
                        Playlist autoPlayPlaylist = playlist;
                        String autoPlayItemTitle = trackItem.title;
                        Intent autoPlayIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                        if (autoPlayPlaylist != null) {
                            autoPlayIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                        }
                        // The play intent carries the playlist id, the manager's action prefix,
                        // the title and a pending intent for the manager's load of
                        // Audio29218_playlist.json.
                        autoPlayIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", Audio29218_PlaylistManager.getActionPrefix());
                        if (autoPlayItemTitle != null && !autoPlayItemTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", autoPlayItemTitle);
                        }
                        Intent loadPlaylist = Audio29218_PlaylistManager.createLoadIntent(this, "Audio29218_playlist.json");
                        autoPlayIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, autoPlayRequestId, autoPlayIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent with the same uri and autoplay pending intent starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(trackItem.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getString(R.string.Audio29218_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio29218");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                //Cache later.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                //Cancel caching.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
                //Start playing.
                playTrack(trackIndex);

                getEventName();
                getString(R.string.Audio29218_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29218");
                break;
            case 15:
                //Start playing.
                playTrack(trackIndex);

                getEventName();
                getString(R.string.Audio29218_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29218");
                break;
            case 16:
                //Pause playback.
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(trackIndex);
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                //Stop playback.
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(trackIndex);
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                //Reset the playback position.
                if (audioService != null && playlist != null) {
                    // The current track is rewound in the service and its stored cache progress
                    // reset. Any other track only has its stored progress reset, which needs the
                    // cache service. The list is redrawn when either happened.
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(trackIndex);

                    boolean changed = false;
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: {
                //Delete from cache.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(trackItem.uri);
                        } else {
                            //Ask the cache service to delete any file for the track.
                            Intent deleteCacheIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", trackItem.uri);
                            startService(deleteCacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * -1 means nothing pending. Both are set at the start of a request and consumed by
     * onRequestPermissionsResult or onActivityResult, and reset when a dialog is declined or
     * cancelled.
     */
    private int pendingPermissionType = -1, pendingPermissionTrack = -1;

    /**
     * Each code doubles as the sound type selector and comes back as the requestCode of
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_STORAGE__RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_STORAGE__NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_STORAGE__ALARM_SOUND = 3;

    /**
     * Records the pending request first, since every later step reads it. Without the storage
     * permission it shows a rationale dialog when the platform asks for one, and otherwise
     * requests directly; with it the sound is set at once and the pending fields are cleared.
     */
    private void requestStoragePermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingPermissionTrack = trackIndex;
        // Check for permission to write to external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog to allow the user to reject the request.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button reads pendingPermissionType, which is still
                                // the soundType stored above.
                                ActivityCompat.requestPermissions(Audio29218.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            default:
                                // Reject external storage permission.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        } else {
            // Permission already granted.  Set the ringtone immediately.
            switch (soundType) {
                case PERMISSIONS_REQUEST_STORAGE__RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_STORAGE__NOTIFICATION_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_STORAGE__ALARM_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /* Prompts the user that permission is required to continue an action. */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument; the
        // cancel listener covers dismissal by back or an outside touch.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending request and offers the system screen where this app's package can be
     * allowed to modify system settings; the result returns to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingPermissionTrack = trackIndex;
        // Show dialog explaining that the system settings permission is required.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Jump straight to the applicable settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_ANDROID_M_WRITE_SETTINGS);
                        break;
                    default:
                        // Reject writing to system setting.
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean granted = true;        //Versions prior to Android M don't require runtime permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * Must differ from the storage request codes 1 to 3, because onActivityResult matches it
     * alone.
     */
    private static final int PERMISSIONS_REQUEST_ANDROID_M_WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; the permission is read again with canWriteSettings. When
        // granted and a request is pending, the flow goes on to the storage step; otherwise the
        // pending request is dropped.
        if (requestCode == PERMISSIONS_REQUEST_ANDROID_M_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // Write settings permission not granted.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Checks whether the device has a cellular phone radio.
    private boolean hasCellularPhone() {
        // PHONE_TYPE_NONE, as on devices without a phone radio, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        // Assume it's a phone if it can't be accessed.
        return true;
    }

    // Starts the service that sets the selected track as a ringtone, notification or alarm sound.
    private void startSetRingtone(int trackIndex, int soundType) {
        // Ensure that the phone has an external storage card.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Needs mounted external storage, a playlist and a valid index. A live stream, or a
            // ringtone on a device without a phone radio, is refused with a toast; otherwise
            // SetRingtoneService gets the item, the playlist folder and the sound type.
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    // A live stream cannot be set as a sound.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent downloadIntent = new Intent(this, SetRingtoneService.class);
                        downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(downloadIntent);
                    }
                } else {
                    // Unable to retrieve selected item.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /* Returns a localized string describing the specified AudioItem: its title, any details and any link. */
    private String describeTrack(AudioItem audioItem) {
        // For example, title "T", artist "A", no album and year "Y" give "T (A, Y)", and a remote
        // item adds a space and its uri. With no title only a non-empty uri is used. The result is
        // always formatted through R.string.listening_to.
        String sharedText = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String subtitle = "";
                String trackDetail1 = audioItem.artist;
                String trackDetail2 = audioItem.album;
                String trackDetail3 = audioItem.year;
                boolean isDetail1 = (trackDetail1 != null && trackDetail1.length() > 0);
                boolean isDetail2 = (trackDetail2 != null && trackDetail2.length() > 0);
                boolean isDetail3 = (trackDetail3 != null && trackDetail3.length() > 0);
                if (isDetail1 || isDetail2 || isDetail3) {
                    subtitle += " (";
                    if (isDetail1) {
                        subtitle += trackDetail1;
                        if (isDetail2) {
                            subtitle += (", " + trackDetail2);
                        }
                        if (isDetail3) {
                            subtitle += (", " + trackDetail3);
                        }
                    } else if (isDetail2) {
                        subtitle += trackDetail2;
                        if (isDetail3) {
                            subtitle += (", " + trackDetail3);
                        }
                    } else if (isDetail3) {
                        subtitle += trackDetail3;
                    }
                    subtitle += ")";
                }
                trackName += subtitle;

                if (audioItem.isRemote()) {
                    trackName = ((trackName.length() > 0) ? trackName + " " : trackName) + audioItem.uri;
                }
                sharedText = trackName;
            } else {
                //Only share the URL.  No track name available.
                String sourceURL = audioItem.uri;
                if (sourceURL != null && sourceURL.length() > 0) {
                    sharedText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, sharedText);
    }

    // Handles clicks on the player controls.
    @Override
    public void onClick(View view) {
        // Play hands the local playlist to the service and plays its current index, or 0 without a
        // playlist. Previous and next go to the service only while it holds this playlist;
        // otherwise they just move the local index and redraw the list without starting playback.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getString(R.string.Audio29218_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29218");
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
            if (isPlaylistPlaying()) {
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
            if (isPlaylistPlaying()) {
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
            // Toggles shuffle and shows the new state in a toast.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (getRepeatMode()) {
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

    // Shows the refresh progress on the refresh action, or requests it once the action is available.
    private void showRefreshAction() {
        // Expanding the item's action view shows the progress; when the item does not exist yet,
        // the request is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshRequested = false;
            return;
        }
        refreshRequested = true;
    }

    // Stops the refresh progress on the refresh action.
    private void hideRefreshAction() {
        // Also clears any pending request, so a menu built later does not show the progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshRequested = false;
    }

    /**
     * Runs when a live stream's metadata arrives or is skipped. The task and pending item are
     * cleared first, and the dialog work is posted to the handler so it runs on the UI thread.
     * Artist, album and year are blanked because streams carry none of them here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the loading dialog.
                    removeDialog(DLG_LOADING_TRACK_INFO);

                    // Treated as no metadata when null or when it is the very object returned by
                    // ShoutcastMetadata.empty(). With a song title the dialog title becomes the
                    // track title, two line separators and the song title.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String nlChar = System.getProperty("line.separator");
                        // Info about a remote stream.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nlChar + nlChar + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the online or offline status, chosen by a non-zero status, then
                        // the listener, peak, maximum and bitrate lines, joined by the platform
                        // line separator.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nlChar + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nlChar + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nlChar + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nlChar + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the dialog.
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    if (isNewBadHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml still
     * null any non-null uri is new and gets fetched, while a null uri never is.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The platform creates each managed dialog once and reuses it until removeDialog. The info
     * view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
     * Cancelling the loading dialog cancels the task and removes the dialog, so the next request
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dlgId) {
        Dialog dlg;
        if (dlgId == DLG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dlg = builder.create();
        } else if (dlgId == DLG_LOADING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DLG_LOADING_TRACK_INFO);
                    }
                }
            });
            dlg = dialog;
        } else {
            //Default.
            dlg = super.onCreateDialog(dlgId);
        }

        return dlg;
    }

    /**
     * The info dialog is refilled on every show. Each section's heading, divider and text are
     * hidden together when its value is empty, and the description's scroll offset is applied in a
     * post because the text is not laid out yet. The loading dialog branch starts the fetch that
     * fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int dlgId, Dialog dialog) {
        super.onPrepareDialog(dlgId, dialog);
        if (dlgId == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        String titleText = getString(R.string.track_has_no_title);
                        tv.setText(titleText);
                    }
                }
                View lineView;
                View heading;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Posting the scroll waits until after layout; an immediate scrollTo would
                        // run before the new text has any height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dlgId == DLG_LOADING_TRACK_INFO) {
            AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
                final AudioItem trackItem = pendingItem;
                // Live streams use the metadata fetch unless their URL is known to be bad, in
                // which case the info dialog opens at once with empty metadata.
                if (pendingItem.type.isLiveStream()) {
                    // Stream.
                    if (isNewBadHtml(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }

                            @Override
                            public void onError(String url, int status) {
                                // ERROR_NO_PAGE and ERROR_NOT_SHOUTCAST: the server has no usable
                                // 7.html, so it is not asked again.
                                if (status == MetadataFetchTask.ERROR_NO_PAGE
                                        || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
                                    // Only these two codes mark the URL as bad; other errors leave
                                    // lastBadHtml unchanged, so a later request tries again.
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showTrackInfo(pendingItem, ShoutcastMetadata.empty());
                    return;
                }

                pendingTrackItem = pendingItem;
                // Non-stream tracks show their title and description plus any artist, album and
                // year read from the file; null metadata leaves those three empty.
                MetadataListener listener = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        // Tags that cannot be read still show the dialog, with artist, album and
                        // year left empty.
                        removeDialog(DLG_LOADING_TRACK_INFO);
                        trackInfoTask = null;
                        trackInfoTitle = trackItem.title;
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        pendingTrackItem = null;
                        showDialog(DLG_TRACK_INFO);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                    }
                };
                if (pendingItem.isAsset()) {
                    // Asset file.
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String audioFile = pendingItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // For example, folder "audio" and uri "t1.mp3" give "audio/t1.mp3", while
                        // a null or empty folder uses "t1.mp3" alone.
                        String audioPath = (audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + audioFile : audioFile;
                        // openFd throws when the asset is missing or stored compressed; the catch
                        // below then drops the pending fetch.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        // The removal is posted, so it runs after onPrepareDialog returns and the
                        // dialog has been shown.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Remove the loading dialog.
                                    removeDialog(DLG_LOADING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Link or download.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{pendingItem.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Remove the loading dialog.
                        removeDialog(DLG_LOADING_TRACK_INFO);
                    }
                });
            }
            // With no pending item, as when the loading dialog is prepared after the item was
            // cleared, the dialog is removed and an error event is logged.
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    // Sets the title of currently playing audio file
    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so saved state and title
        // comparisons stay correct.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Refreshes the player UI.
    private void updatePlayerControls() {

        // Update the seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // The seek bar is looked up again on every call. When the service is missing or holds
        // another playlist, everything is reset to no track; otherwise progress, times, title and
        // the seek listener are set from the service.
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                // Not playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Clear the displayed selected item, if any.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Playing.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Show the progress.
                    seekBar.setMax(audioService.getDuration());

                    // Set the current track title, if any.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the progress.
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no known position, and it is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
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
                        // Update the player's elapsed time indicator.
                        final int updateInterval = 1000;    //milliseconds
                        // Starts the one-second refresh; progressUpdater keeps rescheduling itself
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, updateInterval);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Refreshes the position and reposts itself every 1000 ms while the service is playing and
     * seekBar is set. Pausing, stopping or onStop nulling seekBar ends the loop. A position of -1
     * goes to setProgress, which clamps it to the bar's minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                //Update the player's elapsed time indicator.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Keep the timer running.
                final int updateInterval = 1000;    //milliseconds
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, updateInterval);
                }
            }
        }
    };


    /* Loads the playlist from local storage. */
    private void loadPlaylistFromStorage(long maxAgeMilliseconds) {
        // Asks the manager to load Audio29218_playlist.json if it is not older than the given age;
        // the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager.action.LOAD", null, this, Audio29218_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29218_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /* Saves the playlist to local storage. */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager.action.SAVE", null, this, Audio29218_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29218_playlist.json");
        // The playlist reaches the manager through its static setter; the intent carries only the
        // file name.
        Audio29218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    // Shows the play or the pause button.
    private void updatePlayButtons(boolean playing) {
        // Pause shows only while playing this activity's playlist; otherwise play shows. For
        // example, with another activity's playlist playing, this screen shows play.
        boolean playingPlaylist = (playing && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Sets (but does not save) the shuffle mode indicator.
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        // Sequential mode resets the icon and uses the muted secondary tint; shuffle keeps the
        // icon and tints it with the primary colour.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    // Sequential.
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Shuffling.
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Invalid.
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Sets (but does not save) the repeat mode indicator.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps in the repeat-one icon and ALL_TRACKS keeps the plain icon, both tinted
        // primary; OFF and unknown values use the plain icon with the secondary tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    // No repeat.
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Repeat one track.
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Repeat all tracks.
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Invalid.
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Shows a short message, reusing the previous toast if any.
    private void showToast(String message) {
        // Reusing one Toast lets a new message replace the visible one; null or empty messages are
        // ignored.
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

    // Sets the total time display in the UI.
    private void setTotalTimeText(String time) {
        // The view is looked up once and cached; nothing happens if the layout lacks it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // Sets the current time display in the UI.
    private void setCurrentTimeText(String time) {
        // Also caches the view that progressBlinker and stopTimeBlink toggle.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Acts only once currentTimeView has been found, and leaves the time visible.
     */
    private void stopTimeBlink() {
        // Stop blinking and show the current time.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Checks whether the cached file exists.
    private boolean cacheFileExists(String fileName) {
        // False for null or empty names or an unbound cache service; otherwise checks for the file
        // at the path the cache service gives.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Gives the audio service the specified playlist, keeping the currently playing item selected.
    private void syncPlaylistWithService(Playlist playlist) {
        // Callers assign the field before calling, so this.playlist and the parameter are the same
        // object there. When the service holds a different playlist the method returns and the
        // service keeps its own. Otherwise the new list takes the current index and state, and the
        // service receives it.
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.sync();
                if (!audioServicePlaylist.matches(this.playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Find the currently playing item in the new playlist.
                    int newCurrentIndex = audioServicePlaylist.getCurrentIndex();
                    if (newCurrentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newCurrentIndex = playlist.indexOf(currentItem);
                            if (newCurrentIndex == -1) {
                                // Match by file name instead.
                                newCurrentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newCurrentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(newCurrentIndex)) {
                        playlist.setCurrentIndex(newCurrentIndex);
                    }
                }

                // Copies the service's playback state so the new list shows whether its track is
                // playing, paused or stopped.
                playlist.state = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }
}

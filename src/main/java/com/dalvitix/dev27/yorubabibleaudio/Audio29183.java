/*
 * Shows one audio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, with per-track downloads and cache state handled by AudioCacheService and, for
 * expandable lists, loading, expanding and saving handled by Audio29183_PlaylistManager. onCreate
 * either builds the list from resource arrays or asks the manager to load it. onStart binds both
 * services and registers four local broadcast receivers, and onStop undoes both, so service
 * callbacks and broadcasts only reach the activity between those two calls. The shared fields
 * playlist, audioService and statusText are rewritten by the connection callbacks, manager
 * broadcasts and user actions, and every UI helper reads them back. Shuffle and repeat modes live
 * in a named SharedPreferences file and are pushed into both the activity's list and the service's
 * list whenever they change.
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

import com.dalvitix.dev27.yorubabibleaudio.Playlist.PlaylistMode;
import com.dalvitix.dev27.yorubabibleaudio.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

//--------------------------------------------- Class Audio29183 --------------------------------------------

public class Audio29183 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener {

    //------------------------------------- Fields --------------------------------------

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while its receiver is registered. onStart creates and
     * registers one only when the field is null, and onStop unregisters it and sets the field back
     * to null, so repeated start and stop cycles never register a receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Obtained once in onCreate. Every receiver in this class is registered on it, so the
     * receivers only see broadcasts sent through LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set true only by onServiceConnected and cleared by onServiceDisconnected or onStop. Together
     * with audioServiceBinding it stops onStart from binding twice, and it lets onStop unbind even
     * if the connection callback never arrived.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false; // Set true when binding is initiated, cleared when unbinding.
    /**
     * Taken from the binder's serviceRef when the connection is made and cleared only in
     * onDestroy. After onStop it can still point at the last service while audioServiceBound is
     * false, so most methods null-check this reference rather than the bound flag.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects. The delete and download actions in
     * onContextItemSelected call it directly when it is non-null, and otherwise send an equivalent
     * intent to AudioCacheService with startService.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheServiceBound;
    private TrackInfoTask cacheObserver;
    /**
     * Cancelled with interruption and cleared in onStop, so the task does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated each time onCreateDialog builds dialog 2. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads the scroll position from its ScrollView.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is saved and restored across recreation, and reset
     * to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of the track info dialog. They are written by
     * showTrackInfo or by the file metadata listener, saved to the Bundle, and read by
     * onPrepareDialog, which hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog for that id reads it to choose a fetch task. It is cleared when the info is
     * shown or the fetch is cancelled, and saved in the Bundle so a recreated activity still
     * counts the fetch as requested.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds whichever fetch task is running behind the progress dialog: a MetadataFetchTask, an
     * AssetInfoTask or a RemoteTrackInfoTask. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Uri of the last stream whose status page gave no usable metadata. isNewTrackInfoHtml treats
     * that uri as known-bad, so the next track info request for it skips the network fetch. The
     * value is kept in the Bundle under "LastBad7Html".
     */
    volatile String lastInvalidHtml;
    private boolean playlistExpandable;     // Set true if this is a dynamic playlist using Audio29183_PlaylistManager.
    private boolean autoPlayPending;        // Set true when expanding the list to automatically play a track.

    // Indicates that we are retaining activity state during a configuration change.
    private boolean retainingInstance;

    // The following members are for the recycler view.
    protected RecyclerView recyclerView;
    /**
     * Used both to record the scroll position (saveListState stores the first completely visible
     * row) and to restore it (refreshPlaylistView scrolls to the saved "listIndex").
     */
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;       // Used to animate while expanding the list.

    // These are for showing/hiding the refresh animation.
    private boolean startProgressWhenReady; // If set, we should start progress animation when it's ready.
    private boolean needRefreshAction;      // If set, we have a Refresh action.

    boolean showingTrackInfo;               // Set true when showing the Track Info dialog.

    // Theme colors.
    private int primaryColor = 0xdfffffff;

    /**
     * Tint for the shuffle and repeat indicators in their off state. applyThemeColors recomputes
     * it from the toolbar theme, or sets it equal to primaryColor when the theme has no toolbar
     * attribute.
     */
    private int secondaryColor = 0xdfffffff;

    // Time and status.
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Flipped on every Blinker tick after the time view has been set from its old value, so
     * consecutive ticks alternate between VISIBLE and INVISIBLE.
     */
    private boolean blinkVisible = false;

    // Buttons.
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity. showTrackInfo and the asset error path use it to run their dialog changes
     * there.
     */
    private final Handler handler = new Handler();

    // Playlist stuff.
    private Playlist playlist;
    /**
     * -1 is the starting value. Here it is only passed to TrackNames.getName in share messages.
     */
    int currentTrackIndex = -1;

    // The current status text shown in the track title view.
    private String statusText;

    // Screen rotation when the activity was created.
    private int screenRotation = -1;

    // Track to be played automatically once the playlist is ready.
    private int autoPlayTrack = -1;

    // Permission stuff.
    private int permissionRequestType = -1;
    /**
     * Together with permissionRequestType, remembers which sound to set (1 ringtone, 2
     * notification, 3 alarm) and for which track while a permission dialog or the system settings
     * screen is open. A value of -1 in both means nothing is pending, and every completion or
     * cancel path resets them to -1.
     */
    private int permissionRequestTrack = -1;

    // Cache settings.
    private PlayerType streamType = PlayerType.STREAM;

    // Toast. Only allowed one at a time.
    private Toast toast = null;

    // These toggle features for this activity.
    private boolean ringtoneAllowed = false;    // Copies audio file to external storage and makes it your ringtone.

    private boolean notificationAllowed = false;// Copies audio file to external storage and makes it your notification sound.

    private boolean alarmAllowed = false;       // Copies audio file to external storage and makes it your alarm sound.

    private boolean shareAllowed = true;        // Include sharing option in the popup menu.

    private boolean shareInOptionsMenu = true;  // Include sharing option in the Options menu.

    private static boolean enableAutoResume = true;

    /**
     * Reconciles the activity and the service once bound. It records the service, redraws the
     * controls, blinks the time if this list is paused, settles which Playlist instance both sides
     * use, and only then starts any requested auto-play, so playTrack sees the final list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. Its serviceRef may yield null, which is why the
            // rest of this method checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // Runs before the playlist reconciliation below. With audioService now set, it shows
            // the service's track, time and seek position when the service is playing this list.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty list, the activity adopts that instance
            // when it is the same playlist, so both sides share one current index and order; a
            // different list is left alone. If the service holds nothing, it is given this
            // activity's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service is already using this list; share its instance.
                        playlist = servicePlaylist;
                        // Each time a list is handed over or adopted, the retry count is reset and
                        // the service's auto-play is turned off before any explicit play request
                        // is made.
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
                // A track index from the launch intent's "AutoPlayTrack" extra wins over
                // autoPlayPending, which plays index 0. Both are cleared, so a later reconnect
                // does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons come from the saved preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. onStop still unbinds, as audioServiceBinding stays set.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the shared "audio_cache.dat" file first, then loads and merges this
            // activity's own cache file. The two calls run in this order on every connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio29183_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheServiceBound = false;
            // A disconnect clears only the flag and cacheObserver; audioCacheService keeps its
            // last reference.
            cacheObserver = null;
        }
    };

    // Toggles the visibility of the current time view.
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until setCurrentTime has looked up currentTimeView. After that, each
            // tick shows or hides the view according to blinkVisible and then flips the flag.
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

    // Updates the seek bar and elapsed time once per second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so after a
            // pause or stop the loop ends on its own and updatePlaybackUi must post it again. With
            // seekBar null, as after onStop, it also stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet; the label then falls back
                    // to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //-------------------------------------- Theme Settings -----------------------------------

    private static AndromoActivity.AdHelper themeHelper = new AndromoActivity.AdHelper();

    @Override
    protected final boolean shouldShowAds() {
        return themeHelper.isEnabled(this, "none");
    }

    /**
     * Returns a list of other activity classes in this app that this activity can navigate to.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called by the base class to get the activity title.
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio29183_activity_title);
    }

    /**
     * Called by the base class to set the content view.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    //--------------------------------- Local Utility Methods ---------------------------------

    private void applyThemeColors(int newContentColor) {
        // Apply primary color (for buttons and text).
        //
        if (newContentColor == -1) {

            // Derive the color from the toolbar theme.
            //
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With -1, the content color comes from the toolbar theme: the theme's color is read,
            // and ThemeUtils.foregroundColor picks a color to draw over it. If the theme attribute
            // is missing (0), primaryColor keeps its current value. Any other argument value is
            // used as given.
            if (toolbarTheme != 0) {
                int primary = ThemeUtils.getThemeColor(this, toolbarTheme);
                primaryColor = ThemeUtils.foregroundColor(primary);
            }
        } else {
            primaryColor = newContentColor;
        }
        // secondaryColor starts equal to the primary color and is only replaced below when a
        // toolbar theme exists. In that case the off-state tint is derived from both the toolbar
        // color and the primary color.
        secondaryColor = primaryColor;

        // Apply secondary color (for the shuffle and repeat indicators in their "off" state).
        //
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int primary = ThemeUtils.getThemeColor(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(primary, primaryColor);
        }

        // Apply color filters to icons.
        ImageView playView = (ImageView) findViewById(R.id.play);
        // Every view is looked up and null-checked, because the layout may lack any of these ids.
        // applyThemeColors runs at the end of onCreate and again from applyToolbarColors.
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        // This local variable shadows the currentTimeView field, which stays unchanged here;
        // setCurrentTime fills the field later.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    // Set by applyBarColors.
    private int toolbarBackgroundColor;

    /**
     * Called by the base class to apply the main toolbar's colors to UI components
     * that should match the toolbar.
     */
    @Override
    protected final void applyToolbarColors(int contentBarColor, int toolbarPrimaryColor) {
        // A contentBarColor of -1 leaves the control bar background as it is. The toolbar color is
        // passed on to applyThemeColors, where -1 again means derive it from the theme.
        if (contentBarColor != -1) {
            toolbarBackgroundColor = contentBarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(toolbarPrimaryColor);
    }

    /**
     * Returns "audio_event", the lower-cased type name followed by "_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called by the base class to get the analytics category name for this activity.
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    //------------------------------------- Activity Lifecycle Methods --------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. The control bar stub is inflated before any findViewById for
        // its buttons, the recycler view is set up before refreshPlaylistView can attach an
        // adapter, and saved state is read before the playlist load decision, which depends on
        // whether the track info popup was open.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio29183_activity_title);

        // Set up clickable media buttons.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with the music_controls layout. An inflated id of -1 (View.NO_ID)
        // makes the inflated root keep the id given to it by that layout.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View inflatedLayout = musicControlsStub.inflate();
            if (inflatedLayout == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields. updateControlVisibility repeats this lazy lookup in case
        // they are still null.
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

        // Set up recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, because the recycler view is used without a null
        // check here and in several other methods.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set if the track info popup was showing or being fetched.
        boolean trackInfoRequested;
        // With a saved state, trackInfoRequested is true if the popup was showing or a fetch was
        // still pending (a "GettingTrackInfo" item is present). It later decides which maximum age
        // the playlist load uses.
        if (savedInstanceState != null) {
            // Retrieve saved state for the track info popup.
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text back into statusText and shows it if the title view
            // exists.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh icon animation state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        // Only a fresh launch reads the auto-play extra, so recreation after a rotation does not
        // start the track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create. Only onServiceConnected and refreshPlaylistView act on this
        // flag.
        autoPlayPending = false;

        // When the playlist manager is idle, the list is either loaded by the manager or built
        // here from the resource arrays. Expandable lists go to the manager, which answers later
        // with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. When the manager is busy, the
        // activity waits for its broadcast, and playlist stays null until then.
        if (!Audio29183_PlaylistManager.isLoadingOrExpanding(this)) {
            // If it's not loading or expanding, we need to start it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29183_track_types, R.array.Audio29183_track_files);
            if (playlistExpandable) {

                // needRefreshAction makes onCreateOptionsMenu keep the Refresh item. The maximum
                // age works out to 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 24 * 60 * 60 * 1000 : 0); // Ignore expiration if the track info popup was showing or being fetched.

            } else {
                // A fixed playlist built from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The fixed list gets the same path, modes and class-name id that expandPlaylist
                // uses for its template. Its shuffle and repeat modes come from the saved
                // preferences.
                builder.path = "Audio29183/playlist_270504_214224_29183";
                builder = builder.fromResources(this, R.array.Audio29183_track_files, R.array.Audio29183_track_titles, R.array.Audio29183_track_descriptions, R.array.Audio29183_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();          // Saved shuffle state.
                builder.repeatMode = getRepeatMode();             // Saved repeat state.
                builder.id = this.getClass().getName();

                playlist = builder.build();
                // audioService is still null here because binding only starts in onStart.
                // refreshPlaylistView therefore only attaches the adapter and restores the scroll,
                // and the auto-play request waits for onServiceConnected.
                refreshPlaylistView();
            }

        } else {
            // The playlist manager is still loading or expanding the list.
            if (savedInstanceState == null) {
                // On a fresh start both flags are computed here; after recreation they have
                // already been restored from the Bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio29183_track_types, R.array.Audio29183_track_files);
            }

            // Only an expansion shows the refresh animation; a plain load does not.
            if (Audio29183_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make the Volume keys adjust the proper stream (when in this activity).
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start preloading ads.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the screen orientation, initially.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // Apply the colors of the current theme.
        applyThemeColors(-1);
    }

    /**
     * Maps a RingtoneManager type to the label used in setAsSound's error toasts. Any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    @Override
    protected void onStart() {
        // The player type is read again from PodcastPreferences on every start, so a change made
        // elsewhere takes effect once the activity is shown again.
        super.onStart();

        // Get the stream player type.
        streamType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under one guard, and onStop unbinds both together.
        // audioServiceBinding is set before bindService, so a second onStart before the connection
        // callback does not bind again.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            // Binding implicitly starts the service.
            Intent startIntent = new Intent(
                    "com.dalvitix.dev27.yorubabibleaudio.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. onServiceConnected arrives later,
            // not during this call.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receiver on every start after being stopped.
        if (audioServiceReceiver == null) {
            // AudioServiceReceiver handles these five actions; it receives TRACK_CHANGED but does
            // no work for it.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            // Register activity to receive broadcasts from AudioService.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        // Register our ringtone receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register activity to receive broadcasts from SetRingtoneService.
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter
                );
            }
        }

        // Register playlist manager receiver.
        if (playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from the manager all go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register activity to receive broadcasts from Audio29183_PlaylistManager.
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        filter
                );
            }
        }

        // Register the audio cache receiver.
        if (audioCacheServiceReceiver == null) {
            // All cache broadcasts go to one receiver, which reacts to each of them the same way,
            // by redrawing the rows.
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                    AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
                    AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
                    AudioCacheService.BROADCAST_STATUS_CHANGE}) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Update playback UI.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are checked again on restart. An EXPANDED status from the manager
        // triggers a new expansion and returns; a SAVED status reloads the saved file with the
        // one-day limit; any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio29183_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist (24-hour expiration).
                loadPlaylist(24 * 60 * 60 * 1000);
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

        // saveListState runs on every pause, so the scroll position and playback state are in
        // preferences before the activity can be killed.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio29183_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Mirrors the two bindService calls in onStart. The flags are cleared afterwards so the
        // next onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            unbindService(audioCacheServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        // Clear stored status UI references, as we won't need to update them while stopped.
        trackTitleView = null;
        // Clearing seekBar also ends the progress loop at its next tick, and clearing
        // trackTitleView makes setTrackTitle look the view up again.
        seekBar = null;
        // stopBlinking also makes the time label visible again when the view is known, so a stop
        // during a pause does not leave it hidden.
        stopBlinking();

        // Collapses the Refresh item and clears startProgressWhenReady. onRestart starts the
        // animation again if it triggers a new expansion.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Only the fetch is cancelled here. When the activity is being recreated,
        // onSaveInstanceState has already stored pendingTrackItem, so the new instance still
        // restores it.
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate under the same name. Renaming a key on
        // only one side silently drops that piece of state.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastInvalidHtml);

        // Save the track info data.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the dialog is showing with an inflated view.
        // Otherwise no offset is stored, and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the refresh action state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save other stuff.
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText lets onCreate restore the title line, such as an error message, before the
        // service reconnects.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current mode for shuffle.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu is shown, so the checked items always follow the saved
        // preferences rather than the menu's last state.
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                PlaylistMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int modeItemId = mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleModeSubmenu.findItem(modeItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the current mode for repeat.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int modeItemId;
                // An unlisted mode falls through to the OFF item, because default shares its case.
                switch (repeatMode) {
                    default:
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = repeatModeSubmenu.findItem(modeItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Attach the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When shareInOptionsMenu is set, the Share item is forced into the action bar with its
        // own icon; otherwise it is removed.
        boolean result = true;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If share is not allowed, remove the options menu item.
        if (shareInOptionsMenu) {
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

        // The Refresh item is kept only for expandable lists. If an expansion started before this
        // menu existed, startRefreshAnimation only set startProgressWhenReady, and this call
        // attaches the animation now.
        if (needRefreshAction) {
            // Keep a reference so the refresh animation can be attached to it.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its own items, and its result is returned as is.
        result = super.createOptionsMenu(inflater, menu);

        return result;
    }

    /**
     * Handle item selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle cases leave result false, so the base class also receives those selections.
        // The repeat cases count as handled only when a playlist exists.
        boolean result = false;

        switch (item.getItemId()) {

            // For Mode > Shuffle Mode > Off.
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            // For Mode > Shuffle Mode > On.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            // Go To Current Track is not supported; tell the user there's no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Repeat Mode:
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.share:
                // The share text prefers the service: its now-playing text (unless it is the
                // no-track placeholder), followed by the uri when the item is remote. Without a
                // service track, it uses the list's current item through buildShareText. For
                // example, now-playing text T and remote uri U give the listening_to string for T,
                // then a space, then U.
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlaying);
                    }
                    // Include the URL if the item allows it.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildShareText(playlist.getCurrentItem());
                }

                // Reached when nothing above produced text. The generic message uses
                // TrackNames.getName with currentTrackIndex.
                if (shareMessage.length() == 0) {
                    // There is no current song, so give a generic message.
                    shareMessage = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.refresh:
                // Save the current state, then expand the list again.
                saveListState();
                expandPlaylist();

                getEventPrefix();
                getString(R.string.Audio29183_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio29183");
                Analytics.trackEvent("Audio", "Refresh", null);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent to the service as a startService command with the service's own
                    // stop action, not as a direct call. Without a service reference nothing
                    // happens.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
        }

        // Unhandled items, and the shuffle items, are passed on to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Checks whether the service is playing the same list that's currently showing in the UI.
     */
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the list is missing. Every playback broadcast and most
        // controls are gated on this check.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Called by the adapter to populate the context menu for a long-clicked list item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex) {
        // Each entry's group id names the action, and its item id carries the track index;
        // onContextItemSelected decodes both. With the field defaults, the ringtone, notification
        // and alarm entries are off, so only Track Info (when the item exists) and Share are
        // added.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                // Add the track info context menu item.
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, which setAsSound checks again.
            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called by the adapter when a list item is selected.
     */
    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, meaning no row, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventPrefix();
        getString(R.string.Audio29183_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio29183");
    }

    /**
     * Selects the row in the activity's list first. Then, only if the adapter has an item at that
     * index and a service reference exists, it hands the list to the service and sends a play
     * command carrying the index. Without a service only the current index changes.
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
            // Nulling the title view forces updatePlaybackUi to take the service's now-playing
            // text instead of the old status, because it refreshes the title whenever
            // trackTitleView is null.
            trackTitleView = null;
            // If the reference exists but the connection is gone, the service is bound again with
            // the play intent, and the UI waits for onServiceConnected to redraw it.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Responds to a selection made in the context menu that this activity provided.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        // The item id carries the track index set in onCreateTrackContextMenu, not a resource id.
        // Adding a menu item that uses a resource id as its item id would have it read as a track
        // index here.
        int index = menuItem.getItemId();
        if (index != -1) { // When user doesn't select anything, the value is -1.
            AudioItem item;
            switch (menuItem.getGroupId()) {
                // Cases 1, 2, and 3 are for setting sounds.
                case 1:
                    // Setting a sound is a chain of steps. Without the write-settings permission,
                    // the user is first sent to system settings, and onActivityResult (request 50)
                    // continues the chain. Next the storage permission is checked or requested,
                    // and only then does setAsSound run.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            ensureWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            ensureWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            ensureWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Share.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                // The share text here describes the long-pressed row, not the
                                // playing track.
                                String shareMessage = buildShareText(item);
                                if (shareMessage.length() == 0) {
                                    // There is no current song, so give a generic message.
                                    shareMessage = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Track info.
                case 6:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();

                            // Get track info.
                            pendingTrackItem = item;
                            // showDialog(3) creates or reuses the progress dialog, and
                            // onPrepareDialog for id 3 starts the fetch for pendingTrackItem, so
                            // the item must be set first.
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row, just as a tap on it does.
                case 14:
                    playTrack(index);

                    getEventPrefix();
                    getString(R.string.Audio29183_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio29183");
                    break;

                case 15:
                    playTrack(index);

                    getEventPrefix();
                    getString(R.string.Audio29183_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio29183");
                    break;

                // Pause.
                case 16:
                    // Pause, like stop in group 17, acts only when the service is playing this
                    // list and the row is its current item; other rows are ignored silently.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Stop.
                case 17:
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Reset the playback position.
                case 18:
                    // Resetting the position seeks to 0 only for the current item of this list.
                    // When the cache service is bound, it also clears the stored progress for the
                    // row's uri. The rows are redrawn if either of these happened.
                    if (audioService != null && playlist != null) {
                        boolean currentSelected = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);

                        if (currentSelected) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }
                        boolean somethingChanged;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            somethingChanged = true;
                        } else {
                            somethingChanged = currentSelected;
                        }

                        if (somethingChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete the cached file.
                case 19:
                    // Deletion goes straight to the bound cache service, or is sent as a DELETE
                    // intent when the service is not bound.
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Download and play.
                case 11:
                    // Download-and-play skips live streams. It builds a PLAY intent for the row,
                    // attaches a PendingIntent that can reload the list through the manager, and
                    // hands both to the cache service with autoplay requested.
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null && item.isDownloadable()) {

                            if (!item.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // IdGenerator.next().
                                int playServiceRequestCode = IdGenerator.next();

                                Playlist trackPlaylist = playlist;
                                String trackTitle = item.title;

                                Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                                if (trackPlaylist != null) {
                                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", trackPlaylist.id);
                                }
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", Audio29183_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", trackTitle);
                                }

                                // Put the load intent into the play intent so that the play service can load the playlist.
                                Intent loadIntent = Audio29183_PlaylistManager.createLoadIntent(this, "Audio29183_playlist.json");
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent playPendingIntent = PendingIntent.getService(this, playServiceRequestCode, intent, 0);
                                if (playPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        // When the cache service is bound, the download is queued
                                        // directly with the play PendingIntent. Otherwise a
                                        // DOWNLOAD intent carries the uri, AUTOPLAY set to true
                                        // and the same PendingIntent.
                                        audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                                    } else {
                                        intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }

                                    getEventPrefix();
                                    getString(R.string.Audio29183_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio29183");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Download.
                case 12:
                    // A plain download also skips live streams and items that cannot be
                    // downloaded. It makes the same choice between a direct call and an intent,
                    // but with AUTOPLAY false.
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null && item.isDownloadable()) {

                            if (!item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri);
                                } else {
                                    Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancel download.
                case 13:
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Unknown group ids go to the base class.
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * On Android 6.0 and later, some permissions need to be granted at runtime.
     */
    private void ensureStoragePermission(int ringtoneType, int trackIndex) {
        // Save the type and track index, so we can remember on permission result.
        permissionRequestType = ringtoneType;
        // The request code passed to requestPermissions is the menu group number (1, 2 or 3), not
        // the RingtoneManager constant; this switch and onRequestPermissionsResult translate it.
        // When the permission is already granted, the sound is set at once and the pending request
        // is cleared.
        permissionRequestTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; request the permission when they accept.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        // Click listener.
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button requests the permission, using the
                                // saved type as the request code. The negative button, any other
                                // button and a cancel all drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio29183.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    default:
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        // Cancel listener.
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                // The sound type is used as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Set the sound.
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Only the first grant result is checked, and an empty array (an interrupted request) sets
        // nothing. The pending request is cleared afterwards in every case, including codes passed
        // to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    private void ensureWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Save the type and track index, so we can remember on permission result.
        permissionRequestType = ringtoneType;
        permissionRequestTrack = trackIndex;
        // This step always shows the explanation first. OK opens the system screen for this
        // package with request code 50, and onActivityResult checks the permission again when the
        // user returns.
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                // Click listener.
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
                                startActivityForResult(intent, 50); // Handled in onActivityResult().
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                // Cancel listener.
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    /**
     * Below Android 6.0 this permission is granted at install time, so only newer versions call
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Clears the fetch state at once, then posts the dialog work to the handler, so the dialog
        // changes run on the handler's thread even when the caller is on another thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and stops the activity from
                    // managing it, so it is not restored on recreation.
                    removeDialog(3);

                    // ShoutcastMetadata.empty() is compared by reference, as a sentinel meaning "no
                    // metadata". An equal but separate empty object would take the first branch.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        // For example, item title "Station" and song title "Song" give "Station",
                        // two line separators, then "Song". The Shoutcast block lists the status
                        // (online when status is non-zero), current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        String line = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + line + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + line + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + line + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + line + getString(R.string.metadata_bitrate, metadata.bitrate)
                        ;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams have no artist, album or year here, so these are blanked and their
                    // sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Report whether the track info page was valid.
                    if (isNewTrackInfoHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * A null url counts as not new.
     */
    private boolean isNewTrackInfoHtml(String url) {
        return url != null && !url.equals(lastInvalidHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track info dialog, and dialog 3 is the indeterminate progress shown
        // while info is fetched. Both are managed dialogs: each is created once here and then
        // filled again in onPrepareDialog every time showDialog is called.
        switch (id) {
            case 2:
                // A new view is inflated each time dialog 2 is built, replacing trackInfoView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState no longer records the popup as open.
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

            case 3:
                ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
                dialog = trackInfoProgressDialog;
                trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoProgressDialog.setIndeterminate(true);
                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch. If no task is
                        // set, the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    /**
     * Fills the track info popup text fields, or starts fetching the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section shows its heading, divider line and text only when its string is non-empty;
        // otherwise all three are hidden. Nothing is filled unless showingTrackInfo is set.
        if (id == 2) { // This is the "Track Info" dialog.

            if (showingTrackInfo && trackInfoView != null) {

                // Set the title view.
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing title shows the no-title string instead of an empty line.
                    String title = trackInfoTitle;
                    if (title != null && title.length() > 0) {
                        titleTextView.setText(title);
                    } else {
                        title = getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }
                }

                // Set the artist view and line/header.
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                // Set the album view and line/header.
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                // Set the year view and line/header.
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                // Set the shoutcast view and line/header.
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                // Set the description view and line/header.
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog's views have been laid
                        // out.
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
                    if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) { // This is the "Getting Track Info" progress dialog.

            // Dialog 3 starts one of three fetches for the pending item: a status page fetch for
            // live streams, AssetInfoTask for bundled assets, or RemoteTrackInfoTask for other
            // uris. Results arrive in showTrackInfo or in the file listener below, and both remove
            // this progress dialog and show dialog 2.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Streams: fetch the stream's status page unless it was invalid last time.
                    if (isNewTrackInfoHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.DownloadListener streamListener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                // A null result, or the empty sentinel, marks this uri as bad, so
                                // the next request for it skips the fetch and shows only the title
                                // and description.
                                if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                                    lastInvalidHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int status) {
                                // The server has no usable 7.html, so it is not asked again.
                                if (status == MetadataFetchTask.ERROR_NO_PAGE || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
                                    lastInvalidHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask streamLoader = new MetadataFetchTask(streamListener);
                        trackInfoTask = streamLoader;
                        streamLoader.execute(item.uri);
                        return;
                    }
                    // A stream already known to have no status page is shown without fetching,
                    // using the empty sentinel so only the title and description appear.
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                pendingTrackItem = item;
                MetadataListener fileListener = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        // Tags that cannot be read still show the dialog, with artist, album and
                        // year left empty.
                        removeDialog(3);
                        trackInfoTask = null;
                        trackInfoTitle = item.title;
                        // Null metadata leaves the artist, album and year as empty strings.
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        pendingTrackItem = null;
                        showDialog(2);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                    }
                };
                // Assets are opened under the playlist's folder when that is not empty. For
                // example, folder "audio" and uri "a.mp3" open "audio/a.mp3". With no folder the
                // uri is the asset path.
                if (item.isAsset()) {
                    AssetInfoTask assetFetchTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetFetchTask;

                    try {
                        String trackName = item.uri;
                        String folderId = playlist != null ? playlist.folder : null;
                        String fileName = folderId != null && !"".equals(folderId) ? folderId + "/" + trackName : trackName;
                        // AssetManager.openFd throws IOException for an asset it cannot open as a
                        // file descriptor; that case is handled below.
                        assetFetchTask.execute(getAssets().openFd(fileName));
                        return;

                    } catch (IOException e) {
                        // The fallback clears the fetch state and posts showTrackInfo with the
                        // empty sentinel, so the user still gets the title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteTrackInfoTask remoteFetchTask = new RemoteTrackInfoTask(fileListener);
                trackInfoTask = remoteFetchTask;
                remoteFetchTask.execute(item.uri);
                return;
            }

            // With no pending item there is nothing to fetch. Removing dialog 3 is posted so it
            // happens after onPrepareDialog has returned, and the event is logged.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the system write-settings screen. Its resultCode is not used;
        // the permission is checked again instead. If it is granted, the saved request continues
        // to the storage step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Okay, we have permission.
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    ensureStoragePermission(permissionRequestType, permissionRequestTrack);
                }

            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means
        // there is no phone.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsSound(int trackIndex, int ringtoneType) {
        // The checks run in order: external storage is mounted, a playlist exists, the index is
        // valid, the item is not a live stream, and a ringtone needs phone service. Each failure
        // shows its own toast. On success, SetRingtoneService receives the item, the list's folder
        // and the type, and reports back through the broadcasts SetRingtoneReceiver listens for.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // You can't set a streaming item as a sound.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // You can't set a ringtone on a device that doesn't have the phone feature.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Launch a service in the background.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            // No audio to set.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Formats the share text for the given item.
     */
    private String buildShareText(AudioItem item) {
        // For example, title "John 3" with album "A", no artist and year "Y" gives "John 3 (A,
        // Y)"; artist "B" alone gives "John 3 (B)". A remote item appends a space and its uri. An
        // untitled item uses only its uri, or "" when that is empty too. The result always goes
        // through listening_to, so a null item yields the listening_to string for "".
        String shareText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";

                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }

                shareText = itemTitle;

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    // The item has no title, so we must include the URL.
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            // Play hands the activity's list to the service and asks it to play the list's current
            // index, or 0 when there is no list. Pause and stop are plain service commands.
            if (viewID == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getString(R.string.Audio29183_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio29183");
                }

            } else if (viewID == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewID == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (viewID == R.id.prev) {

                // Previous and next drive the service only when it is playing this list. Otherwise
                // they just move the list's current index and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {

                    // Just go to the previous track without starting the player.
                    playlist.previous();

                    // Make the recycler view refresh.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {

                    // Just go to the next track without starting the player.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Make the recycler view refresh.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewID == R.id.indicator_shuffle) {

                // Each tap switches between SEQUENTIAL and SHUFFLE and shows a toast with the new
                // state.
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewID == R.id.indicator_repeat) {

                // Each tap moves the mode from OFF to ONE_TRACK, then to ALL_TRACKS, then back to
                // OFF.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {

        // The Refresh item exists only after onCreateOptionsMenu has run. Until then the request
        // is kept in startProgressWhenReady, and onCreateOptionsMenu starts the animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // ---------------------------------------- UI Methods -----------------------------------------

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop nulls it. With this list
        // playing and a track loaded, it sets the bar's maximum, the title, the elapsed and total
        // times, and schedules the progress loop. With no track loaded only the progress is reset.
        // If this list is not playing, everything returns to the no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Dragging is enabled only when the service is playing this list.
            seekBar.setEnabled(audioService != null && isPlayingThisPlaylist());
            if (audioService != null && isPlayingThisPlaylist()) {

                // The following updates the time, track title, and seekbar.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set track title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when the view was reset, no status is stored,
                        // or the stored status is the no-track placeholder, so an error message
                        // shown in the title is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 from the service means there is no position yet, so both
                    // the bar and the label go to zero.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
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

                    // The first progress tick comes one second later; progressUpdater then posts
                    // itself again.
                    if (audioService.isPlaying()) {
                        // Delay 1 second before starting the updater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. It seeks only for user drags while this
                // list plays, but the elapsed label follows any user drag while a service
                // reference exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Update the elapsed time.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updateControlVisibility(audioService.isPlaying());
            } else {
                // When this list is not playing, the controls are reset, the title is set to the
                // no-track text (which also becomes statusText), blinking stops and the rows are
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControlVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Make the recycler view refresh.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to load "Audio29183_playlist.json" with the given maximum age, where 0
        // ignores expiration. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter leads to expandPlaylist.
        Intent intent = new Intent(
                "com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager.action.LOAD",
                null, this, Audio29183_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29183_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio29183_PlaylistManager.class);

        // The manager expands a template list built here with the same path, id and saved modes as
        // the fixed list in onCreate. It receives the template through the static
        // setCurrentPlaylist, so that call must come before startService.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio29183/playlist_270504_214224_29183";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();          // Saved shuffle state.
        builder.repeatMode = getRepeatMode();             // Saved repeat state.
        builder.id = this.getClass().getName();

        Audio29183_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29183_track_files);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29183_track_titles);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29183_track_descriptions);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29183_track_types);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29183_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The result comes back as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING; both
        // handlers stop this animation.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager.action.SAVE",
                null, this, Audio29183_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29183_playlist.json");

        // The manager takes the list from its static slot, so it is set just before the SAVE
        // request. A null playlist is passed on as is.
        Audio29183_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and reused afterwards with the new list.
        if (recyclerView.getAdapter() == null) {
            // Attach the adapter, to display the list.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio29183));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position saved by saveListState under "listIndex", defaulting to the
        // top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing the requested track, if any.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean songsAreTheSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // The condition reads "stopped, or paused on another list", because && binds
                // tighter than ||. A paused track of this same list is not restarted, and a
                // playing service is never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !songsAreTheSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (!autoPlayPending) {
                return;
            } else {
                // Start playback only if the service is stopped, or paused on a different list.
                boolean songsAreTheSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !songsAreTheSame) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void saveListState() {
        // Save the current list state for next startup.
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible, for example when the list is empty; that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's list does not match, it must at least be the same playlist,
                // or the method returns without touching the service. The service's current item
                // is then located in the new list: by its index if that still points at the same
                // item, otherwise by item and then by uri. It is selected there if found. The
                // playback state is copied in either case.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For example, the service is on index 4 but its list now holds a different
                    // item there. The current item is then searched in newPlaylist, first as an
                    // item and then by uri, and if neither search finds it, nothing is selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
            // If the service had no list at all, it simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean isCachedFileAvailable(String filename) {
        // True only with a bound cache service, a non-empty name, and an existing file at the path
        // the cache service gives for that name.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private void resetSeekBar() {
        // seekBar may have been cleared by onStop, so it is looked up again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String bcastAction = intent.getAction();

            // Filter out broadcast events that don't apply to this playlist.
            if (!isPlayingThisPlaylist()) {
                // Everything is ignored unless the service is playing this list, which also drops
                // all broadcasts while audioService is null.
                return;
            }

            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(bcastAction)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);

                // The extra must hold a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and zeroes the time. Stopped resets the
                    // bar, shows play and blanks the title unless it already shows the no-track
                    // text. Playing runs the full refresh. Paused shows play and starts the time
                    // blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();

                        updateControlVisibility(false);

                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updateControlVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControlVisibility(false);
                        startBlinking();
                        break;
                }

                // Make the recycler view refresh.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after every state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(bcastAction)) {

                if (seekBar != null) {
                    // Update the time.
                    int playbackPosition = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playbackPosition);
                    setCurrentTime(TimeFormatter.format(playbackPosition));
                }

            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(bcastAction)) {
                String text = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no-track placeholder. A non-empty text that
                // arrives while the service is stopped is shown as blank, unless the title already
                // shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Don't show stale text once playback has stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {

                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(bcastAction)) {
                // Nothing to do.

            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(bcastAction)) {
                // Error messages are shown in the title line, which also stores them in
                // statusText.
                String text = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String bcastAction = intent.getAction();

            if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(bcastAction)) {
                // Nothing to do.
            } else if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(bcastAction)) {
                // Nothing to do.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String bcastAction = intent.getAction();

            // For LOADED and EXPANDED, keepServicePlaylist is computed before playlist is
            // replaced, so it compares against the old list. It is true only when a service exists
            // and holds either no list or the same playlist. For example, a service playing
            // another activity's list gives false, and that list is left untouched.
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(bcastAction)) {

                // Hand the new list to the service only if it has no other list playing.
                boolean keepServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current repeat and shuffle modes for the new playlist.
                RepeatMode oldRepeatMode = getRepeatMode();
                // The modes come from the saved preferences and are written onto the loaded list,
                // overriding whatever the file contained.
                PlaylistMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio29183_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playlistMode = oldShuffleMode;
                    // syncServicePlaylist runs before refreshPlaylistView, so the new list already
                    // carries the service's current index and state when the rows and the
                    // auto-play check use it.
                    syncServicePlaylist(playlist);

                    // Update the UI.
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Always save after loading a playlist.
                    savePlaylist();

                    // A service with no list, or with this same playlist, is given the new list
                    // outright.
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // Blink the time if playback is paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(bcastAction)) {

                // File was not loaded. Expand to get a new one.
                expandPlaylist();

            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(bcastAction)) {

                // Hand the new list to the service only if it has no other list playing.
                boolean keepServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current repeat and shuffle modes for the new playlist.
                RepeatMode oldRepeatMode = getRepeatMode();
                PlaylistMode oldShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio29183_PlaylistManager.getCurrentPlaylist();

                // Handled like LOADED, except that no save is requested here and the animation
                // stops even when no list came back.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playlistMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView(); // Update the UI.

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(bcastAction)) {
                // Nothing to do.

            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager.broadcast.ERROR".equals(bcastAction)) {

                String statusString = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name. Only an expansion error
                    // changes the UI, by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * activity must be assigned before execute, because doInBackground dereferences it without
         * a check and reads the activity's fields on the background thread.
         */
        Audio29183 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            // Walks the playlist and makes each cache entry agree with the file system and the
            // player. A pinned entry loses its pin when caching is off or its file is gone. An
            // unpinned DOWNLOADED entry is pinned if its file exists, else reset to NONE. With
            // auto-download on, QUEUED entries are downloaded. PLAYING or STREAMING entries that
            // are not the current track become STOPPED. The current track is marked STREAMING,
            // PLAYING or PAUSED. Returns whether anything changed.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean allowQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, nowPlaying is AudioItem.empty(). Every
                    // PLAYING or STREAMING entry in this list then becomes STOPPED, and no entry
                    // is marked as current.
                    AudioItem nowPlaying = samePlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each item, so the cancel in onStop stops it
                    // between items.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String track = item.uri;
                            boolean playingThis = item.isSameTrack(nowPlaying);
                            if (activity.audioCacheService.isDownloaded(track)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(track);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(track, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(track, true);
                                    } else {
                                        activity.audioCacheService.setStatus(track, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued downloads start only when auto-download is on, and never
                                // for live streams or items that cannot be downloaded.
                                CacheItem.CacheState status = cacheItem.state;
                                if (allowQueue && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylistPlaying || !playingThis)) {
                                    activity.audioCacheService.setStatus(track, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mark the item that is currently playing (or paused).
                            if (samePlaylistPlaying && playingThis) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(track, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(track, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(track, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                    }
                } else {
                    // No service is running; only check the cached files.
                    int itemCount = activity.playlist.size();
                    // Without a service reference, only the pin and DOWNLOADED checks run; play
                    // states are left alone.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String track = item.uri;
                            if (activity.audioCacheService.isDownloaded(track)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(track);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(track, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(track, true);
                                    } else {
                                        activity.audioCacheService.setStatus(track, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        protected void onPostExecute(Boolean result) {
            // The rows are redrawn only after a run that was not cancelled and changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time label visible, since the blinker may have left it hidden.
        // With no known time view, nothing is stopped.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            // One Toast is created lazily and reused, so a new message replaces the text of the
            // current toast instead of queuing another one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing this list,
     * play otherwise.
     */
    private void updateControlVisibility(boolean isPlaying) {
        // Show the pause button while playing, otherwise the play button.
        boolean enable = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            // Off uses the plain icon in the secondary tint, one-track uses the repeat-one icon in
            // the primary tint, and all-tracks uses the plain icon in the primary tint. Unknown
            // values look like off.
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This second setColorFilter call replaces the one just before it, so the
                    // primary color is what shows.
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(PlaylistMode mode) {
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only changes the tint and keeps the current drawable.
                case SHUFFLE:
                    shuffleImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The label is found on first use and cached; calls made while the layout lacks it are
     * silently ignored.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String titleText) {
        // Remembered for later use if the trackTitleView is currently null.
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Shuffle and repeat modes are stored in this fixed-name private file, while the scroll
     * position uses getPreferences(0), which is tied to this activity class.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // The mode is applied to the service, the activity's list and the icon, then saved under
        // "REPEAT_MODE", so getRepeatMode returns it on later calls and later launches.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save new state to preferences.
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(PlaylistMode shuffleMode, String toastMessage) {
        // Switching to SHUFFLE reshuffles the activity's list. The service's list gets the mode
        // too, but it is reshuffled only when its order differs from the activity's list, so a
        // shared instance adopted in onServiceConnected is not shuffled a second time.
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;
            if (shuffleMode == PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // Save new state to preferences.
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show the toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private RepeatMode getRepeatMode() {
        // Try to get it from settings. If unavailable then try the current playlist,
        // then the service. Otherwise use the default value OFF.
        RepeatMode repeatMode = null;
        // The stored name is read with OFF as the default. Enum.valueOf throws for an unknown name
        // and never returns null, so the fallbacks below run only when getSettingsPrefs returns
        // null.
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private PlaylistMode getShuffleMode() {
        // Try to get it from settings. If unavailable then try the current playlist,
        // then the service. Otherwise use the default value SEQUENTIAL.
        PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            // The same lookup as for repeat, with SEQUENTIAL as the default; an unknown stored
            // name throws.
            shuffleMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show each track's cache state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Any cache broadcast redraws all rows. recyclerView must already be set, which
            // onCreate does before onStart registers this receiver.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

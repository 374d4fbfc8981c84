/*
 * Drives a screen that lists audio tracks and controls their playback through a bound
 * AudioService, while a bound AudioCacheService handles downloads and cache records. onCreate
 * either builds the playlist straight from resource arrays or, when the tracks are expandable,
 * asks Audio29226_PlaylistManager to load a stored JSON copy or expand the list, and the result
 * returns as a local broadcast to PlaylistManagerReceiver. onStart binds both services and
 * registers four local receivers, and onStop saves an expandable list and releases each of them,
 * so the two methods must stay paired. The activity's playlist field, the service's playlist and
 * the manager's static current playlist are kept in step through isSamePlaylist checks, while
 * shuffle and repeat modes persist in shared preferences. The options and context menus drive
 * sharing, track info dialogs, cache actions and a ringtone flow that first obtains the
 * write-settings and storage permissions.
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
import android.content.res.AssetManager;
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
 * Acts as the click listener for the player buttons and as the adapter's track-click and
 * context-menu listener, so the RecyclerView adapter reports row taps and long presses straight
 * back to this activity, which then talks to the services.
 */
public class Audio29226 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
                PlaylistAdapter.TrackClickListener {

    //region Helper methods
    //--------------------------------------------------------------------------------------------

    private static String getEventName() {
        // Lowercases the fixed type name and adds a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns a SharedPreferences instance with audio settings.
     */
    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes live in this named preference file, which any code opening the
        // same name shares; the scroll position and player state use getPreferences instead, which
        // is keyed to this activity class.
        return this.getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Records the scroll row and playback state so refreshPlaylistAdapter can return to the same
     * row after the list is rebuilt or the activity is recreated; nothing is written until the
     * layout manager exists.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int currentPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, for example an empty list or a single row taller than the
            // screen, the layout manager returns NO_POSITION (-1), which is stored as 0 so a later
            // restore scrolls to the top rather than to an invalid row.
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (this.playlist != null) {
                        // The state is stored by enum name so it can be read back with valueOf;
                        // state and current track are written only when a playlist exists, the
                        // list index always.
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause or the
                    // refresh action continues.
                    editor.commit();
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Playlist management
    //--------------------------------------------------------------------------------------------

    private void loadPlaylistFile(long maxAge) {
        // Asks the playlist manager service to read the stored JSON playlist from the named file;
        // maxAge is a limit in milliseconds, with onCreate sending 0 when track info is being
        // restored. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // and the latter makes PlaylistManagerReceiver start an expansion.
        Intent serviceIntent =
                new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29226.PlaylistManager.action.LOAD",
                        null, this, Audio29226_PlaylistManager.class);
        serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                "Audio29226_playlist.json");
        serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        this.startService(serviceIntent);
    }

    private void savePlaylistFile() {
        // The intent carries only the action and file name, so the list to write is handed over
        // through the manager's static current playlist just before the service starts; changing
        // that order would let the manager see an older list.
        Intent serviceIntent =
                new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29226.PlaylistManager.action.SAVE",
                        null, this, Audio29226_PlaylistManager.class);
        serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                "Audio29226_playlist.json");
        Audio29226_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    private void expandPlaylist() {
        // Starts a fresh expansion: a new playlist carrying the stored modes is put in the
        // manager's static slot, and the intent passes the resource array ids for files, titles,
        // descriptions and types plus the file name, with SAVE_AFTER_EXPANDING true so the manager
        // also writes the result. The intent is built on the application context.
        // PLAYLIST_EXPANDED or an ERROR broadcast later hides the refresh progress shown at the
        // end.
        Intent serviceIntent =
                new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29226.PlaylistManager.action.EXPAND",
                        null, this.getApplicationContext(), Audio29226_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same path and id values as the resource-built list in onCreate, so comparisons
        // between the expanded list and a list already in the player see the same identifiers.
        builder.path = "Audio29226/playlist_270504_214224_29226";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        // The id is the activity's class name; download-and-play intents later carry it as
        // PLAYLIST_ID.
        builder.id = this.getClass().getName();
        Audio29226_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio29226_track_files);
        serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio29226_track_titles);
        serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio29226_track_descriptions);
        serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio29226_track_types);
        serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                "Audio29226_playlist.json");
        serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(serviceIntent);

        // Shows the refresh progress now if the menu item exists, or marks it pending so
        // onCreateOptionsMenu starts it once the menu is built.
        this.showRefreshAction();
    }
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Class constants and member variables
    //--------------------------------------------------------------------------------------------
    private static boolean autoPlayEnabled = true;
    /**
     * One static helper serves every instance of the activity; shouldShowAds asks it about the
     * "none" key.
     */
    private static AndromoActivity.AdHelper featureChecker = new AndromoActivity.AdHelper();

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so the reference
     * outlives the unbind in onStop; every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks, while serviceStarted is set as soon as a bind
     * is requested, so onStart does not request a second bind in the gap before onServiceConnected
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Set when the cache connection completes; several context menu actions fall back to starting
     * AudioCacheService with an explicit intent while this is still null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * When true, the first row is played as soon as both the playlist and the service are
     * available; onCreate resets it to false on every creation.
     */
    private boolean autoPlayPending;
    /**
     * Row to play automatically, read from the launching intent's AutoPlayTrack extra, with -1
     * meaning none; whichever of refreshPlaylistAdapter and onServiceConnected first sees both
     * playlist and service consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is being recreated for a
     * configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the adapter shows; onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, after which cursor and mode changes made here
     * reach playback directly.
     */
    private Playlist playlist;

    // Track info
    boolean showingTrackInfo;
    /**
     * Root of the track info dialog, inflated in onCreateDialog; onSaveInstanceState reads its
     * scroll offset and onPrepareDialog fills its fields.
     */
    private View trackInfoView;
    /**
     * The running metadata fetch, kept so dialog cancel and onDestroy can stop it; result
     * callbacks set it back to null.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Cancelled and dropped in onStop so a refresh cannot outlive the visible activity.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Fields of the track info dialog, filled when metadata arrives and saved in the instance
     * state so an open dialog can be rebuilt after recreation; an empty value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line Shoutcast statistics for live streams; always empty for other tracks.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, reapplied after its description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Pending sound request: the type is the context menu group (1 ringtone, 2 notification, 3
     * alarm) and the value is the playlist row; both return to -1 when the request finishes, is
     * declined or is cancelled.
     */
    private int permissionRequestType = -1;
    private int permissionRequestValue = -1;
    /**
     * Index passed to TrackNames.getName when share text falls back to a name.
     */
    int appNameIndex = -1;

    // Layout
    private ImageButton playButton;
    /**
     * Play and pause swap visibility in updatePlayButtons; both are looked up lazily and kept so
     * that method need not search the view tree each time.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * A single Toast is reused for mode messages, so a quick second change replaces the text on
     * screen instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Background of the controls bar, set only by applyToolbarColors.
     */
    private int controlsBackgroundColor;
    /**
     * Tint used until applyThemeColors reads the toolbar theme or receives an explicit colour.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Switches for the long-press entries; as initialised here the ringtone, notification and
     * alarm entries are off and share is on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the share action in the options menu, independent of the per-row share entry.
     */
    private boolean shareOptionEnabled = true;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility the blinker applies to the current time view on its next tick; it flips after
     * each tick, so successive ticks alternate visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Last text written to the title, kept even while the view is missing so it can be saved,
     * restored and compared with the no-track placeholder.
     */
    private String statusText;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * The tick toggles the current time view between visible and invisible, which blinks the time
     * while playback is paused; starting and stopping the ticks is left to Blinker, and
     * stopTimeBlink restores visibility afterwards.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Audio29226.this.currentTimeView != null) {
                if (Audio29226.this.titleBlinkVisible) {
                    Audio29226.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio29226.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio29226.this.titleBlinkVisible = !Audio29226.this.titleBlinkVisible;
            }
        }
    });
    // Menu
    private MenuItem refreshMenuItem;

    // Control states
    private boolean progressStartPending;
    /**
     * playlistExpandable means the track arrays need the playlist manager to build the list;
     * refreshActionNeeded keeps the refresh item in the options menu; progressStartPending asks
     * onCreateOptionsMenu to show refresh progress once the item exists. All three are saved
     * across recreation.
     */
    private boolean playlistExpandable;
    private boolean refreshActionNeeded;

    // Track info
    AudioItem pendingTrackItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask pendingTask;
    /**
     * URL of the last stream whose 7.html page was missing or not Shoutcast; hasNewTrackInfo
     * compares against it to skip a repeat request, and it is volatile so a write from the fetch
     * callback is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation captured in onCreate, -1 before that.
     */
    private int lastRotation = -1;
    //--------------------------------------------------------------------------------------------
    //endregion

    //region AdMob
    //--------------------------------------------------------------------------------------------
    @Override
    public final void refreshAds() {
        // Reloads the banner into this layout's ad container after the base class refresh.
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Application name methods and overrides
    //--------------------------------------------------------------------------------------------
    @Override
    public final String[] getActivityClasses() {
        // Class names come from a shared string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        // Fixed type string reported to the base class.
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio29226_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads appear is decided by the shared helper for the "none" key.
        return Audio29226.featureChecker.isEnabled(this, "none");
    }
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Init
    //--------------------------------------------------------------------------------------------
    @Override
    protected final void setContentLayout() {
        // Supplies audio_main, which must contain the music_controls stub and the recycler that
        // onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved UI state, then chooses how the playlist is obtained: wait
     * for a load or expansion already running in the manager, load the stored file for an
     * expandable list, or build the list directly from resource arrays. Service binding is left to
     * onStart, so the list may be ready before the service.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside the app process; this one manager registers and unregisters
        // every receiver in onStart and onStop.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the app bar with the activity title.
        this.setActivityTitle(R.string.Audio29226_activity_title);

        // With an inflated id of -1 the inflated root keeps the id from its own layout.
        // applyToolbarColors looks up R.id.music_controls as a LinearLayout after the stub is
        // gone.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // After inflating, the stub is replaced by the music_controls layout; if inflate yields
        // nothing the stub is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when still null; each one found gets this activity as its
        // click listener, and onClick tells them apart by id.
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

        // One local variable is reused for the four remaining control buttons, each wired only if
        // present in the layout.
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // item updates skip a full relayout of the list view.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Restore the UI state saved before a configuration change (e.g. rotation).
        if (savedInstanceState != null) {
            // Only a recreated activity restores these; on first launch they keep their field
            // defaults.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState exactly, or the value
            // silently reads as null or false.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A track whose info was still being fetched; when dialog 3 is shown again,
            // onPrepareDialog restarts the fetch from this item.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // Restore track info.
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the key is written only when the info dialog was visible.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title so the status text survives rotation before the service
            // reconnects.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            // Restored flags override the computed ones below only when a load or expansion is
            // still running.
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play automatically, if any.
        Intent intent = this.getIntent();
        // The auto-play request is read only on a fresh start, so a rotation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit AutoPlayTrack index can trigger auto play on this path.
        this.autoPlayPending = false;

        // Check if playlist loading/expanding is in progress.
        if (Audio29226_PlaylistManager.isLoadingOrExpanding(this)) {
            // If first time entering the activity, check if the playlist is expandable.
            if (savedInstanceState == null) {
                // A job already running will report by broadcast, so no new request is made; on
                // first entry both flags are computed from the resource arrays, while after
                // recreation the saved flags are kept.
                this.playlistExpandable = this.refreshActionNeeded =
                        Playlist.isExpandable(this, R.array.Audio29226_track_types,
                                R.array.Audio29226_track_files);
            }

            // Only an expansion shows the refresh progress; a plain load runs without it.
            if (Audio29226_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        } else {
            // We are not loading or expanding, so determine if the current list is expandable.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio29226_track_types,
                            R.array.Audio29226_track_files);
            // An expandable list also keeps the refresh item in the menu so the user can expand it
            // again.
            if (this.playlistExpandable) {
                this.refreshActionNeeded = true;

                // Load the stored list; accept a stored list of any age when restoring track info.
                boolean restoringTrackInfo = (this.showingTrackInfo || this.pendingTrackItem != null);
                // 86400000 ms is 24 hours, the age limit for a normal start; while track info is
                // being restored 0 is sent, which onCreate's own comment treats as any age.
                long maxAge = (restoringTrackInfo ? 0L : 86400000L);
                // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
                // leads to expandPlaylist.
                this.loadPlaylistFile(maxAge);
            } else {
                // Build the list from resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio29226/playlist_270504_214224_29226";
                // fromResources returns the builder that the remaining settings are applied to, so
                // the reassignment is needed.
                builder = builder.fromResources(this, R.array.Audio29226_track_files, R.array.Audio29226_track_titles,
                        R.array.Audio29226_track_descriptions, R.array.Audio29226_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from preferences, so the list starts with the user's last shuffle and
                // repeat choices.
                builder.playlistMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();

                this.playlist = builder.build();
                // No broadcast arrives on this path, so the adapter receives the list right away.
                this.refreshPlaylistAdapter();
            }
        }

        // Volume keys control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Rotation is recorded as the display's Surface rotation constant.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means no explicit colour, so the tint is read from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Tints the controls: play, pause, prev, next, the title and both time labels take the primary
     * colour, while the shuffle and repeat indicators take the secondary one. With colorPrimary
     * equal to -1 the primary comes from the toolbar theme, and since -1 is also 0xFFFFFFFF as an
     * int, opaque white passed in takes that theme path too. The secondary starts equal to the
     * primary and the theme may derive another from it.
     */
    private void applyThemeColors(int colorPrimary) {
        if(colorPrimary == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set, so primaryColor keeps its earlier
            // value.
            if (themeId != 0) {
                this.primaryColor =
                        ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }else{
            this.primaryColor = colorPrimary;
        }
        this.secondaryColor = this.primaryColor;

        // The theme is looked up again for the secondary colour whichever branch set the primary.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        ImageView view = (ImageView) this.findViewById(R.id.play);
        if (view != null) {
            // SRC_IN keeps the icon's shape and replaces its colours with the tint.
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        view = (ImageView) this.findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Receives new toolbar colours; a background of -1 leaves the controls bar as it is, and the
     * primary colour is passed to applyThemeColors, where -1 again means read the theme.
     */
    @Override
    protected final void applyToolbarColors(int newBackgroundColor, int newPrimaryColor) {
        if(newBackgroundColor != -1) {
            this.controlsBackgroundColor = newBackgroundColor;

            // Finds the controls root by music_controls, the id the inflated layout kept because
            // onCreate set the stub's inflated id to -1.
            LinearLayout linear = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linear != null) {
                linear.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyThemeColors(newPrimaryColor);
    }

    /**
     * Binds both services and registers the local receivers each time the activity becomes
     * visible; onStop releases the same set, so anything added here needs a matching release
     * there.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted covers the interval after bindService and before onServiceConnected,
        // during which serviceBound is still false.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;

            Intent serviceIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action is
            // delivered to it through the bind intent.
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step and unbound together with the player in
            // onStop.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the audio player service.
        if (this.audioServiceReceiver == null) {
            // Covers the player's state, title, position, track and error broadcasts;
            // AudioServiceReceiver dispatches on the action.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Success and error broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error results from the playlist manager for
            // this screen's actions.
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev27.yorubabibleaudio.Audio29226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29226.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if (this.cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // Every cache broadcast action is added so the receiver is registered for each of
            // them.
            for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_STATUS_CHANGE})
                filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
        }

        // Update the UI.
        this.updateServiceUi();
    }

    /**
     * Coming back from a stop, an expandable list is resynchronised: EXPANDED status starts a
     * fresh expansion and SAVED reloads the stored file with the 24-hour limit; any other status
     * leaves the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio29226_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        // No extra work on resume; playback UI is refreshed from onStart and the service
        // callbacks.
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
     * Saves the scroll row on every pause so the position survives both leaving and recreation;
     * configChanging is cleared here before onRetainCustomNonConfigurationInstance may set it
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.savePlaylistPosition();
        this.configChanging = false;
    }

    /**
     * Undoes onStart: saves an expandable list, cancels the cache refresh, unbinds both services,
     * unregisters all four receivers and drops cached views so they are looked up again when the
     * screen returns.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding; an expansion already saves its result
        // because SAVE_AFTER_EXPANDING is set.
        if (this.playlistExpandable && !Audio29226_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }

        // Both connections are unbound together, and serviceStarted also covers a bind that was
        // requested but not yet connected.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.serviceConnection);
            this.unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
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

        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }

        // Clearing these forces fresh lookups of the title and seek bar when the activity starts
        // again.
        this.titleView = null;
        this.seekBar = null;
        // Stops the pause blink and leaves the time visible.
        this.stopTimeBlink();

        // Collapses the refresh progress; a new expansion or onCreateOptionsMenu with the pending
        // flag shows it again.
        this.hideRefreshAction();
    }

    /**
     * Cancels a running metadata fetch so it does not report into a destroyed activity, and drops
     * the pending item and service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being recreated for a configuration change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the UI state that onCreate reads back; the key strings in both methods must match.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the UI state to the activity's saved instance.
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // Save track info.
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

        // Refresh flags are saved so a recreated activity can show the refresh progress for an
        // expansion still running.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * State is read back in onCreate, so this only calls the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Playlist management
    //--------------------------------------------------------------------------------------------
    private void refreshPlaylistAdapter() {
        // Gives the adapter the current list, creating it on first use, scrolls to the saved row,
        // then consumes any pending auto-play once the service is bound. Without a recycler
        // nothing is done.
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            // Row layout for this screen; the activity is passed as context and as both row
            // listeners.
            int resId = R.layout.audio_list_row_audio29226;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    this.playlist, resId);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        int currentPosition = 0;
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaylistPosition; 0 scrolls to the top when nothing is
            // stored.
            currentPosition = prefs.getInt("listIndex",
                    0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(currentPosition);
            }
        }

        // Auto play needs both the list and the service; if the service is not bound yet,
        // onServiceConnected consumes the request instead.
        if (this.playlist != null && this.audioService != null) {
            // Playlist may have changed - see if we should auto play
            // a track.
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(
                        this.audioService.getPlaylist());
                // Playback is taken over only when the service is stopped, or paused on a
                // different playlist; for example, with the service paused on this same list,
                // nothing is played and the request is simply cleared.
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                // The request is cleared even when nothing was played, so it is acted on at most
                // once.
                this.autoPlayTrackIndex = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean samePlaylist = this.playlist.isSamePlaylist(
                        this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist)) {
                    // Play the first track in the list.
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist that isSamePlaylist matches with this
     * one, regardless of whether it is playing, paused or stopped; most control updates are gated
     * on it.
     */
    private boolean isPlaylistPlaying() {
        if (this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            return this.playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    /**
     * Moves the list's cursor to the row, then sends the service a play intent with that index.
     * The cursor moves even when no intent is sent, which happens when the adapter has no item at
     * the row or the service is not bound.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)
                this.recyclerView.getAdapter();
        if (adapter != null) {
            // The item only confirms the row exists; the intent carries just the index.
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            // Make sure audio player service is using our playlist.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position);

            this.startService(intent);

            // Force the title view to be looked up again.
            this.titleView = null;
            // When not yet bound, the play intent itself is used for binding and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now, and with
            // titleView cleared updateServiceUi rewrites the title from the service.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                this.updateServiceUi();
            }
        }
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);

        getEventName();
        this.getString(R.string.Audio29226_activity_title);
        // Records a play event labelled with this screen's name.
        Analytics.trackEvent("Audio", "Play", "Audio29226");
    }

    /**
     * Points the audio player service at the given playlist, keeping the current track
     * when the service was playing a matching playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Acts only when both the service and the new list exist. A service with no list just
        // receives the new one; a service list that matches the activity's current list only
        // passes on its playback state; a service list that differs but is the same playlist first
        // has its current track located in the new list. If the service holds an unrelated
        // playlist the method returns and leaves it untouched.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Get index of the current track from the service's playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at it is the one actually
                    // loaded; otherwise the loaded item is searched for in the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            // Search the new playlist for matching item.
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // Try to match by uri.
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state onto the new list so its state matches the
                // service before it is handed over.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // A new list starts with no retries counted.
            this.audioService.retryCount = 0;
        }
    }
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Shuffle & repeat
    //--------------------------------------------------------------------------------------------

    // ===== SET MODES =====

    private void setShuffleMode(
            Playlist.PlaylistMode shuffleMode, String message) {

        // Applies the mode to the activity's list and to the service's list, reshuffling when
        // turning shuffle on, then updates the icon, stores the mode name and shows the toast if a
        // message was given.
        if (this.playlist != null) {
            this.playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (this.audioService != null)
                ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // When the service list has a different order from the activity list, it is
                // reshuffled on its own; when the orders already agree, for example when both
                // fields hold the one instance shared in onServiceConnected and already shuffled
                // above, it is left alone so a second shuffle does not diverge them.
                boolean orderDiffers = (this.playlist != null)
                        ? !servicePlaylist.hasSameOrder(this.playlist) : true;
                if (orderDiffers) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so getShuffleMode can restore it with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu entries pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0) {
            this.showToastMessage(message);
        }
    }

    /**
     * Repeat goes to the service through its setter and to the activity's list directly, then the
     * icon and stored preference follow; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToastMessage(message);
        }
    }

    // ===== GET MODES =====

    private Playlist.PlaylistMode getShuffleMode() {
        // The stored name defaults to SEQUENTIAL, so the fallbacks below are reached only if
        // preferences cannot be opened. A stored name outside the enum makes valueOf throw
        // IllegalArgumentException.
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.playlistMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same scheme as getShuffleMode, with OFF as the stored default and the list, then the
        // service, then OFF as fallbacks.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Menu
    //--------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, keeps or removes the share and refresh items by the current
        // flags, and finishes through the base class's createOptionsMenu, which decides the return
        // value.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareOptionEnabled) {
            // SHOW_AS_ACTION_ALWAYS puts share in the app bar with its icon rather than in the
            // overflow.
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

        if (this.refreshActionNeeded) {
            // The refresh item is remembered so showRefreshAction can expand it; a progress start
            // requested before the menu existed is applied now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.showRefreshAction();
            }
        } else {
            // Clearing the field makes showRefreshAction fall back to setting the pending flag.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, checking the submenu entries that match the stored
        // modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the 'on' entry.
                int id = R.id.shuffle_mode_on;
                if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF and any value not listed keep the 'off' entry checked.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items not marked handled are passed to the base class at the end.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;

                // The row is saved before expanding so the list can return to it when the new list
                // is attached.
                this.savePlaylistPosition();

                this.expandPlaylist();

                getEventName();
                this.getString(R.string.Audio29226_activity_title);
                // Two events are sent for a refresh, one labelled with this screen and one without
                // a label.
                Analytics.trackEvent("Audio", "Refresh", "Audio29226");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                handled = true;

                String text = "";

                // Share text prefers what the service is loading: its now-playing title, unless it
                // is the no-track placeholder, plus the URI of a remote item; for example a remote
                // track titled A gives listening_to formatted with "A" followed by a space and the
                // URI. Without a service track, the activity list's current item is described
                // instead.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(
                            this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (this.playlist != null &&
                        this.playlist.getCurrentIndex() != -1) {
                    // buildShareText already wraps its result in the listening_to format.
                    text = this.buildShareText(this.playlist.getCurrentItem());
                }

                // Falls back to a name from TrackNames when nothing else produced text.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, TrackNames.getName(this,
                            this.appNameIndex));
                }

                // A plain-text SEND intent lets the user pick any app that accepts text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                break;

            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    // Stop is sent as a service intent, so it also reaches the player when nothing
                    // in this list is current.
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_on:
                // The shuffle entries leave handled false, so the base class also receives the
                // selection.
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // The repeat entries need a playlist; without one the selection goes on to the
                // base class.
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

        }

        return (handled) || super.onOptionsItemSelected(item);
    }
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Playlist context menu
    //--------------------------------------------------------------------------------------------
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one valid row. Each entry's item id is the row position
        // and its group id names the action, which onContextItemSelected reads back: 6 track info,
        // 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets a generic header and the remaining entries, but no track
                // info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when isPhoneCapable reports a phone radio.
            if (this.ringtoneMenuEnabled && this.isPhoneCapable()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Reads the action from the group id and the row from the item id. The three sound groups
        // need write-settings and then storage permission before applyRingtone runs; the other
        // groups act on the row's item through the player or cache service, falling back to
        // explicit service intents when the cache service is not bound. Unknown groups go to the
        // base class, every listed group returns true.
        final int groupId = item.getGroupId();
        final int position = item.getItemId();

        // An item id of -1 is not a row, so such items go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Write-settings permission comes first; when missing, the request is
                    // remembered and onActivityResult continues it once the settings page returns.
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(groupId, position);
                    } else {
                        this.requestWriteSettingsPermission(groupId, position);
                    }
                }
                break;

            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(groupId, position);
                    } else {
                        this.requestWriteSettingsPermission(groupId, position);
                    }
                }
                break;

            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(groupId, position);
                    } else {
                        this.requestWriteSettingsPermission(groupId, position);
                    }
                }
                break;

            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Builds text for this row rather than for whatever the service is
                            // playing.
                            String text = this.buildShareText(audioItem);

                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to,
                                        TrackNames.getName(this, this.appNameIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        final boolean isStream = audioItem.type.isLiveStream();
                        // The item is kept for onPrepareDialog, which starts the matching fetch
                        // when the progress dialog 3 appears.
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;

            case 11:
                // Download then play: the play intent is wrapped in a PendingIntent handed to the
                // cache service as the auto-play action, and it carries a second PendingIntent
                // that reloads this screen's playlist file. Live streams and items that are not
                // downloadable are skipped.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    // Download the track and play it when the download finishes.
                    if (audioItem != null &&
                            audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes keep each PendingIntent distinct, since the
                        // platform would otherwise return an existing PendingIntent for an equal
                        // intent with the same code.
                        int requestId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String name = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);

                        // A null-checked local copy of the playlist supplies the id.
                        if (playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra(
                                "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio29226_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", name);
                        }

                        // Add intent to refresh playlist.
                        Intent loadIntent = Audio29226_PlaylistManager.createLoadIntent(this,
                                "Audio29226_playlist.json");
                        PendingIntent pi = PendingIntent.getService(this,
                                IdGenerator.next(),
                                loadIntent, 0);
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT", pi);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound the download is queued on it directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true and the PendingIntent attached.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                this.startService(serviceIntent);
                            }

                            getEventName();
                            this.getString(R.string.Audio29226_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio29226");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download only, with no follow-up play; live streams and items that are not
                // downloadable are skipped.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            // Start the intent service to download the file.
                            Intent serviceIntent = new Intent(
                                    "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent route for it.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
                // Plays the row the same way as a tap.
                this.playTrack(position);

                getEventName();
                this.getString(R.string.Audio29226_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29226");
                break;

            case 15:
                // Same behaviour as group 14.
                this.playTrack(position);

                getEventName();
                this.getString(R.string.Audio29226_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29226");
                break;

            case 16:
                // Pause the current track.
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(
                            this.audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        final Intent intent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case 17:
                // Stop the current track.
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(
                            this.audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                break;

            case 18:
                // Reset the playback position.
                if (this.audioService != null && this.playlist != null) {
                    boolean needRefresh = false;

                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(
                            this.audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(
                                    this.playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(
                                this.playlist.getUri(position), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the row's cached file through the bound service, or with a DELETE intent
                // when it is not bound.
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            final Intent serviceIntent = new Intent(
                                    "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                    audioItem.uri);
                            this.startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group, including one whose condition failed, reports the item as consumed.
        return true;
    }
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Permissions
    //--------------------------------------------------------------------------------------------
    private void checkStoragePermission(int requestType, int requestValue) {
        // Remembers the request so callbacks can finish it, then checks storage write permission.
        // When granted, the sound is applied at once and the request cleared; when not, either a
        // rationale dialog whose OK asks the system, or the system request directly, follows, with
        // the result arriving in onRequestPermissionsResult under the request type as code. Groups
        // map to sound types as 1 to 1, 2 to 2 and 3 to 4.
        this.permissionRequestType = requestType;
        this.permissionRequestValue = requestValue;

        int storagePermissionCheck =
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale only after the user has declined this permission
            // before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is used because the dialog callback runs
                                        // after this method has returned.
                                        ActivityCompat.requestPermissions(
                                                Audio29226.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio29226.this.permissionRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, forgets the request.
                                        Audio29226.this.permissionRequestType = -1;
                                        Audio29226.this.permissionRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio29226.this.permissionRequestType = -1;
                                Audio29226.this.permissionRequestValue = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    this.applyRingtone(requestValue, 1);
                    break;

                case 2:
                    this.applyRingtone(requestValue, 2);
                    break;

                case 3:
                    this.applyRingtone(requestValue, 4);
                    break;
            }
            // Cleared after applying so a later permission result cannot apply it a second time.
            this.permissionRequestType = -1;
            this.permissionRequestValue = -1;
        }
    }


    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument;
        // back or a touch outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage request with the remembered row: codes 1 to 3 are the menu groups, and
     * each applies its sound type only when the first result is granted. For example, a
     * notification sound for row 5 arrives as code 2 and calls applyRingtone(5, 2). The pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyRingtone(this.permissionRequestValue, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyRingtone(this.permissionRequestValue, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyRingtone(this.permissionRequestValue, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestType = -1;
        this.permissionRequestValue = -1;
    }

    /**
     * Write-settings is not granted through the runtime permission dialog; the user has to enable
     * it on the system settings page for this package, opened here with request code 50, and
     * onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestType, int requestValue) {
        this.permissionRequestType = requestType;
        this.permissionRequestValue = requestValue;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings page open on this app's
                                // entry.
                                intent.setData(Uri.parse(
                                        "package:com.dalvitix.dev27.yorubabibleaudio"));
                                Audio29226.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio29226.this.permissionRequestType = -1;
                                Audio29226.this.permissionRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio29226.this.permissionRequestType = -1;
                        Audio29226.this.permissionRequestValue = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Write-settings became a special permission at API 23; below that no separate check
        // exists, so true is returned.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Back from the settings page, canWriteSettings is checked again instead of reading
        // resultCode: a missing grant drops the request, a grant with a remembered request
        // continues with the storage check.
        if (requestCode == 50) {
            if (!this.canWriteSettings()) {
                this.permissionRequestType = -1;
                this.permissionRequestValue = -1;
            } else if (this.permissionRequestType != -1 &&
                    this.permissionRequestValue != -1) {
                this.checkStoragePermission(this.permissionRequestType, this.permissionRequestValue);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Track info
    //--------------------------------------------------------------------------------------------
    void showTrackInfo(final AudioItem item,
                               final ShoutcastMetadata metadata) {
        // Fills the dialog fields from a stream's Shoutcast result and shows dialog 2, clearing
        // the pending task and item first. The work is posted to the handler so all dialog calls
        // run on the main thread.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {

                    // Removing the progress dialog 3 makes it be rebuilt next time, which also
                    // reruns onPrepareDialog.
                    Audio29226.this.removeDialog(3);
                    // empty() is compared by identity, matching the value the no-new-info path in
                    // onPrepareDialog passes.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        // Not a Shoutcast stream, -or- stream parsing error occurred.
                        Audio29226.this.trackInfoTitle = item.title;
                        Audio29226.this.trackInfoShoutcast = "";
                    } else {
                        // With a song title the dialog title becomes the item title, two line
                        // separators, then the song, leaving a blank line between them.
                        String divider = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio29226.this.trackInfoTitle =
                                    item.title + divider + divider +
                                            metadata.getSongTitle();
                        } else {
                            Audio29226.this.trackInfoTitle = item.title;
                        }

                        // status 0 shows offline; any other value shows online. Each
                        // statistic is on its own line.
                        Audio29226.this.trackInfoShoutcast =
                                Audio29226.this.getString(metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + divider +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) + divider +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + divider +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + divider +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    }
                    // Shoutcast carries no tag fields, so these are blanked to hide their rows.
                    Audio29226.this.trackInfoArtist = "";
                    Audio29226.this.trackInfoAlbum = "";
                    Audio29226.this.trackInfoYear = "";
                    Audio29226.this.trackInfoDescription = item.description;
                    Audio29226.this.trackInfoScrollY = 0;

                    Audio29226.this.showingTrackInfo = true;
                    Audio29226.this.showDialog(2);

                    // Logged as valid unless this stream's URL is the one recorded as lacking a
                    // usable page.
                    if (Audio29226.this.hasNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null URL or for the URL in lastBadHtml; only the most recent bad URL is
     * remembered, so an earlier bad stream is fetched again.
     */
    private boolean hasNewTrackInfo(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Builds the two managed dialogs: 2 holds the inflated track info view with an OK button, 3 is
     * an indeterminate progress shown during a fetch. Managed dialogs are created once and reused
     * until removeDialog, while onPrepareDialog runs before each showing.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:  // Track info
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK or cancel clears the flag so a recreated activity does not
                                // reopen the dialog.
                                Audio29226.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio29226.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:  // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch and drops the pending item and
                        // dialog.
                        if (Audio29226.this.trackInfoTask != null) {
                            Audio29226.this.trackInfoTask.cancel(true);
                            Audio29226.this.trackInfoTask = null;
                            Audio29226.this.pendingTrackItem = null;
                            Audio29226.this.removeDialog(3);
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
        // For 2, copies the stored fields into the view, hiding the heading, divider and value of
        // each empty field. For 3, starts the fetch for pendingTrackItem: Shoutcast metadata for
        // live streams, tag metadata from an asset file descriptor for assets, or a task reading
        // the URI for other tracks.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:  // Track info
                if (this.showingTrackInfo && this.trackInfoView != null) {

                    TextView textView = (TextView) this.trackInfoView.findViewById(
                            R.id.title_text);
                    if (textView != null) {
                        // The title row always shows, with a placeholder when the title is empty.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView) this.trackInfoView.findViewById(
                            R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(this.trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(this.trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(this.trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(this.trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null &&
                            this.trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(this.trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the text is laid out; before
                            // layout the content has no height and scrollTo would stay at the top.
                            final ScrollView scrollView =
                                    (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio29226.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:  // Getting track info
                // A recreated activity resumes an interrupted fetch here from the restored
                // pendingTrackItem.
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    final boolean isStream = item.type.isLiveStream();

                    if (isStream) {
                        // A stream recorded as bad skips the network request and shows the dialog
                        // with its title only.
                        boolean hasNewInfo = this.hasNewTrackInfo(item.uri);
                        if (hasNewInfo) {
                            // Retrieve the Shoutcast metadata.
                            this.pendingTrackItem = item;

                            MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                    Audio29226.this.trackInfoTask = null;
                                    Audio29226.this.showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int status) {
                                    // ERROR_NO_PAGE and ERROR_NOT_SHOUTCAST: the server has no usable 7.html,
                                    // so it is not asked again.
                                    if (status == MetadataFetchTask.ERROR_NO_PAGE
                                            || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
                                        Audio29226.this.lastBadHtml = url;
                                    }
                                }
                            };

                            MetadataFetchTask metaTask = new MetadataFetchTask(listener);
                            this.trackInfoTask = metaTask;

                            // Execute a local task so that the trackInfoTask member
                            // is assigned before post execute is called.
                            metaTask.execute(item.uri);
                        } else {
                            this.showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;

                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                // Tags that cannot be read still show the dialog, with artist,
                                // album and year left empty.
                                Audio29226.this.removeDialog(3);
                                // This callback sets the fields and shows dialog 2 itself rather
                                // than going through showTrackInfo.
                                Audio29226.this.trackInfoTask = null;
                                Audio29226.this.trackInfoTitle = item.title;
                                Audio29226.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                                Audio29226.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                                Audio29226.this.trackInfoYear = metadata != null ? metadata.year : "";
                                Audio29226.this.trackInfoShoutcast = "";
                                Audio29226.this.trackInfoDescription = item.description;
                                Audio29226.this.trackInfoScrollY = 0;
                                Audio29226.this.showingTrackInfo = true;
                                Audio29226.this.pendingTrackItem = null;
                                Audio29226.this.showDialog(2);
                                Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                            }
                        };

                        // Asset tracks are opened through the AssetManager with the playlist's
                        // folder prefixed when set; for example folder "tracks" and uri "a.mp3"
                        // open "tracks/a.mp3".
                        if (item.isAsset()) {
                            // Asset
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.trackInfoTask = assetTask;
                            try {
                                String path = item.uri;

                                Playlist playlist = this.playlist;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                AssetManager assets = this.getAssets();
                                // openFd needs an asset stored uncompressed in the package; a
                                // compressed or missing asset throws IOException, handled below.
                                AssetFileDescriptor afd = assets.openFd(path);

                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the task and pending item are dropped and the error,
                                // naming the track's URI, is reported on the main thread.
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;

                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio29226.this.removeDialog(3);

                                            String trackUri = (item != null) ?
                                                    item.uri
                                                    : null;
                                            if (trackUri == null) {
                                                trackUri = Audio29226.this.getString(
                                                        R.string.error_unknown);
                                            }
                                            String errorMessage =
                                                    String.format(
                                                            Audio29226.this.getString(
                                                            R.string.id3_parsing_error),
                                                            trackUri);
                                            Toast.makeText(
                                                            Audio29226.this, errorMessage,
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Local or web track
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            // Local and web tracks are read by URI in the background.
                            this.trackInfoTask = remoteTask;

                            // Execute a local task so that the trackInfoTask member
                            // is assigned before post execute is called.
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // closed and an unknown error shown.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio29226.this.removeDialog(3);

                                Toast.makeText(Audio29226.this,
                                        R.string.error_unknown,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Ringtone
    //--------------------------------------------------------------------------------------------
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the sound types used by applyRingtone, 1 ringtone, 2 notification, 4 alarm, to
        // display names; any other value throws.
        switch (ringtoneType) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private boolean isPhoneCapable() {
        // Returns true when the device reports a phone type, and also when no telephony service is
        // returned, so only a reported PHONE_TYPE_NONE counts as not capable.
        TelephonyManager tm = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void applyRingtone(final int positionOnclick, final int ringtoneType) {
        // Checks in order that external storage is mounted, a playlist exists, the row is valid,
        // the track is not a live stream and a ringtone is not being set without a phone radio,
        // then hands the item, folder and type to SetRingtoneService. Each failed check shows a
        // toast instead; notification and alarm sounds still proceed on devices without a phone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.isValidIndex(positionOnclick) ?
                        this.playlist.getItem(positionOnclick) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!this.isPhoneCapable()) {
                        if (ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The service reports back through the RINGTONE_SET and ERROR broadcasts that
                    // onStart registers SetRingtoneReceiver for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(
                    R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Sharing
    //--------------------------------------------------------------------------------------------
    private String buildShareText(AudioItem item) {
        // Builds "title (album, artist, year)" listing only the details present, a bare title when
        // none are, and appends the URI for remote tracks; without a title the URI is used
        // instead. Example: title A, artist B, year Y and no album give "A (B, Y)". The result is
        // always wrapped in the listening_to format.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean atLestOneAlbumDetail =
                        (album != null && album.length() > 0);
                boolean atLestOneArtistDetail =
                        (artist != null && artist.length() > 0);
                boolean atLestOneYearDetail =
                        (year != null && year.length() > 0);

                // Each detail after the first is preceded by ", " so the parentheses never start
                // with a comma.
                if (atLestOneAlbumDetail || atLestOneArtistDetail || atLestOneYearDetail) {
                    text = title + " (";
                    if (atLestOneAlbumDetail) {
                        text += album;

                        if (atLestOneArtistDetail) {
                            text += (", " + artist);
                        }

                        if (atLestOneYearDetail) {
                            text += (", " + year);
                        }
                    } else {
                        if (atLestOneArtistDetail) {
                            text += artist;

                            if (atLestOneYearDetail) {
                                text += (", " + year);
                            }
                        } else {
                            if (atLestOneYearDetail) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }

                // If it is an online track, just append
                // the URL to the track title.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // A missing or empty URI leaves the text empty before wrapping.
                text = item.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
            }
        }
        text = this.getString(R.string.listening_to, text);
        return text;
    }
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Playback button handler
    //--------------------------------------------------------------------------------------------
    @Override
    @SuppressWarnings("deprecation")
    public void onClick(final View view) {
        // Routes control buttons by view id. Play hands the service this list and plays its
        // current index; pause and stop send plain service actions; prev and next go through the
        // service when it holds this list and otherwise only move the list's cursor and redraw;
        // the shuffle and repeat indicators cycle the stored mode with a toast.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;

                    final Intent intent = new Intent(this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    // With no playlist, index 0 is sent.
                    final int track = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", track);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getEventName();
                    this.getString(R.string.Audio29226_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio29226");
                }
                return;
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return;
            } else if (id == R.id.prev) {
                // isPlaylistPlaying being true implies audioService is non-null, so the service is
                // used without a separate check.
                if (this.isPlaylistPlaying()) {
                    final Intent intent = new Intent(this.audioService.getPreviousAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    // Without this list in the service, the cursor moves locally and the adapter
                    // redraws to show it.
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    final Intent intent = new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode shuffleMode = this.getShuffleMode();
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL.
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    shuffleMode = Playlist.PlaylistMode.SHUFFLE;
                    this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                    this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        return;
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    //endregion

    //region UI helpers
    //--------------------------------------------------------------------------------------------
    private void showRefreshAction() {
        // Expands the refresh item's action view as the progress indicator, or records that
        // onCreateOptionsMenu should start it once the item exists.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStartPending = false;
        } else {
            // Set flag to start action when option menu is created.
            this.progressStartPending = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the indicator if present and cancels any deferred start.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStartPending = false;
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even when the view is missing, so the text can be saved and
        // reapplied later.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void stopTimeBlink() {
        // Nothing happens before the time view has been looked up; afterwards the time is left
        // visible so stopping in the invisible phase does not hide it.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String time) {
        // Looked up lazily; onStop does not clear it, so the lookup happens once per activity
        // instance.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * OFF shows the plain icon in the secondary colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon in the primary colour, so the tint tells whether repeat is active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * SEQUENTIAL resets the icon with the secondary tint; SHUFFLE keeps the current drawable and
     * only switches to the primary tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton imageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Shows pause only while this list is playing in the service; a service playing another
        // list still shows play here.
        playing = (playing && this.isPlaylistPlaying());

        if (this.playButton == null) {
            this.playButton = (ImageButton)
                    this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)
                    this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToastMessage(String message) {
        // Empty messages are ignored; the one Toast is created on first use and its text replaced
        // afterwards.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this,
                        "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void updateServiceUi() {
        // Looked up on every call, restoring the field that onStop cleared.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With no service or another list in the service, the controls reset to a zeroed
            // no-track state and the list is redrawn.
            if (this.audioService == null || !this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                final String noTrack = this.getString(R.string.no_track);
                this.setTrackTitleText(noTrack);
                this.stopTimeBlink();

                RecyclerView.Adapter adapter =
                        this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            this.seekBar.setEnabled(true);

            if (this.audioService.hasTrack()) {
                // The bar's maximum is the track duration; positions, durations and seek values
                // share one unit, so progress maps straight to seekTo.
                this.seekBar.setMax(this.audioService.getDuration());

                // Check if display title has changed.
                if (this.titleView == null || this.statusText == null ||
                        this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitleText(this.audioService.getNowPlayingText());
                }

                int seekPosition = this.audioService.getCurrentPosition();
                // -1 means the service reports no position, shown as 0:00.
                if (seekPosition != -1) {
                    this.seekBar.setProgress(seekPosition);
                    this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }

                seekPosition = this.audioService.getDuration();
                if (seekPosition != -1) {
                    this.setTotalTimeText(TimeFormatter.format(seekPosition));
                } else {
                    this.setTotalTimeText("0:00");
                }

                if (this.audioService.isPlaying()) {
                    // Each call posts another seekRunnable, which keeps reposting itself while
                    // playback continues.
                    this.seekBar.postDelayed(this.seekRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            // Set the on seek change listener.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, final int progress,
                                              boolean fromUser) {
                    if (fromUser && Audio29226.this.audioService != null) {
                        if (Audio29226.this.isPlaylistPlaying()) {
                            Audio29226.this.audioService.seekTo(progress);
                        }
                        Audio29226.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });

            // Update the play buttons.
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Polls the service once a second while it plays, moving the bar and the current time;
     * rescheduling stops when playback stops, the bar has been cleared or the service is gone.
     */
    private Runnable seekRunnable = new Runnable() {
        public void run() {
            int seekPosition = -1;

            if (Audio29226.this.audioService != null) {
                if (Audio29226.this.seekBar != null) {
                    seekPosition = Audio29226.this.audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        Audio29226.this.seekBar.setProgress(seekPosition);
                        Audio29226.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Audio29226.this.seekBar.setProgress(seekPosition);
                        Audio29226.this.setCurrentTimeText("0:00");
                    }

                    if (Audio29226.this.audioService.isPlaying()) {
                        final int delayMillisecs = 1000;
                        Audio29226.this.seekBar.postDelayed(this, delayMillisecs);
                    }
                }
            }
        }
    };

    /**
     * Registered for SetRingtoneService's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the user's modes and sync it to the service and adapter; LOADED also saves it
     * back and restarts the pause blink, while EXPANDED ends the refresh progress. NOT_LOADED
     * starts an expansion, and an expansion error ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29226.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced: the service may take the new
                // list if it has none or holds the activity's previous one.
                boolean serviceReadyForPlaylist = Audio29226.this.audioService != null &&
                        (Audio29226.this.audioService.getPlaylist() == null ||
                        Audio29226.this.audioService.getPlaylist().isSamePlaylist(Audio29226.this.playlist));

                // Keep the user's current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = Audio29226.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio29226.this.getShuffleMode();

                // Use existing instance of playlist.
                Playlist playlist = Audio29226_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The activity now holds the manager's instance, so later saves and expansions
                    // refer to the same object.
                    Audio29226.this.playlist = playlist;
                    Audio29226.this.playlist.repeatMode = repeatMode;
                    Audio29226.this.playlist.playlistMode = shuffleMode;

                    Audio29226.this.updateServicePlaylist(Audio29226.this.playlist);

                    Audio29226.this.refreshPlaylistAdapter();

                    Audio29226.this.updateShuffleIcon(Audio29226.this.getShuffleMode());
                    Audio29226.this.updateRepeatIcon(Audio29226.this.getRepeatMode());

                    // Writes the loaded list back through the manager.
                    Audio29226.this.savePlaylistFile();

                    if (serviceReadyForPlaylist) {
                        // After updateServicePlaylist, the service receives the activity's
                        // instance itself, so display and playback share one object.
                        Audio29226.this.audioService.setPlaylist(Audio29226.this.playlist);
                        Audio29226.this.audioService.retryCount = 0;
                    }

                    Audio29226.this.updateServiceUi();  // Includes seekbar and buttons.

                    // If the playlist is paused, start blinking the current time.
                    if (Audio29226.this.audioService != null &&
                            Audio29226.this.isPlaylistPlaying()) {
                        AudioService.PlaybackState state = Audio29226.this.audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (Audio29226.this.titleBlinker != null) {
                                Audio29226.this.titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Cannot load previously-stored playlist file.
                Audio29226.this.expandPlaylist();
            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29226.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // New playlist expanded.

                boolean serviceReadyForPlaylist = Audio29226.this.audioService != null &&
                        (Audio29226.this.audioService.getPlaylist() == null ||
                        Audio29226.this.audioService.getPlaylist().isSamePlaylist(Audio29226.this.playlist));

                // Keep the user's current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = Audio29226.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio29226.this.getShuffleMode();

                // Use existing instance of playlist.
                Playlist playlist = Audio29226_PlaylistManager.getCurrentPlaylist();
                // Same adoption steps as LOADED, without the save because the expansion already
                // saved.
                if (playlist != null) {
                    Audio29226.this.playlist = playlist;
                    Audio29226.this.playlist.repeatMode = repeatMode;
                    Audio29226.this.playlist.playlistMode = shuffleMode;

                    Audio29226.this.updateServicePlaylist(Audio29226.this.playlist);

                    Audio29226.this.refreshPlaylistAdapter();

                    Audio29226.this.updateShuffleIcon(Audio29226.this.getShuffleMode());
                    Audio29226.this.updateRepeatIcon(Audio29226.this.getRepeatMode());

                    if (serviceReadyForPlaylist) {
                        Audio29226.this.audioService.setPlaylist(Audio29226.this.playlist);
                        Audio29226.this.audioService.retryCount = 0;
                    }
                }

                Audio29226.this.hideRefreshAction();
            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29226.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Playlist saved.
            } else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29226.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Playlist error.
                String statusString = intent.getStringExtra(
                        "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name outside PlaylistStatus.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only expansion errors touch the UI, by ending the refresh progress.
                            Audio29226.this.hideRefreshAction();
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
     * Applies player broadcasts to the controls and redraws the list after state changes; every
     * broadcast is ignored while the service holds another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Only handle broadcasts while our playlist is the service's playlist.
            if (!Audio29226.this.isPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState name for valueOf below.
                final String state = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");

                final int playerType = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and pause button and rewinds the bar before
                    // any position arrives.
                    case Preparing:
                        if (Audio29226.this.audioService != null) {
                            Audio29226.this.setTrackTitleText(
                                    Audio29226.this.audioService.getNowPlayingText());
                        }
                        Audio29226.this.updatePlayButtons(true);
                        Audio29226.this.stopTimeBlink();

                        // Initialize seek bar to beginning of track.
                        if (Audio29226.this.seekBar != null) {
                            Audio29226.this.seekBar.setProgress(0);
                        }
                        Audio29226.this.setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing refreshes everything through updateServiceUi, which also starts
                        // the one-second seek updates.
                        Audio29226.this.updateServiceUi();
                        Audio29226.this.updatePlayButtons(true);
                        Audio29226.this.stopTimeBlink();
                        break;

                    case Paused:
                        // Paused keeps the position on screen and starts blinking it.
                        Audio29226.this.updatePlayButtons(false);
                        // Start blinking the current time.
                        if (Audio29226.this.titleBlinker != null) {
                            Audio29226.this.titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        // Reset seek bar.
                        if (Audio29226.this.seekBar == null) {
                            Audio29226.this.seekBar = (SeekBar)
                                    Audio29226.this.findViewById(R.id.seekbar);
                        }
                        if (Audio29226.this.seekBar != null) {
                            Audio29226.this.seekBar.setProgress(0);
                        }

                        Audio29226.this.setCurrentTimeText("0:00");
                        Audio29226.this.updatePlayButtons(false);

                        Audio29226.this.stopTimeBlink();
                        // Clear the display title.
                        if (Audio29226.this.statusText != null &&
                                !Audio29226.this.statusText.equals(Audio29226.this.getString(R.string.no_track))) {
                            Audio29226.this.setTrackTitleText("");
                        }
                        break;
                }

                // Refresh.
                RecyclerView.Adapter adapter = Audio29226.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio29226.this.seekBar != null) {
                    // SEEK_POSITION uses the same unit as the bar's progress.
                    final int seconds = intent.getIntExtra(
                            "com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                    Audio29226.this.seekBar.setProgress(seconds);
                    Audio29226.this.setCurrentTimeText(TimeFormatter.format(seconds));
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra(
                        "com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track placeholder; a new title while stopped is
                // blanked instead, unless the placeholder is showing.
                if (title == null || title.length() == 0) {
                    title = Audio29226.this.getString(R.string.no_track);
                } else if (Audio29226.this.audioService != null &&
                        Audio29226.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Audio29226.this.statusText != null &&
                            !Audio29226.this.statusText.equals(
                                    Audio29226.this.getString(R.string.no_track))) {
                        title = "";
                    }
                }
                Audio29226.this.setTrackTitleText(title);
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed; nothing to do.
            } else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra(
                        "com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                // Error messages take the title's place until a later title or state change
                // overwrites them.
                if (message != null) {
                    Audio29226.this.setTrackTitleText(message);
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Service connection
    //--------------------------------------------------------------------------------------------
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the UI and blink, then reconciles
        // playlists: an empty service gets the activity's list, a service holding the same
        // playlist lends its instance to the activity and adapter, and an unrelated one is left
        // alone. A pending auto-play runs here without the stopped-or-paused check that
        // refreshPlaylistAdapter applies.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceRef; the activity talks to the
            // service object directly from here on.
            final ServiceBinder binder = (ServiceBinder) iBinder;
            // The service comes from serviceRef.get(), and audioService is null-checked before
            // later use in this callback.
            Audio29226.this.audioService = (AudioService) binder.serviceRef.get();
            Audio29226.this.serviceBound = true;

            Audio29226.this.updateServiceUi();
            if (Audio29226.this.audioService != null &&
                    Audio29226.this.isPlaylistPlaying()) {
                AudioService.PlaybackState state =
                        Audio29226.this.audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    // Start blinking the current time.
                    if (Audio29226.this.titleBlinker != null) {
                        Audio29226.this.titleBlinker.start();
                    }
                }
            }

            if (Audio29226.this.playlist != null && Audio29226.this.audioService != null) {
                // Update the service's playlist.
                Playlist servicePlaylist = Audio29226.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours.
                    Audio29226.this.audioService.setPlaylist(Audio29226.this.playlist);
                    Audio29226.this.audioService.retryCount = 0;
                    Audio29226.this.audioService.setAutoPlay(false);
                } else {
                    if (Audio29226.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing the service's instance means cursor and mode changes made here
                        // reach playback directly.
                        Audio29226.this.playlist = servicePlaylist;
                        Audio29226.this.audioService.retryCount = 0;
                        Audio29226.this.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)
                                Audio29226.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (Audio29226.this.autoPlayTrackIndex >= 0) {
                    Audio29226.this.playTrack(Audio29226.this.autoPlayTrackIndex);

                    Audio29226.this.autoPlayTrackIndex = -1;
                    Audio29226.this.autoPlayPending = false;
                } else if (Audio29226.this.autoPlayPending) {
                    // Play the first track in the list.
                    Audio29226.this.playTrack(0);

                    Audio29226.this.autoPlayPending = false;
                }
            }

            // Update the mode indicators.
            Audio29226.this.updateShuffleIcon(Audio29226.this.getShuffleMode());
            // Indicators are drawn from stored modes once the service can be consulted.
            Audio29226.this.updateRepeatIcon(Audio29226.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            Audio29226.this.serviceBound = false;
        }
    };
    /**
     * On connect selects audio_cache.dat as the cache file, then loads and merges this screen's
     * Audio29226_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            Audio29226.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio29226.this.cacheServiceBound = true;

            // Load the cache.
            Audio29226.this.audioCacheService.selectFile("audio_cache.dat");
            Audio29226.this.audioCacheService.loadAndMerge("Audio29226_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Drops the pending task along with the bound flag.
            Audio29226.this.cacheServiceBound = false;
            Audio29226.this.pendingTask = null;
        }
    };
    //--------------------------------------------------------------------------------------------
    //endregion

    //region Cache helper methods
    //--------------------------------------------------------------------------------------------
    final class CacheRefreshTask extends AsyncTask {
        /**
         * The activity whose playlist and services a cache refresh reads; it must be set before
         * execute. The task reconciles cache records with files and playback in the background and
         * redraws the list if anything changed.
         */
        Audio29226 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Set by any record change; returned so onPostExecute decides whether to redraw.
            boolean needAdapterUpdate = false;

            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    boolean updateCurrentItem =
                            this.activity.playlist.isSamePlaylist(
                                    this.activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when this list is not the service's, so no item
                    // counts as current.
                    AudioItem currentItem = (updateCurrentItem) ?
                            this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = this.activity.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel ends it
                    // between tracks.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = (item.isSameTrack(currentItem));

                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A pinned track keeps its pin only while its file exists; the
                                // file counts as present only with caching enabled and a non-empty
                                // file name, so disabling caching unpins every pinned track.
                                if (cacheItem.pinned) {
                                    // Pinned track - if missing, remove pinned flag.
                                    boolean cached = (cacheEnabled &&
                                            this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) ?
                                            new File(this.activity.audioCacheService.getFilePath(
                                                    cacheItem.fileName)).exists()
                                            : false;
                                    if (!cached) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        needAdapterUpdate = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED record becomes pinned when its file
                                    // exists and is reset to NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Not a pinned track, just downloaded - pin it if the
                                        // file exists, otherwise clear its status.
                                        boolean cached = (cacheEnabled &&
                                                this.activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) ?
                                                new File(this.activity.audioCacheService.getFilePath(
                                                        cacheItem.fileName)).exists()
                                                : false;
                                        if (cached) {
                                            this.activity.audioCacheService.setPinned(uri, true);
                                        } else {
                                            this.activity.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        needAdapterUpdate = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, queued downloadable tracks start
                                // downloading.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // Only the current track may stay PLAYING or STREAMING; any
                                    // other such record is set to STOPPED.
                                    if (!updateCurrentItem || !isCurrent) {
                                        this.activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        needAdapterUpdate = true;
                                    }
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (updateCurrentItem && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        needAdapterUpdate = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        needAdapterUpdate = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    needAdapterUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the pin and file checks run.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // Pinned track - if missing, remove pinned flag.
                                    boolean cached = (cacheEnabled &&
                                            this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) ?
                                            new File(this.activity.audioCacheService.getFilePath(
                                                    cacheItem.fileName)).exists()
                                            : false;
                                    if (!cached) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        needAdapterUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Not a pinned track, just downloaded - pin it if the
                                        // file exists, otherwise clear its status.
                                        boolean cached = (cacheEnabled &&
                                                this.activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) ?
                                                new File(this.activity.audioCacheService.getFilePath(
                                                        cacheItem.fileName)).exists()
                                                : false;
                                        if (cached) {
                                            this.activity.audioCacheService.setPinned(uri, true);
                                        } else {
                                            this.activity.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        needAdapterUpdate = true;
                                    }
                                }

                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService =
                        this.activity.audioCacheService;
            }

            // Boxed as Boolean because the raw AsyncTask passes results as Object.
            return new Boolean(needAdapterUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or one with no changes does not redraw.
            boolean needAdapterUpdate = ((Boolean) result).booleanValue();
            if (!this.isCancelled() && needAdapterUpdate && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    //--------------------------------------------------------------------------------------------
    //endregion
}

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
 * Activity that shows an audio playlist with player controls.
 */
public class Audio29209 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener {

    private static boolean firstRun = true;

    /**
     * Shared by every instance of the activity; shouldShowAds asks it with this activity and the
     * string "none".
     */
    private static AndromoActivity.AdHelper configHelper = new AndromoActivity.AdHelper();

    /**
     * Set by applyToolbarColors and used as the background of the music controls layout.
     */
    private int controlsBackgroundColor;

    /**
     * Last text passed to setStatusText. It is saved and restored across recreation, and
     * refreshPlayerState and the receivers compare it with the no_track string to decide whether
     * the service's now-playing text may replace what the title shows.
     */
    private String statusText;

    /**
     * Set when playerConnection connects, from the binder's serviceRef, and cleared only in
     * onDestroy. Nearly every use checks it for null, because it stays null until the first
     * connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver stateReceiver;

    /**
     * Bound in onStart through cacheConnection. While it is null, the context menu download and
     * delete actions fall back to startService intents, and cancelling or rewinding a row's cached
     * progress does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Follows cacheConnection: set on connect and cleared on disconnect.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * In-process broadcast manager through which all four receivers are registered, so only
     * broadcasts sent through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled with cancel(true) and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root of the track info dialog's content, inflated in onCreateDialog for dialog id 2 and
     * filled in onPrepareDialog. onSaveInstanceState also reads the scroll offset of its scroll
     * view.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog. showTrackInfo or the metadata listener fills these,
     * onSaveInstanceState stores them, onCreate restores them, and onPrepareDialog hides the
     * heading, line and text of any section whose value is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is parcelled
     * into the saved state so a recreated activity knows a fetch was under way, and it is cleared
     * when a result or an error arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Background metadata task currently running for pendingItem; cancelling the progress dialog
     * or destroying the activity cancels it.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Compared with a live stream's uri by hasNewPage: a uri equal to it skips the metadata fetch
     * and shows only the item's own title and description. Saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadPageHtml;

    /**
     * True when the resource playlist can be expanded by the playlist manager. It switches
     * onCreate, onRestart and onStop to the load, expand and save path, and it is saved so a
     * recreated activity keeps the choice while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are there. onCreate
     * clears it, and updatePlaylistView and onServiceConnected clear it again after acting on it.
     */
    private boolean shouldAutoStart;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item found in onCreateOptionsMenu, or null before the menu is built or when
     * the menu has no refresh entry. startRefreshProgress and stopRefreshProgress expand and
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the refresh item existed, so onCreateOptionsMenu
     * can start the progress as soon as it finds the item. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set whenever the playlist is
     * found to be expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. It is saved across recreation, set
     * just before showDialog(2), cleared by both of the dialog's exits, and onPrepareDialog fills
     * the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The activity's track list. It may be replaced by the service's own instance in
     * onServiceConnected, or by the playlist manager's current playlist when a load or expand
     * broadcast arrives.
     */
    private Playlist playlist;
    private TrackInfoTask cacheHelper;
    /**
     * Index passed to TrackNames.getName when a share message would otherwise be empty; it starts
     * at -1.
     */
    int playingIndex = -1;

    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and row waiting on permission
     * grants. Both go back to -1 once a request finishes or is declined, and onActivityResult
     * resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in every onStart, so a changed preference is picked up whenever
     * the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use and reused by showToast, which swaps its text and shows it again.
     */
    private Toast toast = null;

    /**
     * Tint for the main controls; applyAccentColor replaces this initial value with a color
     * derived from the toolbar theme or with the toolbar text color.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off, computed by
     * ThemeUtils.getSecondaryColor from the toolbar background and accentColor.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is set once playerConnection connects. bindRequested is set as soon as
     * bindService is called, so a second onStart before the callback does not bind again, and
     * onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the track context menu entries and their handlers. As declared, ringtone,
     * notification and alarm entries are off and both share options are on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Views cached by the setters below. onStop nulls seekBar and titleView so refreshPlayerState
     * and setStatusText look them up again after a restart, and a null titleView also lets
     * refreshPlayerState overwrite the status text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Looked up in onCreate and again by showPlayingControls while still null; when both exist,
     * showPlayingControls leaves exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped by titleBlinker on every run to alternate the visibility of the current time.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posting to it moves
     * listener callbacks that may run on background threads back to the main thread before they
     * touch dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Track to start, taken from the AutoPlayTrack intent extra on a fresh launch; -1 means none.
     * It is consumed by updatePlaylistView or onServiceConnected, whichever first finds both the
     * playlist and the bound service.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final boolean shouldShowAds()
    {
        return configHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio29209_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar and the list, restores dialog, refresh and status state from the
     * bundle, then obtains the playlist. An expandable list is requested from the playlist
     * manager, a fixed one is built from resources at once, and when the manager is already busy
     * only the expandable flags are recorded and a running expansion gets its refresh progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio29209_activity_title);

        // Inflate the music controls view after the layout
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking one from the stub; applyToolbarColors later finds them by
            // R.id.music_controls.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Now we can get the music controls from the inflated layout
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // The remaining controls are not kept in fields; each gets this activity as its click
        // listener, and onClick tells them apart by view id.
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: unlike the controls, the list is used without a
        // null check here and in later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when the adapter's
        // content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean fromSavedState = false;
        if (savedInstanceState != null)
        {
            // fromSavedState becomes true when the track info dialog was open or a metadata fetch
            // was pending when the activity was destroyed.
            fromSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = fromSavedState;
            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled item marks a fetch that was running when the activity was recreated;
            // onPrepareDialog starts it again when the progress dialog is prepared.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                fromSavedState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text puts it back on the title view before the service has
            // connected.
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the extras; after recreation the saved state stands and
        // autoPlayTrack stays -1.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoStart = false;
        // While the manager is loading or expanding, its broadcast will deliver the list, so no
        // new request is started here.
        if (!Audio29209_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29209_track_types, R.array.Audio29209_track_files);
            if (playlistExpandable)
            {
                // The refresh action is offered only for expandable lists.
                needRefreshAction = true;
                // Load immediately when restoring track info, otherwise accept a playlist up to a day old
                loadPlaylist(!showingTrackInfo && !fromSavedState ? 86400000L : 0L);
            }
            else
            {
                // A fixed list is built synchronously from the parallel file, title, description
                // and type arrays and shown immediately, so no broadcast is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio29209/playlist_270504_214224_29209";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio29209_track_files, R.array.Audio29209_track_titles, R.array.Audio29209_track_descriptions, R.array.Audio29209_track_types);
                // Load mode and the persisted shuffle and repeat modes are set before build, so
                // the list starts out in the user's mode.
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.playlistMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                // The class name is used as the playlist id; expandPlaylist sets the same id on
                // the list it hands to the manager.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                updatePlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh creation recomputes these; after recreation the values restored
                // from the bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio29209_track_types, R.array.Audio29209_track_files);
            }
            if (Audio29209_PlaylistManager.isExpanding(this))
            {
                // If the menu is not built yet, startRefreshProgress defers the spinner until
                // onCreateOptionsMenu finds the refresh item.
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 tells applyAccentColor to derive the accent from the toolbar theme instead of using a
        // given color.
        applyAccentColor(-1);
    }

    /**
     * Chooses the accent and secondary tints and applies them to the control bar. With -1 the
     * accent becomes the foreground color ThemeUtils picks for the toolbar theme's background, or
     * stays as it was when the theme attribute is unset; any other value becomes the accent
     * directly, so an opaque white argument, which equals -1 as an int, also takes the theme path.
     * The secondary tint starts as the accent, is replaced by ThemeUtils.getSecondaryColor when
     * the theme exists, and is used only on the shuffle and repeat indicators.
     */
    private void applyAccentColor(int oldAccentColor)
    {
        if (oldAccentColor == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                int backgroundColor = ThemeUtils.getThemeColor(this, theme);
                accentColor = ThemeUtils.foregroundColor(backgroundColor);
            }
        }
        else
        {
            accentColor = oldAccentColor;
        }
        secondaryColor = accentColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            int backgroundColor = ThemeUtils.getThemeColor(this, theme);
            secondaryColor = ThemeUtils.getSecondaryColor(backgroundColor, accentColor);
        }

        // SRC_IN paints the icon in the given color while keeping its shape from the icon's alpha.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when their mode is on.
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Receives the toolbar colors. A background of -1 leaves the control bar's background
     * untouched, and the text color goes to applyAccentColor, where -1 also means derive the
     * accent from the theme.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(controlsBackgroundColor);
        }
        applyAccentColor(textColor);
    }

    /**
     * Builds "audio_event" by lowercasing the literal and adding the suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback and cache services, registers the four local receivers and brings the
     * control bar in line with whatever service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            // Set before binding so an onStart that comes again before the connection callback
            // does not bind a second time.
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the start action and player type 0, the same player type the
            // control bar's play intent sends.
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so both connections are created
            // here together and torn down together in onStop.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when missing, so repeated onStart calls register it
        // once. onStop unregisters and nulls all four.
        if (stateReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null)
            {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null)
        {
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
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Runs before the service connects too: with no service the bar is reset to the no-track
        // state, and onServiceConnected calls it again once the service is there.
        refreshPlayerState();
    }


    /**
     * On return from the stopped state, an expandable playlist is brought up to date according to
     * the manager's last status: an expanded list is expanded again, a saved one is reloaded if it
     * is at most 86400000 ms (24 hours) old, and any other status does nothing. Fixed playlists
     * skip all of this.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio29209_PlaylistManager.getStatus(this);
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
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll position and a playback snapshot every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: an expandable list is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, both services are unbound, all receivers are
     * unregistered, and blinking and refresh progress are stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio29209_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            // cancel(true) makes doInBackground stop at its next isCancelled check, and a
            // cancelled task skips the redraw in onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Either flag is enough: a bind that has not connected yet still has to be unbound. Both
        // connections were bound together in onStart.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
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

        // Nulling these makes refreshPlayerState and setStatusText look the views up again after a
        // restart; stopBlinking then leaves the current time visible.
        titleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshProgress();
    }

    /**
     * The service reference is dropped here and not in onStop, so it survives a stop and restart
     * until the next connection replaces it; a running metadata fetch is cancelled first.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only records that the instance is being kept across a configuration change; onPause clears
     * the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back: dialog state, the pending metadata item, refresh
     * flags and status text. The scroll offset is read from the live dialog only while it is
     * showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. It first hands the
     * manager a playlist carrying only the path, id and modes set here, then sends the array
     * resource ids and file name with the expand action and asks for the result to be saved. The
     * PLAYLIST_EXPANDED broadcast brings the list back.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio29209_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio29209/playlist_270504_214224_29209";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.playlistMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio29209_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29209_track_files);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29209_track_titles);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29209_track_descriptions);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29209_track_types);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29209_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status calls
        // stopRefreshProgress, or until onStop.
        startRefreshProgress();
    }

    /**
     * Installs the playlist in the adapter, scrolls to the remembered row and, once the service is
     * bound, performs any pending automatic start. An AutoPlayTrack index starts that track when
     * the service is stopped, or when it is paused on a different playlist; while the service is
     * playing nothing is interrupted, and the index is consumed either way. shouldAutoStart works
     * the same way with track 0.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            // The adapter gets this activity as context, context menu listener and track click
            // listener, plus the row layout for this playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio29209));
        }
        else
        {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null)
                pa.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is the first fully visible row stored by saveListState; 0 when nothing was
            // saved yet.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null)
        {
            boolean playlistsEqual;
            // Example: with autoPlayTrack 4 and a stopped service, track 4 plays; with the service
            // paused on this same playlist, nothing plays and the index is still dropped.
            if (autoPlayTrack >= 0)
            {
                playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused())
                {
                    if (!playlistsEqual)
                    {
                        // Start playing right away
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            }
            else if (shouldAutoStart)
            {
                playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    // Start playing right away
                    playTrack(0);
                }
                else if (audioService.isPaused())
                {
                    if (!playlistsEqual)
                    {
                        // Start playing right away
                        playTrack(0);
                    }
                }
            }
            // Cleared even when no branch ran, so a later call never starts track 0 unexpectedly.
            shouldAutoStart = false;
        }
    }

    /**
     * Negative positions are ignored; a valid row starts that track and logs a Play analytics
     * event.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getString(R.string.Audio29209_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio29209");
        }
    }

    /**
     * Makes trackIndex current in the local playlist, hands the whole playlist to the service,
     * then sends a play intent with the index. Nothing is sent when the adapter has no item at
     * that index or the service has never connected. When the connection has dropped, the play
     * intent doubles as a bind intent so the service reconnects; otherwise the control bar is
     * refreshed at once.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null)
        {
            // First, pass the updated Playlist to the service
            audioService.setPlaylist(playlist);
            // Then start playing
            audioService.retryCount = 0;
            // Retries are reset and auto play turned off before the explicit play request, as the
            // context menu pause, stop and rewind actions also do.
            audioService.setAutoPlay(false);
            Intent playTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", trackIndex);
            startService(playTrack);
            // A null titleView lets the next refreshPlayerState replace the status text with the
            // new track's now-playing text.
            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playTrack, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerState();
            }
        }
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", 0);
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, updates the indicator,
     * persists the name so getRepeatMode returns it next time, and shows message only when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Also store locally in case we need it when the service is not running
        if (playlist != null)
        {
             playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new mode is stored before the method
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies shuffle or sequential order to the local playlist and to the service's playlist and
     * persists the choice. The local list is shuffled first, and the service list is shuffled only
     * when its order differs from the local one or there is no local list. Choosing sequential
     * only changes the mode field on both lists.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
            {
                // When the service already holds a list in the same order as the local one,
                // shuffling it again would make the two orders differ, so it is left alone.
                boolean shuffleServicePlaylist = false;
                if (playlist != null)
                    shuffleServicePlaylist = !audioServicePlaylist.hasSameOrder(playlist);
                else
                    shuffleServicePlaylist = true;
                if (shuffleServicePlaylist)
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF when nothing is stored. valueOf never
     * returns null, so the fallback chain below (local playlist, then service, then OFF) runs only
     * when no preferences object is returned, and a stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the same
     * fallback chain when no preferences object is returned.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getPlaylistMode();
            }
            else
            {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Remembers the first fully visible row in the activity's private preferences, using 0 when no
     * row is fully visible, together with the playlist's state name and current index.
     * updatePlaylistView reads listIndex back to restore the scroll position.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Builds the options menu. The share item is pinned to the action bar with a share icon or
     * removed, and the refresh item is kept only when needRefreshAction is set; keeping a
     * reference to it lets startRefreshProgress expand it later, and a progress request made
     * before the menu existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the persisted modes every time the menu opens. Any
     * playlist mode other than SEQUENTIAL checks the shuffle-on entry, and any repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks the repeat-off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = null;
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                modeItem = subMenu.findItem(menuId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Shuffle changes apply even without a playlist, while repeat
     * changes need one. The shuffle cases leave handled false, so those items are also passed to
     * super, as is any item not listed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                // The current-track item only shows a notice here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so updatePlaylistView
                // scrolls back to it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                handled = true;

                getEventName();
                getString(R.string.Audio29209_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio29209");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            }
            case R.id.share:
            {
                // The share text prefers the service's now-playing text followed by a remote
                // track's uri; without a loaded service track it uses the local current item, and
                // an empty result falls back to a TrackNames name for playingIndex. Example:
                // now-playing text "Song A" for a remote track with uri U gives the listening_to
                // text for "Song A", a space, then U.
                String message = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String statusText = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, statusText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (message.length() > 0)
                            {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = getShareMessage(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, TrackNames.getName(this, playingIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop goes to the service even when it is playing a different playlist.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Compares content with isSamePlaylist, not identity. It is false with no service or no playlist.
     */
    private boolean isServicePlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a row. The group id names the action and the item id carries
     * the row position, which onContextItemSelected reads back: 6 track info (only for a non-null
     * item), 1 ringtone (only when the device reports telephony), 2 notification, 3 alarm and 4
     * share, each behind its switch. An invalid position adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, using the item id as the playlist position.
     * Groups 1 to 3 need the write-settings permission and then storage permission before setSound
     * runs, 4 shares the row, 6 opens the track info progress dialog, and 11 to 19 cover download,
     * cache and playback actions for the row. Unknown groups and a position of -1 go to super;
     * every other choice is reported handled, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        String message = null;
        int position = item.getItemId();
        if (position != -1) // -1 is when Recycler view has nothing selected
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(1, position);
                        }
                        else
                        {
                            // Without write-settings access the request is parked in
                            // pendingRequestCode and pendingTrackIndex until the user comes back
                            // from the settings screen.
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // Falls back to the TrackNames text only when getShareMessage
                                // returns an empty string.
                                message = getShareMessage(selectedItem);
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, TrackNames.getName(this, playingIndex));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                                sendIntent.setType("text/plain");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Stored for onPrepareDialog, which starts the metadata fetch when the
                            // progress dialog (id 3) is prepared.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per download keeps the PendingIntents of
                            // different tracks apart: their play intents differ only in extras,
                            // which do not make PendingIntents distinct, and with flag 0 an
                            // earlier one would be returned with its old track index.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // Case 11 downloads a track and plays it when the download is done.
                            // The play intent names the track index, player type, playlist id,
                            // manager action prefix and title, and carries a second PendingIntent
                            // for loading Audio29209_playlist.json.
                            Intent playTrack = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null, this, AudioService.class);
                            playTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position);
                            playTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", Audio29209_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio29209_PlaylistManager.createLoadIntent(this, "Audio29209_playlist.json");
                            playTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent intent = PendingIntent.getService(this, requestCode, playTrack, 0);
                            if (intent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise an equivalent DOWNLOAD intent with AUTOPLAY true and
                                // the play PendingIntent starts the service.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, intent);
                                } else {
                                    Intent downloadTrack = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
                                    downloadTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
                                    downloadTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", intent);
                                    startService(downloadTrack);
                                }

                                getEventName();
                                getString(R.string.Audio29209_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio29209");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Case 12 downloads without playing; live streams and items that are not
                        // downloadable are skipped as in case 11.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadTrack = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
                                downloadTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
                                startService(downloadTrack);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; without it the choice does nothing
                    // but is still reported handled.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                {
                    playTrack(position);

                    getEventName();
                    getString(R.string.Audio29209_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio29209");
                    break;
                }
                case 15:
                {
                    playTrack(position);

                    getEventName();
                    getString(R.string.Audio29209_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio29209");
                    break;
                }
                case 16:
                {
                    // Pause
                    boolean playlistsEqual = false;
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds; any other row is ignored.
                        playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playlistsEqual)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17:
                {
                    // Stop
                    boolean playlistsEqual = false;
                    if (audioService != null && playlist != null)
                    {
                        playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playlistsEqual)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18:
                {
                    // Reset the saved position of the track
                    boolean playlistsEqual = false;
                    // Case 18 rewinds a row's saved position. For the service's current track it
                    // also seeks the player to 0; for any other row only the cache's stored
                    // progress is reset, which needs the bound cache service. The list is redrawn
                    // whenever something changed.
                    boolean refresh = false;
                    if (audioService != null && playlist != null)
                    {
                        playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playlistsEqual)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null)
                        {
                            // A row that is not playing keeps nothing but its stored progress, so
                            // clearing that is the whole rewind.
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Case 19 deletes the cached file, directly or through a DELETE intent
                            // when the cache service is not bound.
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteTrack = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
                                startService(deleteTrack);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Last step before setSound for groups 1 to 3. It records the pending group and row, then runs
     * setSound at once when writing external storage is already allowed, or requests the
     * permission, showing a rationale dialog first when the platform asks for one. Declining or
     * cancelling the dialog clears the pending pair; a grant result arrives in
     * onRequestPermissionsResult with the group as request code.
     */
    private void checkStoragePermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode is read when the button is pressed, so it
                                // still holds the group recorded above.
                                ActivityCompat.requestPermissions(Audio29209.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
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
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // User already gave permission
            switch (requestCode)
            {
                // The group number maps straight to a RingtoneManager type: 1 ringtone, 2
                // notification, 3 alarm.
                case 1: {
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener gets both buttons and tells them apart by the which argument; the back key
     * or a tap outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 are the context menu groups, so each maps to a RingtoneManager type for
     * the remembered row. A denial or an empty result array, as on a cancelled request, does
     * nothing further. The pending pair is cleared for every code, including codes handed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings. Confirming opens the system screen for this
     * package with request code 50, and onActivityResult continues at the storage check if the
     * permission was granted; any other answer drops the pending request.
     */
    private void requestWriteSettings(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen directly on this app's entry.
                        intent.setData(Uri.parse("package:" + "com.dalvitix.dev27.yorubabibleaudio"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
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
     * Before API 23 the write-settings permission is granted at install time, so the check passes
     * without asking.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Result path for live streams. It clears the fetch state, then on the main thread dismisses
     * the progress dialog, composes the title and a Shoutcast summary, clears the artist, album
     * and year and shows the info dialog (id 2). With no metadata the summary is empty; otherwise
     * a non-empty song title is added under the station title after a blank line.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;
        // Show the dialog on the main thread
        if (mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // goes through onCreateDialog again.
                    removeDialog(3);

                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // line.separator is "\n" on Android, so two of them leave one blank line
                        // between station title and song title.
                        String crlf = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // The summary has five lines: offline when status is 0 and online
                        // otherwise, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + crlf
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Empty values hide the artist, album and year sections, since the stream
                    // metadata fills none of them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info display starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Only the analytics label depends on hasNewPage here; the dialog is shown
                    // either way.
                    if (hasNewPage(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
    }

    /**
     * True for any non-null uri other than lastBadPageHtml; a null uri counts as not new.
     */
    private boolean hasNewPage(String html)
    {
        return (html != null && !html.equals(lastBadPageHtml));
    }

    /**
     * Creates the two managed dialogs; the activity keeps each one and calls onPrepareDialog
     * before every showing. Id 2 inflates the info layout into trackInfoView, and both of its
     * exits clear showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops
     * the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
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

            case 3:
            {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // Removing the dialog makes the next showDialog(3) build it afresh.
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
     * Fills dialogs just before they show. For id 2 it copies the stored fields into the info
     * view, hiding each section whose value is null or empty. For id 3 it starts the metadata
     * fetch for pendingItem: live streams go to MetadataFetchTask unless their uri matches
     * lastBadPageHtml, asset tracks are read through an AssetFileDescriptor, and anything else
     * goes to RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // A dialog shown while the flag is off keeps whatever the view showed last.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section follows the same rule: heading, divider and text become visible
                // only for a non-empty value.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // The item is captured in a final local so the listener still refers to it after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream()) {
                    if (hasNewPage(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int status)
                            {
                                // An error only dismisses the progress dialog; no info dialog
                                // follows.
                                if (mainHandler != null)
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                            }
                        };
                        // Kept in trackInfoTask so the progress dialog's cancel and onDestroy can
                        // cancel it.
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // A uri equal to lastBadPageHtml skips the network and shows the item's
                        // own title and description.
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    MetadataListener listener = new MetadataListener()
                    {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata result)
                        {
                            trackInfoTask = null;
                            pendingItem = null;
                            // Show the dialog on the main thread
                            if (mainHandler != null)
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        // A null result is shown as an empty TrackMetadata.
                                        TrackMetadata info = result != null ? result : new TrackMetadata();

                                        // The file's own title is used unless it is empty and the
                                        // playlist item has one. Example: a tag title "" with item
                                        // title "Intro" shows "Intro".
                                        if ((info.title == null || info.title.length() == 0) && item.title != null && item.title.length() > 0) {
                                            trackInfoTitle = item.title;
                                        } else {
                                            trackInfoTitle = info.title;
                                        }

                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        // The description always comes from the playlist item, not
                                        // from the file.
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                        }
                    };
                    // Asset tracks are read from the app's assets; every other non-stream item
                    // goes to the remote task with its uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String childPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set, and
                            // an empty folder counts as none. Example: folder "audio" and uri
                            // "a.mp3" open "audio/a.mp3".
                            String filePath = (folder != null && !"".equals(folder)) ? folder + "/" + childPath : childPath;
                            AssetFileDescriptor assetFd = getAssets().openFd(filePath);
                            task.execute(assetFd);
                        }
                        catch(IOException e)
                        {
                            // When the asset cannot be opened the fetch is abandoned and the
                            // progress dialog closed on the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch, so the progress dialog is just
                // closed and the case logged.
                if (mainHandler != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. The result code
     * is ignored and canWriteSettings decides: on success the parked group and row go on to the
     * storage check, otherwise they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // User granted permission; resume operation
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only a phone type of NONE counts as
     * none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands the chosen track to SetRingtoneService for the given RingtoneManager type after a
     * chain of checks: external storage must be mounted, the row must give a non-null item, live
     * streams are refused, and a ringtone is refused without telephony while notification and
     * alarm sounds are still allowed. Each refusal shows a toast; the service's outcome comes back
     * as a broadcast to SetRingtoneReceiver.
     */
    private void setSound(final int trackIndex, final int ringtoneType)
    {
        String extStorageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    // A live stream has no file to copy, so it is refused with the label of the
                    // requested sound type.
                    if (selectedItem.type.isLiveStream()) {
                        String ringtoneLabel = getSoundTypeLabel(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        // The folder goes along with the item, matching how asset paths are
                        // resolved relative to the playlist folder.
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneLabel = getSoundTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws; every caller in this activity
     * passes one of those three.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Formats an item for sharing inside the listening_to string. A titled item becomes the title
     * followed by whichever of album, artist and year are present, in parentheses and
     * comma-separated, plus the uri for remote items; an untitled item shares only its uri, and a
     * null item an empty text. Example: title "T", artist "A", year "Y" and no album give "T (A,
     * Y)".
     */
    private String getShareMessage(AudioItem item)
    {
        String message = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String infoSearch = "";
                // Without any of album, artist or year the title stands alone, with no empty
                // parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    infoSearch = title + " (";
                    if (hasAlbum) {
                        infoSearch += album;
                        if (hasArtist) {
                            infoSearch += ", " + artist;
                        }
                        if (hasYear) {
                            infoSearch += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            infoSearch += artist;
                            if (hasYear) {
                                infoSearch += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                infoSearch += year;
                            }
                        }
                    }
                    infoSearch += ")";
                } else {
                    infoSearch = title;
                }

                message = infoSearch;
                if (item.isRemote())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
            else
            {
                // An untitled item with an empty uri leaves message empty before it is wrapped.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    message += item.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Handles the control bar. Play hands the local playlist to the service and plays its current
     * index, or 0 without a playlist; previous and next go through the service only when it holds
     * the same playlist, and otherwise just move the local current index and redraw the list.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play is sent even when the service was playing another playlist, because the
                // local playlist is handed over first.
                if (audioService != null) {
                    // First, pass the updated Playlist to the service
                    audioService.setPlaylist(playlist);
                    // Then start playing
                    audioService.retryCount = 0;
                    Intent playTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playTrack.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                    startService(playTrack);

                    getEventName();
                    getString(R.string.Audio29209_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio29209");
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
                if (isServicePlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // With the service on another playlist, previous and next only move the local
                    // selection and redraw the list; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Example: from ONE_TRACK one tap sets ALL_TRACKS and shows repeating_all_songs.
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
    }

    /**
     * Expanding the refresh item's action view shows the progress; without the item the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item and drops any deferred request, so a later menu build does not
     * start the progress again.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Brings the control bar in line with the service. Only when the bound service holds the same
     * playlist does it enable seeking, copy duration, position and now-playing text, attach the
     * seek listener and schedule progressUpdater while playing. Otherwise the bar is reset to a
     * disabled seek bar, 0:00 times, the play button and the no_track text, and the list is
     * redrawn. Nothing happens when the layout has no seek bar.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean handleSeek = false;
            if (audioService != null) {
                if (isServicePlaylist())
                {
                    seekBar.setEnabled(true);
                    if (audioService.hasTrack()) {
                        seekBar.setMax(audioService.getDuration());
                        // The now-playing text replaces the title only when the view was just
                        // looked up again, no text was set yet or the placeholder is showing, so
                        // other text, such as an error message from the receiver, is kept.
                        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        int seekPosition = audioService.getCurrentPosition();
                        // -1 means the service has no position to report, so the bar is shown at
                        // zero.
                        if (seekPosition != -1)
                        {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        int duration = audioService.getDuration();
                        if (duration != -1)
                        {
                            setTotalTime(TimeFormatter.format(duration));
                        }
                        else
                        {
                            setTotalTime("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            // Update every second
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                    // The listener is replaced on every refresh. Only user drags seek, and only
                    // while the service still holds this playlist, but the time label follows the
                    // thumb either way.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // If user changed position, go to that position
                            if (fromUser && audioService != null) {
                                if (isServicePlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    });

                    // Pause is shown instead of play only while the service reports playing.
                    showPlayingControls(audioService.isPlaying());
                    handleSeek = true;
                }
            }
            // Reached when no service is bound or it holds another playlist.
            if (!handleSeek) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                showPlayingControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service for its position and reschedules itself every 1000 ms while the service
     * reports playing, so the loop ends on its own once playback pauses or stops.
     * refreshPlayerState starts it, and it does no work after onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run(){
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Update every second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Connection for the playback service. On connect it stores the service and redraws the bar,
     * starts the blink when this playlist is paused in the service, reconciles the two playlists,
     * runs any pending automatic start and finally updates the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Called before the playlists are reconciled, so the bar reflects the service's list
            // as it was when binding finished.
            refreshPlayerState();

            if(audioService != null)
            {
                if (isServicePlaylist()) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                // A service with a non-empty list keeps it, and ours is replaced by it only when
                // isSamePlaylist; an empty or missing list in the service is replaced by ours.
                Playlist serviceListMaybe = audioService.getPlaylist();
                // A service with a non-empty list keeps it, and ours is replaced by it only when
                // isSamePlaylist. An empty or missing list in the service is replaced by ours.
                if (serviceListMaybe != null && serviceListMaybe.size() != 0)
                {
                    if (playlist.isSamePlaylist(serviceListMaybe))
                    {
                        // After this the activity and the service share one playlist object, so
                        // index and mode changes made by either are seen by both.
                        playlist = serviceListMaybe;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceListMaybe);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending start is handled here when the service connects after the playlist was
                // ready, the opposite order from updatePlaylistView; unlike there, it plays
                // whatever state the service is in.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoStart = false;
                }
                else if (shouldAutoStart)
                {
                    playTrack(0);
                    shouldAutoStart = false;
                }
            }

            // The indicators are set from the persisted modes, not from the service's list.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference, and playTrack binds
            // again when it sees the flag is false.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it calls selectFile with audio_cache.dat and
     * then loadAndMerge with Audio29209_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio29209_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with ttlMilliSecs as the maximum
     * age. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the list instead.
     */
    private void loadPlaylist(long ttlMilliSecs)
    {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.action.LOAD", null, this, Audio29209_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29209_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", ttlMilliSecs);
        startService(intent);
    }

    /**
     * Publishes the current playlist through the manager's static slot and asks it to write
     * Audio29209_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.action.SAVE", null, this, Audio29209_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29209_playlist.json");
        Audio29209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors playback broadcasts in the control bar, ignoring every broadcast while the service
     * holds a different playlist or none. STATE_CHANGED switches the play and pause buttons, the
     * pause blink and the seek bar and then redraws the list; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR update the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isServicePlaylist())
            {
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state, so the STATE extra must hold an
                // exact PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // While paused the current time blinks until a later state calls stopBlinking.
                    case Paused:
                        showPlayingControls(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    // Preparing resets the position to zero and already shows pause, so the button
                    // reflects the request before sound starts.
                    case Preparing:
                        if (audioService != null)
                            setStatusText(audioService.getNowPlayingText());
                        showPlayingControls(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        Audio29209.this.setCurrentTime("0:00");
                        break;

                    case Playing:
                    {
                        // A full refresh picks up the new duration and restarts progressUpdater.
                        refreshPlayerState();
                        showPlayingControls(true);
                        stopBlinking();
                        break;
                    }
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio29209.this.setCurrentTime("0:00");

                        showPlayingControls(false);
                        stopBlinking();
                        // On stop a real title is blanked, but the no_track placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so rows can show the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder; while stopped, a real title is blanked
                // rather than replaced, as in the Stopped case above.
                if (message == null || message.length() == 0)
                {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        message = "";
                    }
                }
                setStatusText(message);
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                // A null message leaves the current status text in place.
                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the persisted modes, sync it with the service and refresh the views; a loaded
     * list is also saved back. NOT_LOADED falls back to expansion, and both EXPANDED and an
     * ERROR_EXPANDING status end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is worked out before this.playlist is replaced, so it compares the service
                // with the old playlist. It is true when the service is bound and holds either no
                // playlist or one that isSamePlaylist the current one. It is false when no service is
                // bound or the service holds some other playlist.
                boolean reassignStartIndex = !(Audio29209.this.audioService == null || (Audio29209.this.audioService.getPlaylist() != null && !Audio29209.this.audioService.getPlaylist().isSamePlaylist(Audio29209.this.playlist)));

                // The persisted modes are applied over whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = Audio29209.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio29209.this.getPlaylistMode();
                // With no current playlist in the manager the broadcast changes nothing.
                Playlist existingPlaylist = Audio29209_PlaylistManager.getCurrentPlaylist(); // Could be null

                if (existingPlaylist != null)
                {
                    Audio29209.this.playlist = existingPlaylist;
                    Audio29209.this.playlist.repeatMode = repeatMode;
                    Audio29209.this.playlist.playlistMode = playlistMode;
                    applyPlaylist();
                    updatePlaylistView();
                    Audio29209.this.updateShuffleIndicator(Audio29209.this.getPlaylistMode());
                    Audio29209.this.updateRepeatIndicator(Audio29209.this.getRepeatMode());
                    // Saving right after loading stores the list again through the manager.
                    Audio29209.this.savePlaylist();

                    if (reassignStartIndex)
                    {
                        Audio29209.this.audioService.setPlaylist(Audio29209.this.playlist);
                        Audio29209.this.audioService.retryCount = 0;
                    }
                    // Redrawn after the swap so the bar and the list follow the new instance.
                    Audio29209.this.refreshPlayerState();
                    if (Audio29209.this.audioService != null && isServicePlaylist())
                    {
                        if (Audio29209.this.audioService != null && Audio29209.this.audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is built again from the resources.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Worked out against the old playlist before it is replaced, as in the loaded
                // branch.
                boolean reassignStartIndex = !(Audio29209.this.audioService == null || (Audio29209.this.audioService.getPlaylist() != null && !Audio29209.this.audioService.getPlaylist().isSamePlaylist(Audio29209.this.playlist)));

                Playlist.RepeatMode repeatMode = Audio29209.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio29209.this.getPlaylistMode();
                Playlist existingPlaylist = Audio29209_PlaylistManager.getCurrentPlaylist();  // Could be null
                if (existingPlaylist != null)
                {
                    Audio29209.this.playlist = existingPlaylist;
                    Audio29209.this.playlist.repeatMode = repeatMode;
                    Audio29209.this.playlist.playlistMode = playlistMode;
                    applyPlaylist();
                    updatePlaylistView();
                    Audio29209.this.updateShuffleIndicator(Audio29209.this.getPlaylistMode());
                    Audio29209.this.updateRepeatIndicator(Audio29209.this.getRepeatMode());
                    if (reassignStartIndex)
                    {
                        Audio29209.this.audioService.setPlaylist(Audio29209.this.playlist);
                        Audio29209.this.audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager had no playlist, so the spinner never stays on after
                // an expansion.
                stopRefreshProgress();
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Reconciles the new local playlist with what the service is playing before handing it
         * over. When the service holds a different instance of the same playlist, the local
         * current index is moved to the service's current item, and the local state copies the
         * service's state. When the service holds an unrelated playlist the method returns without
         * touching it; in every other case the local playlist replaces the service's.
         */
        private void applyPlaylist()
        {
            if (Audio29209.this.audioService != null && Audio29209.this.playlist != null) {
                Playlist playingPlaylist = Audio29209.this.audioService.getPlaylist();
                if (playingPlaylist != null) {
                    Playlist.sync();
                    if (!playingPlaylist.matches(Audio29209.this.playlist)) // Maybe same playlist but new instance
                    {
                        if (!playingPlaylist.isSamePlaylist(Audio29209.this.playlist)) {
                            return;
                        }
                        // The service list's own index is kept when its item there is still the
                        // service's current item; otherwise the current item is looked up in the
                        // new list, first by item and then by uri.
                        int index = playingPlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem audioItem = null;
                            audioItem = Audio29209.this.audioService.getCurrentItem();
                            if (audioItem != null) {
                                // Example: the service plays an item that sits at index 5 in the
                                // new list, so index becomes 5; an item found by neither lookup
                                // leaves -1 and the current index is not changed.
                                index = Audio29209.this.playlist.indexOf(audioItem);
                                if (index == -1) {
                                    index = Audio29209.this.playlist.indexOfUri(audioItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (Audio29209.this.playlist.isValidIndex(index)) {
                            Audio29209.this.playlist.setCurrentIndex(index);
                        }
                    }
                    // State is copied whenever the service has a list, whether or not the index
                    // had to be moved.
                    Audio29209.this.playlist.state = Audio29209.this.audioService.getState();
                }
                Audio29209.this.audioService.setPlaylist(Audio29209.this.playlist);
                Audio29209.this.audioService.retryCount = 0;
            }
        }
    }

    /**
     * Walks the playlist in the background to bring cache records in line with files and playback.
     * Pinned entries whose file is gone, and every pinned entry while caching is off, are
     * unpinned; unpinned DOWNLOADED entries are pinned again if their file exists or reset to
     * NONE. With a service bound, among tracks isDownloaded reports it also downloads QUEUED ones
     * when auto download is on and marks PLAYING or STREAMING ones STOPPED unless they are the
     * service's current track, and for any track it records the current track's playing, streaming
     * or paused state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio29209 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean updated = false;
            // The walk reads the activity's fields directly while the main thread may change them.
            Playlist localPlaylist = activity.playlist;
            if (localPlaylist != null && activity.cacheService != null) {
                // showFiles and removeQueued are read once per run from CacheSettings.
                boolean showFiles = CacheSettings.isCacheEnabled();
                boolean removeQueued = CacheSettings.isAutoDownloadEnabled();

                int playlistSize;
                if (activity.audioService != null)
                {
                    boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the service, the empty item is compared instead, so
                    // no row counts as the playing track.
                    AudioItem playingItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    playlistSize = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < playlistSize; trackIndex++) {
                        // Cancellation is checked per track, so onStop's cancel(true) ends the
                        // walk at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean playingThisTrack = audioItem.isSameTrack(playingItem);

                            if (activity.cacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry stays pinned only while caching is on and its
                                // named file exists on disk.
                                if (cacheItem.pinned)
                                {
                                    if ((!showFiles) ||
                                            (activity.cacheService == null) ||
                                            (cacheItem.fileName == null) ||
                                            (cacheItem.fileName.length() == 0) ||
                                            (!new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        // Cached file is missing, so unpin it
                                        activity.cacheService.setPinned(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned DOWNLOADED entry is pinned again when its file
                                    // exists; otherwise its record falls back to NONE. Either way
                                    // the list is marked for redraw.
                                    if ((showFiles) &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))
                                    {
                                        // File exists, so pin it again
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are downloaded only when auto download is on, and
                                // live streams or tracks that are not downloadable are skipped.
                                if (removeQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A record left as PLAYING or STREAMING for a track the
                                    // service is not playing is turned into STOPPED.
                                    if (!playlistsMatch || !playingThisTrack) {
                                        // This track is not playing, so record it as stopped
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Update the player state of the current track
                            if (playingThisTrack && playlistsMatch)
                            {
                                // A current track that is neither playing nor paused keeps its
                                // record.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service only the pinning checks run; no playback status is
                    // changed.
                    playlistSize = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < playlistSize; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned)
                                {
                                    if ((!showFiles) ||
                                            (activity.cacheService == null) ||
                                            (cacheItem.fileName == null) ||
                                            (cacheItem.fileName.length() == 0) ||
                                            (!new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        // Cached file is missing, so unpin it
                                        activity.cacheService.setPinned(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if ((showFiles) &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))
                                    {
                                        // File exists, so pin it again
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task or a walk that changed nothing leaves the list as it is.
            if (!isCancelled() && (boolean)result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Shuffle on keeps the current icon and switches to the accent tint; off, or any other mode,
     * restores the shuffle icon in the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode)
    {
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                {
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
     * accent, and ALL_TRACKS the repeat icon in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorImageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This second filter replaces the one set just above, so the accent is what
                    // shows.
                    indicatorImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Shows pause instead of play only while playing is requested and the service holds this
     * playlist, so playback of another playlist leaves the play button visible here.
     */
    private void showPlayingControls(boolean playing)
    {
        playing = playing && isServicePlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores null or empty messages; otherwise the shared toast shows the new text.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Looks the view up on first use and caches it; a layout without the view makes this, like
     * setCurrentTime below, do nothing.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText even when the title view is missing, so it is still saved and
     * compared later.
     */
    private void setStatusText(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Each run flips the current time view between visible and invisible. It is started when
     * playback is paused and stopped by stopBlinking.
     */
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Blinks the current time while playback is paused
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Leaves the time view visible, so stopping during an invisible phase does not hide it. When
     * currentTimeView has not been looked up yet, the blinker is not stopped.
     */
    private void stopBlinking()
    {
        if(titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }
}

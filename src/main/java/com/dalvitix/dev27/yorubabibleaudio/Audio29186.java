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
 * The adapter calls back into onTrackClick and onCreateTrackContextMenu through the two listener
 * interfaces, and onClick serves the control-bar buttons that onCreate registers with this
 * activity.
 */
public class Audio29186 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener
{
    /**
     * Prefixed to PLAYLIST_FILENAME, which becomes the builder path for both the resource-built
     * playlist in onCreate and the one staged in expandPlaylist.
     */
    private static final String ROOT_FOLDER = "Audio29186";
    private static final String PLAYLIST_FILENAME = ROOT_FOLDER + "/playlist_270504_214224_29186";  // id of the playlist resource
    private static final String PLAYLIST_SUFFIX = "_playlist.json";
    /**
     * Name of the playlist file passed to the manager by loadPlaylist, savePlaylist,
     * expandPlaylist and the deferred load intent built in the context menu, so all four read and
     * write the same file.
     */
    private static final String PLAYLIST_JSON_FILENAME = "Audio" + "29186" + PLAYLIST_SUFFIX;
    private static final String CACHE_SUFFIX = "_cache.dat";
    /**
     * In cacheServiceConnection the data file CACHE_DATAFILE_FILENAME is selected on the cache
     * service first, and CACHE_FILENAME is merged into it afterwards.
     */
    private static final String CACHE_FILENAME = "Audio" + "29186" + CACHE_SUFFIX;
    private static final String CACHE_DATAFILE_FILENAME = "audio_cache.dat";

    private static final String ACTIVITY_NAME = "Audio";
    private static final String ACTIVITY_TAG = "Audio29186";

    /**
     * These three keys are written to the activity's own getPreferences file by savePlaybackState,
     * while the repeat and shuffle keys below go into the separately named file from getPrefs; the
     * two sets never share a file.
     */
    private static final String LIST_INDEX_SAVE_KEY = "listIndex";           // for SharedPreferences to save listview position
    private static final String CURRENT_TRACK_SAVE_KEY = "currentTrack";     // for SharedPreferences to save current track index
    private static final String PLAYER_STATE_SAVE_KEY = "playerState";       // for SharedPreferences to save player state

    /**
     * Both modes are stored as enum name() strings and read back with valueOf, so renaming an enum
     * constant makes an older stored value throw IllegalArgumentException when read.
     */
    private static final String REPEAT_MODE_SAVE_KEY = "REPEAT_MODE";        // for SharedPreferences to save repeat mode
    private static final String SHUFFLE_MODE_SAVE_KEY = "PLAYLIST_MODE"; // for SharedPreferences to save shuffle mode
    /**
     * The keys from here down are instance-state keys, written in onSaveInstanceState and read
     * back at the start of onCreate when a saved bundle exists.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";             // for instance state
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Read as an intent extra only on first creation; -1, its default, means no track was asked
     * for.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_EXPANDABLE_SAVE_KEY = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Ids for the managed dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog; the two must stay distinct from each other and from ids the superclass handles
     * in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // track info shown in the track info dialog
    String trackInfoTitle;
    /**
     * These strings, like trackInfoTitle, are filled by showTrackInfo, written into the dialog
     * rows by onPrepareDialog and carried across recreation by onSaveInstanceState and onCreate;
     * an empty or null value hides its row.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog and reused while the dialog exists; onSaveInstanceState reads the
     * scroll view inside it to keep the reading position.
     */
    private View trackInfoView;
    /**
     * Restored by a posted scrollTo in onPrepareDialog, and reset to 0 by showTrackInfo whenever
     * new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; it is non-null while the progress dialog is up, is saved
     * as a Parcelable, and in onCreate a non-null value forces an immediate playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds the running info fetch so onDestroy and the progress dialog's cancel listener can
     * cancel it; the fetch callbacks set it back to null.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed; isNewHtml compares against it, and
     * it is written inside a runnable posted to handler.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel clears it; onPrepareDialog
     * fills nothing while it is false.
     */
    boolean showingTrackInfo;

    // android ui widgets
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshPlaylistView can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onCreateOptionsMenu when needRefreshAction keeps the refresh item; while it is
     * null, showRefreshAction defers the spinner through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // app data
    private AudioService audioService;
    /**
     * Null until cacheServiceConnection reports the bound service; every direct cache call below
     * checks it and, where possible, falls back to a DOWNLOAD or DELETE intent to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Set when the cache connection comes up and cleared when it drops.
     */
    private boolean cacheBound;
    /**
     * Null until built from resources or delivered by the manager; replaced wholesale by manager
     * broadcasts, and by the service's own instance when onServiceConnected finds both are the
     * same playlist.
     */
    private Playlist playlist;
    private TrackInfoTask pendingLoader;
    /**
     * Cancelled and dropped in onStop; CacheSyncTask checks isCancelled between tracks and skips
     * its list redraw once cancelled.
     */
    private Audio29186.CacheSyncTask cacheTask;
    /**
     * Passed to TrackNames.getName to build share text when the other sources give an empty
     * string; starts at -1.
     */
    int currentTrackIndex = -1;

    /**
     * Background of the control bar, set from the toolbar color in applyToolbarColors whenever
     * that color is not -1.
     */
    private int musicControlsColor;
    /**
     * Starting value for both control colors; applyThemeColors, run at the end of onCreate, always
     * overwrites inactiveColor and replaces activeColor when a toolbar theme is set.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Action awaiting permission, using the context-menu groups 1 ringtone, 2 notification and 3
     * alarm, together with the track position; -1 in either means nothing is pending, and each end
     * of the permission flow resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingRingtoneTrack = -1;
    /**
     * autoPlayTrack is the track index to start once both the playlist and the service exist, and
     * autoPlayPending asks for track 0 instead; whichever of refreshPlaylistView or
     * onServiceConnected acts first clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Decided by Playlist.isExpandable from the resource arrays; when true the playlist comes from
     * the manager, is saved in onStop and may be reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * bindingService is set when binding starts and serviceBound when the connection arrives;
     * onStop unbinds when either is set, so a bind still waiting for its callback is also
     * released.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Feature switches that decide both which context-menu entries onCreateTrackContextMenu adds
     * and whether onContextItemSelected acts on a chosen entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * needRefreshAction keeps the refresh item in the options menu; both flags are saved and
     * restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu starts the
     * spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; comparisons
     * against the no_track string decide whether later updates may overwrite it.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Flipped on each titleBlinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * STREAM until onStart reads the stored choice from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * A single Toast is reused by showToast, so a new message replaces the visible text instead of
     * queuing behind it.
     */
    private Toast toast = null;

    // widgets
    private SeekBar seekBar;
    /**
     * Looked up lazily by their setters and kept; onStop drops seekBar and trackTitleView so they
     * are found again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The class names come from a string-array resource.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from fetch
     * callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation at creation, or -1 when no display was returned.
     */
    private int orientation = -1;

    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it with the
     * key "none".
     */
    private static AndromoActivity.AdHelper helper = new AndromoActivity.AdHelper();

    //region options menu

    @Override
    protected final String getActivityTitle() { return getString( R.string.Audio29186_activity_title ); }

    /**
     * Decides through the shared helper whether this activity displays ads.
     */
    @Override
    protected final boolean shouldShowAds() { return helper.isEnabled( this, "none" ); }

    @Override
    protected final String getActivityType() { return ACTIVITY_NAME; }

    //endregion

    //region create, open, activityResume, activityPause, close

    @Override
    protected final void setContentLayout() { setContentView( R.layout.audio_main ); }

    /**
     * The control buttons and list must be found before the saved title is restored, because
     * setTrackTitle looks up its view; the playlist source is chosen after restoring, since that
     * choice reads the restored info-dialog fields.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // get local broadcast service manager
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        // set title
        setActivityTitle( R.string.Audio29186_activity_title );

        // inflate bottom toolbar
        ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
        // setInflatedId(View.NO_ID) lets the inflated bar keep the id from its own layout; when
        // the stub is not found the bar is inflated already or absent, and this step is skipped.
        if ( viewStub != null )
        {
            viewStub.setLayoutResource( R.layout.music_controls );
            viewStub.setInflatedId( View.NO_ID );
            View view = viewStub.inflate();
            if ( view == null ) { viewStub.setVisibility( View.GONE ); }
        }

        // Each button is looked up once and cached; updatePlayPauseButtons repeats the same lazy
        // lookup in case these fields are still null.
        if ( playButton == null ) { playButton = (ImageButton) findViewById( R.id.play ); }
        if ( playButton != null ) { playButton.setOnClickListener( this ); }
        if ( pauseButton == null ) { pauseButton = (ImageButton) findViewById( R.id.pause ); }
        if ( pauseButton != null ) { pauseButton.setOnClickListener( this ); }

        ImageButton ib;
        if ( (ib = (ImageButton) findViewById( R.id.prev )) != null ) { ib.setOnClickListener( this ); }
        if ( (ib = (ImageButton) findViewById( R.id.next )) != null ) { ib.setOnClickListener( this ); }

        if ( (ib = (ImageButton) findViewById( R.id.indicator_shuffle )) != null ) { ib.setOnClickListener( this ); }
        if ( (ib = (ImageButton) findViewById( R.id.indicator_repeat )) != null ) { ib.setOnClickListener( this ); }

        // recycler
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // The list's own size does not depend on its rows, so adapter changes do not force the
        // RecyclerView itself to be measured again.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Each key read here is written by onSaveInstanceState; missing strings come back null and
        // missing booleans false.
        if ( savedInstanceState != null )
        {
            // retrieve saved state
            showingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO ); // dialog
            lastBadHtml = savedInstanceState.getString( LAST_BAD7_HTML );
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable( GETTING_TRACK_INFO ); // task
            trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y, 0 );
            statusText = savedInstanceState.getString( STATUS_TEXT );
            // The restored text is shown at once; a null one leaves the title as it is until the
            // service connects and refreshPlaybackUi sets it.
            if ( statusText != null ) { setTrackTitle( statusText ); }
            startProgressWhenReady = savedInstanceState.getBoolean( START_PROGRESS_WHEN_ACTION_READY );
            needRefreshAction = savedInstanceState.getBoolean( NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_EXPANDABLE_SAVE_KEY );
        }

        Intent intent = getIntent();
        // Reading the extra only on first creation keeps a recreated activity, such as after a
        // rotation, from starting the same track again.
        if ( intent != null && savedInstanceState == null )
        {
            autoPlayTrack = intent.getIntExtra( AUTOPLAY_TRACK, -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        autoPlayPending = false;

        // get a playlist
        if ( Audio29186_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            // The manager is already loading or expanding, so no new request goes out; on first
            // creation the expandable flag is computed here, while on recreation the restored
            // flags are kept.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio29186_track_types, R.array.Audio29186_track_files );
                needRefreshAction = playlistExpandable;
            }

            // The result of an expansion in progress arrives later as a PLAYLIST_EXPANDED
            // broadcast, which hides the spinner again.
            if ( Audio29186_PlaylistManager.isExpanding( this ) )
            {
                // show spinner in action bar
                showRefreshAction();
            }
        }
        else
        {
            // The manager is idle. An expandable list is loaded from its file, while a
            // fixed one is built from resources at once.
            playlistExpandable = Playlist.isExpandable( this,
                R.array.Audio29186_track_types, R.array.Audio29186_track_files );
            // Example: with no info dialog open the age limit is 86400000 ms, and with a dialog
            // showing or an info fetch pending it is 0.
            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // load immediately while track info is showing, otherwise accept a copy up to 1 day old
                long loadIfOlderThanThisManyMillisecs = ( showingTrackInfo || pendingTrackItem != null ) ?
                    0L : 86400000L;
                loadPlaylist( loadIfOlderThanThisManyMillisecs );
            }
            else
            {
                // The fixed playlist takes its shuffle and repeat modes from preferences, so it
                // starts in the same modes the user last chose.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( Audio29186.this );
                builder.path = PLAYLIST_FILENAME;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources( Audio29186.this,
                        R.array.Audio29186_track_files,
                        R.array.Audio29186_track_titles,
                        R.array.Audio29186_track_descriptions,
                        R.array.Audio29186_track_types );
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The id is the activity class name; the context-menu download-and-play path sends
                // this id to the service as PLAYLIST_ID.
                resourceBuilder.id = this.getClass().getName();
                // audioService is still null here because binding starts in onStart, so
                // refreshPlaylistView only binds the adapter and restores scroll, leaving
                // auto-play to onServiceConnected.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // volume controls adjust playback stream
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // attach ads
        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        // screen orientation
        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        // Kept as Display.getRotation's value.
        if ( display != null ) { orientation = display.getRotation(); }

        // -1 tells applyThemeColors to take the active color from the toolbar theme rather than
        // from an argument.
        applyThemeColors( -1 );
    }

    // colors of the music controls
    private void applyThemeColors( int color )
    {
        // -1 is the marker for using the toolbar theme's primary color; any other value is taken
        // as the active color itself, as applyToolbarColors passes its navigation color.
        if ( color == -1 )
        {
            int attr = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if ( attr != 0 )
            {
                activeColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, attr ) );
            }
        }
        else
        {
            activeColor = color;
        }
        // Without a toolbar theme both colors end up equal; with one, the inactive color is
        // derived from the theme's secondary color and the active color.
        inactiveColor = activeColor;

        int attr = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( attr != 0 )
        {
            inactiveColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, attr ), activeColor );
        }

        // Playback buttons, title and times use the active color, while the shuffle and repeat
        // indicators start inactive; updateShuffleIcon and updateRepeatIcon switch them to active
        // when a mode is on.
        ImageView iv;
        if ( ( iv = (ImageView) findViewById( R.id.play ) ) != null ) { iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN ); }
        if ( ( iv = (ImageView) findViewById( R.id.pause) ) != null ) { iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN ); }
        TextView tv;
        if ( ( tv = (TextView) findViewById( R.id.track_title ) ) != null ) { tv.setTextColor( activeColor ); }
        if ( ( tv = (TextView) findViewById( R.id.time_current ) ) != null ) { tv.setTextColor( activeColor ); }
        if ( ( iv = (ImageView) findViewById( R.id.prev ) ) != null ) { iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN ); }
        if ( ( iv = (ImageView) findViewById( R.id.next) ) != null ) { iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN ); }
        if ( ( iv = (ImageView) findViewById( R.id.indicator_shuffle ) ) != null ) { iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN ); }
        if ( ( iv = (ImageView) findViewById( R.id.indicator_repeat ) ) != null ) { iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN ); }
        if ( ( tv = (TextView) findViewById( R.id.time_total ) ) != null ) { tv.setTextColor( activeColor ); }
    }

    @Override
    protected final void applyToolbarColors( int toolbarColor, int navigationColor )
    {
        // A toolbar color of -1 leaves the bar background alone, but the control colors are still
        // reapplied from navigationColor.
        if ( toolbarColor != -1 )
        {
            musicControlsColor = toolbarColor;
            LinearLayout view = (LinearLayout) findViewById( R.id.music_controls );
            if ( view != null )
            {
                view.setBackgroundColor( musicControlsColor );
            }
        }

        applyThemeColors( navigationColor );
    }

    private static String getEventName( )
    {
        // ACTIVITY_NAME is "Audio", so the result is "audio_event"; the tag is used only when the
        // name is empty.
        String activityName = ( ACTIVITY_NAME.length() > 0 ) ? ACTIVITY_NAME.toLowerCase() : ACTIVITY_TAG.toLowerCase();
        return activityName + "_event";
    }

    @Override
    protected void onStart( )
    {
        super.onStart();

        // Read on every start, so a choice changed elsewhere takes effect when this activity
        // becomes visible again.
        playerType = PodcastPreferences.getPlayerType( this );

        // bind to service
        if ( ! serviceBound && ! bindingService )
        {
            // Both services are bound together here and released together in onStop; the guard
            // keeps a restart from binding twice while a previous bind is still pending.
            bindingService = true;
            Intent intent = new Intent(
                "com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, Audio29186.this, AudioService.class );
            intent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0 );
            // BIND_AUTO_CREATE creates each service if it is not running; audioService and
            // cacheService arrive later in the connection callbacks, so nothing below in onStart
            // can use them yet.
            bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
            bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // broadcast receiver
        if ( audioServiceReceiver == null )
        {
            // Service broadcasts go through LocalBroadcastManager, so only senders in this process
            // reach these receivers.
            IntentFilter filter = new IntentFilter( "com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED" );
            filter.addAction( "com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new Audio29186.AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        // broadcast receiver
        if ( ringtoneReceiver == null )
        {
            // Registered only when no receiver exists, pairing each registration here with one
            // unregistration in onStop.
            IntentFilter filter = new IntentFilter( "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new Audio29186.SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        // broadcast receiver
        if ( playlistReceiver == null )
        {
            // These five actions carry the activity tag in their prefix, so they only reach
            // receivers for this playlist's manager.
            IntentFilter filter = new IntentFilter( "com.dalvitix.dev27.yorubabibleaudio.Audio29186.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.dalvitix.dev27.yorubabibleaudio.Audio29186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.dalvitix.dev27.yorubabibleaudio.Audio29186.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.dalvitix.dev27.yorubabibleaudio.Audio29186.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.dalvitix.dev27.yorubabibleaudio.Audio29186.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new Audio29186.PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                localBroadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }

        // broadcast receiver
        if ( cacheReceiver == null )
        {
            // The filter is built from the cache service's own action constants rather than
            // literal strings.
            IntentFilter filter = new IntentFilter();
            for ( String action : new String[] { AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                    AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
                    AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
                    AudioCacheService.BROADCAST_STATUS_CHANGE } )
                filter.addAction( action );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            cacheReceiver = new Audio29186.AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver( cacheReceiver, filter );
        }

        // On a first start the service is not yet connected, so this resets the controls to the
        // no-track state; onServiceConnected calls it again with the real state.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // A fixed playlist is built once in onCreate and is never reloaded here.
        if ( playlistExpandable )
        {
            AdManager.refresh();
            // EXPANDED starts a new expansion and skips loading; SAVED reloads from file with a
            // one-day age limit; any other status does nothing here.
            PlaylistStatus state = Audio29186_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED)
            {
                // reload it if it is at least a day old
                loadPlaylist( 86400000L );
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
    protected void onPause()
    {
        super.onPause();
        // Run on each pause, so the list position and current index are stored before the activity
        // can be stopped or killed.
        savePlaybackState();
        // onRetainCustomNonConfigurationInstance sets this flag again during a configuration
        // change.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is skipped while the manager is already saving or expanding, so a second
        // save request is not sent on top of that work.
        if ( playlistExpandable && ! Audio29186_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling makes CacheSyncTask leave its loop early and skip its list redraw.
        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // Both connections are released in one step, matching the single guarded bind in onStart.
        if ( serviceBound || bindingService )
        {
            unbindService( serviceConnection );
            unbindService( cacheServiceConnection );
            serviceBound = false;
            bindingService = false;
        }

        // Each receiver is unregistered and nulled, so onStart registers a fresh one next time.
        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        if ( cacheReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }

        // progressUpdater checks seekBar at each tick and only reposts while it is set, so
        // clearing it here also ends the one-second refresh loop at its next run.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner; a later PLAYLIST_EXPANDED while stopped goes unseen because the
        // receiver is gone.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // An info fetch still running is cancelled so its callbacks no longer post dialog work for
        // a destroyed activity.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // The blinker may still be scheduled from a playing or stopped state, so it is stopped
        // before the activity goes away.
        if ( titleBlinker != null ) { titleBlinker.stop(); }

        super.onDestroy();
    }

    /**
     * Called during configuration changes; the flag is cleared again in the next onPause.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() { retainingInstance = true; return super.onRetainCustomNonConfigurationInstance(); }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState)
    {
        super.onSaveInstanceState( savedInstanceState );

        // save dialog
        if ( pendingTrackItem != null )
        {
            // Only stored when a fetch is pending, and getParcelable in onCreate returns null when
            // the key is absent.
            savedInstanceState.putParcelable( GETTING_TRACK_INFO, pendingTrackItem );
        }
        savedInstanceState.putString( LAST_BAD7_HTML, lastBadHtml );
        savedInstanceState.putBoolean( SHOWING_TRACK_INFO, showingTrackInfo );
        // The scroll offset is read from the live view here, since trackInfoScrollY otherwise
        // holds only the value from the last restore or reset.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( TRACK_INFO_SCROLL_Y, trackInfoScrollY );
            }
        }

        savedInstanceState.putString( TRACK_INFO_TITLE, trackInfoTitle );
        savedInstanceState.putString( TRACK_INFO_ALBUM, trackInfoAlbum );
        savedInstanceState.putString( TRACK_INFO_ARTIST, trackInfoArtist );
        savedInstanceState.putString( TRACK_INFO_YEAR, trackInfoYear );
        savedInstanceState.putString( TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        savedInstanceState.putString( TRACK_INFO_DESCRIPTION, trackInfoDescription );

        savedInstanceState.putBoolean( START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady );
        savedInstanceState.putBoolean( NEED_REFRESH_ACTION, needRefreshAction );

        savedInstanceState.putBoolean( PLAYLIST_EXPANDABLE_SAVE_KEY, playlistExpandable );
        savedInstanceState.putString( STATUS_TEXT, statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    //endregion

    //region Playlist expanding and loading

    private void expandPlaylist()
    {
        // Stages an empty playlist with this activity's path, modes and id on the manager, then
        // asks the manager service to expand it from the resource arrays and save it; the result
        // comes back as a PLAYLIST_EXPANDED broadcast read through getCurrentPlaylist.
        Intent expandIntent = new Intent(
            "com.dalvitix.dev27.yorubabibleaudio.Audio29186.PlaylistManager.action.EXPAND", null, Audio29186.this.getApplicationContext(), Audio29186_PlaylistManager.class );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( Audio29186.this );
        builder.path = PLAYLIST_FILENAME;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio29186_PlaylistManager.setCurrentPlaylist( builder.build() ); // cache it
        expandIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29186_track_files );
        expandIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29186_track_titles );
        expandIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29186_track_descriptions );
        expandIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29186_track_types );
        expandIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME );
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to
        // PLAYLIST_JSON_FILENAME, the same file loadPlaylist later reads.
        expandIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( expandIntent );

        // show spinner in action bar
        showRefreshAction();
    }

    //endregion

    //region Recycler, items and playing documents

    private void refreshPlaylistView()
    {
        // recyclerView is set in onCreate before any caller runs, so this only protects against a
        // missing view.
        if ( recyclerView == null )
        {
            return;
        }

        // create list items
        if ( recyclerView.getAdapter() == null )
        {
            // The activity is passed three times: as context, as context-menu listener and as
            // track-click listener.
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio29186 ) );
        }
        else
        {
            // An existing adapter is kept and only given the new playlist, so replacing the
            // playlist does not rebuild the list.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        // restore scroll position
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            // The key is written by savePlaybackState in the same file; on a first run the default
            // 0 scrolls to the top.
            int listIndex = prefs.getInt( LIST_INDEX_SAVE_KEY, 0 );
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        // auto play
        if ( playlist != null && audioService != null )
        {
            // A specific track takes priority over a request for track 0; both requests need
            // audioService, so during onCreate they wait for onServiceConnected, which clears them
            // after playing.
            if ( autoPlayTrack >= 0 )
            {
                boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                // Auto-play starts only while the service is stopped, or when it is paused on a
                // different playlist. A service playing or paused on this same playlist is left
                // alone. The request is dropped either way.
                if ( audioService.isStopped() || ( audioService.isPaused() && ! isSamePlaylist ) )
                {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if ( autoPlayPending )
            {
                boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && ! isSamePlaylist ) )
                {
                    playTrack( 0 );
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackClick( int position )
    {
        // A negative position is dropped before anything plays or any analytics event is logged.
        if ( position < 0 ) { return; }

        // Plays through the same path as the context-menu play entries, then logs a Play event.
        playTrack( position );

        String eventName = Audio29186.getEventName();
        String activityTitle = getString( R.string.Audio29186_activity_title );
        Analytics.trackEvent( ACTIVITY_NAME, "Play", ACTIVITY_TAG );
    }

    private void playTrack( int position )
    {
        // The activity's playlist cursor moves even when the service is not connected, so the list
        // shows the choice.
        if ( playlist != null )
        {
            playlist.setCurrentIndex( position );
        }

        // The item is taken from the adapter rather than the playlist; a null adapter or item
        // means nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem( position ) : null;
        if ( currentItem != null && audioService != null )
        {
            // The service gets this playlist, a zero retry count and auto-play off before the play
            // intent carries the chosen index.
            audioService.setPlaylist( playlist );
            audioService.retryCount = 0;
            audioService.setAutoPlay( false );

            Intent playIntent = new Intent(
                audioService.getPlayAction(), null, Audio29186.this, audioService.getClass() );
            playIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position );
            startService( playIntent );
            // Dropping the title view makes the next refreshPlaybackUi take the title from the
            // service again instead of keeping the previous track's text.
            trackTitleView = null;

            // When the connection has gone, binding again with the same play intent brings
            // onServiceConnected, which refreshes the controls; otherwise the refresh happens here
            // directly.
            if ( ! serviceBound )
            {
                bindingService = true;
                bindService( playIntent, serviceConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    // get preferences to save playback state in
    private SharedPreferences getPrefs( )
    {
        // A fixed file name, unlike getPreferences, so the stored repeat and shuffle modes do not
        // depend on the activity class that reads them.
        return getSharedPreferences( "com.dalvitix.dev27.yorubabibleaudio.AudioActivity", Context.MODE_PRIVATE );
    }

    private void setRepeatMode( Playlist.RepeatMode value, String message )
    {
        // The mode is pushed to the service, the activity's playlist, the icon and storage, so all
        // four agree before the optional toast.
        if ( audioService != null )
        {
            audioService.setRepeatMode( value );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = value;
        }

        updateRepeatIcon( value );
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( REPEAT_MODE_SAVE_KEY, value.name() );
                // commit writes synchronously, so getRepeatMode called right after, as in
                // onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the repeat button passes a message
        // describing the new mode.
        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    private void setShuffleMode( Playlist.PlaylistMode value, String message )
    {
        // Switching to SHUFFLE reorders the activity's playlist at once; switching to SEQUENTIAL
        // only changes the mode and does no reordering here.
        if ( playlist != null )
        {
            playlist.playlistMode = value;
            if ( value == Playlist.PlaylistMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        // set mode on service
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service's playlist gets the same mode, and when it is the activity's own instance,
        // as after onServiceConnected adopts it, it was already shuffled above.
        if ( servicePlaylist != null )
        {
            servicePlaylist.playlistMode = value;
            if ( value == Playlist.PlaylistMode.SHUFFLE )
            {
                // The service's playlist is shuffled only when hasSameOrder reports an order
                // different from the activity's playlist, or when the activity has no playlist.
                if ( playlist != null ? ! servicePlaylist.hasSameOrder( playlist ) : true )
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon( value );
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( SHUFFLE_MODE_SAVE_KEY, value.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    private Playlist.RepeatMode getRepeatMode( )
    {
        SharedPreferences prefs = getPrefs();
        // valueOf never returns null, so the fallback chain below runs only when getPrefs returns
        // null; with nothing stored the default OFF is returned, and a stored "ONE_TRACK" gives
        // ONE_TRACK.
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(
            prefs.getString( REPEAT_MODE_SAVE_KEY, Playlist.RepeatMode.OFF.name() ) ) : null;
        // Fallback order is the activity's playlist, then the service, then OFF.
        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlaylistMode getShuffleMode( )
    {
        SharedPreferences prefs = getPrefs();
        // Same pattern as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
        Playlist.PlaylistMode mode = prefs != null ? Playlist.PlaylistMode.valueOf(
            prefs.getString( SHUFFLE_MODE_SAVE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name() ) ) : null;
        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.playlistMode;
            }
            else if ( audioService != null )
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState( )
    {
        if ( layoutManager != null )
        {
            // save list scroll
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, so position 0 is stored instead.
            if ( listIndex == -1 )
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( LIST_INDEX_SAVE_KEY, listIndex );
                    if ( playlist != null )
                    {
                        // Playback state and index are written only when a playlist exists; the
                        // list position is written regardless.
                        editor.putString( PLAYER_STATE_SAVE_KEY, playlist.state.name() );
                        editor.putInt( CURRENT_TRACK_SAVE_KEY, playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    //endregion

    //region Options menu

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // The share and refresh items are removed or kept here, so later code finds refresh only
        // when needRefreshAction holds.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the item always shows as an action with the share icon; otherwise
        // it is removed from the menu.
        if ( shareMenuEnabled )
        {
            MenuItem shareMenu = menu.findItem( R.id.share );
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenu.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // A spinner asked for before the menu existed, noted by startProgressWhenReady, is started
        // now that refreshMenuItem is known.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady )
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.createOptionsMenu( inflater, menu );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Radio checks are set from the stored modes every time the menu opens, so changes made
        // with the control-bar buttons show here.
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null )
        {
            SubMenu shuffleMenu = item.getSubMenu();
            if ( shuffleMenu != null )
            {
                // Example: a stored SHUFFLE checks shuffle_mode_on, and SEQUENTIAL checks
                // shuffle_mode_off.
                MenuItem radioItem = shuffleMenu.findItem( ( getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( radioItem != null )
                {
                    radioItem.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null )
        {
            SubMenu repeatMenu = item.getSubMenu();
            if ( repeatMenu != null )
            {
                // ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and any
                // other mode leaves repeat_mode_off.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch ( mode )
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem radioItem = repeatMenu.findItem( id );
                if ( radioItem != null )
                {
                    radioItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Handle item selection
        boolean handled = false;

        // An item counts as handled only when its case sets the flag; otherwise it goes on to the
        // superclass.
        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists, while the shuffle cases
                // below run without that check.
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;

            // The shuffle cases leave handled false, so after the mode is set the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.PlaylistMode.SEQUENTIAL, null );
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.PlaylistMode.SHUFFLE, null );
                break;

            case R.id.share:
                String text = "";
                // Share text comes from the service when it has a track, else from the activity's
                // current item, else from TrackNames with currentTrackIndex.
                if ( audioService != null && audioService.hasTrack() )
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 )
                    {
                        if ( ! title.equals( getString( R.string.no_track ) ) )
                        {
                            title = getString( R.string.listening_to, title );
                        }
                        else
                        {
                            title = "";
                        }
                        text = title;
                    }

                    // A remote current item adds its uri: for example "Listening to X" becomes
                    // "Listening to X" followed by a space and the uri, and when the title was
                    // empty the uri alone is used.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isRemote() )
                    {
                        title = currentItem.uri;
                        if ( text.length() > 0 )
                        {
                            text = text + " " + title;
                        }
                        else
                        {
                            text = title;
                        }
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    // No service track: the activity's current item is described with
                    // buildNowPlayingText, album, artist and year included.
                    text = buildNowPlayingText( playlist.getCurrentItem() );
                }

                // The last fallback, reached when both earlier sources produced an empty string.
                if ( text.length() == 0 )
                {
                    String trackName = TrackNames.getName( this, currentTrackIndex );
                    text = getString( R.string.listening_to, trackName );
                }

                // create the send intent
                Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, text );
                startActivity( shareIntent );
                handled = true;
                break;

            case R.id.refresh:

                // save current state
                savePlaybackState();

                // The list position and current index are saved before the manager replaces the
                // playlist, so refreshPlaylistView can scroll back afterwards.
                expandPlaylist();

                String eventName = Audio29186.getEventName();
                String activityTitle = getString( R.string.Audio29186_activity_title );
                Analytics.trackEvent( ACTIVITY_NAME, "Refresh", ACTIVITY_TAG );
                Analytics.trackEvent( ACTIVITY_NAME, "Refresh", null );
                handled = true;
                break;

            case R.id.stop:
                // Stop needs a connected service to know its stop action; without one the item is
                // still reported as handled.
                if ( audioService != null )
                {
                    startService( new Intent(
                        audioService.getStopAction(), null, Audio29186.this, audioService.getClass() ) );
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected( item );
    }

    /**
     * True whenever the service holds the same playlist as the activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() { return audioService != null && playlist != null &&
        playlist.isSamePlaylist( audioService.getPlaylist() ); }

    //endregion

    //region Context menu

    @Override public final void onCreateTrackContextMenu( ContextMenu menu, int position )
    {
        // Positions outside the playlist get no entries at all.
        if ( playlist == null || ! playlist.isValidIndex( position ) ) { return; }
        AudioItem item = playlist.getItem( position );

        if ( item != null )
        {
            menu.setHeaderTitle( item.title );
            // Each entry uses the track position as its item id and the action as its group: 6
            // info, 1 ringtone, 2 notification, 3 alarm and 4 share, which onContextItemSelected
            // decodes.
            menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
        }
        else
        {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // The ringtone entry also needs telephony as judged by hasTelephony.
        if ( ringtoneEnabled && hasTelephony() )
        {
            menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
        }

        if ( notificationEnabled )
        {
            menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
        }

        if ( alarmEnabled )
        {
            menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
        }

        if ( shareContextEnabled )
        {
            menu.add( 4, position, 0, R.string.audio_context_menu_share );
        }
    }

    @Override public boolean onContextItemSelected( MenuItem item )
    {
        // onCreateTrackContextMenu adds every item with the track position as its id and the action as
        // its group. Here the id gives the position and the group picks the action.
        int position = item.getItemId();
        // An id of -1 carries no position, so the item goes straight to the superclass.
        if ( position != -1)
        {
            AudioItem currentItem;
            switch ( item.getGroupId() )
            {
                // Groups 1 to 3 need the write-settings grant first; without it the grant screen
                // is requested and onActivityResult resumes with the storage check.
                case 1:
                    if ( ringtoneEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            checkStoragePermissionAndSet( 1, position );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 1, position );
                        }
                    }
                    break;

                case 2:
                    if ( notificationEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            checkStoragePermissionAndSet( 2, position );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 2, position );
                        }
                    }
                    break;

                case 3:
                    if ( alarmEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            checkStoragePermissionAndSet( 3, position );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 3, position );
                        }
                    }
                    break;

                case 4:
                    if ( shareContextEnabled )
                    {
                        // The share text here describes the chosen row's item, not the track
                        // currently playing.
                        Intent shareIntent = null;
                        if ( playlist != null )
                        {
                            currentItem = playlist.getItem( position );
                            if ( currentItem != null )
                            {
                                String text = buildNowPlayingText( currentItem );

                                if ( text.length() == 0 )
                                {
                                    String trackName = TrackNames.getName( this, currentTrackIndex );
                                    text = getString( R.string.listening_to, trackName );
                                }

                                // create the send intent
                                shareIntent = new Intent( android.content.Intent.ACTION_SEND );
                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, text );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if ( shareIntent != null )
                        {
                            startActivity( shareIntent );
                        }
                    }
                    break;

                case 6:

                    // Setting pendingTrackItem before showDialog matters: onPrepareDialog for the
                    // progress dialog reads it to choose and start the fetch.
                    if ( playlist != null )
                    {
                        currentItem = playlist.getItem( position );
                        if ( currentItem != null )
                        {
                            boolean isLiveStream = currentItem.type.isLiveStream();
                            pendingTrackItem = currentItem;

                            showDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }

                    break;

                case 11:
                    // Download-and-play: only downloadable tracks that are not live streams
                    // qualify; others fall through with no message.
                    if ( playlist != null )
                    {
                        final AudioItem trackItem = playlist.getItem( position );
                        if ( trackItem != null )
                        {
                            boolean isPlayableTrack = trackItem.isDownloadable();
                            if ( isPlayableTrack )
                            {
                                boolean isLiveStream = trackItem.type.isLiveStream();
                                if (!isLiveStream )
                                {
                                    // unique request code so the pending intent is not reused
                                    int requestCode = IdGenerator.next();

                                    // start service to play
                                    Playlist currentPlaylist = this.playlist;
                                    String trackTitle = trackItem.title;
                                    // The play intent carries index, player type, playlist id, the
                                    // manager's action prefix and the title, so the service can
                                    // play after the download without this activity.
                                    Intent playIntent = new Intent(
                                        "com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null, Audio29186.this, AudioService.class );
                                    playIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position );
                                    playIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0 );
                                    if ( currentPlaylist != null )
                                    {
                                        playIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", currentPlaylist.id );
                                    }
                                    // The action prefix ties the service's later requests to this
                                    // playlist's manager.
                                    playIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", Audio29186_PlaylistManager.getActionPrefix() );
                                    if (trackTitle != null && !trackTitle.isEmpty())
                                    {
                                        playIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", trackTitle );
                                    }

                                    // lets the service load the playlist from its file
                                    {
                                        // A separate PendingIntent lets the service ask the
                                        // manager to load PLAYLIST_JSON_FILENAME when it needs the
                                        // playlist.
                                        Intent loadIntent = Audio29186_PlaylistManager.createLoadIntent(
                                            this, PLAYLIST_JSON_FILENAME );
                                        PendingIntent pendingLoadIntent = PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 );
                                        playIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent );
                                    }

                                    // Flags 0 with a fresh request code creates a new
                                    // PendingIntent rather than matching an earlier one for the
                                    // same service.
                                    final PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                                    if ( pendingIntent != null )
                                    {
                                        // A bound cache service takes the request directly;
                                        // otherwise a DOWNLOAD intent with AUTOPLAY set carries
                                        // the same PendingIntent.
                                        if ( cacheService != null )
                                        {
                                            cacheService.enqueueDownload(trackItem.uri, false,
                                                true, pendingIntent );
                                        }
                                        else
                                        {
                                            // The application context is used for the intent, so
                                            // it is not tied to this activity instance.
                                            Intent cacheIntent = new Intent( "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class );
                                            cacheIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", trackItem.uri );
                                            cacheIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true );
                                            cacheIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", pendingIntent );
                                            startService( cacheIntent );
                                        }

                                        String eventName = Audio29186.getEventName();
                                        String activityTitle = getString( R.string.Audio29186_activity_title );
                                        Analytics.trackEvent( ACTIVITY_NAME, "Play", ACTIVITY_TAG );
                                    }
                                    else
                                    {
                                        Toast.makeText( Audio29186.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                                    }
                                }
                            }
                        }
                    }

                    break;

                case 12:
                    // Plain download: same eligibility as the download-and-play case, but with
                    // AUTOPLAY false and no play intent.
                    if ( playlist != null )
                    {
                        AudioItem trackItem = playlist.getItem( position );
                        if ( trackItem != null )
                        {
                            boolean isPlayableTrack = trackItem.isDownloadable();
                            if ( isPlayableTrack )
                            {
                                boolean isLiveStream = trackItem.type.isLiveStream();
                                if ( ! isLiveStream )
                                {
                                    // Bound service first, otherwise a DOWNLOAD intent to
                                    // AudioCacheService.
                                    if ( cacheService != null )
                                    {
                                        cacheService.download( trackItem.uri );
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent(
                                            "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                        cacheIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", trackItem.uri );
                                        cacheIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false );
                                        startService( cacheIntent );
                                    }
                                }
                            }
                        }
                    }

                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if ( playlist != null && cacheService != null )
                    {
                        currentItem = playlist.getItem( position );
                        if ( currentItem != null )
                        {
                            cacheService.cancelDownload( currentItem.uri );
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row through playTrack and log a Play event.
                case 14:
                {
                    playTrack( position );

                    String eventName = Audio29186.getEventName();
                    String activityTitle = getString( R.string.Audio29186_activity_title );
                    Analytics.trackEvent( ACTIVITY_NAME, "Play", ACTIVITY_TAG );
                    break;
                }

                case 15:
                {
                    playTrack( position );

                    String eventName = Audio29186.getEventName();
                    String activityTitle = getString( R.string.Audio29186_activity_title );
                    Analytics.trackEvent( ACTIVITY_NAME, "Play", ACTIVITY_TAG );
                    break;
                }

                case 16:
                    // Pause acts only when the row is the service's current track in the same
                    // playlist; any other row leaves playback alone.
                    if ( audioService != null && playlist != null )
                    {
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay( false );
                            startService( new Intent(
                                audioService.getPauseAction(), null, Audio29186.this, audioService.getClass() ) );
                        }
                    }
                    break;

                // Same guard as pause: only the service's current track of this playlist can be
                // stopped from its row.
                case 17:
                    if ( audioService != null && playlist != null )
                    {
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay( false );
                            startService( new Intent(
                                audioService.getStopAction(), null, Audio29186.this, audioService.getClass() ) );
                        }
                    }
                    break;

                case 18:
                    // Restart from the beginning: the current track is sought to 0 and its saved
                    // cache progress cleared, while for any other row only the saved progress is
                    // reset.
                    if ( audioService != null && playlist != null )
                    {
                        boolean changed = false;
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay( false );

                            audioService.seekTo( 0 );
                            // The cache progress is reset as well, so the row does not show an
                            // older position.
                            if ( cacheService != null )
                            {
                                cacheService.setProgress2( playlist.getUri( position ), 0 );
                            }
                            changed = true;
                        }
                        else if ( cacheService != null )
                        {
                            // A row that is not playing needs the cache service; without it
                            // nothing changes and nothing is redrawn.
                            cacheService.setProgress2( playlist.getUri( position ), 0 );
                            changed = true;
                        }

                        // Rows are redrawn only when a position was actually reset.
                        if ( changed )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the cached copy of the row's track, through the bound service or a
                // DELETE intent.
                case 19:
                    if ( playlist != null )
                    {
                        AudioItem trackItem = playlist.getItem( position );
                        if ( trackItem != null )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.deleteCache( trackItem.uri );
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                    "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                cacheIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", trackItem.uri );
                                startService( cacheIntent );
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass, and every case above returns true after its
                // break.
                default:
                    return super.onContextItemSelected( item );
            }
            return true;
        }

        return super.onContextItemSelected( item );
    }

    //region write external storage permission

    private void checkStoragePermissionAndSet( final int type, int position )
    {
        // Stored before any dialog or request, because the permission callbacks and
        // onActivityResult only receive the request code, not the track.
        pendingPermissionType = type;
        pendingRingtoneTrack = position;

        // ContextCompat covers versions before runtime permissions, where the permission counts as
        // granted from install.
        if ( android.support.v4.content.ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
            PackageManager.PERMISSION_GRANTED )
        {
            // When Android says a rationale should be shown, the request waits for the user's OK
            // in the rationale dialog.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showRationaleDialog( getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener()
                {
                    @Override public void onClick( DialogInterface dialog, int which)
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType holds the same value as type here, so the
                                // request code is 1, 2 or 3 and matches a case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions( Audio29186.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative or any other button drops the pending action, so a
                                // later result does not set a sound.
                                pendingPermissionType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                },new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionType = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type );
            }
        }
        else
        {
            // Permission has already been granted
            switch ( type )
            {
                // Already granted: pendingRingtoneTrack was set to position above, and the type
                // maps to the matching RingtoneManager type.
                case 1:
                    setSystemSound( pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setSystemSound( pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setSystemSound( pendingRingtoneTrack, RingtoneManager.TYPE_ALARM );
                    break;
                default:
                    break;
            }
            // Cleared after a direct set, so a later onActivityResult does not repeat it.
            pendingPermissionType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    private void showRationaleDialog( String messageStr,
                                      DialogInterface.OnClickListener onSelectionListener,
                                      DialogInterface.OnCancelListener onCancel )
    {
        // The same listener serves both buttons and tells them apart by the which argument, while
        // back or outside taps go to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder( this )
            .setMessage( messageStr )
            .setPositiveButton( android.R.string.ok, onSelectionListener )
            .setNegativeButton( android.R.string.cancel, onSelectionListener )
            .setOnCancelListener( onCancel )
            .create()
            .show();
    }

    @Override public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        // Request codes 1 to 3 are the pending types; example: code 2 granted sets the
        // notification sound for pendingRingtoneTrack, and a denied or empty result does nothing.
        switch ( requestCode )
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setSystemSound( pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setSystemSound( pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setSystemSound( pendingRingtoneTrack, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // Cleared on every result, including codes passed to the superclass, so a stale action
        // never runs later.
        pendingPermissionType = -1;
        pendingRingtoneTrack = -1;
    }

    private void requestWriteSettingsPermission( final int type, int trackIndex )
    {
        // Kept until onActivityResult, because the system settings screen returns only request
        // code 50.
        pendingPermissionType = type;
        pendingRingtoneTrack = trackIndex;
        showRationaleDialog(
            Audio29186.this.getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener()
            {
                @Override public void onClick( DialogInterface dialog, int which )
                {
                    switch ( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen where the user grants this package the right
                            // to change system settings.
                            Intent manageIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            manageIntent.setData( Uri.parse( "package:" + "com.dalvitix.dev27.yorubabibleaudio" ) );
                            // Request code 50 is what onActivityResult checks to resume the flow.
                            startActivityForResult( manageIntent, 50 );
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingRingtoneTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override public void onCancel( DialogInterface dialog )
                {
                    pendingPermissionType = -1;
                    pendingRingtoneTrack = -1;
                }
            });
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings right cannot be revoked at run time, so it is taken as
        // granted.
        if ( Build.VERSION.SDK_INT >= 23 )
        {
            return Settings.System.canWrite( Audio29186.this );
        }

        return true;
    }

    //endregion

    //region Track Info

    void showTrackInfo( final AudioItem item, final ShoutcastMetadata metadata )
    {
        // Cleared first, so the info fetch counts as finished even before the posted work runs.
        trackInfoTask = null;
        pendingTrackItem = null;

        // Posting moves the dialog work onto the UI thread, since callers include fetch callbacks.
        if ( handler != null )
        {
            handler.post( new Runnable() { @Override public void run()
            {
                // dismiss progress dialog
                removeDialog( DIALOG_GETTING_TRACK_INFO );

                String endLine = System.getProperty( "line.separator" );
                // ShoutcastMetadata.empty() is compared by identity, as a sentinel for no metadata,
                // the same as null.
                if ( metadata != null && metadata != ShoutcastMetadata.empty() )
                {
                    if ( metadata.getSongTitle().length() > 0 )
                    {
                        // With a song title the title becomes "title", a blank line, then the
                        // song title, joined with the platform line separator.
                        trackInfoTitle = item.title + endLine + endLine + metadata.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // Five lines: status (non-zero status means online), current and unique
                    // listeners, peak, maximum and bitrate.
                    trackInfoShoutcast =
                        getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + endLine +
                            getString( R.string.metadata_current_listeners, Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) ) + endLine +
                            getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) ) + endLine +
                            getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) ) + endLine +
                            getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) );
                }
                else
                {
                    // Without metadata, or with the empty() marker, the info shows only the item's
                    // title and no stream section.
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // clear unused lines
                trackInfoArtist = "";
                // Artist, album and year are set empty so onPrepareDialog hides those rows; only
                // title, stream info and description can appear.
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new track's info opens at the top, not at the previous track's scroll offset.
                trackInfoScrollY = 0;

                // show dialog
                showingTrackInfo = true;
                // With showingTrackInfo already set, onPrepareDialog fills the rows from the
                // fields set above.
                showDialog( DIALOG_TRACK_INFO );

                // The label records whether this uri differs from the last stream whose fetch
                // failed.
                if ( isNewHtml( item.uri ) )
                {
                    Analytics.trackEvent( ACTIVITY_NAME, "Show Track Info", "Valid 7.html" );
                }
                else
                {
                    Analytics.trackEvent( ACTIVITY_NAME, "Show Track Info", "Invalid 7.html" );
                }
            }});
        }
    }

    private boolean isNewHtml( String uri )
    {
        // Example: after a fetch for uri "u1" fails, lastBadHtml is "u1", so "u1" is no longer new
        // while any other non-null uri is; a null uri is never new.
        return uri != null && ! uri.equals( lastBadHtml );
    }

    @Override protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;
        // The managed dialog API creates each dialog once and reuses it until removeDialog
        // destroys it; the progress dialog is removed after each use, so it is built again next
        // time.
        switch( id )
        {
            case DIALOG_TRACK_INFO:

                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its rows
                // and scroll view.
                trackInfoView = LayoutInflater.from( this ).inflate(R.layout.audio_track_info,null);
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                    .setTitle( R.string.track_info_dialog_title )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick( DialogInterface dialog, int whichButton )
                    {
                        // The button dismisses the dialog itself; this only clears the flag so a
                        // recreated activity does not show it again.
                        showingTrackInfo = false;
                    }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel( DialogInterface dialog )
                    {
                        showingTrackInfo = false;
                    }})
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner shown while pendingTrackItem's info is fetched.
                final ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // The user can back out of a slow fetch; with no task set the dialog is only
                // dismissed, not removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel( DialogInterface dialog )
                    {
                        // cancel in progress task
                        if ( trackInfoTask != null )
                        {
                            // The task is cancelled and both fields cleared, so a late result does
                            // not open the info dialog.
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog d )
    {
        // Preparation runs every time showDialog is called, so contents and the fetch start here
        // rather than in onCreateDialog.
        super.onPrepareDialog( id, d );
        switch( id )
        {
            case DIALOG_TRACK_INFO:
            {
                // Skipped when the flag was cleared or the view was never inflated.
                if ( ! showingTrackInfo || trackInfoView == null ) { break; }

                TextView tv;
                View heading;
                View line;
                if ( ( tv = (TextView) trackInfoView.findViewById( R.id.title_text ) ) != null )
                {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        tv.setText( getString( R.string.track_has_no_title ) );
                    }
                }

                // artist
                heading = trackInfoView.findViewById( R.id.artist_heading );
                line = trackInfoView.findViewById( R.id.artist_line );
                tv = (TextView) trackInfoView.findViewById( R.id.artist_text );
                // Each section has a heading, a divider line and a text, shown together when the
                // value is non-empty and all set to GONE otherwise; album, year, stream info and
                // description repeat this.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( heading != null ) { heading.setVisibility( View.VISIBLE ); }
                    if ( line != null ) { line.setVisibility( View.VISIBLE ); }
                    if ( tv != null )
                    {
                        tv.setText( trackInfoArtist );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null ) { heading.setVisibility( View.GONE ); }
                    if ( line != null ) { line.setVisibility( View.GONE ); }
                    if ( tv != null ) { tv.setVisibility( View.GONE ); }
                }

                // album
                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                tv = (TextView) trackInfoView.findViewById( R.id.album_text );
                // Album is always empty after showTrackInfo, so this section is hidden for new
                // info.
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( heading != null ) { heading.setVisibility( View.VISIBLE ); }
                    if ( line != null ) { line.setVisibility( View.VISIBLE ); }
                    if ( tv != null )
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null ) { heading.setVisibility( View.GONE ); }
                    if ( line != null ) { line.setVisibility( View.GONE ); }
                    if ( tv != null ) { tv.setVisibility( View.GONE ); }
                }

                // year
                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                tv = (TextView) trackInfoView.findViewById( R.id.year_text );
                // Year follows the same rule and is also emptied by showTrackInfo.
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( heading != null ) { heading.setVisibility( View.VISIBLE ); }
                    if ( line != null ) { line.setVisibility( View.VISIBLE ); }
                    if ( tv != null )
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null ) { heading.setVisibility( View.GONE ); }
                    if ( line != null ) { line.setVisibility( View.GONE ); }
                    if ( tv != null ) { tv.setVisibility( View.GONE ); }
                }

                // shoutcast
                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                tv = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                // Five lines of stream status appear only for live streams whose metadata was
                // fetched.
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( heading != null ) { heading.setVisibility( View.VISIBLE ); }
                    if ( line != null ) { line.setVisibility( View.VISIBLE ); }
                    if ( tv != null )
                    {
                        tv.setText( trackInfoShoutcast );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null ) { heading.setVisibility( View.GONE ); }
                    if ( line != null ) { line.setVisibility( View.GONE ); }
                    if ( tv != null ) { tv.setVisibility( View.GONE ); }
                }

                // description
                heading = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                tv = (TextView) trackInfoView.findViewById( R.id.description_text );
                // Only the description restores the saved scroll offset, since the scroll view
                // matters once that long text is shown.
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( heading != null ) { heading.setVisibility( View.VISIBLE ); }
                    if ( line != null ) { line.setVisibility( View.VISIBLE ); }
                    if ( tv != null )
                    {
                        tv.setText( trackInfoDescription );
                        tv.setVisibility( View.VISIBLE );

                        // restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null )
                        {
                            // Posted so the scroll runs after the dialog lays out its content,
                            // which gives the scroll view a height to move through.
                            scrollView.post(new Runnable() { @Override public void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }});
                        }
                    }
                }
                else
                {
                    if ( heading != null) { heading.setVisibility( View.GONE ); }
                    if ( line != null ) { line.setVisibility( View.GONE ); }
                    if ( tv != null ) { tv.setVisibility( View.GONE ); }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // The item is copied to a final local for the callbacks below, because the field
                // is cleared when a fetch ends.
                final AudioItem item = pendingTrackItem;
                if ( item == null )
                {
                    // With no item the dialog is removed on a later loop pass rather than in the
                    // middle of its own preparation.
                    if ( handler != null )
                    {
                        handler.post( new Runnable() { @Override public void run()
                        {
                            // dismiss progress dialog
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }});
                    }
                    Analytics.trackEvent( ACTIVITY_NAME, "Show Track Info", "Error (AudioItem null)" );
                    break;
                }

                // Live streams fetch stream metadata; other tracks read file or remote tags.
                if ( item.type.isLiveStream() )
                {
                    // A stream whose last fetch failed is not fetched again and gets empty
                    // metadata straight away.
                    if ( isNewHtml( item.uri ) )
                    {
                        pendingTrackItem = item;
                        // The listener's callbacks clear the task and pending item first, then
                        // post the dialog work to handler.
                        MetadataFetchTask loader = new MetadataFetchTask( new MetadataFetchTask.DownloadListener()
                        {
                            @Override public void onMetadataLoaded( final ShoutcastMetadata result )
                            {
                                // Both fields are cleared before posting, so the progress dialog's
                                // cancel listener no longer finds a task to cancel.
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if ( handler != null )
                                {
                                    handler.post( new Runnable() { @Override public void run()
                                    {
                                        // dismiss progress dialog
                                        removeDialog( DIALOG_GETTING_TRACK_INFO );

                                        showTrackInfo( item, result );
                                    }});
                                }
                            }

                            @Override public void onError( String url, int reason )
                            {
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if ( handler != null )
                                {
                                    handler.post( new Runnable() { @Override public void run()
                                    {
                                        // dismiss progress dialog
                                        removeDialog( DIALOG_GETTING_TRACK_INFO );

                                        // remember the failing stream so it is not fetched again
                                        lastBadHtml = item.uri;
                                    }});
                                }
                            }
                        } );
                        // Stored so onDestroy or a cancel can stop this fetch.
                        trackInfoTask = loader;
                        loader.execute( item.uri );
                    }
                    else
                    {
                        // ShoutcastMetadata.empty() makes showTrackInfo skip the stream section
                        // and show only the title and description.
                        showTrackInfo( item, ShoutcastMetadata.empty() );
                    }
                }
                else
                {
                    // Files and plain streams get no metadata. The dialog shows with null metadata,
                    // whether or not the tags could be read.
                    pendingTrackItem = item;
                    // The same listener serves the asset and remote tasks; it ignores the result
                    // and passes null metadata to showTrackInfo.
                    MetadataListener loaderListener = new MetadataListener()
                    {
                        @Override public void onMetadataLoaded( final TrackMetadata result )
                        {
                            // Cleared before posting, as in the stream callbacks.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if ( handler != null )
                            {
                                handler.post( new Runnable() { @Override public void run()
                                {
                                    // dismiss progress dialog
                                    removeDialog( DIALOG_GETTING_TRACK_INFO );

                                    showTrackInfo( item, null );
                                }});
                            }
                        }
                    };

                    // Assets are opened through the asset manager, and anything else is fetched
                    // from its uri.
                    if ( item.isAsset() )
                    {
                        AssetInfoTask assetFetchTask = new AssetInfoTask( loaderListener );
                        trackInfoTask = assetFetchTask;
                        try
                        {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
                            // folder opens the uri as it stands.
                            String filepath = ( folder != null && ! "".equals( folder ) ) ?
                                folder + "/" + path : path;
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed, and both end in the catch below.
                            AssetFileDescriptor fd = getAssets().openFd( filepath );
                            assetFetchTask.execute( fd );
                        }
                        catch ( IOException e )
                        {
                            // On failure no info dialog appears; the fields are cleared and the
                            // progress dialog is removed.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if ( handler != null )
                            {
                                handler.post( new Runnable() { @Override public void run()
                                {
                                    // dismiss progress dialog
                                    removeDialog( DIALOG_GETTING_TRACK_INFO );
                                }});
                            }
                        }
                    }
                    else
                    {
                        // Non-asset tracks are fetched by uri on a background task.
                        RemoteTrackInfoTask httpFetchTask = new RemoteTrackInfoTask( loaderListener );
                        trackInfoTask = httpFetchTask;
                        httpFetchTask.execute( item.uri );
                    }
                }

                break;
            }

            default:
            {
            }
        }
    }

    //endregion

    //region Activity Result

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Code 50 is the write-settings screen started by requestWriteSettingsPermission;
        // resultCode is not consulted, the right is checked again instead.
        if ( requestCode == 50 )
        {
            // Granted: the pending action resumes with the storage check, which may in turn ask
            // for the storage permission.
            if ( canWriteSettings() )
            {
                // if write settings permission granted, do the type of action that
                // caused the settings request
                if ( pendingPermissionType != -1 &&
                    pendingRingtoneTrack != -1 )
                {
                    // Both pending values must still be set; a dialog cancelled earlier has reset
                    // them to -1.
                    checkStoragePermissionAndSet( pendingPermissionType, pendingRingtoneTrack );
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingRingtoneTrack = -1;
            }
        }

        // Every result, code 50 included, is also passed on to the superclass.
        super.onActivityResult( requestCode, resultCode, data );
    }

    //endregion

    //region Context menu item helpers

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as telephony; example: a device reporting
        // PHONE_TYPE_NONE returns false, so its context menu gets no ringtone entry.
        if ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
        {
            return true;
        }

        return false;
    }

    private void setSystemSound( int position, int type )
    {
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            AudioItem currentItem = null;
            if ( playlist != null )
            {
                // An invalid position leaves the item null and leads to the could-not-get-item
                // toast.
                if ( playlist.isValidIndex( position ) )
                {
                    currentItem = playlist.getItem( position );
                }

                if ( currentItem != null )
                {
                    boolean isLiveStream = currentItem.type.isLiveStream();
                    // A live stream cannot become a system sound; the toast names the type, such
                    // as ringtone.
                    if ( isLiveStream )
                    {
                        Toast.makeText( this,
                            getString( R.string.unable_to_set_live_stream, getTypeLabel( type ) ),
                            Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        // Notification and alarm sounds need no telephony; only the ringtone type
                        // does.
                        if ( hasTelephony() || type != RingtoneManager.TYPE_RINGTONE )
                        {
                            // The item, playlist folder and RingtoneManager type are passed to
                            // SetRingtoneService, which does the work off this activity.
                            Intent ringtoneIntent = new Intent( this, SetRingtoneService.class );
                            ringtoneIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", currentItem );
                            ringtoneIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            ringtoneIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", type );
                            startService( ringtoneIntent );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeLabel( type ) ),
                Toast.LENGTH_LONG ).show();
        }
    }

    private String getTypeLabel( int type )
    {
        // Only the three RingtoneManager types map to labels; any other value throws
        // IllegalArgumentException.
        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString( R.string.ringtone );

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString( R.string.notification_sound );

            case RingtoneManager.TYPE_ALARM:
                return getString( R.string.alarm_sound );
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
    }

    //endregion

    //region Messaging

    private String buildNowPlayingText( AudioItem currentItem )
    {
        // Example: title "T" with album "A" and year "Y" gives "T (A, Y)", artist "R" alone gives
        // "T (R)", and no extra fields leaves "T".
        String shareText = "";
        if ( currentItem != null )
        {
            String title = currentItem.title;
            if ( title != null && title.length() > 0 )
            {
                String albumStr = currentItem.album;
                String artistStr = currentItem.artist;
                String yearStr = currentItem.year;
                boolean hasAlbum = albumStr != null && albumStr.length() > 0;
                boolean hasArtist = artistStr != null && artistStr.length() > 0;
                boolean hasYear = yearStr != null && yearStr.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty.
                if ( hasAlbum || hasArtist || hasYear )
                {
                    String text = title;
                    text = text + " (";
                    // Fields keep the order album, artist, year, joined with ", " and only the
                    // non-empty ones included.
                    if ( hasAlbum )
                    {
                        text = text + albumStr;
                        if ( hasArtist )
                        {
                            text = text + ", " + artistStr;
                        }
                        if ( hasYear )
                        {
                            text = text + ", " + yearStr;
                        }
                    }
                    else if ( hasArtist )
                    {
                        text = text + artistStr;
                        if ( hasYear )
                        {
                            text = text + ", " + yearStr;
                        }
                    }
                    else if ( hasYear )
                    {
                        text = text + yearStr;
                    }
                    text = text + ")";
                    title = text;
                }
                // Remote items also carry their uri after a space, so the shared text includes
                // where the track comes from.
                if ( currentItem.isRemote() )
                {
                    String uri = currentItem.uri;
                    if ( title.length() > 0 )
                    {
                        title = title + " " + uri;
                    }
                    else
                    {
                        title = uri;
                    }
                }
                shareText = title;
            }
            else if ( currentItem.uri != null && currentItem.uri.length() > 0 )
            {
                // A track with no title is described by its uri alone.
                shareText = currentItem.uri;
            }
        }

        // Every path goes through listening_to, including an empty shareText, so the result is
        // never the bare title.
        shareText = getString( R.string.listening_to, shareText );
        return shareText;
    }

    //endregion

    //region Music controls

    @Override
    public void onClick( View view )
    {
        // A null view is ignored; other ids are matched one by one below.
        if ( view == null ) { return; }

        int id = view.getId();
        // The play button always sends a play action with the activity's current index, or 0
        // without a playlist.
        if ( id == R.id.play )
        {
            if ( audioService != null )
            {
                // The service gets this playlist and a zero retry count before the play intent, as
                // in playTrack.
                audioService.setPlaylist( playlist );
                audioService.retryCount = 0;
                Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, Audio29186.this, audioService.getClass() );
                playIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0 );
                playIntent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0 );
                startService( playIntent );

                String eventName = Audio29186.getEventName();
                String activityTitle = getString( R.string.Audio29186_activity_title );
                Analytics.trackEvent( ACTIVITY_NAME, "Play", ACTIVITY_TAG );
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                startService( new Intent(
                    audioService.getPauseAction(), null, Audio29186.this, audioService.getClass() ) );
            }
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                startService( new Intent(
                    audioService.getStopAction(), null, Audio29186.this, audioService.getClass() ) );
            }
        }
        else if ( id == R.id.prev )
        {
            // When the service holds this playlist it moves tracks itself; otherwise only the
            // activity's cursor moves and the list is redrawn, with nothing played.
            if ( isCurrentPlaylistPlaying() )
            {
                startService( new Intent(
                    audioService.getPreviousAction(), null, Audio29186.this, audioService.getClass() ) );
            }
            else if ( playlist != null )
            {
                // Moving the cursor without playing lets the user pick a track to start later with
                // the play button.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.next )
        {
            if ( isCurrentPlaylistPlaying() )
            {
                startService( new Intent(
                    audioService.getNextAction(), null, Audio29186.this, audioService.getClass() ) );
            }
            else if ( playlist != null )
            {
                // MANUAL marks the advance as a user step rather than the end of a track.
                playlist.next( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if ( getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL )
            {
                setShuffleMode( Playlist.PlaylistMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            }
            else
            {
                setShuffleMode( Playlist.PlaylistMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else if ( id == R.id.indicator_repeat )
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its
            // own toast.
            switch ( getRepeatMode() )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                default:
                    break;
            }
        }
    }

    //endregion

    //region Audio Service

    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        /**
         * Service broadcasts change the control bar only while the service holds this activity's
         * playlist; anything from another playlist is dropped at once.
         */
        @Override public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( ! isCurrentPlaylistPlaying() ) { return; }

            if ( "com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals( action ) )
            {
                String state = intent.getStringExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.STATE" );

                int playerTypeBroadcast = intent.getIntExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0 );
                // The STATE extra is an AudioService.PlaybackState name; a name with no matching
                // constant makes valueOf throw IllegalArgumentException.
                switch ( AudioService.PlaybackState.valueOf( state ) )
                {
                    // Playing refreshes everything, shows pause and starts the blinker on the
                    // current-time label.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        startTitleBlink();
                        break;

                    // Paused shows the play button and stops the blinker, leaving the time label
                    // steady.
                    case Paused:
                        updatePlayPauseButtons( false );
                        if ( titleBlinker != null ) { titleBlinker.stop(); }
                        break;

                    case Stopped:
                        // seekBar is looked up again here because onStop clears it and a broadcast
                        // can arrive before the next refreshPlaybackUi.
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        updatePlayPauseButtons( false );
                        startTitleBlink();
                        // Example: a title "Psalm 1" is cleared to "", while the no_track text
                        // stays as it is.
                        if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;

                    // Preparing shows pause early, so the user can stop a track that is still
                    // loading.
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        startTitleBlink();
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ( "com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // Positions are dropped while seekBar is null, as after onStop.
                if ( seekBar != null )
                {
                    int seekPosition = intent.getIntExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTime( TimeFormatter.format( seekPosition ) );
                }
            }

            else if ( "com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String title = intent.getStringExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT" );
                // An empty or missing text becomes the no_track string.
                if ( title != null && title.length() != 0 )
                {
                    // While stopped, a new now-playing text is blanked unless the title already
                    // reads no_track, matching the Stopped case above.
                    if ( audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
                    {
                        title = "";
                    }
                }
                else
                {
                    title = getString( R.string.no_track );
                }
                setTrackTitle( title );
            }

            else if ( "com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }

            else if ( "com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals( action ) )
            {
                String message = intent.getStringExtra( "com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE" );
                // An error message replaces the title; refreshPlaybackUi keeps it until the title
                // view is dropped or a no_track title allows an overwrite.
                if ( message != null ) { setTrackTitle( message ); }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override public void onReceive( Context context, Intent intent )
        {
        }
    }

    // true if the cached file for the given path still exists
    private boolean isCachedFileValid( String filePath )
    {
        // True only with a bound cache service and a non-empty name whose cache path exists on
        // disk.
        return cacheService != null && filePath != null && filePath.length() > 0 &&
            new File( cacheService.getFilePath( filePath ) ).exists();
    }

    /**
     * Reconciles each track's cache entry with the cache settings, the files on disk and the
     * service's playback state, then redraws the list when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Dereferenced without a null check in both methods, so it must be set before execute.
         */
        Audio29186 activity;

        @Override protected final Object doInBackground( Object[] parameters )
        {
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if ( activity.playlist != null && activity.cacheService != null )
            {
                // With caching off, pinned entries are unpinned and downloaded ones reset, since
                // the cached file check cannot pass.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();

                // audio service may be playing a track of this playlist
                if ( activity.audioService != null )
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // When the service holds another playlist, tracks are compared with
                    // AudioItem.empty(); the status sync at the end also requires
                    // isCurrentPlaylist, so it never runs for that case.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled before each track, so onStop's cancel stops it
                    // between items.
                    for ( int i = 0; i < size && ! isCancelled(); ++i )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item == null )
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack( currentTrack );

                        // Entries whose tracks are not downloaded are skipped by this block but
                        // can still get a status from the sync further down.
                        if ( activity.cacheService.isDownloaded( uri ) )
                        {
                            CacheItem cacheItem = activity.cacheService.getItem( uri );
                            // A pinned entry stays pinned only while caching is on and its file
                            // still exists.
                            if ( cacheItem.pinned )
                            {
                                if ( ! ( cachingEnabled && activity.isCachedFileValid( cacheItem.fileName ) ) )
                                {
                                    activity.cacheService.setPinned( uri, false );
                                    changed = true;
                                }
                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                // An unpinned DOWNLOADED entry is pinned when its file is valid
                                // and otherwise reset to NONE; either way the list needs a redraw.
                                if ( cachingEnabled && activity.isCachedFileValid( cacheItem.fileName ) )
                                {
                                    activity.cacheService.setPinned( uri, true );
                                }
                                else
                                {
                                    activity.cacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                }
                                changed = true;
                            }

                            // state is read from the CacheItem fetched before any of the calls
                            // above, so those changes are not seen by the tests below.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are started only when auto-download is enabled, and
                            // only for downloadable tracks that are not live streams.
                            if ( queueingEnabled && state == CacheItem.CacheState.QUEUED )
                            {
                                if ( item.isDownloadable() && ! item.type.isLiveStream() )
                                {
                                    activity.cacheService.download( item.uri );
                                }
                            }

                            else if ( state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING )
                            {
                                // A PLAYING or STREAMING entry that is no longer the service's
                                // current track is set to STOPPED.
                                if ( ! isCurrentPlaylist || ! isCurrentTrack )
                                {
                                    activity.cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }
                        }

                        // Example: the current track playing from a stream is marked STREAMING,
                        // playing from a file PLAYING, and paused PAUSED; a stopped service leaves
                        // the entry as it is.
                        if ( isCurrentPlaylist && isCurrentTrack )
                        {
                            // synchronize service status with cache status
                            if ( activity.audioService.isPlaying() )
                            {
                                if ( activity.audioService.isStreaming() )
                                {
                                    activity.cacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                                }
                                else
                                {
                                    activity.cacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                                }
                                changed = true;
                            }
                            else if ( activity.audioService.isPaused() )
                            {
                                activity.cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                changed = true;
                            }
                        }
                    }
                }

                else
                {
                    // Without a service only pinning is reconciled; no entry gets a playback
                    // status.
                    int size = activity.playlist.size();
                    for ( int i = 0; i < size && ! isCancelled(); ++i )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item == null ) { continue; }

                        String uri = item.uri;
                        if ( activity.cacheService.isDownloaded( uri ) )
                        {
                            CacheItem cacheItem = activity.cacheService.getItem( uri );
                            // continue skips the changed flag, so an entry that stays as it was
                            // triggers no redraw.
                            if ( cacheItem.pinned )
                            {
                                if ( cachingEnabled && activity.isCachedFileValid( cacheItem.fileName ) )
                                {
                                    continue;
                                }
                                activity.cacheService.setPinned( uri, false );
                            }
                            else
                            {
                                // Unpinned entries in any state other than DOWNLOADED are left
                                // alone.
                                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                {
                                    continue;
                                }
                                if ( cachingEnabled && activity.isCachedFileValid( cacheItem.fileName ) )
                                {
                                    activity.cacheService.setPinned( uri, true );
                                }
                                else
                                {
                                    activity.cacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                }
                            }
                            // Reached only when an entry was unpinned, pinned or reset above.
                            changed = true;
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            // AsyncTask passes results as Object, so the flag is boxed and cast back in
            // onPostExecute.
            return new Boolean( changed );
        }

        @Override protected final void onPostExecute( Object result )
        {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread, and only redraws when the task was not cancelled and
            // something changed.
            if ( ! isCancelled() && changed )
            {
                if ( activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override protected final void onCancelled()
        {
        }
    }

    //endregion

    //region PlayerService connection

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected( ComponentName name, IBinder service )
        {
            // The binder is expected to be the app's ServiceBinder, whose serviceRef reaches the
            // service object; a null reference leaves audioService null and the guarded blocks
            // below skip.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first with the connected service, before the playlist
            // handoff below.
            refreshPlaybackUi();

            // stop blinking title after service returns
            if ( audioService != null && isCurrentPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if ( titleBlinker != null ) { titleBlinker.stop(); }
            }

            // update adapter
            if ( playlist != null && audioService != null )
            {
                // An empty service takes this playlist; the same playlist makes the activity adopt
                // the service's instance, so index and state changes are shared; a different
                // non-empty playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: a service started fresh by bindService has no playlist, so it gets this
                // one with auto-play off.
                if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    audioService.setAutoPlay( false );
                }
                else if ( playlist.isSamePlaylist( servicePlaylist ) )
                {
                    // lightweight update
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay( false );
                    // The adapter is given the adopted instance, so rows reflect the service's
                    // cursor and order.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play fires here without the stopped or paused test used in
                // refreshPlaylistView. Both places clear the request, so at most one of them
                // plays.
                if ( autoPlayTrack >= 0 )
                {
                    // Plays without the stopped or paused check, since the requested track was
                    // asked for when the activity was launched.
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }

            // sync icons in case they are wrong (as happens after device rotation)
            updateShuffleIcon( getShuffleMode() );
            // Both icons are reset from stored modes, which also corrects them after the activity
            // is recreated.
            updateRepeatIcon( getRepeatMode() );
        }

        @Override public final void onServiceDisconnected( ComponentName name )
        {
            // Only the flag changes; audioService keeps its old reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected( ComponentName name, IBinder service )
        {
            // Same binder pattern as the audio service; cacheService is used right away, so a null
            // reference would fail here.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The data file is selected first, and the activity's cache list is then merged into
            // it.
            cacheService.selectFile( CACHE_DATAFILE_FILENAME );
            cacheService.loadAndMerge( CACHE_FILENAME );
        }

        @Override public final void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            // Any pending loader is dropped along with the connection.
            pendingLoader = null;
        }
    };

    //endregion

    //region Blinker and progress bar

    // blinks the current time view
    private Blinker titleBlinker = new Blinker( new Runnable()
    {
        // Each tick shows the current-time label when the flag is true and hides it when false,
        // then flips the flag; example: from false, the first tick hides and the second shows.
        @Override public final void run()
        {
            // The label is not cached until setCurrentTime first runs, so early ticks do nothing.
            if ( currentTimeView != null )
            {
                if ( Audio29186.this.titleBlinkVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                Audio29186.this.titleBlinkVisible = !Audio29186.this.titleBlinkVisible;
            }
        }
    } );

    private Runnable progressUpdater = new Runnable()
    {
        @Override public void run()
        {
            // One tick copies the service position to the bar and label, then posts itself again
            // while the service is playing.
            if ( audioService != null )
            {
                if ( seekBar != null)
                {
                    // -1 means the service has no position; the label then shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        // The -1 is passed to setProgress as it is, while the label shows 0:00.
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        // update every second
                        int delay = 1000;
                        seekBar.postDelayed( progressUpdater, delay );
                    }
                }
            }
        }
    };

    //endregion

    //region Media receivers

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }

            else if ( "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    // hands the new playlist to the service, keeping the current track where possible
    private void replaceServicePlaylist( Playlist newPlaylist )
    {
        // Without a service or a new playlist nothing is handed over.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                // Playlist.sync() runs before the service's playlist is compared.
                Playlist.sync();
                // Both callers assign playlist before calling, so matches compares the service's
                // playlist with newPlaylist itself; only when they do not match is the cursor
                // carried across.
                if ( ! servicePlaylist.matches( playlist ) )
                {
                    // incompatible playlists are left alone
                    if ( ! servicePlaylist.isSamePlaylist( newPlaylist ) )
                    {
                        return;
                    }

                    // assume position is same
                    int cursorPosition = servicePlaylist.getCurrentIndex();

                    // otherwise locate the current track in the new playlist
                    if ( cursorPosition == -1 || ! AudioItem.areSame(
                        servicePlaylist.getItem( cursorPosition ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if ( currentTrack != null )
                        {
                            // Example: the service's current track X sits at 6 in the new
                            // playlist, so 6 is used; when X is not found as an item, its uri is
                            // searched; when neither is found, the cursor stays -1.
                            cursorPosition = newPlaylist.indexOf( currentTrack );
                            if ( cursorPosition == -1 )
                            {
                                cursorPosition = newPlaylist.indexOfUri( currentTrack.uri );
                            }
                        }
                        else
                        {
                            cursorPosition = -1;
                        }
                    }

                    // A -1 or out-of-range position leaves the new playlist's own index unchanged.
                    if ( newPlaylist.isValidIndex( cursorPosition ) )
                    {
                        newPlaylist.setCurrentIndex( cursorPosition );
                    }
                }
                // The new playlist takes the service's playback state, whether or not the cursor
                // moved.
                newPlaylist.state = audioService.getState();
            }

            // The service always gets the new playlist here, except when the early return above
            // left an unrelated one in place.
            audioService.setPlaylist( newPlaylist );
            audioService.retryCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            // LOADED and EXPANDED both adopt the manager's playlist; LOADED also saves it and
            // refreshes the controls, while EXPANDED clears the spinner.
            boolean success = "com.dalvitix.dev27.yorubabibleaudio.Audio29186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action );
            if (success)
            {
                // mark if playlist active so we can hand it to the service
                boolean markActive = audioService != null && ( audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist( playlist ) );

                // recall repeat and shuffle mode on pending playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                // markActive is computed above before playlist is replaced, so it compares the
                // service with the playlist it had earlier; a service with no playlist counts as
                // active.
                Playlist tempPlaylist = Audio29186_PlaylistManager.getCurrentPlaylist();
                if ( tempPlaylist != null )
                {
                    // Stored modes are put back on the loaded playlist, so a file saved with other
                    // modes does not override the user's choice.
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // The service's cursor is carried over to the new playlist before the list is
                    // rebuilt.
                    replaceServicePlaylist( playlist );

                    // update list view
                    refreshPlaylistView();

                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // The loaded playlist is saved again, now carrying the stored modes.
                    savePlaylist();

                    // The service gets the new playlist once more when it held nothing or the same
                    // playlist before.
                    if ( markActive )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }

                    // The controls are refreshed against the new playlist.
                    refreshPlaybackUi();

                    // stop blinking title after service returns
                    if ( audioService != null && isCurrentPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        if ( titleBlinker != null ) { titleBlinker.stop(); }
                    }
                }
            }

            else if ( "com.dalvitix.dev27.yorubabibleaudio.Audio29186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // expand playlist because it was not loaded
                expandPlaylist();
            }

            else if ( "com.dalvitix.dev27.yorubabibleaudio.Audio29186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // mark if playlist active so we can hand it to the service
                boolean markActive = audioService != null && ( audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist( playlist ) );

                // recall repeat and shuffle mode on pending playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                // Same handoff as LOADED, without the save and without refreshing the controls.
                Playlist tempPlaylist = Audio29186_PlaylistManager.getCurrentPlaylist();
                if ( tempPlaylist != null )
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    replaceServicePlaylist( playlist );

                    // update list view
                    refreshPlaylistView();

                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // markActive was also computed before replacing playlist, so the service keeps
                    // another playlist it was already playing.
                    if ( markActive )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                }

                // clear spinner
                hideRefreshAction();
            }

            else if ( "com.dalvitix.dev27.yorubabibleaudio.Audio29186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {}

            else if ( "com.dalvitix.dev27.yorubabibleaudio.Audio29186.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // STATUS carries a PlaylistStatus name; only ERROR_EXPANDING acts here, clearing
                // the spinner that expandPlaylist started.
                String status = intent.getStringExtra( "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS" );
                if (status != null)
                {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus state = PlaylistStatus.valueOf( status );
                    switch ( state )
                    {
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

    //endregion

    //region Refresh action

    private void showRefreshAction()
    {
        // Without a menu item yet the request is remembered and onCreateOptionsMenu starts the
        // spinner once the item exists.
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The flag is cleared once the spinner is shown, so a later menu rebuild does not
            // start it again.
            startProgressWhenReady = false;
        }
        else { startProgressWhenReady = true; }
    }

    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a deferred request does not start the spinner after
        // work has ended.
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            // With no service, or a service holding another playlist, the bar is reset to an idle
            // state: disabled, zeros, the no_track title and the blinker.
            if ( audioService == null || ! isCurrentPlaylistPlaying() )
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // From here the service holds this playlist, so the bar accepts user seeks.
            seekBar.setEnabled( true );

            if ( audioService.hasTrack() )
            {
                // The bar's range is the track duration, in the same units as the positions the
                // service reports.
                seekBar.setMax( audioService.getDuration() );

                // The service's text replaces the title only when the title view was dropped, no
                // text was set, or it reads no_track, so an error message stays visible.
                if ( trackTitleView == null || statusText == null ||
                    statusText.equals( getString( R.string.no_track ) ) )
                {
                    setTrackTitle( audioService.getNowPlayingText() );
                }

                // -1 means no position yet; the bar and label then show zero.
                int seekPosition = audioService.getCurrentPosition();
                if ( seekPosition != -1 )
                {
                    seekBar.setProgress( seekPosition );
                    setCurrentTime( TimeFormatter.format( seekPosition ) );
                }
                else
                {
                    seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                }

                // A duration of -1 shows 0:00 as the total.
                int duration = audioService.getDuration();
                if ( duration != -1 )
                {
                    setTotalTime( TimeFormatter.format( duration ) );
                }
                else
                {
                    setTotalTime( "0:00" );
                }

                // start updating position
                if ( audioService.isPlaying() )
                {
                    // The updater keeps reposting itself each second while playing and stops once
                    // the service is no longer playing.
                    int delay = 1000;
                    seekBar.postDelayed( progressUpdater, delay );
                }
            }
            else
            {
                seekBar.setProgress( 0 );
            }

            // A new listener replaces the old one on each refresh; seeks reach the service only
            // while it holds this playlist.
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
                @Override public final void onProgressChanged(
                    SeekBar seekBar, int seekPosition, boolean fromUser )
                {
                    // Progress set by code, such as the updater, is ignored, so only user drags
                    // seek.
                    if ( ! fromUser || audioService == null ) { return; }
                    if ( isCurrentPlaylistPlaying() )
                    {
                        audioService.seekTo( seekPosition );
                    }
                    setCurrentTime( TimeFormatter.format( seekPosition ) );
                }

                @Override public final void onStartTrackingTouch( SeekBar seekBar ) {}
                @Override public final void onStopTrackingTouch( SeekBar seekBar ) {}
            });

            // Play or pause is chosen from the service; updatePlayPauseButtons also requires this
            // playlist.
            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    private void loadPlaylist( long loadIfOlderThanThisManyMillisecs )
    {
        // The manager decides from MAX_AGE_MILLISECS whether to load PLAYLIST_JSON_FILENAME; the
        // result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
        // expansion.
        Intent intent = new Intent(
            "com.dalvitix.dev27.yorubabibleaudio.Audio29186.PlaylistManager.action.LOAD", null, this, Audio29186_PlaylistManager.class );
        intent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME );
        // Example: onRestart passes 86400000 ms, and onCreate passes 0 while track info is
        // pending.
        intent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", loadIfOlderThanThisManyMillisecs );
        startService( intent );
    }

    private void savePlaylist()
    {
        // The activity's playlist is staged on the manager before the SAVE intent goes out.
        Intent intent = new Intent(
            "com.dalvitix.dev27.yorubabibleaudio.Audio29186.PlaylistManager.action.SAVE", null, this, Audio29186_PlaylistManager.class );
        intent.putExtra( "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME );
        Audio29186_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // don't show buttons if its playing another playlist
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        // Exactly one of play and pause is visible: pause while playing this playlist, play
        // otherwise.
        if ( playButton == null ) { playButton = (ImageButton) findViewById( R.id.play ); }
        if ( playButton != null ) { playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE ); }
        if ( pauseButton == null ) { pauseButton = (ImageButton) findViewById( R.id.pause ); }
        if ( pauseButton != null )
        {
            if ( isPlaying )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private void updateShuffleIcon( Playlist.PlaylistMode playlistMode )
    {
        ImageButton ib;
        if ( ( ib = (ImageButton) findViewById( R.id.indicator_shuffle ) ) != null )
        {
            // SEQUENTIAL and any other mode show the shuffle drawable in the inactive color;
            // SHUFFLE keeps the current drawable and only switches to the active color.
            switch ( playlistMode )
            {
                case SEQUENTIAL:
                    ib.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    ib.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    ib.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    ib.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    ib.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
    {
        ImageView iv;
        if ( ( iv = (ImageView) findViewById( R.id.indicator_repeat ) ) != null )
        {
            // OFF uses the repeat drawable in the inactive color, ONE_TRACK the repeat-one
            // drawable in the active color, and ALL_TRACKS the repeat drawable in the active
            // color.
            switch ( repeatMode )
            {
                case OFF:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    // The next setColorFilter replaces this filter, so ALL_TRACKS ends up tinted
                    // with activeColor.
                    iv.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void showToast( String message )
    {
        // Empty or null messages show nothing; otherwise the one Toast gets the new text and is
        // shown again.
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( Audio29186.this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    //endregion

    //region Audio display

    private void setTotalTime( String timeStr )
    {
        // The view is found on first use and cached; without one the text is dropped.
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( timeStr );
        }
    }

    private void setCurrentTime( String timeStr )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( timeStr );
        }
    }

    private void setTrackTitle( String title )
    {
        // Stored before the view lookup, so the text survives in statusText and instance state
        // even when no title view exists.
        statusText = title;

        if ( trackTitleView == null )
        {
            // onStop and playTrack clear the cached view, so the next call finds it again.
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText( title );
        }
    }

    private void startTitleBlink()
    {
        // Starting needs the current-time label, so the blinker stays idle until setCurrentTime
        // has found it.
        if ( titleBlinker != null )
        {
            if ( currentTimeView != null )
            {
                // The label is made visible at start, and titleBlinkVisible decides whether the
                // next tick shows or hides it.
                titleBlinker.start();
                currentTimeView.setVisibility( View.VISIBLE );
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    //endregion
}

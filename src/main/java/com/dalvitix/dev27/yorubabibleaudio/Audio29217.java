/*
 * Shows an audio playlist built from this screen's resource arrays and drives playback through a
 * bound AudioService, with downloads handled through a bound AudioCacheService. onCreate either
 * builds the playlist directly from the arrays or asks Audio29217_PlaylistManager to load a saved
 * file. When loading, the manager replies through PlaylistManagerReceiver, which swaps in the new
 * list, copies the service's play state onto it and redraws the RecyclerView. onStart binds both
 * services and registers four local receivers, and onStop saves the playlist, unbinds and
 * unregisters, so those links exist only between start and stop. Shuffle and repeat modes live in
 * shared preferences and are read back whenever a list is built, a menu is shown or the service
 * connects. Context menu groups lead to the track-info dialogs, to setting a track as a system
 * sound after permission checks, to sharing and to cache actions.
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

/**
 * The activity is its own click listener for the player buttons and its own track-click and
 * context-menu listener for PlaylistAdapter, which is why the adapter is built with this three
 * times.
 */
public class Audio29217
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener
{
    private static boolean enabled = true;

    /**
     * One helper is shared by every instance of this screen because the field is static;
     * shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdHelper activityHelper = new AndromoActivity.AdHelper();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle and compared against the no_track string when deciding whether to
     * refresh or blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * first connection, so every use checks it.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; playTrack rebinds when
     * it is false.
     */
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * does not bind twice; onStop unbinds when either this or audioServiceBound is set.
     */
    private boolean bindingRequested;
    /**
     * Result of Playlist.isExpandable for the track arrays; it decides whether the playlist goes
     * through the manager's load, expand and save steps in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;

    /**
     * All four receivers register with this in-process manager, so the broadcasts they handle come
     * only from this app's own components.
     */
    private LocalBroadcastManager broadcastManager;

    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;

    /**
     * Set when the cache connection arrives; context-menu download, cancel, rewind and delete
     * actions use it directly when present and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private TrackInfoTask cacheStatusListener;

    /**
     * Records that the refresh spinner was wanted before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found. Saved and restored with the
     * bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists set it, because
     * only they can be rebuilt by the manager.
     */
    private boolean needRefreshAction;
    /**
     * Held so showRefreshBusy and hideRefreshBusy can expand and collapse its action view; null
     * when the menu has not been built or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Each of the four receivers is non-null only between onStart and onStop, and that null state
     * is what lets onStart register each exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    @Override
    protected final boolean shouldShowAds() 
    { 
        // The ad decision is delegated to the shared helper, keyed by "none".
        return activityHelper.isEnabled(this, "none"); 
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio29217_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores dialog and menu state, then picks how the playlist
     * arrives. If the manager is idle and the list is expandable, a load of the saved file is
     * requested and the list appears later through PlaylistManagerReceiver. If the manager is idle
     * and the list is not expandable, the playlist is built here from the resource arrays. If the
     * manager is already loading or expanding, nothing is built and its broadcast supplies the
     * list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart, which registers every receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio29217_activity_title);

        // With no stub the button lookups below still run, and each one tolerates a missing view.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id set in the music_controls
            // layout. applyToolbarColors later looks up R.id.music_controls expecting a LinearLayout.
            stub.setInflatedId(-1);
            // After inflate the stub is removed from the hierarchy and its layout takes its place,
            // so later findViewById calls reach the real buttons.
            final View result = stub.inflate();
            if (result == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons switches their visibility on
        // every state change; prev, next, shuffle and repeat only need a click listener.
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

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (android.support.v7.widget.RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView the view's own size does not depend on adapter
        // contents, so item changes can skip relayout of the whole view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the bundle held a pending item, meaning the "getting track info" dialog was up
        // when state was saved; it makes the playlist load below use a maximum age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The framework restores managed dialogs after onCreate, and onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO restarts the metadata fetch from this item, so it must be
            // restored here first.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Default 0 puts the info dialog back at the top when no scroll position was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            // Showing the saved text right away keeps the title line from going blank until the
            // service connects and updatePlayerUi runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
        }

        final Intent intent = getIntent();
        // Extras are read only on a fresh start; after recreation the bundle is used so an
        // auto-play request from the launching intent is not repeated.
        if (intent != null && savedInstanceState == null)
        {
            // -1 means no track was requested; refreshPlaylistView or onServiceConnected plays it
            // once and then resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        boolean haveSavedPlaylist = false;
        // The manager is a separate service whose work may still be running from an earlier
        // instance of this screen; starting another load or building a second list then would race
        // with its reply.
        if (!Audio29217_PlaylistManager.isLoadingOrExpanding(this))
        {
            /*
             * Use the saved (expandable) playlist (if it exists):
             */
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio29217_track_types, R.array.Audio29217_track_files);
            if (playlistExpandable)
            {
                haveSavedPlaylist = true;
                needRefreshAction = true;
                // The argument is a maximum age in milliseconds: 0 while track info is showing or
                // being fetched, otherwise one day, 24 × 3600 × 1000 = 86,400,000 ms.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 3600 * 1000);
            }

            // The non-expandable path builds the list synchronously, so playlist is non-null
            // before onStart binds the service and onServiceConnected can hand it over.
            if (!haveSavedPlaylist)
            {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio29217/playlist_270504_214224_29217";
                final Playlist.PlaylistBuilder itemsBuilder =
                    builder.fromResources(this,
                          R.array.Audio29217_track_files,
                          R.array.Audio29217_track_titles,
                          R.array.Audio29217_track_descriptions,
                          R.array.Audio29217_track_types);
                // Shuffle and repeat come from preferences so a rebuilt list keeps the user's last
                // choice.
                itemsBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                itemsBuilder.playlistMode = getShuffleMode();
                itemsBuilder.repeatMode = getRepeatMode();
                // The class name is used as id, the same id expandPlaylist gives its builder, so
                // both ways of building produce lists with one id.
                itemsBuilder.id = getClass().getName();
                playlist = itemsBuilder.build();

                // At this point the service is normally not yet connected, so only the adapter and
                // scroll position are set up; any pending auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else 
        {
            // After recreation the bundle already restored playlistExpandable and
            // needRefreshAction, so only a fresh start recomputes them while the manager is busy.
            if (savedInstanceState == null)
            {
                /*
                 * Use the saved (expandable) playlist:
                 */
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio29217_track_types, R.array.Audio29217_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio29217_PlaylistManager.isExpanding(this))
            {
                // The menu does not exist yet in onCreate, so this only sets
                // startProgressWhenReady and the spinner starts in onCreateOptionsMenu.
                showRefreshBusy();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, 
            (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        final Display defDisplay = wm.getDefaultDisplay();
        if (defDisplay != null)
        {
            rotation = defDisplay.getRotation();
        }

        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * ARGB white with alpha 0xDF (223 of 255); both colors keep this default when no toolbar theme
     * is found.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Primary tints play, pause, prev, next and the time and title texts; secondary tints the
     * shuffle and repeat indicators in their off state. updateShuffleButton and updateRepeatButton
     * switch an indicator to primary when its mode is on, so both fields must be set before those
     * run.
     */
    private void applyThemeColors(int theme_color)
    {
        /*
         * With -1, the primary color is derived from the toolbar theme (if
         * there is one). The secondary color is derived from the toolbar theme
         * and the primary color.
         */
        if (theme_color == -1)
        {
            // Only with -1 is the toolbar theme read for the primary color; if there is no theme,
            // primaryColor keeps its previous value, initially the default.
            final int toolbar_theme = 
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0)
            {
                primaryColor = ThemeUtils.foregroundColor(ThemeUtils.getThemeColor(this, toolbar_theme));
            }
        }
        else
        {
            primaryColor = theme_color;
        }

        // Secondary starts equal to primary and is recomputed only when a toolbar theme exists,
        // from the theme's own color and the chosen primary.
        secondaryColor = primaryColor;
        final int toolbar_theme = 
            ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0)
        {
            final int actual_color = ThemeUtils.getThemeColor(this, toolbar_theme);
            secondaryColor = ThemeUtils.getSecondaryColor(actual_color, primaryColor);
        }

        final ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView stopOrPause = (ImageView)findViewById(R.id.pause);
        if (stopOrPause != null)
        {
            stopOrPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(primaryColor);
        }

        final TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(primaryColor);
        }

        final ImageView previousView = (ImageView)findViewById(R.id.prev);
        if (previousView != null)
        {
            previousView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleModeView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null)
        {
            shuffleModeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatModeView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatModeView != null)
        {
            repeatModeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Last bar color applied to the controls background; kept when bar_color is -1.
     */
    private int barColor;

    @Override
    protected final void applyToolbarColors(int bar_color, int theme_color)
    {
        /*
         * The bar_color is an actual color (or -1 for no change).
         */
        if (bar_color != -1)
        {
            barColor = bar_color;
            // The cast assumes the root of the music_controls layout is a LinearLayout; that root
            // keeps this id because onCreate inflated the stub with NO_ID.
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(barColor);
            }
        }

        // Runs even when the bar color did not change, so a new theme_color alone still retints
        // the controls.
        applyThemeColors(theme_color);
    }

    private static String logPlayEvent()
    {
        // Builds "audio_event" from the activity type name.
        return "Audio".toLowerCase()+"_event";
    }

    /**
     * Binds the playback and cache services if not already bound or pending, registers the four
     * receivers, then draws the controls in their disconnected state until onServiceConnected
     * refreshes them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a preference changed elsewhere takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindingRequested)
        {
            bindingRequested = true;

            // Binding delivers this intent to the service's onBind only; binding does not go
            // through onStartCommand, so the START action and player type arrive only through the
            // bind.
            Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            // The cache service is bound in the same step with BIND_AUTO_CREATE; audioCacheBound
            // is set only later, by its connection callback.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null. onStop unregisters and nulls all four, so
        // every start registers each of them exactly once.
        if (audioServiceReceiver == null)
        {
            /*
             * Initialize the receiver to listen for the broadcasts from AudioService:
             */
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            // An intent with no categories still matches, because matching only requires that each
            // category the intent carries is in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        /*
         * Set up to listen for stuff from SetRingtoneService:
         */
        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        /*
         * Set up to receive broadcasts from the playlist manager:
         */
        if (playlistManagerReceiver == null)
        {
            // LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR are the manager's replies to the LOAD,
            // EXPAND and SAVE requests this screen sends.
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            // Every cache broadcast action is listed so one receiver hears all download and cache
            // state changes.
            final IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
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
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Called before the service connects, so the controls first show the stopped state;
        // onServiceConnected calls it again.
        updatePlayerUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Non-expandable lists are fixed resources and need no reload on return.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus plstStatus = 
                Audio29217_PlaylistManager.getStatus(this);
            // EXPANDED reruns the expansion, which also saves; SAVED reloads the file with a
            // one-day maximum age. Any other status leaves the current list as it is.
            if (plstStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (plstStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 3600 * 1000);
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

        // The list position and play state are written on every pause, so refreshPlaylistView can
        // restore the scroll position even if the process is killed while in the background.
        savePlaybackState();

        retaining = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadAd(this, 
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list, cancels background work, unbinds both services and unregisters all four
     * receivers. Order matters only in that the save is requested before the service links go
     * away.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A save is skipped while the manager is saving or expanding; an expansion started by
        // expandPlaylist saves itself because of SAVE_AFTER_EXPANDING.
        if (playlistExpandable
            && !Audio29217_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        /*
         * Unbind from AudioService:
         */
        if (audioServiceBound || bindingRequested)
        {
            // Unbinding is also done when only a bind was requested and no connection has arrived
            // yet, since bindService has already registered the connection.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingRequested = false;
        }
        if (audioCacheBound)
        {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
        }

        // Unregister receivers:
        if (audioServiceReceiver != null)
        {
            // Each receiver is nulled after unregistering so the next onStart creates and
            // registers it again.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these cached views makes the next setTrackTitle and updatePlayerUi look them up
        // again; updatePlayerUi also treats a null trackTitleView as a reason to refresh the
        // title.
        trackTitleView = null;
        seekBar = null;
        // Blinking is stopped and the time forced visible so the view is not left hidden while the
        // screen is away.
        stopTimeBlink();

        // Collapses the refresh spinner; the manager's reply may arrive while no receiver is
        // registered.
        hideRefreshBusy();
    }

    /**
     * Cancels the metadata fetch and drops the pending item before the superclass tears the
     * activity down; the service link itself was already released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask2 != null)
        {
            trackInfoTask2.cancel(true);
            trackInfoTask2 = null;
        }

        pendingTrackItem = null;

        // Clear references to the service:
        audioService = null;

        super.onDestroy();
    }

    int currentTrackIndex = -1;

    private boolean retaining;

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, menu and title state that onCreate reads back, using the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Only a pending item is saved; its presence on restore is what makes onCreate treat a
        // fetch as in progress.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog's ScrollView so the info dialog reopens
        // at the same place after rotation.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // The fields were restored in onCreate, so when the superclass restores managed dialogs,
        // onPrepareDialog already finds pendingTrackItem and the trackInfo fields in place.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays, then save it to the
     * file that loadPlaylist and savePlaylist use. The folder, modes and id go through
     * setCurrentPlaylist; the arrays go by resource id.
     */
    private void expandPlaylist()
    {
        // The application context is used so the manager's intent is not tied to this activity
        // instance.
        final Intent plstIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29217.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio29217_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio29217/playlist_270504_214224_29217";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The empty list shell, carrying path, modes and id, is handed to the manager through a
        // static setter before startService, so it is in place when the EXPAND request is handled.
        Audio29217_PlaylistManager.setCurrentPlaylist(builder.build());
        // The arrays are passed as resource ids rather than values; the manager resolves them
        // itself.
        plstIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio29217_track_files);
        plstIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio29217_track_titles);
        plstIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio29217_track_descriptions);
        plstIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio29217_track_types);
        // Same file name as loadPlaylist and savePlaylist, so the expanded list is what the next
        // load reads.
        plstIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
            "Audio29217_playlist.json");
        plstIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plstIntent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefreshBusy.
        showRefreshBusy();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the list into it, restores the
     * saved scroll position, and runs any pending auto-play once both the list and the service
     * exist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        // Only the first call builds the adapter; later calls keep the same adapter and scroll
        // state and replace only its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, 
                    R.layout.audio_list_row_audio29217));
        }
        else 
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        int index = 0;
        // getPreferences is this activity's own preferences file, the same one savePlaybackState
        // writes "listIndex" to; 0 is used when nothing was saved.
        final SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);
        if (savedPreferences != null)
        {
            index = savedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs the service, so when this runs before the connection the request stays
        // pending and onServiceConnected carries it out.
        if (playlist != null && audioService != null) 
        {
            if (autoPlayTrack >= 0)
            {
                boolean playTrack = false;
                final boolean playingFromList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A request is played only if the service is stopped, or paused on a different
                // list. Example: autoPlayTrack = 3 while the service is paused on this same list
                // gives playTrack false, so the user's paused position is kept and the request is
                // dropped.
                if (audioService.isStopped()
                    || audioService.isPaused() && !playingFromList) // Paused and from another list
                {
                    playTrack = true;
                }

                if (playTrack)
                {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not it played, so it never fires twice.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                boolean playTrack = false;
                final boolean playingFromList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || audioService.isPaused() && !playingFromList) // Paused and from another list
                {
                    playTrack = true;
                }

                if (playTrack)
                {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    @Override
    public final void onTrackClick(final int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0) 
        {
            return;
        }

        playTrack(index);

        logPlayEvent();
        getString(R.string.Audio29217_activity_title);
        // Records a play event for this screen with the shared Analytics helper.
        Analytics.trackEvent("Audio", "Play", "Audio29217");
    }

    /**
     * Moves the list's current index, then asks the service to play that track through a started
     * intent; nothing plays if the adapter has no item at the index or the service is not
     * connected.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
        {
            // The index is moved before any checks, so the list highlight follows the tap even
            // when nothing can play.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item is taken from the adapter, so the index is a row position in the list as shown.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                // The service gets this list and its retry count is reset, with auto-play off,
                // before the play intent is sent, so the index in the intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
                // startService keeps the service running after onStop unbinds, so playback
                // continues when the screen goes away.
                startService(intent);

                // Nulling the title view makes updatePlayerUi set the new track's title.
                trackTitleView = null;
                // After a crash disconnect the reference is still set but the flag is false, so
                // the play intent is also used to bind again.
                if (!audioServiceBound)
                {
                    bindingRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else 
                {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Named preferences file holding the two mode keys; it is separate from getPreferences, which
     * holds the list position and play state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
            "com.dalvitix.dev27.yorubabibleaudio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local list, the indicator and preferences; a
     * toast is shown only for a non-empty message, and menu selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to the local list and the service's list, updates the indicator and
     * stores it. Switching to SHUFFLE reorders each list.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist service_playlist = null;
        if (audioService != null)
        {
            service_playlist = audioService.getPlaylist();
        }
        // The service's list is reshuffled only if there is no local list or its order differs
        // from the local one. When onServiceConnected has made both fields the same object,
        // hasSameOrder is true and the list is not shuffled a second time.
        if (service_playlist != null)
        {
            service_playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                if (playlist == null)
                {
                    service_playlist.shuffle();
                }
                else if (!service_playlist.hasSameOrder(playlist))
                {
                    service_playlist.shuffle();
                }
            }
        }

        updateShuffleButton(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The default name is passed to getString, so a file without the key yields OFF; the
        // fallbacks below apply only when getPrefs returns null. A stored name that is not an enum
        // constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = 
                Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // The fallback order is the local list's mode, then the service's, then OFF.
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

    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Same pattern as getRepeatMode: a missing key yields SEQUENTIAL, and the fallbacks
            // run only when getPrefs returns null.
            shuffleMode = 
                Playlist.PlaylistMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getPlaylistMode();
            }
            else
            {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the list's play state and its current index in this
     * activity's preferences; refreshPlaylistView reads the row back.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }

        // NO_POSITION (-1) comes back when no row is fully visible, such as an empty list or a row
        // taller than the view, and is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }

        final SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);
        if (savedPreferences != null)
        {
            final SharedPreferences.Editor editor = savedPreferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    // The state is stored by enum name, and currentTrack can be -1 when no track
                    // is selected.
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * When true the share item is pinned to the toolbar; when false it is removed from the menu.
     */
    private boolean shareInMenu = true;

    /**
     * Inflates the menu, pins or removes share, and keeps the refresh item only when
     * needRefreshAction is set, starting its spinner if one was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Covers requests made in onCreate or restored from the bundle, when refreshMenuItem
            // was still null.
            if (startProgressWhenReady)
            {
                showRefreshBusy();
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
     * Checks the submenu entries from the stored modes each time the menu opens, so they match
     * changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                MenuItem subitem = 
                    submenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL 
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null)
                {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            final SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatSubItemId = R.id.repeat_mode_off;
                // Anything but ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (repeatMode)
                {
                    case OFF: default: { break; }
                    case ONE_TRACK: { repeatSubItemId = R.id.repeat_mode_single; break; }
                    case ALL_TRACKS: { repeatSubItemId = R.id.repeat_mode_all; break; }
                }
                final MenuItem subitem = 
                    submenu.findItem(repeatSubItemId);
                if (subitem != null)
                {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        // handled true means the item is consumed here; otherwise the superclass is asked.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                    break;
                }
            case R.id.shuffle_mode_on:
                {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                    break;
                }
            // Repeat changes from the menu apply only when a local list exists.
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
            case R.id.repeat_mode_all:
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    break;
                }
            case R.id.share:
                {
                    String listeningTo = "";
                    // The share text is chosen in order: the service's now-playing text plus a
                    // remote track's uri, else the local list's current item, else a name from
                    // TrackNames for currentTrackIndex.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                        {
                            listeningTo = getString(R.string.listening_to, trackTitle);
                        }

                        final AudioItem audioTrack = audioService.getCurrentItem();
                        if (audioTrack != null && audioTrack.isRemote())
                        {
                            if (listeningTo.length() > 0)
                            {
                                listeningTo += " ";
                            }
                            listeningTo += audioTrack.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // Used when the service has no track but the list has a current item.
                        listeningTo = getListeningTo(playlist.getCurrentItem());
                    }
                    if (listeningTo.length() == 0)
                    {
                        listeningTo =
                            getString(R.string.listening_to,
                                TrackNames.getName(this, currentTrackIndex));
                    }

                    // ACTION_SEND with text/plain lets the user pick any app that accepts plain
                    // text.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    startActivity(intent);

                    handled = true;
                    break;
                }
            case R.id.stop:
                {
                    if (audioService != null)
                    {
                        // The stop action goes to the service as a started intent, so it works
                        // whether or not it is playing this list.
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }

                    handled = true;
                    break;
                }
            case R.id.refresh:
                {
                    // The scroll position is saved first so the rebuilt list can return to it.
                    savePlaybackState();
                    expandPlaylist();

                    logPlayEvent();
                    getString(R.string.Audio29217_activity_title);
                    Analytics.trackEvent("Audio", "Refresh", "Audio29217");
                    Analytics.trackEvent("Audio", "Refresh", null);

                    handled = true;
                    break;
                }
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, a local list exists and the service is playing that
     * same list; controls and broadcasts act on the service only in that case.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Ringtone, notification and alarm entries are off and share is on; each flag gates both
     * adding the menu entry and handling its selection.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Builds the long-press menu for one row. The group id carries the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // An invalid index or a missing list leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }
        final AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device that reports a phone.
        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the action from the group id and the track index from the item id; index 0 is a
     * valid track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int index = item.getItemId();
        // -1 is not a track index produced by this menu, so such items go to the superclass.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 6:
            {
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The fetch starts in onPrepareDialog when the progress dialog is shown,
                        // using this item.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // On Android M and later, writing system sounds needs the write-settings grant
                    // first; the storage permission is checked next inside
                    // setSoundWithStorageCheck. The types 1, 2 and 3 are also used as permission
                    // request codes.
                    if (canWriteSettings())
                    {
                        setSoundWithStorageCheck(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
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
                        setSoundWithStorageCheck(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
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
                        setSoundWithStorageCheck(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Uses the item's title, details and remote uri; the TrackNames
                            // fallback applies only if that text comes back empty.
                            String listeningTo = getListeningTo(audioItem);
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(R.string.listening_to,
                                    TrackNames.getName(this, currentTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Downloads the track and has the cache service fire a play PendingIntent when the
            // download finishes. Live streams and items that are not downloadable are skipped.
            case 11:
            {
                // Download the track and play it when the download is done
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Request codes come from IdGenerator.next() so each PendingIntent differs
                        // from earlier ones; with flags 0, an equal intent and request code would
                        // return the existing PendingIntent with its old extras.
                        final int requestCode = IdGenerator.next();
                        final String title = audioItem.title;
                        // The play intent carries the track index, the list id and the manager's
                        // action prefix, so it can name this list without the activity.
                        final Intent playIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio29217_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", title);
                        }
                        // A second PendingIntent for the manager's load of the same playlist file
                        // is attached to the play intent.
                        final Intent loadIntent =
                            Audio29217_PlaylistManager.createLoadIntent(this, "Audio29217_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY extras starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                final Intent downloadIntent = new Intent(
                                    "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                                startService(downloadIntent);
                            }
                            logPlayEvent();
                            getString(R.string.Audio29217_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio29217");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12:
            {
                // Download the track
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Same direct-or-intent choice as the download-and-play case, with
                        // AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            final Intent downloadIntent = new Intent(
                                "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
            {
                // Cancel the download
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            {
                playTrack(index);
                logPlayEvent();
                getString(R.string.Audio29217_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29217");
                break;
            }
            case 15:
            {
                playTrack(index);
                logPlayEvent();
                getString(R.string.Audio29217_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29217");
                break;
            }
            case 16:
            {
                // Pause
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing; retries are reset and auto-play turned off first.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17:
            {
                // Stop
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Resets the chosen track to its start. On the playing track this seeks to 0 as well
            // as clearing stored progress; on any other track only the stored progress is reset,
            // and only when the cache service is bound.
            case 18:
            {
                // Rewind to the start of the track
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        // The list is redrawn so the row shows its reset progress.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                // Delete the downloaded file
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Deletes the cached file directly through the bound service, or through a
                        // DELETE intent otherwise.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            final Intent deleteIntent = new Intent(
                                "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Every recognized group reports the item as consumed, even when a check inside it did
        // nothing.
        return true;
    }

    /**
     * Remember which sound type and track a request was for while permission dialogs and the
     * settings screen are open; -1 means none pending. Every end path resets both.
     */
    private int pendingType = -1;
    private int pendingTrack = -1; // index of selected item from context menu

    /**
     * Sets the track as the given sound type if storage write permission is held; otherwise it
     * asks for it and the work continues in onRequestPermissionsResult.
     */
    private void setSoundWithStorageCheck(int type, int index)
    {
        pendingType = type;
        pendingTrack = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, a confirm dialog explains the request
            // before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                showConfirmDialog(getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            switch (which) 
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingType holds the same value as type, so the request
                                    // code still maps to the sound type.
                                    ActivityCompat.requestPermissions(Audio29217.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    // Declining, or any other button, drops the pending request.
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingTrack = -1;
                        }
                    });
                return;
            }

            // The request code is the sound type, 1, 2 or 3, which onRequestPermissionsResult maps
            // back to a RingtoneManager type.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
            return;
        }

        // Type 1 is ringtone, 2 is notification and 3 is alarm.
        switch (type)
        {
            case 1:
            {
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        // Cleared after a direct set, since no permission result will follow.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(
        final String description,
        final DialogInterface.OnClickListener onClickListener,
        final DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(description)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Continues a pending sound request once storage permission is granted. An empty grantResults,
     * as when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(
        final int requestCode,
        final String permissions[],
        final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending state is cleared on every path, including codes passed to the superclass.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Request code for the write-settings screen, distinct from the permission request codes 1 to
     * 3.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Stores the pending request and, after confirmation, opens the system screen where the user
     * grants write-settings; the result comes back in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    switch (which) 
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = 
                                new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data uri names this app's package, so the system screen opens on
                            // this app's own switch.
                            intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingTrack = -1;
                }
            });
    }

    /**
     * Before Android M (API 23) the write-settings permission was granted at install, so no check
     * is needed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Fills the info fields for a live stream from its stream metadata and shows the info dialog.
     * The work is posted to the main-thread handler because this can be called from the fetch
     * task's callback.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata)
    {
        // Cleared before posting so a save during the wait does not record the finished fetch as
        // pending.
        trackInfoTask2 = null;
        pendingTrackItem = null; 
        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    public void run()
                    {
                        // The progress dialog is removed rather than dismissed, so the next
                        // showDialog builds a fresh one.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        if (metadata == null || metadata == ShoutcastMetadata.empty())
                        {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                        else
                        {
                            final String newLine = System.getProperty("line.separator");
                            // With a song title the dialog title gets it after two line breaks.
                            // Example: item title "A" and song title "B" give "A", a blank line,
                            // then "B".
                            if (metadata.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = 
                                    audioItem.title
                                    + newLine
                                    + newLine
                                    + metadata.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = audioItem.title;
                            }

                            // Any non-zero status counts as online.
                            final String statusString =
                                Audio29217.this.getString(
                                    metadata.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline);
                            // Five lines are joined with the platform line separator: status,
                            // current and unique listeners, peak, maximum and bitrate.
                            trackInfoShoutcast = 
                                statusString
                                + newLine
                                + Audio29217.this.getString(
                                    R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners)
                                + newLine
                                + Audio29217.this.getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners)
                                + newLine
                                + Audio29217.this.getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners)
                                + newLine
                                + Audio29217.this.getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                        }
                        // Live streams have no artist, album or year, so those sections are
                        // emptied and hidden by onPrepareDialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0; // reset scroll position for new info

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        // The analytics label depends on whether the stream's url has been
                        // recorded as having no usable page.
                        if (isNewHtml(audioItem.uri))
                        {
                            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        }
                        else
                        {
                            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                        }
                    }
                });
        }
    }

    /**
     * Given a track url, return true only if the url argument is different from
     * lastBadHtml.
     */
    private boolean isNewHtml(String url)
    {
        // A null url counts as already bad, so no fetch is attempted for it.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The item whose info is being fetched; non-null while the progress dialog is meant to run and
     * saved in the bundle.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task of whichever kind, web, asset or remote, kept so the progress
     * dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask2 trackInfoTask2;

    /**
     * The info dialog's content view, kept so onPrepareDialog and onSaveInstanceState can reach
     * its text fields and ScrollView.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Dialog text filled before showDialog and read in onPrepareDialog; empty or null fields hide
     * their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * volatile so a write from whatever thread runs the fetch listener is seen by the main
     * thread's next isNewHtml check.
     */
    volatile String lastBadHtml; // Track url for which metadata is not fetched again

    /**
     * Builds each managed dialog once; content is filled on every show by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = 
                    new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // Closing by OK or by cancel clears showingTrackInfo, so the dialog is not
                        // shown again after a rotation.
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog; with no task running, the
                // cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask2 != null)
                        {
                            trackInfoTask2.cancel(true);
                            trackInfoTask2 = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on each showDialog, including when the framework restores a managed dialog, and fills
     * the info dialog or starts the fetch for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Skipped when the info dialog is not meant to be up, as during a restore after it
                // was closed.
                if (!showingTrackInfo
                    || trackInfoView == null)
                {
                    return;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        titleText.setText(trackInfoTitle);
                    }
                }

                // Each section's heading, divider line and text are shown or hidden together,
                // depending on whether its field is non-empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout; before layout the
                            // ScrollView has no content height and scrollTo would be clamped to 0.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts the fetch that fits the item: web metadata for a live stream, an asset reader
            // for a bundled file, a remote reader for anything else. Every path ends in showing
            // the info dialog or removing the progress dialog.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // A stream whose url was recorded as bad skips the fetch and shows empty
                        // metadata right away.
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingTrackItem = audioItem;

                            final MetadataFetchTask.DownloadListener webListener = 
                                new MetadataFetchTask.DownloadListener()
                                {
                                    public void onMetadataLoaded(ShoutcastMetadata shoutcastMetadata)
                                    {
                                        showTrackInfo(audioItem, shoutcastMetadata);
                                    }

                                    public void onError(String url, int status)
                                    {
                                        // ERROR_NO_PAGE and ERROR_NOT_SHOUTCAST: the stream has no usable
                                        // 7.html, so it is not fetched again.
                                        if (status == MetadataFetchTask.ERROR_NO_PAGE
                                            || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST)
                                        {
                                            lastBadHtml = url;
                                        }
                                    }
                                };

                            final MetadataFetchTask metadataTask = new MetadataFetchTask(webListener);
                            trackInfoTask2 = metadataTask;

                            // execute runs the fetch off the main thread; its listener then calls
                            // showTrackInfo.
                            metadataTask.execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfo(audioItem, ShoutcastMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = audioItem;
                        final MetadataListener assetListener = 
                            new MetadataListener()
                            {
                                // Shared by the asset and remote tasks; a null result falls back
                                // to the item's own title with empty artist, album and year.
                                public void onMetadataLoaded(final TrackMetadata audioTrackInfo)
                                {
                                    trackInfoTask2 = null;
                                    pendingTrackItem = null; 
                                    if (handler != null)
                                    {
                                        handler.post(
                                            new Runnable()
                                            {
                                                public void run()
                                                {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    if (audioTrackInfo != null)
                                                    {
                                                        final String title = audioTrackInfo.title;
                                                        // An empty metadata title falls back to the item's
                                                        // title.
                                                        trackInfoTitle = (title != null && title.length() > 0)
                                                            ? title : audioItem.title;
                                                        trackInfoArtist = audioTrackInfo.artist;
                                                        trackInfoAlbum = audioTrackInfo.album;
                                                        trackInfoYear = audioTrackInfo.year;
                                                    }
                                                    else
                                                    {
                                                        trackInfoTitle = audioItem.title;
                                                        trackInfoArtist = "";
                                                        trackInfoAlbum = "";
                                                        trackInfoYear = "";
                                                    }
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = audioItem.description;
                                                    trackInfoScrollY = 0; // reset scroll position for new info

                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            });
                                    }
                                }
                            };
                        if (audioItem.isAsset())
                        {
                            final AssetInfoTask metadataTask = new AssetInfoTask(assetListener);
                            trackInfoTask2 = metadataTask;

                            try
                            {
                                final String assetFile = audioItem.uri;
                                final String assetFolder = playlist != null ? playlist.folder : null;
                                // The asset path joins the list's folder and the item uri.
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                final String folderPath = (assetFolder != null && !assetFolder.equals("") 
                                    ? (assetFolder+"/"+assetFile) 
                                    : assetFile);

                                // openFd works only for assets stored uncompressed in the package;
                                // a compressed asset throws FileNotFoundException, an IOException,
                                // which lands in the catch below.
                                final AssetFileDescriptor filedescriptor = getAssets().openFd(folderPath);
                                metadataTask.execute(filedescriptor);
                            }
                            catch (IOException e)
                            {
                                // On failure the dialog still opens, showing only the item's own
                                // title and description.
                                e.printStackTrace();
                                trackInfoTask2 = null;
                                pendingTrackItem = null; 
                                if (handler != null)
                                {
                                    handler.post(
                                        new Runnable()
                                        {
                                            public void run()
                                            {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                                trackInfoTitle = audioItem.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                }
                            }
                        }
                        else
                        {
                            final RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(assetListener);
                            trackInfoTask2 = metadataTask;

                            metadataTask.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item the progress dialog is removed in a posted task, after
                    // the current showDialog call has finished.
                    if (handler != null)
                    {
                        handler.post(
                            new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    /**
     * Handles the return from the write-settings screen. The result code is ignored and canWrite
     * is checked again, since that reflects the user's actual choice.
     */
    @Override
    protected void onActivityResult(final int requestCode,
        final int resultCode, final Intent intent)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST:
            {
                if (canWriteSettings())
                {
                    // When the grant arrived and a request is pending, the storage permission
                    // check comes next.
                    if (pendingType != -1 && pendingTrack != -1)
                    {
                        setSoundWithStorageCheck(pendingType, pendingTrack);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasPhoneService()
    {
        /*
         * A device without a phone (e.g., wifi-only) reports PHONE_TYPE_NONE.
         */
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
        // hides ringtone options.
        boolean result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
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
     * Checks, in order, mounted external storage, a list, a valid index, a non-live item, and a
     * phone for ringtones, then hands the item, folder and type to SetRingtoneService. Each failed
     * check shows a toast.
     */
    private void setTrackAsSound(int index, int type)
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                // pendingTrack of -1 fails this check and ends in the "could not get selected
                // item" toast.
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        final String typeName = typeName(type);
                        final String message = this.getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasPhoneService = hasPhoneService();
                    if (!hasPhoneService && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        final String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder is passed with the item because the item's uri alone may be
                    // relative to the list's folder, as in the asset lookup above.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    final String toastText = 
                        this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                final String toastText = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String typeName = typeName(type);
            final String toastText = 
                this.getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, and callers
     * pass only those three.
     */
    private String typeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default: 
                throw new IllegalArgumentException("Invalid type: "+type);
        }
    }

    /**
     * Builds the share text for an item: title, then artist, album and year in parentheses, then
     * the uri for remote items, all wrapped in the listening_to string. Without a title only the
     * uri is used.
     */
    private String getListeningTo(final AudioItem audioItem)
    { 
        String listeningTo = "";
        if (audioItem != null)
        {
            final String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;

                listeningTo = title;
                // Present parts are joined with ", ". Example: title "T", artist "A", no album,
                // year "Y" gives "T (A, Y)"; with only album "B" it gives "T (B)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    String artistInfo = " (";
                    if (haveArtist)
                    {
                        artistInfo += artist;
                        if (haveAlbum)
                        {
                            artistInfo += ", " + album;
                        }
                        if (haveYear)
                        {
                            artistInfo += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        artistInfo += album;
                        if (haveYear)
                        {
                            artistInfo += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        artistInfo += year;
                    }
                    artistInfo += ")";
                    listeningTo += artistInfo;
                }

                if (audioItem.isRemote())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.uri;
                }
            }
            else
            {
                final String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0)
                {
                    listeningTo = audioItem.uri;
                }
            }
        }
        // A null item still returns the listening_to string, formatted with an empty value.
        listeningTo =
            this.getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    /**
     * Routes the player buttons. Play, pause and stop go to the service; prev and next go to the
     * service only while it plays this list and otherwise just move the local selection; shuffle
     * toggles and repeat cycles.
     */
    @Override
    public void onClick(final View view)
    {
        if (view == null)
        {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given this list before the play intent, so the index sent refers
                // to it.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no list, index 0 is sent.
                final int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                startService(intent);

                logPlayEvent();
                getString(R.string.Audio29217_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29217");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Prev and next act on the service only when it plays this list; otherwise they move
            // the local index and redraw the list.
            if (isPlayingPlaylist())
            {
                final Intent intent = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                /*
                 * There is no play list.
                 */
                final String toastText = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                final Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                /*
                 * There is no play list.
                 */
                final String toastText = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else 
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
            // toast.
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                        getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                        getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, 
                        getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view, or records the
     * request when the menu has not been built yet.
     */
    private void showRefreshBusy()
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

    private void hideRefreshBusy()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
        // start the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Updates the seekbar position and play buttons from the service.
     */
    private void updatePlayerUi()
    {
        // Enables and fills the seek bar, times and title only when the service plays this list;
        // otherwise every control is reset to the stopped state and the list is redrawn. The seek
        // bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set from the service when the view was dropped, nothing was
                    // shown yet, or the no_track text is showing.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int startTime = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 with the bar at 0.
                    if (startTime != -1)
                    {
                        seekBar.setProgress(startTime);
                        setCurrentTime(TimeFormatter.format(startTime));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int endTime = audioService.getDuration();
                    if (endTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(endTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    final boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        // While playing, progressUpdater is scheduled after 1000 ms and keeps
                        // rescheduling itself until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // A drag seeks the service only while it plays this list; the time
                                // label follows the drag either way.
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Play and pause visibility follows the service's playing state.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved file, passing the maximum age in milliseconds. It answers
     * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver start an
     * expansion.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent plstIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29217.PlaylistManager.action.LOAD",
            null, this, Audio29217_PlaylistManager.class);
        plstIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29217_playlist.json");
        plstIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(plstIntent);
    }

    /**
     * Asks the manager to write the current list to the shared playlist file.
     */
    private void savePlaylist()
    {
        final Intent plstIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29217.PlaylistManager.action.SAVE",
            null, this, Audio29217_PlaylistManager.class);
        plstIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29217_playlist.json");
        // The list is handed over through the static setter before startService, so it is in place
        // when the SAVE request is handled.
        Audio29217_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plstIntent);
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // Pause shows only if the service is playing and it is playing this list; otherwise play
        // shows.
        isPlaying = (isPlaying && isPlayingPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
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
            if (isPlaying)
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
     * SHUFFLE tints the indicator with the primary color; any other mode resets the shuffle icon
     * and uses the secondary color.
     */
    private void updateShuffleButton(Playlist.PlaylistMode shuffleMode)
    {
        final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * primary; OFF and any other mode use the plain icon tinted secondary.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick presses of shuffle or repeat replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    private void showToast(final String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looked up on first use and then cached; onStop does not clear this field or currentTimeView.
     */
    private void setTotalTime(final String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String text)
    {
        // statusText is updated before the view lookup, so the text is kept for saving even when
        // the view is missing.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink()
    {
        // Stopping leaves the time visible, since the blinker may have stopped it while hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * -1 means no requested track. Set from the launching intent and consumed once by
     * refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list this screen shows. Replaced by the service's instance when both are the same
     * playlist, and by the manager's result on load or expand.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created during construction on the main thread, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();

    private SeekBar seekBar;
    private TextView currentTimeView; // tracking time
    private TextView totalTimeView; // track time
    private TextView trackTitleView; // track name

    /**
     * Ids of the two managed dialogs; any other id goes to the superclass.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the getPrefs file for the two modes, each stored by enum name.
     */
    private final static String REPEAT_MODE = "REPEAT_MODE";
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Flipped on each blinker tick and read to decide whether the current-time view is shown or
     * hidden next.
     */
    private boolean trackTitleVisible = false;

    private PlaylistCacheTask cacheTask;

    /**
     * Reconciles each track's cache entry with files on disk and with what the service is playing,
     * and reports whether anything changed so the list is redrawn once on the main thread.
     */
    final class PlaylistCacheTask extends AsyncTask<Void,Void,Boolean>
    {
        /**
         * The owning activity, which must be set before execute; doInBackground reads its list and
         * services through it.
         */
        Audio29217 audio;

        @Override
        protected final Boolean doInBackground(final Void[] args)
        {
            boolean isChanged = false;
            if (audio.playlist != null && audio.audioCacheService != null)
            {
                // File checks run only when caching is enabled. With it disabled, isCached stays
                // false, so pinned entries are unpinned and downloaded entries reset to NONE.
                final boolean clearCache = CacheSettings.isCacheEnabled();
                final boolean startDownload = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null)
                {
                    // With a connected service, the extra status updates below apply only when it
                    // plays this list.
                    final boolean playingPlaylist =
                        audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // The empty item stands in as the service item when another list is playing,
                    // so isSameTrack gets a non-null argument and never matches.
                    AudioItem serviceItem = AudioItem.empty();
                    if (playingPlaylist)
                    {
                        serviceItem = audio.audioService.getCurrentItem();
                    }

                    final int count = audio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = audio.playlist.getItem(i);
                        if (item != null)
                        {
                            final String track = item.uri;
                            final boolean isServiceItem = item.isSameTrack(serviceItem);

                            // Only tracks the cache service reports as downloaded have their pin
                            // and file state checked.
                            if (audio.audioCacheService.isDownloaded(track))
                            {
                                final CacheItem cacheItem = audio.audioCacheService.getItem(track);
                                // A pinned entry whose file is missing is unpinned.
                                if (cacheItem.pinned)
                                {
                                    boolean isCached = false;
                                    if (clearCache)
                                    {
                                        if (audio.audioCacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                final File file = new File(
                                                    audio.audioCacheService.getFilePath(cacheItem.fileName));
                                                if (file.exists())
                                                {
                                                    isCached = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!isCached)
                                    {
                                        audio.audioCacheService.setPinned(track, false);
                                        isChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded, unpinned entry is pinned when its file exists
                                    // and reset to NONE when it does not.
                                    boolean isCached = false;
                                    if (clearCache)
                                    {
                                        if (audio.audioCacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                final File file = new File(
                                                    audio.audioCacheService.getFilePath(cacheItem.fileName));
                                                if (file.exists())
                                                {
                                                    isCached = true;
                                                }
                                            }
                                        }
                                    }
                                    if (isCached)
                                    {
                                        audio.audioCacheService.setPinned(track, true);
                                    }
                                    else
                                    {
                                        audio.audioCacheService.setStatus(track,
                                            CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only with auto-download on, and
                                // never for live or non-downloadable items.
                                if (startDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        audio.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on a track the service is not on
                                    // is stale and becomes STOPPED.
                                    if (!playingPlaylist || !isServiceItem)
                                    {
                                        audio.audioCacheService.setStatus(track,
                                            CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; other service states leave it unchanged.
                            if (playingPlaylist && isServiceItem)
                            {
                                if (audio.audioService.isPlaying())
                                {
                                    if (audio.audioService.isStreaming())
                                    {
                                        audio.audioCacheService.setStatus(track, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audio.audioCacheService.setStatus(track, CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                }
                                else if (audio.audioService.isPaused())
                                {
                                    audio.audioCacheService.setStatus(track, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
                else 
                {
                    // Without the service only the pin and file checks run, since there is no
                    // playback state to copy.
                    final int count = audio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = audio.playlist.getItem(i);
                        if (item != null)
                        {
                            final String track = item.uri;

                            if (audio.audioCacheService.isDownloaded(track))
                            {
                                final CacheItem cacheItem = audio.audioCacheService.getItem(track);
                                if (cacheItem.pinned)
                                {
                                    boolean isCached = false;
                                    if (clearCache)
                                    {
                                        if (audio.audioCacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                final File file = new File(
                                                    audio.audioCacheService.getFilePath(cacheItem.fileName));
                                                if (file.exists())
                                                {
                                                    isCached = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!isCached)
                                    {
                                        audio.audioCacheService.setPinned(track, false);
                                        isChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = false;
                                    if (clearCache)
                                    {
                                        if (audio.audioCacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                final File file = new File(
                                                    audio.audioCacheService.getFilePath(cacheItem.fileName));
                                                if (file.exists())
                                                {
                                                    isCached = true;
                                                }
                                            }
                                        }
                                    }
                                    if (isCached)
                                    {
                                        audio.audioCacheService.setPinned(track, true);
                                    }
                                    else
                                    {
                                        audio.audioCacheService.setStatus(track,
                                            CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(isChanged);
        }

        /**
         * Runs on the main thread after doInBackground and redraws the list only when something
         * changed.
         */
        @Override
        protected final void onPostExecute(final Boolean isChanged)
        {
            if (!isCancelled() && isChanged && audio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Takes the service from the binder, refreshes the controls, then reconciles the two
        // lists. If the service has no list it gets this one; if it holds the same playlist, this
        // screen adopts the service's instance so index and shuffle order match. Pending auto-play
        // and the indicators follow.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Called when the connection with the service is established
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            // Set before updatePlayerUi and playTrack so they see a bound service.
            audioServiceBound = true;

            updatePlayerUi();

            // Blinking starts here because a paused service sends no new state broadcast when the
            // screen reconnects.
            if (audioService != null && isPlayingPlaylist())
            {
                final AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                final Playlist service_playlist = audioService.getPlaylist();
                // An empty or missing service list is replaced by this one with retries reset and
                // auto-play off.
                if (service_playlist == null || service_playlist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    /*
                     * Use the service's playlist if it is the same playlist:
                     */
                    if (playlist.isSamePlaylist(service_playlist))
                    {
                        // Adopting the service's object means later changes, such as shuffling,
                        // affect the list the service is actually playing.
                        playlist = service_playlist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = 
                            (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                }

                // This is the usual place pending auto-play runs, since refreshPlaylistView in
                // onCreate happens before the service exists.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn from preferences once both the list and the service are
            // known.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        // Only the bound flag is cleared. The connection stays registered, so the system calls
        // onServiceConnected again when the service restarts.
        public void onServiceDisconnected(ComponentName className)
        {
            /*
             * If the service crashes:
             */
            audioServiceBound = false;
        }
    };

    /**
     * Updates the controls from playback broadcasts, but only while the service is playing this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                // The service is not connected or is playing another playlist:
                return;
            }

            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = 
                    intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant's name and is parsed back with valueOf.
                final AudioService.PlaybackState serviceState = 
                    AudioService.PlaybackState.valueOf(stateName);

                switch (serviceState)
                {
                    // Stopped resets the bar and time, shows play, stops blinking, and blanks the
                    // title unless the no_track text is already showing.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing shows the new track's text and the pause button before playback
                    // begins, with the bar at 0.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Playing refreshes everything from the service, which also restarts the
                    // one-second progress updates.
                    case Playing: 
                    {
                        updatePlayerUi();

                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    // Paused shows play and blinks the current time.
                    case Paused: 
                    {
                        updatePlayButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    default: 
                    {
                        break;
                    }
                }
                // Rows are redrawn after every state change so they show the current track's
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only while a seek bar is cached; updatePlayerUi
                // sets it again after onStop cleared it.
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = 
                    intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; real text arriving while the service is stopped and a
                // title is already showing blanks the title, matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null 
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line; a broadcast without a message changes
                // nothing.
                final String message = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current
     * track and playback state if it was playing the same playlist.
     */
    private void copyPlayState(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // Both callers store the new list in playlist before calling, so the matches check
            // below compares the service's list with the new one.
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist))
                {
                    // When the service is on a different playlist, nothing is handed over and the
                    // service keeps its own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Index recovery goes in this order. First, the service list's own current
                    // index is reused on the new list as-is, when it still points at the service's
                    // current item. Otherwise that item is looked up in the new list, first by
                    // equality and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 4 but the item there is no longer the
                    // service's current item. The item is searched in the new list, say found at
                    // 7, giving setCurrentIndex(7); if not found by equality or by uri the index
                    // is -1 and the new list's index is left alone.
                    if (index == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play state is copied whenever the service has a list, whether or not an
                // index was recovered.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies the manager's replies. A load or expansion replaces the list, keeps the stored modes
     * and carries over the service's play state; a missing file starts an expansion; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            // The start-service decision is computed before playlist is replaced, so it compares
            // the service's list with the old one.
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                /*
                 * The service only gets the loaded playlist if it has no
                 * playlist or is using this playlist:
                 */
                final boolean startService = 
                    audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap and applied to the loaded list, so preferences
                // win over whatever the file held.
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.PlaylistMode currentPlaylistMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio29217_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentPlaylistMode;
                    copyPlayState(playlist);
                    refreshPlaylistView();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // The loaded list is written back with the current modes.
                    savePlaylist();

                    if (startService) 
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null && isPlayingPlaylist())
                    {
                        final AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resource arrays, saved,
                // and delivered later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                /*
                 * The service only gets the expanded playlist if it has no
                 * playlist or is using this playlist:
                 */
                final boolean startService = 
                    audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.PlaylistMode currentPlaylistMode = getShuffleMode();

                // Same steps as a load, except there is no save, since the manager saved after
                // expanding, and the spinner stops afterward.
                final Playlist expandedPlaylist = Audio29217_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentPlaylistMode;
                    copyPlayState(playlist);
                    refreshPlaylistView();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (startService) 
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshBusy();
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29217.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status arrives as an enum name. Only ERROR_EXPANDING has a visible
                    // effect, stopping the spinner.
                    final PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus)
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshBusy();
                            break;
                        }
                    }
                }
            }
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            /*
             * Called when the connection with the service is established
             */
            ServiceBinder binder = (ServiceBinder)service;
            // audioCacheBound becomes true only here, which is what onStop checks before
            // unbinding.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            audioCacheBound = true;

            // Each connection selects audio_cache.dat and then merges Audio29217_cache.dat, so a
            // reconnect repeats both steps.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio29217_cache.dat");
        }

        // Only the bound flag and the listener are cleared; the binding stays registered until
        // onStop.
        public void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Moves the seek bar and time once per second while the service plays, posting itself again
     * each time; it stops when playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run() 
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentLocation = audioService.getCurrentPosition();
                    if (currentLocation != -1)
                    {
                        seekBar.setProgress(currentLocation);
                        setCurrentTime(TimeFormatter.format(currentLocation));
                    }
                    else
                    {
                        // setProgress clamps -1 to the bar's minimum, so an unknown position shows
                        // as 0 with a 0:00 label.
                        seekBar.setProgress(currentLocation);
                        setCurrentTime("0:00");
                    }

                    final boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Makes the current time blink while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run() 
        {
            // Each tick flips the current-time view between visible and invisible, so it blinks
            // for as long as the blinker runs.
            if (currentTimeView != null)
            {
                if (trackTitleVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                trackTitleVisible = !trackTitleVisible;
            }
        }
    });

    /**
     * True while the info dialog is meant to be up; saved so a restored dialog is filled again and
     * cleared when the user closes it.
     */
    boolean showingTrackInfo;

    private int rotation = -1;

}

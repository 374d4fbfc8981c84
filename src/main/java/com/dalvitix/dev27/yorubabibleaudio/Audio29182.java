/*
 * Shows one fixed audio playlist in a RecyclerView with play, pause, seek, shuffle, repeat, share,
 * download and set-as-sound actions. Playback and caching run in two bound services, AudioService
 * and AudioCacheService. The activity pushes its Playlist into AudioService and learns of state,
 * position, title and cache changes through local broadcasts, which are registered in onStart and
 * removed in onStop. The list is either built from resource arrays in onCreate or handed over by
 * Audio29182_PlaylistManager through its LOADED and EXPANDED broadcasts. Most UI updates are gated
 * by isPlayingPlaylist, and shuffle and repeat modes persist in SharedPreferences.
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

import com.dalvitix.dev27.yorubabibleaudio.Playlist.LoadMode;
import com.dalvitix.dev27.yorubabibleaudio.Playlist.PlaylistMode;
import com.dalvitix.dev27.yorubabibleaudio.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons and as both adapter callbacks;
 * refreshAdapter passes this activity to PlaylistAdapter for the context menu and for track
 * clicks.
 */
public class Audio29182 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener

{
    @Override
    protected final String getActivityType() { return "Audio"; }
    private int toolbarColor;

    /**
     * One helper is shared by every instance through this static field; shouldShowAds asks it with
     * this activity and the argument "none".
     */
    private static AndromoActivity.AdHelper helper = new AndromoActivity.AdHelper();
    @Override
    protected final boolean shouldShowAds() {
        return helper.isEnabled(this, "none");
    }

    //
    // UI stuff
    private ImageButton playButton, pauseButton;
    /**
     * The setters below look these views up on first use, and they stay null when the inflated
     * layout lacks them; onStop drops titleView and seekBar, so later calls find them again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * Holds the last text passed to setTrackTitle. Several handlers compare it with
     * R.string.no_track to decide whether to blank the title, and it is saved as "StatusText" so
     * onCreate can restore the title.
     */
    private String statusText;
    //
    // Permissions handling
    private boolean ringtoneAllowed = false;
    /**
     * With ringtoneAllowed above, these flags decide which entries onCreateTrackContextMenu adds
     * and which groups onContextItemSelected acts on. Nothing in this class assigns them after
     * initialization, so of the four only sharing is offered.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Pending set-as-sound request. The type is 1 for ringtone, 2 for notification and 3 for
     * alarm, and it is also the request code handed to requestPermissions; -1 means nothing is
     * pending.
     */
    private int permissionRequestType = -1;
    /**
     * Holds the track index waiting for that permission; both fields go back to -1 once the
     * request is carried out, refused or cancelled.
     */
    private int permissionRequestTrack = -1;
    private static boolean firstLaunch = true;
    //
    // Theme and color stuff
    private int primaryColor = 0xDFFFFFFF;
    /**
     * These are initial tints only, and applyThemeColors overwrites both in onCreate. Primary
     * colours the transport buttons, the time and title text and the active mode indicators;
     * secondary colours the inactive indicators.
     */
    private int secondaryColor = 0xDFFFFFFF;
    //
    // Audio service (AudioService)
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or an unexpected disconnect; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. A second onStart before the connection
     * arrives therefore does not bind twice, and onStop still unbinds a connection that never
     * completed.
     */
    private boolean bindingInProgress = false;
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to the app's ServiceBinder and its serviceRef is read; the result
            // can still be null, which is why every use below checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar, the times and the title are refreshed at once, so they show whatever
            // the service was already doing before the activity bound.
            updatePlaybackUi();
            isSeekDebugEnabled();
            // Restarts the paused-time blink when the service is already paused on this same list
            // at the moment of binding.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) { blinker.start(); }
            }
            //
            // Sync our playlist with the one held by the service
            if (playlist != null && audioService != null)
            {
                // A non-empty service list that isSamePlaylist as ours replaces our object, so
                // index, order and state come from the service. A null or empty service list
                // receives ours instead. A non-empty service list for a different playlist is left
                // alone, and nothing is exchanged.
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0)
                {
                    if (Audio29182.this.playlist.isSamePlaylist(playlist))
                    {
                        // From here on the activity and the service share one Playlist instance,
                        // so an index change made by either side is seen by both.
                        Audio29182.this.playlist = playlist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(isListSyncEnabled());
                        isListSyncEnabled();
                        // The adapter is pointed at the adopted object as well; otherwise the rows
                        // would keep drawing the old instance.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) { adapter.setPlaylist(playlist); }
                    }
                }
                else
                {
                    audioService.setPlaylist(Audio29182.this.playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(isListSyncEnabled());
                }
                isListSyncEnabled();

                // Consumes one pending auto-play request now that a service exists. An explicit
                // index from the AutoPlayTrack extra wins over autoPlayPending, which starts the
                // first track, and both are cleared so the request fires only once.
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

            // The indicators are redrawn from the saved preferences rather than from the service,
            // which keeps them consistent with what the menus show.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, so calls made
            // through it before the next bind still reach that object.
            serviceBound = false;
        }
    };
    //
    // Audio cache service (AudioCacheService)
    private AudioCacheService cacheService;
    /**
     * cacheBound tracks the cache service connection. cacheTask is cancelled and dropped in
     * onStop, and cacheLoader is cleared when the cache service disconnects.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private TrackInfoTask cacheLoader;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The two file names are passed in this order: the shared name goes to selectFile, and
            // then this activity's own name goes to loadAndMerge.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio29182_cache.dat");
            isListSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoader = null;
            isListSyncEnabled();
        }
    };
    //
    // Audio service broadcast receiver (AudioServiceReceiver)
    private AudioServiceReceiver audioReceiver;
    /**
     * Receives the five AudioService actions registered in onStart and mirrors them in the
     * transport controls, the title and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            //
            // Only handle events if we're the one playing service
            if (!isPlayingPlaylist()) { return; }

            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException when the STATE extra names no
                // PlaybackState, and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Stopped:
                    {
                        // On Stopped, progress goes back to 0:00, the play button returns, and
                        // blinking ends with the time left visible.
                        resetProgress();
                        setPlayingUi(false);
                        stopBlink();
                        // The title is blanked only when it shows something other than the
                        // no_track text; a null statusText also leaves it as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    case Preparing:
                    {
                        // On Preparing, the service's now-playing text becomes the title and the
                        // pause button shows while the track loads, with the position reset to
                        // 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText()); }
                        setPlayingUi(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0); }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Paused:
                    {
                        setPlayingUi(false);
                        // Paused is the only state that starts the blinker; the other three states
                        // stop it through stopBlink.
                        if (blinker != null) { blinker.start(); }
                        break;
                    }

                    case Playing:
                    {
                        isPlaybackUiEnabled();
                        // On Playing, updatePlaybackUi rereads the duration and position and
                        // schedules progressRunnable, which then polls every second while the
                        // service reports isPlaying.
                        updatePlaybackUi();
                        setPlayingUi(true);
                        stopBlink();
                        break;
                    }
                }

                // The rows are redrawn after every state change, so the playing, paused or stopped
                // marking follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is null until updatePlaybackUi or resetProgress has looked it up, and
                // again after onStop; in that case the position is dropped.
                if (seekBar == null)
                {
                    isSeekDebugEnabled();
                    return;
                }
                // The position is in the same units as the seek bar maximum, which
                // updatePlaybackUi sets from audioService.getDuration, and TimeFormatter renders
                // the same value as text. A missing extra reads as 0.
                int position = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                // An empty or null text shows no_track. When the service is stopped, a real
                // incoming title is replaced by an empty string, unless the title already shows
                // no_track. Example: with the service stopped, statusText "Psalm 23" and incoming
                // "Psalm 24", the title becomes blank.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action))
            {
                // A non-null error message takes the place of the title; a null one leaves the
                // title unchanged.
                String error = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error); }
            }
        }
    }
    //
    // SetRingtoneService broadcast receiver (SetRingtoneReceiver)
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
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
    //
    // AudioCacheService broadcast receiver (AudioCacheServiceReceiver)
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Registered for all nine AudioCacheService broadcasts listed in onStart; whatever the action,
     * it only triggers a redraw.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isListSyncEnabled();
            // Rows show each track's cache state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged(); }
        }
    }
    //
    // PlaylistManager broadcast receiver (PlaylistManagerReceiver)
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receives the manager service's results for load, expand, save and error, and installs a
     * delivered list in place of the current one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the playlist field is replaced. The service is updated
                // later only when it has no list or holds the same playlist as the old one, so a
                // service busy with another list is left alone.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes come from preferences and are stamped onto the new list, so a
                // loaded file cannot override the user's shuffle or repeat choice.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                // The manager hands over the list through a static getter. A null result means
                // there is nothing to install, and the screen keeps its old list.
                Playlist newList = Audio29182_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // setCurrentPlaylistUi runs before refreshAdapter, so the new list already
                    // carries the service's current index and state when the rows are bound.
                    setCurrentPlaylistUi(playlist);
                    refreshAdapter();
                    updateIconsFromPrefs();
                    // A loaded list is written back with savePlaylist; the EXPANDED branch below
                    // relies instead on the SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isPlaybackUiEnabled();
                    updatePlaybackUi();
                    isSeekDebugEnabled();
                    // This is the same paused-blink restart as in onServiceConnected, for a
                    // service paused on the newly installed list.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) { blinker.start(); }
                    }
                    isListSyncEnabled();
                }
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved could be loaded, so the list is rebuilt from resources;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist newList = Audio29182_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    setCurrentPlaylistUi(playlist);
                    refreshAdapter();
                    updateIconsFromPrefs();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isListSyncEnabled();
                }
                // The refresh spinner is cleared whether or not the manager delivered a list.
                clearRefreshState();
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Error callback for expanding, loading and saving
                String statusName = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    // valueOf throws IllegalArgumentException when STATUS names no PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expansion has a visible effect here: it ends the spinner
                        // that expandPlaylist started. Save and load errors change nothing on
                        // screen.
                        case ERROR_EXPANDING: {
                            clearRefreshState();
                            break;
                        }
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }
    //
    // Blinks the current time while paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // The blinker is started when playback pauses and stopped by stopBlink. Each time it
            // runs this code, the current-time view flips between visible and invisible.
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
    /**
     * Holds the next visibility to apply. It flips after each run, so successive runs alternate
     * between hidden and shown.
     */
    private boolean blinkVisible = false;
    /**
     * Stops the blinker and forces the time visible, so a pause that ends mid-blink never leaves
     * the time hidden; when no currentTimeView has been found yet, nothing happens.
     */
    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    //
    // Posts track info updates to the UI thread
    private final Handler handler = new Handler();
    //
    // Display rotation at creation
    private int rotation = -1;
    //
    private Playlist playlist;
    /**
     * Passed to TrackNames.getName when building the fallback share text; starts at -1.
     */
    int pendingTrackIndex = -1;
    //
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack, above, holds a track index from the AutoPlayTrack launch extra, and
     * autoPlayPending asks for the first track. refreshAdapter or onServiceConnected consume them
     * once a service is bound.
     */
    private boolean autoPlayPending;
    //
    private boolean retainingInstance;

    // Audio track info task ( metadata loader )
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Context menu group 6 sets it, onPrepareDialog reads
     * it to start a loader, and it is cleared when the info is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata loader; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask2 loadTask;
    boolean showingTrackInfo;
    /**
     * The URL whose metadata page was reported missing or not Shoutcast. isNewTrackHtml returns
     * false for it, so the fetch is not repeated, and it survives recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadTrackUrl;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * True when the track arrays describe an expandable playlist. In that case the list comes from
     * Audio29182_PlaylistManager, onRestart reloads it, and onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu starts the spinner once refreshItem is found.
     */
    private boolean progressPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, whose expanded action view serves as the spinner. It is null before
     * the menu is created or when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh item stays in the menu; onCreate sets it only for expandable playlists.
     */
    private boolean needRefreshAction;


    // End definitions
    //////////////


    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio29182_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    // OnClickListener override - for playback controls from this activity
    @Override
    public void onClick(View v) {
        // Routes taps by view id. Transport commands go to AudioService as intents through
        // startService, while prev and next can also just move the local selection.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play first pushes this activity's list into the service, so it takes over a
                    // service that was playing another list. The start index is the list's current
                    // index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio29182_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio29182");
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop are sent only while a service is bound; without one, the tap does
                // nothing.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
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
                // When the service plays this list, the service moves the track. Otherwise only
                // the local current index changes and the rows redraw, and nothing starts playing.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                //
                // Shuffle mode is just a toggle - corresponds to menu items in main menu
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                //
                // Get current value
                RepeatMode repeatMode = getRepeatMode();

                //
                // Repeat mode toggles through the options. Indicator changes for each option
                switch (repeatMode)
                {
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step
                    // goes through setRepeatMode, which saves the mode and shows the given toast.
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Redraws both mode indicators from the saved preferences.
     */
    private void updateIconsFromPrefs()
    {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SEQUENTIAL and unknown values restore the shuffle drawable with the secondary tint. SHUFFLE
     * only switches the tint to primary and keeps the drawable already shown.
     */
    private void updateShuffleIcon(PlaylistMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only by tint, with primary meaning active.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if ( indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so rapid taps on a mode button replace the text instead of queueing
     * several toasts; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Collapses the refresh action view, which ends the spinner, and drops any pending spinner
     * request.
     */
    private void clearRefreshState()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Expands the refresh action view to show the spinner. Before onCreateOptionsMenu has found
     * the item, the request is remembered in progressPending instead.
     */
    private void setRefreshState()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * The view is found on first use and cached; a layout without it makes the call do nothing.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons always see the latest text.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * True only when a service is bound, this activity has a list, and the service's list
     * isSamePlaylist as it. Receivers, button visibility and seek handling all depend on this.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void resetProgress()
    {
        // Looks up the seek bar if needed, then sets both the progress and the time to zero.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Takes over the service's playlist state when the service plays the same playlist
    private void setCurrentPlaylistUi(Playlist newPlaylist)
    {
        // Runs only when there is both a service and a new list. If the service has a list that
        // does not match the old one, the new list must be the same playlist as the service's, or
        // the method returns without touching the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return; }
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by URI. Example: if the service plays X at
                    // index 4 of its list and X sits at 6 in the new one, 6 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri); }
                        }
                        else {
                            index = -1; }
                    }
                    // An index of -1, or one outside the new list, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index); }
                }
                // The service's playback state is copied so the rows can mark the playing track.
                newPlaylist.state = audioService.getState();
            }
            // The new list is pushed even when the service had none, and retryCount is reset on
            // every push, as elsewhere in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private static boolean isPlaybackUiEnabled()
    {
        return true;
    }

    private static boolean isSeekDebugEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    private static boolean isListSyncEnabled()
    {
        return false;
    }

    //==============================================================================================================
    // Service connection and player UI update
    //==============================================================================================================

    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call, which restores it after onStop set it to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is interactive only while the service plays this list; otherwise every
            // control is reset in the else branch.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The maximum equals the track duration, so positions from the service and
                    // from POSITION_CHANGED map straight onto the bar.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's text when the view is not cached
                    // yet or the title shows no_track or nothing. playTrack clears titleView,
                    // which makes this branch run after a track change.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 is treated as unknown and shown as 0:00; a duration of -1
                    // is handled the same way below.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00"); }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00"); }
                    if (audioService.isPlaying()) {
                        // Polling starts only while playing. progressRunnable reposts itself every
                        // second until the service stops playing or seekBar is cleared.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call. Only user drags seek, and
                // only while this list plays, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play or pause button is chosen from the service's actual playing flag.
                setPlayingUi(audioService.isPlaying());
            } else {
                // When the service is not on this list, the seek bar is disabled and zeroed, the
                // times are reset, the title is set to no_track, and the rows redraw so no row
                // stays marked.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingUi(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

    private void setPlayingUi(boolean playing)
    {
        // The pause button appears only when playing is requested and the service is on this list.
        // Example: setPlayingUi(true) while the service plays another list still shows the play
        // button.
        boolean playPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service once a second while it plays; updatePlaybackUi schedules it on the seek
     * bar, and it then reschedules itself.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run() {
            if (audioService != null) {
                // A null seekBar, as after onStop, ends the polling chain because nothing is
                // reposted.
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00"); }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                isSeekDebugEnabled();
            }
        }
    };

    //==============================================================================================================
    // Service handling
    //==============================================================================================================


    @Override
    protected void onStart()
    {
        super.onStart();

        //
        // Initialize player service
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together under one guard, so onStop can undo both bindings
        // together. BIND_AUTO_CREATE creates a service that is not running yet.
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            // The START action and PLAYER_TYPE 0 travel in the bind intent.
            Intent servicesIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null,
                    Audio29182.this, AudioService.class);
            servicesIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            bindService(servicesIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //
        // Register broadcast receivers
        if (audioReceiver == null)
        {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
            // process arrive. Each receiver is registered only when its field is null, and onStop
            // nulls the fields, so repeated onStart calls never register twice.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            // The cache filter is built from the service's nine broadcast constants rather than
            // from fixed strings.
            for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                    AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
                    AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
                    AudioCacheService.BROADCAST_STATUS_CHANGE})
                filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        //
        // Initialize playback service UI bindings
        updatePlaybackUi();
    }

    /**
     * Assigned in onCreate, before onStart registers the receivers through it.
     */
    private LocalBroadcastManager broadcastManager = null;

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are refreshed here. A manager status of EXPANDED re-expands, SAVED
        // reloads with a maximum age of 86,400,000 ms (one day), and any other status does
        // nothing.
        if ( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus status = Audio29182_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist(); }
            else {
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist(86400000L); }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list scroll position, the player state and the current track are saved on every
        // pause.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        //
        // See if we should save the playlist
        if ( playlistExpandable )
        {
            // No save is started while the manager reports that a save or expand is still running.
            if (!Audio29182_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        //
        // Stop syncing list
        if (cacheTask != null)
        {
            // cancel(true) may interrupt the background thread; the sync loops also stop at their
            // next isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        //
        // Unbind from playback service
        if (serviceBound || bindingInProgress)
        {
            // Unbinding does not deliver onServiceDisconnected, so the flags are reset here by
            // hand; audioService itself keeps its reference until onDestroy.
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        //
        // Unregister receivers
        if (audioReceiver != null)
        {
            // Each receiver is unregistered and its field nulled, so the next onStart registers a
            // fresh one.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        //
        // Drop view references
        titleView = null;
        seekBar = null;
        stopBlink();
        clearRefreshState();
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata loader is cancelled and the pending item dropped before the activity
        // goes away; audioService is cleared as well.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores track info, pending work and UI flags under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        super.onSaveInstanceState(outBundle);

        //
        // Pending loads
        if (pendingItem != null)
        {
            // A pending item makes onCreate load the playlist with a maximum age of 0 instead of
            // one day.
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastBadTrackUrl);

        //
        // Track info
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the dialog is showing and its scroll view exists;
        // otherwise no value is stored, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View content = trackInfoView.findViewById(R.id.scrollview);
            if (content != null)
            {
                trackInfoScrollY = content.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        // The pending-spinner flag is stored under "StartProgressWhenActionReady".
        outBundle.putBoolean("StartProgressWhenActionReady", progressPending);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle inBundle)
    {
        // All saved values are read in onCreate, so nothing further happens here.
        super.onRestoreInstanceState(inBundle);
    }


    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Every entry stores the track index as its item id and the action as its group id: 6
        // track info, 1 ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected
        // decodes both, and an invalid index gets no menu.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, because setAsSound refuses ringtones
            // without it.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    private boolean hasTelephony()
    {
        // A missing telephony service counts as having telephony; otherwise any phone type other
        // than PHONE_TYPE_NONE counts. Example: a device reporting PHONE_TYPE_NONE returns false.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
            return true;
        int type = telephonyManager.getPhoneType();
        return type != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 marks an entry not built from a track row, and such entries go to the
        // superclass.
        final int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1:
            {
                // Groups 1 to 3 first need WRITE_SETTINGS. With it, the request moves on to the
                // storage permission check; without it, a rationale dialog sends the user to
                // system settings first.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        handleRingtoneRequest(1, index);
                    else
                        handleWriteSettingsRequest(1, index);
                }
                break;
            }

            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        handleRingtoneRequest(2, index);
                    else
                        handleWriteSettingsRequest(2, index);
                }
                break;
            }

            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        handleRingtoneRequest(3, index);
                    else
                        handleWriteSettingsRequest(3, index);
                }
                break;
            }

            case 4:
            {
                if (shareAllowed)
                {
                    //
                    // Generate share text
                    Intent sendIntent = null;
                    // Share builds text from the chosen row and starts a plain-text ACTION_SEND; a
                    // missing list or item only shows a toast.
                    if (playlist != null)
                    {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null)
                        {
                            String shareText = buildShareText(audio);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, TrackNames.getName(this, pendingTrackIndex));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    //
                    // Start sharing intent
                    if (sendIntent != null) {
                        startActivity(sendIntent); }
                }
                break;
            }

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The item is parked in pendingItem and the progress dialog is shown;
                        // onPrepareDialog for that dialog starts the actual lookup.
                        pendingItem = audioItem;
                        showDialog(ACTIVITY_DIALOG_IDX_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case 11:
            {
                // Download the track, then play it
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items qualify; otherwise the entry does nothing.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Two IdGenerator ids give the two PendingIntents different request codes,
                        // so Android does not reuse one for the other.
                        int pendingIntentId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The PLAY intent carries everything the service needs after the download:
                        // track index, player type, playlist id, the manager's action prefix, the
                        // title, and a PendingIntent that loads this playlist's file through the
                        // manager.
                        Intent startPlaybackIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null, this, AudioService.class);
                        startPlaybackIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
                        startPlaybackIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            startPlaybackIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        startPlaybackIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", Audio29182_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            startPlaybackIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio29182_PlaylistManager.createLoadIntent(this, "Audio29182_playlist.json");
                        startPlaybackIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, startPlaybackIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service takes the download and the PendingIntent
                            // directly. Otherwise a DOWNLOAD intent starts the service with
                            // AUTOPLAY true and the same PendingIntent.
                            if ( cacheService != null )
                            {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio29182_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio29182");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12:
            {
                // Trigger the download
                if (playlist != null)
                {
                    // Group 12 downloads without playing, either through the bound service or
                    // through a DOWNLOAD intent with AUTOPLAY false.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if ( cacheService != null )
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Group 13 cancels a download only through a bound cache service; there is no
                // intent fallback.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                // Groups 14 and 15 both play the chosen row.
                playTrack(index);
                getEventName();
                getString(R.string.Audio29182_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29182");
                break;
            }

            case 16:
            {
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // list the service is playing; auto-play is switched off first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent servicesIntent = new Intent(audioService.getPauseAction(), null, Audio29182.this, audioService.getClass());
                    startService(servicesIntent);
                }
                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent servicesIntent = new Intent(audioService.getStopAction(), null, Audio29182.this, audioService.getClass());
                    startService(servicesIntent);
                }
                break;
            }

            case 18:
            {
                // Clear the stored progress of the track
                boolean updated = false;
                // Group 18 resets stored progress. On the playing track it also seeks to 0; on any
                // other row only the cache's saved position is zeroed. Rows redraw only if
                // something changed, and with no cache service and a row that is not playing,
                // nothing happens.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        updated = true;
                    }
                    else if ( cacheService != null )
                    {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                }
                break;
            }

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Group 19 deletes the cached copy, by a direct call or by a DELETE intent
                        // when the cache service is not bound.
                        if ( cacheService != null )
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                // Unknown groups go to the superclass. Every handled group returns true, even when
                // its guards skipped the action.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    //==============================================================================================================
    // Various stuff to handle player behaviour, playlist and permissions
    //==============================================================================================================

    private void handleRingtoneRequest(int type, int index)
    {
        //
        // Remember the pending request
        permissionRequestType = type;
        // Type and index are kept in fields because the permission answer arrives later, in
        // onRequestPermissionsResult or a dialog listener, with only the request code.
        permissionRequestTrack = index;

        //
        // Check permission first.
        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without storage permission, a rationale dialog comes first when the system advises one.
        // Either way, the request code is the sound type.
        if (ContextCompat.checkSelfPermission(this, writePermission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission))
            {
                String explanation = getString(R.string.file_save_permission_request);
                showRationaleDialog(explanation,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        //
                                        // Trigger permission request
                                        // The request code is the sound type (1, 2 or 3).
                                        // onRequestPermissionsResult maps it back to the
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio29182.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing, or any other button, forgets the pending
                                        // request.
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            }
            else
            {
                //
                // Trigger permission request
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
            }
        }
        else
        {
            //
            // Already granted, no point requesting again
            switch (type)
            {
                // When the permission is already held, types 1 to 3 map to RingtoneManager's
                // ringtone, notification and alarm types. Other values do nothing, and the pending
                // fields are cleared right away.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    private void showRationaleDialog(String rationale,
                                     DialogInterface.OnClickListener onDecisionListener,
                                     DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener serves both buttons and tells them apart by the which argument;
        // cancelling with back or an outside touch goes to onCancelListener.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onDecisionListener)
                .setNegativeButton(android.R.string.cancel, onDecisionListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the sound type stored by handleRingtoneRequest. An empty
        // grantResults, as when the request is interrupted, counts as refused. Other codes go to
        // the superclass.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are reset after every answer, including for codes handed to the
        // superclass.
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    private void handleWriteSettingsRequest(int type, int index)
    {
        permissionRequestType = type;
        permissionRequestTrack = index;
        // Explains why WRITE_SETTINGS is needed. OK opens the system screen for this app, and the
        // answer returns in onActivityResult under ACTIVITY_REQUEST_CHANGE_PERMISSIONS.
        showRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                //
                                // Start permission modification screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
                                startActivityForResult(intent, ACTIVITY_REQUEST_CHANGE_PERMISSIONS);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                            {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        );
    }

    /**
     * Before API 23 the permission is granted at install, so the check returns true; from API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            allowed = Settings.System.canWrite(this);
        return allowed;
    }

    private void setAsSound(int index, int type)
    {
        // The checks run in this order: storage mounted, list present, index valid, item not a
        // live stream, and telephony for ringtones. Each failure shows its own toast. On success,
        // SetRingtoneService receives the item, the list's folder and the RingtoneManager type.
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaMounted)
        {
            AudioItem audio = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index)) {
                    audio = playlist.getItem(index); }
                if (audio != null)
                {
                    if (audio.type.isLiveStream())
                    {
                        // getTypeLabel throws for unknown types, but only the three
                        // RingtoneManager types reach this point.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasTelephony = hasTelephony();
                    if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    //
                    // Start intent service to do the work
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", audio);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Back from the settings screen, the write permission is read again. If it is granted
            // and a request is pending, handleRingtoneRequest resumes and next checks the storage
            // permission.
            case ACTIVITY_REQUEST_CHANGE_PERMISSIONS:
            {
                //
                // For WRITE_SETTINGS permission, this is the result of request
                boolean allowed = canWriteSettings();
                if (allowed)
                {
                    if (permissionRequestType != -1 && permissionRequestTrack != -1)
                        handleRingtoneRequest(permissionRequestType, permissionRequestTrack);
                }
                else
                {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean cachedFileExists(String fileName)
    {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // the file at the path the cache service reports.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void refreshAdapter()
    {
        // Creates the adapter on the first call and only swaps its playlist later. It then
        // restores the saved scroll position and finally consumes any pending auto-play request.
        if ( recyclerView == null)
        {
            return;
        }

        if ( recyclerView.getAdapter() == null )
        {
            // This activity serves as the adapter's context, context-menu listener and track-click
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio29182));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) is the activity's private file, separate from getPrefs. "listIndex" is
        // written by saveListState and defaults to 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a list and a service. It starts only when the service is stopped,
        // or paused on another list, so it never interrupts this list. Example: with the service
        // paused on this same list there is no restart, but autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null)
        {
            boolean stopped;
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingAudio = playlist.isSamePlaylist(audioService.getPlaylist());
                stopped = audioService.isStopped();
                if (stopped || (audioService.isPaused() && !isPlayingAudio))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isPlayingAudio = playlist.isSamePlaylist(audioService.getPlaylist());
                stopped = audioService.isStopped();
                if (stopped || (audioService.isPaused() && !isPlayingAudio))
                {
                    playTrack(0);
                }
            }
            else {
                // Without any request, the method returns here.
                return; }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0) {
            return; }
        playTrack(index);
        getEventName();
        getString(R.string.Audio29182_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio29182");
    }

    private void playTrack(int index)
    {
        if (playlist != null) {
            // The local current index moves first, even when no track can be started below.
            playlist.setCurrentIndex(index); }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, so nothing plays until refreshAdapter has created
        // one; a null item or a missing service leaves only the index change.
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updatePlaybackUi take the service's now-playing text as the
            // new title.
            titleView = null;
            // If the service is not bound yet, the same PLAY intent is used to bind, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A private file holding REPEAT_MODE and PLAYLIST_MODE as enum names.
        return getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(RepeatMode repeatMode, String status)
    {
        // The mode goes to the service, the local list, the indicator and preferences; commit
        // writes to storage before returning.
        if ( audioService != null )
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode; }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status); }
    }

    private void setPlaylistMode(PlaylistMode playlistMode, String status)
    {

        // Shuffling reorders the local list at once; switching back to SEQUENTIAL only changes the
        // mode.
        if ( playlist != null )
        {
            playlist.playlistMode = playlistMode;
            if ( playlistMode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null )
        {
            servicePlaylist.playlistMode = playlistMode;
            // The service list is shuffled too, unless it already has the local list's order, as
            // when both fields point at one object after onServiceConnected adopted it. Without a
            // local list, it is always shuffled.
            if (playlistMode == PlaylistMode.SHUFFLE)
                if (playlist != null ? servicePlaylist.hasSameOrder(playlist) == false : true) {
                    servicePlaylist.shuffle(); }
        }

        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status); }
    }

    private RepeatMode getRepeatMode()
    {
        // Preferences win, with OFF as the default when nothing is saved. valueOf throws for an
        // unknown stored name and never returns null, so the fallbacks below run only when
        // getPrefs returns null.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if ( repeatMode == null )
        {
            if ( playlist != null )
                repeatMode = playlist.repeatMode;
            else if ( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }


    private PlaylistMode getPlaylistMode()
    {
        // Uses the same scheme as getRepeatMode, with SEQUENTIAL as the default.
        PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            shuffleMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.playlistMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getPlaylistMode();
            }
            else
            {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveListState()
    {
        if ( layoutManager == null )
        {
            return;
        }
        // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if ( playlist != null )
                {
                    // When a list exists, the player state and current index are saved along with
                    // it.
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // While showShareAction is set, share is forced into the toolbar with its own icon;
        // otherwise it is removed.
        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a spinner requested earlier starts now
        // that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                setRefreshState();
            }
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
        // Each time the menu opens, the submenu entries matching the saved modes are checked. Any
        // mode other than SEQUENTIAL checks shuffle on, and repeat modes other than the two named
        // ones check off.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                PlaylistMode playlistMode = null;
                playlistMode = getPlaylistMode();
                MenuItem checkItem = subMenu.findItem(playlistMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) { checkItem.setChecked(true); }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int checkId;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        checkId = R.id.repeat_mode_off;
                }
                MenuItem checkItem = subMenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true); }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        // handled decides whether the superclass also sees the item; the shuffle entries leave it
        // false.
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String shareText = "";

                //
                // Use current playing track to build the share text
                if (audioService != null && audioService.hasTrack())
                {
                    // The service's track is preferred, even when it belongs to another list, and
                    // a remote track gets its URI appended. Example: "Psalm 1" streaming from a
                    // URL gives the listening_to text, then a space, then the URL.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0) {
                            shareText += " "; }
                        shareText += currentItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, buildShareText describes the current row of this
                    // list.
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildShareText(audioItem);
                }

                // Generate default if not found
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, TrackNames.getName(this, pendingTrackIndex));
                }

                // Start share intent
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // Only shows a no-current-track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            }

            // The repeat entries act only when a list exists.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so refreshAdapter can
                // restore it.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio29182_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio29182");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }


            default:
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private void expandPlaylist()
    {
        // Rebuilds the list from resources in the manager service. An empty Playlist carrying the
        // path, the modes and the class name as id is stored as the manager's current list before
        // the service starts. The intent names the four track arrays and the JSON file to save to
        // afterwards, and the spinner runs until EXPANDED or an expand error arrives.
        Intent servicesIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio29182_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio29182/playlist_270504_214224_29182";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio29182_PlaylistManager.setCurrentPlaylist(builder.build());
        servicesIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29182_track_files);
        servicesIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29182_track_titles);
        servicesIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29182_track_descriptions);
        servicesIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29182_track_types);
        servicesIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29182_playlist.json");
        servicesIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(servicesIntent);
        setRefreshState();
    }

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Asks the manager to load the saved JSON file, passing the maximum accepted age. The
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
        // expandPlaylist.
        Intent servicesIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.action.LOAD", null, this, Audio29182_PlaylistManager.class);
        servicesIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29182_playlist.json");
        servicesIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(servicesIntent);
    }

    private void savePlaylist()
    {
        Intent servicesIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.action.SAVE", null, this, Audio29182_PlaylistManager.class);
        servicesIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29182_playlist.json");
        // The list to save is handed over through the manager's static current playlist before the
        // service starts.
        Audio29182_PlaylistManager.setCurrentPlaylist(playlist);
        startService(servicesIntent);
    }

    //======================================================================================================================================================
    // Activity overrides
    //======================================================================================================================================================


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // broadcastManager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio29182_activity_title);

        //
        // Pick up reference to views
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null)
            {
                // Hide the audio controls
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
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

        //
        // Set click listeners on mode buttons
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Current UI representation of playlist
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, because it is used here without a null check; the
        // rows have a fixed size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //
        // Restore instance variables
        needRefreshAction = false;
        // True when a track info fetch was pending at save time; it forces a maximum age of 0 for
        // the playlist load below.
        boolean playlistLoading = false;
        if (savedInstanceState != null)
        {
            // Load pending metadata
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                playlistLoading = true;
            }

            //
            // Track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown before any service is bound.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreation does not replay it.
        if (intent != null && savedInstanceState == null) {
            // If we specify an audio to play at start
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, the screen decides how to get its list: expandable lists are
        // loaded by the manager, and others are built from the resource arrays and shown at once.
        // When the manager is busy, the list arrives later by broadcast, and only the flags and
        // the spinner are set here.
        if (!Audio29182_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29182_track_types, R.array.Audio29182_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh launch uses a maximum age of 86,400,000 ms (one day); restoring an open
                // track info dialog or a pending fetch uses 0.
                loadPlaylist(!showingTrackInfo && !playlistLoading ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio29182/playlist_270504_214224_29182";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio29182_track_files, R.array.Audio29182_track_titles, R.array.Audio29182_track_descriptions, R.array.Audio29182_track_types);
                resourceBuilder.loadMode = LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Reinstate playlist adapter if previous activity was destroyed while loading
            if (savedInstanceState == null) {
                // The chained assignment sets both flags from the track arrays.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio29182_track_types, R.array.Audio29182_track_files); }
            if (Audio29182_PlaylistManager.isExpanding(this)) {
                setRefreshState(); }
        }

        //
        // Sets up volume rocker to talk to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Switch on ads
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        //
        // Set color
        applyThemeColors(-1);
    }

    private void applyThemeColors(int toolbarColor)
    {
        // -1 derives the primary colour from the toolbar theme's colour through
        // ThemeUtils.foregroundColor; any other value is used as it is. A theme id of 0 leaves the
        // previous primary colour.
        if ( toolbarColor == -1 )
        {
            int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleResId != 0)
            {
                int colorPrimary = ThemeUtils.getThemeColor(this, styleResId);
                primaryColor = ThemeUtils.foregroundColor(colorPrimary);
            }
        }
        else
        {
            primaryColor = toolbarColor;
        }
        // Secondary starts equal to primary. When the toolbar theme exists, getSecondaryColor
        // computes it from the theme colour and primary.
        secondaryColor = primaryColor;
        int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleResId != 0)
        {
            int textColor = ThemeUtils.getThemeColor(this, styleResId);
            secondaryColor = ThemeUtils.getSecondaryColor(textColor, primaryColor);
        }

        // Transport buttons and texts take primary. The mode indicators take secondary here, and
        // updateShuffleIcon or updateRepeatIcon retints them to primary when their mode is active.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if ( playButton != null )
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if ( pauseButton != null )
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if ( titleView != null )
        {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if ( currentTimeView != null )
        {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if ( prevButton != null )
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if ( nextButton != null )
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null )
        {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if ( totalTimeView != null )
        {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int toolbarColor, int textColor)
    {
        // A toolbarColor of -1 leaves the controls' background alone. textColor is passed on, so
        // -1 there means the theme decides.
        if ( toolbarColor != -1 )
        {
            this.toolbarColor = toolbarColor;
            LinearLayout mainToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (mainToolbar != null) {
                mainToolbar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }


    private String buildShareText(AudioItem audioItem)
    {
        // Builds "title (album, artist, year)" with only the parts present, appends the URI for
        // remote items, and wraps the result in listening_to. Example: title "Psalm 1", album
        // "Book", year "2001" and no artist give "Psalm 1 (Book, 2001)".
        String title = "";

        if (audioItem != null)
        {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                title = itemTitle;
                //
                // Determine what extras to print
                boolean hasAlbum = false;
                String album = audioItem.album;
                if (album != null && album.length() > 0) { hasAlbum = true; }

                boolean hasArtist = false;
                String artist = audioItem.artist;
                if (artist != null && artist.length() > 0) { hasArtist = true; }

                boolean hasYear = false;
                String year = audioItem.year;
                if (year != null && year.length() > 0) { hasYear = true; }

                //
                // Create appropriate subtitle
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist) { title += ", " + artist; }
                        if (hasYear) { title += ", " + year; }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear) { title += ", " + year; }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.isRemote())
                {
                    if (title.length() > 0) { title += " "; }
                    title += audioItem.uri;
                }
            }
            else
            {
                // Without a title the URI is used; with neither, the listening_to text is
                // formatted with an empty string.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    title = audioItem.uri;
                }
            }
        }
        // Generate text
        String shareText = getString(R.string.listening_to, title);
        return shareText;
    }

    /**
     * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
     * value.
     */
    private String getTypeLabel(int type)
    {
        String typeLabel = "";
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * The request code linking the WRITE_SETTINGS screen launched in handleWriteSettingsRequest to
     * onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_CHANGE_PERMISSIONS = 50;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reconciles cache records with the playlist and the player in the background, and reports
     * whether anything changed so that onPostExecute redraws rows only then. It dereferences
     * activity directly, so that field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio29182 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            //
            // Sync cache state with the playlist
            boolean changed = false;
            // Both a list and a bound cache service are required; otherwise nothing changes.
            if ( activity.playlist != null && activity.cacheService != null)
            {
                // keepUpdated allows downloaded files to be pinned, and autoDownload lets queued
                // items start downloading.
                boolean keepUpdated = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if ( activity.audioService != null)
                {
                    // The current track is compared only when the service plays this same list.
                    boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currentTrack is AudioItem.empty().
                    // isCurrentTrackItem then has no effect below, because every use also tests
                    // playlistMatch.
                    AudioItem currentTrack = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if ( audioItem == null )
                            continue;

                        String url = audioItem.uri;
                        boolean isCurrentTrackItem = audioItem.isSameTrack(currentTrack);

                        // Copy cache state to playlist item
                        if ( activity.cacheService.isDownloaded(url) )
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A pinned entry stays pinned only while keepUpdated holds and its
                            // file exists; otherwise it is unpinned. An unpinned DOWNLOADED entry
                            // is pinned under the same test, or otherwise reset to NONE.
                            if (cacheItem.pinned)
                            {
                                if (!(keepUpdated && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setPinned(url, false);
                                    changed = true;
                                }
                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                if (keepUpdated && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setPinned(url, true);
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE); }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading when this is allowed and the item is
                            // downloadable and not live. A PLAYING or STREAMING mark on any row
                            // that is not the current track is reset to STOPPED.
                            if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED )
                            {
                                if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                                {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistMatch || !isCurrentTrackItem))
                            {
                                // Change playing cached item back to stopped if it is no longer playing
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Sync actually playing items to active player state
                        if (playlistMatch && isCurrentTrackItem)
                        {
                            // The current row copies the player: STREAMING or PLAYING while
                            // playing, and PAUSED while paused. A stopped player is skipped
                            // without counting as a change.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING); }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING); }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue; }
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else    // No service bound - just sync cached items
                {
                    // With no player bound, only the pinning rules run, without the player-state
                    // part.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if ( audioItem != null )
                        {
                            String url = audioItem.uri;
                            if ( activity.cacheService.isDownloaded(url) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if ( cacheItem.pinned )
                                {
                                    if (keepUpdated && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue; }

                                    activity.cacheService.setPinned(url, false);
                                }
                                else
                                {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue; }
                                    if (keepUpdated && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setPinned(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE); }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Nothing is redrawn after cancellation or when nothing changed.
            if (isCancelled() || !result) {
                return; }

            if ( result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); }
            }
        }

        @Override
        protected void onCancelled() { }
    }

    /**
     * Managed dialog ids used with showDialog and removeDialog: 3 is the progress dialog, and 2
     * below is the info dialog.
     */
    private static final int ACTIVITY_DIALOG_IDX_GETTING_TRACK_INFO = 3;

    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        // Clears the loader state at once, then posts the UI work to handler, so the dialog work
        // runs on handler's thread whichever thread calls this.
        loadTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    final String lineSeparator = System.getProperty("line.separator");
                    // The progress dialog is removed rather than dismissed, so the next request
                    // builds a fresh one.
                    removeDialog(ACTIVITY_DIALOG_IDX_GETTING_TRACK_INFO);
                    // ShoutcastMetadata.empty() is compared by reference and acts as the no-data
                    // marker.
                    if (metadata != null && metadata != ShoutcastMetadata.empty())
                    {
                        // With a song title, the heading reads the item title, a blank line, then
                        // the song. The Shoutcast text has five lines: status, current and unique
                        // listeners, peak, maximum, and bitrate.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        else {
                            trackInfoTitle = item.title; }
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = ""; }
                    // Stream info never has artist, album or year, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ACTIVITY_DIALOG_IDX_TRACK_INFO);
                    // Analytics records whether the URL was new or was the one that last failed.
                    if (isNewTrackHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html"); }
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html"); }
                }
            });
        }
    }

    /**
     * False for a null URL or for the URL that last failed its metadata lookup.
     */
    private boolean isNewTrackHtml(String lookupUrl)
    {
        return lookupUrl != null && !lookupUrl.equals(lastBadTrackUrl);
    }

    //==============================================================================================================================================================
    // Loader tasks
    //==============================================================================================================================================================

    private static final int ACTIVITY_DIALOG_IDX_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id until removeDialog; onPrepareDialog fills or
        // starts them each time they show.
        Dialog dialog = null;
        switch (id)
        {
            case ACTIVITY_DIALOG_IDX_TRACK_INFO:
            {
                //
                // Track info view is filled in onPrepareDialog
                LayoutInflater factory = LayoutInflater.from(this);
                // The info view is stored when the dialog is created, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the dialog clears showingTrackInfo, so it is not
                                // reopened or saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case ACTIVITY_DIALOG_IDX_GETTING_TRACK_INFO:	final ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and removes the dialog; with no
                // loader running, cancelling only hides it.
                prog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(ACTIVITY_DIALOG_IDX_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = prog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        // Each optional section (heading, divider line and text) shows only when its value is
        // non-empty, and the title falls back to track_has_no_title.
        if (id == ACTIVITY_DIALOG_IDX_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                        tv.setText(trackInfoTitle); }
                    else {
                        tv.setText(getString(R.string.track_has_no_title)); }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE); }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE); }
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) {
                        heading.setVisibility(View.GONE); }
                    if (line != null) {
                        line.setVisibility(View.GONE); }
                    if (tv != null) {
                        tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE); }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE); }
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) {
                        heading.setVisibility(View.GONE); }
                    if (line != null) {
                        line.setVisibility(View.GONE); }
                    if (tv != null) {
                        tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE); }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE); }
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) {
                        heading.setVisibility(View.GONE); }
                    if (line != null) {
                        line.setVisibility(View.GONE); }
                    if (tv != null) {
                        tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE); }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE); }
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) {
                        heading.setVisibility(View.GONE); }
                    if (line != null) {
                        line.setVisibility(View.GONE); }
                    if (tv != null) {
                        tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE); }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE); }
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        //
                        // Restore the scroll position once laid out
                        final ScrollView content = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( content != null )
                        {
                            content.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // Posted so the scroll runs after layout, restoring the offset
                                    // saved in onSaveInstanceState, or 0 for a new dialog.
                                    content.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null) {
                        heading.setVisibility(View.GONE); }
                    if (line != null) {
                        line.setVisibility(View.GONE); }
                    if (tv != null) {
                        tv.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == ACTIVITY_DIALOG_IDX_GETTING_TRACK_INFO)
        {
            // Launch loader just before dialog - and if found, remove
            // the dialog when it's complete
            if (pendingItem != null)
            {
                // The lookup starts each time the progress dialog is prepared. Live streams use
                // MetadataFetchTask unless their URL failed last time, in which case the info
                // shows at once without stream data. Other items use the asset or remote loaders
                // below.
                final AudioItem item = pendingItem;
                if ( item.type.isLiveStream() )
                {
                    if (isNewTrackHtml(item.uri))
                    {
                        pendingItem = item;

                        // Shoutcast metadata fetching
                        MetadataFetchTask.DownloadListener callbacks = new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int status)
                            {
                                // The server has no usable 7.html, so it is not asked again.
                                if (status == MetadataFetchTask.ERROR_NO_PAGE || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
                                    lastBadTrackUrl = url; }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callbacks);
                        loadTask = task;
                        String url = item.uri;
                        task.execute(url);
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                pendingItem = item;

                // Shared by the asset and remote loaders; it removes the progress dialog itself,
                // then fills and shows the info dialog.
                MetadataListener callbacks = new MetadataListener()
                {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata)
                    {
                        // Tags that cannot be read still show the dialog, with artist, album and
                        // year left empty.
                        removeDialog(ACTIVITY_DIALOG_IDX_GETTING_TRACK_INFO);
                        loadTask = null;
                        trackInfoTitle = item.title;
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        pendingItem = null;
                        showDialog(ACTIVITY_DIALOG_IDX_TRACK_INFO);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                    }
                };
                //
                // Read from the assets if the track is packaged, else do a remote lookup
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                    loadTask = assetInfoTask;
                    try
                    {
                        String file = item.uri;
                        // Packaged files live under the playlist folder when one is set. Example:
                        // folder "audio" and uri "01.mp3" open "audio/01.mp3", while a null or
                        // empty folder opens "01.mp3".
                        String prefix = playlist != null ? playlist.folder : null;

                        // Check for assets in sub-folder
                        String fullAssetName = prefix != null && !"".equals(prefix) ? prefix + "/" + file : file;
                        AssetFileDescriptor afd = getAssets().openFd(fullAssetName);
                        assetInfoTask.execute(afd);
                        return;
                    }
                    catch (IOException ex)
                    {
                        // If the asset cannot be opened, the info is shown with only the title and
                        // description.
                        ex.printStackTrace();
                        loadTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, ShoutcastMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything that is not an asset is looked up remotely by its URI.
                RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(callbacks);
                loadTask = remoteInfoTask;
                String url = item.uri;
                remoteInfoTask.execute(url);
            }
            else
            {
                // Nothing running - close the dialog
                if (handler != null)
                {
                    // With no pending item, the progress dialog is closed on the handler's next
                    // pass and an analytics error is recorded.
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(ACTIVITY_DIALOG_IDX_GETTING_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

}

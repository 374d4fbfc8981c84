/*
 * Plays one fixed track list through AudioService and shows track info for its entries. On create
 * the list comes from the resource arrays or, for an expandable list, from
 * Audio29220_PlaylistManager via local broadcasts. onStart binds the service and registers both
 * receivers; onStop saves the list, unbinds and unregisters. When screen and service hold the same
 * list they share one Playlist instance, so cursor moves show in both. A track-info request sets
 * pendingItem and shows dialog 3; onPrepareDialog then starts the matching lookup, and the track
 * fields it fills are read when dialog 2 is prepared.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.dalvitix.dev27.yorubabibleaudio.Playlist.LoadMode;

import java.io.IOException;

/**
 * Audio player screen for one track list. Playback runs in AudioService; the screen follows the
 * service only while the service plays a list that isSame as its own. Track info is looked up by
 * the shared track-info tasks and handed to this screen's helpers Audio29220_TrackInfoDownloadListener, _TrackMetadataListener, _TrackInfoFallbackRunnable and _TrackInfoErrorRunnable.
 */
public class Audio29220 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener
{
    /**
     * Name of the saved list file handed to the playlist manager for load, expand and save.
     */
    private static final String PLAYLIST_FILE = "Audio29220_playlist.json";
    /**
     * Folder given to every builder as its path.
     */
    private static final String PLAYLIST_FOLDER = "Audio29220/playlist_270504_214224_29220";
    /**
     * Prefix for the extras sent to the playlist manager service.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.";
    /**
     * Dialog 2 shows the collected track info; dialog 3 is the progress dialog shown while a
     * lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Created with the activity, so its posts run on the UI thread; track-info results are moved
     * there through it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * True when the resource arrays call for expansion; the list is then loaded, expanded and
     * saved as a file through the playlist manager.
     */
    private boolean playlistExpandable;

    // Track info, filled by showTrackInfo and by the helpers
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while dialog 2 is meant to be up: set before showDialog and cleared by its OK and
     * cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset applied to dialog 2's scroll view after it is prepared; set to 0 for each new
     * item.
     */
    int trackInfoScrollY;
    /**
     * The running lookup, kept so the progress dialog's cancel or onDestroy can stop it.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Item whose info was asked for; dialog 3's onPrepareDialog reads it.
     */
    AudioItem pendingItem;
    /** A live stream whose URI equals it has no usable 7.html and is not asked again. */
    volatile String lastBadHtml;
    /**
     * View of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    //
    // Audio service (AudioService)
    private AudioService audioService;
    /**
     * Ensures onStart binds only when not bound and onStop unbinds only when bound.
     */
    private boolean serviceBound;
    private final ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is reached through the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // A service with no list takes this one; one that plays this list keeps its own
            // instance, so its index and state show here.
            if (audioService != null && playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // For example, a freshly started service with an empty list gets this screen's
                // list, and its retry count is reset to 0.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    // The adapter is pointed at the service's instance, so the highlighted row
                    // follows playback.
                    refreshAdapter();
                }
            }
            // Runs in every case so buttons and title match the service; for example, a paused
            // track shows the play button.
            updatePlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts about another list's playback are ignored, so this screen's title and
            // buttons stay as they are.
            if (!isPlayingPlaylist()) {
                return; }
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(intent.getAction()))
            {
                // An error replaces the title text with the service's message and skips the button
                // refresh.
                setTrackTitle(intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE"));
                return;
            }
            updatePlaybackUi();
            // Rows are redrawn so the current-track marker follows the service.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // No saved list (or a stale one): the list is expanded from the track arrays.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist(); }
            else if (Audio29220_PlaylistManager.getCurrentPlaylist() != null) {
                setPlaylist(Audio29220_PlaylistManager.getCurrentPlaylist()); }
        }
    };

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio29220_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio29220_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // -1 is View.NO_ID, so the inflated layout keeps its own id.
        stub.setInflatedId(-1);
        stub.inflate();
        // One listener, onClick, serves all four buttons and tells them apart by id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this); }
        // This screen has no shuffle, repeat or seeking.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        findViewById(R.id.seekbar).setEnabled(false);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        playlistExpandable = Playlist.isExpandable(this, R.array.Audio29220_track_types, R.array.Audio29220_track_files);
        // While the playlist manager is busy, its broadcasts fill the list.
        if (!Audio29220_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (playlistExpandable) {
                loadPlaylist(); }
            else
            {
                // For a non-expandable list, it is built directly from the four resource arrays.
                Playlist.PlaylistBuilder builder = newBuilder().fromResources(this, R.array.Audio29220_track_files,
                        R.array.Audio29220_track_titles, R.array.Audio29220_track_descriptions, R.array.Audio29220_track_types);
                setPlaylist(builder.build());
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (!serviceBound)
        {
            Intent servicesIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this, AudioService.class);
            servicesIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running; the intent
            // carries the START action and player type 0.
            bindService(servicesIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
        filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each registration in onStart is paired with an unregister in onStop.
        broadcastManager.registerReceiver(audioReceiver, filter);
        // Playlist broadcasts use the manager's own action prefix.
        String prefix = Audio29220_PlaylistManager.getActionPrefix();
        filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The list is saved only when it is file-backed and the manager is not already saving or
        // expanding it.
        if (playlistExpandable && !Audio29220_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist(); }
        if (serviceBound)
        {
            unbindService(playbackConnection);
            // Reset here because onServiceDisconnected is not called on a normal unbind.
            serviceBound = false;
        }
        broadcastManager.unregisterReceiver(audioReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
    }

    @Override
    protected void onDestroy()
    {
        // The running lookup is cancelled with interruption allowed and forgotten, along with the
        // pending item.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        super.onDestroy();
    }

    //==============================================================================================
    // Playlist
    //==============================================================================================

    private Playlist.PlaylistBuilder newBuilder()
    {
        // Both the resource path and expansion use this builder, so their lists share path, load
        // mode and id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_FOLDER;
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.id = getClass().getName();
        return builder;
    }

    /** Shows the list; the service follows when it holds no list or this screen's list. */
    private void setPlaylist(Playlist newList)
    {
        // updateService is decided before playlist changes, so it compares against the list shown
        // until now; for example, if the service plays this screen's old instance, it is switched
        // to the new one.
        boolean updateService = audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // On first load, a list equal to the service's is replaced by the service's own instance,
        // which keeps its index and state.
        if (playlist == null && audioService != null && newList.isSamePlaylist(audioService.getPlaylist()))
        {
            newList = audioService.getPlaylist();
        }
        playlist = newList;
        refreshAdapter();
        if (updateService)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    private void refreshAdapter()
    {
        // The adapter is created once; later lists are swapped into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio29220)); }
        else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist); }
    }

    private void loadPlaylist()
    {
        Intent intent = new Intent(Audio29220_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Audio29220_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // A saved list up to one day old is used as it is.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
        // Only a request is sent; playlistReceiver handles the broadcasts that come back.
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent(Audio29220_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio29220_PlaylistManager.class);
        // A list from the bare shared builder becomes the manager's current list before the expand
        // request is sent.
        Audio29220_PlaylistManager.setCurrentPlaylist(newBuilder().build());
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio29220_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio29220_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio29220_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio29220_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(Audio29220_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Audio29220_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // The list to save is handed over as the manager's current list before the request.
        Audio29220_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //==============================================================================================
    // Playback
    //==============================================================================================

    private boolean isPlayingPlaylist()
    {
        // False, for example, while the service is unbound or plays another screen's list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void sendToService(String action, int index)
    {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // -1 means no index, so the extra is left out.
        if (index != -1) {
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index); }
        startService(intent);
    }

    @Override
    public void onClick(View v)
    {
        if (audioService == null || playlist == null) {
            return; }
        int id = v.getId();
        if (id == R.id.play)
        {
            // Play first hands this list to the service and resets retries, so play always starts
            // on this screen's list at its cursor.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            sendToService(audioService.getPlayAction(), playlist.getCurrentIndex());
        }
        else if (id == R.id.pause) {
            sendToService(audioService.getPauseAction(), -1); }
        // Previous and next move the service only when it plays this list; otherwise only the
        // cursor moves.
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist()) {
                sendToService(audioService.getPreviousAction(), -1); }
            else
            {
                playlist.previous();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist()) {
                sendToService(audioService.getNextAction(), -1); }
            else
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onTrackClick(int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), or an unbound service is
        // ignored.
        if (index < 0 || audioService == null) {
            return; }
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        // Auto-play is turned off before the play action for the chosen track is sent.
        audioService.setAutoPlay(false);
        sendToService(audioService.getPlayAction(), index);
    }

    private void updatePlaybackUi()
    {
        boolean ours = isPlayingPlaylist();
        // Playing means this list is in the service and it is neither stopped nor paused; pause
        // then shows instead of play.
        boolean playing = ours && !audioService.isStopped() && !audioService.isPaused();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // Another list, or no service, shows the no-track text.
        setTrackTitle(ours ? audioService.getNowPlayingText() : getString(R.string.no_track));
    }

    private void setTrackTitle(String text)
    {
        ((TextView) findViewById(R.id.track_title)).setText(text);
    }

    @Override
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu)
    {
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Of the player menu, this screen handles Stop.
        for (int id : new int[] {R.id.share, R.id.refresh, R.id.shuffle_mode, R.id.repeat_mode, R.id.goto_current_track}) {
            menu.removeItem(id); }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.stop && audioService != null)
        {
            sendToService(audioService.getStopAction(), -1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //==============================================================================================
    // Track info
    //==============================================================================================

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Rows with no item get no menu.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Group 6 marks the track-info entry, and the item id carries the row index that
            // onContextItemSelected reads back.
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Any other menu item, or an index no longer in the list, goes to the default handling.
        if (item.getGroupId() != 6 || playlist == null || playlist.getItem(item.getItemId()) == null) {
            return super.onContextItemSelected(item); }
        // onPrepareDialog of the progress dialog starts the lookup for pendingItem.
        pendingItem = playlist.getItem(item.getItemId());
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    private boolean isNewTrackInfo(String uri)
    {
        // For example, once lastBadHtml holds a stream's uri, that uri gives false; a null uri
        // always gives false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** A stream's SHOUTcast status (or none); called by Audio29220_TrackInfoDownloadListener, on any thread. */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        // Task and pending item are cleared at once on the calling thread, before the UI work is
        // posted.
        trackInfoTask = null;
        pendingItem = null;
        // Posted to the UI-thread handler because the caller may be a worker thread and dialogs
        // must change on the UI thread.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                String sep = System.getProperty("line.separator");
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                trackTitle = item.title;
                trackShoutcast = "";
                // The empty marker is compared by reference, so only the object returned by
                // empty() counts as no data.
                if (metadata != null && metadata != ShoutcastMetadata.empty())
                {
                    if (metadata.getSongTitle().length() > 0) {
                        // For example, item title "A" and song "B" give "A", a blank line, then
                        // "B".
                        trackTitle = item.title + sep + sep + metadata.getSongTitle(); }
                    // A status of 0 reads as offline and any other value as online; each statistic
                    // goes on its own line.
                    trackShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // Streams carry no artist, album or year here, so these are cleared to keep an
                // earlier track's values from showing.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // The label is "Valid 7.html" unless the item's uri is null or equals lastBadHtml.
                Analytics.trackEvent("Audio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == DIALOG_TRACK_INFO)
        {
            // Inflated on each creation of the dialog; onPrepareDialog fills it every time it is
            // shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear showingTrackInfo so the flag follows the
                            // dialog.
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
        }
        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // The running lookup is cancelled and both references are cleared.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                    }
                    // Removed rather than dismissed, so the next request creates it anew.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
            showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
            showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
            final View content = trackInfoView.findViewById(R.id.scrollview);
            // The scroll is posted so it runs after the view has been laid out with the new text.
            content.post(new Runnable()
            {
                @Override
                public void run()
                {
                    content.scrollTo(0, trackInfoScrollY);
                }
            });
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // The lookup starts each time the progress dialog shows; its helper closes the dialog.
            AudioItem item = pendingItem;
            if (item == null)
            {
                // Without an item the lookup stops and the error helper is posted.
                handler.post(new Audio29220_TrackInfoErrorRunnable(this));
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
            if (item.type.isLiveStream())
            {
                // A stream whose uri failed before skips the fetch and goes straight to
                // showTrackInfo with the empty marker, so only title and description show.
                if (!isNewTrackInfo(item.uri))
                {
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio29220_TrackInfoDownloadListener(this, item));
                // The task is stored before execute so a cancel can reach it at once.
                trackInfoTask = fetchTask;
                fetchTask.execute(item.uri);
                return;
            }
            Audio29220_TrackMetadataListener callback = new Audio29220_TrackMetadataListener(this, item);
            // Non-stream items are read from an asset file or else remotely; both report to the
            // same callback.
            if (item.isAsset())
            {
                AssetInfoTask assetTask = new AssetInfoTask(callback);
                trackInfoTask = assetTask;
                try
                {
                    String folder = playlist.folder;
                    // For example, folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
                    // folder opens the uri alone.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                    assetTask.execute(getAssets().openFd(path));
                }
                catch (IOException e)
                {
                    // openFd throws IOException, for instance when the asset is stored compressed;
                    // the fallback helper is then posted instead.
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingItem = null;
                    handler.post(new Audio29220_TrackInfoFallbackRunnable(this, item));
                }
                return;
            }
            // Any other non-stream item is looked up remotely by its uri.
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
            trackInfoTask = remoteTask;
            remoteTask.execute(item.uri);
        }
    }

    /** A track-info section shows only with a value. */
    private void showTrackInfoField(int headingId, int lineId, int textId, String value)
    {
        // For example, null or "" hides heading, line and text, while "Rock" shows all three.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }
}

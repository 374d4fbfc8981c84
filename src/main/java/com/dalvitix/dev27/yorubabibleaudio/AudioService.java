/*
 * Plays a shared Playlist on the main thread through a small state machine (Stopped, Preparing,
 * Playing, Paused); every change goes through setState, which mirrors the state into the playlist
 * and broadcasts it. Requests arrive as start intents or as calls through the binder, and play,
 * skip, completion and error retries all end in prepare, which releases the old player, picks an
 * asset, cached file or network source, and calls prepareAsync. onPrepared starts playback unless
 * a pause came in meanwhile. A PLAY request for a playlist the service does not hold registers a
 * receiver for the manager's broadcasts and fires the load intent; the loaded playlist is handed
 * over through a static field. The fields retryCount, autoPlay and resumePosition let an errored
 * track be prepared again from where it stopped.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev27.yorubabibleaudio.Playlist.PlaylistMode;
import com.dalvitix.dev27.yorubabibleaudio.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a MediaPlayer. The audio screens bind to it (START),
 * hand it their playlist with setPlaylist and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents; it reports through local broadcasts (STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR). Play order and repeat are the playlist's.
 *
 * Bundled tracks are played from the assets (playlist folder + "/" + uri), downloaded ones from
 * the download cache, anything else is streamed from its URI. A PLAY intent that names a playlist
 * the service does not hold (the one AudioCacheService fires after a download) makes the service
 * load that playlist through the intent's PLAYLIST_LOAD_INTENT first.
 *
 * Runs on the main thread; only onPlaylistLoaded and onPlaylistExpanded are called from the
 * playlist managers' worker threads.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * STATE_CHANGED carries name(), so renaming a constant changes the value receivers see.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, broadcast and extra name starts with this prefix; receivers must use the same
     * full strings.
     */
    private static final String PREFIX = "com.dalvitix.dev27.yorubabibleaudio.";
    // actions
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    // broadcasts
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    // extras
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** The playlist id extra of the playlist managers' broadcasts. */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    /** The cache file every audio screen selects in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Milliseconds between POSITION_CHANGED broadcasts while a track plays.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;
    /** How often a track that fails to play is prepared again before the error is reported. */
    private static final int MAX_RETRIES = 2;

    /**
     * The last playlist a playlist manager loaded from its file. Written on the managers' worker
     * threads.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Failed attempts to play the current track. The screens reset it on every hand-over.
     */
    public int retryCount;
    /**
     * The player type of the last START or PLAY request (0; 3 for the radio screen); sent with
     * every STATE_CHANGED.
     */
    public int playerType;

    /**
     * Set in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A Handler created without a Looper binds to the creating thread's looper, which is the main
     * thread here, so positionRunnable runs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * A new player is created for every prepared track; it is null while stopped.
     */
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; getCurrentPosition, getDuration and seekTo query
     * the player only while it is set.
     */
    private boolean prepared;
    /** False when a pause arrived while the track was still preparing. */
    private boolean startWhenPrepared;
    /**
     * Set in prepare; it is left unchanged by stop, which is why isStreaming also checks
     * currentItem.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * Compared by identity in play, so another instance of the same track is prepared anew.
     */
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * Used when there is no playlist; otherwise the playlist's own modes win.
     */
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    /**
     * A resume request: the next prepared track starts at resumePosition instead of the start.
     * Cleared before every explicit play.
     */
    private boolean autoPlay;
    /**
     * Milliseconds; it is used only when autoPlay is set and is reset in onPrepared.
     */
    private int resumePosition;
    // A PLAY request waiting for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * -1 means no index was given, and play then uses the playlist's current track.
     */
    private int pendingIndex = -1;
    /**
     * Non-null only while a playlist load is pending; cancelPlaylistRequest unregisters it.
     */
    private BroadcastReceiver playlistReceiver;

    private final Runnable positionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The chain stops rescheduling itself once the state leaves Playing; pause and
            // releasePlayer also remove it directly.
            if (player != null && state == PlaybackState.Playing)
            {
                sendPosition();
                // Reposts itself, so one post from startPositionUpdates yields a position every
                // second.
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    //==============================================================================================
    // Calls from the playlist managers (worker threads)
    //==============================================================================================

    /**
     * A manager read a fresh playlist from its file. A PLAY request waiting for this playlist
     * takes it when the manager's PLAYLIST_LOADED broadcast arrives.
     */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        // A plain volatile write; when two managers load one after the other, the later playlist
        // wins.
        loadedPlaylist = playlist;
    }

    /**
     * A manager replaced this (original) playlist with an expanded one, so a loaded copy of it is
     * out of date.
     */
    public static void onPlaylistExpanded(Playlist original)
    {
        Playlist loaded = loadedPlaylist;
        // Clearing the hand-over means the next PLAY for that playlist has the manager load it
        // again.
        if (loaded != null && loaded.isSamePlaylist(original)) {
            loadedPlaylist = null; }
    }

    //==============================================================================================
    // Service
    //==============================================================================================

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding can carry the player type too; without the extra the last value stays.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType); }
        // The binder is created anew for each bind and wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType); }
            String action = intent.getAction();
            // Unknown actions and intents without an action fall through and are ignored.
            if (ACTION_PLAY.equals(action)) {
                onPlayRequest(intent); }
            else if (ACTION_PAUSE.equals(action)) {
                pause(); }
            else if (ACTION_STOP.equals(action)) {
                stop(); }
            else if (ACTION_NEXT.equals(action)) {
                skip(true); }
            else if (ACTION_PREVIOUS.equals(action)) {
                skip(false); }
        }
        // START_NOT_STICKY: after the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Unregisters any pending playlist receiver, so a late manager broadcast does not reach a
        // destroyed service.
        cancelPlaylistRequest();
        releasePlayer();
        currentItem = null;
        // A last STATE_CHANGED, so the screens show playback as stopped.
        setState(PlaybackState.Stopped);
        super.onDestroy();
    }

    //==============================================================================================
    // API for the audio screens
    //==============================================================================================

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getNextAction() { return ACTION_NEXT; }

    public String getPreviousAction() { return ACTION_PREVIOUS; }

    /** May be null. */
    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The service plays this list from now on; TRACK_INDEX of the next PLAY is an index into it.
     * The caller keeps sharing the instance, so index, order and state stay in step.
     */
    public void setPlaylist(Playlist playlist)
    {
        if (playlist != null)
        {
            // When it is the same playlist as the current one, the new instance takes over the
            // service's playback state; the repeat and play-order modes are copied from the list
            // in every case.
            if (playlist.isSamePlaylist(this.playlist)) {
                playlist.state = state; }
            repeatMode = playlist.repeatMode;
            playlistMode = playlist.playlistMode;
        }
        // Null is accepted; play and skip then do nothing, and the mode fields keep their last
        // values.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track plays from the network rather than from a local file. */
    public boolean isStreaming()
    {
        // streaming keeps its value after stop, so currentItem, which stop clears, decides the
        // answer.
        return currentItem != null && streaming;
    }

    /** True once the current track is prepared (playing or paused). */
    public boolean hasTrack()
    {
        return player != null && prepared;
    }

    /** The item being played, or null. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** Milliseconds; -1 when no position is known. */
    public int getCurrentPosition()
    {
        // The player is asked for a position only once prepared; before that the answer is -1.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds; -1 when unknown (no track, or a live stream). */
    public int getDuration()
    {
        if (!hasTrack()) {
            return -1; }
        int duration = player.getDuration();
        // A duration of zero or below, as reported for a live stream, becomes -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position)
    {
        if (hasTrack())
        {
            // The new position is broadcast at once rather than at the next one-second update.
            player.seekTo(position);
            sendPosition();
        }
    }

    public RepeatMode getRepeatMode()
    {
        // The playlist's mode wins when there is a playlist; the field is the fallback.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public PlaylistMode getPlaylistMode()
    {
        return playlist != null ? playlist.playlistMode : playlistMode;
    }

    public void setRepeatMode(RepeatMode repeatMode)
    {
        // Stored in both places, so the mode survives setPlaylist(null) and applies to the current
        // list at once.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode; }
    }

    //==============================================================================================
    // Requests
    //==============================================================================================

    private void onPlayRequest(Intent intent)
    {
        // With no TRACK_INDEX, -1 plays the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request without a playlist id is always for the playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            // The request is for a playlist this service does not hold: take the one a manager
            // loaded last if it is that playlist, otherwise have it loaded first.
            Playlist loaded = loadedPlaylist;
            if (loaded == null || !playlistId.equals(loaded.id))
            {
                // Any earlier play is not touched here; requestPlaylist sends an error at once
                // when the request lacks its load extras.
                requestPlaylist(intent, playlistId, index);
                return;
            }
            adoptPlaylist(loaded);
        }
        // The request is served now, so any playlist load still pending is dropped.
        cancelPlaylistRequest();
        play(index);
    }

    /**
     * Plays the track at index of the playlist (-1: the current track, or the first). A paused
     * track is resumed; a track that is already playing or preparing is left alone.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0) {
            return; }
        if (index < 0) {
            // The current index may be invalid, for example on a fresh list, and the next check
            // then falls back to the first track.
            index = playlist.getCurrentIndex(); }
        if (!playlist.isValidIndex(index)) {
            index = 0; }

        AudioItem item = playlist.getItem(index);
        // The same item instance while not stopped means a resume or nothing at all; playing or
        // preparing is left as it is.
        if (item != null && item == currentItem && state != PlaybackState.Stopped)
        {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused)
            {
                if (prepared)
                {
                    player.start();
                    setState(PlaybackState.Playing);
                    startPositionUpdates();
                }
                else
                {
                    // The track was paused while preparing; setting the flag again makes
                    // onPrepared start it.
                    startWhenPrepared = true;
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        // Every other case, such as another track or a stopped service, builds a new player.
        prepare(index);
    }

    /** A track that is still preparing stays paused once prepared. */
    private void pause()
    {
        // Stopped and Paused states ignore pause.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            stopPositionUpdates();
            setState(PlaybackState.Paused);
            // A final position, so the screens show where playback stopped.
            sendPosition();
        }
        else if (state == PlaybackState.Preparing)
        {
            // onPrepared will not start the player; the state shows Paused while preparation
            // finishes in the background.
            startWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        cancelPlaylistRequest();
        releasePlayer();
        currentItem = null;
        nowPlayingText = getString(R.string.no_track);
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; a service that screens are still bound to stays alive
        // until they unbind.
        stopSelf();
    }

    /**
     * Next or previous track of the playlist's play order. Nothing happens when the playlist's
     * cursor does not move (at either end without repeat).
     */
    private void skip(boolean forward)
    {
        if (playlist == null || playlist.size() == 0) {
            return; }
        int index = playlist.getCurrentIndex();
        if (forward) {
            playlist.next(Playlist.AdvanceReason.MANUAL); }
        else {
            playlist.previous(); }
        // For example, on the last track without repeat, next leaves the index where it was, and
        // nothing else changes.
        if (playlist.getCurrentIndex() == index) {
            return; }
        retryCount = 0;
        // A manual skip starts the new track from its beginning and with a fresh retry count.
        autoPlay = false;
        prepare(playlist.getCurrentIndex());
    }

    //==============================================================================================
    // Player
    //==============================================================================================

    private void prepare(int index)
    {
        // The playlist's cursor is moved first, so it matches the item being prepared.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The old player is released before the new one is created; callbacks that it still
        // delivers fail the mp != player checks.
        releasePlayer();
        if (item == null)
        {
            // A missing item ends playback completely, including stopSelf.
            stop();
            return;
        }
        currentItem = item;
        // An item without a title shows its URI instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                String folder = playlist.folder;
                // For example, folder "gen" and URI "01.mp3" give "gen/01.mp3"; a null or empty
                // folder leaves the URI alone.
                String assetName = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(assetName);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); }
                finally {
                    // setDataSource has finished with the descriptor when it returns, so the
                    // descriptor is closed here on both success and failure.
                    afd.close(); }
                streaming = false;
            }
            else
            {
                // A downloaded copy is preferred; without one the track is streamed from its URI.
                String cachedPath = getCachedFilePath(item.uri);
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            // Set before prepareAsync, so a pause that arrives during preparation can clear it.
            startWhenPrepared = true;
            setState(PlaybackState.Preparing);
            // Returns at once; either onPrepared or onError follows on the main thread.
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | SecurityException ex)
        {
            ex.printStackTrace();
            // An exception without a message reports the now-playing text instead.
            fail(ex.getMessage() != null ? ex.getMessage() : nowPlayingText);
        }
    }

    /** The downloaded file of a track, or null if it is not in the download cache. */
    private static String getCachedFilePath(String uri)
    {
        // Null when AudioCacheService has not registered this file, and every non-asset track is
        // then streamed.
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILE);
        // Both a pinned entry and an existing file are needed; a pinned entry whose file has gone
        // is streamed.
        if (cache != null && cache.isCached(uri))
        {
            String path = cache.getFilePath(uri);
            if (new File(path).exists()) {
                return path; }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Callbacks from a released or replaced player are ignored.
        if (mp != player) {
            return; }
        prepared = true;
        // Only an error retry sets autoPlay; for example, a failure at 42000 ms makes the retry
        // seek to 42000.
        if (autoPlay && resumePosition > 0) {
            player.seekTo(resumePosition); }
        // Both are cleared, so the next track starts from zero.
        autoPlay = false;
        resumePosition = 0;
        // False when a pause arrived while preparing; the player then stays prepared and Paused.
        if (startWhenPrepared)
        {
            player.start();
            setState(PlaybackState.Playing);
            startPositionUpdates();
        }
    }

    /**
     * A finished track is played again when one track repeats; otherwise the playlist moves on,
     * and the service stops at the end of a list that does not repeat.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player) {
            return; }
        retryCount = 0;
        // Without a playlist or a valid cursor there is nothing to continue with, so playback
        // stops.
        int index = playlist != null ? playlist.getCurrentIndex() : -1;
        if (playlist == null || !playlist.isValidIndex(index))
        {
            stop();
            return;
        }
        // Playlist.next always moves on (its only reason is MANUAL), so a repeated track is
        // kept here.
        RepeatMode mode = playlist.repeatMode;
        // ONE_TRACK keeps the index, so the same track is prepared again.
        if (mode != RepeatMode.ONE_TRACK)
        {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            // The cursor did not move and nothing repeats, so this was the end of the list; for
            // example, with three tracks and no repeat, finishing index 2 stops.
            if (playlist.getCurrentIndex() == index && mode == RepeatMode.OFF)
            {
                stop();
                return;
            }
        }
        // Even a repeated track gets a fresh player through prepare.
        prepare(playlist.getCurrentIndex());
    }

    /**
     * The track is prepared again, resuming where it was, up to MAX_RETRIES times; after that the
     * error is reported and playback stops.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp != player) {
            return true; }
        // A retry also needs a valid current index; otherwise the error is reported at once.
        if (retryCount < MAX_RETRIES && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
        {
            retryCount++;
            if (prepared) {
                // Taken only when prepared; a track that fails while still preparing resumes at
                // whatever resumePosition already holds.
                resumePosition = player.getCurrentPosition(); }
            autoPlay = true;
            // prepare releases the player that reported the error and builds a new one.
            prepare(playlist.getCurrentIndex());
        }
        else {
            // The detail reads as the now-playing text followed by the player's two error codes in
            // parentheses.
            fail(nowPlayingText + " (" + what + ", " + extra + ")"); }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /** Stops and reports the error; the message is sent after the state so it stays shown. */
    private void fail(String detail)
    {
        // stop broadcasts Stopped and ends the service before the error broadcast goes out.
        stop();
        sendError(getString(R.string.error_general, detail));
    }

    private void releasePlayer()
    {
        // Position updates stop before the release, so the runnable never reads a released player.
        stopPositionUpdates();
        // Cleared first, so hasTrack is false from here on.
        prepared = false;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void startPositionUpdates()
    {
        // Removing first keeps a single update chain even when playback starts twice in a row.
        handler.removeCallbacks(positionRunnable);
        handler.post(positionRunnable);
    }

    private void stopPositionUpdates()
    {
        // Pending updates are removed; the runnable also stops by itself once the state is no
        // longer Playing.
        handler.removeCallbacks(positionRunnable);
    }

    //==============================================================================================
    // Loading the playlist of a PLAY request
    //==============================================================================================

    /**
     * Fires the request's PLAYLIST_LOAD_INTENT and waits for the manager (PLAYLIST_MANAGER_PREFIX)
     * to report. The request's TITLE shows meanwhile.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index)
    {
        // A newer request replaces any pending one, together with its receiver.
        cancelPlaylistRequest();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Both extras are needed: one to start the load and one to know which broadcasts to wait
        // for.
        if (loadIntent == null || managerPrefix == null)
        {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // The pending id and index, and the receiver below, are in place before the load intent is
        // sent, so the manager's answer has something to match.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title); }

        // The actions are the manager's prefix plus "broadcast.X"; for example, a prefix "p."
        // gives "p.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        // Lets broadcasts that carry CATEGORY_DEFAULT match; an intent whose category is missing
        // from the filter does not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                onPlaylistManagerBroadcast(intent);
            }
        };
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            // Only starts the load; the answer arrives later through the receiver.
            loadIntent.send(); }
        catch (PendingIntent.CanceledException ex)
        {
            // A canceled PendingIntent ends the wait and reports that no playlist could be loaded.
            cancelPlaylistRequest();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void onPlaylistManagerBroadcast(Intent intent)
    {
        String action = intent.getAction();
        // A broadcast that arrives after the request was canceled or served is ignored.
        if (pendingPlaylistId == null || action == null) {
            return; }
        if (action.endsWith(".PLAYLIST_LOADED"))
        {
            // The manager passed the playlist to onPlaylistLoaded before broadcasting.
            Playlist loaded = loadedPlaylist;
            // A broadcast for another playlist, or a hand-over that does not match the pending id,
            // is ignored, and the wait goes on.
            if (!pendingPlaylistId.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))
                    || loaded == null || !pendingPlaylistId.equals(loaded.id)) {
                return; }
            // Saved before cancelPlaylistRequest resets pendingIndex to -1.
            int index = pendingIndex;
            cancelPlaylistRequest();
            adoptPlaylist(loaded);
            play(index);
        }
        else
        {
            // NOT_LOADED and ERROR both end the wait with the same message.
            cancelPlaylistRequest();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void cancelPlaylistRequest()
    {
        pendingPlaylistId = null;
        pendingIndex = -1;
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /** A loaded playlist keeps the modes the service plays with; the file does not store them. */
    private void adoptPlaylist(Playlist loaded)
    {
        // Read before setPlaylist, so the values come from the old playlist or, without one, from
        // the service's fields.
        loaded.repeatMode = getRepeatMode();
        loaded.playlistMode = getPlaylistMode();
        // setPlaylist then copies these modes back into the service's fields.
        setPlaylist(loaded);
        // A new playlist starts with no retries and no pending resume.
        retryCount = 0;
        autoPlay = false;
    }

    //==============================================================================================
    // Broadcasts
    //==============================================================================================

    private void setState(PlaybackState state)
    {
        this.state = state;
        // The shared playlist mirrors the state, so screens reading the playlist see the same
        // value as the broadcast.
        if (playlist != null) {
            playlist.state = state; }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // The player type goes with every state change, so receivers can tell which screen's
        // player changed state.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void sendPosition()
    {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Callers call this only while a player exists: the position runnable, pause and seekTo.
        intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
        broadcast(intent);
    }

    private void sendError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    /** Local broadcast; the screens' filters carry CATEGORY_DEFAULT. */
    private void broadcast(Intent intent)
    {
        // Added to every broadcast, so only receivers whose filters include CATEGORY_DEFAULT get
        // it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast. onHandleIntent picks loadPlaylist, a builder-based expansion or
 * savePlaylist from the intent's action. createLoadIntent builds the load request. The latest
 * playlist is held in a static field, which broadcastPlaylist replaces just before announcing it.
 * Each step records a PlaylistStatus in the instance and in shared preferences, so other
 * components can query it through getStatus. A cancel request is caught in onStartCommand on the
 * main thread, so it can flag a loader or builder that is still running.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio29220_PlaylistManager extends IntentService {

    /**
     * Because this prefix contains no ".action", the replace that builds BROADCAST_PREFIX leaves
     * it unchanged. Requests and broadcasts therefore differ only in their "action." or
     * "broadcast." suffix.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.Audio29220.PlaylistManager.";

    /**
     * Name of the preferences file where setStatus stores the latest status under the key STATUS,
     * for getStatus to read back.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev27.yorubabibleaudio.Audio29220.PlaylistManager";

    /**
     * Actions performed by this service
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * These are the parameters passed into Audio29220_PlaylistManager
     */
    private static final String KEY_PREFIX =
            "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.";

    private static final String EXTRA_PLAYLIST_ID =
            KEY_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILENAME =
            KEY_PREFIX + "FILENAME";

    private static final String EXTRA_TITLES_RES_ID =
            KEY_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_FILES_RES_ID =
            KEY_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            KEY_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            KEY_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Maximum age of the stored file that a load will accept. When the extra is absent the limit
     * is one day; zero or less accepts any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            KEY_PREFIX + "MAX_AGE_MILLISECS";


    /**
     * Asks for the expanded playlist to be written to EXTRA_FILENAME; it is ignored when that
     * filename is empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            KEY_PREFIX + "SAVE_AFTER_EXPANDING";


    /**
     * Messages broadcast from Audio29220_PlaylistManager
     */
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX.replace(".action","");

    /**
     * Added to every broadcast, so a receiver's IntentFilter must list this category to match.
     */
    private static final String CATEGORY = Intent.CATEGORY_DEFAULT;


    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX  + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "broadcast.ERROR";


    /**
     * Return values passed into broadcasts
     */
    private static final String STATUS =
            KEY_PREFIX + "STATUS";


    /**
     * Members
     */
    private static Playlist
        currentPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread, while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus
        status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager
        broadcastManager;

    /**
     * Replaced by each load or save, and flagged cancelled from the main thread by onStartCommand
     * and onDestroy.
     */
    private volatile Playlist.PlaylistLoader
        playlistFile;

    private volatile Playlist.PlaylistBuilder
        playlistBuilder;

    /**
     * Set by a cancel request and never cleared. Any later load or expansion handled by the same
     * instance is therefore reported as cancelled.
     */
    private volatile boolean
        cancelled;


    /**
     * Constructor
     */
    public Audio29220_PlaylistManager() {

        // Names the worker thread that runs onHandleIntent.
        super("Audio29220_PlaylistManager");
    }


    /**
     * Methods
     */

    @Override
    public void onCreate() {

        super.onCreate();
        // All outgoing broadcasts go through this manager, so they stay within the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish. Only a running or pending load is cancelled, by
        // setting the loader state directly.
        if (status != PlaylistStatus.SAVING)
            if (playlistFile != null)
                if (playlistFile.isRunning() || playlistFile.isPending())
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // The builder is cancelled whatever the status, including during a save that follows an
        // expansion.
        if (playlistBuilder != null)
            if (playlistBuilder.isRunning() || playlistBuilder.isPending())
                playlistBuilder.cancel();

        super.onDestroy();
    }


    /**
     * Static so the playlist outlives each service instance; expansion and SAVE both start from
     * this value.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Handled here on the main thread, because onHandleIntent would only see it after the
            // running request returns. The intent is still queued by super, but no branch in
            // onHandleIntent matches it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();
                // Stopping the service triggers onDestroy, which cancels any loader or builder
                // still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio29220_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing.
                long maxAgeMillisecs =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                86400000L); // one day
                // A null or empty filename fails before any file access, with status
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(
                        filename,
                        maxAgeMillisecs);
                // Checked after loading, so a cancel that arrives during the load overrides
                // whatever result or status loadPlaylist produced.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylist(
                            BROADCAST_PLAYLIST_LOADED,
                            filename,
                            playlist);
                }
                else {
                    // A playlist not loaded covers stale, missing or unreadable files, and STATUS
                    // tells which. For example, STATUS is STALE for a file older than the limit.
                    // It stays LOADING when the loader failed without throwing.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(CATEGORY);
                    notLoaded.putExtra(STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoaded);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                // Captured once so the whole expansion uses one base playlist; with none, the
                // request fails in the outer else below.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Each resource id defaults to 0 when the extra is absent.
                    filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a null one does not. With the flag
                    // set and no filename, savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancelled before any builder is made, so only the status and error broadcast
                    // are produced.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        // no playlist is built, so the checks below are skipped
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null && oldPlaylist != null) {
                            // The new builder keeps the old id and title plus the metadata copied
                            // below. Its track data comes from the four string-array resources
                            // named in the intent.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    oldPlaylist.id,
                                    oldPlaylist.title);
                            if (playlistBuilder != null) {
                                // retrieve track info from string-array resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.author = oldPlaylist.author;
                                builder.generation = oldPlaylist.generation;
                                builder.language = oldPlaylist.language;
                                builder.version = oldPlaylist.version;
                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrives while the builder ran is reported in place of any
                    // built playlist.
                    if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the previous playlist here, before
                        // broadcastPlaylist below makes the expanded one current.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        broadcastPlaylist(
                                BROADCAST_PLAYLIST_EXPANDED,
                                null,
                                playlist);
                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or ERROR.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand, so the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. With no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Loads through a new loader kept in playlistFile, so a cancel can reach it, and returns the
     * playlist only when it is fresh enough. A stale, missing or unreadable file returns null with
     * a matching status. A cancelled or failed load returns null and leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so the age is measured from when this request
                // started.
                final long currentDateInMilliseconds = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) return null;
                final long playlistFileAgeInMilliseconds = currentDateInMilliseconds - playlistFile.timestamp;
                // For example, with a one-day limit a file stamped two hours ago has an age of
                // 7200000 and is FRESH. One stamped two days ago has an age of 172800000 and is
                // STALE. A timestamp in the future gives a negative age, which is STALE unless the
                // limit is zero or less.
                if (maxAgeMillisecs <= 0 ||
                        (playlistFileAgeInMilliseconds >= 0 &&
                                playlistFileAgeInMilliseconds <= maxAgeMillisecs)) {
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears only of fresh playlists; stale ones are never read.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Writes through a loader built from the playlist, kept in playlistFile. Success returns early
     * after the SAVED broadcast. Invalid input and an IOException both fall through to one
     * ERROR_SAVING status and error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // save playlist file
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(CATEGORY);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Makes the playlist current before sending, so receivers that call getCurrentPlaylist see it.
     * A null action or playlist sends nothing and leaves currentPlaylist unchanged.
     */
    private  void broadcastPlaylist(String action, String filename, Playlist playlist) {

        if (action != null &&
                playlist != null) {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(CATEGORY);
            currentPlaylist = playlist;
            if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the name of the status set just before, so receivers can tell causes apart, such as
     * CANCELLED_LOADING versus ERROR_LOADING.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY);
        intent.putExtra(STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * commit writes synchronously, so the stored status is in place before any broadcast that
     * follows it.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status stored by any instance, and works without the service running. It
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper androidAppContextOrContextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = androidAppContextOrContextWrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    settings.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper androidAppContextOrContextWrapper) {

        return (getStatus(androidAppContextOrContextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper androidAppContextOrContextWrapper) {

        PlaylistStatus status = getStatus(androidAppContextOrContextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save is running, or an expansion that may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper androidAppContextOrContextWrapper) {

        PlaylistStatus status = getStatus(androidAppContextOrContextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Broadcast names begin with this same prefix, so other classes can build matching names from
     * it.
     */
    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }
}

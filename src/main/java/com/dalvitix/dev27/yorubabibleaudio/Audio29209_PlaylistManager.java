/*
 * An IntentService that runs load, expand and save requests for a Playlist on its worker thread,
 * one intent at a time through onHandleIntent, and reports each outcome as a local broadcast.
 * Every step also writes a status to private shared preferences, so other components can poll it
 * through getStatus and the is* helpers. The current playlist lives in a static field shared
 * across the process: a successful load replaces it, expansion reads it, builds a larger playlist
 * from four string-array resources and replaces it, and saving writes it out. Cancel intents are
 * acted on in onStartCommand on the calling thread, so they reach the loader or builder while a
 * queued job is still running.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Worker thread to load, expand and save {@link Playlist}s in the background.
 * Methods are also provided to determine the current status of these operations, as kept in
 * shared preferences.
 * The current "master"/"base" playlist is saved as a member of the Audio29209_PlaylistManager class. Clients can obtain
 * a reference to the current "master"/"base" using {@link #getCurrentPlaylist()}.
 */
public class Audio29209_PlaylistManager extends IntentService {

    /**
     * Action and broadcast strings all begin with the text returned by getActionPrefix, so a
     * receiver can match them by that prefix.
     */
    private static final String ACTION_LOAD =
            "com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a prefix without the Audio29209 segment, so they do not begin with
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME =
            "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A single key in this preferences file holds the name of the latest PlaylistStatus constant.
     */
    private static final String PREFS_NAME =
            "com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The master/base playlist at any given time
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read and cancel them from the main thread. The same playlistStore field holds the
     * loader for a load and also for a save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent. It is checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, read when a not-loaded broadcast or an error
     * broadcast is built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Audio29209_PlaylistManager() {
        super(Audio29209_PlaylistManager.class.getSimpleName());
    }

    /**
     * Cause the argument to become the current "master"/"base" playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Only replaces the static reference: it neither changes the status nor sends a broadcast.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, because every result and error is broadcast
        // through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * The loader is left alone while status is SAVING, so a save in progress is not cut off. A
     * pending or running builder is always cancelled.
     */
    @Override
    public void onDestroy() {
        //noinspection ConstantConditions
        if (status != PlaylistStatus.SAVING
                && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        //noinspection ConstantConditions
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy, so the flag and the loader or
        // builder state change at once rather than after the queue drains.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super and queued; onHandleIntent then treats it as
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads, expands or saves a playlist depending on the intent's action
     * @param intent intent containing the action and its extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day. createLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is discarded and currentPlaylist is kept.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist. The status stays FRESH, as
                        // loadPlaylist set it.
                        if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename is reported as an error without attempting a load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot keeps expansion working on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist primaryPlaylist = currentPlaylist;
                if (primaryPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String primaryPlaylistId = primaryPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // An absent extra gives id 0. Each id is passed to getStringArray below, which
                    // throws Resources.NotFoundException for an id that does not exist.
                    final int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test, but savePlaylist then rejects it and ends with ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the build starts returns early, leaving
                    // currentPlaylist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, primaryPlaylist.id);
                        return;
                    } else if (primaryPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before building, so a cancel from
                            // onStartCommand can reach the builder during addTracks and build.
                            expander = new Playlist.PlaylistBuilder(
                                    primaryPlaylist.id, primaryPlaylist.name);
                            if (expander != null) {
                                String[] discreteFiles =
                                        resources.getStringArray(filesArrayResourceId);
                                String[] discreteTitles =
                                        resources.getStringArray(titlesArrayResourceId);
                                String[] discreteDescriptions =
                                        resources.getStringArray(descriptionsArrayResourceId);
                                String[] discreteTypes =
                                        resources.getStringArray(typesArrayResourceId);
                                // Location fields are copied from the primary playlist; only the
                                // track lists come from the resources.
                                expander.folder = primaryPlaylist.folder;
                                expander.language = primaryPlaylist.language;
                                expander.host = primaryPlaylist.host;
                                expander.remotePath = primaryPlaylist.path;
                                expandedPlaylist
                                        = expander.addTracks(discreteFiles, discreteTitles,
                                        discreteDescriptions, discreteTypes).build();
                            }
                        }
                    }
                    // Checked after the build, because a cancel may land while it runs; the built
                    // result is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, primaryPlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, primaryPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the primary playlist, and this happens before
                        // currentPlaylist switches to the expanded one.
                        AudioService.onPlaylistExpanded(primaryPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With a null currentPlaylist or a missing filename, savePlaylist overwrites this
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader finished without cancellation or failure and the
     * file is young enough; otherwise it returns null with the reason left in the status. The new
     * loader is stored in the field so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                //noinspection ConstantConditions
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long fileAge = now - playlistStore.timestamp;
                    // With maxAge one day (86,400,000 ms) and a timestamp two hours old, fileAge
                    // is 7,200,000 and the file counts as fresh. A timestamp in the future gives a
                    // negative age and is STALE, unless maxAge is 0 or less, which accepts any
                    // age.
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it. On success the status is SAVED and a saved
     * broadcast is sent. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast, which carries the filename when it is not
     * null.
     */
    private void savePlaylist(Playlist playlist, String remoteFilename) {
        if (playlist != null && remoteFilename != null && !"".equals(remoteFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, where onDestroy sees it but skips cancelling it because
            // the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            //noinspection ConstantConditions
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, remoteFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, remoteFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(remoteFilename, null);
    }

    /**
     * Sets the in-memory field first, then persists the value. commit writes synchronously, so a
     * reader in another component sees the new status once this returns, at the cost of blocking
     * the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * Gives UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences uiState = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (uiState != null && uiState.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(uiState.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers see only the last persisted status. After an expansion with saving, for
     * example, the status reads SAVING, so isExpanding is false but isSavingOrExpanding is true.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a max age of 0, so a saved file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio29209_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The broadcast carries the current status field, plus the filename and playlist id only when
     * each is non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the start of every action and broadcast string above, but not the extra keys.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev27.yorubabibleaudio.Audio29209.PlaylistManager.";
    }

}

/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread in response to
 * LOAD, EXPAND and SAVE actions, and reports each outcome as a local broadcast. The static
 * currentPlaylist carries state between intents: LOAD fills it with a fresh saved playlist, EXPAND
 * rebuilds it with tracks from string-array resources, and SAVE writes it out, so EXPAND and SAVE
 * depend on an earlier LOAD or setCurrentPlaylist. Every step records a PlaylistStatus in
 * SharedPreferences, which lets the static helpers such as isLoadingOrExpanding answer other
 * components without a service instance. CANCEL is intercepted in onStartCommand on the main
 * thread and flags the running loader or builder.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio32505_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors; stays null until a LOAD succeeds or
     * setCurrentPlaylist is called, and EXPAND fails with ERROR_EXPANDING while it is null.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent assigns it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread; loadPlaylist and savePlaylist both replace it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder used by the current EXPAND, kept in a field so a CANCEL on the main thread can
     * reach it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by CANCEL and not cleared afterwards, so it stays true for every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus also persists it, and broadcastError copies its
     * name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent is delivered, so the broadcast helpers can use
     * it without a null check.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Radio32505_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio32505_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running load on shutdown, but not while SAVING, because
        // savePlaylist also stores its save helper in loader and that write is left to finish; an
        // active builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can take
     * effect while onHandleIntent is still busy with a long LOAD or EXPAND that would otherwise
     * delay it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf without a start id asks the system to stop the service, which leads to
                // onDestroy and its own cancellation checks.
                stopSelf();
            }
        }

        // The base class queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // reaches the empty branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one queued intent at a time on the worker thread; every branch ends by setting a
     * status and sending at least one broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename
                        = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one
                // day; createLoadIntent passes 0 instead.
                final long maxAgeMillis
                        = intent.getLongExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (long) 1000 * 60 * 60 * 24);

                // A missing filename yields an error broadcast without a FILENAME extra, while an
                // empty string is still non-null and is included.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns because CANCEL can arrive at any
                // point during it; any of the three flags turns the result into CANCELLED_LOADING,
                // even if a playlist was read.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent
                                    .putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                                            filename);
                            broadcastIntent.putExtra(
                                    "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID",
                                    loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // no playlist was loaded; report the status
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                        // or still LOADING when the loader reported cancellation or failure
                        // without throwing.
                        broadcastIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the shared playlist, so it only succeeds after a LOAD or
                // setCurrentPlaylist has filled it.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is captured up front so each later error broadcast can name the playlist.
                final String readablePlaylistId = playlistToExpand.id;

                // Each of the four ids defaults to 0, so callers are expected to supply all of
                // them; each is resolved through getStringArray below.
                final int filesResId = intent
                        .getIntExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent
                        .getIntExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                final String filename = intent
                        .getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME");
                // Saving is requested only for a non-empty filename; a null filename still passes
                // this test, and savePlaylist then reports ERROR_SAVING, e.g. null plus
                // SAVE_AFTER_EXPANDING true ends in an ERROR_SAVING broadcast.
                final boolean saveAfterExpanding = (!"".equals(filename))
                        && intent
                        .getBooleanExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                // A CANCEL that arrived before building starts skips the resource reads entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the loaded playlist's id and title and is
                        // published in the field before the long resource reads, so a CANCEL can
                        // reach it.
                        expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
                                playlistToExpand.title);
                        if (expander != null) {
                            final String[] files = resources
                                    .getStringArray(filesResId);
                            final String[] titles = resources
                                    .getStringArray(titlesResId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            // Description, category, author and language are copied from the
                            // loaded playlist, and addTracks receives the four arrays in files,
                            // titles, descriptions, track-types order.
                            final Playlist.PlaylistBuilder builder = expander;
                            builder.description = playlistToExpand.description;
                            builder.category = playlistToExpand.category;
                            builder.author = playlistToExpand.author;
                            builder.language = playlistToExpand.language;
                            expandedPlaylist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancelled builder takes precedence over any result it returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, readablePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the playlist as it was before expansion, before
                    // currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(playlistToExpand);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting for the same reason as in LOAD.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(
                                "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on the same worker thread after the EXPANDED broadcast, moving
                    // the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, readablePlaylistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever is in currentPlaylist; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * @return a playlist only if it was loaded (i.e. exists and is fresh),
     * null otherwise (i.e. not saved, already cancelled/loading,
     * IOException).
     */
    private Playlist loadPlaylist(String fileName, final long maxAgeMillis) {
        // The time is read before the load starts, so the age is measured against that moment; the
        // freshness rule accepts any age when maxAgeMillis is 0 or less, otherwise age from 0 to
        // maxAgeMillis inclusive.
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load returns null without touching the status, which
                // therefore stays LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // loading was cancelled or failed
                    return null;
                }
                // Example: with the one-day default and a timestamp two hours old, age is
                // 7,200,000 ms and the playlist is FRESH; a timestamp in the future gives a
                // negative age and is treated as STALE.
                final long age = now - loader.timestamp;
                if (maxAgeMillis <= 0
                        || (age >= 0 && age <= maxAgeMillis)) {
                    // fresh playlist (exists and is not too old)
                    loadedPlaylist = loader.getPlaylist(Radio32505_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    // old playlist
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // playlist doesn't exist
                loadedPlaylist = null;
                // FileNotFoundException is a subclass of IOException, so this handler must stay
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // playlist could not be loaded
                loadedPlaylist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Every path that does not return after the success broadcast falls through to the
     * ERROR_SAVING report at the end: null playlist, null or empty filename, or an IOException
     * from save.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets onDestroy see the save, and onDestroy leaves it running while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Radio32505_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix()
                            + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // ERROR
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right after this
     * returns already reads the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored, otherwise the constant named by the
     * stored string.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus statusFromStorage = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = cw.getSharedPreferences(
                "com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            statusFromStorage = PlaylistStatus.valueOf(sharedPrefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusFromStorage;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Prefix for the action and broadcast names only; the extras use their own
     * "...PlaylistManager.extra." keys.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev27.yorubabibleaudio.Radio32505.PlaylistManager.";
    }

    /**
     * Always carries the current status name; FILENAME and PLAYLIST_ID are added only when
     * non-null, so receivers must handle their absence.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio32505_PlaylistManager.getActionPrefix()
                + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Builds an explicit LOAD intent for this service.
     */
    static Intent createLoadIntent(Context context, final String fileName) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Radio32505_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", fileName);
        // The expression evaluates to 0, and loadPlaylist treats a maximum age of 0 or less as
        // accepting a saved playlist of any age.
        loadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                (long) (0 * 1000 * 60 * 60 * 24));
        return loadIntent;
    }
}

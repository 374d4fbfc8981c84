/*
 * Loads a saved playlist from a file, expands the current playlist with tracks taken from
 * string-array resources, and saves playlists back to a file. It handles one request at a time on
 * a worker thread. Results go out as local broadcasts whose actions share the ACTION_BASE prefix.
 * Each step's status is held in a field and also written to shared preferences, so other
 * components can query it through the static helpers. The last loaded or expanded playlist is kept
 * in a static field that EXPAND and SAVE work on, so a LOAD or setCurrentPlaylist must come first.
 * A CANCEL request is acted on as soon as it arrives rather than after queued work.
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

public class Audio29183_PlaylistManager extends IntentService {

    /**
     * Request actions; createLoadIntent builds LOAD requests, and ACTION_CANCEL is acted on in
     * onStartCommand rather than in the worker.
     */
    private static final String ACTION_BASE = "com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager.";
    private static final String ACTION_LOAD   = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Every failure path sends BROADCAST_ERROR with the status name in EXTRA_STATUS, except a load
     * that just yields no playlist, which sends BROADCAST_PLAYLIST_NOT_LOADED instead.
     */
    public static final String BROADCAST_ERROR            = ACTION_BASE + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED  = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED  = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME                  = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE                   = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID              = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID       = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                    = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID              = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because the main thread reads these in onStartCommand and onDestroy to cancel them,
     * while onHandleIntent replaces them on the worker thread; store serves both loading and
     * saving.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so a playlist loaded by one run of the service is still what a later EXPAND or SAVE
     * works on after the service has stopped and been recreated.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a CANCEL request and read by the worker between steps.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio29183_PlaylistManager() {
        super("Audio29183_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio29183_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio29183_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a save in progress is not marked cancelled
        // by teardown; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Android calls this method upon new startService intents submitted after this
     * Service has started but before it finishes up and shuts down.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for each request before it is queued, while
        // onHandleIntent takes queued requests one by one; checking CANCEL here lets it reach a
        // load or expansion already running. The intent is still passed to super and queued, where
        // onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is 24 hours; createLoadIntent passes 0 instead,
                // which accepts a cached playlist of any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist returned just
                    // before a cancel is dropped and not made current.
                    if (cancelled
                            || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Broadcast a failure if the playlist could not be loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on success, so a failed load
                            // leaves the previous one for EXPAND and SAVE.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so the whole expansion works on one
                // playlist even if setCurrentPlaylist changes it meanwhile.
                Playlist partialPlaylist = currentPlaylist;
                if (partialPlaylist == null) {
                    // Broadcast a failure if there is no current playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is kept for the failure broadcasts below.
                    String playlistId = partialPlaylist.id;
                    // Each resource id defaults to 0, which no resource has, so callers must
                    // supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test: with the flag true, save becomes true, and savePlaylist later rejects
                    // the null with ERROR_SAVING after the expanded broadcast has gone out.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    } else // Actually expand the playlist.
                    if (partialPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new builder is made for each request and stored in the field
                            // before tracks are added, so a CANCEL arriving during addTracks can
                            // reach it.
                            expander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy all the metadata.
                                expander.description = partialPlaylist.description;
                                expander.publisher = partialPlaylist.publisher;
                                expander.imageUrl = partialPlaylist.imageUrl;
                                expander.copyright = partialPlaylist.copyright;
                                Playlist.PlaylistBuilder builder = expander.addTracks(files, titles, descriptions, trackTypes);
                                playlist = builder.build();
                            }
                        }
                    }
                    // Checked before the result, so a builder cancelled midway reports
                    // CANCELLED_EXPANDING even if build() still returned a playlist.
                    if ((expander != null && expander.isCancelled())) {
                        // The expansion task must have been cancelled midway; broadcast
                        // a failure.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the playlist as it was before expansion; the
                        // expanded one becomes current just below.
                        AudioService.onPlaylistExpanded(partialPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the expanded broadcast, so receivers see EXPANDED before
                        // any SAVED or save error.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Broadcast a failure if the playlist could not be expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a missing playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader for each load, stored in the field so a CANCEL from the main thread flags
        // this one.
        store  = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started, not after the file was read.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    // A non-positive max age accepts a cached playlist of any age.
                    if (maxAgeMillis > 0 && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected before any loader is made; the status and the error broadcast then both carry
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Held in store like a load, so a CANCEL flags it too, while onDestroy leaves it alone
            // because the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that the playlist was saved.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first so broadcasts sent right after carry the new value. commit() writes
     * synchronously, so getStatus in another component sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so callers need no service instance; with nothing stored yet it
     * returns UNKNOWN. Stored values are only enum names written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.Audio29183.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * These three checks use the last status written to preferences, not the field of a running
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * An explicit intent aimed at this service. A max age of 0 turns off the staleness check in
     * loadPlaylist, so a cached playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio29183_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Taking the status name from the field lets receivers tell a cancellation (CANCELLED_*) from
     * a failure (ERROR_*). The filename and playlist id extras are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast a failure.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets receivers recognise every action and broadcast of this service by the shared prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }
}

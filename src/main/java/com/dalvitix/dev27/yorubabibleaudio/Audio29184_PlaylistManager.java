/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and keeps a single static current playlist that other classes read and set. LOAD, EXPAND
 * and SAVE intents go through onHandleIntent. Each step records progress with setStatus, which
 * writes a volatile field and private SharedPreferences so the static query helpers can read the
 * status from any ContextWrapper. Results go out as local broadcasts. CANCEL is handled on the
 * main thread in onStartCommand, which flags the service and cancels the active loader or builder;
 * the worker checks these flags after each step. EXPAND works on whatever playlist is current, so
 * it fails unless a LOAD or setCurrentPlaylist has set one first.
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

public class Audio29184_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and replaced only after a load or expansion
     * succeeds; it stays null until then.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL and read by the worker between steps.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent load or save job so that the main thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder of an expansion in progress so that CANCEL or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private android.support.v4.content.LocalBroadcastManager localBroadcaster;

    public Audio29184_PlaylistManager() {
        super("Audio29184_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every outcome path reports through this
        // broadcaster.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that destroying the service does not interrupt
        // a write.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending())
                ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent joins the worker queue, so CANCEL acts at
        // once even while an earlier intent is still running. The CANCEL intent is still queued
        // afterwards and does nothing in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 24*60*60*1000 = 86,400,000 ms. createLoadIntent passes 0
                // instead, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty filename fails straight away with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns. A load that finishes after a
                    // CANCEL ends as CANCELLED_LOADING and is never published.
                    if ((!cancelled
                            && (loader == null || !loader.isCancelled()))
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result reports whatever status loadPlaylist left: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed without
                            // throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Fail if we don't have a Playlist object
                final Playlist original = currentPlaylist;
                Playlist expanded = null;
                if (original != null) {
                    final String origId = original.id;
                    // A missing extra yields 0, which getStringArray cannot resolve as a resource,
                    // so the lookup below would throw.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. Saving then reaches savePlaylist, which
                    // rejects null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(expandedFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before any building starts, so a
                            // CANCEL arriving during addTracks can reach it.
                            expander = new Playlist.PlaylistBuilder(original.id, original.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.description = original.description;
                                builder.category = original.category;
                                builder.subtitle = original.subtitle;
                                builder.artwork = original.artwork;
                                // The header fields come from the original playlist; the tracks
                                // come from the four parallel resource arrays.
                                expanded = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation takes priority over a finished build, so a playlist built after
                    // a CANCEL is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, origId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist before currentPlaylist is
                        // replaced with the expanded one.
                        AudioService.onPlaylistExpanded(original);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs synchronously on this worker thread after the EXPANDED
                        // broadcast has gone out, so the status moves on to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save in the background
                            savePlaylist(expanded, expandedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else {
                if (CANCEL.equals(action)) {
                    // Cancelling is handled in onStartCommand()
                }
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled, has not failed and is fresh
     * enough; every other case returns null with the reason left in status. On success it also
     * notifies AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // towards the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Check timestamp of playlist to see if it's fresh enough
                        final long age = now - loader.timestamp;
                        // Example: with maxAge 86,400,000 and a timestamp two days old, age is
                        // 172,800,000, which exceeds maxAge, so the result is STALE. A timestamp
                        // in the future gives a negative age and is also STALE. A maxAge of 0 or
                        // less skips the check.
                        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                            //-- If it's too old, consider it not cached locally
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass of it, so a missing file reports NOT_FOUND rather than a generic error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one that wraps the given playlist, and sets SAVING first so
     * onDestroy leaves it alone. Invalid arguments and write failures both fall through to
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(
                        preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the service is working in either of these two phases, based only on the last
     * persisted status.
     */
    static boolean isBusyLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the max age to 0, so any cached copy counts as fresh regardless of its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(LOAD, null, context, Audio29184_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Carries the current status so that receivers can tell a cancellation from a failure, and
     * includes the filename and id only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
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
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Actions and the preferences name are built on this prefix, which includes the class part.
     */
    private static final String packageName = "com.dalvitix.dev27.yorubabibleaudio.Audio29184";
    private static final String PREFS_NAME = packageName + ".PlaylistManager";
    private static final String ACTION_PREFIX =  packageName + ".PlaylistManager.";
    // Extras use a prefix without the class part of the action prefix
    private static final String EXTRA_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.";
    /**
     * Lets receivers build filters that match this service's broadcast actions.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }
    public static final String
        LOAD = ACTION_PREFIX + "action.LOAD"
        , EXPAND = ACTION_PREFIX + "action.EXPAND"
        , SAVE = ACTION_PREFIX + "action.SAVE"
        , CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Preferences key under which setStatus stores the enum name.
     */
    public static final String KEY_STATUS = "STATUS";
    public static final String
        BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"
        , BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"
        , BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"
        , BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"
        , BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"
        , EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"
    ;
    /**
     * Extra that carries the playlist file to load or save, and that is echoed back in the result
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
}

/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action. Load reads a stored playlist through a PlaylistLoader and checks its age. Expand builds
 * a new playlist from string-array resources with a PlaylistBuilder, optionally saving it
 * afterwards. Save writes the current playlist through a new PlaylistLoader. A result is kept in
 * the static currentPlaylist; every step goes through setStatus, which also persists the status so
 * the static getStatus helpers can read it from other components; cancel runs on the main thread
 * in onStartCommand.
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

public class Audio29226_PlaylistManager extends IntentService {
    /**
     * Loader used for both loading and saving; volatile because onStartCommand and onDestroy read
     * and change it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * In-memory copy of the last status set; it is also the value sent as EXTRA_STATUS in error
     * and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives this service instance, which stops itself once its intent
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent and never cleared, so after one cancel every later load or
     * expand handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio29226_PlaylistManager() {
        super("Audio29226_PlaylistManager");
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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a write in progress is not marked cancelled; a
        // loader that is loading is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent processes queued
            // intents one by one and would only reach a cancel after the running job ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours (86,400,000 ms) when the extra is absent; createLoadIntent
                // passes 0, which turns the age check in loadPlaylist off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                Playlist playlist = null;
                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                }

                // Cancellation is checked after loading and wins over any playlist that was
                // loaded.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            // set current playlist
                            Intent reqIntent = new Intent();
                            reqIntent.setAction(ACTION_PLAYLIST_LOADED);
                            reqIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            reqIntent.putExtra(EXTRA_FILENAME, filename);
                            reqIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(reqIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        Intent reqIntent = new Intent();
                        reqIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        reqIntent.addCategory("android.intent.category.DEFAULT");
                        reqIntent.putExtra(EXTRA_STATUS, status.name());
                        reqIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(reqIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Expanding requires a playlist loaded or set earlier; without one the request
                // ends with ERROR_EXPANDING.
                Playlist plref = currentPlaylist;
                if (plref == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = plref.id;

                // get xref of where to grab entries
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty filename and the flag; a null filename passes this test
                // but savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, plref.id);
                    return;
                } else if (plref != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder keeps the current playlist's id, title, prefix, subtitle,
                        // description and language, so the expanded playlist keeps its identity
                        // while gaining the tracks from the resource arrays.
                        playlistBuilder = new Playlist.PlaylistBuilder(plref.id, plref.playlistTitle);

                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistBuilder.resourcePrefix = plref.resourcePrefix;
                            playlistBuilder.subtitle = plref.subtitle;
                            playlistBuilder.description = plref.description;
                            playlistBuilder.language = plref.language;
                            playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Builder cancellation is checked first, so a cancelled build is reported even if
                // build() returned a playlist.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expansion, plref, not
                    // the newly built one.
                    AudioService.onPlaylistExpanded(plref);
                    if (playlist != null) {
                        // set current playlist
                        Intent reqIntent = new Intent();
                        reqIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        reqIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        reqIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(reqIntent);
                    }

                    // Saving happens after the expanded broadcast, so receivers are told of the
                    // expansion before the write starts.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Creates a new loader each call and stores it in playlistStore so a cancel or onDestroy can
     * reach it. Returns null unless the load succeeds and the data is fresh. Example: a timestamp
     * 25 hours old with the 24-hour default gives age 90,000,000 ms > 86,400,000, so the status is
     * STALE. A timestamp in the future gives a negative age, which is also STALE. With maxAge 0
     * any age is accepted.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // A cancelled or failed load leaves the status unchanged and returns null.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                } else {
                    long age = now - playlistStore.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and stores it in playlistStore; because status is SAVING,
     * onDestroy will not cancel it. A successful save returns early; a null playlist, a missing
     * filename or an IOException all fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes with commit(), which is synchronous, so once this returns, getStatus in another
     * component reads the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. The stored value stays until the next
     * setStatus, so it can outlast the service instance that wrote it. Enum.valueOf throws if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains(KEY_PLAYLIST_STATUS)) {
            savedStatus = PlaylistStatus.valueOf(pref.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets a max age of 0, so loads started this way accept a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio29226_PlaylistManager.class);
        intent.putExtra(Audio29226_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio29226_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends the current status field, so callers must call setStatus before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The preferences file name also serves as the base of every action name below.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.dalvitix.dev27.yorubabibleaudio.Audio29226.PlaylistManager";
    private static final String KEY_PLAYLIST_STATUS = "STATUS";

    private static final String ACTION_PREFIX = SHARED_PREFERENCES_NAME + ".";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use their own prefix, separate from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Exposes the prefix shared by every request and broadcast action name.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}

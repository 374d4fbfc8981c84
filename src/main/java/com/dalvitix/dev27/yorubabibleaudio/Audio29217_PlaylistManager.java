/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers send ACTION_LOAD, ACTION_EXPAND or
 * ACTION_SAVE intents, and onHandleIntent dispatches them. A cancel intent is caught earlier, in
 * onStartCommand on the main thread, so it can flag and stop the loader or builder the worker is
 * using right now. A loaded or expanded playlist goes into a static field, so an expand or save
 * works on whatever the last successful load or expand stored there. Each status change is also
 * written to private SharedPreferences, which lets other components query progress through
 * getStatus without binding to the service.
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

public class Audio29217_PlaylistManager extends IntentService {

    /**
     * These strings are static but not final, so they are built in textual order; moving a derived
     * string above ACTION_PREFIX would make it start with "null".
     */
    static String ACTION_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.Audio29217.PlaylistManager.";

    static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * This prefix is not the same as ACTION_PREFIX, so senders and receivers must use these
     * constants rather than retype the keys.
     */
    private static String EXTRA_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.";

    static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Drops the trailing dot from ACTION_PREFIX, so the preferences file is named
     * "...Audio29217.PlaylistManager".
     */
    private static String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    static String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives this service instance; IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread; storage and builder are replaced by each operation so a cancel
     * reaches the current one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;

    public Audio29217_PlaylistManager() {
        super("Audio29217_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every outcome is sent through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a save already running can finish; a
        // load or build in progress is stopped.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            String intentAction = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy. cancelled is never cleared, so it stays
            // set for the rest of this instance's life.
            if (ACTION_CANCEL.equals(intentAction)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                Audio29217_PlaylistManager.this.stopSelf();
            }
        }
        // Hands every intent, cancel included, to the IntentService queue; onHandleIntent ignores
        // the cancel.
        return super.onStartCommand(intent, flags, startid);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String intentAction = intent.getAction();
            if (ACTION_LOAD.equals(intentAction)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 × 3600 × 1000, one day; createLoadIntent sends
                // 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load and wins over a result, so a playlist
                    // loaded just before a cancel is dropped.
                    if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS tells receivers why no playlist came back: STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING when the loader reported failure
                        // without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(intentAction)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Kept so that error broadcasts can name the playlist even if expansion fails.
                    String unexpandedPlaylistId = playlist.id;
                    Playlist expandedPlaylist;
                    // A missing extra yields id 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for it, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel it during addTracks or build.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.group);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.name = playlist.name;
                                builder.url = playlist.url;
                                builder.folder = playlist.folder;
                                builder.tag = playlist.tag;
                                // The four arrays are passed together as parallel per-track lists.
                                expandedPlaylist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A builder cancelled during build reports CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, unexpandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion, and this
                        // happens before the current playlist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later ACTION_SAVE stores the
                            // expanded version.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs right away on the same worker thread, so its SAVED or
                        // error broadcast follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, unexpandedPlaylistId);
                    }
                } else {
                    // Reached when nothing has been loaded or expanded yet, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(intentAction)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist holds; a null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(intentAction)) {
                // Do nothing here because the cancel logic is handled immediately in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
     * and the outcome is left in status. now is read before loading, so load time does not count
     * toward the age. Example: maxAge 86400000 and a timestamp two days old give an age of
     * 172800000, which is more than maxAge, so the status is STALE and null is returned. A
     * timestamp in the future gives a negative age, which is also treated as STALE.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (storage != null) {
            try {
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled or failed loader leaves the status at LOADING and returns null.
                if (!(storage.isCancelled() || storage.hasFailed())) {
                    final long ageInMillisecs = now - storage.timestamp;
                    if (maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before the loaded broadcast goes
                        // out.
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

    /**
     * Returns early only after a successful save and its broadcast; bad arguments and IOException
     * both fall through to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces storage with a loader for saving; onDestroy leaves it alone while the
            // status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * commit() writes synchronously, so getStatus called from another component sees the new value
     * once this returns; the field copy is what sendError reports.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been written; the stored names come only from setStatus,
     * so valueOf gets a valid constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so they work from any component holding a
     * ContextWrapper, not just this service.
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
     * Sets the max age to 0, which skips the staleness check, so a saved playlist is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio29217_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Always carries the current status; the filename and id are added only when non-null, so
     * receivers must expect either one to be absent.
     */
    private void sendError(String filename, String expandedPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandedPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

}

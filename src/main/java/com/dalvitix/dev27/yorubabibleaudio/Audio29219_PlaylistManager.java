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
 * An {@link IntentService} subclass for loading, expanding and saving Playlists.
 */
public class Audio29219_PlaylistManager extends IntentService {

    /**
     * The {@link Playlist} currently associated with the service.
     */
    private static Playlist currentPlaylist;

    /**
     * The current {@link PlaylistStatus} of the {@link Audio29219_PlaylistManager}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sends this service's broadcasts within the app.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The loader that reads or writes the Playlist file.
     */
    private volatile Playlist.PlaylistLoader fileLoader;

    /**
     * The {@link Playlist.PlaylistBuilder} that expands the current {@link Playlist}.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Set to true once a cancel action has been received.
     */
    private volatile boolean cancelled;

    /**
     * The name given to IntentService labels its single worker thread, on which onHandleIntent
     * runs one queued intent at a time.
     */
    public Audio29219_PlaylistManager() {
        super("Audio29219_PlaylistManager");
    }

    /**
     * Sets the {@link Playlist} currently associated with the {@link Audio29219_PlaylistManager}.
     *
     * @param playlist
     *         The Playlist currently associated with the Audio29219_PlaylistManager.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This field is static, so it outlives any one service instance. The expand and save
        // actions read it, and a successful load or expand replaces it.
        currentPlaylist = playlist;
    }

    /**
     * Gets the {@link Playlist} currently associated with the {@link Audio29219_PlaylistManager}. The Playlist may or may not be expanded, or even loaded at all.
     *
     * @return The Playlist currently associated with the Audio29219_PlaylistManager.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets up the Audio29219_PlaylistManager's LocalBroadcastManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path broadcasts through this, so it must be set before any intent is
        // handled. onCreate always runs before onStartCommand.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load or expansion. A running save is left alone.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked cancelled, so a write in progress
        // is left to finish. The builder below is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING)
            if (fileLoader != null)
                if (fileLoader.isPending() || fileLoader.isRunning())
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Only a builder that is pending or building is cancelled. A finished builder keeps its
        // state.
        if (playlistBuilder != null)
            if (playlistBuilder.isPending() || playlistBuilder.isRunning())
                playlistBuilder.cancel();
        super.onDestroy();
    }

    /**
     * Handles the cancel action immediately instead of queueing it.
     *
     * @param intent
     *         The {@link Intent} by which the Audio29219_PlaylistManager was started.
     * @param flags
     *         Additional data about the start request.
     * @param startId
     *         A unique int representing the start request.
     * @return The value returned by {@link IntentService#onStartCommand(Intent, int, int)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, while onHandleIntent waits its turn on the
        // worker thread. Handling cancel here reaches a load, save or expand that is already
        // running.
        if (intent != null)
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Nothing shown resets this, so any load or expand still queued in this instance
                // will report itself cancelled.
                cancelled = true;
                // Cancel the running load or save.
                if (fileLoader != null) fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // Cancel the running expansion.
                if (playlistBuilder != null) playlistBuilder.cancel();
                // stopSelf leads to onDestroy, which cancels again whatever is still pending or
                // building.
                stopSelf();
            }
        // The cancel intent is still queued by the superclass. onHandleIntent ignores it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called when an {@link Intent} arrives and the Audio29219_PlaylistManager is free.
     *
     * @param intent
     *         The {@link Intent} that wants to be handled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so getStatus reports it for
                // the whole attempt.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends in ERROR_LOADING without touching the file.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is used only if none of the three cancel signals is set. A
                    // builder left over from an earlier expand in this instance also counts.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast that the Playlist has been loaded
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on success, and before
                                // sending, so receivers calling getCurrentPlaylist see the new
                                // one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            return;
                        }

                        // The status here is whatever loadPlaylist left behind: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a failed read. EXTRA_STATUS
                        // carries that name so receivers can tell the cases apart.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                        return;
                    }
                    // The load was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Filename should not be blank.
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                /**
                 * The {@link Playlist} currently associated with the {@link Audio29219_PlaylistManager}.
                 */
                final Playlist currentPlaylist = Audio29219_PlaylistManager.currentPlaylist;
                /**
                 * The id of the {@link Playlist} currently associated with the {@link Audio29219_PlaylistManager}.
                 */
                final String playlistId;
                /**
                 * The resource ID of the string array holding the file names.
                 */
                int playlistXMLResource = 0;
                /**
                 * The resource ID of the string array holding the titles.
                 */
                int playlistTitlesResource = 0;
                /**
                 * The resource ID of the string array holding the descriptions.
                 */
                int playlistDescriptionsResource = 0;
                /**
                 * The resource ID of the string array holding the track types.
                 */
                int playlistTypesResource = 0;
                /**
                 * Decides if the expanded {@link Playlist} should be saved after being expanded.
                 */
                boolean save = false;
                /**
                 * The filename to which the expanded {@link Playlist} is saved.
                 */
                String filename = null;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // All four IDs are needed. A missing extra gives 0, which getStringArray
                    // rejects with Resources.NotFoundException, and that exception propagates out
                    // of onHandleIntent.
                    playlistXMLResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    playlistTitlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    playlistDescriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    playlistTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final Playlist newPlaylist;
                if (cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    newPlaylist = null;
                    return;
                }else if (currentPlaylist == null) newPlaylist = null;
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is kept in a field so that onStartCommand and onDestroy can
                        // cancel it from the main thread while addTracks and build run.
                        playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (playlistBuilder != null) {
                            final String[]
                                    fileNames = resources.getStringArray(playlistXMLResource),
                                    titles = resources.getStringArray(playlistTitlesResource),
                                    descriptions = resources.getStringArray(playlistDescriptionsResource),
                                    types = resources.getStringArray(playlistTypesResource);
                            // Metadata is copied from the snapshot. Only the items come from the
                            // resource arrays.
                            playlistBuilder.title = currentPlaylist.title;
                            playlistBuilder.category = currentPlaylist.category;
                            playlistBuilder.description = currentPlaylist.description;
                            playlistBuilder.iconUri = currentPlaylist.iconUri;
                            newPlaylist = playlistBuilder.addTracks(fileNames, titles, descriptions, types).build();
                        } else newPlaylist = null;
                    } else newPlaylist = null;
                }
                // Playlist was built, broadcast Audio29219_PlaylistManager.broadcast.PLAYLIST_EXPANDED with the Playlist id.
                if (playlistBuilder == null || !playlistBuilder.isCancelled())
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion snapshot, before the static
                        // field is replaced below.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (newPlaylist != null) {
                            // Broadcast that the Playlist has been expanded
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio29219_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs on this same worker thread after the expanded broadcast.
                        // The status therefore moves EXPANDED, then SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (save) savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                // The expansion was cancelled, so the currentPlaylist was not updated.
                else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is current at this moment. A null playlist or a
                // blank filename ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else {
                if (ACTION_CANCEL.equals(action)) {
                    // Cancelling is handled in onStartCommand.
                }
            }
        }
    }

    /**
     * Loads the Playlist from the given file. A Playlist older than maxAgeMillisecs is stale and not returned; a maxAgeMillisecs of 0 or less disables the age check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist currentPlaylist = null;
        // A new loader is made on every call and stored in the field, so a cancel can reach it
        // while load blocks.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the age.
                final long millisecsNow = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A cancelled or failed read returns null and leaves the status as LOADING.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    final long loadedTimestamp = fileLoader.timestamp;
                    // Example: with a maximum of 86400000 and a timestamp saved 90000000 ms ago,
                    // the age 90000000 exceeds the maximum and the playlist is STALE. A negative
                    // age means the timestamp lies in the future.
                    final long playlistAge = millisecsNow - loadedTimestamp;
                    // The Playlist is stale only when a positive maximum age is given and its age is out of range.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        currentPlaylist = null;
                    } else {
                        currentPlaylist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller broadcasts or sets the static
                        // field.
                        AudioService.onPlaylistLoaded(currentPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first to get
                // its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return currentPlaylist;
    }

    /**
     * Writes the given Playlist to the given file.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
        if (currentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel action during the write reaches this
            // loader.
            fileLoader = new Playlist.PlaylistLoader(currentPlaylist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the Playlist has been saved
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                // Returning here skips the error broadcast. Only an IOException falls through to
                // it; other exceptions propagate.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the {@link PlaylistStatus}, both in the service and in {@link SharedPreferences}.
     *
     * @param status
     *         The new {@link PlaylistStatus}.
     */
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so other components calling getStatus see the new value
        // once this returns.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gets the latest {@link PlaylistStatus} from {@link SharedPreferences}.
     *
     * @param context
     *         The context for running {@link ContextWrapper#getSharedPreferences(String, int)} to get the shared preferences file for this service.
     * @return The {@link PlaylistStatus} held in {@link SharedPreferences}.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // The value is read from preferences, so callers get the last status even after the
        // service has stopped. It is UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFKEY_STATUS)) {
            final String statusName = sharedPreferences.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Answers with <code>true</code> if {@link Audio29219_PlaylistManager} status is currently {@link PlaylistStatus#EXPANDING}.
     *
     * @param context
     *         The context for using {@link Audio29219_PlaylistManager#getStatus(ContextWrapper)}
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Answers with <code>true</code> if {@link Audio29219_PlaylistManager} status is currently {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param context
     *         The context for using {@link Audio29219_PlaylistManager#getStatus(ContextWrapper)}
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Answers with <code>true</code> if {@link Audio29219_PlaylistManager} status is currently {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param context
     *         The context for using {@link Audio29219_PlaylistManager#getStatus(ContextWrapper)}
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method for making an {@link Intent} to start this service to load the Playlist stored in a given filename, without an age limit.
     *
     * @param context
     *         Any Context.
     * @param filename
     *         The String filename containing the Playlist to be read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio29219_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 overrides the one-day default in onHandleIntent and turns off the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcasts that an error has happened with the current {@link Playlist} in the {@link Audio29219_PlaylistManager}.
     *
     * @param filename
     *       The filename of the Playlist, or null.
     * @param playlistId
     *       The ID of the Playlist that had the error, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        /**
         * {@link Intent} to broadcast that an error occurred.
         */
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the status the caller set just before, so callers must call setStatus
        // first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out of the broadcast rather than stored as null extras.
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The prefix for all Intent and broadcast actions.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager.";

    /**
     * Action and broadcast names are this prefix plus a suffix such as action.LOAD. Extras use
     * EXTRA_PREFIX, which is a different prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads the Playlist from the file given in {@link #EXTRA_FILENAME}, optionally limited by {@link #EXTRA_MAX_AGE_MILLISECS}.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Expands the current Playlist from the string array resources given in the extras, optionally saving it afterwards.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Saves the current Playlist to the file given in {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Cancels a running load or expand action and stops the service.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The prefix for all Intent extras.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.";

    /**
     * The maximum age in milliseconds of a loaded Playlist before it is considered stale, or 0 or less for no limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * The {@link String} filename that is associated with this playlist.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * The resource ID of the string array containing the filenames.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * The resource ID of the string array containing the titles.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * The resource ID of the string array containing the descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * The resource ID of the string array containing the track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * If true, the newly-expanded {@link Playlist} is saved to {@link #EXTRA_FILENAME}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The name of the SharedPreferences file of this service.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev27.yorubabibleaudio.Audio29219.PlaylistManager";

    /**
     * The SharedPreferences key under which the status is stored.
     */
    private static final String PREFKEY_STATUS = "STATUS";

    /*************
     * Broadcasts
     */

    /**
     * The {@link Audio29219_PlaylistManager} could not load the {@link Playlist}.
     *
     * @see #EXTRA_FILENAME
     * @see #EXTRA_STATUS
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The {@link Audio29219_PlaylistManager} loaded the {@link Playlist} from file.
     *
     * @see #EXTRA_FILENAME
     * @see #EXTRA_PLAYLIST_ID
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * The {@link Audio29219_PlaylistManager} expanded the {@link Playlist}.
     *
     * @see #EXTRA_PLAYLIST_ID
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * The {@link Audio29219_PlaylistManager} saved the {@link Playlist}.
     *
     * @see #EXTRA_FILENAME
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Error with the {@link Audio29219_PlaylistManager}.
     *
     * @see #EXTRA_FILENAME
     * @see #EXTRA_PLAYLIST_ID
     * @see #EXTRA_STATUS
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The {@link Playlist}'s ID.
     *
     * @see #BROADCAST_PLAYLIST_LOADED
     * @see #BROADCAST_PLAYLIST_EXPANDED
     * @see #BROADCAST_ERROR
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * The {@link String} name of the status of the {@link Audio29219_PlaylistManager}.
     *
     * @see #BROADCAST_PLAYLIST_NOT_LOADED
     * @see #BROADCAST_ERROR
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
}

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
 * IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, except CANCEL, which onStartCommand acts on at once. Each step is reported through local
 * broadcasts and a status kept in shared preferences.
 */
public class Audio29210_PlaylistManager extends IntentService
{
    public final static String ACTION_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.Audio29210.PlaylistManager.";

    // Intent actions
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent Extras
    public final static String EXTRA_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_FILES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_PLAYLIST_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS";

    // Intent Broadcast Actions
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * creates and uses these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance and other classes read it through
     * getCurrentPlaylist() after a broadcast.
     */
    private static Playlist currentPlaylist;       // The current Playlist
    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the value written to shared preferences by setStatus(). onDestroy reads it to decide
     * whether the loader may be cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio29210_PlaylistManager()
    {
        super("Audio29210_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Clean up:
        // IF this Service is being destroyed while the PlaylistLoader is still active,
        // then ask it to stop by setting its load mode to cancelled, so that it can exit cleanly.
        //
        // HOWEVER, if the status of the operation is SAVING, then
        // the PlaylistLoader is in the process of saving the playlist,
        // so let it finish
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled even while SAVING.
        if(expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles a CANCEL request as soon as it arrives, before it is queued:
     * marks the service as cancelled, stops the loader and the expander,
     * and stops this service.
     *
     * @param intent Intent describing the work to perform
     * @param flags  Flags provided by the startService() caller
     * @param startId  Identifier of this start request. Can be used
     *                 to track different start requests
     * @return int always returns super.onStartCommand(intent, flags, startId)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches a load or
        // expand still running on the worker thread.
        if(intent != null)
        {
            // This can be an Intent with a flag indicating a request to cancel
            // the operation (to shut down)
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;       // indicates that we are shutting down the Service
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, which is why onHandleIntent has an empty CANCEL
        // branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle background IntentService loading and expanding Playlist tasks,
     * either LOADING, EXPANDING, SAVING, or CANCEL.
     *
     * @param intent Intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final Resources resources;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is written before the extras are checked, so isLoadingOrExpanding() is
                // true for the whole request, including a request rejected for a missing file
                // name.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 86400 * 1000 = 86,400,000 ms, one day. The product fits in an int
                // before widening to long.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000);
                Playlist loadedPlaylist = null;
                // If the file name is not given, then we cannot load; broadcast error
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // If load is not cancelled, broadcast results
                    // and handle error if there was no loadedPlaylist returned
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so receivers that call getCurrentPlaylist()
                                // see the new playlist.
                                currentPlaylist = loadedPlaylist;               // Set current playlist
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING if the loader reported failure without an
                            // exception.
                            final Intent newBroadcastIntent = new Intent();
                            newBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            newBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(newBroadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist() cannot change which
                // playlist is expanded partway through.
                final Playlist embeddedPlaylist = currentPlaylist;

                // If embedded Playlist is null, then we cannot expand, so broadcast error
                if (embeddedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    final String embeddedPlaylistID = embeddedPlaylist.id;
                    // A missing extra gives 0, which is never a valid resource ID, so
                    // getStringArray() below would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding;
                    // An empty file name forbids saving. A null name still honours the flag, and
                    // savePlaylist() then reports ERROR_SAVING.
                    if("".equals(filename))
                    {
                        saveAfterExpanding = false;
                    }
                    else
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;

                    // IF it was cancelled, broadcast result
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, embeddedPlaylist.id);
                        return;
                    } else if (embeddedPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(embeddedPlaylist.id, embeddedPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = embeddedPlaylist.description;
                                expander.category = embeddedPlaylist.category;
                                expander.author = embeddedPlaylist.author;
                                expander.imageName = embeddedPlaylist.imageName;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If it was cancelled while expanding, then cleanup, broadcast result and exit
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, embeddedPlaylistID);
                    } else {
                        // Process result
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notified with the playlist before expansion. currentPlaylist is
                            // switched to the expanded one just below.
                            AudioService.onPlaylistExpanded(embeddedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so receivers read the expanded playlist.
                                currentPlaylist = expandedPlaylist;               // Set current playlist
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, on the same thread. It
                            // then moves the status to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, embeddedPlaylistID);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING must be set before the write starts, so onDestroy leaves the loader alone
                // mid-save.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Currently, we do nothing here
                // because we have already handled the CANCEL request in onStartCommand()
            }
        }
    }

    /**
     * Loads a playlist from persistent storage.
     * If maxAgeMillis is positive and the file is older than it (or its age is negative),
     * then the status is set to STALE and null is returned.
     * If the file does not exist or some other error occurs, then null is returned.
     * On successful load, this playlist is returned as a Java Object.
     *
     * @param filename Name of the file from which the data is to be loaded
     * @param maxAgeMillis Max age of the file in milliseconds. Zero or negative disables the age check.
     * @return A new Playlist on success, null otherwise.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        final Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // Taken before loading, so the time the load itself takes does not add to the
                // file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(Audio29210_PlaylistManager.this, filename);
                // This local hides the service-wide cancelled field. It covers only this loader's
                // cancellation or failure.
                boolean cancelled = loader.isCancelled() || loader.hasFailed();

                // Only use the loaded data if loading was neither cancelled nor failed
                if(!cancelled)
                {
                    final long fileAgeMillis = currentTimeMillis - loader.timestamp;
                    // A timestamp in the future also counts as stale. Example: now 10,000,
                    // timestamp 4,000, age 6,000; with maxAgeMillis 5,000 the file is STALE.
                    if(maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        final Playlist playlist = loader.getPlaylist(Audio29210_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // if the file is not found, return null
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty file name skips the write and falls through to
        // ERROR_SAVING.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loading loader, so a later CANCEL or onDestroy acts on this saver
            // instead.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
                try
                {
                    loader.save(Audio29210_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);

                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached on invalid input and on IOException; only a completed save returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current loading or expanding operation status, in
     * shared preferences under the key: STATUS.
     *
     * @param newStatus The new loading or expanding operation status.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        final SharedPreferences sharedPrefs = this.getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.Audio29210.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPrefs != null)
        {
            final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Gets the current loading or expanding operation status, in
     * shared preferences under the key: STATUS.
     *
     * @return The current loading or expanding operation status. Default value is Unknown.
     */
    static PlaylistStatus getStatus(final ContextWrapper contAct)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = contAct.getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.Audio29210.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPrefs != null)
        {
            // valueOf() throws IllegalArgumentException if the stored name matches no
            // PlaylistStatus constant.
            if(sharedPrefs.contains("STATUS")) status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Is this service currently expanding a Playlist?
     *
     * @return true if currently expanding a Playlist, false otherwise
     */
    static boolean isExpanding(final ContextWrapper contAct)
    {
        return getStatus(contAct) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is this service currently loading or expanding a Playlist?
     *
     * @return true if the status is LOADING or EXPANDING, false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contAct)
    {
        final PlaylistStatus status = getStatus(contAct);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is this service currently saving or expanding a Playlist?
     *
     * @return true if the status is SAVING or EXPANDING, false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper contAct)
    {
        final PlaylistStatus status = getStatus(contAct);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Audio29210_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check, so a playlist loaded through this intent is never STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcasts an error
     * @param filename The filename to broadcast, if known. Can be null
     * @param playlistId The playlist ID to broadcast, if known. Can be null
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the cause apart by this status, since every failure uses the same action.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}

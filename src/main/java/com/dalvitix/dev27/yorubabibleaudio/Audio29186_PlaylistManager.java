/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a saved playlist
 * through a loader and rejects it when it is older than a maximum age. EXPAND rebuilds the current
 * playlist from four string-array resources and can save the result, and SAVE writes the current
 * playlist to a file. The static currentPlaylist holds the shared result: LOAD and EXPAND replace
 * it on success, and SAVE reads it. Each step records a PlaylistStatus in memory and in shared
 * preferences, and the static is... helpers query that record. Outcomes go out as local
 * broadcasts, and CANCEL takes effect in onStartCommand on the main thread.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audio29186_PlaylistManager extends IntentService
{
    /**
     * Action strings this service accepts. PREFIX also names the shared-preferences file that
     * holds the persisted status, and getActionPrefix returns it with a trailing dot.
     */
    static private class LocalActions
    {
        static final String PREFIX = "com.dalvitix.dev27.yorubabibleaudio.Audio29186.PlaylistManager";

        static final String LOAD = PREFIX + ".action.LOAD";
        static final String EXPAND = PREFIX + ".action.EXPAND";
        static final String SAVE = PREFIX + ".action.SAVE";
        static final String CANCEL = PREFIX + ".action.CANCEL";
    }

    /**
     * EXTRA_STATUS is the broadcast extra that carries a status name, while EXTRA_STATUS_KEY is
     * the preference key under which setStatus stores it. The outer class can read the private
     * ExtraData.PREFIX because it is nested.
     */
    private static final String EXTRA_STATUS     = ExtraData.PREFIX + ".STATUS";
    private static final String EXTRA_STATUS_KEY = "STATUS";

    /**
     * Static, so the last loaded or expanded playlist outlives one service instance and lasts for
     * the life of the process. The setter and getter let other classes seed or read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read in onDestroy and broadcastError, so it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;


    public Audio29186_PlaylistManager()
    {
        super("Audio29186_PlaylistManager");
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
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
        // savePlaylist reuses the loader field. While the status is SAVING, that loader is the one
        // doing the save, so it is left alone and the file write is not marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because a queued intent would only reach
            // onHandleIntent after the running job finishes. The volatile flags let that running
            // job see the cancellation.
            if (LocalActions.CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf() with no start id stops the service even if other intents are still
                // queued, and onDestroy then cancels any loader or builder.
                stopSelf();
            }
        }

        // CANCEL is still passed on and queued, so onHandleIntent receives it too and does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Shared between the main thread (onStartCommand, onDestroy) and the worker thread, hence
     * volatile. cancelled is only ever set to true, by CANCEL, and a new service instance starts
     * with it false.
     */
    private volatile boolean             cancelled;
    private volatile Playlist.PlaylistLoader        loader;
    private volatile Playlist.PlaylistBuilder expander;


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (LocalActions.LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(ExtraData.FileName);
                // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one
                // day. createLoadIntent passes 0 instead, and 0 turns the age check off in
                // loadPlaylist.
                final long   maxAgeMillisecs  = intent.getLongExtra(ExtraData.MaxAgeMillisecs, 24L * 60L * 60L * 1000L);
                // A null or empty file name skips loading and ends as ERROR_LOADING with an error
                // broadcast.
                if (playlistFileName != null &&
                    !"".equals(playlistFileName))
                {
                    Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillisecs);
                    // If any cancellation happened during the load, the result is discarded even
                    // when the load succeeded. currentPlaylist then stays as it was, and the
                    // status becomes CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled()))
                    {
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(LocalBroadcasts.PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(ExtraData.FileName, playlistFileName);
                                broadcast.putExtra(ExtraData.PlaylistID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // loadPlaylist returned null without a cancellation. The status sent
                            // here tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or
                            // still LOADING if the loader reported cancelled or failed.
                            Intent broadcast = new Intent();
                            broadcast.setAction(LocalBroadcasts.PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(ExtraData.FileName, playlistFileName);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if (LocalActions.EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                boolean    saveAfter = false;
                int        filesRes = 0;
                int        titlesRes = 0;
                int        descrsRes = 0;
                int        typesRes = 0;
                // currentPlaylist is copied once into a final local, so a setCurrentPlaylist call
                // from another thread cannot change the base partway through the expansion.
                final Playlist basePlaylist = currentPlaylist;
                String     oldPlaylistID = null;
                String     playlistFileName = null;
                Resources  resources = null;
                Playlist   expandedPlaylist = null;

                if (basePlaylist != null)
                {
                    oldPlaylistID = basePlaylist.id;
                    // Each missing resource extra becomes 0. That is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException for it.
                    filesRes = intent.getIntExtra(ExtraData.AudioFilesID, 0);
                    titlesRes = intent.getIntExtra(ExtraData.AudioTitlesID, 0);
                    descrsRes = intent.getIntExtra(ExtraData.AudioDescriptionsID, 0);
                    typesRes = intent.getIntExtra(ExtraData.AudioTypesID, 0);
                    playlistFileName = intent.getStringExtra(ExtraData.FileName);
                    // A null file name passes the empty-string test, so saveAfter can be true with
                    // no name. savePlaylist then reports ERROR_SAVING with an error broadcast.
                    saveAfter = !"".equals(playlistFileName) && intent.getBooleanExtra(ExtraData.SaveAfterLoading, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null)
                    {
                        // The builder is stored in the expander field so that CANCEL and onDestroy
                        // can cancel it while it runs. It takes the base playlist's id and name,
                        // and the four location fields below.
                        if ((resources = getResources()) != null &&
                            (expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.playlistName)) != null)
                        {
                            // Create expanded playlist
                            String[] expandedFiles  = resources.getStringArray(filesRes);
                            String[] expandedTitles = resources.getStringArray(titlesRes);
                            String[] expandedDescrs = resources.getStringArray(descrsRes);
                            String[] expandedTypes  = resources.getStringArray(typesRes);
                            expander.baseDirectory = basePlaylist.baseDirectory;
                            expander.fileNamePrefix = basePlaylist.fileNamePrefix;
                            expander.baseUrl = basePlaylist.baseUrl;
                            expander.extension = basePlaylist.extension;
                            expandedPlaylist = expander.addTracks(expandedFiles, expandedTitles, expandedDescrs, expandedTypes).build();
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }


                // Cancellation is checked before the result. A cancelled builder gives
                // CANCELLED_EXPANDING with the old playlist id, even if build() returned a
                // playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistID);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the base playlist, not the expanded one, and this
                    // happens before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(basePlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(LocalBroadcasts.PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(ExtraData.PlaylistID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // The save runs afterwards on the same worker thread. So PLAYLIST_EXPANDED is
                    // always sent before PLAYLIST_SAVED or the save error.
                    if (saveAfter)
                    {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistID);
                }
            }
            else if (LocalActions.SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds at this moment. If it is null, or the
                // file name is null or empty, the result is ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String playlistFileName = intent.getStringExtra(ExtraData.FileName);
                savePlaylist(playlistToSave, playlistFileName);
            }
            else if (LocalActions.CANCEL.equals(action))
            {
                // Intentionally left blank
            }
        }
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // The loader is kept in a field so that CANCEL and onDestroy can mark it cancelled while
        // load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName); // Saves playlist file's load time
                if (loader.isCancelled() || loader.hasFailed()) {/* playlist is null */}
                else
                {
                    // Worked example: now = 10,000 and timestamp = 4,000 give an age of 6,000 ms,
                    // which is fresh under a one-day limit. A negative age, meaning a timestamp
                    // later than now, also counts as stale. A maxAgeMillisecs of 0 or less skips
                    // the test entirely.
                    long playlistAgeMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
                    {
                        // Invalidate playlist and avoid reading file
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation. It is therefore told even when the caller later discards
                        // the playlist.
                        playlist = loader.getPlaylist(this); // Reads playlist file into memory
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // NOP; leave playlist null
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Handle action Save in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName)
    {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field for saving is why onDestroy checks for SAVING before it
            // cancels the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, playlistFileName);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(LocalBroadcasts.PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(ExtraData.FileName, playlistFileName);
                    broadcaster.sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }


    /**
     * Keeps the in-memory status for broadcasts and persists it for getStatus. commit() writes
     * synchronously, which blocks only the worker thread in the calls shown here.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        this.status = newStatus;

        SharedPreferences pref = this.getSharedPreferences(LocalActions.PREFIX, MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString(EXTRA_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }


    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(LocalActions.PREFIX, MODE_PRIVATE);
        if (pref != null && pref.contains(EXTRA_STATUS_KEY))
        {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            playlistStatus = PlaylistStatus.valueOf(pref.getString(EXTRA_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }


    /**
     * Like the helpers below, this reads the persisted status rather than the service field, so
     * any ContextWrapper can call it without a service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }


    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        // An explicit intent aimed at this service. A maximum age of 0 means the loaded playlist
        // is never rejected as stale.
        final Intent intent = new Intent(LocalActions.LOAD, null, context, Audio29186_PlaylistManager.class);
        intent.putExtra(ExtraData.FileName, playlistFilename);
        intent.putExtra(ExtraData.MaxAgeMillisecs, 0L);

        return intent;
    }


    /**
     * Every error broadcast carries the current status name. The file name and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(LocalBroadcasts.PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(ExtraData.FileName, filename);
        }
        if (playlistID != null)
        {
            broadcast.putExtra(ExtraData.PlaylistID, playlistID);
        }

       broadcaster.sendBroadcast(broadcast);
    }


    /**
     * Actions that receivers register for. LocalBroadcastManager delivers them only inside this
     * app's process, each with CATEGORY_DEFAULT.
     */
    static final public class LocalBroadcasts
    {
        static private final String PREFIX = LocalActions.PREFIX + ".broadcast.";

        static public final String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";
        static public final String PLAYLIST_NOT_LOADED = PREFIX + "PLAYLIST_NOT_LOADED";
        static public final String PLAYLIST_EXPANDED = PREFIX + "PLAYLIST_EXPANDED";
        static public final String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";
        static public final String PLAYLIST_ERROR = PREFIX + "ERROR";
    }

    /**
     * Extra keys for request intents and broadcasts. SaveAfterLoading is read only by EXPAND.
     */
    static final public class ExtraData
    {
        static private final String PREFIX = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra";

        static public final String FileName = PREFIX + ".FILENAME";
        static public final String PlaylistID = PREFIX + ".PLAYLIST_ID";
        static public final String AudioFilesID = PREFIX + ".FILES_RES_ID";
        static public final String AudioTitlesID = PREFIX + ".TITLES_RES_ID";
        static public final String AudioDescriptionsID = PREFIX + ".DESCRIPTIONS_RES_ID";
        static public final String AudioTypesID = PREFIX + ".TRACK_TYPES_RES_ID";
        static public final String MaxAgeMillisecs = PREFIX + ".MAX_AGE_MILLISECS";
        static public final String SaveAfterLoading = PREFIX + ".SAVE_AFTER_EXPANDING";
    }



    public static String getActionPrefix()
    {
        return LocalActions.PREFIX + ".";
    }



}

/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A load reads a stored playlist, rejects it as
 * stale when it is older than the requested age, and keeps it in the shared static loadedPlaylist.
 * An expand rebuilds that playlist with tracks from four string-array resources and can then save
 * the result, while a save writes loadedPlaylist to a file. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can query progress
 * through the static getStatus helpers. A cancel request is caught on the main thread before it is
 * queued and flags the running loader or builder.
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
 */
public class Audio29216_PlaylistManager extends IntentService {
    /**
     * ACTION_PREFIX starts both the incoming action names and the outgoing broadcast names; the
     * extra keys use their own fixed strings.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager.";

    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = ACTION_PREFIX+"broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS";

    /**
     * status is volatile because the worker thread writes it while onDestroy reads it on the main
     * thread; every broadcast that carries EXTRA_STATUS copies its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * storage and expander hold the loader and builder of the current request, so onStartCommand
     * and onDestroy on the main thread can cancel them while they run.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    /**
     * loadedPlaylist is static, so it outlives each service instance; LOAD and EXPAND replace it,
     * EXPAND and SAVE read it, and other classes reach it through the package-private accessors.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    public Audio29216_PlaylistManager() {
        super("Audio29216_PlaylistManager");
    }
    public static String getActionPrefix(){return ACTION_PREFIX;}

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcaster must exist before any intent is handled, because every outcome path sends
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override public void onDestroy() {
        // A loader is cancelled on destroy except while saving, so stopping the service does not
        // mark a save in progress as cancelled; the builder is cancelled in any state.
        if (status != PlaylistStatus.SAVING
                && storage != null && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent joins the worker queue, so
            // a cancel reaches the request being handled now instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still handed to super and queued; onHandleIntent does nothing with
        // it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default max age is 1000*60*60*24 = 86,400,000 ms, one day; createLoadIntent
            // sends 0, which turns the age check off.
            final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, 1000*60*60*24);
            Playlist result = null;

            // A null or empty filename fails at once with ERROR_LOADING, without creating a
            // loader.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                result = loadPlaylist(filename, maxAgeInMilliSecs);
                // Cancellation is checked before the result, so a playlist that finished loading
                // while a cancel arrived is dropped and reported as CANCELLED_LOADING.
                if (cancelled
                        || (storage != null && storage.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (result != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    loadedPlaylist = result;

                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcaster.sendBroadcast(loadedIntent);
                    return;
                }
                else {
                    // A null result without cancellation leaves status at NOT_FOUND, STALE or
                    // ERROR_LOADING, or still LOADING when the loader reports failure;
                    // EXTRA_STATUS lets receivers tell these apart.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The input is read once into a local, so the rest of the expansion works on one
            // snapshot even if setLoadedPlaylist is called meanwhile.
            final Playlist inputPlaylist = loadedPlaylist;
            if (inputPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The input id is kept so that error broadcasts after expansion still name the
            // playlist that was being expanded.
            String prevPlaylistUid = inputPlaylist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename other than ""; a null filename passes this
            // test, but savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist outputPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
                outputPlaylist = null;
                return;
            } else if (inputPlaylist != null) {
                final Resources resources = this.getResources();
                String[] files = null, titles = null, descriptions = null, trackTypes = null;
                if (resources != null) {
                    // The builder takes the input's id and name, then gets its description,
                    // language, author and artwork; the four resource arrays go to addTracks
                    // together.
                    expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
                    if (expander != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = inputPlaylist.description;
                        expander.language = inputPlaylist.language;
                        expander.author = inputPlaylist.author;
                        expander.artworkUrl = inputPlaylist.artworkUrl;
                        outputPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancelled builder takes precedence over any output it produced, as cancellation
            // does in the load path.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, prevPlaylistUid);
            }
            else if (outputPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // loadedPlaylist is replaced before sendBroadcast, so receivers calling
                // getLoadedPlaylist see the expanded playlist.
                AudioService.onPlaylistExpanded(inputPlaylist);

                if (outputPlaylist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    loadedPlaylist = outputPlaylist;

                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }
                // The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or the save error.
                if (saveAfterExpanding) savePlaylist(outputPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, prevPlaylistUid);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // SAVE writes whatever loadedPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and it passes the
     * age check, otherwise null with status set. Example: max age 86,400,000 and a timestamp two
     * days old give age 172,800,000, which exceeds it, so the status becomes STALE and the result
     * is null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
        storage = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (storage != null) {
            try {
                // now is taken before the load, so the time spent loading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled()
                        || storage.hasFailed())
                    result = null;
                else {
                    long age = now - storage.timestamp;
                    // A negative age, meaning a timestamp after now, also counts as stale; a max
                    // age of 0 or less skips the test.
                    if (0 < maxAgeInMilliSecs && (0 > age || age > maxAgeInMilliSecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        result = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    /**
     * savePlaylist has one success exit; rejected arguments and an IOException both fall through
     * to ERROR_SAVING and an error broadcast naming the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // storage now holds a loader wrapping this playlist, and onDestroy's SAVING check
            // keeps it from being cancelled.
            storage = new Playlist.PlaylistLoader(playlist);
            if (null == storage) return;
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Stores the status in the field and commits it synchronously, so getStatus in another
     * component sees it once this returns; broadcastError reads the field, so the status is set
     * before each error broadcast.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences =
                getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Reads the name stored by setStatus and maps it back to the enum; it is UNKNOWN when nothing
     * has been stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.Audio29216.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and isWriting also counts it as writing.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    static boolean isWriting(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Load intents built here set max age 0, so a stored playlist of any age is accepted.
        final Intent intent = new Intent(Audio29216_PlaylistManager.ACTION_LOAD, null,
                context, Audio29216_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * The error broadcast copies the current status, so callers set it first; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }
}

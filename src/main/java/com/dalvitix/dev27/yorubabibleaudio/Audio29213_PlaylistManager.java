/*
 * Runs playlist loading, expansion and saving on IntentService's single worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A load reads a file through
 * a PlaylistLoader, rejects it as STALE when it is older than a maximum age, and on success stores
 * it in the static currentPlaylist. An expand builds a larger playlist from that stored one plus
 * four string-array resources, and may then save it; a save writes currentPlaylist to a file.
 * Every phase change goes through setStatus, which mirrors the status into shared preferences so
 * the static query helpers can read it from any context. Cancel requests skip the queue in
 * onStartCommand and flag the running loader or builder from the main thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio29213_PlaylistManager extends IntentService {

    /**
     * Root for intent action names, also returned by getActionPrefix; extras use EXTRA_PREFIX,
     * which lacks the Audio29213 segment, so senders must use these constants rather than rebuild
     * names.
     */
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager.";

    // Intent Actions
    private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";


    // Broadcast Actions
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Outcome broadcasts go only through LocalBroadcastManager and always carry CATEGORY_DEFAULT,
     * so a receiver's filter must match these exact actions and include that category.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // Extras
    private static final String EXTRA_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.";

    /**
     * Resource ids of the four string arrays read by the expand action; getIntExtra falls back to
     * 0, which names no resource, so all four must be supplied.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Carries status.name() in NOT_LOADED and ERROR broadcasts, letting receivers tell, for
     * example, NOT_FOUND from STALE.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Load freshness limit in milliseconds; a value of 0 or less turns the age test in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Shared preferences
    static final String SHARED_PREFS_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.Audio29213.PlaylistManager";

    private static final String SP_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance and is reachable through getCurrentPlaylist;
     * load and expand replace it, save reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, before any intent is delivered, so the handlers use it without a null
     * check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Builder and loader of the task in progress, kept in fields so onStartCommand and onDestroy
     * on the main thread can cancel them while the worker thread is inside build or load; volatile
     * makes each new reference visible across those threads.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel request and never cleared, so any load or expand this instance handles
     * afterwards is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value setStatus stored; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Lets other code install a playlist so a later expand or save action works on it.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio29213_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio29213_PlaylistManager() {
        super("Audio29213_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops, possibly while the worker is still inside a
     * load or build, so it flags those to stop.
     */
    @Override
    public void onDestroy() {
        // Skipped while status is SAVING, since savePlaylist reuses the loader field for the write
        // and this leaves that loader unflagged.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before IntentService queues the intent, so a cancel handled here
     * reaches a task already running on the worker thread instead of waiting until that task ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel the current task if that's the action
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Requests a stop, after which onDestroy runs the same cancellation checks on whatever
            // loader and builder remain.
            stopSelf();
        }

        // The cancel intent is still handed to IntentService, which queues it; onHandleIntent's
        // cancel branch does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread for one intent at a time; the load, expand and save branches each
     * finish by storing a status and sending at least one local broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load action
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent is 1000*60*60*24 = 86,400,000 ms, one day;
                // createLoadIntent always sends 0, which disables the age test.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // Make sure we have a filename
                if (filename == null || "".equals(filename)) {
                    // A null or empty filename ends the load before any loader is created; the
                    // error broadcast omits the filename extra when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Try to load playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Was the service cancelled?
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Checked after loadPlaylist returns, so a cancel that arrived during the load
                    // discards any playlist it produced instead of storing it.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Did the playlist load?
                if (playlist != null) {
                    if (playlist != null) {
                        // Send broadcast
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save playlist
                        currentPlaylist = playlist;
                        // The playlist object itself is not put in the intent; it is reachable
                        // through getCurrentPlaylist, assigned just before this.
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }

                // Couldn't load playlist otherwise
                else {
                    Intent playlistNotLoadedIntent = new Intent();
                    // Reached when loadPlaylist returned null: status is then NOT_FOUND, STALE or
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                    playlistNotLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            }

            // Expand action
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get base playlist
                Playlist basePlaylist = currentPlaylist;

                // Nothing to expand
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Save params
                String playlistId = basePlaylist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so the flag then follows the extra
                // alone and savePlaylist rejects the null name with ERROR_SAVING. Example:
                // filename "" with the extra true gives false, so nothing is saved.
                boolean savePlaylistAfterExpanding =
                        (!"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                // Was the service cancelled?
                if (cancelled) {
                    // Only the flag is checked here; a cancel arriving during build is detected
                    // afterwards through expander.isCancelled().
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }

                // Is there a base playlist to expand?
                else if (basePlaylist != null) {
                    // Get resources
                    Resources res = getResources();

                    // We have resources?
                    if (res != null) {
                        // Create builder
                        expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);

                        // We have the builder?
                        if (expander != null) {
                            // Get all string arrays
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypeCodes = res.getStringArray(trackTypesResId);

                            // Set params
                            expander.description = basePlaylist.description;
                            // Metadata is copied from the base playlist, so only the tracks come
                            // from the resource arrays.
                            expander.version = basePlaylist.version;
                            expander.category = basePlaylist.category;
                            expander.creationTime = basePlaylist.creationTime;

                            // Expand
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypeCodes).build();
                        }
                    }
                }

                // Was the expansion cancelled?
                if (expander != null && expander.isCancelled()) {
                    // Tested before expandedPlaylist, so a build cancelled midway reports
                    // CANCELLED_EXPANDING even if build still returned a playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }

                // Did we expand the playlist?
                else if (expandedPlaylist != null) {
                    // The audio service is notified with the base playlist, and currentPlaylist
                    // still refers to it at that moment.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service
                    AudioService.onPlaylistExpanded(basePlaylist);

                    // Save as the current playlist
                    if (expandedPlaylist != null) {
                        // Send broadcast
                        Intent resizePlaylistIntent = new Intent();
                        resizePlaylistIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        resizePlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save playlist
                        currentPlaylist = expandedPlaylist;
                        // Replacing currentPlaylist makes a later save action write the expanded
                        // version.
                        resizePlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(resizePlaylistIntent);
                    }

                    // Save playlist
                    if (savePlaylistAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                        // then SAVED or an error.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }

                // Couldn't expand playlist
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            // Save action
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Writes whatever currentPlaylist holds now; a null playlist or a missing filename
                // ends with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            // Cancel action, handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and passed
     * the age test; every other path returns null with status set here to say why, or left at
     * LOADING.
     */
    private Playlist loadPlaylist(
            String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Create new loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Try to load playlist
            try {
                // Taken before load, so age is measured from when loading began. Example: maxAge
                // 86,400,000 and a timestamp two days old give age 172,800,000, so STALE; a
                // timestamp in the future gives a negative age, also STALE.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // Loading terminated?
                if (loader.isCancelled() || loader.hasFailed()) {

                }

                // Loading not terminated
                else {
                    // Is the playlist stale?
                    long age = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }

                    // Nope playlist is okay
                    else {
                        // Create the playlist from the loaded data
                        playlist = loader.getPlaylist(this);

                        // Pass it on to the audio service
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Return the playlist we have
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that performs the write, replacing the loader field, and
     * broadcasts SAVED with the filename on success; a null playlist, a null or empty filename, or
     * an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        // Save playlist
        if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
            // Set again because the expand path reaches this without the SAVE branch, so onDestroy
            // and isSavingOrExpanding see SAVING during the write.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(expandedPlaylist);
            if (loader == null) {
                return;
            }
            // Save playlist
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Send broadcast
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistLoadedIntent);

                // Returning here keeps the success path from reaching the error lines below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference together; mode 0 is MODE_PRIVATE, and commit writes
     * synchronously, so getStatus in another component sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILENAME, 0);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(SP_STATUS, status.name());
                spe.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; setStatus stores enum names, which
     * valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFS_FILENAME, 0);
        if (sp != null && sp.contains(SP_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read only the stored status, so they work from any context without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for startService; the max age of 0 disables the staleness test, so
     * such a load accepts the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio29213_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * One ERROR action serves every failure kind: EXTRA_STATUS carries the current status, and the
     * filename and id extras are added only when non-null, so receivers must allow for their
     * absence.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send broadcast
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(BROADCAST_ACTION_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    /**
     * Gives other classes the action root so names they build match this service's constants.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}

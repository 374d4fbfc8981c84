/*
 * Runs playlist load, expand and save jobs one Intent at a time on the IntentService worker
 * thread, and reports each outcome to the app through local broadcasts. The resulting Playlist is
 * kept in a static field shared by the process, so an expand or save request works on whatever the
 * last load, expand or setPlaylist left there. Progress is recorded as a PlaylistStatus both in an
 * instance field and in private SharedPreferences, where the static helpers can read it from any
 * context. A cancel Intent is caught on the main thread in onStartCommand, which sets flags on the
 * current loader and builder that the worker checks after its long steps.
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
 * <p><b>Audio29227 Playlist Manager</b>.
 * <p>Manages loading, expansion and saving of a playlist.</p>
 */
public class Audio29227_PlaylistManager extends IntentService {
    /**
     * Action names share the prefix from getActionPrefix, as do the broadcast names below.
     */
    private static final String ACTION_LOAD = Audio29227_PlaylistManager.getActionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND = Audio29227_PlaylistManager.getActionPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE = Audio29227_PlaylistManager.getActionPrefix()+"action.SAVE";
    private static final String ACTION_CANCEL = Audio29227_PlaylistManager.getActionPrefix()+"action.CANCEL";

    /**
     * Extras use their own literal prefix rather than getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A long value; zero or less turns off the age check in loadPlaylist, and when it is absent
     * the load handler uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Each RES_ID extra carries the int ID of a string-array resource; a missing one is read as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Name of the private SharedPreferences file holding the last status, read back by getStatus
     * from any ContextWrapper.
     */
    private static final String STATUS_USER_PREF = "com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager";
    private static final String STATUS_PREF_KEY_STATUS = "STATUS";

    /**
     * The one playlist shared in this process, replaced on a successful load or expand, and read
     * by expand and save requests.
     */
    private static Playlist playlist = null;


    /* Providing access to the single instance of the playlist in this process
     */
    static void setPlaylist(Playlist newPlaylist) {
        // Replaces the shared playlist directly, without saving it or sending any broadcast.
        playlist = newPlaylist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }


    /* Declaring Broadcast Intents
     */
    private static final String BROADCAST_PREFIX =
            Audio29227_PlaylistManager.getActionPrefix()+"broadcast.";

    /**
     * These broadcasts carry the filename, the playlist id and/or the status name as extras,
     * depending on the outcome.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    /**
     * Set in onCreate; every broadcast goes through it, so broadcasts stay inside this app.
     */
    private LocalBroadcastManager localBroadcaster = null;


    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the most recent loader, whether it was created for a load or for a save.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder builder = null;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Returns the first part of the names of all actions handled and broadcasted by this service.
     * @return the prefix of the names of all actions handled and broadcasted by this service
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev27.yorubabibleaudio.Audio29227.PlaylistManager.";
    }


    public Audio29227_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio29227_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Needs a Context, so it cannot be obtained before onCreate.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled on destroy, but not while status is
        // SAVING, so a loader busy with a save keeps its state.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // IntentService queues intents for one worker, so a cancel handled only in onHandleIntent
        // would wait until the current job ended; handling it here reaches the running job at
        // once.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Never reset, so any later load or expand handled by this same instance also ends as
            // cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The cancel Intent is still queued by super; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startID);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Loading a previously saved playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60*60*1000);
                // A missing or empty name fails before any file is touched, with the filename
                // extra left out of the error broadcast when it is null.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns; the service flag, the
                    // loader, or a builder left by an earlier expand being cancelled all discard
                    // the result.
                    if (! cancelled &&
                        ((loader == null) || (! loader.isCancelled())) &&
                        ((builder == null) || (! builder.isCancelled()))) {

                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced just before the broadcast, so
                                // receivers of PLAYLIST_LOADED can read it through getPlaylist.
                                Audio29227_PlaylistManager.playlist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                localBroadcaster.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // The status extra tells receivers why: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader reported failure.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Playlist has been loaded. Expand it.
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already set by a load or setPlaylist; without one the
                // request ends as ERROR_EXPANDING.
                Playlist currentPlaylist = Audio29227_PlaylistManager.playlist;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    Playlist newPlaylist = null;
                    String playlistID = currentPlaylist.id;
                    // All four array IDs must be supplied, since each is passed to getStringArray.
                    final int filesResID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, since "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean resave =
                            ((! "".equals(filename)) &&
                             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read, so a cancel that arrived during an
                    // earlier job stops this one early.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources =
                                Audio29227_PlaylistManager.this.getResources();
                        if (resources != null) {
                            // Expanding the current playlist using the resources named in the Intent
                            builder =
                                    new Playlist.PlaylistBuilder(
                                            currentPlaylist.id, currentPlaylist.title);
                            // The builder is kept in a field so onStartCommand and onDestroy can
                            // cancel it while tracks are being added.
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResID);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResID);

                                // The id and title go to the constructor and these playlist-level
                                // fields are copied over, so the expanded playlist keeps the
                                // current one's identity and details.
                                builder.language = currentPlaylist.language;
                                builder.baseUrl = currentPlaylist.baseUrl;
                                builder.description = currentPlaylist.description;
                                builder.version = currentPlaylist.version;

                                newPlaylist =
                                        builder.addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // A cancelled builder wins even when build returned a playlist, and the shared
                    // playlist is then left unchanged.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is handed currentPlaylist, the playlist as it was before
                        // this expansion.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one only after the
                            // EXPANDED status is stored.
                            Audio29227_PlaylistManager.playlist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcaster.sendBroadcast(broadcast);
                        }

                        if (resave) {
                            // Runs after the EXPANDED broadcast on the same worker thread, so
                            // SAVED or ERROR_SAVING and their broadcasts follow it.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Current playlist to be saved to a local file
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist as it stands when this intent reaches the worker,
                // including any expansion queued before it.
                Playlist currentPlaylist = Audio29227_PlaylistManager.playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }


    /**
     * Returns a playlist only when it is fresh; every other outcome returns null and leaves the
     * reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Attempt to load an existing playlist (call should not be on the UI
        // thread)
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing was loaded, so no playlist is returned
                }
                else {
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
                    // ageMillis is 90,000,000, which is over the limit, so the playlist is STALE;
                    // a timestamp later than now gives a negative age and is also STALE.
                    long ageMillis = (now - loader.timestamp);
                    if ((maxAgeMillis > 0L) &&
                            ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {

                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The only path that produces a playlist and notifies AudioService.
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            }
            catch (FileNotFoundException notFound) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }


    /**
     * Validates its inputs, then writes through a new loader, reporting success or failure through
     * status and a broadcast.
     */
    private void savePlaylist(Playlist currentPlaylist, final String filename) {
        // Write out a playlist (call should not be on the UI thread)
        if ((currentPlaylist == null) ||
            (filename == null) || ("".equals(filename))) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so while status is SAVING onDestroy leaves this loader
            // alone.
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(broadcast);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * Stores the status both in the field and in SharedPreferences, so other components can read
     * it through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        // System-wide memorization of the current status of the playlist processing
        this.status = status;
        final SharedPreferences preferences =
                Audio29227_PlaylistManager.this.getSharedPreferences(
                        STATUS_USER_PREF, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so the value is stored once this returns; this runs
                // on the worker thread, not the UI thread.
                editor.commit();
            }
        }
    }


    /**
     * @return the last stored PlaylistStatus, or UNKNOWN if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        //  System-wide recall of the current status of the playlist processing
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences(
                        STATUS_USER_PREF, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREF_KEY_STATUS)) {
                // The stored string is a constant name written by setStatus, which valueOf turns
                // back into the enum.
                status =
                        PlaylistStatus.valueOf(
                                preferences.getString(
                                        STATUS_PREF_KEY_STATUS,
                                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, so it reflects the most recent setStatus in this app, not only
        // this instance.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // Lets callers tell whether a load or an expand is still recorded as in progress.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // Lets callers tell whether a save or an expand is still recorded as in progress.
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Creates an Intent that makes this service load the playlist from the given file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, final String filename) {
        // The explicit component makes the Intent start this service, and the action selects the
        // load branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio29227_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so an old file still loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /*
     * Helper method for broadcasting an error to the rest of the app
     */
    private void broadcastError(String filename, String playlistID) {
        // The status extra is the current field value, so each caller runs setStatus first to send
        // the matching reason.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcaster.sendBroadcast(broadcast);
    }
}

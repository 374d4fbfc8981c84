/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each result through in-process local broadcasts. Callers send LOAD, EXPAND
 * or SAVE intents, while CANCEL is caught in onStartCommand on the main thread so it can flag the
 * active loader or builder while the worker is busy. Each step records its status in a volatile
 * field and in private shared preferences, so the static status helpers can read progress without
 * binding. The loaded or expanded playlist is handed over through a static field, and the
 * broadcasts carry only the filename, playlist id or status name. EXPAND works on whatever that
 * static field holds, so a load or setCurrentPlaylist call must come first.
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

public class Audio29187_PlaylistManager extends IntentService {
    //----------  Actions  ----------
    public static final String ACTION_LOAD = "com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.action.LOAD";
    /**
     * Private, so the exact string is built only here; its leading part equals getActionPrefix().
     */
    private static final String ACTION_EXPAND = "com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.action.CANCEL";

    //----------  Broadcasts  ----------
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * All broadcast actions share the getActionPrefix() prefix, unlike the extras below, which use
     * a prefix without the Audio29187 part.
     */
    private static final String BROADCAST_PLAYLIST_ERROR = "com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.broadcast.ERROR";

    //----------  Intent Extras  ----------
    public static final String EXTRA_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds: onHandleIntent uses 86400000 (24 hours) when it is absent, and 0
     * turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //----------  Other Constants  ----------
    private static final String SHARED_PREFS = "com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant's name inside the SHARED_PREFS file.
     */
    private static final String STATUS = "STATUS";

    //----------  State  ----------
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //----------  Working Variables  ----------
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand writes it on the main thread and the worker thread reads it.
     * Nothing clears it, so it stays set for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and every save, and shared with onStartCommand and onDestroy so they
     * can mark the current one cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Static so the playlist outlives this service instance and can be read by other components in
     * the same process. broadcastLoaded and broadcastExpanded set it just before they broadcast.
     */
    private static Playlist currentPlaylist;

    public Audio29187_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super(Audio29187_PlaylistManager.class.getSimpleName());
    }

    //----------  Communication with Audio Activity  ----------
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //----------  Lifecycle  ----------
    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every broadcast method uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not marked cancelled, so destroying the service does not cut
        // short a save that is under way.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                //  Cancel the loader unless it is saving
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, as long as it is still pending or running.
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                //  Cancel the builder if it is still active
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    //----------  Command Handling  ----------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //  CANCEL is handled here, before the intent is queued for the worker thread
        if (intent != null) {
            // onStartCommand runs on the main thread as soon as the intent arrives, whereas
            // onHandleIntent would only see CANCEL after the running job ends.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                //  Tell loader to cancel
                if (playlistLoader != null) {
                    // The loader is cancelled by writing its state field directly. The worker
                    // thread then sees it through isCancelled().
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                //  Tell builder to cancel
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // Asks the service to stop once the current work returns; onDestroy then repeats
                // the cancel checks.
                stopSelf();
            }
        }
        // Calling super still queues the CANCEL intent, which reaches onHandleIntent and is
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with the extra missing, a file saved 25 hours ago (90000000 ms) is
                // older than 86400000 ms and loads as STALE.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation can show up as the flag or as a cancelled loader or builder, so
                    // all three are checked before any result is reported.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING. When the loader
                    // only reports hasFailed, the status stays LOADING, and that is the STATUS
                    // sent with NOT_LOADED.
                    if (playlist != null) {
                        //  Loaded successfully
                        broadcastLoaded(filename, playlist);
                    } else {
                        //  Not loaded
                        broadcastNotLoaded(filename, playlist);
                    }
                } else {    //  Bad or empty filename
                    // Reached for a null or empty filename; nothing is read from storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist originalPlaylist, playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a later assignment to it does not change which
                // playlist is expanded.
                originalPlaylist = currentPlaylist;

                if (originalPlaylist != null) {
                    //  Resource IDs of the four media arrays (0 if not provided)
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    //  Filename for saving after expanding (an empty one means don't save)
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when a filename is given and the SAVE_AFTER_EXPANDING
                    // extra is true; if the extra is absent, nothing is saved.
                    boolean save = false;
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    //  Build the expanded playlist from the media arrays
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder keeps the original id and name, so the expanded
                                // playlist has the same identity and the broadcasts carry that id.
                                playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                                if (playlistBuilder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Copies the current track, position and the shuffle and
                                    // repeat modes, so expanding keeps the listener's place and
                                    // settings.
                                    playlistBuilder.currentTrack = originalPlaylist.currentTrack;
                                    playlistBuilder.trackPosition = originalPlaylist.trackPosition;
                                    playlistBuilder.shuffleMode = originalPlaylist.shuffleMode;
                                    playlistBuilder.repeatMode = originalPlaylist.repeatMode;

                                    // The four arrays are passed together, one entry per track
                                    // across files, titles, descriptions and track types.
                                    playlist = playlistBuilder
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives during the build is only detected after build()
                    // returns, and then the built playlist is discarded.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        //  Builder was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the original playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        //  Broadcast that playlist was expanded
                        if (playlist != null) {
                            broadcastExpanded(filename, playlist);
                        }

                        //  If saving
                        if (save) {
                            // Runs after the EXPANDED broadcast, so receivers see EXPANDED first
                            // and SAVED or ERROR later. savePlaylist sets SAVING itself.
                            savePlaylist(playlist, filename);
                        }
                    } else {    //  Error expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                } else {    //  No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before the filename is checked; savePlaylist sets it again only when both
                // the playlist and the filename are valid.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds at this moment, which may have been set by
                // a load, an expand or setCurrentPlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //  CANCEL is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read, was neither cancelled nor failed, and is
     * fresh enough. In every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before load() so a CANCEL arriving on the main thread can reach this
        // loader.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();

                //  Load the playlist file
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    //  Cancelled or not loaded
                } else {
                    //  Loaded - check the saved timestamp first
                    long age = now - playlistLoader.timestamp;
                    // A negative age means the saved timestamp is in the future, and it is treated
                    // as stale too. Example: maxAge 86400000 with a timestamp 3600000 ms old gives
                    // FRESH; with maxAge 0 the check is skipped.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        //  Check if saved too long ago - A maxAgeMillisecs of zero means not to check
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        //  A non-stale playlist present
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the LOADED broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that replaces the field, so onDestroy sees this saving
     * loader and leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        //  Ensure playlist and filename are non-null
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            //  Should never be null!
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returns early so the error status and broadcast below run only on invalid input
                // or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                //  Error - the error is broadcast below
            }
        }

        //  Broadcast error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here; broadcastError then leaves it out of the intent.
        broadcastError(filename, null);
    }

    /**
     * Updates the volatile field, which the broadcast methods read, and the shared preference,
     * which the static helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS,
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name()); // Storing string
                // commit() writes synchronously, so the new value is stored before the worker
                // thread goes on to broadcast.
                editor.commit();
            }
        }
    }

    //----------  Communication with Users  ----------
    //  Checking status
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when nothing has been stored yet.
        PlaylistStatus actualStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS,
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                // valueOf needs the stored text to match an enum constant exactly; setStatus only
                // ever stores status.name().
                actualStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return actualStatus;
    }

    /**
     * Reads only the last stored status, so it reports the step most recently started or finished.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    //  The Intent to use to send an ACTION_LOAD intent
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service. Setting the max age to 0 means even an old
        // saved file still loads.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio29187_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  //  Don't check age
        return intent;
    }

    //----------  Broadcasting  ----------
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status the caller set just before, such as CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        //  Pass the playlist to the activity through the static field
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        // playlist must be non-null here; onHandleIntent calls this only after checking that.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        //  Pass the playlist to the activity through the static field
        currentPlaylist = playlist;
        // The expanded playlist's id matches the original's, since the builder was created with
        // it.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is sent, so receivers read the saved playlist from the static field if
        // they need it.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        // Receivers can match broadcasts and build action strings from this prefix; it does not
        // match the extras' keys.
        return "com.dalvitix.dev27.yorubabibleaudio.Audio29187.PlaylistManager.";
    }
}

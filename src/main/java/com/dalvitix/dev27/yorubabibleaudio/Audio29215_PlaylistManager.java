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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Cancel is
 * handled on the main thread in onStartCommand. Every status change is also written to
 * SharedPreferences so the static getters can read it from elsewhere.
 */
public class Audio29215_PlaylistManager extends IntentService
{
    
    /**
     * Static, so it outlives each service instance, which stops once its queue drains. It is
     * written on the worker thread and read through the static accessors.
     */
    private static Playlist currentPlaylist; 

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by ACTION_CANCEL and never cleared in this class, so every later intent this instance
     * handles sees it.
     */
    private volatile boolean cancelled;

    public Audio29215_PlaylistManager() {
        super("Audio29215_PlaylistManager");
        
        // This only sets the in-memory status; the stored status keeps the previous value until
        // the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Simple setter for currentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Simple getter for currentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Done in onCreate because getInstance needs the application context, which is not
        // attached when the constructor runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
    }

    @Override
    public void onDestroy() {
        
        // don't cancel while saving
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                // This only marks the loader; loadPlaylist checks isCancelled once load returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if( builder != null ) {
            if( builder.isPending() || builder.isRunning() ) {
            	builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Checked here, on the main thread, because onHandleIntent handles intents in order
            // and would only reach a cancel after the current job ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if( builder != null ) {
                	builder.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, including a cancel, is still queued for onHandleIntent, which ignores the
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day when the extra is absent; createLoadIntent sends 0, which
                // turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // A null or empty name skips the loader and is reported as ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // don't broadcast if we're cancelled
                    if (cancelled || ( loader != null && loader.isCancelled() ) || (builder != null && builder.isCancelled()) ) {
                        // Cancellation wins even over a loaded playlist, and currentPlaylist is
                        // left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if( playlist != null ) {
                        // if we were able to load the playlist, broadcast that
                        if (playlist != null) {
                            Intent completeIntent = new Intent();
                            completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before the broadcast so receivers calling
                            // getCurrentPlaylist get the new playlist. Status stays FRESH from
                            // loadPlaylist.
                            currentPlaylist = playlist;
                            completeIntent.putExtra(EXTRA_FILENAME, fileName);
                            completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcasts the Intent to receivers in this app.
                            broadcastManager.sendBroadcast(completeIntent);
                        }
                    } else {
                        // if we were unable to load the playlist, broadcast that
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left, e.g. STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why loading failed.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once so a concurrent setCurrentPlaylist cannot swap the playlist partway
                // through expansion.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {

					// Kept for the error broadcasts after the build.
					String unexpandedPlaylistId = unexpandedPlaylist.id;

                    Playlist playlist = null;

                    // All four ids are required. A missing extra gives 0, and getStringArray(0)
                    // throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name forces no save. A null name still honours the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only checked before building; a cancel during the build is caught through
                    // builder.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        Resources res = null;
                        if (unexpandedPlaylist != null) {
                            res = getResources();
                        }

                        playlist = null;
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // from the main thread.
                            builder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id,
                                    unexpandedPlaylist.title);
                            if( builder != null ) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

								// Metadata comes from the unexpanded playlist; only the tracks
								// come from the resource arrays.
								builder.description = unexpandedPlaylist.description;
								builder.language = unexpandedPlaylist.language;
								builder.author = unexpandedPlaylist.author;
								builder.copyright = unexpandedPlaylist.copyright;
                                playlist = builder.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // don't broadcast if we're cancelled
                    if( (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if( playlist != null ) {
                        // if we were able to expand the playlist, broadcast that
                        setStatus(PlaylistStatus.EXPANDED);

						// Called with the old playlist before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);

                        Intent completeIntent = new Intent();
                        completeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        if (playlist != null) {
                            currentPlaylist = playlist;
                            completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(completeIntent);
                        }

                        // The save runs after the expanded broadcast, so receivers get EXPANDED
                        // before SAVED or an error. Status moves EXPANDED, SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Set before savePlaylist so onDestroy leaves the loader alone. A null
                // currentPlaylist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // no need to do anything since we're already cancelled
            }
        }
    }

    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // A new loader for each load, held in the field so a cancel reaches the current one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // Taken before load so the time spent loading does not count toward the file's
                // age.
                final long nowMillisecs = System.currentTimeMillis();
                loader.load(this, fileName);

				// if we've been cancelled, don't do anything...
            	if( loader.isCancelled() || loader.hasFailed() ) {
					
				// ...otherwise check to see if the file is too old
				} else {

					// if the file is too old, report a stale status
					final long ageMillisecs = nowMillisecs - loader.timestamp;
					// A max age of 0 or less disables the check. An age below 0 (a timestamp in
					// the future) counts as stale. For example, with a one-day max of 86,400,000
					// and a 25-hour-old file, the age is 90,000,000, so the status is STALE and
					// null is returned.
					if(maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) ) {

						setStatus(PlaylistStatus.STALE);

					// if the file isn't too old, set that status and load it
					} else {
						// A playlist is only built when the file is fresh; a stale file leads to
						// the not-loaded broadcast.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}

				}

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND separately.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;
        // A null playlist or a null or empty name is broadcast as ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the field while status is SAVING, so onDestroy will not cancel this
            // save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }

                if (success) {
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast the successful save
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(saveIntent);
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            } else {
                return;
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * getStatus sees the new value at once; this blocks only the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Retrieves the PlaylistManager's status from SharedPreferences.
     * 
     * @param context
     *         Context of the app to get saved preferences from.
     * @return
     *         The PlaylistManager's status from SharedPreferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME,
                Context.MODE_PRIVATE);
        // The stored value outlives the service. valueOf throws IllegalArgumentException if the
        // stored string is not an enum constant name.
        return prefs != null && prefs.contains(PREFS_STATUS)
                ? PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns whether or not the PlaylistManager's status is set to 'expanding'
     * from SharedPreferences.
     * 
     * @param context
     *         Context of the app to get saved preferences from.
     * @return
     *         Whether or not the PlaylistManager's status is set to 'expanding'
     *         from SharedPreferences.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether or not the PlaylistManager's status is set to either
     * 'loading' or 'expanding' from SharedPreferences.
     * 
     * @param context
     *         Context of the app to get saved preferences from.
     * @return
     *         Whether or not the PlaylistManager's status is set to 'loading'
     *         or
     *         'expanding' from SharedPreferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether or not the PlaylistManager's status is set to either
     * 'saving' or 'expanding' from SharedPreferences.
     * 
     * @param context
     *         Context of the app to get saved preferences from.
     * @return
     *         Whether or not the PlaylistManager's status is set to 'saving' or
     *         'expanding' from SharedPreferences.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an Intent set up to tell the PlaylistManager to load a new
     * Playlist from internal storage.
     * 
     * @param context
     *         Context of the app to retrieve data.
     * @param filename
     *         The filename of the Playlist to load.
     * @return
     *         Intent set up to tell the PlaylistManager to load a new Playlist
     *         from internal storage.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio29215_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Broadcasts an error to any listeners in this app.
     * 
     * @param fileName
     *         The name of the file that generated the error, if applicable.
     * @param playlistId
     *         The id of the playlist that generated the error, if applicable.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Uses the current field, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Getter for the string prefix to used with intent actions.
     * 
     * @return
     *         The String prefix to use with intent actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * This is 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;

    private static final String ACTION_PREFIX = "com.dalvitix.dev27.yorubabibleaudio."
            + "Audio29215.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras use a different prefix from actions (no "Audio29215"), so the two are not
     * interchangeable.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev27.yorubabibleaudio."
            + "PlaylistManager.extra.";

    /* used with the load, expand and save actions and their broadcasts */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /* used with BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_LOADED and BROADCAST_ERROR */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /* used with ACTION_EXPAND */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /* used with ACTION_LOAD */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /* used with BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * setStatus and getStatus share this file and key; a change to either must be made in both
     * places.
     */
    private static final String PREFS_FILENAME = "com.dalvitix.dev27.yorubabibleaudio."
            + "Audio29215.PlaylistManager";
    
    private static final String PREFS_STATUS = "STATUS";
}

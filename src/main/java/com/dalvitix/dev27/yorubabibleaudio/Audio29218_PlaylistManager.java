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
public class Audio29218_PlaylistManager extends IntentService {
    /**
     * Every broadcast action below is built from this prefix, so receivers must register for
     * exactly these strings; changing the prefix changes all of them at once.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    /**
     * The status is persisted in this preferences file, so renaming it makes getStatus read
     * UNKNOWN until the next setStatus.
     */
    public static final String PREFS_FILE = "com.dalvitix.dev27.yorubabibleaudio.Audio29218.PlaylistManager";
    public static final String PREFS_NAME_STATUS = "STATUS";
    
    /**
     * Extras use their own prefix, separate from ACTION_PREFIX, so changing one leaves the other's
     * keys unchanged.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.";
    
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; // The various running/cancellation status values.
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; // The playlist ID.
    
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /* Provide resource ID's that point to the following array string resources.
    */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so the current playlist is kept after this service is destroyed and is seen by every
     * later instance. It is replaced only after a load or expand succeeds.
     */
    private static Playlist currentPlaylist; 
    
    /**
     * Written on the worker thread and read in onDestroy and onStartCommand on the main thread, so
     * it and the fields below are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public static String getActionPrefix() { return ACTION_PREFIX; }
    
    public Audio29218_PlaylistManager() {
        super("Audio29218_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        
        // While SAVING, playlistLoader refers to the loader that savePlaylist created, so it is
        // left alone and the save is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning())
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread as soon as an intent arrives, even while onHandleIntent is busy.
     * This lets CANCEL take effect during a running load or expand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                // Ending the service means intents still queued behind the running one are never
                // handled. The CANCEL intent itself is still queued by the super call and ignored
                // in onHandleIntent.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String inFile = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 1 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one
                // day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 1000 * 60 * 60 * 24);
                handleActionLoad(inFile, maxAge);
            } 
            else if (ACTION_EXPAND.equals(action)) {
                handleActionExpand(intent);
            }
            else if (ACTION_SAVE.equals(action)) {
                // This saves whatever playlist is current. If none is current, savePlaylist ends
                // with ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String outFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), outFile);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /* Handle action LOAD in the provided background thread with the provided
     * parameters.
     */
    private void handleActionLoad(String inFile, long maxAgeMillisec) {
        
        setStatus(PlaylistStatus.LOADING);
        
        // A null or empty filename is reported as ERROR_LOADING without a loader ever being
        // created.
        if (inFile == null || "".equals(inFile)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(inFile, null);
            return;
        }
        
        Playlist p = loadPlaylist(inFile, maxAgeMillisec);
        
        // Cancellation is checked only after loadPlaylist returns, so a playlist that was read in
        // full is still discarded here if a cancel arrived.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
            /* Cancelled. Broadcast a message indicating this, and stop the message queue.
             */
        	setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(inFile, null);
        }
        
        else {
            /* Not cancelled. Broadcast whether the playlist has been loaded.
             */
            if (p != null) {
            	/* Playlist was loaded. Save in the application singleton.
            	 */
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(p);
                i.putExtra(EXTRA_FILENAME, inFile);
                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(i);
            }
            else {
            	/* The playlist was not loaded; the current status tells why.
            	 */
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, inFile);
                broadcastManager.sendBroadcast(i);
            }
        }
    } // end handleActionLoad
    
    /* Handle action EXPAND in the provided background thread with the provided
     * parameters.
     */
    private void handleActionExpand(Intent intent) {
        int filesResId;
        int titlesResId;
        int detailsResId;
        int trackTypesResId;
        String inFile;
        boolean save;
        
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist p = null;
        
        /* Operate only on the current playlist, and only if it is non-null.
         * Else abort.
         */
        Playlist unexpandedPlaylist = getCurrentPlaylist(); 
        if (unexpandedPlaylist == null) {
        	/* There is no current playlist to expand.
        	 */
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        // The id is captured up front so every error broadcast below can name the playlist being
        // expanded.
        final String idOfPlaylistToExpand = unexpandedPlaylist.id;
        
        filesResId = 0;
        titlesResId = 0;
        detailsResId = 0;
        trackTypesResId = 0;
        // 0 is never a valid resource ID. If any of the four extras is missing, getStringArray
        // below throws Resources.NotFoundException, so callers must supply all four.
        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId); // Arg 2 is just an error or default value.
        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
        detailsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, detailsResId);
        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        
        inFile = intent.getStringExtra(EXTRA_FILENAME);
        
        // A null filename passes this check, but savePlaylist then rejects it and broadcasts
        // ERROR_SAVING.
        save = !"".equals(inFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
        /* Expand the playlist. Pass in the static/final array strings from @strings,
         * provided by the passed-in resource IDs.
         */
        
        if (cancelled) {
        	/* The playlist expansion was cancelled in a previous operation. Broadcast
        	 * an cancellation message.
        	 */
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, idOfPlaylistToExpand);
            return;
        }
        else if (unexpandedPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
                /* Create a new playlist instead of operating directly
                 * on the old one. If the new playlist turns out to be
                 * improper, we discard it and keep the old one.
                 */
              
                playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.sourceServer);
                if (playlistExpander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(detailsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    /* Set the expanded playlist's remaining values based on the old one's.
                     */
                    Playlist.PlaylistBuilder builder = playlistExpander;
                    builder.sourcePath = unexpandedPlaylist.sourcePath;
                    builder.targetPath = unexpandedPlaylist.targetPath;
                    builder.prependedMessage = unexpandedPlaylist.prependedMessage;
                    builder.extras = unexpandedPlaylist.extras;
                    p = builder.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        
        // The builder may have been cancelled from the main thread during addTracks or build.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
        	/* Playlist appears to have been cancelled. Broadcast a message indicating this,
        	 * and stop the message queue.
        	 */
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, idOfPlaylistToExpand);
        }
        
        else {
            /* Playlist was expanded.
                Broadcast a completion message, indicating that the playlist has been expanded,
                but NOT indicating that it has been loaded.
             */
            if (p != null) {
                // The order matters here. Status becomes EXPANDED first, AudioService receives the
                // unexpanded playlist, and only then is the current playlist swapped and
                // announced. The optional save then moves the status on to SAVING and SAVED.
                setStatus(PlaylistStatus.EXPANDED);
                
                // Hand the unexpanded playlist to the audio service.
                AudioService.onPlaylistExpanded(unexpandedPlaylist);
                
                /* Save the playlist into the application singleton.
                 */
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(p);
                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(i);
                
                if (save) {
                    savePlaylist(p, inFile);
                }
            } else {
            	/* Playlist was not expanded.
        	     */
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, idOfPlaylistToExpand);
            }
        }
    } // end handleActionExpand
    
    /* Load the playlist from the passed-in filename. If successful, the
     * playlist is returned. Otherwise, NULL is returned and the loading
     * status is set.
     */
    private Playlist loadPlaylist(String inFile, long maxAgeMillisec) {
        
        Playlist p = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so age is measured from when the request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, inFile);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A maxAgeMillisec of 0 or less skips the check. A negative age, meaning a
                    // timestamp later than now, counts as stale. For example, with the one-day
                    // default, a file written 2 hours ago has an age of 7,200,000 ms and is
                    // loaded.
                    if (maxAgeMillisec <= 0 || (age >= 0 && age <= maxAgeMillisec)) {
                        p = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        /* Playlist is too old. Do NOT load it; return null and set the status message.
                         */
                    	setStatus(PlaylistStatus.STALE);
                    }
                }
                
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so it must be caught first
            	// to report NOT_FOUND instead of ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
        
        return p;
    }
    
    /* Save the provided playlist to the passed-in filename. If unsuccessful,
     * the saving-playlist failure message is set.
     */
    private void savePlaylist(Playlist p, String outFile) {
        // A null playlist or a null or empty filename falls through to the ERROR_SAVING broadcast
        // below.
        if (p == null || "".equals(outFile) || outFile == null) { }
        else {
        	setStatus(PlaylistStatus.SAVING);
            // This reuses the playlistLoader field, which is why onDestroy checks for SAVING
            // before cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(p);
            
            if (playlistLoader == null) {
                return;
            }
            
            try {
                playlistLoader.save(this, outFile);
                setStatus(PlaylistStatus.SAVED);
                
                /* Broadcast a message indicating that the playlist has been saved.
                 */
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, outFile);
                broadcastManager.sendBroadcast(i);
                
                // Returning here skips the error status and broadcast below.
                return;
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outFile, null);
    }
    
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	// Mode 0 is MODE_PRIVATE. commit() writes synchronously, so getStatus in any component
    	// sees the new value once this returns. All callers run on the worker thread.
    	final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, 0);
    	if (prefs != null) {
    		final SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null) {
	    		edit.putString(PREFS_NAME_STATUS, s.name());
	    		edit.commit();
    		}
    	}
    }
    
    /**
     * Returns UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException if
     * the stored name no longer matches a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
    	if (prefs != null) {
    		if (prefs.contains(PREFS_NAME_STATUS)) {
    			s = PlaylistStatus.valueOf(prefs.getString(PREFS_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return s;
    }
    
    /**
     * These read the persisted value, so a status such as LOADING stays in place if the process
     * ended before the operation finished.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return PlaylistStatus.EXPANDING == getStatus(context);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus s = getStatus(context);
        return PlaylistStatus.LOADING == s || PlaylistStatus.EXPANDING == s;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus s = getStatus(context);
        return PlaylistStatus.SAVING == s || PlaylistStatus.EXPANDING == s;
    }
    
    static Intent createLoadIntent(Context context, String inFile) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio29218_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, inFile);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // A maximum age of zero disables the staleness check.
        return i;
    }
    
    /**
     * EXTRA_STATUS is always included, so receivers tell errors apart by status. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }
}

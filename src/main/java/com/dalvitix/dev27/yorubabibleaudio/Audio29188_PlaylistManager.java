/*
 * Loads, expands and saves an audio playlist on the IntentService worker thread and reports each
 * outcome through in-process local broadcasts. A load reads a saved playlist and accepts it only
 * if it is young enough, then stores it in the static currentPlaylist. An expand rebuilds that
 * stored playlist with tracks from four parallel string-array resources, replaces it and can then
 * save it. Cancel requests arrive on the main thread and set volatile fields that the worker
 * checks after each long step. Every status change is also written to shared preferences, so other
 * components can query progress through the static helpers without binding to the service.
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
public class Audio29188_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share ACTION_PREFIX, while extras use EXTRA_PREFIX; ACTION_PREFIX
	 * without its trailing dot also names the preferences file used by setStatus and getStatus.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.Audio29188.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.";
	
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
        
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
    		ACTION_PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Only the worker thread sets it, through setStatus; onDestroy and broadcastError read it, and
     * the preferences copy outlives this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so a loaded or expanded playlist stays reachable after the service instance is
     * destroyed; load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;
    
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
	 * thread read and cancel it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    public Audio29188_PlaylistManager() {
        super("Audio29188_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);    	
    }

    @Override
    public void onDestroy() {
    	// While saving, the loader holds the playlist being written, so it is left unmarked.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && loader.isRunning()) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}

    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
    	// effect during the current job instead of waiting behind it in the worker queue.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			// Stopping the service runs onDestroy, which also cancels an expander that is
    			// still pending or running.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000; createLoadIntent passes 0 instead, which
				// accepts any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // default: 1 day

				// A missing or empty name is an error; the broadcast carries ERROR_LOADING and,
				// when not null, the name.
				if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            	return;            		
				}
				
            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	// Cancellation is checked after loading and wins even over a loaded playlist,
            	// which is then dropped and currentPlaylist stays unchanged.
            	if (cancelled || (loader != null && loader.isCancelled())
            			|| (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
            	} else if (playlist != null) {
            		if (playlist != null) {
	            		Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		
            			currentPlaylist = playlist;
            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	    		broadcastManager.sendBroadcast(broadcastIntent);
            		}
            	} else {
            		// A null playlist means stale, not found, an I/O error or a failed loader; the
            		// status extra tells them apart, and a failed loader leaves the status at
            		// LOADING.
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(broadcastIntent);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = null;            	
            	// A local snapshot keeps the base playlist fixed even if setCurrentPlaylist runs
            	// during expansion.
            	final Playlist reducedPlaylist = currentPlaylist;
            	if (reducedPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String playlistId = reducedPlaylist.id;
            	
            	// A missing extra gives 0, which getStringArray rejects with
            	// Resources.NotFoundException.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving needs the flag and a non-empty name; a null name with the flag set still
            	// reaches savePlaylist, which reports ERROR_SAVING.
            	final boolean saveAfterExpanding = "".equals(filename) ? false :
            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
            	} else {
            		Resources res = getResources();
            		if (res != null) {
	            		// The builder keeps the reduced playlist's id, title and metadata, and
	            		// takes its tracks from the four arrays, which are matched by index.
	            		expander = new Playlist.PlaylistBuilder(reducedPlaylist.id, reducedPlaylist.title);
	            		if (expander != null) {
	            			String[] files = res.getStringArray(filesResId);
	            			String[] titles = res.getStringArray(titlesResId);
	            			String[] descriptions = res.getStringArray(descriptionsResId);
	            			String[] trackTypes = res.getStringArray(trackTypesResId);
	            			
	            			expander.description = reducedPlaylist.description;
	            			expander.author = reducedPlaylist.author;
	            			expander.version = reducedPlaylist.version;
	            			expander.artwork = reducedPlaylist.artwork;
	
	            			playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	            		}
            		}
            	} 
            	
            	// expander.cancel can run on the main thread during build, so the flag is checked
            	// afterwards.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;            		
            	} else if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);

            		// AudioService gets the reduced playlist here, before currentPlaylist is
            		// replaced.
            		AudioService.onPlaylistExpanded(reducedPlaylist);

            		if (playlist != null) {
	            		Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		
            			// Assigned before the broadcast, so receivers that call getCurrentPlaylist
            			// get the expanded playlist.
            			currentPlaylist = playlist;
            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	    		broadcastManager.sendBroadcast(broadcastIntent);
            		}
            		// The save follows the expanded broadcast, moving the status on from EXPANDED
            		// to SAVING and then SAVED or ERROR_SAVING.
            		if (saveAfterExpanding) {
            			savePlaylist(playlist, filename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Whatever is current is saved; when none is, savePlaylist reports ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it loads without cancel or failure and passes the age check;
     * every other path returns null, with the status set to say why, except after cancel or
     * failure.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist result = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
        		// The time is taken before loading, so the age is measured from when the request
        		// started.
        		long now = System.currentTimeMillis();

        		loader.load(this, filename);
        		if (loader.isCancelled() || loader.hasFailed()) return null;

				// With maxAgeMillis 86400000, a file stamped two hours earlier gives 7200000 and
				// is FRESH, and one from two days earlier is STALE; a timestamp in the future
				// gives a negative age, which is accepted only when maxAgeMillis is zero or less.
				long filenameAge = now - loader.timestamp;
				// a max age of zero or less accepts a saved playlist of any age
				if (maxAgeMillis <= 0L || (filenameAge >= 0L && filenameAge <= maxAgeMillis)) {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService hears only about fresh playlists.
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}

				return result;
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}    		
    	}

    	return null;
    }

    /**
     * The loader field is replaced by one wrapping the playlist, so onDestroy and cancel now act
     * on this one; each failure path ends at ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
    
        	loader  = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
	    		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcastManager.sendBroadcast(broadcastIntent);
		    		return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
        }
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

 
    /**
     * commit writes synchronously, so getStatus in another component sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	// The regex strips only one dot at the end of the prefix.
    	SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.replaceAll("\\.$", ""), MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * UNKNOWN is returned if no status has been stored yet; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX.replaceAll("\\.$", ""), MODE_PRIVATE);
    	if (preferences != null && preferences.contains("STATUS"))
    		result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	
    	return result; 
    }

    /**
     * These helpers read the persisted status, which stays as written until the next setStatus,
     * even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A max age of 0 makes the load accept a saved playlist of any age; the caller must still
     * start the service with this intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio29188_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
    	loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}
    
    /**
     * The status extra reads the field, so each caller sets the status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
}

/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a file through a
 * PlaylistLoader, rejects it when it is older than the allowed age, and stores the result in the
 * static currentPlaylist. An expand builds a new playlist from four string-array resources on top
 * of currentPlaylist, and can then save it; a save writes currentPlaylist to a file. Each step's
 * PlaylistStatus is kept in a volatile field and also written to shared preferences, so the static
 * status helpers can read it from other components. Cancellation arrives through onStartCommand on
 * the main thread and sets flags that the worker checks after each long step.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The service responsible for managing {@link Playlist}s 
 * Runs in a background thread
 */
public class Audio29182_PlaylistManager extends IntentService {
	/**
	 * Matched in onStartCommand and onHandleIntent; like the broadcast names below, these begin
	 * with the prefix returned by getActionPrefix, while the extra keys do not.
	 */
	private static final String ACTION_LOAD = "com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.action.CANCEL";	
	// extras
	private static final String EXTRA_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME"; 	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS";	
	// broadcast actions
	private static final String PLAYLIST_LOADED = "com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * ERROR broadcasts always carry EXTRA_STATUS, and carry the filename or playlist id only when
	 * one is known; see broadcastError.
	 */
	private static final String ERROR = "com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.broadcast.ERROR";	
	// shared preferences
	private static final String NAMESPACE = "com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager";
	/**
	 * Key inside the NAMESPACE preferences file; its value is a PlaylistStatus enum name.
	 */
	private static final String STATUS = "STATUS";
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, and used by every
	 * broadcast this service sends.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and other components can reach it
	 * through the accessors below.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The same field holds the loader for a read and for a save, so onDestroy checks status before
	 * cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by an ACTION_CANCEL intent, and it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelRequested;


	/**
	 * Names the worker thread.
	 */
	public Audio29182_PlaylistManager() {
		super("Audio29182_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy(){		
		// While status is SAVING the loader field holds a save, so it is not marked cancelled
		// here.
		if(status!=PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			
		}
		if(expander != null && (expander.isPending() || expander.isRunning() )){
			expander.cancel();
		}
		super.onDestroy();
	}	
	
	/**
	 * Calls cancel if ACTION_CANCEL
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	    	String action = intent.getAction();
	        // Runs on the main thread as the intent arrives, so a cancel reaches the running job
	        // at once instead of waiting in the queue behind it.
	        if (ACTION_CANCEL.equals(action)) {        	
	        	cancelRequested = true;        	
	        	if(loader != null){
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;		
	    		}
	        	if(expander != null ){
	    			expander.cancel();
	    		}
	        	// The no-argument stopSelf stops the service no matter which start ids are still
	        	// pending.
	        	this.stopSelf();
	        }
	    }
	    // The cancel intent is still queued as well; onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Handles intents as startService() requests are received
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();						

			if (ACTION_LOAD.equals(action)) {
				// Written first so isLoadingOrExpanding reports true while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename==null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the blocking read, because a cancel may have come in while it ran.
				if(cancelRequested || (loader != null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) ){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(playlist!=null){
					Intent broadcast;
					if(playlist != null){
						broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);											
					}			
				}else{
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);																	
					// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
					// when the read failed.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);								
				}
			}else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// This snapshot is later passed to AudioService, because currentPlaylist is
				// replaced by the expanded copy further down.
				Playlist origPlaylist = currentPlaylist;
				Playlist playlist = null;
				if(origPlaylist==null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String origPlaylistId = origPlaylist.id;							

				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // 0 is not a valid resource id
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename passes this test, because "".equals(null) is false;
				// savePlaylist then rejects the null name with ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename);			
				savePlaylist = savePlaylist && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if(cancelRequested){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				}else if(origPlaylist!=null){				
					Resources res = getResources();
					if(res!=null){
						expander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.folder);
						if(expander!=null){							
							// Each of the four ids must name a string array; getStringArray throws
							// Resources.NotFoundException otherwise, including for the default 0.
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);
							// copy these metadata from the original Playlist to the new (expanded) copy
							expander.title = origPlaylist.title;
							expander.description = origPlaylist.description;
							expander.category = origPlaylist.category;
							expander.sortOrder = origPlaylist.sortOrder;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();							
						}
					}
				}
				// onStartCommand may cancel the expander while addTracks or build is running.
				if(expander != null && expander.isCancelled()){  
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				} 

				if(playlist!=null){
					setStatus(PlaylistStatus.EXPANDED);

					// Receives the original playlist, before currentPlaylist is replaced below.
					AudioService.onPlaylistExpanded(origPlaylist);

					Intent broadcast;
					if(playlist != null){
						broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;					
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);							
					}

					// The save runs after the EXPANDED broadcast, so status moves through
					// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
					if(savePlaylist){
						savePlaylist(playlist, filename);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId); 
				}		
			}else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an ERROR
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}else if(ACTION_CANCEL.equals(action)){
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null unless the file was read, not cancelled or failed, and not stale. The status
	 * is set on every path except a cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){ 
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader(); // kept in a field so that it can be cancelled
		if(loader!=null){			
			try {					
				// Taken before the read, so the age is measured from when the load started.
				long now = System.currentTimeMillis();						
				loader.load(this, filename); // will throw FileNotFoundException if file doesn't exist
																
				if(loader.isCancelled() || loader.hasFailed()){
					// operation was cancelled or it failed
				}else{
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis at 86,400,000 (one day), a file stamped
					// 90,000,000 ms before now is STALE, and a timestamp later than now gives a
					// negative age, which is also STALE.
					if(maxAgeMillis>0 && (age < 0 || age > maxAgeMillis) ){ // if maxAgeMillis==0, the file is always used
						setStatus(PlaylistStatus.STALE);						
					}else{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Called before onHandleIntent sets currentPlaylist and sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);						
						
					}
				}	
			}catch(FileNotFoundException ex){
				// Caught before IOException because it is a subclass of it; NOT_FOUND then appears
				// in the PLAYLIST_NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException ex){
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename){
		
		if(playlist!=null && filename!=null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);			
			// Replaces any loader left over from an earlier read; because status is already
			// SAVING, onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader==null){
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);					
				// Only a successful save returns here; a null playlist, a null or empty filename,
				// or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();					
			} 
		}			
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	
	}

	/**
	 * commit writes synchronously on the worker thread, so the new value is stored before any
	 * broadcast that follows, and getStatus readers see it.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(NAMESPACE, ContextWrapper.MODE_PRIVATE);
		if(prefs!=null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null){
				editor.putString(STATUS, status.name()).commit();
			}
		}
	}
	
	/**
	 * Reads preferences rather than the field, so it works from any context, even when no service
	 * instance exists; returns UNKNOWN if nothing has been stored, and valueOf throws
	 * IllegalArgumentException for a name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(NAMESPACE, ContextWrapper.MODE_PRIVATE);
		if(prefs!=null && prefs.contains(STATUS)){
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper){
		return (getStatus(contextWrapper)==PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The max age of 0 makes loadPlaylist accept the file whatever its timestamp; the caller still
	 * has to pass the intent to startService.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(Audio29182_PlaylistManager.ACTION_LOAD, null, context, Audio29182_PlaylistManager.class);
		intent.putExtra(Audio29182_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio29182_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS * 0);
		return intent;
	}
	
	/**
	 * Reports the current status field, so each caller sets the status before calling this, as
	 * every call in this class does.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);																	
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null){
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId!=null){
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}


	/**
	 * Matches the start of every action and broadcast name above, but not the extra keys.
	 */
	public static String getActionPrefix(){
		return "com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.";
	}

	
}

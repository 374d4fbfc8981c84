/*
 * Runs playlist jobs in the background: it loads a saved playlist, expands the current playlist
 * from string-array resources, and saves a playlist, each requested by an intent and run one at a
 * time on the IntentService worker thread. The static currentPlaylist is the shared hand-off, so
 * expanding or saving works on whatever a previous load, expand or setCurrentPlaylist left there.
 * Every step goes through setStatus, which also writes the status to SharedPreferences so other
 * components can poll it through the static getStatus helpers without binding. Results go out as
 * local broadcasts. A cancel request is acted on in onStartCommand, on the main thread, so it can
 * reach a job the worker is already running.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio29212_PlaylistManager extends IntentService {
	/**
	 * Last status given to setStatus; broadcastError and the not-loaded broadcast send its name to
	 * receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance; only a successful load or expand replaces
	 * it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The loader or builder of the running job is kept in a field so that onStartCommand and
	 * onDestroy, on the main thread, can cancel it; volatile makes the worker's latest assignment
	 * visible there.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio29212_PlaylistManager() {
		super("Audio29212_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so stopping the service does not mark a save in
		// progress as cancelled; a running builder is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isRunning() || store.isPending())
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending())
				builder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job the worker
	 * is currently running; the intent is still queued, and onHandleIntent then ignores it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent passes 0, which loadPlaylist
				// treats as no age limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename ends the job at once with ERROR_LOADING and an error
				// broadcast without a filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after loading, so a cancel that arrived mid-load wins over any playlist
				// that was read.
				if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(Audio29212_PlaylistManager.EXTRA_FILENAME, filename);
						broadcast.putExtra(Audio29212_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcast);
					}					
				}
				else {
					// Receivers learn why from EXTRA_STATUS, whatever loadPlaylist left: STALE,
					// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader stopped as
					// cancelled or failed.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Audio29212_PlaylistManager.EXTRA_STATUS, status.name());
					broadcast.putExtra(Audio29212_PlaylistManager.EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcast);					
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Local copy, so the whole job sees one playlist even if the static field is
				// replaced meanwhile.
				Playlist originalPlaylist = currentPlaylist;
				
				if (originalPlaylist != null) {
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename passes
					// this test, and savePlaylist then ends in ERROR_SAVING.
					boolean shouldSaveAfterExpanding = (!"".equals(saveAfterExpandingFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else {
						if (originalPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The new playlist keeps the original id, name, URL base, date
								// base, media type and creation time; only its tracks come from
								// the four parallel resource arrays.
								builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
								if (builder != null){
						            String[] files = res.getStringArray(filesResId);
						            String[] titles = res.getStringArray(titlesResId);
						            String[] descriptions = res.getStringArray(descriptionsResId);
						            String[] trackTypes = res.getStringArray(trackTypesResId);
					            
						            builder.urlBase = originalPlaylist.urlBase;
						            builder.dateBase = originalPlaylist.dateBase;
						            builder.defaultMediaType = originalPlaylist.defaultMediaType;
						            builder.created = originalPlaylist.created;
						            
						            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}							
							}
						}						
					}
					
					// A cancelled builder wins even when build() returned a playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);						
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the original playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(Audio29212_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the expanded broadcast; savePlaylist then moves the status on
						// to SAVED or ERROR_SAVING, so EXPANDED does not remain the final status.
						if (shouldSaveAfterExpanding) {
							savePlaylist(playlist, saveAfterExpandingFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns the playlist only when it is loaded, neither cancelled nor failed, and young enough;
	 * otherwise returns null and leaves the reason in status. Example: maxAgeMillis 86400000 and a
	 * timestamp two hours back give an age of 7200000, so the result is FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Read before loading, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled or failed load returns null without changing status, which stays
				// LOADING.
				if (!(store.isCancelled() || store.hasFailed())) {
					long age = now - store.timestamp;
					// A maxAgeMillis of 0 or less accepts any timestamp; otherwise a timestamp
					// later than now gives a negative age and is STALE.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader held in store, so that onDestroy, seeing SAVING, does not
	 * cancel it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					error = false;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		// Bad arguments and an IOException both end here, with the filename, possibly null, in the
		// error broadcast.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Audio29212_PlaylistManager.EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(broadcast);
		
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit intent for this service; pass it to startService to start a load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = null;
		result = new Intent(Audio29212_PlaylistManager.ACTION_LOAD, null, context, Audio29212_PlaylistManager.class);
		result.putExtra(Audio29212_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age.
		result.putExtra(Audio29212_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}
	
	/**
	 * Carries the current status name; the filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
		
	}
	
	/**
	 * Shared by the ACTION and BROADCAST constants; the EXTRA constants use a prefix without
	 * Audio29212.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.";
	}
	
	/**
	 * Opened in private mode (0) both by setStatus and by the static getStatus.
	 */
	public static final String PREFS_NAME = "com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = "com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them,
	 * and each has category DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.ERROR";
}

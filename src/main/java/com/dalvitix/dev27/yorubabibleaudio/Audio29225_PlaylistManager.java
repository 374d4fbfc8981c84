/*
 * Runs playlist work for the app on the IntentService worker thread, which handles one queued
 * intent at a time: loading a stored playlist from a file, expanding the current playlist with
 * tracks from string-array resources, and saving it. onHandleIntent picks the work by the intent's
 * action, and results go out as local broadcasts carrying the filename, playlist id or status
 * name. The current playlist sits in a static field, so an expand or save works on whatever the
 * last successful load or expand stored there. Each status change is also committed to shared
 * preferences so that other components can poll it through getStatus and its helpers.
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

public class Audio29225_PlaylistManager extends IntentService {
	/**
	 * Receivers and callers must use these exact strings; extras use a prefix without the
	 * Audio29225 segment, while broadcast actions are nested under the action prefix.
	 */
	private static final String
		_ACTION_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.Audio29225.PlaylistManager.",
		_ACTION_LOAD = _ACTION_PREFIX + "action.LOAD",
		_ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND",
		_ACTION_SAVE = _ACTION_PREFIX + "action.SAVE",
		_ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL",
		_EXTRA_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.",
		_EXTRA_FILENAME = _EXTRA_PREFIX + "FILENAME",
		_EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		_EXTRA_FILES_RES_ID = _EXTRA_PREFIX + "FILES_RES_ID",
		_EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + "TITLES_RES_ID",
		_EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		_EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		_EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		_EXTRA_STATUS = _EXTRA_PREFIX + "STATUS",
		_EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "PLAYLIST_ID",
		_BROADCAST_PREFIX = _ACTION_PREFIX + "broadcast.",
		_BROADCAST_PLAYLIST_LOADED = _BROADCAST_PREFIX + "PLAYLIST_LOADED",
		_BROADCAST_PLAYLIST_NOT_LOADED = _BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		_BROADCAST_PLAYLIST_EXPANDED = _BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		_BROADCAST_PLAYLIST_SAVED = _BROADCAST_PREFIX + "PLAYLIST_SAVED",
		_BROADCAST_ERROR = _BROADCAST_PREFIX + "ERROR",
		_PREFS_NAME = "com.dalvitix.dev27.yorubabibleaudio.Audio29225.PlaylistManager";
	public static String getActionPrefix() { return _ACTION_PREFIX; }
	
	/**
	 * Static, so it outlives any one service instance for as long as the process lives; it is
	 * replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so once set, later loads and expands in the same instance report as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it to tell receivers why the work ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader for whichever load or save ran last, so onDestroy and a cancel intent can
	 * reach it from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	public Audio29225_PlaylistManager () {
		super("Audio29225_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () {
		// Don't interrupt a save in progress
		if (status != PlaylistStatus.SAVING &&
				playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			// The loader is stopped by setting its state field directly, while the builder has its
			// own cancel method.
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		int result;
		// Cancel is handled here on the main thread, because onHandleIntent would only see it
		// after every queued intent had run; the flags are set before the intent is passed on to
		// the queue.
		if (intent != null && _ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder != null) playlistBuilder.cancel();
			stopSelf();
		}
		result = super.onStartCommand(intent, flags, startId);
		return result;
	}
	@Override
	protected void onHandleIntent (Intent intent) {
		Resources res;
		String action, filename;
		if (intent != null) {
			action = intent.getAction();

			if (_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(_EXTRA_FILENAME);
				// Defaults to one day, 24 × 60 × 60 × 1000 = 86,400,000 ms; createLoadIntent
				// always passes 0, which turns the age check in loadPlaylist off.
				long maxAgeMillis = intent.getLongExtra(_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns because a cancel can arrive while it runs; a
					// cancel wins over a loaded playlist, which is then dropped.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(_BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so a receiver calling getCurrentPlaylist sees
							// the new playlist.
							currentPlaylist = playlist;
							newIntent.putExtra(_EXTRA_FILENAME, filename);
							newIntent.putExtra(_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						Intent newIntent = new Intent();
						newIntent.setAction(_BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist, such as STALE or NOT_FOUND, lets the
						// receiver tell why no playlist came back.
						newIntent.putExtra(_EXTRA_STATUS, status.name());
						newIntent.putExtra(_EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			} else if (_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				// Callers must supply all four array ids, since each one is passed to
				// getStringArray; a missing extra stays 0.
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(_EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(_EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(_EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(_EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(_EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist still runs and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(_EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null && (res = getResources()) != null) {
					// The builder keeps the source playlist's id and name, and the fields copied
					// below carry over its book path and types, so the expanded playlist has the
					// same identity with the tracks from the four parallel arrays added.
					playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (playlistBuilder != null) {
						String[]
							files = res.getStringArray(filesResId),
							titles = res.getStringArray(titlesResId),
							descriptions = res.getStringArray(descriptionsResId),
							trackTypes = res.getStringArray(trackTypesResId);

						playlistBuilder.bookPath = playlist.bookPath;
						playlistBuilder.macroType = playlist.macroType;
						playlistBuilder.shortPrefix = playlist.shortPrefix;
						playlistBuilder.microType = playlist.microType;

						newPlaylist = playlistBuilder
							.addTracks(files, titles, descriptions, trackTypes)
							.build();
					}
				}
				// The builder may be cancelled from onStartCommand or onDestroy while it builds,
				// so its state is checked before the result is used.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					if (newPlaylist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(_BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						newIntent.putExtra(_EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					// Saving comes after the expanded broadcast, so receivers get that event
					// before the saved or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Uses whatever the static field holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(_EXTRA_FILENAME));
			} else if (_ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or still
	 * LOADING when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading so the time spent reading does not count toward the file's
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long ageMillis = currentTimeMillis - playlistStore.timestamp;
					// A max age of 0 or less skips the check, and a timestamp in the future counts
					// as stale; with the one-day default, a file saved 25 hours ago has age
					// 90,000,000 ms > 86,400,000, so it is STALE and null is returned.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}				
			} catch (FileNotFoundException e) {
				// Caught ahead of its superclass IOException so a missing file gets its own status
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Only a non-null playlist with a non-empty filename can succeed; a save that throws falls
	 * through to the ERROR_SAVING broadcast at the end.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the stored loader while status is SAVING means onDestroy leaves this save
			// running.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent newIntent = new Intent();
					newIntent.setAction(_BROADCAST_PLAYLIST_SAVED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(newIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private static final String _PREF_STATUS = "STATUS";
	/**
	 * commit writes synchronously, so another component reading getStatus right after sees the new
	 * value; mode 0 is Context.MODE_PRIVATE.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(_PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(_PREF_STATUS, newStatus.name());
				e.commit();
			}
		}
	}
	/**
	 * Reads the status the service last committed, so it works from any component without a
	 * reference to the service; UNKNOWN is returned when nothing was ever stored.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(_PREFS_NAME, 0);
		if (prefs != null && prefs.contains(_PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	static boolean isExpanding (ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING ||
			currentStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING ||
			currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The max age of 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(_ACTION_LOAD, null, context, Audio29225_PlaylistManager.class);
		intent.putExtra(_EXTRA_FILENAME, filename);
		intent.putExtra(_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The status is always included; filename and playlist id are added only when known, so
	 * receivers must handle either being absent.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(_EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(_EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}

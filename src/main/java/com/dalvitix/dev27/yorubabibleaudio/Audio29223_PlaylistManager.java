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
 * Performs a series of intent-driven background actions that relate to the current {@link Playlist}.
 * Components create {@link Intent}s with the appropriate data, then call
 * {@link android.content.ContextWrapper#startService(Intent)}, passing the {@link Intent}.
 *
 * <p>After performing a given action, this service will send a local broadcast.
 * In order to hear these broadcasts, other components should use an {@link android.content.BroadcastReceiver}.</p>
 *
 * @see android.app.IntentService
 */
public class Audio29223_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; broadcastLoad and broadcastExpand replace
	 * it, and callers read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrored into shared preferences by setStatus, so other components read it through getStatus
	 * rather than from this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy;
	 * volatile lets cancellation reach the object currently in use.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Audio29223_PlaylistManager() {
		super(Audio29223_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Sets the current playlist.
	 * @param playlist the playlist to set as the current.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current playlist.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone while status is SAVING, so destroying the service
		// does not cut a save short; the builder is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the cancel action as soon as it arrives, while
	 * {@link IntentService#onHandleIntent(Intent)} may still be running,
	 * and stops the service.
	 *
	 * @param intent The intent as set by the caller.
	 * @param flags passed on to the base class
	 * @param startId passed on to the base class
	 * @return the base class result
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
		// waiting behind a running LOAD or EXPAND. The flag is never cleared, so later LOAD and
		// EXPAND requests on this instance report cancellation.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued, so it also reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the actions asynchronously, as given by the {@link Intent} passed in the {@link
	 * android.content.Context#startService(android.content.Intent)} call.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME");
				// The default is 24 hours (86400000 ms); createLoadIntent passes 0, which turns
				// the staleness check off.
				final long maxAgeInMillis = intent.getLongExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						        86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Null on cancellation, failure, stale data, a missing file or an I/O error; the
				// status set inside loadPlaylist tells these apart.
				final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
				// Load can be interrupted, so check again before proceeding with a broadcast
				if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastLoad(filename, playlist);
				} else {
					final Intent retval = new Intent();
					retval.setAction("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					retval.addCategory(Intent.CATEGORY_DEFAULT);
					retval.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS", status.name());
					retval.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(retval);
				}
			} else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read the static once, so a concurrent setCurrentPlaylist cannot change which
				// playlist this request expands.
				final Playlist copy = currentPlaylist;
				if (copy == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String copyID = copy.id;
				// All four resource IDs must be given; a missing one stays 0, and
				// Resources.getStringArray throws NotFoundException for it.
				final int filesResID = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filenameToSaveAs = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME");
				// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
				final boolean shouldSave = !"".equals(filenameToSaveAs) &&
						        intent.getBooleanExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				final Playlist newPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, copyID);
					newPlaylist = null;
					return;
				} else if (copy != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(copy.id, copy.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResID);
							final String[] titles = res.getStringArray(titlesResID);
							final String[] descriptions = res.getStringArray(descriptionsResID);
							final String[] trackTypes = res.getStringArray(trackTypesResID);
							expander.folder = copy.folder;
							expander.language = copy.language;
							expander.author = copy.author;
							expander.version = copy.version;
							// Id, title, folder, language, author and version come from the
							// current playlist; the entries come from the four parallel arrays.
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
				} else {
					newPlaylist = null;
				}
				// CANCEL can arrive from the main thread while build() runs; a cancelled builder
				// wins over any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, copyID);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expansion, not newPlaylist.
					AudioService.onPlaylistExpanded(copy);
					broadcastExpand(newPlaylist);
					// Saving runs after the broadcast, so receivers see EXPANDED before the save
					// finishes.
					if (shouldSave) {
						savePlaylist(newPlaylist, filenameToSaveAs);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, copyID);
				}
			} else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filenameToSave = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filenameToSave);
			} else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the playlist stored in the given filename.
	 * @param filename the name of the file to load.
	 * @param maxAgeInMillis max age of the data.
	 * @return a {@link Playlist} loaded from the given filename,
	 * or null if there was an error loading the file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		// Stored in the field before load() starts, so onStartCommand and onDestroy can cancel it
		// midway.
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// Taken before loading, so the file's age is measured from the start of this
				// request.
				final long loadTimeInMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					return playlist;
				}
				// Example: with a max age of 86400000 and a timestamp 90000000 ms earlier, the
				// difference exceeds the limit and the data is STALE. A negative difference,
				// meaning the timestamp lies in the future, also counts as stale.
				final long diffSinceLoadInMillis = loadTimeInMillis - playlistFile.timestamp;
				boolean isStale = maxAgeInMillis > 0 &&
						(diffSinceLoadInMillis < 0 || diffSinceLoadInMillis > maxAgeInMillis);
				if (isStale) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only fresh data becomes a Playlist; stale data returns null.
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Broadcasts the intent for a loaded playlist.
	 * @param filename the filename
	 * @param playlist the playlist
	 */
	private void broadcastLoad(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent retval = new Intent();
			retval.setAction("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.PLAYLIST_LOADED");
			retval.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sendBroadcast, so a receiver that calls getCurrentPlaylist sees this
			// playlist.
			currentPlaylist = playlist;
			retval.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", filename);
			retval.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(retval);
		}
	}

	/**
	 * Broadcasts an error together with the current status.
	 * @param filename the filename relevant to the error, or null.
	 * @param playlistID the playlist ID relevant to the error, or null.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent retval = new Intent();
		retval.setAction("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.ERROR");
		retval.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell the kinds of error apart; filename and id are added
		// only when known.
		retval.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			retval.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			retval.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcaster.sendBroadcast(retval);
	}

	private void broadcastExpand(Playlist playlist) {
		if (playlist != null) {
			final Intent retval = new Intent();
			retval.setAction("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			retval.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			retval.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(retval);
		}
	}

	/**
	 * Saves the given {@link Playlist} to the given filename, overwriting if necessary.
	 * @param playlist the playlist.
	 * @param filename the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a later CANCEL or onDestroy acts on this save loader.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent retval = new Intent();
			retval.setAction("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.broadcast.PLAYLIST_SAVED");
			retval.addCategory(Intent.CATEGORY_DEFAULT);
			retval.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(retval);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current status of the service.
	 * @param newStatus the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so getStatus in another component sees the new value as
		// soon as this returns.
		final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", newStatus.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Gets the current status.
	 * @param context a context.
	 * @return the current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN when no status has been stored yet.
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			retval = PlaylistStatus.valueOf(statusName);
		}
		return retval;
	}

	/**
	 * A convenience helper that determines whether or not the service is currently expanding.
	 * @param context a context.
	 * @return  a boolean.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A convenience helper that determines whether or not the service is currently loading or expanding.
	 * @param context a context.
	 * @return  a boolean.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A convenience helper that determines whether or not the service is currently saving or expanding.
	 * @param context a context.
	 * @return  a boolean.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an {@link Intent} for loading a given filename with a zero max age.
	 * @param context the current {@link Context}.
	 * @param filename a filename representing a playlist to load.
	 * @return a fully-formed {@link Intent}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent retval = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.action.LOAD", null, context, Audio29223_PlaylistManager.class);
		retval.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 means the loaded file is never treated as stale.
		retval.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return retval;
	}

	/**
	 * Gets the action prefix for this service.
	 * @return the action prefix.
	 */
	public static String getActionPrefix() {
		// Action and broadcast names begin with this prefix; extra keys use a different one.
		return "com.dalvitix.dev27.yorubabibleaudio.Audio29223.PlaylistManager.";
	}

}

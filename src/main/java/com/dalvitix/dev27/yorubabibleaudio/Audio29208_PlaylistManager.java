/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reports each outcome as
 * a local broadcast, and stores a status name in shared preferences so other components can query
 * it through readStatus and the is* helpers. Cancel requests are handled at once in onStartCommand
 * on the main thread by setting flags and cancelling the active loader or builder, while
 * onHandleIntent handles load, expand and save requests one at a time. The last loaded or expanded
 * playlist is kept in a static field. Expand and save both read that field, so a successful load
 * or a setCurrentPlaylist call must come before them.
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

public class Audio29208_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX			= "com.dalvitix.dev27.yorubabibleaudio.Audio29208.PlaylistManager.";
	private static final String EXTRA_PREFIX			= "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.";
	// actions
	private static final String ACTION_LOAD				= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND			= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE				= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL			= ACTION_PREFIX + "action.CANCEL";
	// broadcasts
	private static final String ACTION_PLAYLIST_LOADED	= ACTION_PREFIX +	"broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED	= ACTION_PREFIX +"broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED    = ACTION_PREFIX +"broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED       = ACTION_PREFIX +"broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR                = ACTION_PREFIX +"broadcast.ERROR";
	// extras
	private static final String EXTRA_FILENAME			= EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file name is the action prefix without its trailing dot.
	 */
	private static final String PREFERENCES_FILE            = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private static final String PREF_STATUS                 = "STATUS";

	/**
	 * Static, so it outlives each service instance; it is replaced only when a load or expand
	 * broadcast succeeds, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist			= null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	playlistFile;
	private volatile Playlist.PlaylistBuilder	playlistBuilder;
	/**
	 * Set only by the cancel action; it is checked after a load finishes and before an expand
	 * starts.
	 */
	private volatile boolean                    cancelled;
	/**
	 * Mirrors the value last written to preferences by setStatus; error and not-loaded broadcasts
	 * include its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() { return ACTION_PREFIX; }

	public Audio29208_PlaylistManager() {
		super("Audio29208_PlaylistManager");
	}

	@SuppressWarnings("unused")
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio29208_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@SuppressWarnings("unused")
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone during a save, so destroying the service does not interrupt a
		// write in progress; cancellation is signalled by setting the loader's state directly.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel must be handled here rather than in onHandleIntent, because queued intents
			// run one after another and a cancel would otherwise wait until the running load or
			// expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliSecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked first, so a cancelled load is reported as an error
					// even if a playlist was returned.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else broadcastPlaylistNotLoaded(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = currentPlaylist;
				String   basePlaylistId = null;
				Playlist extendedPlaylist = null;
				// A missing extra leaves 0, which getStringArray rejects by throwing
				// Resources.NotFoundException.
				final int filesResID        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename       = intent.getStringExtra(EXTRA_FILENAME);
				// A non-empty filename is required here, but a null filename still passes, so
				// savePlaylist later reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistBuilder =
								new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (playlistBuilder != null) {
								final String[] newFiles         = resources.getStringArray(filesResID);
								final String[] newTitles        = resources.getStringArray(titlesResID);
								final String[] newDescriptions  = resources.getStringArray(descriptionsResID);
								final String[] newTrackTypes    = resources.getStringArray(trackTypesResID);
								// The builder is seeded with the base playlist's id, title, track
								// total, description, base path and wifi flag, and the new tracks
								// are appended to it.
								final Playlist.PlaylistBuilder builder = playlistBuilder;
								builder.totalTracks = basePlaylist.totalTracks;
								builder.playlistDescription = basePlaylist.playlistDescription;
								builder.fileBasePath = basePlaylist.fileBasePath;
								builder.wifiOnly = basePlaylist.wifiOnly;
								extendedPlaylist = builder
										.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes)
										.build();
							}
						}
					}
					// onStartCommand or onDestroy may cancel the builder while build runs, so its
					// state is checked again after the build.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (extendedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the base playlist, before
						// broadcastPlaylistExpanded replaces currentPlaylist with the extended
						// one.
						AudioService.onPlaylistExpanded(basePlaylist);
						broadcastPlaylistExpanded(filename, extendedPlaylist);
						// Saving runs on this same worker thread, after the expanded broadcast has
						// been sent.
						if (saveAfterExpanding)
							savePlaylist(extendedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and is fresh enough; in
	 * every other case it returns null, with the reason recorded in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is read before load, so the time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()) {
					if (!playlistFile.hasFailed()) {
						// Example: with maxAge 86,400,000 and a timestamp 3,600,000 ms before now,
						// the age is 3,600,000, so the playlist is FRESH. A timestamp in the
						// future gives a negative age, which counts as STALE unless maxAge is 0 or
						// less.
						long playlistAge = (now - playlistFile.timestamp);
						if (maxAgeMilliSecs <= 0 ||
								(playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
							playlist = playlistFile.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException ex) {
				// A missing file is kept separate from other I/O errors, so receivers can tell the
				// two cases apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A save triggered by ACTION_SAVE uses currentPlaylist, which is null until a playlist is
		// loaded or set.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces playlistFile. Because status is SAVING, onDestroy will not
		// cancel it.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) { return readStatus(cw) == PlaylistStatus.EXPANDING; }

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus currentStatus = readStatus(cw);
		// EXPANDING counts as loading because expansion builds a new playlist.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus currentStatus = readStatus(cw);
		// EXPANDING also counts as saving, because an expand request can end by saving the result.
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio29208_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 accepts a stored playlist of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist
			// get the new playlist.
			currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded.
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}

	/**
	 * Load and save errors pass only a filename and expand errors pass only a playlist id; null
	 * values are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
}

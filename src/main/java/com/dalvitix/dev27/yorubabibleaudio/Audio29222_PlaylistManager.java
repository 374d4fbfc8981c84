/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, keeping the
 * resulting playlist in a static field and reporting each outcome as a local broadcast. Loading
 * and saving go through a Playlist.PlaylistLoader kept in storage, and expansion builds a new
 * playlist from string-array resources with a Playlist.PlaylistBuilder kept in expander. Every
 * step moves a status value that setStatus mirrors into private shared preferences, so other
 * components can poll it through readStatus and the isX helpers. A cancel intent is handled in
 * onStartCommand on the main thread, before queueing, so it can reach the loader or builder of a
 * request that is already running.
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

public class Audio29222_PlaylistManager extends IntentService {

	/**
	 * Loader of the latest load or save; volatile because the worker thread replaces it while
	 * onDestroy and onStartCommand read it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;

	/**
	 * Last status set; both broadcast paths copy its name into EXTRA_STATUS, so it must be set
	 * before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builder of the latest expand request, kept so that a cancel can reach it while it runs.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Shared by every caller through the static accessors; a successful load or expand replaces
	 * it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Once set, nothing here clears it, so later LOAD and EXPAND requests handled by the same
	 * instance take their cancelled branches.
	 */
	private volatile boolean cancelled;

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio29222_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio29222_PlaylistManager.currentPlaylist;
	}

	public Audio29222_PlaylistManager() {
		super("Audio29222_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is only flagged when the status is not SAVING, so a loader
		// in use for saving is left untouched.
		if (status != PlaylistStatus.SAVING && storage != null &&
				(storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every startService call before the intent is queued, so a cancel takes effect
		// while onHandleIntent is still busy; the cancel intent still goes to super and reaches
		// onHandleIntent, which ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio29222_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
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
			if (Audio29222_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						Audio29222_PlaylistManager.EXTRA_FILENAME);
				// The default age limit is one day in milliseconds; createLoadIntent passes 0,
				// which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(
						Audio29222_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel flag discards the result even when a playlist was read, and the
					// request is reported as CANCELLED_LOADING through ACTION_ERROR.
					if (!cancelled && (storage == null || !storage.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(
									Audio29222_PlaylistManager.ACTION_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							Audio29222_PlaylistManager.setCurrentPlaylist(playlist);
							localIntent.putExtra(Audio29222_PlaylistManager.EXTRA_FILENAME,
									filename);
							localIntent.putExtra(
									Audio29222_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(localIntent);
						} else {
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported cancel or
							// failure without throwing.
							Intent localIntent = new Intent();
							localIntent.setAction(
									Audio29222_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(Audio29222_PlaylistManager.EXTRA_STATUS,
									status.name());
							localIntent.putExtra(Audio29222_PlaylistManager.EXTRA_FILENAME,
									filename);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio29222_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = Audio29222_PlaylistManager.currentPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					// All four ids are needed: getStringArray throws Resources.NotFoundException
					// for an id that does not exist, such as the default 0.
					final int filesResId = intent.getIntExtra(
							Audio29222_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							Audio29222_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int desctriptionsResId = intent.getIntExtra(
							Audio29222_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							Audio29222_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String oldFilename = intent.getStringExtra(
							Audio29222_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(oldFilename) && intent.getBooleanExtra(
						Audio29222_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
						false);
					Playlist newPlaylist = null;
					// Checked before any resources are read, so a cancel that came earlier skips
					// the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources == null) {
							newPlaylist = null;
						} else {
							expander = new Playlist.PlaylistBuilder(
									oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = resources.
										getStringArray(filesResId);
								String[] titles = resources.
										getStringArray(titlesResId);
								String[] descriptions = resources.
										getStringArray(desctriptionsResId);
								String[] trackTypes = resources.
										getStringArray(trackTypesResId);
								// Only the id and title go to the builder's constructor, so these
								// four metadata fields are copied by hand.
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								expander.language = oldPlaylist.language;
								newPlaylist = expander.addTracks(
										files, titles, descriptions, trackTypes).build();
							} else {
								newPlaylist = null;
							}
						}
					} else {
						newPlaylist = null;
					}
					// A cancelled builder wins over a built playlist, and its result is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the old playlist, before the static field is
						// replaced below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(
									Audio29222_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio29222_PlaylistManager.setCurrentPlaylist(newPlaylist);
							localIntent.putExtra(
									Audio29222_PlaylistManager.EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						// The save runs after the EXPANDED broadcast and sends its own
						// PLAYLIST_SAVED or ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, oldFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio29222_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// When no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio29222_PlaylistManager.currentPlaylist,
						intent.getStringExtra(
						Audio29222_PlaylistManager.EXTRA_FILENAME));
			} else if (Audio29222_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the stored copy is fresh; every other outcome returns null with
	 * the reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before the load so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = now - storage.timestamp;
					// With a limit of 86400000 and a timestamp 90000000 ms before now, age exceeds
					// the limit and the result is STALE; a timestamp in the future gives a
					// negative age and is also stale, and a limit of 0 or less skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// Caught ahead of IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces storage with a loader wrapping the playlist; a null argument, an empty filename or
	 * an IOException all fall through to ERROR_SAVING at the end.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(
						Audio29222_PlaylistManager.ACTION_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(Audio29222_PlaylistManager.EXTRA_FILENAME,
						filename);
				broadcaster.sendBroadcast(localIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every transition is written with commit, which writes synchronously, so a readStatus call
	 * made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences =
				getSharedPreferences(
				Audio29222_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(Audio29222_PlaylistManager.PREF_STATUS,
						status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last status any instance wrote, which persists in preferences after the request
	 * ends; valueOf throws IllegalArgumentException if the stored text is not an enum name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(
				Audio29222_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null &&
				sharedPreferences.contains(
				Audio29222_PlaylistManager.PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					Audio29222_PlaylistManager.PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Passes an age limit of 0, so a load started this way accepts a stored playlist of any age.
	 */
	static Intent createLoadIntent(final Context context,
			final String playlistFilename) {
		final Intent intent = new Intent(
				Audio29222_PlaylistManager.ACTION_LOAD, null, context,
				Audio29222_PlaylistManager.class);
		intent.putExtra(Audio29222_PlaylistManager.EXTRA_FILENAME,
				playlistFilename);
		intent.putExtra(Audio29222_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Always carries the status name; the filename and the playlist id (playlistName) are added
	 * only when non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistName) {
		Intent localIntent = new Intent();
		localIntent.setAction(Audio29222_PlaylistManager.ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(Audio29222_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null) {
			localIntent.putExtra(Audio29222_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistName != null) {
			localIntent.putExtra(Audio29222_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistName);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	public static String getActionPrefix() {
		return "com.dalvitix.dev27.yorubabibleaudio.Audio29222."
				+ "PlaylistManager.";
	}

	/**
	 * Must stay declared above the constants that use it, since Java rejects a forward reference
	 * to a static field by simple name in an initializer.
	 */
	private static final String PREFIX =
			Audio29222_PlaylistManager.getActionPrefix();

    /**
     * Preferences file shared by setStatus and readStatus.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev27.yorubabibleaudio.Audio29222.PlaylistManager";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * Extras use a different prefix from the actions, so senders and receivers must use these
     * constants rather than build the names.
     */
    public static final String EXTRA_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered with it in this
     * process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_STATUS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts always carry EXTRA_STATUS, giving the reason for the failure.
     */
    public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

}

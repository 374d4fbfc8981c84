/*
 * Runs playlist loading, expanding and saving on the single worker thread of an IntentService, one
 * queued intent at a time, and reports each outcome through in-process local broadcasts. A load
 * reads a saved playlist, rejects it as stale when it is too old, and stores it as the static
 * current playlist. An expand builds a fuller playlist from four string-array resources on top of
 * that current playlist and may save it, while a save writes the current playlist to a file. Each
 * step records a status both in a field and in private shared preferences, so the static query
 * helpers can read progress from any context. A cancel intent takes effect at once, ahead of
 * queued work, by flagging the running loader or builder.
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

public class Audio29221_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.Audio29221.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_STATUS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_PREFS = "com.dalvitix.dev27.yorubabibleaudio.Audio29221.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance. It passes the loaded playlist to a later
	 * expand or save intent, and to callers through the getter and setter.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value persisted by setStatus. broadcastError and the not-loaded broadcast send
	 * its name, so receivers can tell why a step failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing shown resets it, so once set, every later intent handled by this instance also
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio29221_PlaylistManager() {
		super("Audio29221_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio29221_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stopping the service also stops its background work: a pending or running load is marked
	 * cancelled, and so is a pending or running expansion.
	 */
	@Override
	public void onDestroy() {
		/* A loader that is saving is left to finish. */
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the caller gives no max age, this default is used. createLoadIntent always
				// supplies 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any cancellation seen during the load wins over its result. A playlist that
				// loaded fine is then dropped with CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Only a fresh playlist becomes current. The loaded broadcast carries its id so
				// receivers can match it.
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				// Reached for STALE, NOT_FOUND, ERROR_LOADING, or a cancelled or failed loader.
				// The status name in the extra tells these apart.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding needs a current playlist from an earlier load or from
				// setCurrentPlaylist. Without one it fails at once with ERROR_EXPANDING.
				Playlist unexpanded = currentPlaylist;
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String unexpandedId = unexpanded.id;
				// All four resource ids must name string arrays, because getStringArray throws
				// Resources.NotFoundException for an id that matches no resource.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename with the flag true still
				// passes, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(expandedFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
					return;
				} else if (unexpanded != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder expanderBuilder = expander;
							expanderBuilder.description = unexpanded.description;
							expanderBuilder.language = unexpanded.language;
							expanderBuilder.source = unexpanded.source;
							expanderBuilder.version = unexpanded.version;
							playlist = expanderBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// onStartCommand or onDestroy can cancel the builder while addTracks runs on this
				// thread. A cancelled build is reported as CANCELLED_EXPANDING, whatever build
				// returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is given the playlist as it was before expansion. The expanded
					// one replaces currentPlaylist below.
					AudioService.onPlaylistExpanded(unexpanded);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, expandedFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this intent is handled, so a queued save
				// after an expand writes the expanded playlist.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* Cancelling is handled in onStartCommand. */
			}
		}
	}

	/**
	 * The limit is compared with millisecond timestamps. A limit of 0 or less skips the age check,
	 * so any successfully loaded playlist is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeSecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example with a limit of 86400000: a timestamp 90000000 ms before now gives
					// that age, which is over the limit, so the result is STALE and null. A
					// timestamp later than now gives a negative age and is also treated as stale.
					if (maxAgeSecs > 0 && (age < 0 || age > maxAgeSecs)) {
						/* A stale playlist is not returned. */
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED with the filename. A null playlist, or a null or
	 * empty filename, gives ERROR_SAVING with no file written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This replaces the loader field, so while the write runs, onDestroy sees status SAVING
		// and leaves it alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
			String statusName = prefs.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf needs the stored name to match a PlaylistStatus constant exactly, and throws
			// IllegalArgumentException otherwise. With no stored value, the result stays UNKNOWN.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy here because an expansion may go on to save.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here too, since saveAfterExpanding can start a save from within the
	 * expansion.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio29221_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		/* A max age of 0 loads the playlist whatever its age. */
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	/**
	 * Always carries the current status name. The filename and the playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String unexpandedPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (unexpandedPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every action name, and every broadcast name built from BROADCAST_PREFIX, starts with this
	 * string.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}

/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. A load or expansion that succeeds stores
 * its playlist in a static field before broadcasting, and expand and save read that same field, so
 * expand and save act on whatever it holds at that moment. Each step writes its status both to a
 * volatile field and to shared preferences, and the static getStatus helpers read the stored copy.
 * Cancel is handled on the main thread in onStartCommand, which flags the active loader or builder
 * while the worker may still be using it.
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

public class Audio29211_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string derives from this prefix, so changing it renames
	 * everything that senders and receivers match on.
	 */
	public static final String ACTION_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Extra keys use their own fixed prefix rather than ACTION_PREFIX, so changing the action
	 * prefix leaves them unchanged.
	 */
	public static final String EXTRA_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file that holds the stored status; setStatus writes and getStatus
	 * reads the same file and key.
	 */
	private static final String PREF_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.Audio29211.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * flag them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so it stays set for the rest of this service instance and makes its
	 * later loads report cancellation.
	 */
	private volatile boolean cancelled;

	public Audio29211_PlaylistManager() {
		super("Audio29211_PlaylistManager");
	}

	/**
	 * Static, so it outlives each service instance and is shared with callers of the
	 * package-private accessors.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Broadcasts send this in-memory copy as EXTRA_STATUS; setStatus keeps the preferences copy in
	 * step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist puts its own loader in this field, so while saving, the loader is not
		// flagged and the save can finish; the builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancel takes effect at once
		// instead of waiting behind queued work; the cancel intent still goes to super and reaches
		// onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86400000 ms default (24 hours) applies only when the extra is absent;
				// createLoadIntent passes 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(Audio29211_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading returns: the service flag, a flagged loader, or a
					// flagged builder from an earlier expansion all turn the result into
					// CANCELLED_LOADING, even if a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The playlist is null when it was stale, not found, failed or hit an I/O
						// error, and the status set by loadPlaylist goes out with the not-loaded
						// broadcast.
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion starts from the current static playlist; its id and title seed the
				// builder, and its type and site fields are copied below.
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename that is not the empty string; a
					// null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveIfExpanded = (!"".equals(filenameToSaveAs)) && intent.getBooleanExtra(Audio29211_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// This early check avoids reading the resource arrays once a cancel has
					// arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								final String[] tracks = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackInfo = res.getStringArray(trackTypesResId);
								expander.typeId = basePlaylist.typeId;
								expander.typeName = basePlaylist.typeName;
								expander.siteId = basePlaylist.siteId;
								expander.siteName = basePlaylist.siteName;
								playlist = expander.addTracks(tracks, titles, descriptions, trackInfo).build();
							}
						}
					}
					// If onStartCommand or onDestroy cancels the builder while it builds, the
					// result is dropped and reported as CANCELLED_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the base playlist; the broadcast then makes
							// the expanded one current. A save that follows moves the status on to
							// SAVED or ERROR_SAVING.
							AudioService.onPlaylistExpanded(basePlaylist);
							broadcastPlaylistExpanded(playlist);
							if (saveIfExpanded) {
								savePlaylist(playlist, filenameToSaveAs);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename makes savePlaylist report ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelation was done by onStartCommand
			}
		}
	}

	/**
	 * Replaces the loader field with a fresh loader, reads the file, and returns the playlist only
	 * if it loaded, was not cancelled and is young enough; otherwise it returns null with the
	 * status set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that fails without throwing leaves the status at LOADING, and the
				// not-loaded broadcast carries that status.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: now 100000, timestamp 40000 gives an age of 60000, which is fresh
					// with max 86400000 and stale with max 50000; a timestamp in the future gives
					// a negative age, which counts as stale.
					long playlistAge = currentTimeMillis - loader.timestamp;
					// A non-positive max age accepts a playlist of any age
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						// Stale playlists are not returned, so the caller broadcasts NOT_LOADED
						// with STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Kept apart from ERROR_LOADING so receivers can tell a missing file from a failed
				// read.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader, replacing the loader field. Only a successful save
	 * returns early; null or empty input and an IOException all fall through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, then commit writes the preference synchronously on the calling
	 * worker thread, so getStatus in another component sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A missing key gives UNKNOWN; setStatus stores the constant's name(), which valueOf maps back
	 * to the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio29211_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio29211_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio29211_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio29211_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(Audio29211_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio29211_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio29211_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio29211_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Audio29211_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio29211_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(Audio29211_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio29211_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio29211_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Filename and id are added only when non-null, so receivers must check that they are present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio29211_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio29211_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio29211_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio29211_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio29211_PlaylistManager.ACTION_LOAD, null, context, Audio29211_PlaylistManager.class);
		intent.putExtra(Audio29211_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so a saved playlist of any age is accepted.
		intent.putExtra(Audio29211_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}

/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus held in a field
 * and also written to shared preferences, so static helpers can read it from other components.
 * Cancel intents are handled early in onStartCommand on the calling thread, while onHandleIntent
 * runs the queued LOAD, EXPAND or SAVE action. A successful load or expand stores its result in
 * the static lastPlaylist, which later EXPAND and SAVE requests read, so a load (or
 * setLastPlaylist) has to come first.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev27.yorubabibleaudio.Playlist.PlaylistBuilder;
import com.dalvitix.dev27.yorubabibleaudio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio29224_PlaylistManager extends IntentService {
	/**
	 * Shared by every action and broadcast name, and returned by getActionPrefix so that receivers
	 * can build matching filters.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev27.yorubabibleaudio.Audio29224.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions (there is no Audio29224 segment), so
	 * callers must use these exact constants rather than ACTION_PREFIX.
	 */
	private static final String EXTRA_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS";

	/**
	 * This preferences file holds only the latest status, so a status written by one service
	 * instance can still be read after that instance stops.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev27.yorubabibleaudio.Audio29224.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static so that it outlives service instances: the load and expand broadcasts and
	 * setLastPlaylist write it, and the EXPAND and SAVE actions read it as their input.
	 */
	private static Playlist lastPlaylist = null;

	private LocalBroadcastManager broadcaster = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistBuilder expander = null;
	/**
	 * Nothing in this class clears the flag, so once a cancel arrives, every later queued job in
	 * the same instance treats itself as cancelled.
	 */
	private volatile boolean cancelRequested = false;

	public Audio29224_PlaylistManager() {
		super("Audio29224_PlaylistManager");
	}

	static void setLastPlaylist(Playlist playlist) {
		Audio29224_PlaylistManager.lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return Audio29224_PlaylistManager.lastPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader field is reused by savePlaylist, so the SAVING check keeps a save in progress
	 * from being marked cancelled when the service is torn down.
	 */
	@Override
	public void onDestroy() {
		// Cancel any loading that might be in progress (but not saving!).
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel any expanding that might be in progress.
		if (this.expander != null && (expander.isPending() || expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel must be handled here because onHandleIntent would only see it after the running
		// job ends. The intent is still queued below, and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();

			// Set the cancel flag so that the UI can get clean feedback when it
			// asks any current threads to cancel their loading/expansion.
			if (Audio29224_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelRequested = true;
				
				// Set the cancel flag in the loader/expander so it will interrupt itself.
				if (this.loader != null)
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				
				// Stop the service
				this.stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio29224_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio29224_PlaylistManager.EXTRA_FILENAME);
				// When the extra is absent the default is one day (24*60*60*1000 = 86,400,000 ms);
				// createLoadIntent passes 0, which turns off the staleness check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(Audio29224_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;

				// A null or empty filename fails right away without creating a loader, and the
				// error broadcast carries status ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Check for user-initiated cancellation
					if (this.cancelRequested
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						// Cancellation is checked after loadPlaylist returns and overrides
						// whatever status it set, so even a playlist that was loaded is dropped
						// without a loaded broadcast.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}

					// A null result covers stale, not-found, failed, cancelled and I/O-error
					// loads; the not-loaded broadcast carries the status so that receivers can
					// tell them apart.
					if (playlist != null) {
						// Send broadcast that the loading was completed
						this.broadcastLoadedPlaylist(playlist, filename);
					} else {
						// Send broadcast that loading was not completed
						this.broadcastLoadingError(filename);
					}
				}
			} else if (Audio29224_PlaylistManager.ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
                // Expansion works on the playlist from the last load, expand or setLastPlaylist
                // call, never on one passed in the intent.
                final Playlist unexpandedPlaylist = Audio29224_PlaylistManager.lastPlaylist;
				String unexpandedPlaylistId = null;
				// The resource ids default to 0 when missing, so callers must supply all four for
				// getStringArray to find the arrays.
				final int filesResId = intent.getIntExtra(Audio29224_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio29224_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Audio29224_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Audio29224_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				final String filename = intent.getStringExtra(Audio29224_PlaylistManager.EXTRA_FILENAME);
				// Saving after expansion needs the extra to be true and a non-empty filename; a
				// null filename passes this check but then makes savePlaylist report ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(Audio29224_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				this.setStatus(PlaylistStatus.EXPANDING);

				// Nothing to expand without a playlist.
				if (unexpandedPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// The id is kept apart so that the cancel and error broadcasts below can name the
				// playlist even when no expanded playlist was built.
				unexpandedPlaylistId = unexpandedPlaylist.id;
				
				// If the user already tried to cancel the service, then don't try to expand.
				if (this.cancelRequested) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else if (unexpandedPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// The new builder keeps the original id and name, and the copied metadata
						// below carries author, album, genre and year into the expanded playlist.
						this.expander = new PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
						
						// Expand the playlist by adding the files and the playlist's properties.
						if (this.expander != null)
						{
							// The four arrays are handed to addTracks side by side as files,
							// titles, descriptions and track types.
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							
							// Copy the playlist's properties to the expander
							this.expander.author = unexpandedPlaylist.author;
							this.expander.album = unexpandedPlaylist.album;
							this.expander.genre = unexpandedPlaylist.genre;
							this.expander.year = unexpandedPlaylist.year;
							
							// Add the files to build the complete playlist
							playlist = this.expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// Check for user-initiated cancellation
				if (this.expander != null && this.expander.isCancelled()) {
					// Cancellation is checked after build returns, so a cancelled expansion is
					// discarded even if build produced a playlist.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, unexpandedPlaylistId);
					return;
				}

				if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the unexpanded playlist, and this happens before
					// broadcastExpandedPlaylist replaces lastPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
					
					this.broadcastExpandedPlaylist(playlist);

					// Saving runs inside the same worker job, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						this.savePlaylist(playlist, filename);
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, unexpandedPlaylistId);
				}
			} else if (Audio29224_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio29224_PlaylistManager.EXTRA_FILENAME);
				// This saves whatever lastPlaylist holds at this point; if it is null,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = Audio29224_PlaylistManager.lastPlaylist;
				this.savePlaylist(playlist, filename);
			} else if (Audio29224_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand.
			}
		}
	}

	/**
	 * Loads synchronously and returns the playlist only when the load was neither cancelled nor
	 * failed and the file is fresh enough. Otherwise it returns null and leaves the reason in
	 * status. The time is taken before loading, and age is that time minus the loader's timestamp.
	 * Example: with a maxAgeMillis of 86,400,000 and a timestamp 90,000,000 ms earlier, the age
	 * exceeds the limit and the result is STALE. A timestamp in the future (negative age) is also
	 * stale, and a maxAgeMillis of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				// Load the new playlist.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					playlist = null;
				} else {
					// Check if the loaded playlist is stale.
					final long ageMillis = now - this.loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fileNotFound) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Replaces the loader field with one that wraps the playlist, which the SAVING guard in
	 * onDestroy then protects. A null playlist, a null or empty filename or an IOException all
	 * fall through to the ERROR_SAVING broadcast. Only a successful save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);

			// Start saving the newly expanded playlist.
			this.loader = new PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSavedPlaylist(filename);
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * The value is stored in the field for this instance and written with commit, which writes
	 * synchronously, so readStatus sees the new value once this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Persist the status in the shared preferences.
		SharedPreferences sp = this.getSharedPreferences(Audio29224_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				// Update the status of the last Service instance to run.
				spe.putString(Audio29224_PlaylistManager.PREFS_STATUS, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string always comes from
	 * status.name() in setStatus, so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(Audio29224_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(Audio29224_PlaylistManager.PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(Audio29224_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio29224_PlaylistManager.readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each of these helpers reads the persisted status, so it reflects the last status written by
	 * any instance, even one that has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio29224_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio29224_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent which can be used to start LOAD action in a service of
	 * this class. If the intent is broad casted, extra parameters can set
	 * through the use of the putExtra and PutExtras methods.
	 * 
	 * @param context
	 *            The context used to build the intent.
	 * @param filename
	 *            The file name of the playlist that is loaded.
	 * @return A freshly created intent.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		// A max age of 0 turns off the staleness check, so a load started with this intent returns
		// the playlist whatever its timestamp.
		Intent intent = null;

		intent = new Intent(Audio29224_PlaylistManager.ACTION_LOAD, null, context, Audio29224_PlaylistManager.class);
		intent.putExtra(Audio29224_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio29224_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Every error broadcast carries the current status, so a receiver tells load, expand, save and
	 * cancel failures apart by EXTRA_STATUS; filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio29224_PlaylistManager.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Transmit the current status.
		intent.putExtra(Audio29224_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(Audio29224_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Audio29224_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * lastPlaylist is set before sending, so receivers that call getLastPlaylist in response
	 * already get the loaded playlist.
	 */
	private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio29224_PlaylistManager.ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio29224_PlaylistManager.lastPlaylist = playlist;
			intent.putExtra(Audio29224_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio29224_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Unlike a successful load, this leaves lastPlaylist unchanged, so a later EXPAND or SAVE
	 * still works on the previous playlist.
	 */
	private void broadcastLoadingError(final String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio29224_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Transmit the current status.
		intent.putExtra(Audio29224_PlaylistManager.EXTRA_STATUS, this.status.name());
		intent.putExtra(Audio29224_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Swapping lastPlaylist for the expanded result means a later SAVE request stores the expanded
	 * playlist.
	 */
	private void broadcastExpandedPlaylist(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio29224_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio29224_PlaylistManager.lastPlaylist = expandedPlaylist;
			intent.putExtra(Audio29224_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			this.broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastSavedPlaylist(final String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio29224_PlaylistManager.ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio29224_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}
}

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
 * Runs load, expand and save requests one at a time on a single worker thread. Cancel requests are
 * acted on in onStartCommand because a queued cancel would wait until the running request
 * finished.
 */
public class Audio29185_PlaylistManager extends IntentService {

	/** Action prefix */
	private static final String ACTION_PREFIX =
			"com.dalvitix.dev27.yorubabibleaudio.Audio29185.PlaylistManager.";

	/** Action: Loads a playlist */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/** Action: Expands a playlist */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** Action: Saves a playlist */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/** Action: Cancels a load, expansion or save request that is in progress */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Filename of the playlist file that is used to load and save playlists */
	private static final String EXTRA_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME";

	/**
	 * In the {@link #ACTION_LOAD} case, this represents the maximum age, in milliseconds, that a
	 * loaded playlist can be in order to be considered fresh. Note that if a load request specifies
	 * a maximum age of 0 or less, then this Intent Service will not check the age of the playlist
	 * when it is loaded and will not set the playlist status to {@link PlaylistStatus#STALE}. The
	 * default (if this Intent extra is not specified) is 86400000 milliseconds (1 day). The
	 * {@link #createLoadIntent(Context, String)} method uses a maximum age of 0.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** In the {@link #ACTION_EXPAND} case, this represents the resource ID of the string array
	 * containing the track file names */
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * In the {@link #ACTION_EXPAND} case, this represents the resource ID of the string array
	 * containing the track titles
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * In the {@link #ACTION_EXPAND} case, this represents the resource ID of the string array
	 * containing the track descriptions
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** In the {@link #ACTION_EXPAND} case, this represents the resource ID of the string array
	 * containing the track types */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** An indication of whether to save the playlist after a successful expansion */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Indicates that a playlist was successfully loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/** Indicates that a playlist was not loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/** Indicates that a playlist was successfully expanded */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** Indicates that a playlist was successfully saved */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** Indicates that there was an error loading, expanding or saving a playlist */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/** In the {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_EXPANDED} and
	 * {@link #BROADCAST_ERROR} cases, this represents the ID of the playlist */
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.PLAYLIST_ID";

	/** In the {@link #BROADCAST_PLAYLIST_NOT_LOADED} and {@link #BROADCAST_ERROR} cases, this
	 * represents a variety of status labels that indicate the state of a playlist that is being
	 * loaded, saved or expanded. */
	private static final String EXTRA_STATUS = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS";

	/** The PlaylistManager Intent Service keeps a reference to the current playlist in memory, and
	 * this represents it. */
	private static Playlist currentPlaylist;

	/** The PlaylistManager Intent Service keeps a reference to the playlist loader in memory, and
	 * this represents it. */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/** The PlaylistManager Intent Service keeps a reference to the playlist builder in memory, and
	 * this represents it. */
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/** The PlaylistManager Intent Service keeps a reference to the local broadcast manager in
	 * memory, and this represents it. */
	private LocalBroadcastManager broadcastManager;

	/** Current status of the PlaylistManager Intent Service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Indicates whether the current operation should be cancelled */
	private volatile boolean cancelled;

	/**
	 * The name given to super is used for the worker thread.
	 */
	public Audio29185_PlaylistManager() {
		super("Audio29185_PlaylistManager");
	}

	/**
	 * Sets the current playlist
	 * @param current   The current playlist
	 */
	static void setCurrentPlaylist(Playlist current) {

		// Static, so the playlist survives this service being destroyed and is shared with code
		// that never binds to it.
		currentPlaylist = current;
	}

	/**
	 * Returns the current playlist
	 * @return   The current playlist
	 */
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Get a reference to the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel a load operation that is still in progress, unless a save is under way
		if (status != PlaylistStatus.SAVING) {
			// A save also stores its loader in playlistLoader, so the SAVING check keeps this from
			// cancelling a save in progress.
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					// Cancel the current load operation
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				// Cancel the current expand operation
				playlistBuilder.cancel();
			}
		}

		// Call the parent method
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Store the intent action in a variable
		if (intent != null) {
			String action = intent.getAction();

			// Is this a cancel action?
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any current tasks
				cancelled = true;

				if (playlistLoader != null) {
					// Cancel the current load operation
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null) {
					// Cancel the current expand operation
					playlistBuilder.cancel();
				}

				// Stop/destroy the service
				stopSelf();
			}
		}

		// The cancel intent is still queued here and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Intent broadcastIntent;
		String action, filename;
		long maxAgeMillisecs;
		Playlist playlist = null;

		if (intent != null) {
			// Store the intent action in a variable
			action = intent.getAction();

			// Determine the action
			if (ACTION_LOAD.equals(action)) {
				// Action: Load playlist

				// Indicate that a playlist is being loaded
				setStatus(PlaylistStatus.LOADING);

				// Retrieve the specified filename
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// Retrieve the specified maximum age of the playlist (or a default of 1 day)
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				// A null or empty filename is rejected without creating a loader, with status
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					// Indicate that there was an issue with the filename
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Create an error broadcast and include the filename
					broadcastError(filename, null);

				} else {
					// Attempt to load the playlist
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Any cancel flag turns the result into CANCELLED_LOADING, even if a playlist
					// was loaded, and the current playlist is left unchanged.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						// Indicate that the operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Create an error broadcast
						broadcastError(filename, null);

					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast the event that the playlist was loaded
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the current playlist
							setCurrentPlaylist(playlist);

							// Include the specified filename and the playlist ID
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// Broadcast the intent
							broadcastManager.sendBroadcast(broadcastIntent);
						}

					} else {
						// Broadcast the event that the playlist was not loaded
						broadcastIntent = new Intent();
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Include the status
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						// Broadcast the intent
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Action: Expand playlist

				// Indicate that the playlist is being expanded
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist
				playlist = getCurrentPlaylist();
				// Keeps the playlist as it was before expansion, because playlist is overwritten
				// by the built result and AudioService is told about this one.
				Playlist sourcePlaylist = playlist;

				String playlistId = null;
				String[] filenames;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				boolean saveAfterExpanding = false;

				if (playlist != null) {
					// Remember the playlist ID
					playlistId = playlist.id;
				}

				if (playlist == null) {
					// Indicate that there was an issue with the playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Create an error broadcast
					broadcastError(null, playlistId);

				} else {
					// Retrieve the specified resource IDs
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Retrieve the specified filename (needed to save the current playlist)
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// Should we save the playlist after expanding it?
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrives before this point skips building entirely.
					if (cancelled) {
						// Indicate that the operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Create an error broadcast
						broadcastError(null, playlist.id);

						// Nothing was expanded
						playlist = null;
						return;

					} else {

						if (playlist == null) {
							// Indicate that there was an issue with the playlist
							playlist = null;

						} else {
							// Retrieve the specified resources
							Resources resources = this.getResources();

							if (resources == null) {
								// Indicate that there was an issue with the resources
								playlist = null;

							} else {
								// Construct a playlist builder from the playlist's ID and title
								playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

								if (playlistBuilder != null) {
									// Retrieve all of the strings
									filenames = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);

									// Copy the playlist's properties to the builder
									playlistBuilder.author = playlist.author;
									playlistBuilder.language = playlist.language;
									playlistBuilder.category = playlist.category;
									playlistBuilder.source = playlist.source;

									// Add the tracks and build the expanded playlist
									playlist = playlistBuilder.addTracks(filenames, titles,
											descriptions, trackTypes).build();
								} else {
									playlist = null;
								}
							}
						}
					}

					// Builder cancellation is checked before the result, so a cancelled build
					// reports CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						// Indicate that the operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Create an error broadcast
						broadcastError(null, playlistId);

					} else if (playlist != null) {
						// Indicate that the playlist was expanded
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						if (playlist != null) {
							// Broadcast the event that the playlist was expanded
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the current playlist
							setCurrentPlaylist(playlist);

							// Include the playlist ID
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// Broadcast the intent
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after the expanded broadcast, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Indicate that there was an issue expanding the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Create an error broadcast
						broadcastError(null, playlistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {

				// Action: Save playlist

				// Indicate that the playlist is being saved
				setStatus(PlaylistStatus.SAVING);

				// Save the playlist
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist from the local app storage area
	 * @param filename         The filename of the playlist to load
	 * @param maxAgeMillisecs  The maximum age, in milliseconds, that a loaded playlist can be in
	 *                         order to be considered fresh (or 0 to ignore the age)
	 * @return   The loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null unless the playlist is fresh. For example, with a maximum age of 86400000,
		// a file stamped 90000000 ms before the request gives STALE. A timestamp later than now
		// gives a negative age and is also STALE. A maximum age of 0 or less skips the check.
		long age, now;
		Playlist playlist = null;

		// Create the playlist loader
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			// Store the current timestamp
			now = System.currentTimeMillis();

			try {
				// Load the specified file
				playlistLoader.load(this, filename);

				// Were we successful loading the file?
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// No status is set here, so a cancelled or failed load leaves the status at
					// LOADING.
					playlist = null;

				} else {
					// Calculate the age of the playlist
					age = now - playlistLoader.timestamp;

					// Are we checking the age of the playlist?
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Indicate that the playlist is too old
						setStatus(PlaylistStatus.STALE);

					} else {
						// Get the loaded playlist
						playlist = playlistLoader.getPlaylist(this);

						// Indicate that the playlist was loaded and is not stale
						setStatus(PlaylistStatus.FRESH);

						// AudioService is only told about playlists that passed the age check.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch(FileNotFoundException e) {
				// Indicate that the playlist does not exist
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				// Output the stack trace to the error log
				e.printStackTrace();

				// Indicate that there was an error loading the playlist
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the specified playlist
	 * @param playlist  The playlist to save
	 * @param filename  The filename to use to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcastIntent;

		// Nothing is written unless both a playlist and a non-empty filename are given. A null
		// current playlist is reported as ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Indicate that there was an error saving the playlist
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Create an error broadcast
			broadcastError(filename, null);

		} else {
			// Indicate that the playlist is being saved
			setStatus(PlaylistStatus.SAVING);

			// Construct a playlist loader
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			// playlistLoader now holds the save loader, which is why onDestroy skips cancelling it
			// while the status is SAVING.
			if (playlistLoader != null) {
				try {
					// Attempt to save the specified playlist
					playlistLoader.save(this, filename);

					// Indicate that the playlist was successfully saved
					setStatus(PlaylistStatus.SAVED);

					// Broadcast the event that the playlist was saved
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Include the filename
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					// Broadcast the intent
					broadcastManager.sendBroadcast(broadcastIntent);

				} catch (IOException e) {
					// Output the stack trace to the error log
					e.printStackTrace();

					// Indicate that there was an error saving the playlist
					setStatus(PlaylistStatus.ERROR_SAVING);

					// Create an error broadcast
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Stores the specified status in shared preferences
	 * @param current   The current status
	 */
	private void setStatus(PlaylistStatus current) {
		// Keeps the in-memory field and the preferences in step. commit writes synchronously, so
		// readStatus called right after sees the new value. The stored value outlives the service.
		SharedPreferences.Editor ed;

		// Store the status
		status = current;

		// Retrieve the shared preferences for this service
		SharedPreferences sp = this.getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.Audio29185.PlaylistManager", MODE_PRIVATE);

		if (sp != null) {
			// Create a shared preferences editor
			ed = sp.edit();

			if (ed != null) {
				// Store the status
				ed.putString("STATUS", current.name());

				// Save the changes
				ed.commit();
			}
		}
	}

	/**
	 * Returns a status based on what has been stored in shared preferences
	 * @param context  The context
	 * @return   The current status (defaults to UNKNOWN if there is no clear status)
	 */
	@SuppressWarnings("boxing")
	static PlaylistStatus readStatus(ContextWrapper context) {

		// Reads only preferences, so it reports the last status set even after the service has
		// stopped.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Retrieve the shared preferences for this service
		SharedPreferences sp = context.getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.Audio29185.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException, so this key must only hold names written by setStatus.
			if (sp.contains("STATUS")) {
				// Store the latest status
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		// Return the status
		return status;
	}

	/**
	 * Returns an indication of whether this Intent Service is expanding a playlist
	 * @param context  The context
	 * @return   True if it is expanding a playlist, False if it is not expanding a playlist
	 */
	@SuppressWarnings("boxing")
	static boolean isExpanding(ContextWrapper context) {

		// Based on the stored status, so no running service or binding is needed to ask.
		PlaylistStatus status = readStatus(context);

		// Return whether or not we are expanding a playlist
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns an indication of whether this Intent Service is loading or expanding a playlist
	 * @param context   The context
	 * @return   True if it is loading or expanding a playlist, False if it is not loading or
	 *           expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		// Same stored status as readStatus: true only while the last status set is LOADING or
		// EXPANDING.
		PlaylistStatus status = readStatus(context);

		// Return whether or not we are loading or expanding a playlist
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns an indication of whether this Intent Service is saving or expanding a playlist
	 * @param context   The context
	 * @return   True if it is saving or expanding a playlist, False if it is not saving or
	 *           expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		// True only while the last status set is SAVING or EXPANDING.
		PlaylistStatus status = readStatus(context);

		// Return whether or not we are saving or expanding a playlist
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates and returns a new Intent that can be used to begin loading the current playlist.
	 * Note that the returned intent specifies a maximum age of 0, meaning that this Intent
	 * Service will not check the age of the playlist when it is loaded and will not set the
	 * playlist status to {@link PlaylistStatus#STALE}.
	 * @param context   The context
	 * @param filename  The name of the file to load
	 * @return   An intent that can be used to begin an {@link #ACTION_LOAD} request.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// Explicit intent addressed to this class, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio29185_PlaylistManager.class);

		// Store the specified filename and a maximum age of 0, which causes the load
		// routine to ignore the timestamp of the file that is being loaded.
		intent.putExtra(EXTRA_FILENAME, filename);
		// The long cast matters because getLongExtra does not read an int extra. Without the cast,
		// the one-day default would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	/**
	 * Broadcasts an error
	 * @param filename    The filename that is being loaded or saved
	 * @param playlistId  The playlist ID that is being expanded
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends the status as it stands when the error is broadcast, so callers must set the error
		// status before calling.
		intent.putExtra(EXTRA_STATUS, status.name());

		// The filename and playlist ID are added only when non-null, so receivers must handle
		// either one being absent.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// A local broadcast only reaches receivers registered inside this app's process.
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the action prefix
	 * @return   The action prefix
	 */
	public static String getActionPrefix() {

		return ACTION_PREFIX;
	}

}

/*
 * Shows one audio playlist as a list, drives playback through a bound AudioService, and manages
 * offline copies through a bound AudioCacheService. onStart binds both services and registers
 * local broadcast receivers, and onStop undoes all of it. The playlist is either built directly
 * from resource arrays in onCreate or loaded and expanded by the Audio29222_PlaylistManager
 * service, whose broadcasts install it here and hand it to the audio service through
 * syncServicePlaylist. Player state, position and now-playing broadcasts from the service drive
 * the seek bar, time labels, title and play/pause buttons. Track info runs as a chain: a context
 * menu choice stores pendingTrackItem and shows the progress dialog, onPrepareDialog starts a
 * fetch task, and its listener fills the trackInfo fields and shows the info dialog.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that plays the tracks of the Audio29222 playlist.
 */
public class Audio29222 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener
{
    /** True until we finish our first run. */
    private static boolean isFirstRun = true;
    
    /** Handles displaying the banner ad and managing display throttling. */
    private static AndromoActivity.AdHelper adThrottle = new AndromoActivity.AdHelper();
    
    /** Dialog ids. */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog and removeDialog. Showing DIALOG_TRACK_LOAD is what starts a track
     * info fetch, because onPrepareDialog begins the fetch for pendingTrackItem; DIALOG_TRACK_INFO
     * only displays the trackInfo fields already set.
     */
    protected static final int DIALOG_TRACK_LOAD = 3;

    /** Context menu group ids. */
    private static final int GROUP_ID_SET_RINGTONE = 1;
    /**
     * In the context menu each item's group id selects the action in onContextItemSelected, while
     * its item id carries the track's playlist position. The three sound group ids are also used
     * as permission request codes, so onRequestPermissionsResult can tell which sound to set.
     */
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    /**
     * These download, playback and cache groups share the same switch in onContextItemSelected.
     * Each one reads the track position from the menu item id.
     */
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_RESUME = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET_POSITION = 18;
    private static final int GROUP_ID_DELETE_DOWNLOAD = 19;

    /** Request code used when asking for the permission to write system settings. */
    private static final int RESULT_REQUEST_WRITE_SETTINGS = 50;
    
    /** Keeps track of whether we are currently in a screen-to-screen transition, so we don't
     * retain any audio services.
     */
    private boolean retainingInstance;
    
    /** Used to register the local broadcast receivers. */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set up in onCreate. Its adapter is the PlaylistAdapter created in refreshPlaylistAdapter,
     * and many handlers call notifyDataSetChanged on it to redraw each row's play or cache state.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to save the first fully visible row under "listIndex" in savePlaybackState and to
     * scroll back to that row in refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;

    /** The received broadcast messages from the service for player-related changes. */
    private AudioServiceReceiver audioServiceReceiver;

    /** The received broadcast messages from the service when setting ringtone. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** The received broadcast messages from the Audio29222_PlaylistManager instance. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** The received broadcast messages from the audio cache service. */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /** Task that syncs the cache state of the playlist items. */
    private CacheSyncTask cacheSyncTask;
    
    /** The seek bar used to show progress and set playback position. */
    private SeekBar seekBar;
    
    /** The views used to show current and total times. */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    
    /** The text view for the title of the track or status information. */
    private TextView trackTitleView;
    /**
     * Holds the last text passed to setTrackTitle. It is kept across rotation in instance state,
     * and it is compared with the R.string.no_track text to decide whether service updates may
     * overwrite the title.
     */
    private String statusText;
    
    /** The main "play" and "pause" button for playback. */
    private ImageButton playButton;
    /**
     * Looked up lazily by setPlayButtonsVisible, which keeps exactly one of the two buttons
     * visible at a time.
     */
    private ImageButton pauseButton;
    
    /**
     * Passed to TrackNames.getName to build the fallback share text when an item yields none.
     */
    int currentTrackIndex = -1;
    
    /** Used to handle a second request to save a file before the first one has completed. */
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, remembers which sound to set for which track while a
     * permission prompt is open. -1 in either field means nothing is pending, and every path
     * through the dialogs and results resets both.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    
    /** Keeps track of the current Toast so we don't need to keep re-creating it or we would
     * experience a delay.
     */
    private Toast toast = null;

    /** Keeps track of our colors. */
    private int controlsBackgroundColor;
    /**
     * Tint for the active controls. It keeps this starting value until applyThemeColors finds a
     * toolbar theme or is given a control color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. It starts equal to primaryColor in
     * applyThemeColors and is then taken from the toolbar theme when one exists.
     */
    private int secondaryColor = -536870913;
    
    /** True when we have successfully bound to the audio service. */
    private boolean serviceBound = false;
    /**
     * True from the bindService call in onStart until onStop. It stops a second onStart from
     * binding again while the first connection is still pending, and onStop unbinds whenever
     * either flag is set.
     */
    private boolean serviceBinding = false;
    
    /** The audio service that actually manages the media player and handles track commands.
     */
    private AudioService audioService;

    /** The audio cache service and whether we are bound to it. */
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean audioCacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask cacheObserver;

    /**
     * Feature switches for the track context menu. Each one also guards its action in
     * onContextItemSelected, so an item that is not shown cannot run either.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Toggled on each blink tick, so the current time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /** Handler used to post UI updates. */
    private final Handler handler = new Handler();

    /** The playlist component. If none, we have no current playlist. */
    private Playlist playlist;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh start, or -1. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first has both a playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Helper that makes the current time blink while playback is paused.
     */
    private Blinker blinkHelper = new Blinker(new Runnable()
    {
        // Uses the flag before flipping it. From false the first tick hides the label and sets
        // true, the next tick shows it and sets false, and so on until stopBlink forces it
        // visible.
        @Override public final void run()
        {
            // The label is found lazily by setCurrentTime, so ticks that arrive before that do
            // nothing.
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Defines a connection to the audio cache service so we can interact with it. Once we're connected to
     * the service it is usable internally until we disconnect from it.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        // Takes the service instance out of the binder. selectFile with "audio_cache.dat" is
        // called before loadAndMerge with this playlist's own file, and later cache calls such as
        // those in CacheSyncTask and the context menu rely on audioCacheService being non-null
        // from here on.
        @Override public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio29222_cache.dat");
        }
        // Only the bound flag and observer are cleared; audioCacheService keeps its last
        // reference.
        @Override public final void onServiceDisconnected(ComponentName className)
        {
            audioCacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Starts blinking the current time display.
     */
    private void startBlink()
    {
        // Starts the Blinker that drives the tick runnable declared above.
        if (blinkHelper != null)
            blinkHelper.start();
    }

    /**
     * Defines a connection to the audio service so we can interact with it. Once we're connected to
     * the service it is usable internally until we disconnect from it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs once the audio service is available. It refreshes the controls, starts the paused
        // blink if needed, reconciles the two playlists, performs any requested autoplay, and
        // finally redraws the shuffle and repeat indicators from saved preferences.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            // Set up the controls suitably depending on our current state.
            updatePlayerControls();

            // A paused track of this playlist shows a blinking time; any other state leaves the
            // label steady.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // If we have a current playlist, make sure it's also set up in the audio service. If not
            // set, assign ours as the current playlist.
            if (playlist != null && audioService != null) {
                // If the service has no playlist, or an empty one, this activity's playlist
                // becomes the service's playlist, with retries reset and autoplay off so nothing
                // starts on its own.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // If the service is playing our playlist, use its instance.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // When the service already plays the same playlist, its instance replaces
                        // ours and is given to the adapter too, so the list shows the service's
                        // current index and state rather than a stale copy.
                        playlist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                
            	// Autoplay only happens when a playlist exists at connect time. For example, an
            	// intent with AutoPlayTrack 3 plays index 3 here and resets the field to -1; if
            	// the playlist arrives later, refreshPlaylistAdapter handles the request instead.
            	if (autoPlayTrack >= 0) {
            		playTrack(autoPlayTrack);
            		autoPlayTrack = -1;
            		pendingAutoPlay = false;
            	}
            	else if (pendingAutoPlay) {
            		playTrack(0);
            		pendingAutoPlay = false;
            	}
            }
            
            // Indicators are redrawn from preferences on every connect, since the service may have
            // been used with other settings meanwhile.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    
    /** Event name used for analytics. */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Shows the track info dialog.
     * @param metadata - the parsed metadata.
     */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
	{
        // The fetch is done once this runs, so the pending task and item are dropped before the
        // result is shown. The rest is posted to the activity's handler so the dialog calls run on
        // the thread that created it.
        pendingTrackTask = null;
        pendingTrackItem = null;
        
        if (handler != null)
        {
	        handler.post(new Runnable()
	        {
	            @Override public final void run()
	            {
	                // Closes the progress dialog that was showing while the fetch ran.
	                removeDialog(DIALOG_TRACK_LOAD);
	                
	                // An empty result is ShoutcastMetadata.empty(), compared by identity. Either that
	                // or null leaves the stream text empty.
	                if (metadata != null && metadata != ShoutcastMetadata.empty())
	                {
	                    // When the stream reports a song title, it goes under the item title after
	                    // a blank line. With item "Radio" and song "Song", the title is "Radio",
	                    // line break, line break, "Song".
	                    String newLine = System.getProperty("line.separator");
	                    if (metadata.getSongTitle().length() > 0)
	                        trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
	                    else
	                        trackInfoTitle = item.title;
	                    
	                    // A non-zero status reads as online. Each statistic line is followed by a
	                    // separator except the last one, the bitrate.
	                    trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : 
	                            R.string.metadata_status_offline) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, 
                                metadata.currentListeners, metadata.uniqueListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, 
                                metadata.peakListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, 
                                metadata.maxListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, 
                                metadata.bitrate);
	                }
                    else
                    {
 	                    // With null or empty metadata only the item's own title is shown, and the
 	                    // stream section stays hidden because its text is empty.
 	                    trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream items never have tag fields, so these are cleared to keep values from
                    // an earlier file track out of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top. Only a rotation restores a saved scroll
                    // position.
                    trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                showDialog(DIALOG_TRACK_INFO);
	                // ShoutcastInfoListener records the url as invalid before calling here when
	                // the result was empty, so an empty result is logged as "Invalid" and a real
	                // one as "Valid".
	                if (hasNewTrackInfo(item.uri))
		                Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
	                else
	                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
	            }
	        });
        }
	}
	/**
	 * These variables are to manage the current track info for the track info dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown by the track info dialog. onSaveInstanceState keeps these fields across a
	 * rotation, onCreate restores them, and onPrepareDialog copies them into the views.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is kept as the "GettingTrackInfo" parcelable so
	 * onCreate knows a fetch was running when the activity is recreated.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch task. It is cancelled when the progress dialog is cancelled or in
	 * onDestroy.
	 */
	TrackInfoTask2 pendingTrackTask;
	/**
	 * Url of the last stream whose status page was missing or empty. It is volatile so writes made
	 * from listener callbacks are visible to other threads, and it is saved as "LastBad7Html".
	 */
	volatile String lastInvalidHtmlUrl;
	private boolean hasNewTrackInfo(String item)
	{
        if (item != null && !item.equals(lastInvalidHtmlUrl))
            return true;
        else
            return false;
	}
	/**
	 * True while the info dialog is, or should be, on screen. The dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of the info dialog, inflated in onCreateDialog. onSaveInstanceState reads the
	 * scroll position from it.
	 */
	private View trackInfoView;

	/**
	 * Shows the track info once the stream metadata has been fetched.
	 */
	private static final class ShoutcastInfoListener implements MetadataFetchTask.DownloadListener
	{
	    /**
	     * The class is static and holds the activity in an explicit field, so the fetch task has
	     * no hidden reference to an outer instance.
	     */
	    private final Audio29222 activity;
	    private final AudioItem item;

	    ShoutcastInfoListener(Audio29222 activity, AudioItem item)
		{
	        this.activity = activity;
	        this.item = item;
		}

		@Override
		public void onMetadataLoaded(ShoutcastMetadata metadata)
		{
		    // An empty or null result marks the url, so the next request for the same stream skips
		    // the fetch and shows the basic info directly.
		    if (metadata == null || metadata == ShoutcastMetadata.empty())
		        activity.lastInvalidHtmlUrl = item.uri;
		    activity.showTrackInfo(item, metadata);
		}

		/**
		 * Only these two statuses mark the url. Any other error leaves it eligible for another
		 * fetch.
		 */
		@Override
		public void onError(String url, int status)
		{
		    // ERROR_NO_PAGE and ERROR_NOT_SHOUTCAST: the server has no usable 7.html, so it is not asked again.
		    if (status == MetadataFetchTask.ERROR_NO_PAGE || status == MetadataFetchTask.ERROR_NOT_SHOUTCAST)
		        activity.lastInvalidHtmlUrl = url;
		}
	}

	/**
	 * Shows the track info once the track metadata has been read.
	 */
	private static final class TrackInfoListener implements MetadataListener
	{
	    /**
	     * Same shape as ShoutcastInfoListener, but for file and asset tracks whose tags are read
	     * by AssetInfoTask or RemoteTrackInfoTask.
	     */
	    private final Audio29222 activity;
	    private final AudioItem item;

	    TrackInfoListener(Audio29222 activity, AudioItem item)
		{
	        this.activity = activity;
	        this.item = item;
		}

		@Override
		public void onMetadataLoaded(TrackMetadata metadata)
		{
		    // Tags that cannot be read still show the dialog, with artist, album and year left
		    // empty.
		    activity.removeDialog(DIALOG_TRACK_LOAD);
		    // The task has finished, so nothing is left for a dialog cancel or onDestroy to
		    // cancel.
		    activity.pendingTrackTask = null;
		    activity.trackInfoTitle = item.title;
		    // A null metadata result gives empty strings, which makes showTrackInfoField hide the
		    // artist, album and year rows.
		    activity.trackInfoArtist = metadata != null ? metadata.artist : "";
		    activity.trackInfoAlbum = metadata != null ? metadata.album : "";
		    activity.trackInfoYear = metadata != null ? metadata.year : "";
		    activity.trackInfoShoutcast = "";
		    activity.trackInfoDescription = item.description;
		    activity.trackInfoScrollY = 0;
		    activity.showingTrackInfo = true;
		    activity.pendingTrackItem = null;
		    activity.showDialog(DIALOG_TRACK_INFO);
		    // Logged separately from the stream path so tag-based info can be told apart.
		    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Shows the track info without metadata when the track could not be opened.
	 */
    private static final class TrackInfoErrorRunnable implements Runnable
    {
        /**
         * Posted when the asset file cannot be opened. Passing the empty metadata shows the title
         * and description only and closes the progress dialog.
         */
        private final Audio29222 activity;
        private final AudioItem item;
        
        TrackInfoErrorRunnable(Audio29222 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override public void run()
        {
            activity.showTrackInfo(item, ShoutcastMetadata.empty());
        }
    }

	/**
	 * Closes the progress dialog when there was no item to get the track info for.
	 */
    private static final class NoTrackItemRunnable implements Runnable
    {
        /**
         * Posted when the progress dialog is prepared with no pendingTrackItem.
         */
        private final Audio29222 activity;
        
        NoTrackItemRunnable(Audio29222 activity)
        {
            this.activity = activity;
        }

        @Override public void run()
        {
            // Closes the progress dialog and tells the user the item could not be read.
            activity.removeDialog(DIALOG_TRACK_LOAD);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the results of setting the audio as a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
        /**
         * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action)) 
            {
                "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles display of the playlist, etc.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the playlist manager's results: a loaded or expanded playlist is installed and
         * handed to the service, a failed load starts an expansion, and an expansion error stops
         * the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            	// The service is updated only if it exists and either has no playlist or plays one
            	// the same as ours. If it plays another playlist, that playback is left untouched.
            	boolean updateService = true;
            	if (audioService == null ||
            	        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
            	    updateService = false;
            	
                // Get any custom playlist mode settings so we don't use what's stored on flash.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes come from preferences so a stored playlist cannot override what the user
                // picked here.
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                // The manager exposes its result through a static current playlist instead of in
                // the intent.
                Playlist newPlaylist = Audio29222_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The preference modes are written into the new playlist before anything else
                    // reads it.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // Keeps the service's track and playback state when it already plays this
                    // playlist, so loading does not restart the track.
                    syncServicePlaylist(playlist);

                    // Creates the adapter on first use, otherwise swaps the playlist in, then
                    // restores the list position and handles any autoplay.
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist so subsequent app runs will pick it up.
                    savePlaylist();
                    
                    // Update our service to use our playlist.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

	                // After a load the controls and paused blink are brought in line with the
	                // service, as onServiceConnected does.
	                updatePlayerControls();
	                if (audioService != null && isPlayingPlaylist() &&
	                        audioService.getState() == AudioService.PlaybackState.Paused)
	                {
	                    startBlink();
	                }
                }
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be used, so one is built again from the resource arrays
                // by the manager service.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as PLAYLIST_LOADED, except that no save is started here and
                // the controls are not refreshed. expandPlaylist already asked the manager to save
                // after expanding.
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                // Get any custom playlist mode settings so we don't use what's stored on flash.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                
                Playlist newPlaylist = Audio29222_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update our service to use our playlist.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The expansion is finished, so the refresh spinner stops whether or not a
                // playlist came back.
                hideRefreshAction();
            }
            else if (!"com.dalvitix.dev27.yorubabibleaudio.Audio29222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev27.yorubabibleaudio.Audio29222.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds the name of a PlaylistStatus constant. valueOf throws
                // IllegalArgumentException for any other name.
                String status = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    // Save and load errors leave the spinner as it is; only an expansion error
                    // ends it, since expandPlaylist started it.
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for all of the cache service's broadcasts; receiving one changes
         * nothing in this activity.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Handles the player state, position, now-playing text and error broadcasts of the
     * audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Each broadcast is ignored unless the service is playing this activity's playlist, so
         * another playlist's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
    		
    		// No playlist, no play.
    		if (isPlayingPlaylist() == false)
    			return;

    		// A state change is mapped to controls below; every state ends with the list being
    		// redrawn so the rows show the new state.
    		if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action)) {
    			// valueOf throws for a null or unknown state name.
    			String savedState = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
    			intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
        		
        		// Get the state.
    			switch (AudioService.PlaybackState.valueOf(savedState)) {
			    // A track that is being prepared shows the service's now-playing text, the pause
			    // button, and a zeroed steady time.
			    case Preparing:
			        if (audioService != null)
			            setTrackTitle(audioService.getNowPlayingText());
                    setPlayButtonsVisible(true);
                    stopBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
    				break;			    
    			// onStop clears seekBar, so it is looked up again before use.
    			case Stopped:
    			    if (seekBar == null)
    			        seekBar = (SeekBar) findViewById(R.id.seekbar);
    			    if (seekBar != null)
    			        seekBar.setProgress(0);
    				setCurrentTime("0:00");
	                setPlayButtonsVisible(false);
	                stopBlink();

	                // The title is blanked after a stop, unless it already reads "no track".
	                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	                    setTrackTitle("");
    				break;
    			// updatePlayerControls sets the max, position and title, and starts the
    			// once-a-second progress updates.
    			case Playing:
    			    updatePlayerControls();
	                setPlayButtonsVisible(true);
	                stopBlink();
    				break;
    			// Pausing shows the play button and starts the time label blinking.
    			case Paused:
    				setPlayButtonsVisible(false);
    				startBlink();
    				break;
    			default:
    			    break;
    			}
    			// Redraws each row so the play state shown per track follows the service.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null)
    			    adapter.notifyDataSetChanged();
    		}
    		else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action)) {
	        	// The position extra is in the same units the seek bar max uses, taken from
	        	// getDuration in updatePlayerControls, and TimeFormatter renders it as text.
	        	if (seekBar != null) {
	        		int position = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(position);
	        		setCurrentTime(TimeFormatter.format(position));
	        	}
    		}
    		else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes "no track". While the service is stopped, a real text is
                // blanked unless the title already reads "no track", matching the Stopped branch
                // above.
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
    		}
    		else if (!"com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action)
    		        && "com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title. A TRACK_CHANGED broadcast takes none
                // of these branches.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
    		}
        }
    }
    
	/**
	 * An AsyncTask to mark or unmark documents in the cache that are in
	 * the audio playlist.
	 */
	final class CacheSyncTask extends AsyncTask
	{
	    Audio29222 activity;

        /**
         * Refreshes the list when the cache state changed.
         */
        @Override 
        protected final void onPostExecute(Object param) 
        {
            // The adapter is refreshed only when the scan changed a cache entry and the task was
            // not cancelled.
            Boolean result = (Boolean) param;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override protected final void onCancelled() 
        {
        }

        /**
         * Walks every playlist item and brings its cache entry in line with the files on disk and
         * the service's playback. An entry that is pinned but whose file is gone, or with caching
         * off, is unpinned; a DOWNLOADED entry is pinned if its file exists or reset to NONE. With
         * a service, queued items are also downloaded, and the current track's status follows the
         * player.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
		    // Scan the playlist, we may need to update cached offline items.
		    Playlist playlist = activity.playlist;
	        boolean isChanged = false;

	        // Nothing is scanned without a playlist and a bound cache service.
	        if (playlist != null && activity.audioCacheService != null) {
		        boolean downloadEnabled = CacheSettings.isCacheEnabled();
		        boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
		        if (activity.audioService != null) {
		            // When the service plays a different playlist, savedAudioItem is the empty
		            // item, so no entry counts as current and every PLAYING or STREAMING status is
		            // reset.
		            boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		            AudioItem savedAudioItem = isPlayingPlaylist ?
		                    activity.audioService.getCurrentItem() : AudioItem.empty();
		            int listSize = activity.playlist.size();
		            for (int i = 0; i < listSize && !isCancelled(); i++) {
		                AudioItem item = activity.playlist.getItem(i);
		                if (item != null) {
		                    String url = item.uri;
		                    boolean isCurrent = item.isSameTrack(savedAudioItem);
		                    // Only items the cache has a record for are reconciled in this block.
		                    if (activity.audioCacheService.isDownloaded(url)) {
		                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
		                        
		                        // Fix cached items whose file is gone.
		                        if (cacheItem.pinned) {
		                            // A pinned entry stays pinned only while caching is enabled
		                            // and its file exists; otherwise it is unpinned.
		                            if (!(downloadEnabled && activity.cachedFileExists(cacheItem.fileName))) {
		                                activity.audioCacheService.setPinned(url, false);
		                                isChanged = true;
		                            }
		                        }
		                        // Fix status in cached items that say they're downloaded.
		                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		                            // An entry marked DOWNLOADED is pinned when its file is
		                            // present, otherwise marked NONE; either way the list needs a
		                            // redraw.
		                            if (downloadEnabled && activity.cachedFileExists(cacheItem.fileName))
		                                activity.audioCacheService.setPinned(url, true);
		                            else
		                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
		                            isChanged = true;
		                        }
		                        
		                        CacheItem.CacheState status = cacheItem.state;
		                        // With auto-download on, a queued item is downloaded unless it is
		                        // a live stream or not downloadable.
		                        if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
		                            if (item.isDownloadable() && !item.type.isLiveStream())
		                                activity.audioCacheService.download(item.uri);
		                        }
		                        // Reset playing or streaming tracks that are not the current one.
		                        else if ((status == CacheItem.CacheState.PLAYING ||
		                                status == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrent)) {
		                            // Only the current track may stay PLAYING or STREAMING; any
		                            // other track with that status becomes STOPPED.
		                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
		                            isChanged = true;
		                        }
		                    }
		                    // The current track's status follows the player: STREAMING or PLAYING
		                    // while playing, PAUSED while paused. In any other player state it is
		                    // left as it is, and the continue skips marking a change.
		                    if (isPlayingPlaylist && isCurrent) {
		                        if (activity.audioService.isPlaying()) {
		                            if (activity.audioService.isStreaming())
		                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
		                            else
		                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
		                        }
		                        else {
		                            if (!activity.audioService.isPaused())
		                                continue;
		                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
		                        }
		                        isChanged = true;
		                    }
		                }
		            }
		        }
		        else {
		            // Without an audio service only the pinned and downloaded states are
		            // reconciled; playback states are left alone.
		            int listSize = activity.playlist.size();
		            for (int i = 0; i < listSize && !isCancelled(); i++) {
		                AudioItem item = activity.playlist.getItem(i);
		                if (item != null) {
		                    String url = item.uri;
		                    if (activity.audioCacheService.isDownloaded(url)) {
		                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
		                        if (cacheItem.pinned) {
		                            if (downloadEnabled && activity.cachedFileExists(cacheItem.fileName))
		                                continue;
		                            activity.audioCacheService.setPinned(url, false);
		                        }
		                        else {
		                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
		                                continue;
		                            if (downloadEnabled && activity.cachedFileExists(cacheItem.fileName))
		                                activity.audioCacheService.setPinned(url, true);
		                            else
		                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
		                        }
		                        isChanged = true;
		                    }
		                }
		            }
		        }
	        }
	        // Boxed because the task's raw result type is Object; onPostExecute unboxes it again.
	        return Boolean.valueOf(isChanged);
        }
	}

	/**
	 * @return true if the cached file with the given name exists.
	 */
	private boolean cachedFileExists(String fileName)
	{
	    // False for a null or empty name or when the cache service is not bound; otherwise checks
	    // the service's path for the name on disk.
	    return audioCacheService != null && fileName != null && fileName.length() > 0
	            && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Method to determine whether this page has ads or not.
	 */
	@Override
	protected final boolean shouldShowAds()
	{
	    // Whether ads show is decided by the shared static AdHelper.
	    return adThrottle.isEnabled(this, "none");
	}

	/** Returns the class names of the navigation activities. */
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * The Activity's title text.
	 */
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio29222_activity_title);
	}
	
	/** Sets the content view with this activity's layout. */
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Initializes the Activity's state when created.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		// The view setup here must precede applyThemeColors at the end, which looks up the control
		// views, and the recycler must exist before loading the playlist, because
		// refreshPlaylistAdapter sets its adapter.
		super.onCreate(savedState);
		
		// Every receiver in this activity is registered and unregistered through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio29222_activity_title);
		
		// The controls stub is inflated in place. -1 is View.NO_ID, so the inflated root keeps the
		// id from its own layout, which applyToolbarColors looks up as R.id.music_controls.
		ViewStub musicControlsStub = 
				(ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(-1);
            View inflatedControlsLayout = 
                    musicControlsStub.inflate();
			if (inflatedControlsLayout == null)
				musicControlsStub.setVisibility(View.GONE);
		}
            
        // Play and pause are cached in fields because setPlayButtonsVisible switches them often.
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // One local is reused for previous, next, shuffle and repeat; all of them route to
        // onClick, which tells them apart by view id.
        ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
        if (stopButton != null) stopButton.setOnClickListener(this);

		stopButton = (ImageButton) findViewById(R.id.next);
        if (stopButton != null) stopButton.setOnClickListener(this);

        stopButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (stopButton != null) stopButton.setOnClickListener(this);

        stopButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (stopButton != null) stopButton.setOnClickListener(this);
       
        // Playlist recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Pick up any settings from saved state.
		boolean localShowingTrackInfo = false;
        if (savedState != null) 
        {
            // The local flag is also set when a fetch was pending at rotation, so the playlist is
            // not force-reloaded under an open dialog.
            showingTrackInfo = localShowingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastInvalidHtmlUrl = savedState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                localShowingTrackInfo = true;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // The refresh spinner and expandability state survive rotation with the rest of this
            // saved state.
            startProgressWhenReady = 
                    savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                	savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = 
                	savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not trigger the
        // autoplay again.
        if (intent != null && savedState == null) { 
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every creation; nothing in this class sets it to true.
        pendingAutoPlay = false;
        
        // If the manager is already loading or expanding, its broadcast will deliver the playlist;
        // otherwise this decides how to get one now.
        if (!Audio29222_PlaylistManager.isLoadingOrExpanding(this)) {
            // Are we allowed to expand?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29222_track_types,
                    R.array.Audio29222_track_files);
            // An expandable playlist is loaded from its saved file with a maximum age of 24 × 60 ×
            // 60 × 1000 = 86,400,000 ms, one day. While track info is showing the age passed is 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Only force load if not already showing track info. If it is showing track info,
                // the playlist might have been refreshed and changed.
                loadPlaylist((!showingTrackInfo && !localShowingTrackInfo) ? (24 * 60 * 60 * 1000) : 0);
            }
            else {
                // A playlist that cannot be expanded is built directly from the resource arrays,
                // with the same folder, modes and class-name id that expandPlaylist uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio29222/playlist_270504_214224_29222";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Audio29222_track_files,
                        R.array.Audio29222_track_titles, R.array.Audio29222_track_descriptions,
                        R.array.Audio29222_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.playlistMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
        	// No saved state implies they are coming out of an intent or are just being created.
	        if (savedState == null)
	        	needRefreshAction = playlistExpandable = 
	        		Playlist.isExpandable(this, R.array.Audio29222_track_types,
                    R.array.Audio29222_track_files);

            // Re-start the refresh progress if we are expanding.
            if (Audio29222_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        
        // Set the volume so that the player responds properly to keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Loads the banner into the content ad layout; refreshAds repeats this call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The default display comes from WindowManager; its rotation is recorded only when a
		// display is returned.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		    displayRotation = display.getRotation();

        // -1 means the control tint comes from the toolbar theme.
        applyThemeColors(-1);
	}

	/**
	 * Applies theme-derived colors to all themed controls in this activity.
	 * @param defaultControlColor - a color to use for the main controls, or -1 if you want
     *                            to use the default toolbar color.
	 */
    private void applyThemeColors(int defaultControlColor)
	{
        // With -1 the primary tint comes from the toolbar theme, and stays at its previous value
        // if the theme has none. Any other value is used directly.
        if (defaultControlColor == -1) {
            int rsrcId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (rsrcId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, rsrcId));
            }
        }
        else {
            primaryColor = defaultControlColor;
        }

        // The secondary tint starts as the primary and is replaced by the theme's secondary color
        // when a toolbar theme exists.
        secondaryColor = primaryColor;
        int rsrcId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (rsrcId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, rsrcId), primaryColor);
        }
        // Transport buttons and time labels take the primary tint; a missing view is skipped.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start with the secondary tint. updateShuffleIndicator and
        // updateRepeatIndicator switch them to primary for active modes.
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
	}

	/**
	 * @return The category name to use for analytics.
	 */
	@Override
    protected final String getActivityType()
	{
	    return "Audio";
	}

	/**
	 * Applies a color to the music controls.
	 * @param color The background color of the controls, or -1 to leave it.
	 * @param controlColor The color of the controls.
	 */
	@SuppressWarnings("deprecation")
    @Override
    protected final void applyToolbarColors(int color, int controlColor)
	{
	    // -1 leaves the controls background unchanged; the control tint is applied either way.
	    if (color != -1)
	    {
	        controlsBackgroundColor = color;
	        LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
	        if (musicControlsLayout != null)
	            musicControlsLayout.setBackgroundColor(controlsBackgroundColor);
	    }

        // The toolbar's control color becomes the primary tint of the playback controls.
        applyThemeColors(controlColor);
	}

	/**
	 * Reloads the playlist when the activity re-starts, if needed.
	 */
	@Override
	protected void onRestart()
	{
	    // Returning to a stopped activity only re-reads the playlist when it is expandable.
	    super.onRestart();
	    
        if (playlistExpandable) {
	    	AdManager.refresh();
	    	PlaylistStatus playlistStatus =
	    			Audio29222_PlaylistManager.readStatus(this);
	    	// An EXPANDED status triggers a fresh expansion; a SAVED one reloads the file if it is
	    	// under a day old. Other statuses do nothing here.
	    	if (playlistStatus == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	}
	    	else if (playlistStatus == PlaylistStatus.SAVED) {
	            loadPlaylist(24 * 60 * 60 * 1000);
	    	}
        }
	}
	
	/**
	 * Called when the activity is becoming visible to the user.
	 */
	@Override
	protected void onStart()
	{
		// Binds the services if not already bound or binding, registers each receiver that is not
		// yet registered, then draws the controls from whatever state is known now.
		super.onStart();
        // The player type preference is re-read each time the activity becomes visible.
        playbackType = PodcastPreferences.getPlayerType(this);
		
		// The flag is set before binding so the guard holds while the asynchronous connection is
		// pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioServiceIntent =
					new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this,
					        AudioService.class);
			// The bind intent carries the START action and player type 0.
			audioServiceIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, audioServiceConnection, 
			        BIND_AUTO_CREATE);
			// The cache service is bound under the same guard so onStop can unbind both
			// connections together.
			bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
		}
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, which keeps registrations from doubling up.
        if (audioServiceReceiver == null)
        {
            // These five audio service actions are the ones AudioServiceReceiver checks.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            // The ringtone service reports success or failure with these two actions.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            // Covers every playlist manager result PlaylistManagerReceiver handles, including
            // PLAYLIST_SAVED, which it ignores.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29222.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        if (audioCacheServiceReceiver == null)
        {
            // Lists each cache service broadcast so the receiver hears all of them.
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_STATUS_CHANGE})
                filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

		// Set up the controls suitably depending on our current state.
		updatePlayerControls();
	}
	
    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }	
	
	/**
	 * Handles the back button.
	 */
	@Override
	public void onBackPressed()
	{	
		// Back behaves exactly as in the superclass.
		super.onBackPressed();
	}
	
	/**
	 * Called when the activity is about to lose focus. 
	 */
    @Override
    protected void onPause()
    {
    	// The list position and playback state are saved each time the activity leaves the
    	// foreground.
    	super.onPause();
    	savePlaybackState();
        // Cleared here because a configuration change sets it in
        // onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

	@Override
    public final void refreshAds()
	{
	    // Reloads the banner after the superclass refresh.
	    super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}   

	/**
	 * Unbind from the service when the activity is going away.
	 */
	@Override
	protected void onStop()
	{
		// Undoes onStart: saves the playlist, cancels the cache scan, unbinds both services,
		// unregisters every receiver, and drops cached views.
		super.onStop();
		
        // A save is skipped while the manager is already saving or expanding, since the expansion
        // saves on its own.
        if (playlistExpandable && !Audio29222_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The cache scan runs against the services about to be unbound, so it is cancelled first.
        if (cacheSyncTask != null) {
	        cacheSyncTask.cancel(true);
	        cacheSyncTask = null;
        }
 
        // Both connections are unbound together because onStart binds them together.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            unbindService(audioCacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        // Cleared so these views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Stops the blink timer and leaves the time label visible.
        stopBlink();
        
        // The spinner is collapsed; a running expansion is picked up again in onCreate through
        // isExpanding.
        hideRefreshAction();
	}

    @Override
    protected void onDestroy()
    {
        // A fetch still running would call back into a dead activity, so it is cancelled here.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

	@Override
    public Object onRetainCustomNonConfigurationInstance()
	{
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Saves the state between device rotation or config change.
     */
	@Override
	public void onSaveInstanceState(Bundle outState)
    {
		// Saves what onCreate reads back: the pending fetch item, the last invalid stream url, the
		// info dialog text and scroll position, the refresh flags and the title text.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastInvalidHtmlUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view, so a rotation reopens the dialog
        // at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}
	//**************************************************************************
	// PLAYLIST HANDLING
	//**************************************************************************

	// Handle whether the refresh menu action is showing or not, and whether playlist loading
	// is animating or not.
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner is asked for before the refresh menu item exists; onCreateOptionsMenu
	 * starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist comes from the manager service rather than being built directly.
	 */
	private boolean playlistExpandable;
    /**
     * Builds an empty playlist with the folder, modes and id of the one in onCreate, makes it the
     * manager's current playlist, then starts the manager with the EXPAND action, the track
     * resource ids and the file name. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
	{
	    // The application context is used, so the service intent does not depend on this activity
	    // instance.
	    Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29222.PlaylistManager.action.EXPAND",
	            null, getApplicationContext(), Audio29222_PlaylistManager.class);
	 
        // This playlist is built without tracks and set as the manager's current playlist before
        // the service starts. The track resource arrays travel as extras instead. Folder, modes
        // and id match the playlist built directly in onCreate.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
	    playlistBuilder.path = "Audio29222/playlist_270504_214224_29222";
	    playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
	    playlistBuilder.playlistMode = getShuffleMode();
	    playlistBuilder.repeatMode = getRepeatMode();
	    playlistBuilder.id = this.getClass().getName();
        Audio29222_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
	    
	    // The manager reads the tracks from these resource arrays rather than from the empty
	    // playlist it was given.
	    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID",
	            R.array.Audio29222_track_files);
	    intent.putExtra(
	            "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID",
	            R.array.Audio29222_track_titles);
        intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio29222_track_descriptions);
	    intent.putExtra(
	            "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio29222_track_types);
	    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
	            "Audio29222_playlist.json");
        // Asks the manager to save the expanded playlist, which is why the PLAYLIST_EXPANDED
        // handler does not save.
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
	    // The service is started before the spinner, so the spinner only shows once a request
	    // exists.
	    startService(intent);	    
        
        showRefreshAction();
	}

	/**
	 * Helper method to refresh the playlist display.
	 */
    private void refreshPlaylistAdapter()
	{
        // Attaches or updates the adapter, scrolls back to the saved row, then plays a requested
        // track if the service can take it.
        if (recyclerView == null)
            return;
        
	    if (recyclerView.getAdapter() == null) {
	        // The activity is passed as context, as context menu listener and as track click
	        // listener.
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
	                playlist, R.layout.audio_list_row_audio29222));
	    }
	    else {
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        if (adapter != null)
                adapter.setPlaylist(playlist);
	    }

        // Restore our list position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Row 0 is used when no position has been saved yet.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

	    // Play the requested track if the service is stopped, or paused on another playlist.
	    if (playlist != null && audioService != null) {
    	    // A requested track plays only if the service is stopped, or paused on another
    	    // playlist. For example, with AutoPlayTrack 2 and the service paused on this same
    	    // playlist nothing plays, but the request is still cleared.
    	    if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                boolean autoPlay = false;
                if (audioService.isStopped())
                    autoPlay = true;
                else if (audioService.isPaused() && !isPlayingPlaylist)
                    autoPlay = true;

                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing played, so the request runs at most once.
                autoPlayTrack = -1;
    	    }
    	    else if (pendingAutoPlay) {
                // Same rule as above, with track 0 as the starting track.
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                boolean autoPlay = false;
                if (audioService.isStopped())
                    autoPlay = true;
                else if (audioService.isPaused() && !isPlayingPlaylist)
                    autoPlay = true;

                if (autoPlay) {
                    playTrack(0);
                }
    	    }
    	    else {
    	        // With no request pending there is nothing to reset.
    	        return;
    	    }
            pendingAutoPlay = false;
 	    }
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track
	 * and playback state when it plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
	    // Hands newPlaylist to the service. When the service already plays the same playlist, its
	    // current track and playback state carry over, so the new instance does not restart
	    // playback.
	    if (audioService != null && newPlaylist != null) {
	        Playlist audioServicePlaylist = audioService.getPlaylist();
	        if (audioServicePlaylist != null) {
	            // Called before comparing the two playlists.
	            Playlist.sync();
	            // Both callers assign the playlist field to newPlaylist before calling, so this
	            // compares the service's playlist with the one being installed. When matches
	            // holds, the track index is left alone and only the playback state is copied.
	            if (!audioServicePlaylist.matches(playlist)) {
	                if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
	                    return;
	                // The service's current index is trusted only if the item there is the
	                // service's current item; otherwise that item is searched for in the new
	                // playlist.
	                int audioServiceTrackIndex = audioServicePlaylist.getCurrentIndex();
	                // If the service's item at its play position is not its current item, look
	                // the current item up in the new playlist.
	                if (audioServiceTrackIndex == -1 ||
	                        !AudioItem.areSame(audioServicePlaylist.getItem(audioServiceTrackIndex),
	                                audioService.getCurrentItem())) {
	                    AudioItem item = audioService.getCurrentItem();
	                    if (item != null) {
	                        // Matched by item first, then by uri. If neither is found the index
	                        // stays -1, and the new playlist's index is left alone.
	                        audioServiceTrackIndex = newPlaylist.indexOf(item);
	                        if (audioServiceTrackIndex == -1)
	                            audioServiceTrackIndex = newPlaylist.indexOfUri(item.uri);
	                    }
	                    else
	                        audioServiceTrackIndex = -1;
	                }
	                // Only a valid index is copied, so the new playlist never gets an out-of-range
	                // current position.
	                if (newPlaylist.isValidIndex(audioServiceTrackIndex))
	                    newPlaylist.setCurrentIndex(audioServiceTrackIndex);
	            }
	            // Sync up the playback state, otherwise changing playlist will cause it to re-start.
	            newPlaylist.state = audioService.getState();
	        }
	        // With no service playlist the new one is installed as is, without copying any state.
	        audioService.setPlaylist(newPlaylist);
	        audioService.retryCount = 0;
	    }
	}

	/** True if we should immediately play the first track when we get a playlist. */
	private boolean pendingAutoPlay;

	/**
	 * Starts playback at the index of the selected track.
	 */
    @Override
	public final void onTrackClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getString(R.string.Audio29222_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio29222");
	}
	private void playTrack(int index)
	{
		// Moves the playlist cursor, then, if the adapter has an item at that index and the
		// service is known, sends the play command for that index.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The adapter is read without a null check on the recycler, so it must already be set up.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null)
		    selectedItem = (AudioItem) adapter.getItem(index);

		// Without an item or a service only the cursor moves; nothing is sent.
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			// The service supplies its own play action, and the track index travels as an extra.
			Intent intent = new Intent(audioService.getPlayAction(),
				    null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX",
			        index);
			startService(intent);
			// Cleared so the next setTrackTitle looks up the view again.
			trackTitleView = null;
            // When the connection is down the same intent is used to bind; the controls are then
            // updated by onServiceConnected rather than here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            // Updates the controls right away when the service was already bound.
            updatePlayerControls();
		}
	}
	/**
	 * @return audio preferences settings for this activity.
	 */
    private SharedPreferences getAudioPreferences()
    {
        // Shuffle and repeat modes are kept in this named preferences file, separate from the
        // per-activity preferences that hold the list position.
        return getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity",
                MODE_PRIVATE);
    }
    
    /**
     * Sets the current service playlist repeat mode, and then updates the UI for the repeat mode indicator.
     * @param playlistMode - the new mode.
     * @param toastMessage - the message to display.
     */
    private void setRepeatMode(final Playlist.RepeatMode playlistMode, String toastMessage)
    {
        // Applies the mode to the service, then to our playlist, then to the indicator, then saves
        // it. The toast appears only for a non-empty message, so menu changes, which pass null,
        // stay silent.
        if (audioService != null)
            audioService.setRepeatMode(playlistMode);
        if (playlist != null)
            playlist.repeatMode = playlistMode;
        updateRepeatIndicator(playlistMode);

        // Save the value to preferences.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored, and getRepeatMode turns it back with valueOf.
                editor.putString("REPEAT_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    
    /**
     * Sets the current playlist shuffle mode, and then updates the UI for the shuffle mode indicator.
     * @param playlistMode - the new mode.
     * @param toastMessage - the message to display.
     */
    private void setShuffleMode(final Playlist.PlaylistMode playlistMode, String toastMessage)
    {
        // Shuffling applies to both our playlist and the service's playlist.
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = 
                (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    // A shuffle is skipped when the service's playlist already has the same order
                    // as ours. For example, when the service holds our own instance, it was
                    // shuffled just above and is left alone here.
                    shouldShuffle = !audioServicePlaylist.hasSameOrder(playlist);
                }
                if (shouldShuffle)
                    audioServicePlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(playlistMode);
        
        // Save the value to preferences.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name, read back by getShuffleMode.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Returns the repeat mode previously set by the user. Will be one of either OFF, ONE_TRACK, 
     * or ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The preference defaults to OFF, so the playlist and service fallbacks below are reached
        // only when the preferences object is null. valueOf throws for a stored name that is not a
        // RepeatMode.
        Playlist.RepeatMode repeatMode = null;
        
        // Get from settings first.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        
        // Otherwise try to get from playlist.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    
    /**
     * Returns the shuffle mode previously set by the user. Will be one of either SEQUENTIAL, 
     * or SHUFFLE.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.PlaylistMode playlistMode = null;
        
        // Get from settings first.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String playlistModeString = preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeString);
        }
        
        // Otherwise try to get from playlist.
        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.playlistMode;
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }
    
	/**
	 * Saves recent position to restore on the next run.
	 */
	private void savePlaybackState()
	{
        // Saves nothing at all until the layout manager exists.
        int listIndex = 0; 
        if (layoutManager != null) {
            // -1 means no row is fully visible, so row 0 is stored instead.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's state and current index are stored beside the list
                        // position when a playlist exists.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

	//**************************************************************************
	// OPTIONS MENU
	//**************************************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the menu, then keeps or removes the share and refresh items. The refresh item
		// is remembered for the spinner.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced to show as a toolbar action with its own icon.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
				    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
		    menu.removeItem(R.id.share);
		}
        
        // The refresh item is kept only when needed. A spinner requested before the menu existed
        // is started now.
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
		// The superclass adds its own items and returns whether the menu shows.
		return super.createOptionsMenu(inflater, menu);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the saved modes each time the menu opens.
		MenuItem menuPlaylistMode = menu.findItem(R.id.shuffle_mode);
		if (menuPlaylistMode != null) {
			SubMenu menuPlaylistModeSub = menuPlaylistMode.getSubMenu();
			if (menuPlaylistModeSub != null) {
				// SEQUENTIAL checks "off"; every other mode checks "on".
				MenuItem modeOff = menuPlaylistModeSub.findItem(
						(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeOff != null)
					modeOff.setChecked(true);
			}
		}
		MenuItem menuRepeatMode = menu.findItem(R.id.repeat_mode);
		if (menuRepeatMode != null) {
			SubMenu menuRepeatModeSub = menuRepeatMode.getSubMenu();
			if (menuRepeatModeSub != null) {
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// ONE_TRACK and ALL_TRACKS map to their entries; any other mode checks "off".
				switch (repeatMode) {
				case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
				default: menuItemId = R.id.repeat_mode_off;
				}
				MenuItem repeatOption = menuRepeatModeSub.findItem(menuItemId);
				if (repeatOption != null)
					repeatOption.setChecked(true);
			}
		}
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that leave returnValue false fall through to the superclass after doing their
		// work.
		boolean returnValue = false;

        switch (item.getItemId())
		{
		// The shuffle change is applied and still passed on, since returnValue stays false.
		case R.id.shuffle_mode_off:
			returnValue = false;
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			returnValue = false;
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		// Repeat changes need a playlist; without one the selection goes to the superclass
		// unchanged.
		case R.id.repeat_mode_all:
			if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				returnValue = true;
			}
			else { returnValue = false; };
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				returnValue = true;
			}
			else { returnValue = false; };
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.OFF, null);
				returnValue = true;
			}
			else { returnValue = false; };
			break;
        // Always reports that there is no current track.
        case R.id.goto_current_track:
        	returnValue = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	break;
		// The share text comes, in order, from the service's now-playing text plus the url of a
		// remote track, from the playlist's current item, or else from the track name fallback.
		case R.id.share:
		    String shareText = "";
		    if (audioService != null && audioService.hasTrack()) {
		        String channelName = audioService.getNowPlayingText();
		        if (channelName != null && channelName.length() > 0 &&
		                !channelName.equals(getString(R.string.no_track)))
		            shareText = getString(R.string.listening_to, channelName);
		        AudioItem currentTrack = audioService.getCurrentItem();
		        if (currentTrack != null && currentTrack.isRemote()) {
		        	if (shareText.length() > 0) {
		        		shareText += " ";
		        	}
		            shareText += currentTrack.uri;
		        }
		    }
		    else if (playlist != null && playlist.getCurrentIndex() != -1) {
		        // Used only when the service has no track and the playlist has a current index.
		        shareText = buildShareText(playlist.getCurrentItem());
		    }
		    // Any empty result falls back to the TrackNames name for currentTrackIndex.
		    if (shareText.length() == 0) {
		    	shareText = 
		    		getString(R.string.listening_to, 
		    				TrackNames.getName(this, currentTrackIndex));
		    }
		    
		    // Plain text sent through the system share intent.
		    Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		    startActivity(sendIntent);
	        returnValue = true;
		    break;
        // Saves the list position, then rebuilds the playlist through the manager with the spinner
        // running.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
	        returnValue = true;
	        getEventName();
	        getString(R.string.Audio29222_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio29222");
            Analytics.trackEvent("Audio", "Refresh", null);
        	break;
		// Stop is sent only when the service is known.
		case R.id.stop:
			returnValue = true;
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;
		default:
		    returnValue = false;
		    break;
		}

		// Handled items return true here; any other result goes to the superclass.
		if (returnValue == true)
			return true;
		else
        return super.onOptionsItemSelected(item);
	}
	
	/**
	 * @return true if the audio service is playing our playlist.
	 */
	private boolean isPlayingPlaylist()
	{
		// True only when the service is known, we have a playlist, and the service's playlist is
		// the same one.
		return (audioService != null && 
				playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	//**************************************************************************
	// HANDLE CONTEXT MENU
	//**************************************************************************

    /** Context menu for a specific item */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
	    // The menu item id is the track position, so onContextItemSelected can find the item
	    // again.
	    if (playlist != null && playlist.isValidIndex(position)) {
	        AudioItem item = playlist.getItem(position);
	        if (item != null) {
	            menu.setHeaderTitle(item.title);
	            menu.add(GROUP_ID_TRACK_INFO, position, 
	                    Menu.NONE, R.string.audio_context_menu_track_info);
	        }
	        else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	    
            // The ringtone option is offered only on devices with a phone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_ID_SET_RINGTONE, position, 
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
	            menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, position, 
	                    Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
	            menu.add(GROUP_ID_SET_ALARM_SOUND, position, 
	                    Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE, position, 
                        Menu.NONE, R.string.audio_context_menu_share);
            }
	    }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
	{
		// A position of -1 is not a track item, so it goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
            return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch for
		// it.
		if (groupId == GROUP_ID_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackItem = selectedItem;
                    showDialog(DIALOG_TRACK_LOAD);
                }
            }
            return true;
		}

        switch (groupId) {
		// Each sound option checks the write settings permission first. Without it the user is
		// sent to system settings, and onActivityResult resumes the save.
		case GROUP_ID_SET_RINGTONE:
            if (ringtoneEnabled) {
                if (canWriteSettings())
                    saveWithPermission(GROUP_ID_SET_RINGTONE, position);
                else
                    requestWriteSettingsPermission(GROUP_ID_SET_RINGTONE, position);
            }
			break;
		case GROUP_ID_SET_NOTIFICATION_SOUND:
            if (notificationSoundEnabled) {
                if (canWriteSettings())
                    saveWithPermission(GROUP_ID_SET_NOTIFICATION_SOUND, position);
                else
                    requestWriteSettingsPermission(GROUP_ID_SET_NOTIFICATION_SOUND, position);
            }
			break;
		case GROUP_ID_SET_ALARM_SOUND:
            if (alarmSoundEnabled) {
                if (canWriteSettings())
                    saveWithPermission(GROUP_ID_SET_ALARM_SOUND, position);
                else
                    requestWriteSettingsPermission(GROUP_ID_SET_ALARM_SOUND, position);
            }
			break;
		// Shares the chosen item's text, or shows a toast when the item or playlist is missing.
		case GROUP_ID_SHARE:
            if (shareEnabled) {
        	    Intent sendIntent = null;
	            if (playlist != null) {
	                AudioItem selectedItem = playlist.getItem(position);
	                if (selectedItem != null) {
		                String shareText = buildShareText(selectedItem);
					    if (shareText.length() == 0) {
					    	shareText = 
					    		getString(R.string.listening_to, 
					    				TrackNames.getName(this, currentTrackIndex));
					    }
		                sendIntent = new Intent(Intent.ACTION_SEND);
		                sendIntent.setType("text/plain");
		                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	                }
	                else {
	                    Toast.makeText(this, 
	                    		R.string.error_could_not_get_selected_item, 
	                    		Toast.LENGTH_LONG).show();
	                }
	            }
	            else {
	                Toast.makeText(this, R.string.error_no_playlist, 
	                		Toast.LENGTH_LONG).show();
	            }

	            // Display the share dialog.
	            if (sendIntent != null) {
	                startActivity(sendIntent);
			    }
            }
			break;
		// Builds a play intent for this track and wraps it in a PendingIntent that the cache
		// service fires once the download has finished, along with a wrapped playlist load intent.
		case GROUP_ID_DOWNLOAD_AND_PLAY:
		    if (playlist != null) {
		        AudioItem audioItem = playlist.getItem(position);
		        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	                // Separate generated request codes keep the two PendingIntents distinct.
	                int pendingIntentId = IdGenerator.next();
                    final Playlist activeList = playlist;
                    String itemTitle = audioItem.title;
                    
                    // Intent to play the track once it is downloaded.
	                Intent playIntent = 
	                        new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY",
	                                null, this, AudioService.class);
                    playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                    if (activeList != null) {
                    	playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", 
                        activeList.id);
                    }
                    playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", 
                            Audio29222_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty())
                        playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", itemTitle);
                    // The load intent is also wrapped, as a PendingIntent, so the service can
                    // reload the playlist before playing if needed.
                    Intent loadIntent = 
                            Audio29222_PlaylistManager.createLoadIntent(this, "Audio29222_playlist.json");
                    playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
	                
	                PendingIntent playPendingIntent =
	                    PendingIntent.getService(this, pendingIntentId, playIntent, 0);
	                if (playPendingIntent != null) {
		                // The bound service is called directly; otherwise the download is
		                // requested by starting the cache service with the same PendingIntent as
		                // an extra.
		                if (audioCacheService != null) {
		                    audioCacheService.enqueueDownload(audioItem.uri, 
		                            false, true, playPendingIntent);
		                }
		                else {
		    	            Intent cacheIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
		    	                    null, getApplicationContext(), AudioCacheService.class);
		    		        cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
		    		                audioItem.uri);
		                    cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY",
		                            true);
		                    cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT",
		                            playPendingIntent);
		    		        startService(cacheIntent);
		                }
		    	        
		                getEventName();
		                getString(R.string.Audio29222_activity_title);
				        Analytics.trackEvent("Audio", "Play", "Audio29222");
	                }
	                else {
                        Toast.makeText(this, 
                        		R.string.error_unable_to_start_audio_service, 
                        		Toast.LENGTH_LONG).show();
	                }
		        }
		    }
		    break;
		// A plain download, with autoplay off.
		case GROUP_ID_DOWNLOAD:
		    if (playlist != null) {
		        AudioItem audioItem = playlist.getItem(position);
		        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
		            if (audioCacheService != null) {
		                audioCacheService.download(audioItem.uri);
		            }
		            else {
		                Intent cacheIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD",
		                        null, getApplicationContext(), AudioCacheService.class);
		                cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
		                        audioItem.uri);
		                cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY",
		                        false);
		                startService(cacheIntent);
		            }
		        }
		    }
		    break;
		// Cancel needs the bound service; there is no intent fallback.
		case GROUP_ID_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Play and resume both go through playTrack at the chosen position.
        case GROUP_ID_PLAY:
            playTrack(position);
            getEventName();
            getString(R.string.Audio29222_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio29222");
            break;
        case GROUP_ID_RESUME:
            playTrack(position);
            getEventName();
            getString(R.string.Audio29222_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio29222");
            break;
        // Pause acts only on the current track of the playlist the service is playing.
        case GROUP_ID_PAUSE:
            if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
            break;
        case GROUP_ID_STOP:
            if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            break;
        // For the current track of the service's playlist, seeks to 0 and clears its saved
        // progress. For any other track, only the saved progress is cleared. The list is redrawn
        // after either.
        case GROUP_ID_RESET_POSITION:
            if (audioService != null && playlist != null) {
                boolean needsUpdate = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
	                	audioCacheService.setProgress2(playlist.getUri(position), 0);
                    needsUpdate = true;
                }
                else if (audioCacheService != null) {
	            	audioCacheService.setProgress2(playlist.getUri(position), 0);
	            	needsUpdate = true;
                }
                
                if (needsUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        // Deletes through the bound service, or by starting it with a DELETE intent.
        case GROUP_ID_DELETE_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.uri);
                    }
                    else {
                        Intent cacheIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                audioItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
		}

        return true;
	}

    /**
     * Stores the request, asks for external storage permission if it is missing (with a rationale
     * when the platform advises one), and otherwise sets the sound right away and clears the
     * request.
     */
    private void saveWithPermission(int permissionType, int position)
    {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = position;
        // The permission request code is the sound group id, which onRequestPermissionsResult
        // switches on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Read at click time, so this uses whichever request is pending when
                            // the user confirms.
                            ActivityCompat.requestPermissions(Audio29222.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                    pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }

        // Group ids map to RingtoneManager types; any other value sets nothing.
        switch (permissionType) {
        case GROUP_ID_SET_RINGTONE:
            setAsSound(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case GROUP_ID_SET_NOTIFICATION_SOUND:
            setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case GROUP_ID_SET_ALARM_SOUND:
            setAsSound(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
    
    /**
     * One listener serves both buttons, which tell themselves apart by which, and cancelling the
     * dialog uses the separate cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Sets the pending sound only when the first permission result is granted; an empty result
     * array means the request was cancelled. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case GROUP_ID_SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case GROUP_ID_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case GROUP_ID_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
	/**
	 * Remembers the request and explains the need, then opens the system write settings screen on
	 * confirm; onActivityResult resumes from there.
	 */
	private void requestWriteSettingsPermission(int permissionType, int position)
	{
        pendingPermissionType = permissionType;
        pendingPermissionTrack = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri makes the settings screen open for this app.
                    intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
                    startActivityForResult(intent, RESULT_REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
	}
	/**
	 * Before Android M writing settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings()
	{
	    boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
	}

	/**
	 * Called once per dialog id until removeDialog drops the dialog. onPrepareDialog runs on every
	 * showing, so data is filled in there rather than here.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    Dialog dialog;
	    switch (id) {
	    case DIALOG_TRACK_INFO:
	        // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
	        // views.
	        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        dialog = new AlertDialog.Builder(this)
	                .setTitle(R.string.track_info_dialog_title)
	                .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                    @Override
	                    public final void onClick(DialogInterface di, int which) {
	                        showingTrackInfo = false;
	                    }
	                })
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    @Override
	                    public final void onCancel(DialogInterface di) {
	                        showingTrackInfo = false;
	                    }
	                })
	                .create();
	        break;
	    case DIALOG_TRACK_LOAD:
	        // An indeterminate progress dialog shown while the fetch runs.
	        ProgressDialog progressDialog = new ProgressDialog(this);
	        dialog = progressDialog;
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        // Cancelling while a task is running cancels it and drops the dialog, so the next
	        // request creates and prepares a fresh one.
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public final void onCancel(DialogInterface di) {
	                if (pendingTrackTask != null) {
	                    pendingTrackTask.cancel(true);
	                    pendingTrackTask = null;
	                    pendingTrackItem = null;
	                    removeDialog(DIALOG_TRACK_LOAD);
	                }
	            }
	        });
	        break;
	    default:
	        dialog = super.onCreateDialog(id);
	        break;
	    }
	    return dialog;
	}

	/**
	 * Shows or hides a heading, line and text of the track info dialog depending on
	 * whether the text is set.
	 * @return the text view if the text was set, otherwise null.
	 */
	private TextView showTrackInfoField(int headingId, int lineId, int textId, String text)
	{
	    // Shows the heading, line and text for a non-empty value, or hides all three. The text
	    // view is returned only when it was filled.
	    View heading = trackInfoView.findViewById(headingId);
	    View line = trackInfoView.findViewById(lineId);
	    TextView textView = (TextView) trackInfoView.findViewById(textId);
	    if (text != null && text.length() > 0) {
	        if (heading != null)
	            heading.setVisibility(View.VISIBLE);
	        if (line != null)
	            line.setVisibility(View.VISIBLE);
	        if (textView != null) {
	            textView.setText(text);
	            textView.setVisibility(View.VISIBLE);
	            return textView;
	        }
	    }
	    else {
	        if (heading != null)
	            heading.setVisibility(View.GONE);
	        if (line != null)
	            line.setVisibility(View.GONE);
	        if (textView != null)
	            textView.setVisibility(View.GONE);
	    }
	    return null;
	}

	/**
	 * For the info dialog, fills each view from the trackInfo fields. For the progress dialog,
	 * starts the right fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
	    super.onPrepareDialog(id, dialog);
	    if (id == DIALOG_TRACK_INFO) {
	        if (showingTrackInfo && trackInfoView != null) {
	            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (titleView != null) {
	                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
	                    titleView.setText(trackInfoTitle);
	                else
	                    titleView.setText(getString(R.string.track_has_no_title));
	            }
	            showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
	            showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
	            showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
	            showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
	                    trackInfoShoutcast);
	            TextView descriptionView = showTrackInfoField(R.id.description_heading, R.id.description_line,
	                    R.id.description_text, trackInfoDescription);
	            // Only the description can scroll far, so the scroll position is restored only
	            // when it is shown.
	            if (descriptionView != null) {
	                // Restore the scroll position once the dialog is laid out.
	                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	                if (scrollView != null) {
	                    // Posted so the scroll is applied after layout, when the content height is
	                    // known.
	                    scrollView.post(new Runnable() {
	                        @Override
	                        public final void run() {
	                            scrollView.scrollTo(0, trackInfoScrollY);
	                        }
	                    });
	                }
	            }
	        }
	    }
	    else if (id == DIALOG_TRACK_LOAD) {
	        // Runs each time the progress dialog is shown, including when it is restored after a
	        // rotation with pendingTrackItem taken from saved state.
	        AudioItem item = pendingTrackItem;
	        if (item != null) {
	            // For streams the status page is fetched, unless the url is known to have none, in
	            // which case the basic info shows at once.
	            if (item.type.isLiveStream()) {
	                if (hasNewTrackInfo(item.uri)) {
	                    pendingTrackItem = item;
	                    ShoutcastInfoListener listener = new ShoutcastInfoListener(this, item);
	                    MetadataFetchTask task = new MetadataFetchTask(listener);
	                    pendingTrackTask = task;
	                    task.execute(item.uri);
	                    return;
	                }
	                // Same outcome as an empty fetch: title and description only.
	                showTrackInfo(item, ShoutcastMetadata.empty());
	                return;
	            }
	            pendingTrackItem = item;
	            TrackInfoListener listener = new TrackInfoListener(this, item);
	            // Asset tracks are read from the app's assets; other tracks go to
	            // RemoteTrackInfoTask with their uri.
	            if (item.isAsset()) {
	                AssetInfoTask task = new AssetInfoTask(listener);
	                pendingTrackTask = task;
	                try {
	                    String fileName = item.uri;
	                    String folder = playlist != null ? playlist.folder : null;
	                    // With the folder set in onCreate and the url "track.mp3", this opens
	                    // "Audio29222/playlist_270504_214224_29222/track.mp3". A null or empty
	                    // folder uses the url alone.
	                    String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
	                    // openFd can throw; the task is started only after the file is open.
	                    task.execute(getAssets().openFd(path));
	                    return;
	                }
	                catch (IOException error) {
	                    // On failure the pending state is cleared and basic info is posted, so the
	                    // progress dialog still closes.
	                    error.printStackTrace();
	                    pendingTrackTask = null;
	                    pendingTrackItem = null;
	                    if (handler != null)
	                        handler.post(new TrackInfoErrorRunnable(this, item));
	                    return;
	                }
	            }
	            // Covers file tracks that are neither streams nor assets.
	            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
	            pendingTrackTask = task;
	            task.execute(item.uri);
	            return;
	        }
	        // With no item, the progress dialog is closed and an error toast shown.
	        if (handler != null)
	            handler.post(new NoTrackItemRunnable(this));
	        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
	    }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After returning from system settings, the pending save continues if the permission is
        // now granted and both pending values are set; otherwise the request is dropped.
        if (requestCode == RESULT_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    saveWithPermission(pendingPermissionType, pendingPermissionTrack);
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	/** Tells whether the device has a phone. */
	private boolean hasTelephony()
	{
		// Defaults to true, so a missing TelephonyManager counts as having a phone; only
		// PHONE_TYPE_NONE gives false.
		boolean hasTelephony = true;// Assume we're on a phone if any problems.
		
		TelephonyManager tm = 
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			hasTelephony = false;
		
		return hasTelephony;
	}
	
	/**
	 * Sets the track as a ringtone, notification or alarm sound.
	 * @param ringtoneTrack - the index of the track.
	 * @param ringtoneType - the RingtoneManager type of sound.
	 */
    private void setAsSound(int ringtoneTrack, int ringtoneType)
    {
    	// Requires mounted external storage, a playlist and a valid track. A live stream is
    	// refused, as is a ringtone on a device without a phone. Otherwise SetRingtoneService is
    	// started with the item, folder and sound type.
    	String root = Environment.getExternalStorageState();
        AudioItem ringtoneItem = null;
        if (Environment.MEDIA_MOUNTED.equals(root)) {
        	if (playlist != null) {
	        	if (playlist.isValidIndex(ringtoneTrack)) {
	        		ringtoneItem = playlist.getItem(ringtoneTrack);
	            }
		        if (ringtoneItem != null) {
		        	// A live stream can't be used as a sound.
		            if (ringtoneItem.type.isLiveStream()) {
                	    Toast.makeText(this, getString(
                	    		R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)), 
                	    		Toast.LENGTH_LONG).show();
		            }
		            else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
	                    // The service receives the folder so it can locate the track's file.
	                    Intent intentPhone = new Intent(this, SetRingtoneService.class);
	                    intentPhone.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
	                    intentPhone.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", 
	                            playlist.folder);
	                    intentPhone.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", 
	                    		ringtoneType);
	                    startService(intentPhone);
		            }
		            else {
                	    // Shown only for the ringtone type on a device without a phone.
                	    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                	    		Toast.LENGTH_LONG).show();
		            }
		        }
		        else {
		            Toast.makeText(this, 
		            		R.string.error_could_not_get_selected_item, 
		            		Toast.LENGTH_LONG).show();
		        }
        	}
        	else {
	            Toast.makeText(this, R.string.error_no_playlist, 
	            		Toast.LENGTH_LONG).show();
	        }
        }
        else {
    	    Toast.makeText(this, 
    	    		getString(
    	    				R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)), 
    	    		Toast.LENGTH_LONG).show();
        }
    }
    /** Returns a string for displaying the type of sound media. */
    private String getMediaTypeName(int ringtoneType)
    {
        // Any type other than these three throws IllegalArgumentException.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
    /**
     * Returns the text to share for the item: its title with album, artist and year,
     * followed by its URL for remote items, or just its URL if it has no title.
     * @return the text to share.
     */
    private String buildShareText(AudioItem item)
    {
        // Appends album, artist and year in brackets after the title, then the uri for remote
        // items, and wraps the result in R.string.listening_to. For example, title "T", no album,
        // artist "A" and year "Y" gives "T (A, Y)". With no title, the uri alone is used.
        String itemText = "";
        if (item != null) {
	        String trackTitle = item.title;
	        
	        if (trackTitle != null && trackTitle.length() > 0) {
	        	String album = item.album;
	        	String artist = item.artist;
	        	String year = item.year;
	        	boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
	        	boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
	        	boolean hasYear = (year != null && year.length() > 0) ? true : false;
	        	
	        	// If we have album, artist, or year, use these.
	        	if (hasAlbum || hasArtist || hasYear) {
	        		String albumTitle = trackTitle + " (";
	        		if (hasAlbum) {
	        			albumTitle += album;
	        			if (hasArtist) {
		        			albumTitle += ", " + artist;
	        			}
	        			if (hasYear) {
		        			albumTitle += ", " + year;
	        			}
	        		}
	        		else if (hasArtist) {
	        			albumTitle += artist;
	        			if (hasYear) {
	                		albumTitle += ", " + year;
	        			}
	        		}
	        		else if (hasYear) {
	        			albumTitle += year;
	        		}
	        		albumTitle += ")";
	        		trackTitle = albumTitle;
	        	}
	        	itemText = trackTitle;
	        	if (item.isRemote()) {
	        		if (itemText.length() > 0)
		        		itemText += " ";
	                itemText += item.uri;
	        	}
	        }
	        else {
	        	String url = item.uri;
	        	if (url != null && url.length() > 0) {
	        		itemText = item.uri;
	        	}
	        }
        }
        
        // Even an empty item text is wrapped, so the result is never empty. That is why the
        // empty-text fallbacks in the callers do not trigger from this path.
        String shareText = getString(R.string.listening_to, itemText);
        return shareText;
    }
    
	//**************************************************************************
	// PLAYBACK CONTROLS/"TRANSPORT BUTTONS" 
	//**************************************************************************

    @Override
	public void onClick(View v)
    {
        // Dispatches each transport and indicator button by view id.
        if (v == null)
            return;
        
        int id = v.getId();
        // Play restarts the playlist's current index, or index 0 when there is no playlist, after
        // handing our playlist to the service.
        if (id == R.id.play) {
            if (audioService != null) {
            	// Set the service playlist to our current playlist.
            	audioService.setPlaylist(playlist);
            	audioService.retryCount = 0;
            	
                // Start a service intent to play the selected track.
                Intent playIntent =
                    new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", (playlist != null) ?
                        playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                
                getEventName();
                getString(R.string.Audio29222_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29222");
            }
            return;
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent stopIntent = 
                    new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                startService(stopIntent);
            }
            return;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = 
                    new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                startService(stopIntent);
            }
            return;
        }
        else if (id == R.id.prev) {
            // While the service plays our playlist, skipping goes through the service. Otherwise
            // only the local playlist cursor moves and the list is redrawn.
            if (isPlayingPlaylist())
            {
                Intent skipIntent =
                        new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                startService(skipIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist())
            {
                Intent skipIntent =
                        new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                startService(skipIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else { 
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
        	// Toggles between sequential and shuffle and shows a toast for the new mode.
        	Playlist.PlaylistMode playlistMode = getShuffleMode();
        	if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
	            this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	}
        	else {
	            this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
	            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            	break;
            case ONE_TRACK:
	            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            	break;
            case ALL_TRACKS:
	            this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            	break;
            default:
                break;
            }
        }
    }
    
    /**
     * Helper method to start the refresh progress, if the menu item is available.
     * Otherwise, set the progress to show when we create the menu.
     */
    private void showRefreshAction()
    {
		// If the menu item is not there yet, the request is remembered and onCreateOptionsMenu
		// starts the spinner later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
    }
    
    /**
     * Helper method to stop the refresh progress, if the menu item is available.
     */
	private void hideRefreshAction()
	{
		// The deferred request is cleared too, so a menu created later does not start a spinner.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
    
    /**
     * Helper function to set the UI state suitable for the current player state.
     */
    private void updatePlayerControls()
    {
    	// Looked up each time, since onStop clears the field.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
	    if (seekBar == null) {
	    	return;
	    }
	    
		// Without the service playing our playlist, every control is reset to the idle "no track"
		// state.
		if (audioService == null ||
				false == isPlayingPlaylist()) {
        	seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtonsVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
    	
        // Position and duration come from the service. -1 from either is shown as "0:00".
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the view was dropped, nothing was shown yet, or it
            // reads "no track", so an error or status text is kept.
            if (trackTitleView == null ||
            	    statusText == null ||
            		statusText.equals(getString(R.string.no_track))) {
            		setTrackTitle(audioService.getNowPlayingText());
            	}

            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
            	seekBar.setProgress(progress);
            	setCurrentTime(TimeFormatter.format(progress));
            }
            else {
            	seekBar.setProgress(0);
            	setCurrentTime("0:00");
            }
            int total = audioService.getDuration();
            if (total != -1) {
            	setTotalTime(TimeFormatter.format(total));
            }
            else {
            	setTotalTime("0:00");
            }

            // Periodic updates run only while the track is playing; progressUpdater re-posts
            // itself for as long as that lasts.
            if (audioService.isPlaying()) {
            	// Update the seek bar async.
            	seekBar.postDelayed(progressUpdater, 1000);
   			}
        }
        else {
            seekBar.setProgress(0);
        }
        
        // Listen for seek events to change position.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
		    @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
			    // Only user drags seek, and only on our playlist; the time label follows the drag
			    // either way.
			    if (fromUser && audioService != null) {
	    		    if (isPlayingPlaylist()) {
	    			    audioService.seekTo(progress);
	    		    }
    			    setCurrentTime(TimeFormatter.format(progress));
			    }
            }
            @Override
            public final void onStartTrackingTouch(SeekBar bar)
            {
            }
            @Override
            public final void onStopTrackingTouch(SeekBar bar)
            {
            }
        });
        
        // Play or pause is chosen from the service's actual playing state.
        setPlayButtonsVisible(audioService.isPlaying());
    }

    //**************************************************************************
    // PLAYLIST MANAGEMENT INTERFACE
    //**************************************************************************

    private void loadPlaylist(long expirationTimeMilliseconds)
    {
        // Asks the manager to load the saved file if it is younger than the given age. The result
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29222.PlaylistManager.action.LOAD",
                null, this, Audio29222_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29222_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationTimeMilliseconds);
        startService(intent);
    }

    /** Saves the current playlist. */
    private void savePlaylist()
    {
        // The playlist is handed over as the manager's static current playlist before the SAVE
        // intent starts.
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29222.PlaylistManager.action.SAVE",
                null, this, Audio29222_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29222_playlist.json");
        Audio29222_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    //**************************************************************************
    // TRANSPORT BUTTON STATE AND TOASTS
    //**************************************************************************

    /**
     * Shows the pause button while our playlist is playing, otherwise the play button.
     *
     * @param visible Indicates whether playback is running.
     */
    private void setPlayButtonsVisible(boolean visible)
    {
    	// A request to show the pause button is overridden when the service is not playing our
    	// playlist.
    	boolean isPlaying = visible;
    	
    	// Double-check against the current audio service.
    	if (isPlaying && isPlayingPlaylist() == false) {
    		isPlaying = false;
    	}
    	
    	if (playButton == null)
        	playButton = (ImageButton) 
        	findViewById(R.id.play);
    	if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    	}

        if (pauseButton == null)
        	pauseButton = (ImageButton) 
        	findViewById(R.id.pause);
    	if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE :  View.GONE);
    	}
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode)
    {
		// Shuffle on keeps the current image and uses the primary tint; sequential and any other
		// mode reset the image and use the secondary tint.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
	        switch (playlistMode) {
	        case SEQUENTIAL:
	        	shuffleButton.setImageDrawable(
	        			getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        	shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	        	break;
	        case SHUFFLE:
	        	shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	        	break;
	        default:
	        	shuffleButton.setImageDrawable(
	        			getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        	shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	        	break;
	        }
		}
    }
    
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
    	// ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted primary, OFF and
    	// anything else secondary.
    	ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	switch (repeatMode) {
	        case OFF:
	            repeatIndicator.setImageDrawable(
	    	        	getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    	        repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	            break;
	        case ONE_TRACK:
	    		repeatIndicator.setImageDrawable(
	    			getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		        repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	        	break;
	        case ALL_TRACKS:
	            repeatIndicator.setImageDrawable(
	    	        	getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
		        repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	            break;
        	default:
	            repeatIndicator.setImageDrawable(
	    	        	getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    	        repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	        	break;
	        }
        }
    }
    
    /**
     * Displays a message in a Toast.
     * @param message
     */
    private void showToast(String message)
    {
        // A single Toast is reused and its text replaced, so quick taps update the message instead
        // of queueing new toasts.
        if (message != null && message.length() > 0) {
    	    if (toast == null) {
    	        int duration = Toast.LENGTH_SHORT;
    	        toast = Toast.makeText(this, "", duration);
    	    }
    	    if (toast != null) {
        	    toast.setText(message);
    	        toast.show();
    	    }
        }
    }
    
    /**
     * Sets the text view text for the total time.
     */
    private void setTotalTime(String text)
    {
    	// The view is looked up lazily and cached.
    	if (timeTotalView == null)
    		timeTotalView = (TextView) findViewById(R.id.time_total);
    	if (timeTotalView != null) {
    		timeTotalView.setText(text);
    	}
    }
    
    /**
     * Sets the text view text for the current time.
     */
    private void setCurrentTime(String text)
    {
    	// Also the view the blink runnable and stopBlink act on.
    	if (timeCurrentView == null)
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(text);
    	}
    }

    /**
     * Sets the text view text for the track title.
     */
    private void setTrackTitle(String text)
    {
    	// The text is recorded even when no title view exists, so statusText always holds the last
    	// requested title.
    	statusText = text;
    	if (trackTitleView == null)
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
    }

    /**
     * Updates the seek bar and current time every second while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
		// Updates the seek bar and time from the service and schedules itself again one second
		// later while playing. It stops on its own once playback stops.
		@Override
		public final void run()
		{
    		if (audioService != null) {
    			if (seekBar != null) {
		        	int progress = audioService.getCurrentPosition();
		        	if (progress != -1) {
		        		seekBar.setProgress(progress);
			        	setCurrentTime(TimeFormatter.format(progress));
		        	}
			        else {
		        		seekBar.setProgress(progress);
			        	setCurrentTime("0:00");
			        }
			        // The one-second delay matches the first post in updatePlayerControls.
			        if (audioService.isPlaying()) {
			        	seekBar.postDelayed(progressUpdater, 1000);
			        }
    			}
    		}
		}
    };
    
    /**
     * Stops blinking and shows the current time display.
     */
    private void stopBlink()
    {
	    // Only acts once the time label is known; it also makes sure the label is left visible.
	    if (blinkHelper != null && timeCurrentView != null) {
	        blinkHelper.stop();
	        timeCurrentView.setVisibility(View.VISIBLE);
	    }
    }

    /**
     * The empty body means none of the superclass's handling of this callback runs here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
}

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
import android.content.res.AssetFileDescriptor;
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
 * Shows the Audio29212 playlist and controls playback through {@link AudioService}.
 */
public class Audio29212
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener {

    private static boolean enabled = true;

    /**
     * Static, so one helper instance serves every instance of this activity; shouldShowAds is the
     * only place here that consults it.
     */
    private static AndromoActivity.AdHelper featureGate = new AndromoActivity.AdHelper();

    /**
     * Show the track info dialog.
     */
    final static int DIALOG_TRACKINFO = 0x02;

    /**
     * Indeterminate progress dialog shown while track info is loading.
     */
    final static int DIALOG_TRACKINFO_DOWNLOADING = 0x03;

    /**
     * Registered in onStart and unregistered and cleared in onStop; onStart creates a new receiver
     * only while this is null, so it is never registered twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Respond to {@link AudioCacheService} broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Respond to {@link AudioService} broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is ignored unless the service is playing this activity's playlist, so
            // broadcasts about another screen's playback leave this UI alone; each recognised
            // action returns after it is handled, so one intent runs at most one branch.
            String action = intent.getAction();

            // See if the current playlist is active
            if (!isPlayingPlaylist()) return;

            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action)) {
                // Player's state changed.
                String stateStr = intent.
                    getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of an AudioService.PlaybackState constant, since
                // valueOf accepts nothing else.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // A new track is starting: take the title from the service, show the pause
                    // button (setPlayControlsVisible shows it only while this playlist is
                    // playing), stop any pause blinking and zero the seek bar and time until
                    // position updates arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControlsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is cleared to empty only when it shows something other than the
                    // no-track string; if it already reads no-track, that message stays.
                    case Stopped:
                        resetSeekBar();
                        setPlayControlsVisible(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlayerUi reloads duration, position and title from the service and
                    // posts progressUpdater, which keeps the seek bar moving once a second while
                    // playing.
                    case Playing:
                        updatePlayerUi();
                        setPlayControlsVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the current time blink; stopBlinking
                    // in the other states brings it back to steady.
                    case Paused:
                        setPlayControlsVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update the active track icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The whole list is redrawn because rows mark the active track from playlist
                // state; the adapter is null until refreshAdapter has run, and then nothing is
                // redrawn.
                if (adapter != null) adapter.notifyDataSetChanged();

                return;
            }

            // The position uses the same scale as the seek bar's max, which updatePlayerUi sets
            // from getDuration; a missing extra moves the bar to 0 and shows the formatted zero
            // position.
            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.
                            getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Track title changed.
                String text = intent.
                    getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
                // A null or empty title becomes the no-track string. Otherwise, while the service
                // is stopped and the screen already shows a real title, the text is replaced by an
                // empty string, so the stopped screen does not show the old track's name again.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
                return;
            }

            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
                // The error message takes the title slot; a broadcast without a message leaves the
                // current title untouched.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the player.
     */
    final class CacheSyncTask
    extends AsyncTask<Object, Void, Boolean> {
        /**
         * Every playlist, service and file check in doInBackground goes through this reference.
         */
        Audio29212 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            // Set whenever any cache entry is altered or given a live status; onPostExecute
            // redraws the list only when it ends up true.
            boolean changed = false;

            // Without both a playlist and a bound cache service nothing is checked and the task
            // reports no change.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // When caching is off, fileIsAvailable below is false for every item, so pinned
                // items are unpinned and plain DOWNLOADED items fall back to NONE.
                boolean cacheToSdCard = CacheSettings.isCacheEnabled();
                // When true, QUEUED items found below are started without user action.
                boolean keepQueued = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, the loop below also settles which row has a live
                // PLAYING, STREAMING or PAUSED status.
                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is the comparison
                    // item. itemIsPlaying is then also false through playingCurrentPlaylist.
                    boolean playingCurrentPlaylist =
                        activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = playingCurrentPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    // The loop checks isCancelled on every pass, so a cancel from onStop ends the
                    // scan early; items already changed stay changed.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        // Only meaningful when playingCurrentPlaylist is true; against
                        // AudioItem.empty() it is expected to be false for every item.
                        boolean itemIsPlaying = item.isSameTrack(audioItem);
                        // Entries that were never downloaded skip the file reconciliation, but the
                        // current track still gets its live status further down.
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A pinned entry stays pinned only while caching is on and its file is
                            // still on storage; otherwise it is unpinned and the row is marked
                            // changed.
                            if (cacheItem.pinned) {
                                // Item was pinned
                                boolean fileIsAvailable = cacheToSdCard &&
                                    activity.isFileAvailable(cacheItem.fileName);
                                if (!fileIsAvailable) {
                                    // No longer pinned
                                    activity.cacheService.setPinned(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A plain DOWNLOADED entry becomes pinned when its file exists, or
                                // is reset to NONE when it is gone; either way the row is redrawn.
                                boolean fileIsAvailable = cacheToSdCard &&
                                    activity.isFileAvailable(cacheItem.fileName);
                                if (fileIsAvailable) {
                                    activity.cacheService.setPinned(url, true);
                                }
                                else {
                                    // Flag file as removed from storage
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Auto-download applies only to QUEUED entries whose item is
                            // downloadable and not a live stream.
                            if (keepQueued && state == CacheItem.CacheState.QUEUED) {
                                // Track is queued, start download automatically.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playingCurrentPlaylist || !itemIsPlaying)) {
                                // Item is not the current track,
                                // but was previously set to playing or streaming.
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Reflect the state of the current track
                        if (playingCurrentPlaylist && itemIsPlaying) {
                            // For the current track the service decides the status: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state the
                            // item is skipped without setting changed.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Audio service not active
                    int count = activity.currentPlaylist.size();
                    // Without the audio service no track can be current, so only file availability
                    // is reconciled here; PLAYING and STREAMING entries are not reset to STOPPED
                    // in this branch.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean fileIsAvailable = cacheToSdCard &&
                                    activity.isFileAvailable(cacheItem.fileName);
                                if (fileIsAvailable) {
                                    // A pinned entry whose file still exists needs no change.
                                    continue;
                                }
                                activity.cacheService.setPinned(url, false);
                            }
                            else {
                                // Only DOWNLOADED entries are reconciled here; QUEUED, PLAYING and
                                // other states are left as they are.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileIsAvailable = cacheToSdCard &&
                                    activity.isFileAvailable(cacheItem.fileName);
                                if (fileIsAvailable) {
                                    activity.cacheService.setPinned(url, true);
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after a pin change or a status reset, so the list is
                            // redrawn only when an entry was actually altered.
                            changed = true;
                        }
                    }
                }
            }

            // Boxed for AsyncTask; onPostExecute unboxes it.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Nothing is redrawn if the task was cancelled, found no change, or the list view is
            // gone.
            if (isCancelled() || !changed.booleanValue() ||
                activity.recyclerView == null) {
                return;
            }
            // Update list adapter
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Respond to {@link SetRingtoneService} broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Listens for playlist manager broadcasts and processes them.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided from the old currentPlaylist, before p replaces it: the service takes
                // the loaded list only if it holds no list or is already on this screen's list, so
                // another screen's playback is left alone.
                boolean setPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Apply saved repeat/shuffle settings to loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes come from shared preferences, so a mode changed while loading still
                // applies to the loaded list.
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                // The manager exposes the loaded playlist through a static holder; a null there
                // means there is nothing to apply and this broadcast only returns.
                Playlist p = Audio29212_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;
                    // syncPlaylist runs after currentPlaylist is replaced, so it compares the
                    // service's list with the new one and copies the service's current index and
                    // state onto it before handing it over.
                    syncPlaylist(currentPlaylist);
                    refreshAdapter();
                    updateModeIcons();
                    // Writes the loaded list back through the manager so the modes just applied
                    // are stored with it.
                    savePlaylistState();

                    if (setPlaylist) {
                        // Reset together with setPlaylist, so a fresh list starts with no leftover
                        // retries.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();
                    // updatePlayerUi stops blinking, so blinking is restarted here when the
                    // service is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist
                expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion complete.
                //
                // The user may have changed shuffle and repeat mode while the
                // playlist was expanding, so apply those settings to the
                // new playlist.
                boolean setPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Apply saved repeat/shuffle settings to loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist p = Audio29212_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;
                    syncPlaylist(currentPlaylist);
                    refreshAdapter();
                    updateModeIcons();

                    if (setPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                // The progress stops even when the manager returned no playlist, so the refresh
                // action does not spin forever.
                stopRefresh();
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be the name of a PlaylistStatus constant, because valueOf
                // throws for any other string; a missing extra is ignored.
                String statusStr = intent.
                    getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    // Only an expansion error needs UI work, ending the refresh progress; save and
                    // load errors are dropped.
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The bound {@link AudioCacheService}.
     */
    private AudioCacheService cacheService;

    /**
     * Cache service is bound.
     */
    private boolean cacheBound;

    private TrackInfoTask metadataFetcher;

    /**
     * Service connection to bind and unbind {@link AudioService}.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; if its serviceRef yields null, audioService
            // stays null and each check below skips the service work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls before the playlist is reconciled; playTrack below refreshes
            // them again when it plays.
            updatePlayerUi();
            // updatePlayerUi stops blinking, so a service found paused on this playlist needs
            // blinking started again.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A service holding a non-empty list keeps it; if that list is this screen's, the
                // activity switches to the service's instance so both share one current index and
                // order. With no list or an empty one, the service is given this screen's list
                // instead.
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        // Use the service's copy of the playlist
                        currentPlaylist = playlist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent wins over autoPlayFirst; both are
                // cleared after use so a later reconnect does not start playback again. Autoplay
                // runs only when currentPlaylist is set.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Repeat and shuffle icons are redrawn from preferences whether or not the service has
            // a playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its reference here; only onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Service connection to bind and unbind {@link AudioCacheService}.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service object
            cacheService = (AudioCacheService)
                ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // selectFile runs before loadAndMerge, so the merge of this screen's cache file
            // happens with "audio_cache.dat" already selected.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio29212_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last reference; only this flag records the lost connection.
            cacheBound = false;
            metadataFetcher = null;
        }
    };

    /**
     * Track information currently displayed in the track info dialog.
     */
    String trackInfoTitle;
    /**
     * Each of these is set by fillTrackInfo for streams and failed asset opens, or by the metadata
     * listener in onPrepareDialog; they are saved in onSaveInstanceState and restored in onCreate,
     * and a null or empty value hides that section of the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track info scroll position.
     */
    int trackInfoScrollY;

    /**
     * The audio item whose metadata is being fetched, if any.
     */
    AudioItem pendingItem;

    /**
     * Background task for fetching metadata for the pending audio item.
     */
    TrackInfoTask2 trackInfoTask;

    /**
     * Url of the last track whose 7.html could not be read.
     */
    volatile String lastTrackInfoUrl;

    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and the track info
     * error paths use it to open and close dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Toggles the visibility of the current time while paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTime; until that happens each tick
            // does nothing.
            if (currentTimeView == null) return;
            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            // blinkOn starts false, so after creation the first tick hides the time, the next
            // shows it, and so on.
            blinkOn = !blinkOn;
        }
    });

    private boolean blinkOn = false;

    /**
     * Set in onServiceConnected and cleared in onDestroy; every use checks for null because clicks
     * and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;

    /**
     * Receives broadcasts from the audio service.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Receives broadcasts from the set ringtone service.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives broadcasts from the playlist manager service.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts stay inside this process; all four receivers register through this one
     * manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background color of the music controls.
     */
    private int controlsColor;

    /**
     * Cancelled and cleared in onStop; onPostExecute also checks isCancelled before redrawing.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The view backing the track info dialog.
     */
    private View trackInfoView;

    /**
     * List to show track items.
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager for list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action, shows progress while the playlist is expanding.
     */
    private MenuItem refreshItem;

    /**
     * Start the refresh progress as soon as the refresh menu action is created.
     */
    private boolean startRefreshWhenReady;

    /**
     * Flag indicating we need a refresh playlist action in the menu.
     */
    private boolean needRefreshAction;

    /**
     * User is viewing the track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * The playlist is built by expanding its entries.
     */
    private boolean expandable;

    /**
     * Flag indicating the activity is retaining state and will be restarted.
     */
    private boolean retainingInstance;

    /**
     * The current playlist.
     */
    private Playlist currentPlaylist;

    /**
     * -1 unless set elsewhere; the share actions pass it to TrackNames.getName when no other share
     * text was built.
     */
    int nowPlayingIndex = -1;

    /**
     * Sound type waiting for a permission to be granted.
     */
    private int pendingSoundType = -1;

    /**
     * Index of the track waiting for a permission to be granted.
     */
    private int pendingTrackIndex = -1;

    /**
     * The current player type in use.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The shuffle/repeat toast.
     */
    private Toast toast = null;

    /**
     * Default until applyThemeColors takes a color from the toolbar theme or from
     * applyToolbarColors.
     */
    private int primaryColor = 0xdfffffff;

    /**
     * Derived from primaryColor by applyThemeColors; used for the shuffle and repeat icons when
     * their mode is off.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * If we're bound to the audio service.
     */
    private boolean serviceBound = false;

    /**
     * We're binding to the audio service.
     */
    private boolean serviceBinding = false;

    /**
     * Allow the ringtone context menu action.
     */
    private boolean ringtoneEnabled = false;

    /**
     * Allow the notification context menu action.
     */
    private boolean notificationEnabled = false;

    /**
     * Allow the alarm context menu action.
     */
    private boolean alarmEnabled = false;

    /**
     * Allows share in context menu.
     */
    private boolean contextShareEnabled = true;

    /**
     * Allows the share action button.
     */
    private boolean shareActionEnabled = true;

    /**
     * Recorded in onCreate from the default display; stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Track to play automatically once the playlist is ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Autoplay first track when playlist screen becomes active.
     */
    private boolean autoPlayFirst;

    /**
     * References to user interface elements on the screen.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Text currently shown as the track title.
     */
    private String statusText;

    /**
     * Updates the seek bar every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without the service the chain stops here; updatePlayerUi posts it again later.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; passing it to setProgress clamps the bar
                // to its start, and the time reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Reschedules itself only while playing, so a pause or stop ends the loop; onStop
                // clearing seekBar also ends it on the next tick.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected final boolean shouldShowAds() {
        // The decision rests with the shared helper, asked for this activity with the key "none".
        return featureGate.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Supplied by the base class from a string array resource.
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio29212_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // audio_main must contain the music_controls stub, recycler and contentAdLayout views that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Initialize the activity by setting the activity title, the content view,
     * restoring the saved state and loading the playlist.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Must be set before onStart registers receivers and before any broadcast can arrive.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio29212_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id given in music_controls; applyToolbarColors
        // later finds R.id.music_controls and casts it to LinearLayout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up playback buttons to onClick(View v)
        if (playButton == null) {
            // The buttons are cached in fields so setPlayControlsVisible can swap them without
            // repeated lookups.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the next calls use it without a null check, as do
        // several broadcast handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore saved state
        boolean getTrackInfo;
        // getTrackInfo records whether a track info dialog or a pending fetch is being restored;
        // it decides the playlist max age below.
        if (savedState != null) {
            getTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getTrackInfo;
            lastTrackInfoUrl = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a metadata fetch was running when the state was
            // saved.
            if (pendingItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            // Restores the previous title before the service connects; updatePlayerUi may replace
            // it later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startRefreshWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            expandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else {
            getTrackInfo = false;
        }

        // Possibly autoplay a particular track
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity after a rotation
        // does not play the track again.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is busy with this playlist, its broadcasts will supply the result and
        // nothing is started here.
        if (!Audio29212_PlaylistManager.isLoadingOrExpanding(this)) {
            // Not loading or expanding in background, load up this playlist
            expandable = Playlist.isExpandable(this, R.array.Audio29212_track_types, R.array.Audio29212_track_files);
            if (expandable) {
                needRefreshAction = true;
                // The saved playlist is accepted if it is at most 86400000 ms old (24 × 60 × 60 ×
                // 1000, one day); while a track info dialog or fetch is being restored, 0 is
                // passed instead.
                loadPlaylist(!showingTrackInfo && !getTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio29212/playlist_270504_214224_29212";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio29212_track_files,
                    R.array.Audio29212_track_titles,
                    R.array.Audio29212_track_descriptions,
                    R.array.Audio29212_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name is the playlist id, which isSamePlaylist comparisons between this
                // screen and the service rely on.
                resourceBuilder.id = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // Playlist is loading or expanding in background.
            if (savedState == null) {
                // After recreation the saved flags are kept; only a fresh start computes them
                // again from the resource arrays.
                needRefreshAction = expandable = Playlist.isExpandable(this,
                    R.array.Audio29212_track_types,
                    R.array.Audio29212_track_files);
            }

            // Start the progress bar
            if (Audio29212_PlaylistManager.isExpanding(this)) {
                // Progress is shown only for an expansion, not for a plain load.
                startRefresh();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Set the colors of the music controls; -1 takes the color from the toolbar theme.
     */
    private void applyThemeColors(int actionbarStyle) {
        // -1 means read from the toolbar theme; if that theme attribute resolves to 0,
        // primaryColor keeps its previous value. Any other value is used as the color itself.
        if (actionbarStyle == -1) {
            final int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (style != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, style));
            }
        }
        else {
            primaryColor = actionbarStyle;
        }
        // secondaryColor falls back to primaryColor when no toolbar theme is set, so both
        // indicators then use one color.
        secondaryColor = primaryColor;
        final int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (style != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, style), primaryColor);
        }

        // Play, pause, prev, next, title and times get primaryColor; shuffle and repeat get
        // secondaryColor, their color while the mode is off.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int layout, int actionbarStyle) {
        // -1 leaves the controls' background as it is; any other value is the color applied to the
        // music_controls layout.
        if (layout != -1) {
            controlsColor = layout;
            final LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(controlsColor);
            }
        }

        // actionbarStyle goes through the same -1 rule as in onCreate.
        applyThemeColors(actionbarStyle);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made in the preferences applies the next time the
        // screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to audio service
        if (!serviceBound && !serviceBinding) {
            // Both services are bound together here and unbound together in onStop; serviceBinding
            // prevents a second bind before the first connection arrives.
            serviceBinding = true;

            Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then reconciles
            // playlists and runs any pending autoplay.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for AudioService broadcasts
        if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null; onStop
            // unregisters and nulls it, so every start registers exactly once.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for PlaylistManager broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // All listed cache actions are delivered to AudioCacheServiceReceiver.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                    AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
                    AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR,
                    AudioCacheService.BROADCAST_STATUS_CHANGE})
                filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Show any changes to service
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Broadcasts sent while the screen was stopped were missed because onStop unregisters the
        // receivers, so the manager's last status decides: EXPANDED starts a new expansion, SAVED
        // reloads the saved file with the one-day limit, and any other status does nothing here.
        if (expandable) {
            AdManager.refresh();

            // Handle the case where we left while loading or expanding the playlist.
            PlaylistStatus loadStatus = Audio29212_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save our position in the list
        savePosition();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change follows.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist but only if not saving or expanding in background
        if (expandable && !Audio29212_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // Cancelling the sync task keeps it from redrawing a screen that is no longer visible.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister for AudioService broadcasts
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister for SetRingtoneService broadcasts
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister for PlaylistManager broadcasts
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping the seek bar ends the progressUpdater chain at its next tick; updatePlayerUi
        // looks the bar up again on return.
        titleView = null;
        seekBar = null;
        // stopBlinking acts only after the time view has been looked up; it then leaves the time
        // visible.
        stopBlinking();

        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        // Cancel the track info task so it does not call back
        // into an activity that no longer exists.
        if (trackInfoTask != null) {
            // cancel(true) also interrupts the background thread if it is running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // After this, broadcast handlers and tasks that still run see no service and skip their
        // service calls.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // We are saving state and will be destroyed and recreated
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate sees this parcel and treats the restore as a track info request.
        if (pendingItem != null) {
            // Waiting on track info
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is saved only while the dialog is showing; otherwise onCreate reads
        // the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Scroll position to use when the dialog is shown again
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
        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", expandable);

        // Each key here is read back with the same name in onCreate.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    private void expandPlaylist() {
        // Built from the application context, so the expansion does not depend on this activity
        // instance.
        Intent i = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio29212_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio29212/playlist_270504_214224_29212";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The empty placeholder carries path, modes and id to the manager through its static
        // holder; it must be set before startService so the manager finds it.
        Audio29212_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio29212_track_files);

        i.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio29212_track_titles);

        i.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio29212_track_descriptions);

        i.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio29212_track_types);

        i.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
            "Audio29212_playlist.json");

        // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler does not
        // save it again.
        i.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // Start the progress bar
        startRefresh();
    }

    private void refreshAdapter() {
        if (recyclerView == null) return;

        // The adapter is created once; later calls only give it the new playlist, which keeps the
        // adapter and its listeners in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, currentPlaylist,
                R.layout.audio_list_row_audio29212));
        }
        else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences prefs = getPreferences(
            MODE_PRIVATE);
        if (prefs != null) {
            // Uses the activity's private preferences written by savePosition, not the shared file
            // behind getPrefs; a missing key scrolls to the top.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Autoplay a track in the playlist
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean setPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on a different playlist; a service paused on this list is left
                // paused.
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                        !setPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the track did not play, so the request is used at most once.
                autoPlayTrack = -1;
            }
            else {
                // Without an autoplay request nothing more is done, and autoPlayFirst stays false.
                if (!autoPlayFirst) {
                    return;
                }
                boolean setPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                        !setPlaylist) {
                    playTrack(0);
                }
            }
            // Reached after either autoplay branch, so a later refresh never replays.
            autoPlayFirst = false;
        }
    }

    /**
     * Handle the selection of a list item.
     *
     * @param itemIndex
     *  item in the list to play
     */
    @Override
    public final void onTrackClick(int itemIndex) {
        // Negative indices are rejected here; playTrack looks larger ones up through the adapter,
        // which can return no item.
        if (itemIndex < 0) {
            // invalid play item selected
            return;
        }

        // Play the selected track
        playTrack(itemIndex);

        getEventName();
        getString(R.string.Audio29212_activity_title);
        // Recorded after playTrack even if the service was not available to play.
        Analytics.trackEvent("Audio", "Play", "Audio29212");
    }

    private void playTrack(int index) {
        if (currentPlaylist != null) {
            // The index is set first so that the service, given this same list object, starts at
            // the chosen track; it is set even when nothing ends up playing.
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            // The service takes this screen's playlist on every track choice, replacing any list
            // it held before.
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra(
                "com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
            // The play action goes through startService, which keeps the service running after
            // this activity unbinds in onStop.
            startService(intent);

            // Clear the cached title view
            titleView = null;

            // When not yet bound, the play intent also serves as the bind intent;
            // onServiceConnected refreshes the UI, so this path returns early.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed file name, so repeat and shuffle choices are shared by every screen that opens
        // this file, unlike the list position in getPreferences.
        return getSharedPreferences(
            "com.dalvitix.dev27.yorubabibleaudio.AudioActivity",
            Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            // Applied to the service, to this screen's list and to the icon, then stored; a null
            // text shows no toast.
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save repeat mode to storage
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode read right afterwards sees the new
                // value.
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode mode, String text) {
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // Shuffling this screen's list happens before the service's, so hasSameOrder below
                // compares against the new order.
                currentPlaylist.shuffle();
            }
        }
        Playlist service = null;
        if (audioService != null) {
            service = audioService.getPlaylist();
        }
        if (service != null) {
            service.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder reports that its order
                // differs from this screen's list, or when this screen has no list.
                if (currentPlaylist == null || !service.hasSameOrder(currentPlaylist)) {
                    service.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Save shuffle mode to storage
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws for a stored name that is not a RepeatMode constant; a missing key
            // gives OFF.
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        // This fallback chain runs only when no preferences object was returned.
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws for a stored name that is not a PlaylistMode constant; a missing key
            // gives SEQUENTIAL.
            mode = Playlist.PlaylistMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())
            );
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.playlistMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Save the position of the audio list.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // A list with no fully visible row reports NO_POSITION, which is stored as 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (currentPlaylist != null) {
                        // Playback state and current index are stored with the scroll position
                        // when a playlist exists.
                        editor.putString("playerState", currentPlaylist.state.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown on the action bar when enabled and removed from the menu
        // otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while a refresh action is needed; a progress request that came
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem group = menu.findItem(R.id.shuffle_mode);
        if (group != null) {
            SubMenu submenu = group.getSubMenu();
            if (submenu != null) {
                // The checked submenu item follows the stored mode: SEQUENTIAL checks off, any
                // other mode checks on.
                Playlist.PlaylistMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        group = menu.findItem(R.id.repeat_mode);
        if (group != null) {
            SubMenu submenu = group.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any mode not matched below check the off item.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only a toast is shown for this item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is stored before the expansion replaces the list, so
                // refreshAdapter can return to it.
                savePosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio29212_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio29212");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.share: {
                // Get the now-playing text
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0) {
                        if (!text.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, text);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + audioItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described by
                    // buildListeningText.
                    msg = buildListeningText(currentPlaylist.getCurrentItem());
                }
                // Still-empty text falls back to TrackNames with nowPlayingIndex.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                        TrackNames.getName(this, nowPlayingIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                // handled stays false, so super.onOptionsItemSelected also receives the shuffle
                // items after the mode is set.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all: {
                // Repeat items count as handled only when a playlist exists; otherwise the base
                // class gets them.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
                // The stop action is sent through startService like the other playback commands;
                // without a service the item is still reported handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default: {
                break;
            }
        }
        // Items not handled here fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Check if the current playlist is the one the audio service is playing.
     *
     * @return {@code true} if the audio service plays this activity's playlist
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && currentPlaylist != null &&
            currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Initialize the context menu for a given item on the list.
     *
     * @param  menu
     *  context menu
     * @param  position
     *  {@link Playlist} index associated with list index
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu entries at all.
        if (currentPlaylist == null) return;

        if (!currentPlaylist.isValidIndex(position)) return;

        AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Add option to show track info
            menu.add(6, position, 0,
                R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices where isPhone finds telephony.
        if (ringtoneEnabled && isPhone()) {
            menu.add(1, position, 0,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
            menu.add(4, position, 0,
                R.string.audio_context_menu_share);
        }
    }

    /**
     * Apply the selected context menu action.
     *
     * @param  item
     *  context menu item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position written by onCreateTrackContextMenu; -1 means the
        // item did not come from that menu.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // ringtone
                if (ringtoneEnabled) {
                    // Sound actions need the write-settings permission first; when it is already
                    // granted the flow moves on to the storage permission, otherwise the user is
                    // sent to the system settings screen.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    } else {
                        checkWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        checkWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        checkWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // share
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    // Share uses the long-pressed item rather than the playing one, falling back
                    // to TrackNames when no text was built.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String msg = buildListeningText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                    TrackNames.getName(this, nowPlayingIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Get the item's track info
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // The fetch starts in onPrepareDialog when the progress dialog is shown;
                        // it reads pendingItem there.
                        pendingItem = trackItem;
                        showDialog(DIALOG_TRACKINFO_DOWNLOADING);
                    }
                }
                break;
            case 11: {
                // download and play
                if (currentPlaylist != null) {
                    AudioItem fileItem = currentPlaylist.getItem(position);
                    // Only downloadable non-stream items can be downloaded and played.
                    if (fileItem != null && fileItem.isDownloadable() && !fileItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so two
                        // enqueued downloads do not reuse one pending intent and share extras.
                        int requestCode = IdGenerator.next();

                        Playlist playlist = currentPlaylist;
                        String title = fileItem.title;
                        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID",
                                playlist.id);
                        }
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio29212_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", title);
                        }

                        // The service receives a pending load intent along with the play intent,
                        // which it can use to reload this playlist from
                        // "Audio29212_playlist.json".
                        Intent loadIntent = Audio29212_PlaylistManager.createLoadIntent(this,
                            "Audio29212_playlist.json");
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.
                            getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise the same request goes out as a DOWNLOAD intent carrying
                            // the play intent as its autoplay action.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(fileItem.uri,
                                    false,
                                    true,
                                    playIntent);
                            } else {
                                Intent i = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                    fileItem.uri);
                                i.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY",
                                    true);
                                i.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT",
                                    playIntent);
                                startService(i);
                            }

                            getEventName();
                            getString(R.string.Audio29212_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio29212");
                        } else {
                            // Shown when PendingIntent.getService returned null.
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download
                if (currentPlaylist != null) {
                    AudioItem fileItem = currentPlaylist.getItem(position);
                    if (fileItem != null && fileItem.isDownloadable() && !fileItem.type.isLiveStream()) {
                        // Same direct-or-intent choice as download and play, with autoplay off.
                        if (cacheService != null) {
                            cacheService.download(fileItem.uri);
                        } else {
                            Intent i = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                fileItem.uri);
                            i.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY",
                                false);
                            startService(i);
                        }
                    }
                }
                break;
            }
            case 13:
                // Cancelling requires a bound cache service; without one nothing is sent.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14: {
                // play
                playTrack(position);
                getEventName();
                getString(R.string.Audio29212_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29212");
                break;
            }
            case 15: {
                // play
                playTrack(position);
                getEventName();
                getString(R.string.Audio29212_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29212");
                break;
            }
            case 16: {
                // pause
                if (audioService != null && currentPlaylist != null &&
                    currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                    currentPlaylist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && currentPlaylist != null &&
                    currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                    currentPlaylist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // restart track
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    // The current track is also rewound in the player; any other track only has
                    // its stored progress reset to 0 in the cache, which needs a bound cache
                    // service.
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(
                                currentPlaylist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(
                            currentPlaylist.getUri(position), 0);
                        changed = true;
                    }
                    // Rows are redrawn only if something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete
                if (currentPlaylist != null) {
                    AudioItem fileItem = currentPlaylist.getItem(position);
                    if (fileItem != null) {
                        // Deletion goes to the bound service or, without one, as a DELETE intent
                        // with the item's uri.
                        if (cacheService != null) {
                            cacheService.deleteCache(fileItem.uri);
                        } else {
                            Intent i = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI",
                                fileItem.uri);
                            startService(i);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including those whose feature flag is off.
        return true;
    }

    /**
     * Set the track as a sound once the storage permission is granted.
     */
    private void checkStoragePermission(int type, int position) {
        // Store these in case we need to pass through the permission system
        pendingSoundType = type;
        // Stored first because the permission dialog and request are asynchronous, and the result
        // callbacks read these fields.
        pendingTrackIndex = position;

        // Without storage permission, a rationale dialog comes first when the system asks for one;
        // the request code equals the sound type, so onRequestPermissionsResult can map it back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain the permission first if the user should see a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The result will be received in onRequestPermissionsResult().
                                    ActivityCompat.requestPermissions(Audio29212.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                    break;

                                // Any button other than OK clears the pending action just as
                                // Cancel does.
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // The result arrives in onRequestPermissionsResult with type as the request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission already granted: the sound is set at once and the pending fields are cleared.
        switch (type) {
            case 1:
                // ringtone
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // notification
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // alarm
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String questionText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which value; dismissing the
        // dialog goes to cancelListener.
        new AlertDialog.Builder(this)
            .setMessage(questionText)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Unknown request codes go to the base class; the pending fields are cleared below
                // either way.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ask the user to allow this app to modify system settings.
     */
    private void checkWriteSettingsPermission(int soundType, int position) {
        // Stored so onActivityResult can resume the action after the settings screen returns.
        pendingSoundType = soundType;
        pendingTrackIndex = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings
                                // permission; the answer comes back to onActivityResult with
                                // request code 0x32.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev27.yorubabibleaudio"));
                                startActivityForResult(intent, 0x32);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install time, so this is always true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Show the track info dialog for the given track.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadataInfo) {
        // Cleared before posting, so a cancel arriving meanwhile finds no task to cancel.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Dialog work runs on the main thread through the handler, since this is called from
            // fetch callbacks.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress
                    removeDialog(DIALOG_TRACKINFO_DOWNLOADING);

                    fillTrackInfo(item, metadataInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);

                    // A url other than the last failed one is logged as a valid 7.html; the fetch
                    // callback records failures in lastTrackInfoUrl before calling here.
                    if (isNewTrackInfoUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewTrackInfoUrl(String url) {
        // A null url is never new.
        return url != null && !url.equals(lastTrackInfoUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACKINFO:
                // A fresh view is inflated each time the dialog is created, and onPrepareDialog
                // fills it each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later save does not
                                // restore the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_TRACKINFO_DOWNLOADING: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the running fetch and forgets the pending
                        // item; with no task running, the dialog is only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACKINFO_DOWNLOADING);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called on each showDialog, so text and the metadata fetch are refreshed every time.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACKINFO: {
                // Fields are filled only while the dialog is meant to be visible and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the no-title string instead of a blank line.
                        if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(
                        R.id.artist_heading);
                    View line = trackInfoView.findViewById(
                        R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                    // Each section's heading, divider and text are shown or hidden together; an
                    // empty value hides all three.
                    if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(
                            R.id.album_heading);
                    line = trackInfoView.findViewById(
                            R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
                    if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(
                            R.id.year_heading);
                    line = trackInfoView.findViewById(
                            R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(
                            R.id.year_text);
                    if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Stream metadata
                    heading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(
                        R.id.description_heading);
                    line = trackInfoView.findViewById(
                        R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                    if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        // The scroll is posted so it runs after layout, when the restored text has
                        // its full height; the other sections do not scroll.
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_TRACKINFO_DOWNLOADING: {
                // Captured in a final local for the callbacks, since pendingItem may change while
                // the task runs.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For live streams the 7.html page is read for status and listener counts,
                    // unless the same url failed last time, in which case the dialog opens at once
                    // without stream information.
                    if (item.type.isLiveStream()) {
                        // Read the stream's 7.html unless it already failed
                        if (isNewTrackInfoUrl(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                    // A null or empty result records this url as failed, so the
                                    // next request for it skips the download.
                                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                                        lastTrackInfoUrl = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int status) {
                                    // The empty result that follows records the url.
                                }
                            });
                            trackInfoTask = streamTask;
                            // The returned task is kept so the progress dialog's cancel can stop
                            // it.
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        return;
                    }

                    pendingItem = item;
                    MetadataListener listener = new MetadataListener() {
                        // Reached for assets and remote files; the listener fills the dialog from
                        // item and tag data and opens it.
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // Tags that cannot be read still show the dialog, with artist, album
                            // and year left empty.
                            removeDialog(DIALOG_TRACKINFO_DOWNLOADING);
                            trackInfoTask = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            pendingItem = null;
                            showDialog(DIALOG_TRACKINFO);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            // An asset path is the playlist folder plus the item uri, e.g. folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3"; without a folder the uri
                            // is used as it is.
                            String folderName = currentPlaylist != null ? currentPlaylist.folder : null;
                            String filepath =
                                (folderName != null && !"".equals(folderName)) ?
                                    folderName + "/" + url :
                                    url;
                            // openFd throws IOException, for example when the asset is missing or
                            // stored compressed; the catch below still opens the dialog.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
                            return;
                        }
                        catch (IOException iex) {
                            iex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            // Show the dialog without metadata
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted so the dialog is opened from the handler queue
                                        // rather than during this prepare call.
                                        showTrackInfo(item, ShoutcastMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Items that are neither streams nor assets have their tags read from the uri.
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                // No item, remove the progress dialog
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACKINFO_DOWNLOADING);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is checked again rather than trusting resultCode; if now allowed and an
        // action is pending, the flow continues with the storage check.
        if (requestCode == 0x32) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE rules it
        // out.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Start {@link SetRingtoneService} to set the track as a system sound.
     */
    private void setAsSound(int position, int type) {
        // Every path ends in either a service start or a toast explaining why the sound was not
        // set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(position)) {
                    audioItem = currentPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams have no file to set, so a toast names the refused sound type.
                    if (audioItem.type.isLiveStream()) {
                        // A live stream can't be set as a sound
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Ringtones are refused on devices without telephony; notification and
                        // alarm sounds still work there.
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, its folder and the RingtoneManager type.
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                            i.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                            i.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE",
                                type);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Unable to set sound, no external storage
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get localized text for sound type.
     *
     * @throws IllegalArgumentException
     *  invalid sound type in {@code type} parameter
     */
    private String getSoundTypeName(int type) {
        String text = "";
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return text;
    }

    /**
     * Build the "listening to" text for a track:
     * "title (album, artist, year) url"
     */
    private String buildListeningText(AudioItem item) {
        // Details follow the title in album, artist, year order with comma separators, e.g. title
        // "Song", album "A", no artist, year "2001" gives "Song (A, 2001)"; a remote item then
        // gets " " plus its uri.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                // An item with no title is described by its uri alone.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an empty text goes through R.string.listening_to.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's list to the service and starts at its current index, or
                // 0 without a playlist.
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra(
                    "com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX",
                    (currentPlaylist != null)
                        ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio29212_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio29212");
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // Prev and next go to the service only while it plays this playlist; otherwise the
            // current index just moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null) {
                // Change to previous track without playing it
                currentPlaylist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null) {
                // Change to next track without playing it
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the button switches it off.
            Playlist.PlaylistMode mode = getShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
            // the new mode each time.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Start the refresh progress.
     */
    private void startRefresh() {
        // Expanding the action view shows the progress; if the menu item does not exist yet,
        // onCreateOptionsMenu starts it once it is built.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startRefreshWhenReady = false;
        }
        else {
            // Start as soon as the menu item is ready.
            startRefreshWhenReady = true;
        }
    }

    /**
     * Stop the refresh progress.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            // The pending flag is cleared too, so a menu built later does not start the progress
            // again.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startRefreshWhenReady = false;
    }

    /**
     * Update the seek bar, the times, the title and the play/pause buttons.
     */
    private void updatePlayerUi() {
        // Looked up again on every call because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service playing another list, the controls are reset to an
            // idle no-track state.
            if (audioService == null || !isPlayingPlaylist()) {
                // The audio service is not available or
                // it isn't playing this playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayControlsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            // With a track loaded the bar's max becomes the track duration, so progress and
            // POSITION_CHANGED values use the service's position scale.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when none is shown yet or it reads
                // no-track, so a message set by a broadcast is not overwritten.
                if (titleView == null ||
                    statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int currentPosition = audioService.getCurrentPosition();
                // -1 from the service means no known position; the bar and time are then reset to
                // 0.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                final int trackDuration = audioService.getDuration();
                if (trackDuration != -1) {
                    setTotalTime(TimeFormatter.format(trackDuration));
                }
                else {
                    setTotalTime("0:00");
                }

                // progressUpdater keeps itself going from here while playback lasts.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; setProgress calls from this class report fromUser
                    // false and leave playback alone.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Shows the pause button while playing and the play button otherwise.
            setPlayControlsVisible(audioService.isPlaying());
        }
    }

    /**
     * Load the saved playlist if it is not older than {@code maxAgeMillisecs}.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent i = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.action.LOAD", null,
            this, Audio29212_PlaylistManager.class);
        i.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
            "Audio29212_playlist.json");
        // The manager compares the saved file's age with this limit and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
        i.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(i);
    }

    /**
     * Save the playlist state to persistent storage.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29212.PlaylistManager.action.SAVE", null,
            this, Audio29212_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME",
            "Audio29212_playlist.json");
        // The list is passed through the manager's static holder, which must be set before the
        // service reads it.
        Audio29212_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Shows the pause button while playing, the play button otherwise.
     */
    private void setPlayControlsVisible(boolean visible) {
        // Pause shows only when asked for and the service is on this playlist; e.g. visible true
        // while another screen plays shows the play button.
        boolean visibility = visible && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(visibility ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view == null) return;

        // SHUFFLE keeps the current drawable and takes primaryColor; SEQUENTIAL and any other mode
        // reset the icon and take secondaryColor.
        switch (mode) {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) return;

        // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain icon and ends up in
        // primaryColor; OFF uses the plain icon in secondaryColor.
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Show the shuffle/repeat toast.
     */
    private void showToast(String text) {
        // Empty text shows nothing.
        if (text == null || text.length() == 0) return;

        // One Toast is reused, so quick repeated taps replace its text instead of queuing new
        // toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Sets the total-time textview. Caches a reference after first lookup.
     */
    private void setTotalTime(String text) {
        // The view is looked up once and cached; onStop does not clear this one.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the current-time textview. Caches a reference after first lookup.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Set the title of the track and remember it as the status text.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when no title view is found, so the text is still saved and
        // compared later.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops blinking and leaves the current time visible.
     */
    private void stopBlinking() {
        // Does nothing until the time view has been looked up; after that it stops the blinker and
        // leaves the time visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time.
     */
    private void startBlinking() {
        if (blinker != null) {
            // The blinker's runnable toggles the current time view.
            blinker.start();
        }
    }

    /**
     * Check if a cached file exists.
     *
     * @param uri
     *  location the file was downloaded from
     * @return
     *  {@code true} if the file is available
     */
    private boolean isFileAvailable(String uri) {
        // Callers pass a cache entry's fileName, which getFilePath turns into a path checked with
        // File.exists; null or empty input gives false without asking the service.
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Fill in the values shown by the track info dialog.
     *
     * @param item
     *  the track whose information will be shown
     * @param metadata
     *  {@code null} or the empty metadata hides the stream information
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // Stream information is shown only for real metadata; null or the empty instance clears
        // it.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // A song title from the stream follows the track title after a blank line made of
                // two line separators.
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // A status other than 0 shows online, and 0 shows offline.
            String status = getString(
                (metadata.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);

            // Status, current and unique listeners, peak, max and bitrate each take one line,
            // formatted by their string resources.
            trackInfoShoutcast =
                status + separator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners,
                        metadata.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Tag fields do not apply to streams and are cleared, so values left by an earlier file
        // dialog do not show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetSeekBar() {
        // Looked up again when onStop has cleared the cached bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hand a freshly loaded playlist to the audio service, keeping its current track.
     */
    private void syncPlaylist(Playlist playlist) {
        // Without a service or a playlist nothing is handed over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Static sync on Playlist runs before the comparison.
                Playlist.sync();
                // When the service's list does not match this one and is a different playlist, it
                // is left alone and this one is not handed over.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by uri, e.g. uri X at index 3 before and 5 after gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's current index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                playlist.state = audioService.getState();
            }
            // The new list is passed on even when the service had no list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIcons() {
        // Both icons follow the stored modes, not the current list's fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
}

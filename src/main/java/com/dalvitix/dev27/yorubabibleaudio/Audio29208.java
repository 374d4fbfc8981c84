/*
 * Audio player screen that lists one playlist in a RecyclerView, plays it through the bound
 * AudioService and caches tracks through AudioCacheService. onCreate builds the playlist from
 * string-array resources or asks Audio29208_PlaylistManager to load or expand it, and those
 * results come back as local broadcasts. onStart binds both services and registers the receivers,
 * and onStop undoes this, so the receivers are live only between the two calls. The local playlist
 * and the service's playlist are separate objects kept in step through isSamePlaylist checks,
 * while repeat and shuffle modes persist in shared preferences. Context menu items start
 * downloads, track info dialogs and a permission flow for system sounds.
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
 * Besides being the screen, the activity is the click listener for every transport button and the
 * adapter's track-click and context-menu listener, so all user input from the controls and the
 * list rows ends up in onClick, onTrackClick, onCreateTrackContextMenu and onContextItemSelected
 * below.
 */
public class Audio29208 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.TrackClickListener
{
	/**
	 * Handles AudioService broadcasts about playback state, seek position, now-playing text and
	 * errors. Every action is dropped unless the bound service is playing this screen's playlist,
	 * so playback of another playlist never moves these controls, and nothing happens before the
	 * service connects because isPlayingPlaylist needs a service reference.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			//если не воспроизведение плейлиста, то выходим
			if (!isPlayingPlaylist())
			{
				return;
			}

			//получили изменения в состоянии
			if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra carries the name of a PlaybackState constant, which valueOf maps
				// back, so the sender must use the enum's exact constant names.
				final String state = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);

				// Preparing and Playing show the pause button, Stopped and Paused show play. The
				// blinking current-time label is started for Preparing, Stopped and Playing and
				// stopped only for Paused.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					//подготавливаем аудио к воспроизведению
					case Preparing:
					{
						if (audioService != null)
						{
							// During Preparing the title is read straight from the service rather
							// than waiting for a NOW_PLAYING_TEXT_CHANGED broadcast; the seek bar
							// and time label go back to the start for the new track.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					case Stopped:
					{
						//ставим бегунок в самое начало, текущее время "0:00"
						if (seekBar == null)
						{
							// onStop clears the seekBar field, so it is looked up again here
							// before being reset; if the layout has no seek bar only the time
							// label is reset.
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startBlink();
						// The title is blanked only when it is not already the no-track string, so
						// a no-track label shown before the stop stays visible. A null statusText
						// also leaves the title alone.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						// updatePlaybackUi re-reads duration, position and title from the service
						// and, while playing, schedules progressRunnable for the once-per-second
						// seek bar updates.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startBlink();
						break;
					}

					case Paused:
					{
						// Pausing stops the blinker, so the current-time label stays in whichever
						// visibility the last blink left it.
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.stop();
						}
						break;
					}
				}

				// After any state change the whole list is redrawn so rows can reflect the new
				// state. recyclerView is assigned in onCreate, before onStart registers this
				// receiver, so it is not null here.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED".equals(action))
			{
				// A missing position extra falls back to 0 and resets the bar to the start. The
				// same value drives both the bar and the label, which TimeFormatter formats in the
				// same units updatePlaybackUi uses for the duration.
				if (seekBar != null)
				{
					final int position = intent.getIntExtra("com.dalvitix.dev27.yorubabibleaudio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}

			else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				//обновляем имя текущей песни
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.NOW_PLAYING_TEXT");
				// An absent or empty text shows the no-track string in place of a blank title.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// While the service is stopped, a non-empty text is blanked unless the label
					// currently shows the no-track string or no title was ever set; in those two
					// cases the incoming text is shown as it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}

				//меняем заголовок текущей песни
				setTrackTitle(nowPlaying);
			}

			else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR".equals(action))
			{
				// An error broadcast replaces the track title with its message; one without a
				// message leaves the title unchanged.
				final String message = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	//Пришло сообщение из Audio29208_PlaylistManager об обновлении текущего списка воспроизведения
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Reacts to the playlist manager's outcomes: a loaded or expanded playlist replaces
			// the local field, a missing saved playlist triggers expansion, and an expansion error
			// stops the refresh spinner.
			final String action = intent.getAction();

			boolean playlistLoaded = "com.dalvitix.dev27.yorubabibleaudio.Audio29208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			// replace the service playlist only if the service has none or it matches ours
			boolean replaceCurrent = true;

			if (playlistLoaded)
			{
				// The takeover test compares against the playlist held before this load replaces
				// the field. Because replaceCurrent ends false whenever audioService is null, the
				// later audioService.setPlaylist call runs only with a bound service.
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					replaceCurrent = false;
				}

				// The modes are read from preferences first and then copied onto the loaded
				// playlist, so the user's stored repeat and shuffle choices override whatever
				// modes the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();

				//получили плейлист из Audio29208_PlaylistManager или null
				final Playlist loadedPlaylist = Audio29208_PlaylistManager.getCurrentPlaylist();

				// A null result from the manager leaves the local playlist, adapter and icons as
				// they were.
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					// syncServicePlaylist may copy the service's current track index and playback
					// state onto the new playlist and hands it to the service, unless the service
					// holds an unrelated playlist, in which case it returns without handing
					// anything over.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					//сохраняем плейлист
					savePlaylist();

					// The explicit handover also resets retryCount to 0, so a service already
					// playing the same playlist continues with the freshly loaded object.
					if (replaceCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// After the swap the controls are refreshed; when the service is paused on
					// this playlist the blinker is stopped so the paused time label stays steady,
					// matching the Paused branch of AudioServiceReceiver.
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.stop();
						}
					}
				}
			}
			else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist available the playlist is built by expansion instead,
				// which also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same takeover rule as the loaded branch, again evaluated against the playlist
				// held before expansion, so replaceExistingPlaylist is true only with a bound
				// service.
				boolean replaceExistingPlaylist = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					replaceExistingPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();

				//получаем расширенный плейлист из PlaylistManager
				final Playlist newPlaylist = Audio29208_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					// The expanded playlist goes through the same sync, adapter refresh and icon
					// update as a loaded one, but is not saved here; expandPlaylist asked the
					// manager to save after expanding.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (replaceExistingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner stops whether or not the manager returned a playlist, ending the
				// animation started by expandPlaylist.
				stopRefreshAnimation();
			}

			else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev27.yorubabibleaudio.Audio29208.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant. Of the three error cases only
				// ERROR_EXPANDING acts, stopping the spinner that expandPlaylist started; load and
				// save errors change nothing on screen.
				final String status = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

    /**
     * Builds the event name by lowercasing "Audio" and appending "_event", giving "audio_event".
     */
    private static String logAudioEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background pass that reconciles every playlist entry's cache record with the cache settings
     * and with the service's current track. It returns true when any record changed, and only then
     * does onPostExecute redraw the list. The pass can be cancelled from onStop through
     * cacheSyncTask.
     */
    final class PlaylistCacheTask
            extends AsyncTask
    {
        /**
         * Must be set by the caller before execute; doInBackground dereferences it without a null
         * check.
         */
        Audio29208 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean result = false;
            // Nothing happens without both a playlist and a bound cache service, and the result
            // then stays false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per pass, so a change made during the pass takes
                // effect on the next run.
                boolean persistCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With a bound player the pass also fixes playback markers; without one only the
				// pinning rules below run.
				if (activity.audioService != null)
                {
                    // The service's current item is used only when the service plays this same
                    // playlist; otherwise the placeholder from AudioItem.empty() stands in for the
                    // isSameTrack comparisons.
                    final boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isActivePlaylist) ? (activity.audioService.getCurrentItem()) : (AudioItem.empty());
                    // The loop re-checks isCancelled before each entry, so cancel(true) from
                    // onStop ends the pass between two entries rather than mid-entry.
                    final int count = activity.playlist.size();
                    //проверяем все элементы плейлиста
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameTrack(currentItem);
                            // Only entries the cache reports as downloaded are reconciled. For
                            // example, with caching enabled and the file present, an unpinned
                            // DOWNLOADED entry is pinned; with caching disabled or the file gone
                            // it is reset to NONE, and either way result becomes true.
                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A pinned entry stays pinned only while caching is enabled and
                                // its file still exists; otherwise it is unpinned and the list is
                                // marked for a redraw.
                                if (cacheItem.pinned)
                                {
                                    if (!(persistCache && cachedFileExists(activity, cacheItem.fileName)))
                                    {
                                        activity.cacheService.setPinned(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (persistCache && cachedFileExists(activity, cacheItem.fileName))
                                    {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, QUEUED entries start downloading when
                                // they are downloadable and not live streams. A PLAYING or
                                // STREAMING record that is not the current track of the active
                                // playlist is set back to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(playlistItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                            && (!isActivePlaylist || !isCurrent))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // This runs for every entry, downloaded or not: the service's current
                            // track in this playlist gets STREAMING or PLAYING while playing and
                            // PAUSED while paused; when the service is stopped the record is left
                            // as it is.
                            if (isActivePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }

                }
                else
                {
                    // Without a bound player only the pinning rules apply, using the same
                    // persistCache and file-existence tests as the branch above; no playback
                    // states are touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem currentItem = activity.playlist.getItem(i);

                        if (currentItem != null)
                        {
                            String uri = currentItem.uri;

                            if (activity.cacheService.isDownloaded(uri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    if (!(persistCache && cachedFileExists(activity, cacheItem.fileName)))
                                    {
                                        activity.cacheService.setPinned(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (persistCache && cachedFileExists(activity, cacheItem.fileName))
                                    {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService tempCacheService = activity.cacheService;
            }

            // The flag is boxed because the task is declared with raw Object types; onPostExecute
            // casts it back to Boolean.
            return (new Boolean(result));
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object resultObject)
        {
            Boolean result = (Boolean)resultObject;
            // The list is redrawn only if the pass was not cancelled, changed at least one record
            // and the activity still has a RecyclerView.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only for a non-null, non-empty file name whose path, resolved by the cache service,
     * exists on disk. A missing cache service or an empty name counts as absent, which makes the
     * callers unpin the entry or reset it to NONE.
     */
    private static boolean cachedFileExists(final Audio29208 audio, final String path)
    {
        return audio.cacheService != null && path != null && path.length() > 0 && new File(audio.cacheService.getFilePath(path)).exists();
    }

    private static boolean sFirstLaunch = true;
    private static AndromoActivity.AdHelper sHelper = new AndromoActivity.AdHelper();

    @Override
    protected final boolean shouldShowAds()
    {
        // Whether ads appear is decided by the shared static AdHelper, queried with the "none" key
        // for this activity.
        return (sHelper.isEnabled(this, "none"));
    }

    @Override
    public final String[] getActivityClasses()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected final String getActivityTitle()
    {
        return (getString(R.string.Audio29208_activity_title));
    }

	//настройка layout
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The local broadcast manager is fetched first because onStart registers every receiver
		// through it and onStop unregisters them through the same instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio29208_activity_title);
		// The music controls are inflated from the ViewStub before any control lookup below.
		// setInflatedId(-1) passes View.NO_ID, so the inflated root keeps the id from its own
		// layout instead of taking one from the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			View inflated = musicControls.inflate();
			if (inflated == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons only need this activity as listener, which routes every
		// press to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		final ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// The receivers, playTrack and updatePlaybackUi use recyclerView without null checks, so
		// the layout must contain R.id.recycler. Fixed size tells the RecyclerView that adapter
		// changes do not resize it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// visiblePlaylist picks the cache age for the load below: a restored info dialog or a
		// pending info request asks for a maximum age of 0, otherwise a saved playlist up to one
		// day old is accepted.
		boolean visiblePlaylist = false;
		final Intent intent = getIntent();
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			visiblePlaylist = showingTrackInfo;
			// Restores the values onSaveInstanceState wrote under the same keys; a key renamed in
			// one place must be renamed in the other. A missing TrackInfoScrollY falls back to 0.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				visiblePlaylist = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// A restored title is shown again; setTrackTitle also writes it back into
				// statusText.
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The autoplay index from the launching intent is read only on a fresh start, so
		// recreating the activity after rotation does not start the track a second time; -1 means
		// no autoplay.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// начальная загрузка плейлиста
		if (!Audio29208_PlaylistManager.isLoading(this))
		{
			// When no load is running, the track resource arrays decide between an expandable
			// playlist, fetched through the manager, and a fixed one built here directly from
			// resources.
			playlistExpandable = Playlist.isExpandable(this,
										   R.array.Audio29208_track_types,
										   R.array.Audio29208_track_files);

			if (playlistExpandable)
			{
				// needRefresh keeps the refresh item in the options menu; onCreateOptionsMenu
				// removes that item when the flag is false.
				needRefresh = true;

				visiblePlaylist = visiblePlaylist ||
					showingTrackInfo;

				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, the same value onRestart passes as
				// 86400000L; it fits in an int before widening to long.
				final long maxAgeMilliseconds = (visiblePlaylist)
									? 0
									: 1000 * 60 * 60 * 24; // 1 day

				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				//если конечный плейлист, то мы его загружаем из ресурсов
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The path, load mode, modes and class-name id match the values expandPlaylist
				// uses, so both routes describe this screen's playlist the same way.
				builder.path = "Audio29208/playlist_270504_214224_29208";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
										   R.array.Audio29208_track_files,
										   R.array.Audio29208_track_titles,
										   R.array.Audio29208_track_descriptions,
										   R.array.Audio29208_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playlistMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();
				// A fixed playlist gets its adapter immediately; an expandable one gets it when
				// the manager's LOADED or EXPANDED broadcast arrives.
				refreshAdapter();
			}
		}
		else
		{
			// A load is already running in the manager, and its result arrives through
			// PlaylistManagerReceiver once onStart registers it. Only a fresh start recomputes
			// expandability; a restore keeps the flags read from the bundle.
			if (savedInstanceState == null)
			{
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio29208_track_types, R.array.Audio29208_track_files);
				needRefresh = playlistExpandable;
			}
			// An expansion still in progress restarts the spinner; until the options menu exists
			// the request is only recorded in progressWhenReady.
			if (Audio29208_PlaylistManager.isExpanding(this))
			{
                startRefreshAnimation();
			}
		}

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // загрузка рекламы
        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // ориентация
        final WindowManager windows = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windows.getDefaultDisplay();
        if (display != null)
        {
            // The current display rotation is stored; the field stays -1 when no display is
            // returned.
            displayRotation = display.getRotation();
        }

        // -1 means no color override, so the colors are taken from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Colors the play, pause, prev and next buttons and the time and title labels with
     * accentColor, and the shuffle and repeat indicators with tintColor. It runs from onCreate and
     * again whenever applyToolbarColors is called with new theme colors.
     */
    private void applyThemeColors(int accentColorOverride)
    {
        // Without an override, accentColor becomes the toolbar theme's primary color, or keeps its
        // previous value when the theme attribute resolves to 0.
        if (accentColorOverride == -1)
        {
            final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else
        {
            accentColor = accentColorOverride;
        }

        // tintColor defaults to the accent and is replaced by the theme's secondary color, derived
        // from that accent, when a toolbar theme exists.
        tintColor = accentColor;

        final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
        }

        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView track = (TextView)findViewById(R.id.track_title);

        if (track != null)
        {
            track.setTextColor(accentColor);
        }

        final TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null)
        {
            current.setTextColor(accentColor);
        }

        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null)
        {
            total.setTextColor(accentColor);
        }
    }

    /**
     * A theme color of -1 leaves the music controls background unchanged; the accent override is
     * passed on to applyThemeColors in either case.
     */
    @Override
    protected final void applyToolbarColors(int themeColor, int accentColorOverride)
    {
		//installing colors to music controls
        if (themeColor != -1)
        {
            this.musicControlsColor = themeColor;
            final LinearLayout musicControlsHolder = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsHolder != null)
            {
                musicControlsHolder.setBackgroundColor(this.musicControlsColor);
            }
        }
        applyThemeColors(accentColorOverride);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

		//если сервис не связан, то создаем связь
        if (!serviceBound && !bindRequested)
        {
            // bindRequested prevents a second bind while the first connection is still pending;
            // serviceBound is set only in onServiceConnected, and onStop clears both.
            bindRequested = true;

            // The START intent both creates and binds the player service; the cache service is
            // bound at the same time and its connection callback loads the cache files.
            Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls all four, so a start-stop cycle never registers a receiver twice.
        if (audioReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
            }
        }

		//слушаем установку рингтона и возможную ошибку
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

		//следим за загрузкой, сохранением и расширением плейлиста, а так же за ошибками
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.Audio29208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.Audio29208.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
            cacheFilter.addAction(AudioCacheService.BROADCAST_CANCELLED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADING);
            cacheFilter.addAction(AudioCacheService.BROADCAST_ERROR);
            cacheFilter.addAction(AudioCacheService.BROADCAST_LOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_SAVED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Refreshes the controls; when no service reference exists yet this shows the no-track
        // state, and onServiceConnected refreshes again later.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        //если плейлист расширяемый
        if (playlistExpandable)
        {
            AdManager.refresh();

            // Returning from the background with an expandable playlist, the manager's stored
            // status decides the refresh: EXPANDED re-runs expansion, SAVED reloads the file
            // accepting a copy up to 86,400,000 ms (one day) old, and any other status does
            // nothing.
            final PlaylistStatus expandStatus = Audio29208_PlaylistManager.readStatus(this);

            if (expandStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
			// если сохранено - тогда загружаем плейлист
            else if (expandStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the first fully visible row and the playlist's state and index on every pause, so
        // refreshAdapter can scroll back to the row later.
        savePlaybackState();

        retainingConfig = false;
    }

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
	}

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved when the activity stops, unless the manager is already
        // in the middle of a save.
        if (playlistExpandable && !Audio29208_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // A running cache pass is cancelled and dropped; its loop stops before the next entry.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		//отключаем привязку аудио сервиса
        if (serviceBound || bindRequested)
        {
            // Both connections are unbound together and both flags reset, so the next onStart
            // binds again from scratch.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
		if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // View references are cleared so that setTrackTitle and updatePlaybackUi look them up
        // again after a restart.
        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info fetch and forgets the pending item; the service binding itself is
        // released in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause clears the flag again.
        retainingConfig = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Writes the keys onCreate reads back. The pending info item is written only when present, so
     * onCreate's getParcelable returns null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while the info dialog is showing; otherwise
        // the key is omitted and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes a playlist built only from this screen's path, modes and id, then starts an EXPAND
     * request naming the four resource arrays and the JSON file, with SAVE_AFTER_EXPANDING set.
     * The outcome returns as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the spinner
     * started at the end here.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29208.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio29208_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio29208/playlist_270504_214224_29208";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio29208_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29208_track_files);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29208_track_titles);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29208_track_descriptions);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29208_track_types);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29208_playlist.json");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

	//устанавливаем адаптер на основе текущего плейлиста и при необходимости запускаем автовоспроизведение
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
		// The adapter is created once, with this activity as context, click listener and
		// context-menu listener; later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio29208));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
				adapter.setPlaylist(playlist);
            }
        }

		// восстанавливаем последнюю позицию списка
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the row savePlaybackState stored under listIndex in the activity's own
            // preferences, or to the top when nothing was saved.
            int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both the playlist and a bound service; otherwise autoPlayIndex is kept so
        // onServiceConnected can use it later.
        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean alreadyPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));

                // The requested track starts only if the service is stopped, or paused on a
                // different playlist; a service that is playing, or paused on this playlist, is
                // left alone. The index is cleared either way, so the autoplay request is used
                // once.
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else
            {
                // Without an index, track 0 plays only when autoPlayPending is set, under the same
                // stopped-or-paused-elsewhere rule.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean alreadyPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClick(final int index)
    {
        // Negative indices from the adapter are ignored; any other index starts that track and
        // records a Play event.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        logAudioEvent();
        getString(R.string.Audio29208_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio29208");
    }

    /**
     * Marks the index current in the local playlist, then, if the adapter has an item there and a
     * service is bound, hands the playlist to the service and starts a play request. Without a
     * bound service nothing plays, although the local current index has already moved.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

		//получаем из адаптера трек по позиции
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, so the index must be an adapter position; a null
        // adapter or item stops the method after the index change.
        AudioItem item = (adapter == null) ? (null) : ((AudioItem)adapter.getItem(index));

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // retryCount is reset to 0; the start position travels as TRACK_INDEX in the
            // intent.
            audioService.retryCount = 0;
            // Autoplay is switched off before the explicit play request goes out.
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
            startService(playIntent);

            // titleView is dropped so the next setTrackTitle looks the view up again.
            titleView = null;

            // When no connection is active, the play intent is reused to bind again; the controls
            // are then refreshed from onServiceConnected rather than here.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, apart from the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return (getSharedPreferences("com.dalvitix.dev27.yorubabibleaudio.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and preferences, then
     * shows the message as a toast when it is non-empty; menu selections pass null and so get no
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after this sees the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the local playlist, the service's playlist, the indicator and
     * preferences, with the same toast rule as setRepeatMode. The local playlist is shuffled on
     * every switch to SHUFFLE.
     */
    private void setShuffleMode(final Playlist.PlaylistMode mode, final String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = (audioService != null) ? (audioService.getPlaylist()) : (null);
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;

            // The service's playlist is reshuffled only when there is no local playlist or its
            // order differs from the local one after the local shuffle, so an order that already
            // matches is not shuffled a second time.
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean canShuffle = false;

                if (playlist == null)
                {
                    canShuffle = true;
                }
                else
                {
                    canShuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (canShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The only writer here is setRepeatMode through
     * mode.name(), so valueOf maps the stored value back to a constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        // The fallback through the playlist, the service and then OFF is reached only when no
        // preferences object is returned.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return (mode);
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; setShuffleMode is
     * the only writer of the stored name.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(value);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return (mode);
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its state name and current
     * index in the activity's own preferences. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // An empty or not yet laid out list reports NO_POSITION, which is saved as 0, the top
            // row.
            int completelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisibleIndex == RecyclerView.NO_POSITION)
            {
                completelyVisibleIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", completelyVisibleIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu: the share item is pinned to the action bar or removed, and the
     * refresh item is kept only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // вставляем иконку с шарингом
        if (showShareIcon)
        {
            // The share item is shown as an action with the share icon whenever showShareIcon is
            // true.
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // показываем иконку refresh и запускаем отложенную анимацию
        if (needRefresh)
        {
            // Storing the refresh item lets a spinner requested before the menu existed, recorded
            // in progressWhenReady, start now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

	//configure the actual menu items based on the current operating mode of the page
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each menu opening and checks the entries matching the current modes: shuffle
        // off for SEQUENTIAL and on for any other mode, repeat single for ONE_TRACK, all for
        // ALL_TRACKS and off for anything else.
        final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            final SubMenu subShuffle = shuffle.getSubMenu();
            if (subShuffle != null)
            {
                final MenuItem shuffleSelection = subShuffle.findItem((getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ? (R.id.shuffle_mode_off) : (R.id.shuffle_mode_on));
                if (shuffleSelection != null)
                {
                    shuffleSelection.setChecked(true);
                }
            }
        }

        final MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            final SubMenu subRepeat = repeat.getSubMenu();
            if (subRepeat != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectionId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        selectionId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        selectionId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                final MenuItem repeatSelection = subRepeat.findItem(selectionId);
                if (repeatSelection != null)
                {
                    repeatSelection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // handled stays false for the shuffle entries and for repeat entries chosen without a
        // playlist, so those selections are also passed to the base class.
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // Refresh saves the list position first, then re-expands the playlist from its
                // sources and records two Refresh events.
                savePlaybackState();
                expandPlaylist();
                logAudioEvent();
                getString(R.string.Audio29208_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio29208");
				Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat changes need a playlist; without one the selection is not applied.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop goes through the service's own stop action; with no bound service
                    // nothing is sent, yet the item still counts as handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.share:
            {
                // Share text is chosen in order: the service's now-playing title plus the URI of a
                // remote current item; else a description of the playlist's current item; else a
                // listening line with the name TrackNames gives for currentTrackIndex.
                String infoText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    final String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is never used as a title to share. With title T and
                    // a remote URI U the text becomes the listening_to string filled with T, then
                    // a space and U.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        infoText = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (infoText.length() > 0)
                        {
                            infoText += " ";
                        }
                        infoText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    infoText = describeTrack(playlist.getCurrentItem());
                }

                if (infoText.length() == 0)
                {
                    final String appTitle = TrackNames.getName(this, currentTrackIndex);
                    infoText = getString(R.string.listening_to, appTitle);
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, infoText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This entry only shows the no-current-track toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        // Anything not handled above falls through to the base class.
        return(handled || super.onOptionsItemSelected(item));
    }

    /**
     * True only when a service is bound and its playlist is the same as the local one under
     * isSamePlaylist; most control updates and broadcast handling are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for a valid row. Each item's group id selects the action (6 info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the row position,
     * which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a device with telephony; notification,
            // alarm and share depend on their flags alone.
            if (ringtoneAllowed && hasPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // Item ids are row positions and group ids pick the action. An id of -1 and any unknown
        // group are handed to the base class; every known group returns true.
        int position = item.getItemId();
        if (position != -1)
        {
            final int index = position;
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 6:     // track info
                {
                    // Track info stores the item and shows dialog 3, whose onPrepareDialog starts
                    // the metadata fetch for pendingTrackItem.
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 19:   // delete file
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Deletion goes straight to the bound cache service, or as a DELETE
                            // intent to the cache service when none is bound.
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12:    // download file
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        // Downloads apply only to downloadable items that are not live streams;
                        // autoplay is off for a plain download.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 11:    // play file
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // the platform does not hand back an earlier PendingIntent for an
                            // equal intent, which with flags 0 would keep that earlier one's
                            // extras.
                            final int requestCode = IdGenerator.next();
                            final Playlist listPlaylist = playlist;
                            final String title = audioItem.title;

                            // Generate an intent to start play
                            final Intent playIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);
                            if (listPlaylist != null)
                            {
                                playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_ID", listPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_MANAGER_PREFIX", Audio29208_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TITLE", title);
                            }

                            // generate a load playlist intent...
                            final Intent loadPlaylistIntent = Audio29208_PlaylistManager.createLoadIntent(this, "Audio29208_playlist.json");
                            // The manager's load intent for the JSON file travels inside the play
                            // intent as a PendingIntent, along with the playlist id and the
                            // manager's action prefix.
                            playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            // Generate pending intent to start the service
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Without a PendingIntent the play cannot be scheduled, so a toast
                            // reports that the audio service could not be started.
                            if (pendingIntent != null)
                            {
                                // kickoff download, service will start when download completes...
                                if (cacheService != null)
                                {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    final Intent downloadIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                logAudioEvent();
                                getString(R.string.Audio29208_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio29208");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 18:    //сброс прогресса воспроизведения трека
                {
                    // Reset progress: if this row is the service's current track of this playlist,
                    // the player also seeks to 0; in both cases the cache's stored progress for
                    // the URI is set to 0 when a cache service is bound, and the list is redrawn.
                    if (audioService != null && playlist != null)
                    {
                        final boolean alreadyPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));

                        boolean listUpdated = false;
                        if (alreadyPlaying)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                final String uri = playlist.getUri(index);
                                cacheService.setProgress2(uri, 0);
                            }
                            listUpdated = true;
                        }
                        else if (cacheService != null)
                        {
                            final String uri = playlist.getUri(index);
                            cacheService.setProgress2(uri, 0);
                            listUpdated = true;
                        }

                        if (listUpdated)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 16:    //ставим проигрыватель на паузу
                {
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; requests for other rows are ignored.
                    if (audioService != null && playlist != null)
                    {
                        final boolean canPause = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));

                        if (canPause)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent checkIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(checkIntent);
                        }
                    }

                    break;
                }
                case 17:    // останавливаем проигрыватель
                {
                    if (audioService != null && playlist != null)
                    {
                        final boolean canPause = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));

                        if (canPause)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent checkIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(checkIntent);
                        }
                    }
                    break;
                }

                case 15:    // играть из списка
                {
                    // Play from list starts the row exactly like tapping it, including the Play
                    // event.
                    playTrack(index);

                    logAudioEvent();
                    getString(R.string.Audio29208_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio29208");
                    break;
                }
                case 14:
                {
                    playTrack(index);

                    logAudioEvent();
                    getString(R.string.Audio29208_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio29208");
                    break;
                }
                case 13:   // отмена загрузки
                {
                    if (playlist != null && cacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 4:     // share
                {
                    // Share uses describeTrack for the text; a missing item or playlist shows an
                    // error toast instead of opening the chooser.
                    if (shareAllowed)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String infoText = describeTrack(audioItem);

                                if (infoText.length() == 0)
                                {
                                    final String appTitle = TrackNames.getName(this, currentTrackIndex);
                                    infoText = getString(R.string.listening_to, appTitle);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, infoText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 3: // делаем звук на будильник(alarm sound)
                {
                    // Setting a system sound first needs the write-settings permission; if it is
                    // missing the settings-screen flow runs, otherwise the storage permission is
                    // checked next. The group numbers 3, 2 and 1 double as the permission request
                    // codes.
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(3, index);
                        }
                        else
                        {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 2: // делаем звук на уведомлении(notification sound)
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(2, index);
                        }
                        else
                        {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 1: // делаем звук на рингтон (ringtone)
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(1, index);
                        }
                        else
                        {
                            requestSettingsPermission(1, index);
                        }
                    }

                    break;
                }
                default:
                {
                    return (super.onContextItemSelected(item));
                }
            }
        }
        else
        {
            return(super.onContextItemSelected(item));
        }

        return (true);
    }

    /**
     * Second stage of the system-sound flow. It records the pending request, asks for
     * external-storage write access when missing, showing a rationale dialog first if the platform
     * suggests one, and otherwise calls setAsSound at once.
     */
    private void handleStoragePermission(final int requestCode, final int index)
    {
        // The pending fields let onRequestPermissionsResult, onActivityResult and the dialog
        // callbacks finish or reset this request; -1 in both means none is pending.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = index;

        // Check if we have been granted permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's OK starts the system permission request; cancel, back or
            // dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String promptText = getString(R.string.file_save_permission_request);
                showPermissionDialog(promptText,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The stored type is reused as the request code, so
                                    // onRequestPermissionsResult can route the answer back to the
                                    // same sound type.
                                    ActivityCompat.requestPermissions(Audio29208.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;

                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            }
            else
            {
                // Without a rationale the system permission dialog is requested directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Set the sound...
            switch (pendingPermissionType)
            {
                case 1:
                {
                    setAsSound(index, 1);
                    break;
                }
                case 2:
                {
                    setAsSound(index, 2);
                    break;
                }
                // Request code 3 (alarm) maps to sound type 4, the alarm value
                // getPermissionTypeName accepts; codes 1 and 2 map to types 1 and 2.
                case 3:
                {
                    setAsSound(index, 4);
                    break;
                }
            }
            // The request is finished once the sound has been set, so the pending fields return to
            // -1.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void showPermissionDialog(final String prompt,
                                      final DialogInterface.OnClickListener buttonListener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers back presses and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 are this screen's sound requests; a grant uses the row stored in
        // pendingPermissionTrack, and an empty result array, as for a cancelled request, counts as
        // denied.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, 1);
                }

                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, 2);
                }

                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, 4);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending fields are reset after every result, including codes passed on to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    // Request permission to write settings. This is needed for Marshmallow and higher.
    private void requestSettingsPermission(final int requestCode, final int index)
    {
        // Stores the request so onActivityResult can resume at handleStoragePermission after the
        // user returns from the settings screen opened with request code 50.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = index;

        String promptText = getString(R.string.write_settings_permission_request);
        showPermissionDialog(promptText,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Start the settings activity to enable permission...
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app's own
                            // package rather than the general list.
                            intent.setData(Uri.parse("package:" + "com.dalvitix.dev27.yorubabibleaudio"));
                            startActivityForResult(intent, 50);

                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;

                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    /**
     * API 23 and later check Settings.System.canWrite at run time; older versions have no such
     * runtime check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return(result);
    }

    /**
     * Called when an info task finishes. It clears the running task, then posts to the main
     * thread, where it replaces spinner dialog 3 with info dialog 2 after filling the fields
     * onPrepareDialog displays.
     */
    void fetchTrackInfo(final AudioItem trackItem, final ShoutcastMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio29208.this.removeDialog(3);

                    // A null value or the very instance returned by ShoutcastMetadata.empty()
                    // counts as no metadata; the title is then the item's title and the stream
                    // section stays empty.
                    if (metadata == null || metadata == ShoutcastMetadata.empty())
                    {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        final String EOL = System.getProperty("line.separator");

                        // An empty song title leaves the item title on its own.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            // Title T with song title S becomes T, two line separators, then S.
                            trackInfoTitle = trackItem.title + EOL + EOL + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = trackItem.title;
                        }

                        // Five lines joined by the platform line separator: online or offline from
                        // status != 0, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        final StringBuilder info = new StringBuilder()
                            .append(getString((metadata.status != 0) ? (R.string.metadata_status_online) : (R.string.metadata_status_offline))).append(EOL)
                            .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(EOL)
                            .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(EOL)
                            .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(EOL)
                            .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = info.toString();
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for every item shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be set before showDialog(2), because onPrepareDialog
                    // fills the dialog only while it is true.
                    showingTrackInfo = true;

                    showDialog(2);

                    // The event label calls the URI valid unless it equals lastBadHtml.
                    if (isNewTrackHtml(trackItem.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }

    }

    /**
     * True for any non-null URI other than lastBadHtml; a null URI never counts as new.
     */
    private boolean isNewTrackHtml(final String uri)
    {
        boolean result = (uri != null && !uri.equals(lastBadHtml));
        return(result);
    }

    /**
     * Dialog 2 shows track info through trackInfoView, kept in a field so onPrepareDialog and
     * onSaveInstanceState can reach its children; closing it by OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate spinner whose cancel aborts the running
     * fetch.
     */
    @Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;

		switch (id)
        {
            case 2:     // track info
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3:     // track metadata spinner
            {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog_base)
                        {
                            // Cancelling the spinner aborts the task and forgets the pending item;
                            // without a running task the cancel changes nothing here.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                // removeDialog discards the managed spinner, so the next
                                // showDialog(3) creates it anew.
                                removeDialog(3);
                            }
                        }
                    }
                );
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return (dialog);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Runs each time a managed dialog is shown. Dialog 2 is filled only while
                // showingTrackInfo is set and its view exists; each optional section appears with
                // its heading and divider only when its text is non-empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView trackInfoText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (trackInfoText != null)
                    {
                        // An empty or null title shows the track_has_no_title string in its place.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            trackInfoText.setText(trackInfoTitle);
                        }
                        else
                        {
                            trackInfoText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    {
                        // Artist, album, year, stream stats and description each use the same
                        // visible-or-gone rule, keyed on their own field.
                        final View heading = trackInfoView.findViewById(R.id.artist_heading);
                        final View line = trackInfoView.findViewById(R.id.artist_line);
                        final TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (artist != null)
                            {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (artist != null)
                            {
                                artist.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        final View heading = trackInfoView.findViewById(R.id.album_heading);
                        final View line = trackInfoView.findViewById(R.id.album_line);
                        final TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (album != null)
                            {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (album != null)
                            {
                                album.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        final View heading = trackInfoView.findViewById(R.id.year_heading);
                        final View line = trackInfoView.findViewById(R.id.year_line);
                        final TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (year != null)
                            {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (year != null)
                            {
                                year.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        final View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView stats = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (stats != null)
                            {
                                stats.setText(trackInfoShoutcast);
                                stats.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (stats != null)
                            {
                                stats.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        final View heading = trackInfoView.findViewById(R.id.description_heading);
                        final View line = trackInfoView.findViewById(R.id.description_line);
                        final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (description != null)
                            {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // The scroll is posted so it runs after the dialog lays out
                                    // the description, restoring the offset saved by
                                    // onSaveInstanceState.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (description != null)
                            {
                                description.setVisibility(View.GONE);
                            }
                        }
                    }

                }

                break;
            }
            case 3:
            {
                // Dialog 3 starts the fetch for pendingTrackItem; without one an error toast is
                // posted and an error event recorded.
                if (pendingTrackItem != null)
                {
                    final AudioItem trackItem = pendingTrackItem;

                    // Files get an info task: assets are opened as a file descriptor, other URIs
                    // go through the remote task. Both report to fetchTrackInfo through the
                    // listener.
                    if (!trackItem.type.isLiveStream())
                    {
                        pendingTrackItem = trackItem;

						TrackInfoMetadataListener callback = new TrackInfoMetadataListener(this, trackItem);

						//файл из assets читаем напрямую, иначе загружаем по uri
                        if (trackItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String urn = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path; for example
                                // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder))
                                {
                                    urn = folder + "/" + urn;
                                }
                                assetInfoTask.execute(getAssets().openFd(urn));
                            }
                            catch (final IOException e)
                            {
                                // If the asset cannot be opened the task is dropped and a fallback
                                // runnable is posted for the same item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new TrackInfoFallbackTask(this, trackItem));
                                }
                            }
                        }
                        else
                        {
                            RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(trackItem.uri);
                        }
                    }

					//для потока запрашиваем метаданные
					else {
                        // Live streams fetch stream metadata unless the URI equals lastBadHtml, in
                        // which case the info dialog opens at once with empty metadata.
                        if (isNewTrackHtml(trackItem.uri))
                        {
								String uri = trackItem.uri;
								pendingTrackItem = trackItem;

								TrackDownloadListener callback = new TrackDownloadListener(this, trackItem);
                            	MetadataFetchTask task = new MetadataFetchTask(callback);
								trackInfoTask = task;

							task.execute(uri);
                        }
                        else
                        {
                            fetchTrackInfo(trackItem, ShoutcastMetadata.empty());
                        }

                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorToast(this));
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
            }
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Request code 50 is the return from the write-settings screen. If permission is now
        // granted and a request is pending, the flow continues at the storage check; if not, the
        // pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    handleStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                // Denied - clear state...
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing telephony manager also
     * counts as having a phone.
     */
    private boolean hasPhone()
    {
        boolean result = false;

        final TelephonyManager tManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            result = true;
        }

        return(result);
    }

	//устанавливаем трек как рингтон, звук уведомления или будильника
    private void setAsSound(final int index, final int type)
    {
        // Requires mounted external storage, a playlist and a valid row index, each reported by
        // its own toast when missing. Types are 1 ringtone, 2 notification and 4 alarm.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
			if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? (playlist.getItem(index)) : (null);

                if (item != null)
                {
					//для потока установить звук нельзя
                    if (item.type.isLiveStream())
                    {
                        // Live streams cannot be set as a sound; the toast names the requested
                        // type through getPermissionTypeName.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getPermissionTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }

					//рингтон можно установить только на устройстве с телефоном
                    else if (hasPhone() || type != 1)
                    {
                        // Only ringtones require telephony. A valid request goes to
                        // SetRingtoneService with the item, the playlist folder and the type, and
                        // the service's reply arrives through the SetRingtoneService broadcasts
                        // registered in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }

                }

                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getPermissionTypeName(type)),
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException, so callers must pass only these three.
     */
    private String getPermissionTypeName(final int type)
    {
        String result;

        switch (type)
        {
            case 1:
            {
                result = getString(R.string.ringtone);
                break;
            }

            case 2:
            {
                result = getString(R.string.notification_sound);
                break;
            }

            case 4:
            {
                result = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return(result);
    }

    /**
     * Builds share text from an item, always wrapped in the listening_to string. With no title the
     * URI alone is used, and with neither a title nor a URI the string is filled with empty text.
     */
    private String describeTrack(final AudioItem item)
    {
        String infoText = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Album, artist and year are added in that order inside parentheses, separated by
                // commas; for example title T with album A, no artist and year Y gives "T (A, Y)".
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            title += artist;
                            if (haveYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (haveYear)
                        {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // A remote item's URI is appended after a space, so the shared text points at the
                // stream or file.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                infoText = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                infoText = item.uri;
            }
        }

        return(getString(R.string.listening_to, infoText));
    }

    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int viewId = view.getId();
            if (viewId == R.id.play)
            {
                // Play hands the local playlist to the service and asks for its current index, or
                // 0 without a playlist; with no bound service the press does nothing.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TRACK_INDEX", (playlist != null) ? (playlist.getCurrentIndex()) : (0));
                    playIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    logAudioEvent();
                    getString(R.string.Audio29208_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio29208");
                    return;
                }
            }

            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }

            else if (viewId == R.id.prev)
            {
				// When the service plays this playlist the request goes to it; otherwise only the
				// local current index moves back and the list is redrawn, without starting
				// playback.
				boolean isAlreadyPlaying = isPlayingPlaylist();
				//если играет этот плейлист, то переходим к предыдущему треку в сервисе
                if (isAlreadyPlaying && (audioService != null))
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }

				// назад на 1
                else if (playlist != null)
                {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
					// Нет плейлиста
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (viewId == R.id.next)
            {
                // Same rule as prev: the service advances when it plays this playlist, otherwise
                // the local index moves forward as a manual advance without starting playback.
                boolean isAlreadyPlaying = isPlayingPlaylist();

                if (isAlreadyPlaying && (audioService != null))
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }

				else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
					// Нет плейлиста
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }

            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and switches shuffle off.
                final Playlist.PlaylistMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            }
			//переключаем режим повтора
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
					// повторение текущей песни
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                    case ONE_TRACK:
					// повторение всех песен
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                    case ALL_TRACKS:
					// повторение отключено
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }

    }

    /**
     * Set in onCreate and used for every receiver registration and removal.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Content view of dialog 2, created in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts of the info dialog, filled by fetchTrackInfo and carried across
     * recreation through the saved bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheSyncTask;

    private TrackInfoTask cacheClient;
    private boolean cacheBound;

    /**
     * Both references come from the binders in the connection callbacks; audioService is also
     * cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Текущий плейлист. Может отличаться от того, который воспроизводит AudioService
     */
    private Playlist playlist;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    int currentTrackIndex = -1;

    /**
     * A sound request awaiting a permission answer: the request code 1 to 3 and the row index,
     * both -1 when none is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * 0xDFFFFFFF is white with alpha 0xDF (223 of 255), used until applyThemeColors assigns theme
     * colors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private int musicControlsColor;

    /**
     * serviceBound is set by onServiceConnected and bindRequested by the bind calls; onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Restored from the bundle or recomputed from the resource arrays; onRestart and onStop act
     * only when it is true.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareIcon = true;
    private boolean blinkVisible = false;

    private TextView totalTimeView;
    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView titleView;
    private String statusText;
    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables can
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * -1 means no autoplay; otherwise an index from the AutoPlayTrack extra, used once by
     * refreshAdapter or onServiceConnected, whichever first finds both playlist and service.
     */
    private int autoPlayIndex = -1;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshAnimation only records a
     * request while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * The running info task, cancelled by the spinner's cancel and in onDestroy.
     */
    TrackInfoTask2 trackInfoTask;
    AudioItem pendingTrackItem;

    boolean showingTrackInfo;

    /**
     * volatile so a value written on one thread is visible on others.
     */
    volatile String lastBadHtml;
    /**
     * progressWhenReady records a spinner requested before the menu existed; needRefresh keeps the
     * refresh menu item.
     */
    private boolean progressWhenReady;
    private boolean needRefresh;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * On connect, the local playlist is matched against the service's playlist, pending autoplay
     * starts, and the mode indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            //берем аудио сервис из привязки
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // audioService may be null after this assignment, which the following null checks
            // allow for.
            serviceBound = true;

            updatePlaybackUi();

            // A paused playback of this playlist keeps a steady time label rather than a blinking
            // one.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.stop();
                }
            }

            if (playlist != null && audioService != null)
            {
                final Playlist listPlaylist = audioService.getPlaylist();
                if (listPlaylist != null && listPlaylist.size() != 0)
                {
                    // The service's playlist replaces the local one only when isSamePlaylist
                    // matches, so the adapter shows the service's current position; a different
                    // non-empty playlist keeps playing and the local one stays separate.
                    if (playlist.isSamePlaylist(listPlaylist))
                    {
                        // берем плейлист сервиса, чтобы сохранить позицию воспроизведения
                        playlist = listPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(listPlaylist);
                        }
                    }
                }
                else
                {
                    // у сервиса еще нет плейлиста - передаем ему наш
                    audioService.setPlaylist(playlist);
                    // A service with no playlist or an empty one receives the local playlist.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Unlike refreshAdapter, autoplay here does not check whether the service is
                // stopped or paused before playing.
                if (autoPlayIndex >= 0) {

                    playTrack(autoPlayIndex);

                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {

                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        	cacheBound = true;

			// The shared cache file is selected first and this screen's file is merged into it
			// afterwards, in that order.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio29208_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
			cacheBound = false;
			cacheClient = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; startBlink and the
     * pause handling start and stop it.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position to the seek bar and label, then reschedules itself after 1000 ms
     * while the service is playing, so the updates end once playback stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 shows 0:00; setProgress clamps the -1 to the bar's minimum.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }

        }
    };

    // приводит плейлист сервиса в соответствие с новым плейлистом и передает его сервису
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Returns without changes unless a service is bound and the new playlist is not null. A
        // service with no playlist simply receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                // Playlist.sync() runs before the comparisons below.
                Playlist.sync();

                // When the service's playlist does not match the field, the service's position is
                // carried over, but only for the same playlist; an unrelated playlist makes the
                // method return without handing anything over.
                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service playlist's own index is kept only if the item there is the
                    // service's current item; otherwise that item is looked up in the new
                    // playlist.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // The lookup tries the item first, then its URI. For example, if the
                            // service's list has index -1 but its current item sits at position 7
                            // in the new list, 7 becomes current.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                // match by URI
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or outside the new list leaves the new playlist's current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto the new playlist before the
                // handover.
                newPlaylist.state = audioService.getState();
            }

            // The handover resets retryCount to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Starts a LOAD request for the JSON file with the given maximum age; the result returns as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMs)
    {
        //отправляем интент для загрузки плейлиста с помощью Audio29208_PlaylistManager
        final Intent pmIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29208.PlaylistManager.action.LOAD", null, this, Audio29208_PlaylistManager.class);
        pmIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29208_playlist.json");
        pmIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(pmIntent);
    }

    private void savePlaylist()
    {
        final Intent pmIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29208.PlaylistManager.action.SAVE", null, this, Audio29208_PlaylistManager.class);
        pmIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.FILENAME", "Audio29208_playlist.json");
        // The SAVE intent carries only the file name, so the playlist is handed to the manager
        // through setCurrentPlaylist first.
        Audio29208_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // Exactly one of play and pause is shown: pause only while playing and while the service
        // holds this playlist, so another playlist's playback shows play here.
        final boolean showPause = (isPlaying && isPlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(final Playlist.PlaylistMode mode)
    {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // SHUFFLE is marked by the accent color and keeps the current drawable; SEQUENTIAL and
            // any other mode get the shuffle drawable in the tint color.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the tint color; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode)
    {
        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            // A single Toast is reused, so a new message replaces the one on screen instead of
            // queueing behind it.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

	//обновление элементов управления воспроизведением
    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call because onStop clears the field; without a seek
        // bar in the layout nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
        {
			//если сервиса нет или он играет другой плейлист - сбрасываем интерфейс
            if (audioService == null || isPlayingPlaylist() == false)
            {
                // With no service, or one playing another playlist, the controls reset to the
                // no-track state with the time blinking and the list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
			else
            {
                // Here the service plays this playlist; the bar's maximum is the track duration,
                // so positions from the service map directly onto it.
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is shown only when the title view is not cached, no text
                    // was set, or the label shows the no-track string; other text already on
                    // screen is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

					int position = audioService.getCurrentPosition();
					// A position or duration of -1 is shown as 0:00.
					if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
					else
                    {
                        // set progress to 0 on error
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

					int duration = audioService.getDuration();
					if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
					else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second position updates while playing.
                    if (audioService.isPlaying())
                    {
						seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
				else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags seek the player, and
                // only while it plays this playlist; the time label follows the drag whenever a
                // service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
					public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
						boolean updateUi = (fromUser && (audioService != null));
						if (updateUi)
                        {
                            final boolean isPlaylist = (isPlayingPlaylist());

							if (isPlaylist)
                            {
                                audioService.seekTo(progress);
                            }

							setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

				// The play and pause buttons finish in line with the service's current state.
				final boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
            }
        }
    }

	//заголовок
    private void setTrackTitle(final String text)
    {
        // statusText mirrors the label so onSaveInstanceState can save it and the handlers can
        // compare it with the no-track string, even when the title view is missing.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

	//общее время воспроизведения
    private void setTotalTime(final String text)
    {
        // The total-time view is looked up once and cached.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

	//текущая позиция воспроизведения
    private void setCurrentTime(final String text)
    {
        // setCurrentTime is what first caches currentTimeView, which startBlink and the blinker
        // require.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

	//мигание текущего времени
    private void startBlink()
    {
        // Blinking starts only once setCurrentTime has cached the label; the label is made visible
        // at the start of each blink run.
        if (blinker != null && currentTimeView != null)
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    // starts the refresh animation, or defers it until the menu item exists
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Expanding the action view shows the spinner, and the recorded request is cleared
            // because it has now been served.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
            return;
        }
        // With no menu item yet the request is only recorded; onCreateOptionsMenu calls this
        // method again once the item exists.
        progressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing progressWhenReady also drops a spinner request still waiting for the menu.
        progressWhenReady = false;
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

}

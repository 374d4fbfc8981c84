/*
 * An Android service that tracks, for the selected cache file, which audio URIs are queued,
 * downloading, downloaded or failed, and sends the real work to helper services. FileDownloader
 * fetches audio, AudioCacheLoader and AudioCacheSaver read and write a cache file, and
 * AudioCacheUpdater records a download in a file other than the selected one. Each helper reports
 * back through local broadcasts, which four inner receivers turn into map updates and the
 * service's own broadcasts. State shared by every path is the current map, the selected file name,
 * a set of pending URIs and a job counter that holds the service in the foreground while downloads
 * run. onCreate must run before any download, load or save, because it creates the broadcast
 * manager, the notification channel and the receivers.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dalvitix.dev27.yorubabibleaudio.AudioCacheMap.DeleteCallback;
import com.dalvitix.dev27.yorubabibleaudio.CacheItem.CacheState;
import com.dalvitix.dev27.yorubabibleaudio.FileDeleteTask.FileDeleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it through onBind or through intents to onStartCommand, and both routes end in the
 * same download, save and load methods.
 */
public class AudioCacheService extends Service implements TrackInfoTask {
    /**
     * Handles AudioCacheUpdater results, which follow a download that finished while a different
     * cache file was selected, as forwarded by FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PendingIntent autoplayIntent;
            if ("com.dalvitix.dev27.yorubabibleaudio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // The autoplay PendingIntent is sent before the pending entry is cleared, so
                    // playback can start as soon as the file is recorded.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // a cancelled autoplay intent is ignored
                            }
                        }
                    }
                    // Only a URI that is still pending holds a job from enqueueDownload, so only
                    // then is releaseJob called. A URI that is no longer pending still gets its
                    // DOWNLOADED broadcast, but no job is released twice.
                    if (AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingUris != null) {
                            AudioCacheService.this.pendingUris.remove(uri);
                            // An empty pending set is replaced by null; addPending recreates it on
                            // demand, and isPending treats null as "nothing pending".
                            if (AudioCacheService.this.pendingUris.isEmpty()) {
                                AudioCacheService.this.pendingUris = null;
                            }
                        }
                        AudioCacheService.this.notifyDownloaded(uri, path);
                        AudioCacheService.this.releaseJob();
                    } else {
                        AudioCacheService.this.notifyDownloaded(uri, path);
                    }
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                    if (AudioCacheService.this.pendingUris != null) {
                        AudioCacheService.this.pendingUris.remove(uri);
                        if (AudioCacheService.this.pendingUris.isEmpty()) {
                            AudioCacheService.this.pendingUris = null;
                        }
                    }
                    AudioCacheService.this.releaseJob();
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                    if (AudioCacheService.this.pendingUris != null) {
                        AudioCacheService.this.pendingUris.remove(uri);
                        if (AudioCacheService.this.pendingUris.isEmpty()) {
                            AudioCacheService.this.pendingUris = null;
                        }
                    }
                    AudioCacheService.this.releaseJob();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load: a plain load of the selected file,
     * and a merge-and-delete load started by loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev27.yorubabibleaudio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // Merge path: the map loaded from fileName is folded into the current data,
                    // and the file it came from is deleted.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean merged = false;
                        if (fileName.length() > 0) {
                            // Merging the selected file into itself is skipped; loadAndMerge also
                            // refuses it, so this check covers a selection that changed while the
                            // load ran.
                            if (!fileName.equals(AudioCacheService.this.currentFileName)) {
                                // The loaded map is looked up in the static registry by fileName;
                                // if nothing is registered, merged stays false and no LOADED
                                // broadcast is sent.
                                AudioCacheMap registeredCache = AudioCacheService.getRegisteredCache(fileName);
                                if (registeredCache != null) {
                                    // The callbacks are rewired so deletes and status changes in
                                    // the adopted map reach this service instead of whatever was
                                    // attached before.
                                    registeredCache.deleteCallback = AudioCacheService.this.cacheListener;
                                    registeredCache.statusListener = AudioCacheService.this.statusBroadcaster;
                                    // registeredCache.mergeFrom receives the current map, unless
                                    // the two are the same object or there is no current map.
                                    if (!(registeredCache == AudioCacheService.this.cacheMap || AudioCacheService.this.cacheMap == null)) {
                                        registeredCache.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    // The adopted map becomes current and is registered under the
                                    // selected file name, so its contents are saved to the
                                    // selected file from now on, not to the merged one.
                                    AudioCacheService.this.cacheMap = registeredCache;
                                    AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, which is where the merged cache file is
                                    // looked for.
                                    File fileStreamPath = AudioCacheService.this.getFileStreamPath(fileName);
                                    String path = fileStreamPath.getAbsolutePath();
                                    if (fileStreamPath.exists()) {
                                        // the merged cache file is no longer needed; the result is ignored
                                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteListener() {
                                            @Override
                                            public void onComplete(boolean success) {
                                            }
                                        });
                                        fileDeleteTask.execute(path);
                                    }
                                    // Marking the file as not found makes loadAndMerge skip it
                                    // from now on, and removing it from the registry drops the
                                    // map's old name.
                                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                    if (AudioCacheService.registry != null) {
                                        AudioCacheService.registry.remove(fileName);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        // Stamping lastSaveTime makes hasChanged true, so the merged result is
                        // written out at the next releaseJob that ends the last job, or in
                        // onDestroy.
                        if (merged) {
                            AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                            AudioCacheService.this.notifyLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // loadingFileName is cleared only after this call. So if no map is
                        // registered under fileName, the startLoad inside switchCache sees the
                        // same name and does not start a second load.
                        AudioCacheService.this.switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }
                        AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                        AudioCacheService.this.notifyLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.notifyCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file during a merge is not an error for the user; it is only marked so
                // later merges skip it.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.notifyError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are silent; only an error in the in-flight plain load is
                // broadcast and clears loadingFileName.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.notifyError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results; a save ends by success, cancel or error, and each ends the
     * same way.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev27.yorubabibleaudio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // lastLoadTime records when a save last completed, and hasChanged compares it
                    // with lastSaveTime, which status changes, loads and merges stamp.
                    AudioCacheService.this.lastLoadTime = System.currentTimeMillis();
                    AudioCacheService.this.notifySaved(fileName);
                    AudioCacheService.this.savingFileName = "";
                    // After any outcome of the save, a file name waiting in queuedFileName is
                    // loaded and the queue is cleared.
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.notifyCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.notifyError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. The cache file stamped on the download request decides
     * whether the event belongs to the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            boolean isCurrentFile;
            // endsJob starts true and is cleared only in the DOWNLOADED branch, for a download
            // that never held a job in this service.
            boolean endsJob = true;
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // isCurrentFile is true when the event belongs to the cache file currently selected.
            // Events for other files are still handled when the current map already holds the URI.
            if (cacheFileName == null || !cacheFileName.equals(AudioCacheService.this.currentFileName)) {
                isCurrentFile = false;
            } else {
                isCurrentFile = true;
            }
            String uri;
            if ("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra(EXTRA_FROM_URI);
                // For another file's download, the event is still applied when the current map
                // contains the URI, since the same URI can appear in several cache files.
                if (uri != null && uri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(uri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheState.DOWNLOADING);
                    // The URI may already be in the set from enqueueDownload; the set ignores the
                    // duplicate.
                    AudioCacheService.this.addPending(uri);
                    AudioCacheService.this.notifyDownloading(uri, toPath);
                }
            }
            // This is a separate if, not an else-if, but each intent has a single action, so at
            // most one of the two branches runs.
            if ("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cacheMap.contains(uri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the status, so a listener woken by the
                        // status change already sees the file as downloaded.
                        AudioCacheService.this.cacheMap.setDownloaded(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // a cancelled autoplay intent is ignored
                                }
                            }
                        }
                        // Example: a download starts under file A, so activeJobs is 1 and the URI
                        // is pending. The user selects B, and B's map also contains the URI.
                        // DOWNLOADED arrives with isCurrentFile false, but isPending is true, so
                        // the job is still released and activeJobs returns to 0.
                        if (!(isCurrentFile || AudioCacheService.this.isPending(uri))) {
                            endsJob = false;
                        }
                        // The pending entry is cleared before DOWNLOADED is broadcast, so a
                        // listener calling isPending sees the download as finished.
                        if (AudioCacheService.this.pendingUris != null) {
                            AudioCacheService.this.pendingUris.remove(uri);
                            if (AudioCacheService.this.pendingUris.isEmpty()) {
                                AudioCacheService.this.pendingUris = null;
                            }
                        }
                        AudioCacheService.this.notifyDownloaded(uri, toPath);
                        if (endsJob) {
                            AudioCacheService.this.releaseJob();
                        }
                    }
                    // downloads for another cache file are recorded in that file
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFileName != null && !cacheFileName.isEmpty() && !uri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.dalvitix.dev27.yorubabibleaudio.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, so autoplay flags and
                                // the autoplay PendingIntent travel on. The explicit extras that
                                // follow take precedence over copied ones with the same keys.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                            updateIntent.putExtra(EXTRA_KEY, uri);
                            updateIntent.putExtra(EXTRA_PATH, toPath);
                            // startForegroundService is used so the updater can start even when
                            // the app is in the background on newer Android versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(uri))) {
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    // The byte counts are narrowed to int because
                    // NotificationCompat.Builder.setProgress takes int values.
                    int progress = (int) progressBytes;
                    int max = (int) totalBytes;
                    String fileName = "";
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (toPath != null) {
                        // Only the last path segment is shown, for example "a/b/c.mp3" gives
                        // "c.mp3". A backslash is used as the separator only when there is no
                        // slash, and a path with neither is shown whole.
                        int separatorIndex = toPath.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = toPath.lastIndexOf('\\');
                        }
                        if (separatorIndex >= 0) {
                            fileName = toPath.substring(separatorIndex + 1);
                        } else {
                            fileName = toPath;
                        }
                    }
                    // The same notification id as startForeground is used, so progress replaces
                    // the foreground notification instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress(max, progress, false).build());
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(uri))) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheState.CANCELLED);
                    // A cancel releases a job only if this service counted one: the download was
                    // tagged with the current file, or the URI is still pending.
                    if (isCurrentFile || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingUris != null) {
                            AudioCacheService.this.pendingUris.remove(uri);
                            if (AudioCacheService.this.pendingUris.isEmpty()) {
                                AudioCacheService.this.pendingUris = null;
                            }
                        }
                        AudioCacheService.this.releaseJob();
                    }
                }
            } else if ("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(uri))) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheState.ERROR);
                    // isCurrentFile was computed before this point, so reading the message does not
                    // change which cache the event belongs to.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.notifyError();
                    } else {
                        // Here the downloader's message goes out under the file extra, whereas
                        // notifyErrorMessage puts the URI there and the message under its own key.
                        LocalBroadcastManager localBroadcastManager = AudioCacheService.this.broadcastManager;
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra(EXTRA_FILE, errorMessage);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    if (isCurrentFile || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingUris != null) {
                            AudioCacheService.this.pendingUris.remove(uri);
                            if (AudioCacheService.this.pendingUris.isEmpty()) {
                                AudioCacheService.this.pendingUris = null;
                            }
                        }
                        AudioCacheService.this.releaseJob();
                    }
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM change nothing there.
     */
    public static final String ACTION_DELETE = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.DOWNLOAD";
    public static final String ACTION_LOAD_CACHE = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.action.START";
    /**
     * Local broadcasts this service sends; receivers must include the DEFAULT category, which
     * every send adds.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.dalvitix.dev27.yorubabibleaudio.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_MERGE_AND_DELETE = "com.dalvitix.dev27.yorubabibleaudio.extra.MERGE_AND_DELETE";
    /**
     * The same keys are used both to build requests to the helper services and to read the
     * broadcasts they send back.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.dalvitix.dev27.yorubabibleaudio.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILE = "com.dalvitix.dev27.yorubabibleaudio.extra.FILE";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI";
    private static final String EXTRA_KEY = "com.dalvitix.dev27.yorubabibleaudio.extra.KEY";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.dalvitix.dev27.yorubabibleaudio.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_OVERWRITE = "com.dalvitix.dev27.yorubabibleaudio.extra.OVERWRITE";
    private static final String EXTRA_PATH = "com.dalvitix.dev27.yorubabibleaudio.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.dalvitix.dev27.yorubabibleaudio.extra.PROGRESS_BYTES";
    private static final String EXTRA_STATUS = "com.dalvitix.dev27.yorubabibleaudio.extra.STATUS";
    private static final String EXTRA_TIMESTAMP = "com.dalvitix.dev27.yorubabibleaudio.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.dalvitix.dev27.yorubabibleaudio.extra.TO_PATH";
    private static final String EXTRA_TOTAL_BYTES = "com.dalvitix.dev27.yorubabibleaudio.extra.TOTAL_BYTES";
    /**
     * Static, so maps survive across service instances; the maps are keyed by cache file name and
     * shared with the loader and saver paths.
     */
    private static Map<String, AudioCacheMap> registry;
    /**
     * Counts downloads started through enqueueDownload that are not finished; releaseJob clamps it
     * at zero.
     */
    private int activeJobs;
    private DeleteCallback cacheListener;
    /**
     * The map for currentFileName; onDestroy sets it to null, and every public accessor checks for
     * that.
     */
    AudioCacheMap cacheMap;
    private String currentFileName;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private StatusListener externalStatusListener;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * An empty string means no load is in flight; startLoad uses it to avoid loading the same file
     * twice.
     */
    private String loadingFileName;
    /**
     * Time of the last completed save; see hasChanged.
     */
    private long lastLoadTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Service-wide, not per file, so a download keeps its pending entry when the selected file
     * changes; null means empty.
     */
    private Set<String> pendingUris;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * An empty string means no save is in flight; startSave refuses to start a second save for the
     * same name.
     */
    private String savingFileName;
    private StatusListener statusBroadcaster;
    /**
     * Time of the last change to the data, stamped by every status change, every load and every
     * merge.
     */
    private long lastSaveTime;
    /**
     * A file to load after the running save ends; an empty string means none.
     */
    private String queuedFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Runs before onCreate, so the initial map has a delete callback but no status listener until
     * onCreate attaches statusBroadcaster.
     */
    public AudioCacheService() {
        this.currentFileName = "";
        this.queuedFileName = "";
        this.cacheListener = new DeleteCallback() {
            @Override
            public void onDeleted(String uri, String path, boolean success) {
                // A failed delete is reported with a localized message that contains the path.
                if (success) {
                    AudioCacheService.this.notifyDeleted(uri, path);
                } else {
                    AudioCacheService.this.notifyErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
                }
            }
        };
        this.cacheMap = new AudioCacheMap(this.cacheListener);
        this.statusBroadcaster = new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheState cacheState) {
                // Every status change counts as unsaved data by stamping lastSaveTime.
                AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                LocalBroadcastManager localBroadcastManager = AudioCacheService.this.broadcastManager;
                Intent intent = new Intent();
                intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
                intent.addCategory("android.intent.category.DEFAULT");
                // The state travels as its enum name, and the URI goes under the file extra.
                intent.putExtra(EXTRA_STATUS, cacheState.name());
                intent.putExtra(EXTRA_FILE, uri);
                localBroadcastManager.sendBroadcast(intent);
                if (AudioCacheService.this.externalStatusListener != null) {
                    AudioCacheService.this.externalStatusListener.onStatusChanged(uri, cacheState);
                }
            }
        };
    }

    /**
     * A null map removes the entry, and a null or empty file name is ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (registry == null) {
                registry = new ConcurrentHashMap<>();
            }
            if (registry == null) {
                return;
            }
            if (map != null) {
                registry.put(fileName, map);
            } else {
                registry.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getRegisteredCache(String fileName) {
        // Returns null for an empty name or when nothing has been registered yet.
        if (fileName == null || fileName.length() <= 0 || registry == null) {
            return null;
        }
        return registry.get(fileName);
    }

    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Mode 0 is Context.MODE_PRIVATE. Each missing file gets a boolean under "notfound_"
            // plus its name, and loadAndMerge reads the same key.
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes asynchronously, and the in-memory preferences are updated at
                    // once, so loadAndMerge sees the mark immediately.
                    editor.apply();
                }
            }
        }
    }

    public IBinder onBind(Intent intent) {
        // The binder wraps this instance, so bound clients call the public methods directly.
        return new ServiceBinder<>(this);
    }

    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; earlier versions use the channel id in
        // getNotificationBuilder without a registered channel.
        if (Build.VERSION.SDK_INT >= 26) {
            // VISIBILITY_SECRET keeps download progress off the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // AudioCacheMap.EMPTY is replaced by a real map so downloads have somewhere to record
        // their state.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.cacheListener);
        }
        this.cacheMap.statusListener = this.statusBroadcaster;
        // Each receiver is created and registered once; the null checks keep a repeated onCreate
        // from registering twice.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // A save name left over from a previous instance is cleared so startSave is not
                // blocked.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev27.yorubabibleaudio.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev27.yorubabibleaudio.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    private void saveIfChanged() {
        // Example: a change at time 1000 after the last save ended at 900 starts a save; if the
        // save ended at 1200, nothing is done.
        if (hasChanged()) {
            startSave(this.currentFileName, this.cacheMap);
        }
    }

    private void saveCache(String fileName) {
        // Always saves, unlike saveIfChanged; selectFile and ACTION_SAVE_CACHE use it.
        startSave(fileName, this.cacheMap);
    }

    /**
     * Ends one job. The counter is clamped at zero. When the last job ends, pending changes are
     * saved and the foreground state ends; true also removes the notification.
     */
    private void releaseJob() {
        this.activeJobs--;
        if (this.activeJobs <= 0) {
            this.activeJobs = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void startSave(String fileName, AudioCacheMap map) {
        // A save of the name already being saved is skipped; a save of a different name replaces
        // savingFileName, so only that save's broadcasts are then matched.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is published in the static
            // registry under that name first.
            registerCache(fileName, map);
            intent.putExtra(EXTRA_FILENAME, fileName);
            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoad(String fileName) {
        // A repeated request for the file already loading is ignored until its LOADED, CANCELLED
        // or error broadcast clears loadingFileName.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            this.loadingFileName = fileName;
            startService(intent);
            // Loading a file that was queued consumes the queue entry.
            if (fileName.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }
        }
    }

    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            // files already known to be missing are skipped
            boolean notFound = false;
            // Files marked by markNotFound are never requested again, which saves a service start
            // for each known-missing file.
            if (fileName.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", 0);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            // The selected file is never merged into itself.
            if (!notFound && !fileName.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                // The merge flag makes AudioCacheLoaderReceiver adopt and delete the file instead
                // of treating the load as a selection.
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * With no registered map, an empty one is created, registered and loaded; its LOADED broadcast
     * calls back here with merge true. With a registered map, merge true merges the current
     * entries into it.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap registeredCache = getRegisteredCache(fileName);
        if (registeredCache == null) {
            // The new empty map gets both listeners at once, so status changes made while the load
            // runs are broadcast.
            this.cacheMap = new AudioCacheMap(this.cacheListener);
            this.cacheMap.statusListener = this.statusBroadcaster;
            registerCache(fileName, this.cacheMap);
            startLoad(fileName);
        } else {
            registeredCache.deleteCallback = this.cacheListener;
            registeredCache.statusListener = this.statusBroadcaster;
            if (merge && this.cacheMap != null && registeredCache != this.cacheMap) {
                registeredCache.mergeFrom(this.cacheMap);
            }
            this.cacheMap = registeredCache;
        }
        // currentFileName changes last, after the map has been swapped and any load has started.
        this.currentFileName = fileName;
    }

    public final void selectFile(String fileName) {
        // An empty name is ignored; a null name throws on the length call.
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                // Before any file is selected, entries gathered without a file are merged into the
                // new file's map instead of being dropped.
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                } else {
                    // The outgoing map is registered and saved under its own name before the
                    // switch, so its entries are not lost.
                    registerCache(this.currentFileName, this.cacheMap);
                    saveCache(this.currentFileName);
                }
            }
            // Reached after the current file was saved, or when there is no map, as after
            // onDestroy; no merge is done in that case.
            switchCache(fileName, false);
        }
    }

    private boolean hasChanged() {
        // A strictly later change time means unsaved data; equal stamps count as saved.
        return this.lastSaveTime > this.lastLoadTime;
    }

    private void addPending(String uri) {
        if (this.pendingUris == null) {
            this.pendingUris = new ArraySet<>();
        }
        // ArraySet keeps the set small for the few downloads that run at once and ignores
        // duplicates.
        this.pendingUris.add(uri);
    }

    final boolean isPending(String uri) {
        // Null URIs and an absent set both read as not pending.
        return (this.pendingUris == null || uri == null || !this.pendingUris.contains(uri)) ? false : true;
    }

    public final boolean download(String uri) {
        // A plain download: no overwrite, no autoplay, no callback intent.
        return enqueueDownload(uri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused for startForeground and for progress updates;
        // setOnlyAlertOnce keeps the frequent updates quiet.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        // A second request for a pending URI succeeds without counting another job or redrawing
        // the notification.
        if (isPending(uri)) {
            return true;
        }
        // The service goes to the foreground before the count rises, and every path below that
        // does not queue a download calls releaseJob to undo the count.
        startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());
        this.activeJobs++;
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            // Example: for a URI already cached whose file still exists, the status becomes READY,
            // ALREADY_IN_CACHE is broadcast and the job ends at once. If the file is gone, the URI
            // is downloaded again.
            if (!overwrite && this.cacheMap.isCached(uri)) {
                String filePath = this.cacheMap.getFilePath(uri);
                if (new File(filePath).exists()) {
                    this.cacheMap.setStatus(uri, CacheState.READY);
                    LocalBroadcastManager localBroadcastManager = this.broadcastManager;
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, filePath);
                    localBroadcastManager.sendBroadcast(intent);
                    releaseJob();
                    return true;
                }
            }
            // When caching is turned off, nothing is queued; the method falls through to
            // releaseJob and returns false.
            if (CacheSettings.isCacheEnabled()) {
                this.cacheMap.setStatus(uri, CacheState.QUEUED);
                // The cache directory is created on every request so the downloader can write into
                // it.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The file name must be stored in the map before getFilePath is called, because
                // the target path is read back from the map.
                String fileName = this.cacheMap.createFileName(uri);
                this.cacheMap.setFileName(uri, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, uri);
                downloadIntent.putExtra(EXTRA_TO_PATH, this.cacheMap.getFilePath(uri));
                downloadIntent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // Tagging the request with the selected file lets FileDownloaderReceiver tell this
                // map's downloads from others.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                // An HTML reply is rejected, since it cannot be the audio that was asked for.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dalvitix.dev27.yorubabibleaudio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // The URI becomes pending only after the request is sent. The job counted above is
                // released by FileDownloaderReceiver when the download ends.
                addPending(uri);
                return true;
            }
        }
        releaseJob();
        return false;
    }

    public final void cancelDownload(String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            CacheState state = this.cacheMap.getStatus(uri);
            // Only queued or running downloads are cancelled; the outcome arrives later as a
            // CANCELLED broadcast.
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean deleteCache(final String uri) {
        // Returns false when nothing can be deleted: no map, no URI, caching turned off, or the
        // URI is not cached.
        if (this.cacheMap == null || uri == null || uri.length() <= 0 || !CacheSettings.isCacheEnabled()) {
            return false;
        }
        if (!this.cacheMap.isCached(uri)) {
            return false;
        }
        final String filePath = this.cacheMap.getFilePath(uri);
        // A cached entry without a path counts as deleted, and its state is left unchanged.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        if (new File(filePath).exists()) {
            // The file is deleted in a FileDeleteTask, and the map is updated only in its
            // callback, after the delete succeeds.
            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteListener() {
                @Override
                public void onComplete(boolean success) {
                    if (success) {
                        AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheState.READY);
                        AudioCacheService.this.notifyDeleted(uri, filePath);
                        return;
                    }
                    AudioCacheService.this.notifyErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{filePath}));
                }
            });
            fileDeleteTask.execute(filePath);
            return true;
        }
        // The file is already gone, so only the map is reset and no DELETED broadcast is sent.
        this.cacheMap.setDownloaded(uri, false);
        this.cacheMap.setStatus(uri, CacheState.READY);
        return true;
    }

    public final CacheItem getItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        // Callers get CacheItem.empty() instead of null after onDestroy.
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String uri) {
        if (this.cacheMap != null) {
            // Answers with the map's contains check, the same test the downloader receiver uses to
            // claim events.
            return this.cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(uri);
        }
        return false;
    }

    public final void setPinned(String uri, boolean pinned) {
        if (this.cacheMap != null) {
            // Pinning is recorded through the map's downloaded flag.
            this.cacheMap.setDownloaded(uri, pinned);
        }
    }

    public final void setProgress2(String uri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, cacheState);
        }
    }

    public final String getFilePath(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(uri);
        }
        return "";
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is read without a null check; returning START_NOT_STICKY keeps the system
        // from restarting the service with a null intent.
        String action = intent.getAction();
        boolean isStart = action.equals(ACTION_START);
        if (!isStart) {
            String fileName;
            if (action.equals(ACTION_SAVE_CACHE)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A request without a file name falls back to the selected file; if neither
                // exists, startSave ignores the empty name.
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
                // With the only-if-changed flag, the save runs only when hasChanged is true.
                if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged()) {
                    saveCache(fileName);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
                startLoad(fileName);
            } else if (action.equals(ACTION_SET_ITEM)) {
            } else {
                if (action.equals(ACTION_DOWNLOAD)) {
                    // The download request is unpacked into enqueueDownload; its boolean result is
                    // not reported back.
                    enqueueDownload(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                } else if (action.equals(ACTION_DELETE)) {
                    deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
                }
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    public void onDestroy() {
        // The receivers are removed first, so no helper broadcast can reach a service whose map is
        // being torn down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFileName here lets the final saveIfChanged start even if an earlier
            // save never reported back.
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Unsaved changes are handed to AudioCacheSaver before the map is dropped; the map stays
        // reachable in the static registry under its file name.
        saveIfChanged();
        if (this.cacheMap != null) {
            // Detaching the listeners stops a map kept in the registry from calling back into this
            // dead service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each notify method sends one local broadcast with the DEFAULT category; the downloading,
     * downloaded and deleted broadcasts carry the URI and the target path.
     */
    final void notifyDownloading(String uri, String path) {
        LocalBroadcastManager localBroadcastManager = this.broadcastManager;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String uri, String path) {
        LocalBroadcastManager localBroadcastManager = this.broadcastManager;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The loaded, saved and cancelled broadcasts carry the cache file name instead of a URI.
     */
    final void notifyLoaded(String fileName) {
        LocalBroadcastManager localBroadcastManager = this.broadcastManager;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifySaved(String fileName) {
        LocalBroadcastManager localBroadcastManager = this.broadcastManager;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String fileName) {
        LocalBroadcastManager localBroadcastManager = this.broadcastManager;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String uri, String path) {
        LocalBroadcastManager localBroadcastManager = this.broadcastManager;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyError() {
        LocalBroadcastManager localBroadcastManager = this.broadcastManager;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // The file extra is an empty string, marking an error that has no message and no URI.
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyErrorMessage(String uri, String errorMessage) {
        LocalBroadcastManager localBroadcastManager = this.broadcastManager;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // The localized message and the URI travel under separate keys, unlike the downloader
        // error that FileDownloaderReceiver sends with the message under the file extra.
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }
}

/*
 * Handles SET_DOWNLOADED on the IntentService worker thread: it checks that the file name, key and
 * path extras are present, takes the registered map for that file or reads and registers one,
 * records the file name, pinned flag and DOWNLOADED status, and writes the file. Every outcome is
 * broadcast with a copy of the request's extras, so the receiver gets back whatever context it
 * attached to the request. The service enters the foreground on each start, as AudioCacheSaver
 * does.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has open.
 * SET_DOWNLOADED (extras AUDIO_CACHE_FILENAME, KEY = the URI, PATH = the downloaded file) marks
 * the entry pinned and DOWNLOADED, in the map registered under that file name or else in the one
 * read from the file, and saves the file. It then broadcasts SAVED, or ERROR, with all extras of
 * the request (so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back to the service).
 * AudioCacheService starts it with startForegroundService, so it goes into the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * The only action this service handles; onHandleIntent ignores any other action without
     * sending a broadcast.
     */
    public static final String ACTION_SET_DOWNLOADED = "com.dalvitix.dev27.yorubabibleaudio.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.dalvitix.dev27.yorubabibleaudio.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev27.yorubabibleaudio.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dalvitix.dev27.yorubabibleaudio.extra.KEY";
    private static final String EXTRA_PATH = "com.dalvitix.dev27.yorubabibleaudio.extra.PATH";
    /** Differs from AudioCacheService's and AudioCacheSaver's notification ids. */
    private static final int NOTIFICATION_ID = 0x41435502;

    /**
     * Obtained in onCreate, before any onHandleIntent runs.
     */
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the same notification as the saver; startForeground runs before super queues the
        // request.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request with any other action is dropped silently, with no ERROR broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Any missing or empty extra sends ERROR before any map is touched.
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }
        try {
            // A registered map is preferred over the file, so the copy held in memory is the one
            // that is updated and saved.
            AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
            if (map == null) {
                File file = getFileStreamPath(fileName);
                // A cache file not saved yet starts as an empty map.
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                // Registering the map that was read means later requests for the same file reuse
                // it instead of reading the file again.
                AudioCacheService.registerCache(fileName, map);
            }
            // PATH is the cache directory plus the item's file name (AudioCacheMap.getFilePath).
            map.setFileName(key, new File(path).getName());
            // Setting true never deletes anything, because setDownloaded deletes only when a
            // pinned entry is unpinned.
            map.setDownloaded(key, true);
            // setStatus notifies the map's status listener; a map just read from file or newly
            // created has none.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The file is written even when the map was already registered; writeTo serializes
            // this with the saver's writes through its shared lock.
            map.writeTo(getFileStreamPath(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, intent);
            return;
        }
        // SAVED is sent only after the file has been written.
        broadcast(BROADCAST_SAVED, intent);
    }

    private void broadcast(String action, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // getExtras is null when the request carried no extras, and the broadcast then has none;
        // otherwise every extra is copied across.
        if (request.getExtras() != null) {
            broadcast.putExtras(request.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}

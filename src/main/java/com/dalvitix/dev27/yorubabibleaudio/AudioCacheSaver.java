/*
 * Handles save requests one at a time on the IntentService worker thread: it looks up the map that
 * AudioCacheService registered under the request's file name, writes it with AudioCacheMap.writeTo
 * to the file of that name in private storage, and reports the outcome by a local broadcast that
 * carries the same name. The service enters the foreground in onStartCommand, before the request
 * is queued. AudioCacheUpdater shares the notification built here.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under a file name (AudioCacheService.registerCache) to that file
 * in the app's internal storage, then broadcasts SAVED or ERROR with the file name.
 * AudioCacheService starts it with startForegroundService, so it goes into the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Receivers must match this action and CATEGORY_DEFAULT, which broadcast adds to every result.
     */
    public static final String BROADCAST_SAVED = "com.dalvitix.dev27.yorubabibleaudio.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev27.yorubabibleaudio.AudioCacheSaver.broadcast.ERROR";
    /**
     * Read from the request and put unchanged into both the SAVED and the ERROR broadcast, so a
     * listener can tell which file the result belongs to.
     */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.extra.FILENAME";
    /** Differs from AudioCacheService's and AudioCacheUpdater's notification ids. */
    private static final int NOTIFICATION_ID = 0x41435301;

    /**
     * Obtained in onCreate, which runs before any onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance and used for every result.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService has to call startForeground soon after it
        // is started; doing it on every start, before super queues the intent, covers each
        // request.
        startForeground(NOTIFICATION_ID, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The foreground notification of the cache's worker services (this one and AudioCacheUpdater). */
    static Notification workNotification(Context context) {
        // The notification channel "audio_cache" is created by AudioCacheService.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        // Without a registered map nothing is written and ERROR is sent; this service never reads
        // a map from disk.
        if (map == null) {
            broadcast(BROADCAST_ERROR, fileName);
            return;
        }
        try {
            // getFileStreamPath resolves the name inside the app's private files folder, the same
            // place AudioCacheUpdater reads from.
            map.writeTo(getFileStreamPath(fileName));
        } catch (IOException e) {
            // The failure is only logged; the outcome reaches listeners as the ERROR broadcast.
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, fileName);
            return;
        }
        broadcast(BROADCAST_SAVED, fileName);
    }

    /**
     * The result stays inside the process, because it is sent through LocalBroadcastManager.
     */
    private void broadcast(String action, String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
}

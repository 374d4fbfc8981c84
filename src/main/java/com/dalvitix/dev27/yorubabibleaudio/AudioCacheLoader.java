/*
 * IntentService that handles one cache-load request at a time on its worker thread. It reads the
 * file name and MERGE_AND_DELETE flag from the intent, checks for the file in internal storage,
 * parses an AudioCacheMap from it and reports the outcome as a local broadcast. The map itself is
 * handed over through AudioCacheService.registerCache; the broadcast carries only the file name as
 * its key.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache map from its file in the app's internal storage, registers it under the file
 * name (AudioCacheService.registerCache) and broadcasts LOADED; FILE_NOT_FOUND when there is no
 * such file, ERROR when it cannot be read. Each broadcast carries the file name and the
 * request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.dalvitix.dev27.yorubabibleaudio.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.dalvitix.dev27.yorubabibleaudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev27.yorubabibleaudio.AudioCacheLoader.broadcast.ERROR";
    /**
     * The same extra keys are used on the incoming request and on every outgoing broadcast, so
     * receivers read the file name and flag back under these names.
     */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev27.yorubabibleaudio.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dalvitix.dev27.yorubabibleaudio.extra.MERGE_AND_DELETE";

    /**
     * Set in onCreate, which runs before any onHandleIntent, so broadcast() always has it.
     */
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing flag defaults to false; it is never acted on here, only echoed back in the
        // broadcast.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A null or empty name reports ERROR without touching storage, and that null or empty name
        // is what the broadcast carries.
        if (fileName == null || fileName.length() == 0) {
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
            return;
        }
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            broadcast(BROADCAST_FILE_NOT_FOUND, fileName, mergeAndDelete);
            return;
        }
        AudioCacheMap map;
        try {
            map = AudioCacheMap.readFrom(file);
        } catch (IOException e) {
            // Read failures are logged and turned into ERROR; nothing is registered for this name.
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
            return;
        }
        // Registered before LOADED goes out: the service's LOADED handler takes the map from
        // the registry.
        AudioCacheService.registerCache(fileName, map);
        broadcast(BROADCAST_LOADED, fileName, mergeAndDelete);
    }

    private void broadcast(String action, String fileName, boolean mergeAndDelete) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must also list
        // that category to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(broadcast);
    }
}

/*
 * Static checks that decide whether audio may be cached offline. The cache is usable only while
 * external storage is mounted, and auto-download is always on.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.os.Environment;

/**
 * Conditions for keeping audio files in the offline cache.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * @return true while external storage is mounted, so cached files can be kept
     */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return true: queued downloads start automatically
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}

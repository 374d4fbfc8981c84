/*
 * One mutable cache entry: the pin flag, the file name, a state and a stored position. The copy
 * constructor gives callers a separate item, so changing a returned entry leaves the stored one as
 * it was.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * One entry of the audio cache ({@link AudioCacheMap}), keyed by the track's URI: whether the
 * track is kept offline, the file it is kept in and the state of its download or playback.
 */
public class CacheItem {

    /**
     * READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED and ERROR are set by AudioCacheService as a
     * download goes; PLAYING, STREAMING, PAUSED and STOPPED mirror the player for the current
     * track; NONE is an entry with nothing going on.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** True while the downloaded file is kept in the cache. */
    public boolean pinned;
    /** Name of the cached file inside the cache directory; "" when the entry has no file. */
    public String fileName;
    /**
     * Current download or playback state; never null for items built here, since both constructors
     * set it.
     */
    public CacheState state;
    /** The position stored with the entry by setProgress (0 = from the start). */
    public int progress;

    /**
     * Not pinned, no file, state NONE, progress 0.
     */
    public CacheItem() {
        this.fileName = "";
        this.state = CacheState.NONE;
    }

    /**
     * Copies field by field; fileName is a String, so sharing the reference cannot let one copy
     * change the other.
     */
    CacheItem(CacheItem other) {
        this.pinned = other.pinned;
        this.fileName = other.fileName;
        this.state = other.state;
        this.progress = other.progress;
    }

    /**
     * An item for a URI the cache does not hold: not pinned, no file, state NONE. Each call
     * returns a new item, so a caller changing it changes nothing else.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

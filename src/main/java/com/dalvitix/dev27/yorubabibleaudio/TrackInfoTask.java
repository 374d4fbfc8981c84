package com.dalvitix.dev27.yorubabibleaudio;

/**
 * The type of the activities' cache-service field (set to null when the cache service
 * disconnects), implemented by {@link AudioCacheService}. It declares no methods.
 */
public interface TrackInfoTask {
}

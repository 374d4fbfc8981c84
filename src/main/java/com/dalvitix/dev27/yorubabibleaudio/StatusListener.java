/*
 * Implementers receive each entry's uri along with its state, so one listener can follow many
 * entries.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Told by an {@link AudioCacheMap} of every status set on one of its entries.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}

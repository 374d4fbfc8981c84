/*
 * Immutable holder for one parsed reading: listener counts, the online flag, the bitrate and the
 * current song title.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * A SHOUTcast server's status line (its /7.html page), as MetadataFetchTask reads it.
 * empty() is the one instance that stands for "no metadata"; callers test it by identity.
 */
final class ShoutcastMetadata {
    /**
     * The shared sentinel: every number is 0, so status reads as offline, and the title is empty.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the stream is offline, any other value when it is online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Storing null as "" here is what lets getSongTitle promise a non-null value.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The current song, "" when the server names none; never null. */
    String getSongTitle() {
        return songTitle;
    }
}

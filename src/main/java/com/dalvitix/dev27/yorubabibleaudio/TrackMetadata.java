/*
 * A plain tag holder that read fills in, plus a release helper that lets callers free a retriever
 * in a finally block without handling its checked exception.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Tags of a bundled or remote track, as MediaMetadataRetriever reads them. Any field is null when
 * the track does not carry that tag.
 */
final class TrackMetadata {
    /**
     * Package-private and mutable; read sets all five fields on a fresh object.
     */
    String title;
    String artist;
    String album;
    String year;
    String genre;

    /**
     * Reads the tags of the source already set on the retriever.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        // Every call returns a new object, so results from different retrievers never share state.
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return metadata;
    }

    /**
     * Frees the retriever's native resources.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // Called from RemoteTrackInfoTask's finally block, so the checked IOException must not
            // escape from here.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}

/*
 * Passes the outcome of a metadata fetch for one AudioItem back to Audio29213: fetched metadata
 * opens the track info for that item, and an error at most records the failing URL.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class AudioItemCallback implements MetadataFetchTask.DownloadListener {
    /**
     * Fixed at construction, so every result is tied to the item the fetch was started for.
     */
    final Audio29213 audio;
    final AudioItem item;

    AudioItemCallback(Audio29213 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE record the url in lastInfoUrl; other errors
        // are dropped.
        if (errorType == MetadataFetchTask.ERROR_NOT_SHOUTCAST
                || errorType == MetadataFetchTask.ERROR_NO_PAGE) {
            audio.lastInfoUrl = url;
        }
    }
}

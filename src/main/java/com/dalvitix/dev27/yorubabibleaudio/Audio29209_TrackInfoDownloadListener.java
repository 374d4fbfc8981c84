/*
 * Bridges a MetadataFetchTask back to Audio29209 for one AudioItem. Loaded Shoutcast metadata goes
 * to showTrackInfo together with the item fixed at construction, and the error callback only ever
 * writes lastBadPageHtml.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29209_TrackInfoDownloadListener
implements MetadataFetchTask.DownloadListener {
    final Audio29209 audio;
    /**
     * The item this fetch was started for; onMetadataLoaded passes it back unchanged.
     */
    final AudioItem val$audioItem;

    Audio29209_TrackInfoDownloadListener(Audio29209 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        this.audio.showTrackInfo(this.val$audioItem, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE keep their message in
        // lastBadPageHtml; all other errors are ignored.
        if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_PAGE) {
            this.audio.lastBadPageHtml = errorMessage;
        }
    }
}

/*
 * Receives MetadataFetchTask callbacks for one AudioItem on behalf of Audio29210. On success it
 * calls showTrackInfo with that item and the loaded ShoutcastMetadata, and on ERROR_NOT_SHOUTCAST
 * or ERROR_NO_PAGE it saves the content in lastInvalidHtml.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Forwards stream metadata for one track and records some error content.
 */
final class Audio29210_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio29210 audio;
    /**
     * The track fixed at construction, passed back together with the metadata.
     */
    final AudioItem track;

    Audio29210_TrackInfoDownloadListener(Audio29210 audio, AudioItem audioItem) {
        this.audio = audio;
        this.track = audioItem;
    }

    @Override // MetadataFetchTask.DownloadListener
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        this.audio.showTrackInfo(this.track, metadata);
    }

    @Override // MetadataFetchTask.DownloadListener
    public final void onError(String content, int type) {
        // Only these two error types store the content; other types are ignored.
        if (type == MetadataFetchTask.ERROR_NOT_SHOUTCAST || type == MetadataFetchTask.ERROR_NO_PAGE) {
            this.audio.lastInvalidHtml = content;
        }
    }
}

package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Forwards stream metadata for one track and records some error content.
 */
final class Audio29210_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio29210 audio;
    final AudioItem track;

    Audio29210_TrackInfoDownloadListener(Audio29210 audio29210, AudioItem audioItem) {
        this.audio = audio29210;
        this.track = audioItem;
    }

    @Override // MetadataFetchTask.DownloadListener
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        this.audio.showTrackInfo(this.track, metadata);
    }

    @Override // MetadataFetchTask.DownloadListener
    public final void onError(String content, int type) {
        // Only these two error types store the content; other types are ignored.
        if (type == -3 || type == -1) {
            this.audio.lastInvalidHtml = content;
        }
    }
}

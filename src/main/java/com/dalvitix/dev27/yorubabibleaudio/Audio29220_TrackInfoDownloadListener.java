/*
 * Bridges one MetadataFetchTask for a single AudioItem back to its Audio29220 screen: a loaded
 * result, whatever ShoutcastMetadata arrives, goes to showTrackInfo with the captured item, while
 * a failure only records its text in lastBadHtml, and only for two specific codes.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29220_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio29220 audio;
    final AudioItem item;

    Audio29220_TrackInfoDownloadListener(final Audio29220 audio, AudioItem item) {
        this.audio=audio;
        this.item=item;
    }

    @Override
    public final void onMetadataLoaded(final ShoutcastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String error, int code) {
        // Only these two codes keep the error text in lastBadHtml. Any other code is ignored.
        if (code == MetadataFetchTask.ERROR_NOT_SHOUTCAST || code == MetadataFetchTask.ERROR_NO_PAGE)
            audio.lastBadHtml = error;
    }
}

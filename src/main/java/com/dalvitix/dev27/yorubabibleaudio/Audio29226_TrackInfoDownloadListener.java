package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Download callback for track metadata. Only error codes -3 and -1 keep the returned HTML; other
 * codes are ignored.
 */
final class Audio29226_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio29226 audio;
    final AudioItem item;

    Audio29226_TrackInfoDownloadListener(Audio29226 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String html, final int code) {
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}

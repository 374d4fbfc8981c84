/*
 * Bridges a MetadataFetchTask for one AudioItem to the Audio29226 activity: on success the item
 * and its Shoutcast metadata go to showTrackInfo, and on a qualifying error the URL is stored in
 * lastBadHtml.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Download callback for track metadata. Only error codes ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE keep
 * the stream URL; other codes are ignored.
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
        // The item captured at construction is passed on, so the info shown belongs to the track
        // this fetch was started for.
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String url, final int status) {
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_PAGE) {
            this.audio.lastBadHtml = url;
        }
    }
}

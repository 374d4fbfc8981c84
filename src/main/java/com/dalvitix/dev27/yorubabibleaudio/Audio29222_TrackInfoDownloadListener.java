/*
 * Links one MetadataFetchTask for a captured AudioItem to Audio29222: a loaded ShoutcastMetadata
 * is handed to showTrackInfo with that item, and on failure the reported string is kept in
 * lastInvalidHtmlUrl, but only for two specific codes.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29222_TrackInfoDownloadListener
        implements MetadataFetchTask.DownloadListener {
    final Audio29222 audio;
    final AudioItem item;

    Audio29222_TrackInfoDownloadListener(Audio29222 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE store the failing string in
        // lastInvalidHtmlUrl. Other error codes are ignored.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_PAGE) {
            audio.lastInvalidHtmlUrl = url;
        }
    }
}

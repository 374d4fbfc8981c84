/*
 * Passes the outcome of a metadata fetch for one audio item back to the owning Audio29218: a
 * result is shown as track info, and a failed URL is kept for two error kinds.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29218_DownloadListener implements MetadataFetchTask.DownloadListener {

    final Audio29218 audio;
    final AudioItem item;

    Audio29218_DownloadListener(Audio29218 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata result) {
        // The item given at construction is paired with the result, because the callback itself
        // carries only the metadata.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only ERROR_NO_PAGE and ERROR_NOT_SHOUTCAST keep the url in lastBadHtml. Any other error
        // is ignored.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_PAGE) {
            audio.lastBadHtml = url;
        }
    }

}

/*
 * Ties a MetadataFetchTask for one AudioItem to the Audio29227 activity: loaded Shoutcast metadata
 * goes with the item to onTrackInfoReady, and a qualifying error's URL is kept in lastBadHtml.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29227_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio29227 activity;

    Audio29227_TrackInfoDownloadListener(Audio29227 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Declared after the constructor, but as a final field it is still assigned there exactly
     * once.
     */
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        activity.onTrackInfoReady(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only codes ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE keep the URL on the activity; other
        // errors are ignored.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_PAGE) {
            activity.lastBadHtml = url;
        }
    }
}

/*
 * Connects one MetadataFetchTask to Audio29223 for a single captured AudioItem. Success goes
 * straight to showTrackInfo, and failure touches nothing but lastInvalidInfoUrl.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Listener for one item. Metadata received is forwarded to showTrackInfo for that item.
 */
final class Audio29223_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {

    final Audio29223 outer;
    final AudioItem item;

    Audio29223_TrackInfoDownloadListener(final Audio29223 outer,
            final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        // The result is passed on exactly as received; the item captured at construction
        // identifies which track it belongs to.
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int reason) {
        // Only failure codes ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE record the URL. Any other code
        // leaves lastInvalidInfoUrl unchanged.
        if (reason == MetadataFetchTask.ERROR_NOT_SHOUTCAST
                || reason == MetadataFetchTask.ERROR_NO_PAGE) {
            outer.lastInvalidInfoUrl = url;
        }
    }

}

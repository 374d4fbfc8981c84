/*
 * Created for each lookup with an Audio29187 screen and one AudioItem. Success forwards the item
 * and its SHOUTcast metadata to showTrackInfo. Failure may record the reported string in
 * lastInvalidHtml.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Forwards stream metadata for one AudioItem to the activity for display.
 */
final class Audio29187_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio29187 audio;
    final AudioItem   item;

    Audio29187_TrackInfoDownloadListener(final Audio29187 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item  = item;
    }

    @Override
    public final void onMetadataLoaded(final ShoutcastMetadata metadata)
    {
        // The item fixed at construction is passed, so the result is matched to the track it was
        // fetched for.
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String url, final int status)
    {
        // Only these error codes mark the address as invalid
        switch (status)
        {
            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
            case MetadataFetchTask.ERROR_NO_PAGE:
                // Only the latest invalid address is kept; other error codes leave it unchanged.
                this.audio.lastInvalidHtml = url;
                break;
        }
    }
}

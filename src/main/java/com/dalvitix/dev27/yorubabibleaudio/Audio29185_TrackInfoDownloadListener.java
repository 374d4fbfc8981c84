/*
 * Hands the result of a metadata fetch for one AudioItem back to an Audio29185 screen. On success,
 * the item and its SHOUTcast metadata go to showTrackInfo. Two failure codes store the reported
 * HTML in lastBadHtml.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Receives the metadata-fetch result for the captured item.
 */
final class Audio29185_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener
{
/**
 * Fixed at construction, so the result is always paired with the item this fetch was started for.
 */
final AudioItem item;
final Audio29185 audio;

@Override
public final void onMetadataLoaded(ShoutcastMetadata metadata)
{
    audio.showTrackInfo(item, metadata);
}

@Override
public final void onError(String html, int errorCode)
{
    // Only these two codes keep the HTML. Other failures leave lastBadHtml as it was.
    if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_PAGE)
    {
        audio.lastBadHtml = html;
    }
}

Audio29185_TrackInfoDownloadListener(Audio29185 audio, AudioItem item)
{
    this.audio = audio;
    this.item = item;
}
}

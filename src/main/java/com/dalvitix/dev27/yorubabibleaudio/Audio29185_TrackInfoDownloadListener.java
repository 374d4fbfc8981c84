package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Receives the metadata-fetch result for the captured item.
 */
final class Audio29185_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener
{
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
    if (errorCode == -3 || errorCode == -1)
    {
        audio.lastBadHtml = html;
    }
}

Audio29185_TrackInfoDownloadListener(Audio29185 audio29185, AudioItem audioitem)
{
    audio = audio29185;
    item = audioitem;
}
}

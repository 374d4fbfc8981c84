package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Receives the metadata-fetch result for the captured item.
 */
final class Audio29185$16 implements MetadataFetchTask.DownloadListener
{
final AudioItem item;
final Audio29185 this$0;

@Override
public final void onMetadataLoaded(ShoutcastMetadata metadata)
{
    this$0.showTrackInfo(item, metadata);
}

@Override
public final void onError(String html, int errorCode)
{
    // Only these two codes keep the HTML. Other failures leave lastBadHtml as it was.
    if (errorCode == -3 || errorCode == -1)
    {
        this$0.lastBadHtml = html;
    }
}

Audio29185$16(Audio29185 audio29185, AudioItem audioitem)
{
    this$0 = audio29185;
    item = audioitem;
}
}

package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29211_TrackInfoDownloadListener
    implements MetadataFetchTask.DownloadListener
{

    Audio29211_TrackInfoDownloadListener(Audio29211 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata result)
    {
        audio.showTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 are stored; every other status is ignored, and the field keeps its last
     * message.
     */
    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 carry an error message
        if (i == -3 || i == -1)
        {
            audio.lastBadHtml = s;
        }
    }

    final Audio29211 audio;
    final AudioItem item;
}

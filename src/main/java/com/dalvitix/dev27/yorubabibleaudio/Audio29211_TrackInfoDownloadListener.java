/*
 * Reports a MetadataFetchTask outcome for one AudioItem to Audio29211. Loaded Shoutcast metadata
 * goes to showTrackInfo with the item given to the constructor. An error with ERROR_NOT_SHOUTCAST
 * or ERROR_NO_PAGE overwrites lastBadHtml with the string passed as url.
 */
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
     * Only codes ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE are stored; every other status is ignored, and the field keeps its last
     * message.
     */
    @Override
    public final void onError(String url, int status)
    {
        // Codes ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE carry an error message
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_PAGE)
        {
            audio.lastBadHtml = url;
        }
    }

    /**
     * Both fields are set once, in the constructor.
     */
    final Audio29211 audio;
    final AudioItem item;
}

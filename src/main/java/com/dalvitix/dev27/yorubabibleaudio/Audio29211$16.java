package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29211$16
    implements TrackDownloader.DownloadListener
{

    Audio29211$16(Audio29211 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onComplete(TrackMetadata2 result)
    {
        Audio29211.access$2900(audio, item, result);
    }

    /**
     * Only codes -3 and -1 are stored; every other status is ignored, and the field keeps its last
     * message.
     */
    @Override
    public final void onStatus(String s, int i)
    {
        // Codes -3 and -1 carry an error message
        if (i == -3 || i == -1)
        {
            audio.lastErrorMessage = s;
        }
    }

    final Audio29211 audio;
    final AudioItem item;
}

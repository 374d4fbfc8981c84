package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29185$18
    implements Runnable
{
    final AudioItem item;
    final Audio29185 this$0;

    Audio29185$18(Audio29185 audio29185, AudioItem audioitem)
    {
        this$0 = audio29185;
        item = audioitem;
    }

    /**
     * Fallback used when metadata cannot be read. It shows the item's title and description with
     * every other field blank.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // A separate analytics label keeps this path apart from the MediaMetadata one.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29185$17 implements MetadataListener
{
final AudioItem item;
final Audio29185 this$0;

/**
 * Title and description always come from the item. Missing metadata clears the other fields, so
 * values from a previous track are never shown.
 */
@Override
public final void onMetadataLoaded(TrackMetadata trackmetadata)
{
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.trackInfoTitle = item.title;
    if (trackmetadata != null)
    {
        this$0.trackInfoArtist = trackmetadata.artist;
        this$0.trackInfoAlbum = trackmetadata.album;
        this$0.trackInfoYear = trackmetadata.year;
    } else
    {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    // The flag is set before showDialog(2) opens the track-info dialog.
    this$0.showingTrackInfo = true;
    this$0.pendingInfoItem = null;
    this$0.showDialog(2);
    // This label tells this metadata path apart from the error fallback.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
}

Audio29185$17(Audio29185 audio29185, AudioItem audioitem)
{
    this$0 = audio29185;
    item = audioitem;
}
}

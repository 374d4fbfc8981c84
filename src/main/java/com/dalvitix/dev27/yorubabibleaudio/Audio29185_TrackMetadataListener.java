/*
 * Callback for a track metadata lookup on the Audio29185 screen. It closes dialog 3 and clears the
 * running task and pending item. It copies the item's title and description, plus the metadata's
 * artist, album and year, into the screen's track info fields, then opens dialog 2.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29185_TrackMetadataListener implements MetadataListener
{
final AudioItem item;
final Audio29185 audio;

/**
 * Title and description always come from the item. Missing metadata clears the other fields, so
 * values from a previous track are never shown.
 */
@Override
public final void onMetadataLoaded(TrackMetadata metadata)
{
    audio.removeDialog(3);
    audio.infoTask = null;
    audio.trackInfoTitle = item.title;
    if (metadata != null)
    {
        audio.trackInfoArtist = metadata.artist;
        audio.trackInfoAlbum = metadata.album;
        audio.trackInfoYear = metadata.year;
    } else
    {
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
    }
    // This path always leaves the SHOUTcast field empty, so status from an earlier stream lookup
    // is not carried over.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    // The flag is set before showDialog(2) opens the track-info dialog.
    audio.showingTrackInfo = true;
    audio.pendingInfoItem = null;
    audio.showDialog(2);
    // This label tells this metadata path apart from the error fallback.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
}

Audio29185_TrackMetadataListener(Audio29185 audio, AudioItem item)
{
    this.audio = audio;
    this.item = item;
}
}

/*
 * Applies a finished metadata lookup to an Audio29187 screen. It closes dialog 3, drops the lookup
 * task, writes all track fields, resets the scroll position and clears the pending item. It then
 * opens dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Fills the track info dialog from media metadata, taking title and description from the item.
 */
final class Audio29187_TrackInfoMetadataListener implements MetadataListener
{
    final Audio29187 audio;
    final AudioItem   item;

    Audio29187_TrackInfoMetadataListener(final Audio29187 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item  = item;
    }

    @Override
    public void onMetadataLoaded(final TrackMetadata trackMetadata)
    {
        // 3: track info progress dialog, 2: track info dialog
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackTitle = item.title;
        if (trackMetadata != null)
        {
            audio.trackArtist = trackMetadata.artist;
            audio.trackAlbum = trackMetadata.album;
            audio.trackYear = trackMetadata.year;
        }
        else
        {
            // Empty strings rather than null so the views show blanks when there is no metadata.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The SHOUTcast field is always blank on this path, so status from an earlier stream
        // lookup does not linger.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

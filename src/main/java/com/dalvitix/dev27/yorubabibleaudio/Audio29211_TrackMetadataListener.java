/*
 * Callback that fills the owning Audio29211's track-info fields once metadata arrives, then swaps
 * dialogs: it removes dialog 3 and shows dialog 2, so those fields must be set before
 * showDialog(2) runs. It writes the activity's fields directly and keeps no state besides the
 * audio and item it was built with.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29211_TrackMetadataListener
    implements MetadataListener
{

    Audio29211_TrackMetadataListener(Audio29211 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Title and description always come from the item. Only album, artist and year come from
        // the metadata.
        audio.trackInfoTitle = item.title;
        // A null metadata leaves album, artist and year as empty strings, never null.
        if (metadata != null)
        {
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoYear = metadata.year;
        } else
        {
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
            audio.trackInfoYear = "";
        }
        // This path always clears the Shoutcast field.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio29211 audio;
    final AudioItem item;
}

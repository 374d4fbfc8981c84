package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29211$17
    implements MetadataCallback
{

    Audio29211$17(Audio29211 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        Audio29211.access$4500(audio);
        // Title and description always come from the item. Only album, artist and genre come from
        // the metadata.
        audio.trackInfoTitle = item.title;
        // Without metadata those fields are cleared to empty strings, so old values from a
        // previous track are not shown.
        if (metadata != null)
        {
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoGenre = metadata.genre;
        } else
        {
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        Audio29211.access$4300(audio);
        audio.showTrackInfo = true;
        Audio29211.access$4700(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio29211 audio;
    final AudioItem item;
}

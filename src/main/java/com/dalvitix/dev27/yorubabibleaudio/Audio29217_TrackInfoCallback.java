package com.dalvitix.dev27.yorubabibleaudio;

final class TrackInfoCallback implements MetadataListener {
    final Audio29217 owner;
    final AudioItem item;

    TrackInfoCallback(Audio29217 act, AudioItem audioItem) {
        owner = act;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMeta) {
        owner.removeDialog(3);
        Audio29217.access$4500(owner);
        owner.trackInfoTitle = item.title;
        // Without metadata the artist, album and year are set to empty strings rather than null.
        // The Shoutcast field is always cleared.
        if (null != trackMeta) {
            owner.trackInfoArtist = trackMeta.artist;
            owner.trackInfoAlbum = trackMeta.album;
            owner.trackInfoYear = trackMeta.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio29217.access$4300(owner);
        // The fields and the flag are set before showDialog(2) so the dialog finds them filled in.
        owner.showingTrackInfo = true;
        Audio29217.access$4700(owner);
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

package com.dalvitix.dev27.yorubabibleaudio;

final class TrackInfoMetadataListener implements com.dalvitix.dev27.yorubabibleaudio.MetadataListener {
    final Audio29227 activity;

    TrackInfoMetadataListener(Audio29227 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.dismissTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year so values from an earlier track do not carry
        // over.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        // All fields are set and applied first so dialog 2 opens with this track's data.
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29222$17
        implements MetadataCallback {
    final Audio29222 audio;
    final AudioItem item;

    Audio29222$17(Audio29222 audio29222, AudioItem audioItem) {
        this.audio = audio29222;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown with the new values.
        this.audio.removeDialog(3);
        Audio29222.access$4500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            Audio29222 audio29222 = this.audio;
            this.audio.trackInfoYear = "";
            audio29222.trackInfoAlbum = "";
            audio29222.trackInfoArtist = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio29222.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        Audio29222.access$4700(this.audio);
        this.audio.showDialog(2);


        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        return;
    }
}

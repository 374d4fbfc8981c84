/*
 * Callback for one AudioItem that fills Audio29222's trackInfo fields from a TrackMetadata result,
 * or blanks artist, album and year when the result is null, and then opens dialog 2. Title and
 * description always come from the item.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29222_TrackMetadataListener
        implements MetadataListener {
    final Audio29222 audio;
    final AudioItem item;

    Audio29222_TrackMetadataListener(Audio29222 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown with the new values.
        this.audio.removeDialog(3);
        // The finished task is released before the fields are written.
        this.audio.pendingTrackTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            this.audio.trackInfoYear = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoArtist = "";
        }
        // Always empty on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // Cleared only after every field is set, just before dialog 2 opens.
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(2);


        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        return;
    }
}

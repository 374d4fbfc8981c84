/*
 * Turns the TrackMetadata read for one AudioItem into the Audio29226 activity's track-info state.
 * It clears trackInfoTask, copies title and description from the item and artist, album and year
 * from the metadata, resets scroll, sets showingTrackInfo and clears pendingTrackItem, and only
 * then shows dialog 2. The analytics event is sent last, after the dialog has been requested.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29226_TrackMetadataListener implements MetadataListener
{
    final Audio29226 audio;
    final AudioItem item;

    Audio29226_TrackMetadataListener(Audio29226 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackInfoMetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfoMetadata != null) {
            this.audio.trackInfoArtist = trackInfoMetadata.artist;
            this.audio.trackInfoAlbum = trackInfoMetadata.album;
            this.audio.trackInfoYear = trackInfoMetadata.year;
        }
        else {
            // With no metadata, artist, album and year are set to empty strings so values from an
            // earlier track don't remain.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path, even when metadata was found.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // pendingTrackItem is cleared just before showDialog(2), once all the fields the dialog
        // reads are already in place.
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

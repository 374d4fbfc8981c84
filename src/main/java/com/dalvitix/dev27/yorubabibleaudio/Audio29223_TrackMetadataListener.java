/*
 * Listener for one AudioItem that copies a TrackMetadata result into Audio29223's trackInfo
 * fields, taking the title and description from the item and artist, album and year from the
 * metadata, and then opens dialog 2 and logs the event.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Shows the track info dialog once metadata for the item has been read.
 */
final class Audio29223_TrackMetadataListener implements MetadataListener {

    final Audio29223 outer;
    final AudioItem item;

    Audio29223_TrackMetadataListener(final Audio29223 outer,
            final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Dialog 3 is closed before dialog 2 is shown, so both never appear together.
        outer.removeDialog(3);
        // The completed lookup is released before any field changes.
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else {
            // Null metadata blanks these fields, so values from a previously shown track are not
            // displayed.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared on this path, so no stream metadata from an earlier track remains.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // New info always opens scrolled to the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Cleared after all fields are written, right before dialog 2 opens.
        outer.pendingItem = null;
        outer.showDialog(2);
        Analytics.trackEvent("Audio",
                "Show Track Info", "MediaMetadata");
    }

}

/*
 * Receives metadata read for one AudioItem and fills Audio29213's track-info fields from it and
 * from the item, then closes the progress dialog and opens the track info dialog; the Shoutcast
 * field is always left empty.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class TrackInfoLoadCallback implements MetadataListener {
    final Audio29213 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio29213 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // 3 is the progress dialog, 2 the track info dialog
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;

        // Null metadata blanks artist, album and year rather than keeping values from the
        // previously shown item.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Dialog 2 opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Cleared only after every field is set, just before the dialog opens.
        audio.pendingInfoItem = null;

        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

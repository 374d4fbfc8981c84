/*
 * Receives a track's metadata and fills the owning Audio29218's track-info fields from it, then
 * replaces dialog 3 with dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29218_MetadataListener implements MetadataListener {

    final Audio29218 audio;
    final AudioItem item;

    Audio29218_MetadataListener(Audio29218 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year left blank; the title
        // and description always come from the item.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Clearing trackInfoTask and pendingTrackItem marks the request as finished.
        audio.pendingTrackItem = null;
        audio.showDialog(2);
        final String eventMsg = "MediaMetadata";
        Analytics.trackEvent("Audio", "Show Track Info", eventMsg);
    }

}

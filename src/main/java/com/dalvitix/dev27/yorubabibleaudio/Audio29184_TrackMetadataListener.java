/*
 * Takes the tags read for one item on an Audio29184 screen and builds the values in locals. It
 * then copies them into the screen's track-info fields, closes dialog 3, shows dialog 2 and logs
 * the MediaMetadata source.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Fills the track-info fields from fetched metadata, then shows dialog 2 in place of dialog 3.
 */
final class Audio29184_TrackMetadataListener implements MetadataListener {
	Audio29184_TrackMetadataListener(Audio29184 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	final Audio29184 audio;
	final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        // Clearing the task first marks the lookup as finished before any field changes.
        this.audio.trackInfoTask = null;
        String title = this.item.title;
        // With null metadata, only the title and description come from the item and the other
        // fields are empty strings.
        String artist = "";
        String album = "";
        String year = "";
        if (metadata != null) {
            artist = metadata.artist;
            album = metadata.album;
            year = metadata.year;
        }
        this.audio.trackInfoTitle = title;
        this.audio.trackInfoArtist = artist;
        this.audio.trackInfoAlbum = album;
        this.audio.trackInfoYear = year;
        // The Shoutcast field is always cleared so no earlier value is shown.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll is reset so a new track's info opens at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // pendingTrackItem is cleared only after the fields are set, just before dialog 2 shows.
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

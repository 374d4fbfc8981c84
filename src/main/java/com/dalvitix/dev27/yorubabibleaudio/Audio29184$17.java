package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Fills the track-info fields from fetched metadata, then shows dialog 2 in place of dialog 3.
 */
final class Audio29184$17 implements MetadataListener {
	Audio29184$17(Audio29184 audio29184, AudioItem audioitem) {
		this.this$0 = audio29184;
		this.item = audioitem;
	}
	
	final Audio29184 this$0;
	final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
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
        this.this$0.trackInfoTitle = title;
        this.this$0.trackInfoArtist = artist;
        this.this$0.trackInfoAlbum = album;
        this.this$0.trackInfoYear = year;
        // The Shoutcast field is always cleared so no earlier value is shown.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

package com.dalvitix.dev27.yorubabibleaudio;

final class TrackMetadataListener implements MetadataListener {

	final Audio29225 owner;
	final AudioItem item;
	
	TrackMetadataListener(Audio29225 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Fields are cleared first, and null metadata leaves artist, album and year empty, so no text
	 * from an earlier track remains; Shoutcast info is always blank here.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata mediaMetadata) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (mediaMetadata != null) {
			this.owner.trackInfoArtist = mediaMetadata.artist;
			this.owner.trackInfoAlbum = mediaMetadata.album;
			this.owner.trackInfoYear = mediaMetadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		// Views are updated before showDialog so the dialog opens with these values.
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}

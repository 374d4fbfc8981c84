/*
 * Callback that fills the owner's track-info fields from the loaded TrackMetadata and the item's
 * title and description, then shows dialog 2. It removes dialog 3 and clears trackInfoTask2 first,
 * and clears pendingTrackItem only after all fields are set.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29225_TrackMetadataListener implements MetadataListener {

	final Audio29225 owner;
	final AudioItem item;
	
	Audio29225_TrackMetadataListener(Audio29225 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Null metadata leaves artist, album and year empty, so no text from an earlier track remains;
	 * Shoutcast info is always blank here.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata mediaMetadata) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask2 = null;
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
		// The scroll position restarts at the top for each newly shown track.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackItem = null;
		this.owner.showDialog(2);
		// This path logs the MediaMetadata label, while the fallback task logs an error label, so
		// the two sources can be told apart.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}

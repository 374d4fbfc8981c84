/*
 * Fills the owner's track-info fields from the loaded metadata and the given item, clears the
 * pending state, then swaps dialog 3 for dialog 2 and records an analytics event.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29212_MetadataListener implements MetadataListener {

	final AudioItem item;
	final Audio29212 owner;

	Audio29212_MetadataListener(Audio29212 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Removes dialog 3 before showing dialog 2. When metadata is null, the artist, album and year
	 * fields are blank.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is emptied on every call, whatever the metadata holds.
		owner.trackInfoShoutcast = "";
		// The description shown is the item's location, not a description field.
		owner.trackInfoDescription = item.location;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}

/*
 * Applies the result of a track metadata lookup for one AudioItem to an Audio29186 screen. It
 * closes progress dialog 3, clears the lookup task and pending item, writes every track info
 * field, and opens dialog 2.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Fills the owner's track info fields from the metadata and shows the dialog.
 */
final class Audio29186_TrackMetadataListener implements MetadataListener {

	final Audio29186 owner;
	final AudioItem item;

	Audio29186_TrackMetadataListener(Audio29186 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {

		this.owner.removeDialog(3);

		// Update the fields
		this.owner.trackInfoTask = null;

		this.owner.trackInfoTitle = item.title;
		// Null metadata gives empty strings instead of nulls for artist, album and year. The title
		// and description always come from the item.
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The SHOUTcast field is always emptied on this path, so status from an earlier stream
		// lookup never shows beside file metadata.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;

		this.owner.trackInfoScrollY = 0;

		// Show the track info dialog
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackItem = null;
		this.owner.showDialog(2);

		// Log the event
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}

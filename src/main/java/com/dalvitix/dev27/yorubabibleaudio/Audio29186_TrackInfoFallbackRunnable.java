/*
 * Runnable posted to the Audio29186 screen when an item's metadata cannot be read. It drops the
 * lookup state, fills the track info fields from the item alone, and opens dialog 2 in place of
 * progress dialog 3.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Shows the track info dialog with only the item's title and description. Every metadata field is
 * left blank.
 */
final class Audio29186_TrackInfoFallbackRunnable implements Runnable {

	final Audio29186 owner;
	final AudioItem item;

	Audio29186_TrackInfoFallbackRunnable(final Audio29186 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		this.owner.removeDialog(3);

		// Update the track info
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;

		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;

		this.owner.trackInfoScrollY = 0;

		// Show the track info dialog
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);

		// Log the event
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

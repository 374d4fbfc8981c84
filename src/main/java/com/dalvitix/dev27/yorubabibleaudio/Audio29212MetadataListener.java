package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29212MetadataListener implements MetadataCallback {

	final AudioItem item;
	final Audio29212 owner;

	Audio29212MetadataListener(Audio29212 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Removes dialog 3 before showing dialog 2. When metadata is null, the artist, album and genre
	 * fields are blank.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		Audio29212.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoGenre = metadata.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoLocation = item.location;
		Audio29212.updateTrackViews(owner);
		owner.trackInfoShowing = true;
		Audio29212.refreshTrackDisplay(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}

package com.dalvitix.dev27.yorubabibleaudio;

final class ErrorFallbackTask implements Runnable {

	final AudioItem item;
	final Audio29212 owner;

	ErrorFallbackTask(Audio29212 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and location. The display is refreshed before the
	 * fields are filled in.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio29212.clearTrackInfo(owner);
		Audio29212.refreshTrackDisplay(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoLocation = item.location;
		Audio29212.updateTrackViews(owner);
		owner.trackInfoShowing = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

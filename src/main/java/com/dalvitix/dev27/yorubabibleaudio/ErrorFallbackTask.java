package com.dalvitix.dev27.yorubabibleaudio;

final class ErrorFallbackTask implements Runnable {

	final AudioItem item;
	final Audio29212 owner;

	ErrorFallbackTask(Audio29212 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and location. The task and the pending item are
	 * cleared before the fields are filled in.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.location;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

/*
 * Runnable that shows track info for one item from its own title and description alone, blanking
 * every other field on the owner before dialog 2 replaces dialog 3.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29225_TrackInfoFallbackTask implements Runnable {

	final Audio29225 owner;
	final AudioItem item;
	
	Audio29225_TrackInfoFallbackTask(Audio29225 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask2 = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		// Every field and the flag are set before showDialog(2), so the dialog opens with this
		// item's values rather than stale ones.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}

/*
 * Shows track information for one AudioItem without metadata. It removes dialog 3, clears the
 * owner's trackInfoTask and pendingTrackItem, and fills the owner's track-info fields from the
 * item's title and description, leaving the others blank. It then resets the scroll position,
 * opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class TrackInfoFallbackTask implements Runnable {

	final Audio29208 owner;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio29208 audioActivity, AudioItem trackItem) {
		owner = audioActivity;
		item = trackItem;
	}
	
	@Override
	public final void run() {
		// show track information without the metadata
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
       
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
    	owner.showDialog(2);
    	
        // analytics
		Analytics.trackEvent("Audio", "Show Track Info", 
				"Error (AssetFileDescriptor)");
	}
}

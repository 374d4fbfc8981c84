/*
 * Receives loaded track metadata and shows it in the Audio29208 owner's track info dialog. It
 * removes dialog 3 and copies artist, album and year from the metadata, or empty strings when the
 * metadata is null. Title and description come from the AudioItem, then it clears the task and
 * pending item and opens dialog 2.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class TrackInfoMetadataListener implements MetadataListener {

	final Audio29208 owner;
	final AudioItem item;
	
	TrackInfoMetadataListener(Audio29208 audioActivity, AudioItem trackItem) {
		owner = audioActivity;
		item = trackItem;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		// show track information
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
		// On this path the shoutcast field is always empty, whatever the metadata holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
        
        // analytics
		Analytics.trackEvent("Audio", "Show Track Info", 
				"MediaMetadata");
	}
}

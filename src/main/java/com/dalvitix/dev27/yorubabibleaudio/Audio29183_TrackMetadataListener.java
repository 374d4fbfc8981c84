/*
 * Receives the tags read for one item and writes them, with the item's title and description, into
 * the screen's track-info fields; it then swaps dialog 3 for dialog 2 and logs where the info came
 * from.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29183_TrackMetadataListener implements MetadataListener {
	final Audio29183 audio;
	final AudioItem item;
	
	Audio29183_TrackMetadataListener(Audio29183 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		// Clearing the task marks the lookup as done; pendingTrackItem is cleared only just before
		// the dialog shows.
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title; 		
		// Null metadata clears artist, album and year, so values from an earlier track are not
		// shown.
		if(metadata!=null){
			audio.trackInfoArtist = metadata.artist; 
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}else{
			audio.trackInfoArtist = ""; 
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Cleared because this path reads media metadata, not a Shoutcast stream.
		audio.trackInfoShoutcast = "";  
		audio.trackInfoDescription = item.description; 
		// The scroll is reset so the new info opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");					
	}				
}

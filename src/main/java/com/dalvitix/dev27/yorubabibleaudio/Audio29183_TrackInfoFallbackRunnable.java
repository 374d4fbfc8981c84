/*
 * Shows dialog 2 for an item whose tags were not read. Before that it closes dialog 3 and clears
 * the pending lookup, and afterwards it logs an analytics event with an error label.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Shows the track info without metadata.
 */
final class Audio29183_TrackInfoFallbackRunnable implements Runnable {
	final Audio29183 audio;
	final AudioItem item;
	
	Audio29183_TrackInfoFallbackRunnable(Audio29183 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as the metadata path, with artist, album, year and Shoutcast left
		// empty because no metadata was read.
		audio.removeDialog(3);
		// Both are cleared so the lookup counts as finished.
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = ""; 
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";  
		audio.trackInfoDescription = item.description; 
		// The scroll is reset so the dialog opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}				
}

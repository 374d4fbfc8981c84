/*
 * Runnable that completes a track-info request for one AudioItem on Audio29224 with no metadata:
 * it releases trackInfoTask and trackInfoItem and blanks artist, album, year and shoutcast before
 * dialog 2 opens.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29224_TrackInfoFallbackRunnable implements  Runnable {
	final Audio29224 audio;
	final AudioItem item;

	Audio29224_TrackInfoFallbackRunnable(Audio29224 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		// Used when the file descriptor fails: shows only title and description, logged under its
		// own analytics label.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll resets so the dialog starts at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}

/*
 * Listener for one AudioItem that moves a TrackMetadata result into Audio29224's trackInfo fields,
 * with the title and description taken from the item, and then shows dialog 2.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29224_TrackMetadataListener implements MetadataListener {
	final Audio29224 audio;
	final AudioItem item;

	Audio29224_TrackMetadataListener(Audio29224 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Null metadata still opens the dialog with artist, album and year blank.
		audio.removeDialog(3);
		// The finished task is released first.
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Cleared only after every field is set, right before dialog 2 is shown.
		audio.trackInfoItem = null;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}

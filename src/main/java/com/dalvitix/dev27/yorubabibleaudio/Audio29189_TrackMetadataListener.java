/*
 * Turns a TrackMetadata result for one AudioItem into the Audio29189 track-info state. Title and
 * description come from the item, and artist, album and year come from the metadata when it is
 * present. The request fields trackInfoTask and pendingItem are cleared before dialog 2 opens.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29189_TrackMetadataListener implements MetadataListener {
	Audio29189_TrackMetadataListener(Audio29189 audio, AudioItem item) {
		this.audio = audio;
		this.val$item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Removes dialog 3 and fills the track info fields before showDialog(2).
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = val$item.title;
		// Null metadata still opens dialog 2 and is logged as MediaMetadata, not as an error.
		if(metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else
		{
			// Null metadata clears artist, album and year, so values from an earlier track do not
			// show.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = val$item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio29189 audio;
	final AudioItem val$item;
}

package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29189$17 implements MetadataListener {
	Audio29189$17(Audio29189 audio29189, AudioItem audioitem) {
		this.this$0 = audio29189;
		this.val$item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		// Removes dialog 3 and fills the track info fields before showDialog(2).
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$item.title;
		if(trackmetadata != null)
		{
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else
		{
			// Null metadata clears artist, album and year, so values from an earlier track do not
			// show.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio29189 this$0;
	final AudioItem val$item;
}

package com.dalvitix.dev27.yorubabibleaudio;

// keeps the error message for error codes -3 and -1
final class Audio29189_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
	Audio29189_TrackInfoDownloadListener(Audio29189 audio29189, AudioItem audioitem1) {
		this.audio = audio29189;
		this.item = audioitem1;
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Other error codes are dropped without any effect.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastTrackInfoUrl = errorMessage;
		}
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata shoutcastMetadata) {
		// The fetched metadata is passed on together with the item it was requested for.
		audio.showTrackInfo(item, shoutcastMetadata);
	}
	
	final Audio29189 audio;
	final AudioItem item;
}

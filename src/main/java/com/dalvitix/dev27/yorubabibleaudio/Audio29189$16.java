package com.dalvitix.dev27.yorubabibleaudio;

// keeps the error message for error codes -3 and -1
final class Audio29189$16 implements MetadataFetchTask.DownloadListener {
	Audio29189$16(Audio29189 audio29189, AudioItem audioitem1) {
		this.this$0 = audio29189;
		this.item = audioitem1;
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Other error codes are dropped without any effect.
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastTrackInfoUrl = errorMessage;
		}
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata shoutcastMetadata) {
		// The fetched metadata is passed on together with the item it was requested for.
		this$0.showTrackInfo(item, shoutcastMetadata);
	}
	
	final Audio29189 this$0;
	final AudioItem item;
}

/*
 * Receives a MetadataFetchTask outcome for one AudioItem on Audio29189. Metadata is forwarded to
 * showTrackInfo, and for ERROR_NOT_SHOUTCAST or ERROR_NO_PAGE the error string is saved in
 * lastTrackInfoUrl.
 */
package com.dalvitix.dev27.yorubabibleaudio;

// keeps the error message for error codes ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE
final class Audio29189_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
	Audio29189_TrackInfoDownloadListener(Audio29189 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Other error codes are dropped without any effect.
		if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_PAGE) {
			audio.lastTrackInfoUrl = errorMessage;
		}
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata shoutcastMetadata) {
		// The fetched metadata is passed on together with the item it was requested for.
		audio.showTrackInfo(item, shoutcastMetadata);
	}
	
	/**
	 * Both fields are final and set only by the constructor, so one listener always reports for
	 * the same activity and item.
	 */
	final Audio29189 audio;
	final AudioItem item;
}

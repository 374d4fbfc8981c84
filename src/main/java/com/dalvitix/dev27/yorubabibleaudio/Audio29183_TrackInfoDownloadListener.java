/*
 * Carries the audio screen and the item into a MetadataFetchTask. Fetched stream metadata goes to
 * the screen's showTrackInfo, and two error statuses leave the returned HTML on the screen.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Listener for the Shoutcast stream metadata requested when showing track info
 */
final class Audio29183_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {			
	final Audio29183 audio;
	final AudioItem item;
	
	Audio29183_TrackInfoDownloadListener(Audio29183 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata) {
		// The metadata, null included, is passed on unchanged.
		audio.showTrackInfo(item, metadata);						
	}
	@Override
	public final void onError(String html, int status){
		// Only statuses ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE keep the returned HTML in
		// lastInvalidHtml; all other errors are ignored.
		if(status==MetadataFetchTask.ERROR_NOT_SHOUTCAST || status==MetadataFetchTask.ERROR_NO_PAGE){
			audio.lastInvalidHtml = html;
		}
	}		
}

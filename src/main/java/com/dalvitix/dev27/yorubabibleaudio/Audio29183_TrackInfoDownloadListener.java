package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Listener for the Shoutcast stream metadata requested when showing track info
 */
final class Audio29183_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {			
	final Audio29183 audio;
	final AudioItem item;
	
	Audio29183_TrackInfoDownloadListener(Audio29183 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata) {
		audio.showTrackInfo(item, metadata);						
	}
	@Override
	public final void onError(String html, int status){
		// Only statuses -3 and -1 keep the returned HTML in lastInvalidHtml; all other errors are
		// ignored.
		if(status==-3 || status==-1){
			audio.lastInvalidHtml = html;
		}
	}		
}

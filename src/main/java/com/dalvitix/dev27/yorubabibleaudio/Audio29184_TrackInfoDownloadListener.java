/*
 * Links a MetadataFetchTask to an Audio29184 screen for one item. On error, only statuses
 * ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE change the screen; every other status is dropped.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Download callbacks for one item's metadata. On success the item and metadata go to showTrackInfo.
 */
final class Audio29184_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
	Audio29184_TrackInfoDownloadListener(Audio29184 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
    	// The metadata, null included, is passed on unchanged, together with the item this
    	// listener was built for.
    	this.audio.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(String invalidHtml, int statusCode) {
        // If the metadata could not be fetched for some reason, save the invalid response.
        if (statusCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || 
        		statusCode == MetadataFetchTask.ERROR_NO_PAGE) {
            this.audio.lastHtmlUrl = invalidHtml;
        }
    }
	
	final Audio29184 audio;
	final AudioItem item;
}

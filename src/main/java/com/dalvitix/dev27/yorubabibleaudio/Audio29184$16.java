package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Download callbacks for one item's metadata. On success the item and metadata go to showTrackInfo.
 */
final class Audio29184$16 implements MetadataFetchTask.DownloadListener {
	Audio29184$16(Audio29184 audio29184, AudioItem audioitem) {
		this.this$0 = audio29184;
		this.item = audioitem;
	}
	
    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
    	this.this$0.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(String invalidHtml, int statusCode) {
        // If the metadata could not be fetched for some reason, save the invalid response.
        if (statusCode == -3 || 
        		statusCode == -1) {
            this.this$0.lastHtmlUrl = invalidHtml;
        }
    }
	
	final Audio29184 this$0;
	final AudioItem item;
}

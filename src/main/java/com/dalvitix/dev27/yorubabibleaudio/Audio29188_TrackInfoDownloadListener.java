/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem and reports it to Audio29188.
 * Loaded Shoutcast metadata is handed to showTrackInfo with the captured item, while errors can
 * only update lastInvalidHtml.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29188_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener
{
	final Audio29188 audio;
	/**
	 * Set once at construction, so every callback reports for this same item.
	 */
	final AudioItem item;
	
	Audio29188_TrackInfoDownloadListener(Audio29188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE keep the returned HTML. Other codes leave
        // lastInvalidHtml unchanged.
        if(errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_PAGE)
            audio.lastInvalidHtml = html;
    }
}

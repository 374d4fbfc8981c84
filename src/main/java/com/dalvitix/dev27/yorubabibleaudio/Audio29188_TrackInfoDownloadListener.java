package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29188_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener
{
	final Audio29188 audio;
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
        // Only error codes -3 and -1 keep the returned HTML. Other codes leave lastInvalidHtml
        // unchanged.
        if(errorCode == -3 || errorCode == -1)
            audio.lastInvalidHtml = html;
    }
}

/*
 * Ties one MetadataFetchTask to Audio29224 for a single AudioItem captured when the listener is
 * made. Any result goes to showTrackInfo, and a matching failure overwrites lastInvalidInfoUrl
 * with the reported string.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Shows fetched metadata for the captured item. Only error codes ERROR_NOT_SHOUTCAST and
 * ERROR_NO_PAGE are recorded; others are ignored.
 */
final class Audio29224_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio29224 audio;
	final AudioItem item;

	Audio29224_TrackInfoDownloadListener(Audio29224 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int status) {
		// Remember the URL that failed with one of these error codes
		if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_PAGE) {
			audio.lastInvalidInfoUrl = url;
		}
	}

}

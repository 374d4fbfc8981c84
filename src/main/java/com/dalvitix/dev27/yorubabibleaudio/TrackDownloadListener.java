/*
 * Receives the results of a MetadataFetchTask for one track and passes them to its Audio29208
 * owner: loaded metadata goes to fetchTrackInfo with the track item, and two error types store the
 * raw buffered text on the owner.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	
	final Audio29208 owner;
	final AudioItem item;
	
	TrackDownloadListener(Audio29208 audioActivity, AudioItem trackItem) {
		owner = audioActivity;
		item = trackItem;
	}

	@Override
	public final void onMetadataLoaded(final ShoutcastMetadata metadata) {
		owner.fetchTrackInfo(item, metadata);
	}
	
	/**
	 * Only ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE keep the buffered data, as lastBadHtml; other
	 * types are ignored.
	 */
	@Override
	public final void onError(String bufferedDataAsString, int errorType) {
		if (errorType == MetadataFetchTask.ERROR_NOT_SHOUTCAST
				|| errorType == MetadataFetchTask.ERROR_NO_PAGE) {
			// Overwrites any earlier value.
			owner.lastBadHtml = bufferedDataAsString;
		}
	}
}

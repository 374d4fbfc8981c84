/*
 * Receives the result of a MetadataFetchTask for one AudioItem: loaded Shoutcast metadata goes
 * with that same item to the owner's showTrackInfo, and certain errors store the failing URL in
 * the owner's lastInvalidPage.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29225_TrackDownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio29225 owner;
	final AudioItem item;

	Audio29225_TrackDownloadListener(Audio29225 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	/**
	 * Only statuses ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE record the url as lastInvalidPage; all
	 * others are ignored.
	 */
	@Override
	public final void onError(String url, int status) {
		if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_PAGE) {
			this.owner.lastInvalidPage = url;
		}
	}

}

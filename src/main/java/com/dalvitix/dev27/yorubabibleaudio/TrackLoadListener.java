/*
 * Passes fetched Shoutcast metadata for one item to the owner's showTrackInfo; on a not-Shoutcast
 * or no-page error it stores the error string as the owner's last track-info URL, and it ignores
 * any other code.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class TrackLoadListener implements MetadataFetchTask.DownloadListener {

	final AudioItem item;
	final Audio29212 owner;

	TrackLoadListener(Audio29212 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String error, int requestCode) {
		if (requestCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST) {
			owner.lastTrackInfoUrl = error;
		} else if (requestCode == MetadataFetchTask.ERROR_NO_PAGE) {
			owner.lastTrackInfoUrl = error;
		}
	}
}

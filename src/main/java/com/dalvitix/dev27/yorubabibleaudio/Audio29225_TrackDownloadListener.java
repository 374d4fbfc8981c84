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
	 * Only statuses -3 and -1 record the path as lastInvalidPage; all others are ignored.
	 */
	@Override
	public final void onError(String path, int width) {
		if (width == -3 || width == -1) {
			this.owner.lastInvalidPage = path;
		}
	}

}

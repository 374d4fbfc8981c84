/*
 * Forwards the outcome of a stream metadata fetch to Audio29219. Loaded Shoutcast metadata goes to
 * showTrackInfo together with the item given at construction. A not-Shoutcast or no-page error
 * stores the url in lastInvalidInfoUrl, and any other error is dropped.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Listener for stream metadata lookups.
 */
final class Audio29219_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
	/**
	 * Both fields are fixed at construction, so callbacks always refer to the item that was
	 * current when this listener was made.
	 */
	final Audio29219 audio;
	final AudioItem item;
	
	Audio29219_TrackInfoDownloadListener(final Audio29219 activity, final AudioItem audioItem) {
		super();
		audio = activity;
		item = audioItem;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvitix.dev27.yorubabibleaudio.MetadataFetchTask.DownloadListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String url, final int errorCode) {
		// Only ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE record the URL. Any other code leaves
		// lastInvalidInfoUrl unchanged.
		if (MetadataFetchTask.ERROR_NOT_SHOUTCAST == errorCode || MetadataFetchTask.ERROR_NO_PAGE == errorCode) {
			// Only the most recent failing url is kept; a new one overwrites the old.
			audio.lastInvalidInfoUrl = url;
		}
	}
	/* (non-Javadoc)
	 * @see com.dalvitix.dev27.yorubabibleaudio.MetadataFetchTask.DownloadListener#onMetadataLoaded(com.dalvitix.dev27.yorubabibleaudio.ShoutcastMetadata)
	 */
	@Override
	public final void onMetadataLoaded(final ShoutcastMetadata shoutcast) {
		// There is no thread change here; showTrackInfo runs on whatever thread delivers this
		// callback.
		audio.showTrackInfo(item, shoutcast);
	}
}

/*
 * Created for each lookup with the owning Audio29186 and the item being looked up;
 * MetadataFetchTask then calls back into it. Both paths write only owner state: success goes
 * through showTrackInfo and failure through the lastBadHtml field.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Passes fetched metadata on to the owner for display. Errors only record text and show nothing.
 */
final class Audio29186_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio29186 owner;
	final AudioItem item;

	Audio29186_TrackInfoDownloadListener(final Audio29186 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final ShoutcastMetadata shoutcastMetadata) {

		// The item stored at construction is passed on, not whatever the owner has selected since.
		this.owner.showTrackInfo(this.item, shoutcastMetadata);
	}

	@Override
	public final void onError(final String badHtml, final int status) {

		// Only these two codes keep the reported text. Any other code leaves lastBadHtml
		// unchanged.
		if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_PAGE) {

			// Store the text reported with these codes
			this.owner.lastBadHtml = badHtml;
		}
	}
}

/*
 * Ends a failed lookup on an Audio29184 screen: it clears the task and the pending item, fills the
 * fields from the item alone, shows dialog 2 and logs an error event.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Fallback that shows the track-info dialog with only the item's title and description.
 */
final class Audio29184_TrackInfoFallbackRunnable implements Runnable {
	Audio29184_TrackInfoFallbackRunnable(Audio29184 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	final Audio29184 audio;
	final AudioItem item;
	
	@Override
	public final void run() {
        this.audio.removeDialog(3);
        // Both are cleared first, so the screen no longer sees a lookup in progress.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album and year are cleared so values from an earlier track don't show.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        // The Shoutcast section is cleared too, because this path has no stream data.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll is reset so the dialog opens at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Fallback that shows the track-info dialog with only the item's title and description.
 */
final class Audio29184$18 implements Runnable {
	Audio29184$18(Audio29184 audio29184, AudioItem audioitem) {
		this.this$0 = audio29184;
		this.item = audioitem;
	}
	
	final Audio29184 this$0;
	final AudioItem item;
	
	@Override
	public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        // Artist, album and year are cleared so values from an earlier track don't show.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

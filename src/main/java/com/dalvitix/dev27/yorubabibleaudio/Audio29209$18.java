package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29209$18
implements Runnable {
    final Audio29209 this$0;
    final AudioItem val$audioItem;

    Audio29209$18(Audio29209 audio29209, AudioItem audioItem) {
        this.this$0 = audio29209;
        this.val$audioItem = audioItem;
    }

    /**
     * Used when no metadata can be read. It shows the same track info dialog with only the item's
     * title and description.
     */
    @Override
    public final void run() {
        // Dialog 3 is closed first so it does not stay open under dialog 2.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

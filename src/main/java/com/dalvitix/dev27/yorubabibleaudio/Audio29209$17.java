package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29209$17
implements MetadataListener {
    final Audio29209 this$0;
    final AudioItem val$audioItem;

    Audio29209$17(Audio29209 audio29209, AudioItem audioItem) {
        this.this$0 = audio29209;
        this.val$audioItem = audioItem;
    }

    /**
     * Closes dialog 3, fills the track info fields and shows dialog 2. A null metadata gives empty
     * artist, album and year.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast text is always cleared, since this path only has track metadata.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        // The fields must be set before showDialog so the dialog shows them.
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

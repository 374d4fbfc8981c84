/*
 * Completes the metadata path of the Audio29209 track-info flow for one AudioItem.
 * onMetadataLoaded writes the shared track-info fields on the activity, clears trackInfoTask and
 * pendingItem, opens dialog 2 and logs the MediaMetadata label.
 * Audio29209_TrackInfoFallbackRunnable does the same without metadata.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29209_TrackMetadataListener
implements MetadataListener {
    final Audio29209 audio;
    final AudioItem val$audioItem;

    Audio29209_TrackMetadataListener(Audio29209 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$audioItem = audioItem;
    }

    /**
     * Closes dialog 3, fills the track info fields and shows dialog 2. A null metadata gives empty
     * artist, album and year.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        // Title always comes from the item, never from the metadata, even when metadata is
        // present.
        this.audio.trackInfoTitle = this.val$audioItem.title;
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared, since this path only has track metadata.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.val$audioItem.description;
        // Reset to 0 for each track, so an earlier scroll offset does not carry over.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        // The fields must be set before showDialog so the dialog shows them.
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

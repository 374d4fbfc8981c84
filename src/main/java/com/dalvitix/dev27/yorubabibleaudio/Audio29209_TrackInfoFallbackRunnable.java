/*
 * Provides the no-metadata path of the Audio29209 track-info flow. The run method clears
 * trackInfoTask and pendingItem and fills the track-info fields from the AudioItem alone, with
 * empty artist, album, year and Shoutcast text. It then opens dialog 2 and logs the
 * AssetFileDescriptor error label.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29209_TrackInfoFallbackRunnable
implements Runnable {
    final Audio29209 audio;
    final AudioItem val$audioItem;

    Audio29209_TrackInfoFallbackRunnable(Audio29209 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$audioItem = audioItem;
    }

    /**
     * Used when no metadata can be read. It shows the same track info dialog with only the item's
     * title and description.
     */
    @Override
    public final void run() {
        // Dialog 3 is closed first so it does not stay open under dialog 2.
        this.audio.removeDialog(3);
        // Both are set to null, so neither still refers to this request once the dialog is shown.
        this.audio.trackInfoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.val$audioItem.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.val$audioItem.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

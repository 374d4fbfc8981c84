/*
 * Runnable for one AudioItem that completes a track-info request on Audio29222 without metadata:
 * it drops pendingTrackTask and pendingTrackItem, fills the trackInfo fields from the item and
 * opens dialog 2.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29222_TrackInfoFallbackRunnable
        implements Runnable {
    final Audio29222 audio;
    final AudioItem item;

    Audio29222_TrackInfoFallbackRunnable(Audio29222 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback when metadata cannot be read. Only the item's own title and
        // description are shown, and every other field is blanked so earlier values don't linger.
        this.audio.removeDialog(3);
        this.audio.pendingTrackTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoYear = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Reset so the dialog opens at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);

        // The label tells this fallback apart from the MediaMetadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

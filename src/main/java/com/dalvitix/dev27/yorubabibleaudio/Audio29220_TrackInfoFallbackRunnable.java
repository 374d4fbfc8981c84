/*
 * Runnable that completes a track-info request for one AudioItem on Audio29220 with no metadata at
 * all: it clears the task and the pending item, rewrites every track field from the item alone and
 * opens dialog 2.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29220_TrackInfoFallbackRunnable implements Runnable {
    final Audio29220 audio;
    final AudioItem item;

    Audio29220_TrackInfoFallbackRunnable(final Audio29220 audio, AudioItem item) {
        this.audio=audio;
        this.item=item;
    }

    /**
     * This leaves the same end state as the metadata path with null metadata.
     */
    @Override
    public final void run() {
        // Dialog 3 is the track info progress dialog
        audio.removeDialog(3);
        // Only the item's own title and description are available here
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackTitle = item.title;
        // Empty strings, not null, so details from a previously shown track are overwritten.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // Resets the saved scroll position so the dialog opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Dialog 2 shows the track info
        audio.showDialog(2);
        // The label separates this fallback from the metadata path in analytics.
        Analytics.trackEvent(
                "Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)"
        );
    }
}

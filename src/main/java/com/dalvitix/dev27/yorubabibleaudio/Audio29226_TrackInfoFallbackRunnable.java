/*
 * Runnable that, for one AudioItem, clears the activity's trackInfoTask and pending item, fills
 * the track-info fields and opens dialog 2 in place of dialog 3, then logs an analytics event.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Fallback that shows track info with only the item's title and description; the other fields are
 * blanked. Unlike the metadata path, the pending item is cleared here before the fields are set.
 */
final class Audio29226_TrackInfoFallbackRunnable implements Runnable
{
    final Audio29226 audio;
    final AudioItem item;

    Audio29226_TrackInfoFallbackRunnable(Audio29226 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scroll resets to 0 so the dialog starts at the top for this item.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        // The error label records that this fallback, not the metadata path, produced the display.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

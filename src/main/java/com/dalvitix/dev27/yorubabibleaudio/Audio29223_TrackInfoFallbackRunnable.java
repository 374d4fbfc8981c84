/*
 * Runnable that ends a track-info request for one AudioItem on Audio29223: it clears infoTask and
 * pendingItem, writes the item's title and description with every other field blank, and shows
 * dialog 2.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Fallback when the item's metadata cannot be read. It still opens dialog 2 with the item's own
 * title and description.
 */
final class Audio29223_TrackInfoFallbackRunnable implements Runnable {

    final Audio29223 outer;
    final AudioItem item;

    Audio29223_TrackInfoFallbackRunnable(final Audio29223 outer,
            final AudioItem item) {
        this.outer = outer;
        this.item = item;

    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        // Here the pending item is cleared before the fields are filled. The metadata path clears
        // it after filling them.
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // Blank strings replace any values left from an earlier track.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position restarts at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // Logged with the same category and action as the metadata path, but under its own label.
        Analytics.trackEvent("Audio",
                "Show Track Info", "Error (AssetFileDescriptor)");
    }

}

/*
 * Shows track info for an item whose metadata could not be read: it closes the progress dialog,
 * clears the pending request, and opens the track info dialog with only the item's title and
 * description, every other field blanked.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class TrackInfoErrorTask implements Runnable {
    final Audio29213 audio;
    final AudioItem item;

    TrackInfoErrorTask(Audio29213 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3 is the progress dialog, 2 the track info dialog
        audio.removeDialog(3);
        // Both are cleared so that no fetch for this item is still counted as running.
        audio.trackInfoTask = null;
        audio.pendingInfoItem = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Dialog 2 opens scrolled to the top.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

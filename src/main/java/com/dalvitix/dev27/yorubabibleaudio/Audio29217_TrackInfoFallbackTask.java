/*
 * Shows dialog 2 on Audio29217 with just the item's title and description when track metadata
 * cannot be read.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29217_TrackInfoFallbackTask implements Runnable {
    final Audio29217 owner;
    final AudioItem item;

    Audio29217_TrackInfoFallbackTask(Audio29217 act, AudioItem audioItem) {
        owner = act;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // The task and the pending item are cleared first, so the lookup counts as finished before
        // the dialog is requested.
        owner.trackInfoTask2 = null;
        owner.pendingTrackItem = null;
        // Same display as the metadata callback, but with no metadata: only the title and
        // description are kept, and analytics records the error label.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog opens at the top for this item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}

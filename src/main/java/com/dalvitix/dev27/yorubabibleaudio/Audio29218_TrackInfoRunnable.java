/*
 * Shows track info built from the item alone: it fills Audio29218's fields from the item's title
 * and description, blanks artist, album, year and the shoutcast text, then swaps dialog 3 for
 * dialog 2.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29218_TrackInfoRunnable implements Runnable {

    final Audio29218 audio;
    final AudioItem item;

    Audio29218_TrackInfoRunnable(Audio29218 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // This label sets the event apart from the metadata path, which logs "MediaMetadata".
        final String eventMsg = "Error (AssetFileDescriptor)";
        Analytics.trackEvent("Audio", "Show Track Info", eventMsg);
    }

}

/*
 * Runs the no-metadata path of the Audio29210 track-info flow. It clears infoTask and pendingItem,
 * takes title and description from the AudioItem, blanks artist, album, year and Shoutcast text,
 * and resets the scroll offset. It then opens dialog 2.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Shows the same track-info dialog without any metadata; only the track's title and description
 * are filled in.
 */
final class Audio29210_TrackInfoFallbackRunnable implements Runnable {
    final Audio29210 audio;
    final AudioItem track;

    Audio29210_TrackInfoFallbackRunnable(Audio29210 audio, AudioItem audioItem) {
        this.audio = audio;
        this.track = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Audio29210 activity = this.audio;
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = this.track.title;
        // Empty strings replace the previous values, so nothing from an earlier track is shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.track.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The label tells this path apart from the metadata path in Audio29210_TrackMetadataListener.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

/*
 * Ends the metadata path of the Audio29210 track-info flow. onMetadataLoaded closes dialog 3,
 * clears infoTask and pendingItem, and writes the shared track-info fields on the activity. All of
 * these fields are set before dialog 2 is opened as the last step before logging.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Shows the track-info dialog for one track, using metadata when it is available.
 */
final class Audio29210_TrackMetadataListener implements MetadataListener {
    final Audio29210 audio;
    final AudioItem track;

    Audio29210_TrackMetadataListener(Audio29210 audio, AudioItem audioItem) {
        this.audio = audio;
        this.track = audioItem;
    }

    @Override // MetadataListener
    public final void onMetadataLoaded(TrackMetadata metadata) {
        Audio29210 activity = this.audio;
        activity.removeDialog(3);
        activity.infoTask = null;
        // Title and description always come from the track, not from the metadata.
        activity.trackInfoTitle = this.track.title;
        // With null metadata the dialog still opens, with empty artist, album and year in place of
        // an earlier track's values.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.track.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
        // The label tells this path apart from the fallback in Audio29210_TrackInfoFallbackRunnable.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

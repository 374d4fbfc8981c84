/*
 * Callback for one AudioItem that turns a TrackMetadata result, or null, into Audio29220's track
 * fields and then shows dialog 2. The item always provides the title and description; artist,
 * album and year come from the metadata when it is present.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29220_TrackMetadataListener implements MetadataListener {
    final Audio29220 audio;
    final AudioItem item;

    Audio29220_TrackMetadataListener(final Audio29220 audio, AudioItem item) {
        this.audio=audio;
        this.item=item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        // Dialog 3 is the track info progress dialog
        audio.removeDialog(3);
        // The finished lookup is dropped before the fields are filled.
        audio.trackInfoTask = null;
        // Never leave these null. Without metadata, use empty strings.
        audio.trackTitle = item.title;
        if (metadata != null) {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackYear = metadata.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The shoutcast field is always empty on this path.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // Every newly shown track opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Cleared only after all fields are set, just before dialog 2 opens.
        audio.pendingItem = null;
        // Dialog 2 shows the track info
        audio.showDialog(2);
        // The "MediaMetadata" label separates this path from the error fallback in analytics.
        Analytics.trackEvent(
                "Audio",
                "Show Track Info",
                "MediaMetadata"
        );
    }
}

/*
 * Turns the TrackMetadata read for one AudioItem into the Audio29227 activity's track-info fields
 * and opens dialog 2. It removes dialog 3 and clears trackInfoTask first. It takes title and
 * description from the item and artist, album and year from the metadata, always blanks
 * trackShoutcast, and clears trackInfoItem before showing the dialog.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29227_TrackInfoMetadataListener implements com.dalvitix.dev27.yorubabibleaudio.MetadataListener {
    final Audio29227 activity;

    Audio29227_TrackInfoMetadataListener(Audio29227 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackTitle = item.title;
        // Null metadata blanks artist, album and year so values from an earlier track do not carry
        // over.
        if (metadata != null) {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackYear = metadata.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // Each newly shown track starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        // All fields are set first so dialog 2 opens with this track's data.
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

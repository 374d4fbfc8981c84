/*
 * Handles a track metadata lookup on Audio29217. It fills the owner's trackInfo fields from the
 * item given at construction and, when present, from the metadata's artist, album and year. It
 * then removes dialog 3, shows dialog 2 and logs the event.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29217_TrackInfoCallback implements MetadataListener {
    final Audio29217 owner;
    final AudioItem item;

    Audio29217_TrackInfoCallback(Audio29217 act, AudioItem audioItem) {
        owner = act;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMeta) {
        owner.removeDialog(3);
        // Dropping trackInfoTask2 marks the lookup as finished.
        owner.trackInfoTask2 = null;
        owner.trackInfoTitle = item.title;
        // Without metadata the artist, album and year are set to empty strings rather than null.
        // The Shoutcast field is always cleared.
        if (null != trackMeta) {
            owner.trackInfoArtist = trackMeta.artist;
            owner.trackInfoAlbum = trackMeta.album;
            owner.trackInfoYear = trackMeta.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        // The description comes from the item, never from the metadata.
        owner.trackInfoDescription = item.description;
        // Reset so the new dialog opens at the top.
        owner.trackInfoScrollY = 0;
        // The fields and the flag are set before showDialog(2) so the dialog finds them filled in.
        owner.showingTrackInfo = true;
        // pendingTrackItem is cleared because this item has now been served.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
        // Logged after the dialog is requested, with the label used for a successful metadata
        // read.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

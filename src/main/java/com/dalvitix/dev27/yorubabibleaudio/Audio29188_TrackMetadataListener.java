/*
 * Handles a TrackMetadata result for one AudioItem on Audio29188. It closes dialog 3, clears
 * trackInfoTask and pendingItem, copies title and description from the item and artist, album and
 * year from the metadata, then opens dialog 2 and logs the MediaMetadata analytics event.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29188_TrackMetadataListener implements MetadataListener
{
	final Audio29188 audio;
	final AudioItem item;
	
	Audio29188_TrackMetadataListener(Audio29188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackTitle = item.title;
        // With no metadata, artist, album and year are blanked so values from a previous track do
        // not remain.
        if(metadata != null) {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackYear = metadata.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // No stream metadata here, so any earlier Shoutcast text is cleared.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // Reset to 0 for every new track, so no earlier scroll offset carries over.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

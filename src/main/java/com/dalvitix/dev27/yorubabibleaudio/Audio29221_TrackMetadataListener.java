/*
 * Listener for one AudioItem that writes a TrackMetadata result, or its absence, into Audio29221's
 * trackInfo fields and opens dialog 2. Title and description always come from the item, and
 * artist, album and year come from the metadata when it is present.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29221_TrackMetadataListener implements MetadataListener {
   final Audio29221 outer;
   final AudioItem item;

   Audio29221_TrackMetadataListener(Audio29221 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata trackMetadata) {
      // Dialog 3 is removed before dialog 2 is shown below. Without metadata, the fields are
      // blanked so values from an earlier track do not show.
      this.outer.removeDialog(3);
      // The completed lookup is released first.
      this.outer.infoTask = null;
      this.outer.trackInfoTitle = this.item.title;
      if(trackMetadata != null) {
         this.outer.trackInfoArtist = trackMetadata.artist;
         this.outer.trackInfoAlbum = trackMetadata.album;
         this.outer.trackInfoYear = trackMetadata.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // Always blank on this path.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      // Cleared only after every field is written.
      this.outer.pendingInfoItem = null;
      this.outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}

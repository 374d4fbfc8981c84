/*
 * Handles a track metadata lookup on Audio29215. It copies the fixed item's title and description,
 * and any artist, album and year from the metadata, into the activity's trackInfo fields. It then
 * replaces dialog 3 with dialog 2 and logs the outcome.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29215_TrackMetadataListener implements MetadataListener {
   final Audio29215 audio;
   final AudioItem item;

   Audio29215_TrackMetadataListener(final Audio29215 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
      // Dialog 3 goes before dialog 2 is shown. Null metadata clears artist, album and year, so no
      // values from an earlier track remain.
      this.audio.removeDialog(3);
      // The lookup is over, so the activity's reference to the task is dropped.
      this.audio.infoTask = null;
      this.audio.trackInfoTitle = this.item.title;
      if (trackMetadata != null) {
         this.audio.trackInfoArtist = trackMetadata.artist;
         this.audio.trackInfoAlbum = trackMetadata.album;
         this.audio.trackInfoYear = trackMetadata.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // Always empty on this path, so a Shoutcast status from a prior lookup never shows.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // A reset scroll position makes the dialog open at the top.
      this.audio.trackInfoScrollY = 0;
      // Set before showDialog(2) so that state is already true when the dialog is created.
      this.audio.showingTrackInfo = true;
      // pendingItem is cleared because the request has now been served.
      this.audio.pendingItem = null;
      this.audio.showDialog(2);
      // The MediaMetadata label tells this path apart from the fallback runnable's error label.
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}

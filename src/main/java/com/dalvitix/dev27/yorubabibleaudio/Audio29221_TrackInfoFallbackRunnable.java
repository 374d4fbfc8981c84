/*
 * Runnable that finishes a track-info request for one AudioItem on Audio29221 without metadata: it
 * clears infoTask and pendingInfoItem and fills the trackInfo fields from the item before showing
 * dialog 2.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29221_TrackInfoFallbackRunnable implements Runnable {
   final Audio29221 outer;
   final AudioItem item;

   Audio29221_TrackInfoFallbackRunnable(Audio29221 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      // Used when metadata cannot be read. Artist, album and year are blanked, leaving only the
      // item's title and description in dialog 2.
      this.outer.removeDialog(3);
      this.outer.infoTask = null;
      this.outer.pendingInfoItem = null;
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // Reset so the dialog starts at the top rather than at the scroll position of a previous
      // track.
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
      // Uses the same category and action as the metadata path; only the label differs.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}

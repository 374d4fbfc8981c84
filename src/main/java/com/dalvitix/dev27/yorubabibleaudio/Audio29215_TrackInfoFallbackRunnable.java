/*
 * Shows dialog 2 on Audio29215 with only the item's title and description when track metadata
 * could not be read. It first drops the running task and the pending item.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29215_TrackInfoFallbackRunnable implements Runnable {
   final Audio29215 audio;
   final AudioItem item;

   Audio29215_TrackInfoFallbackRunnable(final Audio29215 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Runs when no metadata could be read: only title and description come from the item and the
      // other fields are cleared.
      this.audio.removeDialog(3);
      // Clearing infoTask and pendingItem marks the lookup as finished before the dialog appears.
      this.audio.infoTask = null;
      this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // Each new dialog starts at the top rather than where the last one was scrolled.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      // Comes after all fields are set, so the dialog is filled with this item's values.
      this.audio.showDialog(2);
      // Event label differs from the metadata path so both outcomes can be counted apart.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}

package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29215$18 implements Runnable {
   final Audio29215 audio;
   final AudioItem item;

   Audio29215$18(final Audio29215 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Runs when no metadata could be read: only title and description come from the item and the
      // other fields are cleared.
      this.audio.removeDialog(3);
      Audio29215.access$4500(this.audio);
      Audio29215.access$4700(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio29215.access$4300(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      // Event label differs from the metadata path so both outcomes can be counted apart.
      Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}

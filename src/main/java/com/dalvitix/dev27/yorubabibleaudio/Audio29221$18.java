package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29221$18 implements Runnable {
   final Audio29221 outer;
   final AudioItem item;

   Audio29221$18(Audio29221 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      // Used when metadata cannot be read. Artist, album and year are blanked, leaving only the
      // item's title and description in dialog 2.
      this.outer.removeDialog(3);
      Audio29221.access$4500(this.outer);
      Audio29221.access$4700(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio29221.access$4300(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
      Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}

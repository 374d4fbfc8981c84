package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29221$17 implements MetadataListener {
   final Audio29221 outer;
   final AudioItem item;

   Audio29221$17(Audio29221 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata trackMetadata) {
      // Dialog 3 is removed before dialog 2 is shown below. Without metadata, the fields are
      // blanked so values from an earlier track do not show.
      this.outer.removeDialog(3);
      Audio29221.access$4500(this.outer);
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

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio29221.access$4300(this.outer);
      this.outer.showingTrackInfo = true;
      Audio29221.access$4700(this.outer);
      this.outer.showDialog(2);
      Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}

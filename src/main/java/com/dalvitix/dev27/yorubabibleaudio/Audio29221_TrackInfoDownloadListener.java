package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29221_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
   final Audio29221 outer;
   final AudioItem item;

   Audio29221_TrackInfoDownloadListener(Audio29221 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(ShoutcastMetadata shoutcastMetadata) {
      this.outer.showTrackInfo(this.item, shoutcastMetadata);
   }

   @Override
   public final void onError(String description, int errorCode) {
      // Only codes -3 and -1 keep the description as lastBadHtml; other errors are ignored.
      if (errorCode == -3 || errorCode == -1) {
         this.outer.lastBadHtml = description;
      }

   }
}

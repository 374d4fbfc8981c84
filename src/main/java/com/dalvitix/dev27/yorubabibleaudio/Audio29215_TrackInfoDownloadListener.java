package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29215_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
   final Audio29215 audio;
   final AudioItem item;

   Audio29215_TrackInfoDownloadListener(final Audio29215 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(final ShoutcastMetadata metadata) {
      this.audio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(final String lastBad7Html, int errCode) {
      // Only codes -3 and -1 store the string on audio.lastBad7Html; every other code is ignored.
      switch (errCode) {
         default:
            return;
         case -3:
         case -1:
            this.audio.lastBad7Html = lastBad7Html;
      }
   }
}

/*
 * Receives the result of a MetadataFetchTask for one stream item and reports back to Audio29215.
 * Loaded metadata goes to showTrackInfo with the fixed item, and two error codes record the
 * failing url in lastBad7Html.
 */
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
      // The item stored at construction is paired with the metadata, so the result is shown for
      // the track that started the fetch.
      this.audio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(final String url, int status) {
      // Only ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE store the url on audio.lastBad7Html; every other
      // code is ignored.
      switch (status) {
         default:
            return;
         case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
         case MetadataFetchTask.ERROR_NO_PAGE:
            this.audio.lastBad7Html = url;
      }
   }
}

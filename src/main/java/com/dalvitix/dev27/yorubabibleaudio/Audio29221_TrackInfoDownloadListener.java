/*
 * Relays the outcome of one MetadataFetchTask for a captured AudioItem to Audio29221: a loaded
 * ShoutcastMetadata goes to showTrackInfo together with that item, and a failure description is
 * kept only for the not-SHOUTCAST and no-page codes.
 */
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
      // Only ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE keep the description as lastBadHtml; other
      // errors are ignored.
      if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_PAGE) {
         this.outer.lastBadHtml = description;
      }

   }
}

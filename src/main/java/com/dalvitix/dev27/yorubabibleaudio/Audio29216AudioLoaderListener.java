package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Passes TrackInfoDownloader results for one item back to outer.
 */
final class Audio29216AudioLoaderListener implements TrackInfoDownloader.DownloadListener
{
    final Audio29216 outer;
    final AudioItem  item;
    
   Audio29216AudioLoaderListener(Audio29216 outer, AudioItem item)
   {
      this.outer = outer;
      this.item  = item;
   }
   
    @Override
   public final void onDownloaded(TrackMetadata2 metadata)
   {
      outer.updateTrackInfo2(item, metadata);
   }

    @Override
   public final void onDownloadError(String html, int errorCode)
   {
      // Only codes -3 and -1 keep the html; other errors are dropped.
      if (errorCode == -3 ||
          errorCode == -1)
      {
         outer.lastBadHtml = html;
      }
   }
}

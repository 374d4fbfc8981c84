package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Passes MetadataFetchTask results for one item back to outer.
 */
final class Audio29216AudioLoaderListener implements MetadataFetchTask.DownloadListener
{
    final Audio29216 outer;
    final AudioItem  item;
    
   Audio29216AudioLoaderListener(Audio29216 outer, AudioItem item)
   {
      this.outer = outer;
      this.item  = item;
   }
   
    @Override
   public final void onMetadataLoaded(ShoutcastMetadata metadata)
   {
      outer.showTrackInfoAsync(item, metadata);
   }

    @Override
   public final void onError(String html, int errorCode)
   {
      // Only codes -3 and -1 keep the html; other errors are dropped.
      if (errorCode == -3 ||
          errorCode == -1)
      {
         outer.lastBadHtml = html;
      }
   }
}

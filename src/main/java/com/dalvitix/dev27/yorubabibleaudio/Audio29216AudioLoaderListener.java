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
   public final void onError(String url, int status)
   {
      // Only ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE keep the url; other errors are dropped.
      if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST ||
          status == MetadataFetchTask.ERROR_NO_PAGE)
      {
         outer.lastBadHtml = url;
      }
   }
}

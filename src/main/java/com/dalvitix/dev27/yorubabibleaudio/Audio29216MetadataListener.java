/*
 * Fills outer's track-info fields from a loaded TrackMetadata plus the item's own title and
 * description, then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29216MetadataListener implements MetadataListener
{
   final Audio29216 outer;
   final AudioItem  item;

   Audio29216MetadataListener(final Audio29216 outer, final AudioItem item)
   {
      this.outer = outer;
      this.item  = item;
   }

    @Override
   public final void onMetadataLoaded(final TrackMetadata metadata)
   {
      outer.removeDialog(3);
      outer.trackInfoTask = null;
      
      outer.trackInfoTitle  = item.title;
      
      // Null metadata still leads to dialog 2, with empty strings rather than nulls in artist,
      // album and year.
      if (metadata != null)
      {
         outer.trackInfoArtist = metadata.artist;
         outer.trackInfoAlbum  = metadata.album;
         outer.trackInfoYear   = metadata.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum  = "";
         outer.trackInfoYear   = "";
      }
         
      // The Shoutcast field is always blank on this path.
      outer.trackInfoShoutcast  = "";
      outer.trackInfoDescription = item.description;

      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;

      outer.pendingItem = null;
      outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}

/*
 * Runnable that, when run, removes dialog 3, clears outer's trackInfoTask and pendingItem, and
 * shows dialog 2 with only the item's own title and description, the other fields blanked.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29216ErrorRunnable implements Runnable
{
   final Audio29216 outer;
   final AudioItem item;

   Audio29216ErrorRunnable(Audio29216 outer, AudioItem item)
   {
      this.outer = outer;
      this.item  = item;
   }

    @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.trackInfoTask = null;
      outer.pendingItem = null;

      outer.trackInfoTitle  = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum  = "";
      outer.trackInfoYear   = "";
      outer.trackInfoShoutcast  = "";
      outer.trackInfoDescription = item.description;

      // Scroll resets to zero so the info starts from the top.
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;

      outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}

/*
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast, leaving trackInfoTask,
 * pendingItem and all fields unchanged.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29216TrackInfoUnavailableRunnable implements Runnable
{
   final Audio29216 outer;

   Audio29216TrackInfoUnavailableRunnable(Audio29216 outer)
   {
      this.outer = outer;
   }

    @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

/*
 * Runnable that ends a failed track-info request on one Audio29221 screen, reporting it with the
 * unable_to_get_track_info string rather than opening dialog 2.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29221_TrackInfoErrorRunnable implements Runnable {
   final Audio29221 outer;

   Audio29221_TrackInfoErrorRunnable(Audio29221 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Dismisses dialog 3, then shows a toast with duration 1, which is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

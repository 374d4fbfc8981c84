/*
 * Ends a failed track-info lookup on Audio29215 by removing dialog 3 and showing a long toast.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29215_TrackInfoErrorRunnable implements Runnable {
   final Audio29215 audio;

   Audio29215_TrackInfoErrorRunnable(final Audio29215 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // Shows no track info; the trackInfo fields are left as they were.
      this.audio.removeDialog(3);
      // The activity serves as the Toast context.
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

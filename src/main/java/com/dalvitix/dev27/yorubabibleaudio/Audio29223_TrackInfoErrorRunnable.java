/*
 * Runnable that reports a failed track-info request on one Audio29223 screen with a long toast of
 * unable_to_get_track_info; it changes none of the screen's fields.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a toast. Dialog 2 is not opened.
 */
final class Audio29223_TrackInfoErrorRunnable implements Runnable {

    final Audio29223 outer;

    Audio29223_TrackInfoErrorRunnable(Audio29223 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}

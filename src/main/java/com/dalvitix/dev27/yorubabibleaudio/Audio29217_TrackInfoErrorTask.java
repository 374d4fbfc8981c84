/*
 * Closes dialog 3 on Audio29217 and shows a long toast. Every trackInfo field and the task
 * reference stay as they are.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29217_TrackInfoErrorTask implements Runnable {
    final Audio29217 owner;

    Audio29217_TrackInfoErrorTask(Audio29217 act) {
        owner = act;
    }

    @Override
    public final void run() {
        // Shows a toast instead of the track-info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

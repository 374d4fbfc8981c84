/*
 * Runnable tied to one Audio29220 screen that ends a track-info request in failure, using the
 * unable_to_get_track_info string in a long toast.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29220_TrackInfoErrorRunnable implements Runnable {
    final Audio29220 audio;

    Audio29220_TrackInfoErrorRunnable(Audio29220 audio) {
        this.audio=audio;
    }

    /**
     * This only drops the progress dialog and shows a toast. The track fields and showingTrackInfo
     * stay unchanged.
     */
    @Override
    public final void run() {
        // Dialog 3 is the track info progress dialog
        audio.removeDialog(3);
        // The screen itself serves as the toast's Context.
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}

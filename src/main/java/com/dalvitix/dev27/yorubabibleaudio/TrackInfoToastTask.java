/*
 * Closes the progress dialog and shows a long toast saying the track info could not be read;
 * unlike the other track-info tasks, it leaves trackInfoTask and pendingInfoItem set.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable {
    final Audio29213 audio;

    TrackInfoToastTask(Audio29213 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // 3 is the progress dialog
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

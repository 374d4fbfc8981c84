/*
 * When run, closes dialog 3 on Audio29209 and shows a long toast with unable_to_get_track_info,
 * leaving all track-info fields as they were.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29209_TrackInfoErrorRunnable
implements Runnable {
    final Audio29209 audio;

    Audio29209_TrackInfoErrorRunnable(Audio29209 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

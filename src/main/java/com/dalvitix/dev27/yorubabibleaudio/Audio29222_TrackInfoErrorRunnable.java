/*
 * Runnable that closes a failed track-info request on one Audio29222 screen: it removes dialog 3
 * and reports the failure, but leaves every trackInfo field and flag untouched.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29222_TrackInfoErrorRunnable
        implements Runnable {
    final Audio29222 audio;

    Audio29222_TrackInfoErrorRunnable(Audio29222 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is closed and the failure reported. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

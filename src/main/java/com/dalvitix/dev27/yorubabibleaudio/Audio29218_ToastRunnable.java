/*
 * Closes dialog 3 on Audio29218 and shows a long toast saying the track info could not be fetched.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29218_ToastRunnable implements Runnable {

    final Audio29218 audio;

    Audio29218_ToastRunnable(Audio29218 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

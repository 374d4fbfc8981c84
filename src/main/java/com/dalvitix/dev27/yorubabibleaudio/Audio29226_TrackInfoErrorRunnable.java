/*
 * Runnable that removes dialog 3 on the Audio29226 activity and shows a long toast with the
 * unable_to_get_track_info message instead of any track info.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29226_TrackInfoErrorRunnable implements Runnable
{
    final Audio29226 audio;

    Audio29226_TrackInfoErrorRunnable(Audio29226 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

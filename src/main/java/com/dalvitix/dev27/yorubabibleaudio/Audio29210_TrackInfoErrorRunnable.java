/*
 * When run, closes dialog 3 on Audio29210 and shows a long toast with the unable_to_get_track_info
 * text, so this path ends without opening dialog 2.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

/**
 * Closes the dialog and shows a toast; the track-info fields are left as they were.
 */
final class Audio29210_TrackInfoErrorRunnable implements Runnable {
    final Audio29210 audio;

    Audio29210_TrackInfoErrorRunnable(Audio29210 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Audio29210 activity = this.audio;
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

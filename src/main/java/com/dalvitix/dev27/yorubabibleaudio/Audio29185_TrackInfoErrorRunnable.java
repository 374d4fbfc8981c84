/*
 * Runnable for an Audio29185 screen that closes dialog 3 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29185_TrackInfoErrorRunnable
    implements Runnable
{
    final Audio29185 audio;

    Audio29185_TrackInfoErrorRunnable(Audio29185 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

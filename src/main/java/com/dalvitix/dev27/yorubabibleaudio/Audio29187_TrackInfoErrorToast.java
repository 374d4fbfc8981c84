/*
 * Runnable for an Audio29187 screen that closes the track info progress dialog and shows a long
 * toast saying the track info could not be fetched.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

/**
 * Dismisses the progress dialog first so it is not left spinning behind the toast.
 */
final class Audio29187_TrackInfoErrorToast implements Runnable
{
    final Audio29187 audio;

    Audio29187_TrackInfoErrorToast(final Audio29187 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // 3: track info progress dialog
        audio.removeDialog(3);
        Toast.makeText(audio,
            com.dalvitix.dev27.yorubabibleaudio.R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}

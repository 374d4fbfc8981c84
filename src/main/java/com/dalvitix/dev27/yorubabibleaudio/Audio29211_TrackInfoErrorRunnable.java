/*
 * When run, closes dialog 3 on Audio29211 and shows a long toast with unable_to_get_track_info;
 * trackInfoTask, trackInfoItem and the track-info fields are left as they were.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29211_TrackInfoErrorRunnable
    implements Runnable
{

    Audio29211_TrackInfoErrorRunnable(Audio29211 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows a toast instead of the track info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, com.dalvitix.dev27.yorubabibleaudio.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio29211 audio;
}

/*
 * Runnable that removes the activity's dialog with id 3 and shows a long toast saying track info
 * could not be obtained.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
    final Audio29227 activity;

    TrackInfoUnavailableRunnable(Audio29227 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

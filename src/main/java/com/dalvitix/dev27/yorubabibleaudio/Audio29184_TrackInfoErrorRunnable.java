/*
 * A Runnable that holds only its screen; running it closes dialog 3 and shows a long toast.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

/**
 * Failure path that removes dialog 3 and shows a toast instead of the track-info dialog.
 */
final class Audio29184_TrackInfoErrorRunnable implements Runnable {
	Audio29184_TrackInfoErrorRunnable(Audio29184 audio) {
		this.audio = audio;
	}
	
	final Audio29184 audio;
	
	@Override
	public final void run() {
        // removeDialog drops the dialog, so a later show recreates it.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

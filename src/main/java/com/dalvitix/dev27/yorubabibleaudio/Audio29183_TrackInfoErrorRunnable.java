/*
 * Holds only its screen; running it closes dialog 3 and shows a long toast.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

/**
 * Reports that the track info could not be read.
 */
final class Audio29183_TrackInfoErrorRunnable implements Runnable {
	final Audio29183 audio;
	
	Audio29183_TrackInfoErrorRunnable(Audio29183 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// removeDialog discards the dialog, so its next show builds it anew.
		audio.removeDialog(3);
		// No track info dialog is shown; only the toast reports the failure.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}				
}

/*
 * Runnable bound to one Audio29224 screen that ends a failed track-info request; the trackInfo
 * fields and flags are left as they were.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29224_TrackInfoErrorRunnable implements  Runnable {
	final Audio29224 audio;

	Audio29224_TrackInfoErrorRunnable(Audio29224 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		// Closes dialog 3 and reports the failure with a toast instead of opening dialog 2.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

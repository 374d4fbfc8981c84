/*
 * When run, closes dialog 3 on Audio29189 and shows a long toast with unable_to_get_track_info;
 * every track-info field and the pending task are left untouched.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29189_TrackInfoErrorRunnable implements Runnable {

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of the track info dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}

	Audio29189_TrackInfoErrorRunnable(Audio29189 audio) {
		this.audio = audio;
	}

	final Audio29189 audio;
}

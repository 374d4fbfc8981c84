/*
 * When run, closes dialog 3 on Audio29188 and shows a long toast saying the track info could not
 * be loaded; no track-info field changes.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29188_TrackInfoErrorRunnable implements Runnable {
	final Audio29188 audio;

	Audio29188_TrackInfoErrorRunnable(Audio29188 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dismisses dialog 3 first. The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29189$19 implements Runnable {

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of the track info dialog.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}

	Audio29189$19(Audio29189 audio29189) {
		this.this$0 = audio29189;
	}

	final Audio29189 this$0;
}

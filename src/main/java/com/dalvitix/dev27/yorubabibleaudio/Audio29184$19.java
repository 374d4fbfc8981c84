package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

/**
 * Failure path that removes dialog 3 and shows a toast instead of the track-info dialog.
 */
final class Audio29184$19 implements Runnable {
	Audio29184$19(Audio29184 audio29184) {
		this.this$0 = audio29184;
	}
	
	final Audio29184 this$0;
	
	@Override
	public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

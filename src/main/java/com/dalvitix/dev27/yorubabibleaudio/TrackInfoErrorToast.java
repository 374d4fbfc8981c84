/*
 * A Runnable that removes dialog 3 from its Audio29208 owner and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	
	final Audio29208 owner;
	
	TrackInfoErrorToast(Audio29208 audioActivity) {
		owner = audioActivity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}

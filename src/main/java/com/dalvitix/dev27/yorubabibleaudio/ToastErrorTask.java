/*
 * Closes dialog 3 on the owner and shows a long toast saying that track info could not be read.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class ToastErrorTask implements Runnable {

	final Audio29212 owner;

	ToastErrorTask(Audio29212 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

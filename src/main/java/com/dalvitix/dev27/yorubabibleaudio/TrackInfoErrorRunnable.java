/*
 * When run, removes the owner's dialog with ID 3, then shows a long toast reporting that track
 * info was unavailable.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio29186 owner;

	TrackInfoErrorRunnable(final Audio29186 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {

		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

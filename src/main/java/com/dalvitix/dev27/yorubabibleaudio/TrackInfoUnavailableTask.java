/*
 * Runnable that removes the owner's dialog with id 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable {

	final Audio29225 owner;
	
	TrackInfoUnavailableTask(Audio29225 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

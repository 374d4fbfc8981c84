/*
 * Ends a failed track-info request on Audio29219 by closing dialog 3 and showing a long toast.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

/**
 * Reports that the track info could not be obtained.
 */
final class Audio29219_TrackInfoErrorRunnable implements Runnable {
	final Audio29219 audio;

	Audio29219_TrackInfoErrorRunnable(final Audio29219 activity) {
		super();
		audio = activity;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
    	// Dialog 3 is removed and a message is shown. No track info fields are changed and no
    	// dialog is opened.
    	audio.removeDialog(3);
    	// The activity is the Toast context, and Toast.makeText needs a thread with a Looper, such
    	// as the UI thread a Handler post leads to.
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} }

/*
 * Opens dialog 2 on Audio29219 with only the item's title and description, for when the track's
 * metadata could not be read.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Shows the basic track info when the track metadata could not be read.
 */
final class Audio29219_TrackInfoFallbackRunnable implements Runnable {
	final Audio29219 audio;
	final AudioItem item;
	
	Audio29219_TrackInfoFallbackRunnable(final Audio29219 activity, final AudioItem audioItem) {
		super();
		audio = activity;
		item = audioItem;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
    	// Dialog 3 is removed first, as in the metadata path.
    	audio.removeDialog(3);
    	
    	// pendingTask and pendingAudioItem are cleared so the request counts as ended.
    	audio.pendingTask = null;
    	audio.pendingAudioItem = null;
    	
    	// The title always comes from the item stored at construction.
    	audio.trackInfoTitle = item.title;
    	// No metadata is available here, so every metadata field is blanked and values from an
    	// earlier track are not shown.
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	// The description also comes from the item, matching the metadata path.
    	audio.trackInfoDescription = item.description;
    	
    	// Perform these after the above updates are set but before showing the dialog.
    	audio.trackInfoScrollY = 0;
    	
    	audio.showingTrackInfo = true; // set flag before showing/creating dialog
    	// Shown last, once every trackInfo field holds this item's values.
    	audio.showDialog(2);
    	
    	// This label differs from the metadata path, so the two outcomes can be told apart in
    	// analytics.
    	Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	} }

/*
 * Handles a track metadata lookup on Audio29219. It fills the activity's trackInfo fields from the
 * item given at construction and, when the lookup returned something, from its artist, album and
 * year. It then swaps dialog 3 for dialog 2 and logs the event. All fields are written before the
 * dialog is requested.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Listener for reading from the internal track Metadata API
 */
final class Audio29219_TrackMetadataListener implements MetadataListener {
	final Audio29219 audio;
	final AudioItem item;
	
	Audio29219_TrackMetadataListener(final Audio29219 activity, final AudioItem audioItem) {
		super();
		audio = activity;
		item = audioItem;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvitix.dev27.yorubabibleaudio.MetadataListener#onMetadataLoaded(com.dalvitix.dev27.yorubabibleaudio.TrackMetadata)
	 */
	@Override
	public final void onMetadataLoaded(final TrackMetadata track) {
    	// Dialog 3 is removed before anything else, so it is gone before dialog 2 is shown.
    	audio.removeDialog(3);
    	
    	// The lookup has finished, so the reference to it is dropped.
    	audio.pendingTask = null;
    	
    	// Title and description always come from the item, never from the track metadata.
    	audio.trackInfoTitle = item.title;
    	// A null result leaves all three fields as empty strings instead of null.
    	if (track != null) {
	    	audio.trackInfoArtist = track.artist;
	    	audio.trackInfoAlbum = track.album;
	    	audio.trackInfoYear = track.year;
    	} else {
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
    	// The Shoutcast field is always emptied on this path.
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	
    	// Perform these after the above updates are set but before showing the dialog.
    	audio.trackInfoScrollY = 0;
    	
    	audio.showingTrackInfo = true; // set flag before showing/creating dialog
    	// Clearing pendingAudioItem marks the request as served.
    	audio.pendingAudioItem = null;
    	
    	audio.showDialog(2);
    	
    	// The MediaMetadata label separates this outcome from the fallback's error label.
    	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	} }

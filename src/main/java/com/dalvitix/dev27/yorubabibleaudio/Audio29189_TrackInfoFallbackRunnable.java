/*
 * When run, opens the track-info dialog for one AudioItem even though no metadata was obtained,
 * using only the item's title and description. It also clears trackInfoTask and pendingItem so
 * neither still refers to this request.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29189_TrackInfoFallbackRunnable implements Runnable {
	Audio29189_TrackInfoFallbackRunnable(Audio29189 audio, AudioItem item) {
		this.audio = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Shows track info with only title and description; the other fields are cleared so an
		// earlier track's values do not remain.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = val$item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = val$item.description;
		// Reset to 0 so the dialog for this track starts from offset zero.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The analytics label tells this path apart from the metadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio29189 audio;
	final AudioItem val$item;
}

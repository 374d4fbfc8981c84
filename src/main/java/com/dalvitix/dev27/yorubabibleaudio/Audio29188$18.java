package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29188$18
    implements Runnable
{
	final Audio29188 audio;
	final AudioItem item;

	Audio29188$18(Audio29188 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void run() {
        // Fallback showing only title and description. Unlike the metadata listener, this updates
        // the views before the fields are set and before showingTrackInfo becomes true.
        audio.removeDialog(3);
        audio.resetTrackInfoViews();
        audio.updateTrackInfoViews();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.populateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

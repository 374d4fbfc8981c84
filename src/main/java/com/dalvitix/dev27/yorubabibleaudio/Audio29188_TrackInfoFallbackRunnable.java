/*
 * When run, shows the track-info dialog for one AudioItem with no metadata. Only title and
 * description are filled, the task and pending item are cleared, and the event is logged as the
 * AssetFileDescriptor error case.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29188_TrackInfoFallbackRunnable
    implements Runnable
{
	final Audio29188 audio;
	final AudioItem item;

	Audio29188_TrackInfoFallbackRunnable(Audio29188 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void run() {
        // Fallback showing only title and description.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackTitle = item.title;
        // Set to empty strings so values from an earlier track are not shown.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

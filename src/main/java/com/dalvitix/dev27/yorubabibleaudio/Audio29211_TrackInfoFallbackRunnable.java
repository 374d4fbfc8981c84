/*
 * Handles the case where no metadata is available for an AudioItem on Audio29211. The run method
 * clears trackInfoTask and trackInfoItem, fills the track-info fields from the item alone and
 * opens dialog 2, logging the AssetFileDescriptor error label.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29211_TrackInfoFallbackRunnable
    implements Runnable
{

    Audio29211_TrackInfoFallbackRunnable(Audio29211 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same dialog path as a successful metadata lookup, but every metadata field is blank. The
        // title and description come from the item.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset to 0 so an earlier track's scroll offset is not reused.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio29211 audio;
    final AudioItem item;
}

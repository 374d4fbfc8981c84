/*
 * Fallback for when track info could not be read. It fills the Audio29187 track fields from the
 * AudioItem alone: title and description come from the item, and artist, album, year and shoutcast
 * are set to empty strings. It then opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class TrackInfoFallback implements Runnable
{
    final Audio29187 audio;
    final AudioItem item;

    TrackInfoFallback(final Audio29187 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item  = item;
    }

    @Override
    public final void run()
    {
        // 3: track info progress dialog, 2: track info dialog
        audio.removeDialog(3);
        // Clearing the task and pending item marks the lookup as finished. The scroll position is
        // reset to 0 so the dialog opens at the top.
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackTitle = item.title;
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

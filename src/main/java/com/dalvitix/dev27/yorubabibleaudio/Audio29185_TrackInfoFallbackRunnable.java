/*
 * Runnable that shows the Audio29185 track info dialog with only an item's title and description,
 * for when the metadata cannot be read. It first clears the screen's pending lookup state and then
 * opens dialog 2.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29185_TrackInfoFallbackRunnable
    implements Runnable
{
    final AudioItem item;
    final Audio29185 audio;

    Audio29185_TrackInfoFallbackRunnable(Audio29185 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback used when metadata cannot be read. It shows the item's title and description with
     * every other field blank.
     */
    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // A separate analytics label keeps this path apart from the MediaMetadata one.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

/*
 * Runnable that shows track info on Audio29227 using only the item's title and description. It
 * removes dialog 3, clears trackInfoTask and trackInfoItem, blanks the artist, album, year and
 * Shoutcast fields, resets scroll, then shows dialog 2 and logs an error-labelled analytics event.
 */
package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29227_TrackInfoFallbackRunnable implements Runnable {
    final Audio29227 activity;

    Audio29227_TrackInfoFallbackRunnable(Audio29227 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

package com.dalvitix.dev27.yorubabibleaudio;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio29227 activity;

    TrackInfoFallbackRunnable(Audio29227 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissTrackInfoDialog();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

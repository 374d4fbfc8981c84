package com.dalvitix.dev27.yorubabibleaudio;

final class TrackInfoFallbackTask implements Runnable {
    final Audio29217 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio29217 act, AudioItem audioItem) {
        owner = act;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio29217.access$4500(owner);
        Audio29217.access$4700(owner);
        // Same display as the metadata callback, but with no metadata: only the title and
        // description are kept, and analytics records the error label.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio29217.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}

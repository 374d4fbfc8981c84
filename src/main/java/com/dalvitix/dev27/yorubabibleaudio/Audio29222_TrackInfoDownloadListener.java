package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29222_TrackInfoDownloadListener
        implements MetadataFetchTask.DownloadListener {
    final Audio29222 audio;
    final AudioItem item;

    Audio29222_TrackInfoDownloadListener(Audio29222 audio29222, AudioItem audioItem) {
        this.audio = audio29222;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the failing string in lastInvalidHtmlUrl. Other error codes
        // are ignored.
        if (i == -3 || i == -1) {
            audio.lastInvalidHtmlUrl = s;
        }
    }
}

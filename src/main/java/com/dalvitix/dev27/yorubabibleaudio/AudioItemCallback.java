package com.dalvitix.dev27.yorubabibleaudio;

final class AudioItemCallback implements MetadataFetchTask.DownloadListener {
    final Audio29213 audio;
    final AudioItem item;

    AudioItemCallback(Audio29213 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only error types -3 and -1 record the url in lastInfoUrl; other errors are dropped.
        if (errorType == -3
                || errorType == -1) {
            audio.lastInfoUrl = url;
        }
    }
}

package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29209_TrackInfoDownloadListener
implements MetadataFetchTask.DownloadListener {
    final Audio29209 audio;
    final AudioItem val$audioItem;

    Audio29209_TrackInfoDownloadListener(Audio29209 audio29209, AudioItem audioItem) {
        this.audio = audio29209;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        this.audio.showTrackInfo(this.val$audioItem, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 keep their message in lastBadPageHtml; all other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadPageHtml = errorMessage;
        }
    }
}

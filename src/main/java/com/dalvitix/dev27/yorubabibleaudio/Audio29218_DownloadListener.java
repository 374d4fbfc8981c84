package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29218_DownloadListener implements MetadataFetchTask.DownloadListener {

    final Audio29218 audio;
    final AudioItem item;

    Audio29218_DownloadListener(Audio29218 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String value, int errorCode) {
        // Only error codes -1 and -3 keep their text in lastBadHtml. Any other error is ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = value;
        }
    }

}

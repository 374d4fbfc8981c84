package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29227_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio29227 activity;

    Audio29227_TrackInfoDownloadListener(Audio29227 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        activity.onTrackInfoReady(item, metadata);
    }

    @Override
    public final void onError(String html, int httpResponseCode) {
        // Only codes -3 and -1 keep the HTML on the activity; other errors are ignored.
        if (httpResponseCode == -3 || httpResponseCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}

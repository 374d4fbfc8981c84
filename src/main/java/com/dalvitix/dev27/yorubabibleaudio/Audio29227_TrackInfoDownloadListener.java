package com.dalvitix.dev27.yorubabibleaudio;

final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio29227 activity;

    TrackInfoDownloadListener(Audio29227 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        activity.showShoutcastTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int httpResponseCode) {
        // Only codes -3 and -1 keep the HTML on the activity; other errors are ignored.
        if (httpResponseCode == -3 || httpResponseCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}

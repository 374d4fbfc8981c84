package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29217DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio29217 owner;
    final AudioItem item;

    Audio29217DownloadListener(Audio29217 act, AudioItem audioItem) {
        owner = act;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata meta) { owner.showTrackInfo(item, meta); }

    @Override
    public final void onError(String url, int status) {
        // Only ERROR_NOT_SHOUTCAST and ERROR_NO_PAGE keep the url in lastBadHtml. Other codes
        // leave it unchanged.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_PAGE)
            owner.lastBadHtml = url;
    }
}

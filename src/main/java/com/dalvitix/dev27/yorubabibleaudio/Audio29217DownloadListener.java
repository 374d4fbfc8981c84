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
    public final void onError(String page, int result) {
        // Only result codes -3 and -1 keep the page in lastBadHtml. Other codes leave it
        // unchanged.
        if (result == -3 || result == -1)
            owner.lastBadHtml = page;
    }
}

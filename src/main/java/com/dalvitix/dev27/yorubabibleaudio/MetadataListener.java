package com.dalvitix.dev27.yorubabibleaudio;

/**
 * Receives the tags read by AssetInfoTask or RemoteTrackInfoTask. Called on the UI thread, never
 * after the task was cancelled; null means nothing could be read.
 */
interface MetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}

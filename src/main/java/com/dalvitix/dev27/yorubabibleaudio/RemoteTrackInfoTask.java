/*
 * Runs one MediaMetadataRetriever lookup on AsyncTask's background thread and hands the result to
 * the listener on the main thread in onPostExecute.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled, given its URL. The listener gets the tags, or
 * null when the track cannot be read.
 */
final class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask2 {
    private final MetadataListener listener;

    RemoteTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // A new retriever for each run; the finally block releases it whether reading succeeds or
        // throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that accepts a network URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackMetadata.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Called with null as well, so the listener must handle a failed read.
        listener.onMetadataLoaded(metadata);
    }
}

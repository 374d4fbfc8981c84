/*
 * Runs MediaMetadataRetriever on the AsyncTask background thread over a byte range of an open
 * asset file, then hands the result to the listener on the UI thread.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the assets, given its open AssetFileDescriptor, which
 * the task closes. The listener gets the tags, or null when the file cannot be read.
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements TrackInfoTask2 {
    private final MetadataListener listener;

    AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fileDescriptors) {
        AssetFileDescriptor afd = fileDescriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick this track out of the asset file; without them the
            // retriever would read from the start of the whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are released on every path, including failure.
            TrackMetadata.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}

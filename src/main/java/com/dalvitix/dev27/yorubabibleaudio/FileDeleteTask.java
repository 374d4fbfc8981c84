/*
 * Deletes every given path on a background thread and reports one combined result through the
 * optional listener.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether they are
 * all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        /**
         * @param success true when none of the files is left
         */
        void onComplete(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * A failed file sets success to false but the loop still tries the remaining paths; with no
     * paths at all the result is true.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    /**
     * The listener may be null, in which case the result is dropped.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onComplete(success);
        }
    }
}

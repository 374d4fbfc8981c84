/*
 * A narrow view of a running lookup, so the activity needs one field for any of the three task
 * kinds.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * The running track-info lookup an activity keeps while its progress dialog is shown
 * (MetadataFetchTask, AssetInfoTask or RemoteTrackInfoTask). The activity only ever cancels it.
 * AsyncTask.cancel(boolean) meets the method.
 */
interface TrackInfoTask2 {
    boolean cancel(boolean mayInterruptIfRunning);
}

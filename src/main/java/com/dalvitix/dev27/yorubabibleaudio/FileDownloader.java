package com.dalvitix.dev27.yorubabibleaudio;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads files in the background.
 */
public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    DownloadProgressListener progressListener;
    private volatile String downloadUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /** URI → time of its latest cancel request; read when a queued download's turn comes. */
    private final Map<String, Long> cancelledUris = new HashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting the listener's flag makes its next onProgress return true, which asks the
        // download loop to stop.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                // Cancels are handled here on the main thread rather than waiting in
                // onHandleIntent, so they can interrupt a download that is still running on the
                // worker thread. The download fields are volatile for this reason.
                if (action.equals("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.action.CANCEL")) {
                    String uri = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TIMESTAMP", 0);
                    synchronized (this) {
                        // If a cancel timestamp was provided, make sure it is later than the timestamp of the currently downloading file.
                        // Otherwise, it was sent previously, so don't do anything.
                        boolean cancelSet = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                        // A null URI cancels whatever is running. Otherwise the URI must be non-empty,
                        // match the current download and pass the timestamp check, so a stale or
                        // mismatched cancel is ignored.
                        if (uri == null || (uri.length() > 0 && uri.equals(downloadUri) && cancelSet)) {
                            cancelled = true;
                            if (progressListener != null) {
                                progressListener.cancelled = true;
                            }
                            // The broadcast reports the URI that was running, with extras copied from
                            // the cancel request.
                            broadcastCancelled(downloadUri, intent);
                        } else if (uri != null && uri.length() > 0) {
                            // A download of the URI still waiting in the queue is skipped when its turn
                            // comes; the other queued downloads go on.
                            cancelledUris.put(uri, cancelTimestamp);
                        }
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand.
        if ("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        synchronized (this) {
            downloadUri = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI");
            timestamp = intent.getLongExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TIMESTAMP", 0);
            // Cancelled while it waited in the queue.
            Long cancelledAt = downloadUri != null ? cancelledUris.remove(downloadUri) : null;
            cancelled = cancelledAt != null && (cancelledAt == 0 || cancelledAt >= timestamp);
        }
        if (cancelled) {
            broadcastCancelled(downloadUri, intent);
            return;
        }
        final String toPath = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalvitix.dev27.yorubabibleaudio.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.dalvitix.dev27.yorubabibleaudio.extra.OVERWRITE", true);

        // Without a source or destination there is nothing to fetch. The error broadcast still
        // carries the request's extras.
        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Actually download the file
        File mDownloadedFile = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // This is checked after downloadFile returns, so a cancelled download is reported as
        // CANCELLED, never as DOWNLOADED, even if a file was returned.
        if (cancelled) {
            broadcastCancelled(downloadUri, intent);
            return;
        }
        if (mDownloadedFile != null) {
            // Tell any listeners about the file we downloaded.
            String uri = downloadUri;
            String path = mDownloadedFile.getAbsolutePath();
            final Intent broadcast = new Intent();
            broadcast.setAction("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", uri);
            broadcast.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Downloads a file from the specified URL and saves it to the specified path.
     *
     * @param downloadFromUri           The URL of the file to download.
     * @param toPath                    The path to save the downloaded file.
     * @param acceptHeader              May be null.
     * @param unacceptableMimeTypes     Can be null. If any of the mime-types on this list are encountered
     *                                  while talking to the server, then an exception will be thrown.
     * @param overwrite                 If false and file exists, then it will simply be returned.
     * @param downloadingBroadcastTag   A Tag attached to download request.
     * @return The downloaded file, or null if the download failed.
     */
    private File downloadFile(String downloadFromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent downloadingBroadcastTag) {
        if (downloadFromUri != null && toPath != null) {
            File outputFile = new File(toPath);
            if (outputFile.isDirectory()) {
                // If the output path points to a directory then populate the path using the supplied URI.
                String fileName = URLUtil.guessFileName(downloadFromUri, null, null);
                if (fileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                outputFile = new File(outputFile, fileName);
            }
            // The existing file is returned without any network access or DOWNLOADING broadcast,
            // but onHandleIntent still reports it as DOWNLOADED.
            if (!overwrite && outputFile.exists()) {
                // file exists, just return the file
                return outputFile;
            }

            final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // With reference counting off, one release in the finally block frees the lock
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String path = outputFile.getAbsolutePath();

                // Broadcast that the download is starting
                final Intent broadcast = new Intent();
                broadcast.setAction("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (downloadingBroadcastTag != null) {
                    broadcast.putExtras(downloadingBroadcastTag.getExtras());
                }
                // These extras are added after the request's extras, so they replace any request
                // extras that share their keys.
                broadcast.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", downloadFromUri);
                broadcast.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(broadcast);

                // The listener holds its own Intent copy, so its progress broadcasts carry the
                // request's extras.
                progressListener = new DownloadProgressListener(downloadFromUri, new Intent(downloadingBroadcastTag));
                DownloadProgressListener listener = progressListener;
                if (downloadFromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpDownloader.openConnection(downloadFromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        // FileNotFoundException is an IOException, so it ends in the ERROR
                        // broadcast below and a null return.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloader.download(connection, outputFile, listener);
                }
                return outputFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(downloadFromUri, e.getMessage(), downloadingBroadcastTag);
            } finally {
                // The lock is released on every exit, including the exceptions caught above.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String uri, Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String uri, String errorMessage, Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", uri);
        broadcast.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Private handler to broadcast a message saying this download is still in progress.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressCallback {
        boolean cancelled;

        private String uri;
        private long totalBytes;
        private Intent requestIntent;

        DownloadProgressListener(String uri, Intent requestIntent) {
            this.uri = uri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getUpdateInterval() {
            // Report progress every 5% of the total, but at intervals of at least 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Broadcasts a message saying this download is still in progress.
         *
         * @param progressBytes The number of bytes downloaded so far.
         * @return true to cancel the download.
         */
        @Override
        public final boolean onProgress(long progressBytes) {

            // Broadcast a message to also notify anyone else about the progress of the download
            if (!cancelled) {
                FileDownloader downloader = FileDownloader.this;
                String uri = this.uri;
                long totalBytes = this.totalBytes;
                Intent requestIntent = this.requestIntent;
                final Intent broadcast = new Intent();
                broadcast.setAction("com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    broadcast.putExtras(requestIntent.getExtras());
                }
                broadcast.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", uri);
                broadcast.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TOTAL_BYTES", totalBytes);
                downloader.broadcastManager.sendBroadcast(broadcast);
            }
            // Once cancelled, no more PROGRESS broadcasts are sent and every later call keeps
            // asking the download to stop.
            return cancelled;
        }
    }
}

/*
 * Downloads a URL to a file in two steps. openConnection resolves redirects itself and returns a
 * connection whose response code is already 2xx. The caller may then reject it with
 * hasUnacceptableContentType, and download streams the body from that same connection into a
 * ".part" file that replaces the target only on success. The ProgressCallback learns the total
 * first, is asked for its interval, then gets reports and can stop the download.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads for {@link FileDownloader}: open a connection (following redirects), check its
 * content type, and stream the body to a file with progress reports.
 */
public final class HttpDownloader {

    /**
     * Progress reports of {@link #download(HttpURLConnection, File, ProgressCallback)}.
     */
    public interface ProgressCallback {
        /** Bytes between two onProgress calls; asked after setTotalBytes. */
        int getUpdateInterval();

        /** The body's length from Content-Length, or -1 when the server gives none. */
        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download
         */
        boolean onProgress(long bytesSoFar);
    }

    /**
     * The loop follows at most this many redirects: the request that answers the tenth redirect
     * may succeed, but an eleventh redirect throws.
     */
    private static final int MAX_REDIRECTS = 10;

    private HttpDownloader() {
    }

    /**
     * Sends a GET request and returns the connection with a 2xx response. Redirects are followed
     * here, including from http to https, which HttpURLConnection does not do by itself.
     *
     * @param acceptHeader      the Accept header, or null for none
     * @param userAgent         the User-Agent header, or null for the default
     * @throws IOException on a network error, a response that is not 2xx, or too many redirects
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL location = new URL(url);
        for (int redirects = 0; ; redirects++) {
            URLConnection urlConnection = location.openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an http(s) URL: " + location);
            }
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            // Turned off so every redirect goes through the loop below, where it is counted and
            // may cross from http to https.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // getResponseCode sends the request; the headers and message are read before
            // disconnect, because they are gone afterwards.
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                return connection;
            }
            String target = connection.getHeaderField("Location");
            // Only 301, 302, 303, 307 and 308 with a Location header are followed; any other
            // non-2xx code throws, with the status message when there is one.
            boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308;
            String message = connection.getResponseMessage();
            connection.disconnect();
            if (!redirect || target == null) {
                throw new IOException("HTTP " + code + (message != null ? " " + message : "") + ": " + location);
            }
            if (redirects >= MAX_REDIRECTS) {
                throw new IOException("Too many redirects: " + url);
            }
            // A relative Location such as "/a.mp3" is resolved against the URL that answered, not
            // against the first URL.
            location = new URL(location, target);
        }
    }

    /**
     * True when the connection's Content-Type, without its parameters, is one of the given MIME
     * types (compared without regard to case).
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        // No Content-Type header counts as acceptable. For example, "Audio/MPEG; charset=x"
        // becomes "audio/mpeg" before it is compared; null entries in the collection are skipped.
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int parameters = contentType.indexOf(';');
        if (parameters >= 0) {
            contentType = contentType.substring(0, parameters);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            if (mimeType != null && contentType.equals(mimeType.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the response body to {@code out}. The body goes to "&lt;out&gt;.part" first, which is
     * renamed to {@code out} only once complete; on an error or a stop asked by the callback the
     * partial file is deleted and {@code out} is left untouched. The parent folders are created.
     * The connection is disconnected in every case.
     *
     * @throws IOException on a read or write error, or a body shorter than its Content-Length
     */
    public static void download(HttpURLConnection connection, File out, ProgressCallback callback) throws IOException {
        File partial = new File(out.getPath() + ".part");
        try {
            // Read as a long: getContentLength is an int and gives -1 past 2 GiB.
            long totalBytes = -1;
            String contentLength = connection.getHeaderField("Content-Length");
            if (contentLength != null) {
                try {
                    totalBytes = Long.parseLong(contentLength.trim());
                } catch (NumberFormatException e) {
                    totalBytes = -1;
                }
            }
            // With no callback the interval stays Long.MAX_VALUE, so bytes never reach nextReport
            // and onProgress is never called on the null callback.
            long interval = Long.MAX_VALUE;
            if (callback != null) {
                callback.setTotalBytes(totalBytes);
                // An interval below 1 is raised to 1 byte. With 65536, the first report comes once
                // at least 65536 bytes are in, and the next at that count plus 65536, so reports
                // follow the read sizes rather than exact multiples.
                interval = Math.max(1, callback.getUpdateInterval());
            }
            File parent = out.getAbsoluteFile().getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; if the folder cannot be made, opening the
                // output stream throws an IOException, which the catch below handles.
                parent.mkdirs();
            }
            boolean stopped = false;
            long bytes = 0;
            long nextReport = interval;
            InputStream input = connection.getInputStream();
            try {
                OutputStream output = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                        bytes += count;
                        if (bytes >= nextReport) {
                            nextReport = bytes + interval;
                            if (callback.onProgress(bytes)) {
                                stopped = true;
                                break;
                            }
                        }
                    }
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }
            // A stop asked by the callback is not an error: the partial file is removed and the
            // method returns normally, so callers must remember that they stopped it.
            if (stopped) {
                partial.delete();
                return;
            }
            // Only a known length is checked, and only for a short body; a body longer than
            // Content-Length is accepted.
            if (totalBytes >= 0 && bytes < totalBytes) {
                throw new IOException("Download incomplete: " + bytes + " of " + totalBytes + " bytes");
            }
            // The old file is deleted first because File.renameTo is not guaranteed to replace an
            // existing target.
            if (out.exists() && !out.delete()) {
                throw new IOException("Unable to replace " + out.getPath());
            }
            if (!partial.renameTo(out)) {
                throw new IOException("Unable to write " + out.getPath());
            }
        } catch (IOException e) {
            partial.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}

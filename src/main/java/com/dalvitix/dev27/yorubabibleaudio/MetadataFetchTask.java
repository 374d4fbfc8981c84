/*
 * Runs one fetch of a stream server's status page on a background thread and hands the result to
 * the listener on the UI thread. doInBackground builds the page URL from the stream URL, reads the
 * page only when the response is 200 and HTML, and parses it. Failures are recorded in errorCode
 * and signalled by a null result; onPostExecute then reports the error and sends an empty metadata
 * object. The task keeps the stream URL and error code in fields, so each instance serves one
 * execute call.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the SHOUTcast status page ("7.html") of a live stream's server: execute(streamUrl).
 * The page's text is one comma-separated line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 * where the song title may itself hold commas.
 * <p>
 * On success the listener gets the parsed ShoutcastMetadata. On failure it first gets
 * onError(streamUrl, code), then onMetadataLoaded(ShoutcastMetadata.empty()). Codes -1 and -3 mean
 * the stream has no usable 7.html (callers remember the URL and do not ask again); -2 is a
 * passing failure. Both calls come on the UI thread and never after cancel().
 */
final class MetadataFetchTask extends AsyncTask<String, Void, ShoutcastMetadata> implements TrackInfoTask2 {

    interface DownloadListener {
        void onMetadataLoaded(ShoutcastMetadata metadata);

        void onError(String url, int status);
    }

    /** No page: bad URL, no server listening, HTTP status other than 200, or content that is not HTML. */
    static final int ERROR_NO_PAGE = -1;
    /** I/O error or timeout. */
    static final int ERROR_IO = -2;
    /** A page was read, but it is not the 7-field status line of a SHOUTcast v1 server. */
    static final int ERROR_NOT_SHOUTCAST = -3;

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 10000;

    private final DownloadListener listener;
    /**
     * Set in the background and read in onPostExecute, which AsyncTask makes visible to the UI
     * thread.
     */
    private String streamUrl;
    private int errorCode;

    MetadataFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        streamUrl = urls[0];
        URL pageUrl;
        try {
            // Same scheme, host and port as the stream; the status page sits at the root.
            URL url = new URL(streamUrl);
            // getPort() gives -1 when the stream URL has no port, and passing -1 keeps the
            // scheme's default port.
            pageUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_PAGE;
            return null;
        }

        String page;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // A SHOUTcast v1 server answers other clients with the audio stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Content-Type is checked along with the status, since a server that sends audio here
            // has no status page to parse.
            String contentType = connection.getContentType();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || contentType == null
                    || !contentType.toLowerCase(Locale.US).startsWith("text/html")) {
                errorCode = ERROR_NO_PAGE;
                return null;
            }
            page = read(connection.getInputStream(), charsetOf(contentType));
        } catch (ConnectException e) {
            errorCode = ERROR_NO_PAGE;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        ShoutcastMetadata metadata = parse(page);
        if (metadata == null) {
            errorCode = ERROR_NOT_SHOUTCAST;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata == null) {
            listener.onError(streamUrl, errorCode);
            listener.onMetadataLoaded(ShoutcastMetadata.empty());
        } else {
            listener.onMetadataLoaded(metadata);
        }
    }

    /**
     * Strips the HTML of a 7.html page and parses its status line; null when the text is not
     * that line.
     */
    static ShoutcastMetadata parse(String page) {
        // "&amp;" is decoded last so that "&amp;lt;" becomes "&lt;" and not "<".
        String text = page.replaceAll("<[^>]*>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&")
                .trim();
        // The limit of 7 keeps the commas of the title: "5,1,10,100,4,128,A, B" gives the title
        // "A, B". A line with fewer than six commas gives null.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        return new ShoutcastMetadata(toInt(fields[0]), toInt(fields[1]), toInt(fields[2]),
                toInt(fields[3]), toInt(fields[4]), toInt(fields[5]), fields[6]);
    }

    /** A number column; blanks and non-numbers read as 0. */
    private static int toInt(String field) {
        // Surrounding spaces are trimmed first, so " 128 " gives 128 and "-5" gives -5, but "128k"
        // gives 0.
        try {
            return Integer.parseInt(field.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Takes the text after "charset=" up to the next ';', without quotes: for 'text/html;
     * charset="ISO-8859-1"; x' it returns ISO-8859-1. UTF-8 is used when no charset is given.
     */
    private static String charsetOf(String contentType) {
        int index = contentType.toLowerCase(Locale.US).indexOf("charset=");
        if (index < 0) {
            return "UTF-8";
        }
        String charset = contentType.substring(index + "charset=".length()).trim();
        int end = charset.indexOf(';');
        return (end < 0 ? charset : charset.substring(0, end)).trim().replace("\"", "");
    }

    /**
     * Reads the whole body into memory before decoding and always closes the stream, even when
     * reading fails.
     */
    private static String read(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }
}

/*
 * Stand-in for the remote servers this machine can't reach: the remote track files,
 * the podcast feed, the SHOUTcast-style radio stream and the "Website" screen's page. It is not
 * part of the app; the app's resource data point at it through http://localhost:<port>/...
 *
 * Start (from the project root):   java stubs/server/StandInServer.java [port] [root folder]
 * (default port 8765, bound to 127.0.0.1; root folder default stubs/server, or -Dstandin.root=...)
 *
 *   /audio/<name>   the files of <root>/media/ (Content-Length, byte ranges, 404 if missing)
 *   /feed.xml       RSS 2.0 podcast feed built from the audio files of <root>/media/
 *   /stream         live stream: the first audio file of <root>/media/ (by name) in a loop,
 *                   paced to its byte rate
 *   /7.html         SHOUTcast v1 status line of that stream, from this server's own state:
 *                   current,status,peak,max,unique,bitrate,song title
 *   /site/<name>    the files of <root>/site/ (index.html, page2.html, cover.png)
 *
 * Tests: StandInServer s = StandInServer.start(0); ... s.port(), s.setSong("..."),
 * s.currentListeners(), ...; s.stop() ends every thread it started.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.Year;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public final class StandInServer {

    public static final int DEFAULT_PORT = 8765;
    public static final int DEFAULT_MAX_LISTENERS = 32;
    public static final String DEFAULT_ROOT = "stubs/server";

    /** Byte rate assumed for a non-WAV stream file (128 kbps). */
    private static final int ASSUMED_BYTE_RATE = 16000;
    /** The stream is written in pieces of this many milliseconds of audio. */
    private static final int CHUNK_MILLIS = 250;
    /** Audio sent at once when a listener connects, so the player can start buffering. */
    private static final int BURST_MILLIS = 1000;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path mediaDir;
    private final Path siteDir;
    private volatile boolean stopped;

    private final Object lock = new Object();
    private int currentListeners;
    private int peakListeners;
    private final Set<InetAddress> uniqueListeners = new HashSet<>();
    /**
     * This value is only reported in the status line; serveStream never compares currentListeners
     * with it. Connections past this number are still served, unlike a SHOUTcast server, which
     * turns listeners away once it is full.
     */
    private int maxListeners = DEFAULT_MAX_LISTENERS;
    private String song;

    private StandInServer(int port, Path root) throws IOException {
        mediaDir = root.resolve("media").toAbsolutePath().normalize();
        siteDir = root.resolve("site").toAbsolutePath().normalize();
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        server.createContext("/audio/", ex -> handle(ex, () -> serveFile(ex, mediaDir, "/audio/")));
        server.createContext("/site/", ex -> handle(ex, () -> serveFile(ex, siteDir, "/site/")));
        server.createContext("/feed.xml", ex -> handle(ex, () -> serveFeed(ex)));
        server.createContext("/stream", ex -> handle(ex, () -> serveStream(ex)));
        server.createContext("/7.html", ex -> handle(ex, () -> serveStatus(ex)));
        server.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the root folder
     *  -Dstandin.root, else stubs/server relative to the working directory. */
    public static StandInServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("standin.root", DEFAULT_ROOT)));
    }

    /** Starts the server on 127.0.0.1:port serving root/media and root/site. */
    public static StandInServer start(int port, Path root) throws IOException {
        return new StandInServer(port, root);
    }

    /** Stops serving, ends the open streams and waits for every thread this server started. */
    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The port actually bound (useful after start(0)). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://localhost:<port>", the prefix of every URL this server hands out. */
    public String baseUrl() {
        return "http://localhost:" + port();
    }

    /** Sets the song title /7.html reports; null goes back to the streamed file's title. */
    public void setSong(String title) {
        synchronized (lock) {
            song = title;
        }
    }

    /** The song title /7.html reports now ("" when there is nothing to stream). */
    public String song() {
        synchronized (lock) {
            if (song != null) {
                return song;
            }
        }
        AudioFile a = streamFile();
        return a == null ? "" : a.title;
    }

    public void setMaxListeners(int max) {
        synchronized (lock) {
            maxListeners = max;
        }
    }

    public int maxListeners() {
        synchronized (lock) {
            return maxListeners;
        }
    }

    /** Stream connections open now. */
    public int currentListeners() {
        synchronized (lock) {
            return currentListeners;
        }
    }

    /** Most stream connections open at the same time since start. */
    public int peakListeners() {
        synchronized (lock) {
            return peakListeners;
        }
    }

    /** Distinct client addresses (ports ignored) that have opened the stream since start. */
    public int uniqueListeners() {
        synchronized (lock) {
            return uniqueListeners.size();
        }
    }

    /** The body text of /7.html: current,status,peak,max,unique,bitrate,song title. */
    public String statusLine() {
        AudioFile a = streamFile();
        int status = a == null ? 0 : 1;
        int bitrate = a == null ? 0 : Math.round(a.byteRate * 8 / 1000f);
        String title = song();
        synchronized (lock) {
            return currentListeners + "," + status + "," + peakListeners + "," + maxListeners + ","
                    + uniqueListeners.size() + "," + bitrate + "," + title;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path root = Paths.get(args.length > 1 ? args[1] : System.getProperty("standin.root", DEFAULT_ROOT));
        StandInServer s = start(port, root);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        String base = s.baseUrl();
        System.out.println("Stand-in server on 127.0.0.1:" + s.port() + ", files from " + root.toAbsolutePath());
        for (AudioFile a : s.audioFiles()) {
            System.out.println("  " + base + "/audio/" + a.name);
        }
        System.out.println("  " + base + "/feed.xml");
        System.out.println("  " + base + "/stream");
        System.out.println("  " + base + "/7.html   (" + s.statusLine() + ")");
        System.out.println("  " + base + "/site/index.html");
        System.out.println("Ctrl-C stops it.");
    }

    // ---------------------------------------------------------------- handlers

    private interface Body {
        void run() throws IOException;
    }

    private static void handle(HttpExchange ex, Body body) throws IOException {
        try {
            body.run();
        } finally {
            ex.close();
        }
    }

    /** GET/HEAD of a file of dir named by the rest of the path after prefix; single byte ranges. */
    private void serveFile(HttpExchange ex, Path dir, String prefix) throws IOException {
        String name = ex.getRequestURI().getPath().substring(prefix.length());
        if (name.isEmpty() && dir == siteDir) {
            name = "index.html";
        }
        Path file = dir.resolve(name).normalize();
        if (name.isEmpty() || !file.getParent().equals(dir) || !Files.isRegularFile(file)) {
            sendText(ex, 404, "text/plain; charset=utf-8", "Not found: " + ex.getRequestURI().getPath() + "\n");
            return;
        }
        long size = Files.size(file);
        long from = 0;
        long to = size - 1;
        int code = 200;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", contentType(file.getFileName().toString()));
        h.set("Accept-Ranges", "bytes");
        h.set("Last-Modified", httpDate(Files.getLastModifiedTime(file).toInstant()));
        String range = ex.getRequestHeaders().getFirst("Range");
        // A Range header that lists several ranges is ignored, and the whole file is sent with
        // 200. A full HTTP server may instead answer 206 with a multipart/byteranges body.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] p = range.substring(6).trim().split("-", 2);
            try {
                if (p[0].isEmpty()) {
                    from = Math.max(0, size - Long.parseLong(p[1]));
                } else {
                    from = Long.parseLong(p[0]);
                    if (!p[1].isEmpty()) {
                        to = Math.min(to, Long.parseLong(p[1]));
                    }
                }
            } catch (NumberFormatException e) {
                from = 0;
                to = size - 1;
            }
            if (from >= size || from > to) {
                h.set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long length = to - from + 1;
        h.set("Content-Length", Long.toString(length));
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[8192];
            long left = length;
            while (left > 0 && !stopped) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private void serveFeed(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/feed.xml")) {
            sendText(ex, 404, "text/plain; charset=utf-8", "Not found\n");
            return;
        }
        String base = baseUrl();
        StringBuilder x = new StringBuilder();
        x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        x.append("<rss version=\"2.0\">\n<channel>\n");
        x.append("<title>Stand-in Podcast</title>\n");
        x.append("<link>").append(base).append("/site/index.html</link>\n");
        x.append("<description>Episodes served by the local stand-in server: the audio files of its folder ")
                .append(xml(mediaDir.getFileName().toString())).append(".</description>\n");
        x.append("<language>en</language>\n");
        x.append("<copyright>Copyright ").append(Year.now()).append(" Stand-in Server (generated test audio)</copyright>\n");
        if (Files.isRegularFile(siteDir.resolve("cover.png"))) {
            x.append("<image>\n<url>").append(base).append("/site/cover.png</url>\n")
                    .append("<title>Stand-in Podcast</title>\n")
                    .append("<link>").append(base).append("/site/index.html</link>\n</image>\n");
        }
        for (AudioFile a : audioFiles()) {
            String url = base + "/audio/" + a.name;
            x.append("<item>\n");
            x.append("<title>").append(xml(a.title)).append("</title>\n");
            x.append("<description>").append(xml(a.description())).append("</description>\n");
            x.append("<enclosure url=\"").append(xml(url)).append("\" length=\"").append(a.size)
                    .append("\" type=\"").append(a.contentType).append("\"/>\n");
            x.append("<guid isPermaLink=\"false\">").append(xml(url)).append("</guid>\n");
            x.append("<pubDate>").append(httpDate(a.modified)).append("</pubDate>\n");
            x.append("</item>\n");
        }
        x.append("</channel>\n</rss>\n");
        sendText(ex, 200, "application/rss+xml; charset=utf-8", x.toString());
    }

    private void serveStatus(HttpExchange ex) throws IOException {
        String line = statusLine().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        sendText(ex, 200, "text/html; charset=utf-8", "<html><body>" + line + "</body></html>");
    }

    private void serveStream(HttpExchange ex) throws IOException {
        AudioFile a = ex.getRequestURI().getPath().equals("/stream") ? streamFile() : null;
        if (a == null) {
            sendText(ex, 404, "text/plain; charset=utf-8", "No stream\n");
            return;
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", a.contentType);
        h.set("Cache-Control", "no-cache");
        // Only icy-name and icy-br are sent. An Icy-MetaData request header is ignored and no
        // icy-metaint is set, so the song title never travels inside the stream, as it does from a
        // SHOUTcast server for clients that ask; it is only available from /7.html.
        h.set("icy-name", "Stand-in Radio");
        h.set("icy-br", Integer.toString(Math.round(a.byteRate * 8 / 1000f)));
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        byte[] data = a.audioData();
        byte[] header = a.streamHeader();
        InetAddress client = ex.getRemoteAddress().getAddress();
        synchronized (lock) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(client);
        }
        try {
            // The reply is an ordinary HTTP/1.1 200 whose body is chunked because the length is
            // given as 0. A SHOUTcast v1 server instead answers with an ICY 200 OK status line.
            ex.sendResponseHeaders(200, 0); // chunked, no end
            OutputStream out = ex.getResponseBody();
            out.write(header);
            int chunk = Math.max(1, (int) ((long) a.byteRate * CHUNK_MILLIS / 1000));
            int pos = 0;
            for (int i = 0; i < BURST_MILLIS / CHUNK_MILLIS; i++) {
                pos = writeLooped(out, data, pos, chunk);
            }
            out.flush();
            long next = System.nanoTime();
            while (!stopped) {
                next += TimeUnit.MILLISECONDS.toNanos(CHUNK_MILLIS);
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    TimeUnit.NANOSECONDS.sleep(wait);
                }
                pos = writeLooped(out, data, pos, chunk);
                out.flush();
            }
        } catch (InterruptedException e) {
            // the server is stopping
        } catch (IOException e) {
            // the listener disconnected, or the server closed the connection while stopping
        } finally {
            synchronized (lock) {
                currentListeners--;
            }
        }
    }

    /** Writes count bytes of data starting at pos, wrapping around; returns the next position. */
    private static int writeLooped(OutputStream out, byte[] data, int pos, int count) throws IOException {
        while (count > 0) {
            int n = Math.min(count, data.length - pos);
            out.write(data, pos, n);
            pos = (pos + n) % data.length;
            count -= n;
        }
        return pos;
    }

    private static void sendText(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- media files

    /** The audio files of the media folder, sorted by name. */
    private List<AudioFile> audioFiles() {
        List<AudioFile> list = new ArrayList<>();
        try (Stream<Path> files = Files.list(mediaDir)) {
            for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                if (Files.isRegularFile(p) && contentType(p.getFileName().toString()).startsWith("audio/")) {
                    AudioFile a = AudioFile.read(p);
                    if (a.dataLength > 0) {
                        list.add(a);
                    }
                }
            }
        } catch (IOException e) {
            // a missing or unreadable folder serves no episodes
        }
        return list;
    }

    /** The file the live stream plays: the first audio file by name, null if there is none. */
    private AudioFile streamFile() {
        List<AudioFile> files = audioFiles();
        return files.isEmpty() ? null : files.get(0);
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        String ext = n.substring(n.lastIndexOf('.') + 1);
        switch (ext) {
            case "wav": return "audio/x-wav";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "m4a": return "audio/mp4";
            case "aac": return "audio/aac";
            case "html": return "text/html; charset=utf-8";
            case "xml": return "application/xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    /** An audio file with what the feed and the stream need: WAV headers and LIST/INFO tags
     *  are read; any other audio file is played whole at ASSUMED_BYTE_RATE. */
    static final class AudioFile {
        final Path path;
        final String name;
        final String contentType;
        final long size;
        final Instant modified;
        String title;
        String comment;
        int byteRate = ASSUMED_BYTE_RATE;
        byte[] fmtChunk;   // the WAV "fmt " chunk, header included; null when not a WAV
        long dataOffset;
        long dataLength;

        private AudioFile(Path path) throws IOException {
            this.path = path;
            name = path.getFileName().toString();
            contentType = contentType(name);
            size = Files.size(path);
            modified = Files.getLastModifiedTime(path).toInstant();
            dataLength = size;
        }

        static AudioFile read(Path path) throws IOException {
            AudioFile a = new AudioFile(path);
            byte[] b = Files.readAllBytes(path);
            if (b.length >= 12 && ascii(b, 0, 4).equals("RIFF") && ascii(b, 8, 4).equals("WAVE")) {
                int pos = 12;
                while (pos + 8 <= b.length) {
                    String id = ascii(b, pos, 4);
                    int len = (int) Math.min(le32(b, pos + 4), b.length - pos - 8);
                    int body = pos + 8;
                    if (id.equals("fmt ") && len >= 16) {
                        a.fmtChunk = java.util.Arrays.copyOfRange(b, pos, body + len);
                        a.byteRate = (int) le32(b, body + 8);
                    } else if (id.equals("data")) {
                        a.dataOffset = body;
                        a.dataLength = len;
                    } else if (id.equals("LIST") && len >= 4 && ascii(b, body, 4).equals("INFO")) {
                        int q = body + 4;
                        while (q + 8 <= body + len) {
                            String key = ascii(b, q, 4);
                            int n = (int) Math.min(le32(b, q + 4), body + len - q - 8);
                            String value = new String(b, q + 8, n, StandardCharsets.UTF_8).replace("\0", "").trim();
                            if (!value.isEmpty()) {
                                switch (key) {
                                    case "INAM": a.title = value; break;
                                    case "ICMT": a.comment = value; break;
                                    default: break;
                                }
                            }
                            q += 8 + n + (n & 1);
                        }
                    }
                    pos = body + len + (len & 1);
                }
                if (a.fmtChunk == null) {
                    a.dataLength = 0; // not playable
                }
            }
            if (a.title == null) {
                String n = a.name;
                a.title = n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n;
            }
            return a;
        }

        double seconds() {
            return byteRate > 0 ? (double) dataLength / byteRate : 0;
        }

        String description() {
            String length = String.format(Locale.ROOT, "%.1f s", seconds());
            return comment != null ? comment + " (" + length + ")" : title + " (" + length + ")";
        }

        /** The audio bytes the stream loops: a WAV's sample data, any other file whole. */
        byte[] audioData() throws IOException {
            byte[] b = Files.readAllBytes(path);
            return java.util.Arrays.copyOfRange(b, (int) dataOffset, (int) (dataOffset + dataLength));
        }

        /** Sent once before the looped data: for a WAV a RIFF header with open-ended sizes. */
        byte[] streamHeader() {
            if (fmtChunk == null) {
                return new byte[0];
            }
            int open = 0x7FFFFFFF;
            byte[] h = new byte[12 + fmtChunk.length + 8];
            put(h, 0, "RIFF");
            putLe32(h, 4, open);
            put(h, 8, "WAVE");
            System.arraycopy(fmtChunk, 0, h, 12, fmtChunk.length);
            put(h, 12 + fmtChunk.length, "data");
            putLe32(h, 16 + fmtChunk.length, open - 4 - fmtChunk.length - 8);
            return h;
        }

        private static String ascii(byte[] b, int off, int len) {
            return new String(b, off, Math.min(len, b.length - off), StandardCharsets.US_ASCII);
        }

        private static long le32(byte[] b, int off) {
            return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
        }

        private static void put(byte[] b, int off, String s) {
            byte[] a = s.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(a, 0, b, off, a.length);
        }

        private static void putLe32(byte[] b, int off, int v) {
            b[off] = (byte) v;
            b[off + 1] = (byte) (v >> 8);
            b[off + 2] = (byte) (v >> 16);
            b[off + 3] = (byte) (v >> 24);
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String httpDate(Instant t) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(t.atOffset(ZoneOffset.UTC));
    }
}

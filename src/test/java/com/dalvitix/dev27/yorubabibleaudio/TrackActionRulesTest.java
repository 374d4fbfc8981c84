/*
 * Tests the pieces the track actions rest on, against a StandInServer that serves stubs/server on
 * port 8765: Playlist feed expansion, AudioCacheService states and their saved map,
 * AudioCacheUpdater, HttpDownloader and FileDownloader failures, and SetRingtoneService. setUp
 * marks external storage as mounted, starts the server and registers one local receiver for the
 * cache, download and ringtone actions. Every broadcast received is appended to broadcasts in
 * arrival order, and actions() cuts each action down to its last dotted part so tests can compare
 * short names. tearDown stops the server so the next test can bind the port.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The rules the track actions rest on: feed expansion, cache states, download cancel and failure, ringtone types. */
@RunWith(RobolectricTestRunner.class)
public class TrackActionRulesTest {
    private static final String BASE = "http://localhost:8765";
    private final AppHarness harness = new AppHarness();
    /**
     * Filled by the receiver in arrival order; tests read it by index, so the order of requests in
     * a test fixes which entry is which.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Uses TrackActionsTest's retrying start, which waits while another run still holds port
        // 8765.
        server = TrackActionsTest.startServer(Paths.get("stubs/server"));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_STATUS_CHANGE,
                "com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.DOWNLOADED",
                "com.dalvitix.dev27.yorubabibleaudio.FileDownloader.broadcast.ERROR",
                "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_SET",
                "com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.ERROR"}) {
            filter.addAction(action);
        }
        // An IntentFilter matches only intents whose categories it lists all of, so without
        // DEFAULT here any broadcast sent with that category would be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // Keeps only the text after the last dot, so ".../FileDownloader.broadcast.ERROR"
            // becomes "ERROR".
            actions.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void aFeedEntryBecomesTheFeedsEpisodesInFeedOrder() {
        // Two entries, an asset and a feed; the feed entry is replaced by its three episodes, so
        // the list has 1 + 3 = 4 items, and the asset stays first.
        Playlist playlist = new Playlist.PlaylistBuilder("list", "folder").addTracks(
                new String[] {"chapter1.wav", BASE + "/feed.xml"}, new String[] {"Chapter 1", "Podcast"},
                new String[] {"", ""}, new String[] {"asset", "feed"}).build();
        assertEquals(4, playlist.size());
        assertEquals("chapter1.wav", playlist.getItem(0).uri);
        String[] episodes = {"chime.wav", "evening_tone.wav", "morning_tone.wav"};
        String[] titles = {"Chime, 660 and 880 Hz", "Evening Tone, 330 Hz", "Morning Tone, 440 Hz"};
        // Episodes take indexes 1 to 3 in the feed's own order; each is REMOTE, its uri sits under
        // /audio/ on the server, and its description is never empty.
        for (int i = 0; i < 3; i++) {
            AudioItem episode = playlist.getItem(i + 1);
            assertEquals(AudioItem.TrackType.REMOTE, episode.type);
            assertEquals(BASE + "/audio/" + episodes[i], episode.uri);
            assertEquals(titles[i], episode.title);
            assertTrue(episode.description.length() > 0);
        }

        // A feed that cannot be fetched makes build return null, not a list that simply leaves
        // that entry out.
        assertNull(new Playlist.PlaylistBuilder("list", "folder").addTracks(new String[] {BASE + "/missing.xml"},
                new String[] {"Podcast"}, new String[] {""}, new String[] {"feed"}).build());
    }

    @Test
    public void cacheStatesFollowADownloadAndADeleteAndTheMapIsSavedAndLoaded() throws Exception {
        // These services must be registered with the harness, or the cache service's download,
        // load and save requests would never run.
        harness.addService(FileDownloader.class);
        harness.addService(AudioCacheLoader.class);
        harness.addService(AudioCacheSaver.class);
        AudioCacheService cache = harness.cacheService;
        String uri = BASE + "/audio/chime.wav";
        // selectFile names the file that holds the cache map; the wait below also requires that
        // file to exist, so the save is done before a second service reads it.
        cache.selectFile("audio_cache.dat");
        cache.download(uri);
        harness.runServicesUntil(() -> cache.isCached(uri) && harness.app.getFileStreamPath("audio_cache.dat").exists());
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.STATUS"));
            }
        }
        // Only the first three status broadcasts are checked, in this order; later ones are
        // ignored by subList.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states.subList(0, 3));

        // A service started later (the map registry emptied) loads the saved map.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService next = harness.addService(AudioCacheService.class);
        next.selectFile("audio_cache.dat");
        harness.runServicesUntil(() -> next.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, next.getItem(uri).state);
        File file = new File(next.getFilePath(uri));
        assertTrue(file.exists());

        // Deleting removes the downloaded file and sets the item back to READY rather than
        // removing it from the map.
        next.deleteCache(uri);
        harness.runServicesUntil(() -> !next.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, next.getItem(uri).state);
        assertFalse(file.exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // The updater is built and called directly, so the record is written before onHandleIntent
        // returns.
        AudioCacheUpdater updater = Robolectric.buildService(AudioCacheUpdater.class).create().get();
        String uri = BASE + "/audio/chime.wav";
        Intent intent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED);
        // The record names other_cache.dat, not the map any service selected, and is written into
        // that file.
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.KEY", uri);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.PATH", "/cache/dir/chime.wav");
        updater.onHandleIntent(intent);
        // The file is read back: the item is pinned, downloaded, and keeps only the name from the
        // path, so "/cache/dir/chime.wav" gives "chime.wav".
        CacheItem item = AudioCacheMap.readFrom(harness.app.getFileStreamPath("other_cache.dat")).getItem(uri);
        assertTrue(item.pinned);
        assertEquals("chime.wav", item.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void aStoppedOrShortDownloadLeavesNoFileAndFailuresAreReported() throws Exception {
        // Stopped by its progress callback: the live stream never ends by itself.
        File out = new File(harness.app.getCacheDir(), "stream.wav");
        // The callback asks for updates every 1000 and returns true once 4000 bytes have arrived;
        // afterwards neither the target file nor its ".part" file may remain.
        List<Long> progress = new ArrayList<>();
        HttpDownloader.download(HttpDownloader.openConnection(BASE + "/stream", "audio/*", null, 30000, 60000), out,
                new HttpDownloader.ProgressCallback() {
                    public int getUpdateInterval() {
                        return 1000;
                    }

                    public void setTotalBytes(long totalBytes) {
                    }

                    public boolean onProgress(long bytesSoFar) {
                        progress.add(bytesSoFar);
                        return bytesSoFar >= 4000;
                    }
                });
        assertFalse(progress.isEmpty());
        assertFalse(out.exists());
        assertFalse(new File(out.getPath() + ".part").exists());

        // A body shorter than its Content-Length, a missing file and an HTML page: ERROR, no file.
        try (ServerSocket shortBody = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = shortBody.accept(); OutputStream reply = socket.getOutputStream()) {
                    // The request is read before replying, so the client's request write completes
                    // first.
                    socket.getInputStream().read(new byte[4096]);
                    reply.write("HTTP/1.1 200 OK\r\nContent-Type: audio/x-wav\r\nContent-Length: 1000\r\n\r\nRIFF".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                    // the download reports it
                }
            }).start();
            // Three requests in this order: the short body, a file the server lacks, and an HTML
            // page refused by the unacceptable MIME type list; the third error message names the
            // content type.
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
            String[] uris = {"http://localhost:" + shortBody.getLocalPort() + "/short.wav", BASE + "/audio/missing.wav", BASE + "/site/index.html"};
            for (String uri : uris) {
                Intent request = new Intent(harness.app, FileDownloader.class);
                request.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.FROM_URI", uri);
                request.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.TO_PATH", out.getPath());
                // OVERWRITE is false, and the target file is never left behind by any of the three
                // failures.
                request.putExtra("com.dalvitix.dev27.yorubabibleaudio.extra.OVERWRITE", false);
                request.putStringArrayListExtra("com.dalvitix.dev27.yorubabibleaudio.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
                downloader.onHandleIntent(request);
            }
        }
        // Lets the queued local broadcasts reach the receiver before the actions are compared.
        harness.idle();
        assertEquals(List.of("ERROR", "ERROR", "ERROR"), actions());
        assertEquals("Unacceptable content-type.", broadcasts.get(2).getStringExtra("com.dalvitix.dev27.yorubabibleaudio.extra.ERROR_MESSAGE"));
        assertFalse(out.exists());
    }

    @Test
    public void theRingtoneTypePicksTheFolderTheMediaStoreFlagsAndTheDefaultItSets() throws Exception {
        // Registering the provider under the media store authority sends the service's inserts
        // here, where the values and the returned uris are kept.
        MediaStoreStandIn media = MediaStoreStandIn.register();
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        // A remote track as notification sound.
        service.onHandleIntent(ringtoneRequest(new AudioItem(AudioItem.TrackType.REMOTE, BASE + "/audio/chime.wav", "Chime", ""), RingtoneManager.TYPE_NOTIFICATION));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "chime.wav");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/media/chime.wav")), Files.readAllBytes(copy.toPath()));
        // The inserted row is flagged as a notification and not as a ringtone; only the
        // notification default is set, to the uri the insert returned, while the ringtone default
        // stays null.
        assertTrue(media.inserted.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(media.inserted.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(media.uris.get(0), RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_RINGTONE));

        // A downloaded track as alarm: read from the cache, not the network.
        server.stop();
        String uri = BASE + "/audio/evening_tone.wav";
        // A map marks the uri as downloaded under the file name evening.wav, writes "cached" at
        // that path and is registered under audio_cache.dat, where the service looks it up.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName(uri, "evening.wav");
        cache.setDownloaded(uri, true);
        new File(cache.getDirectory()).mkdirs();
        Files.write(Paths.get(cache.getFilePath(uri)), "cached".getBytes(StandardCharsets.US_ASCII));
        AudioCacheService.registerCache("audio_cache.dat", cache);
        service.onHandleIntent(ringtoneRequest(new AudioItem(AudioItem.TrackType.REMOTE, uri, "Evening", ""), RingtoneManager.TYPE_ALARM));
        // The copy in the Alarms folder is named after the uri's last segment, evening_tone.wav,
        // not the cache name evening.wav, and holds the cached bytes.
        assertEquals("cached", new String(Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "evening_tone.wav").toPath()), StandardCharsets.US_ASCII));
        assertTrue(media.inserted.get(1).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(media.uris.get(1), RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_ALARM));

        // A remote track the server cannot give.
        service.onHandleIntent(ringtoneRequest(new AudioItem(AudioItem.TrackType.REMOTE, BASE + "/audio/chime.wav", "Chime", ""), RingtoneManager.TYPE_RINGTONE));
        harness.idle();
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "ERROR"), actions());
    }

    /**
     * Builds the service request from the item, an empty folder and one of the RingtoneManager
     * type constants.
     */
    private Intent ringtoneRequest(AudioItem item, int type) {
        Intent intent = new Intent(harness.app, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.SetRingtoneService.RINGTONE_TYPE", type);
        return intent;
    }

    /** The device's media store, which Robolectric lacks: it keeps what is inserted. */
    static final class MediaStoreStandIn extends ContentProvider {
        /**
         * Kept in step with uris: uris.get(i) is the uri returned for inserted.get(i).
         */
        final List<ContentValues> inserted = new ArrayList<>();
        final List<Uri> uris = new ArrayList<>();

        static MediaStoreStandIn register() {
            MediaStoreStandIn provider = new MediaStoreStandIn();
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
            return provider;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Ids count from 1 with each insert, so the first insert returns uri/1 and the second
            // uri/2.
            uris.add(ContentUris.withAppendedId(uri, inserted.size()));
            return uris.get(uris.size() - 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports audio/x-wav, whatever it points at.
            return "audio/x-wav";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

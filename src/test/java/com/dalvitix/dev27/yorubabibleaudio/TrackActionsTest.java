/*
 * Runs the track actions end to end on the Audio29182 and Audio29183 screens, each started from
 * app launch through AppHarness: download, delete, cancel, download and play, ringtone, share and
 * refresh. setUp marks storage as mounted, registers with the harness the downloader, cache,
 * playlist manager and ringtone services the actions go through, and starts a StandInServer on
 * port 8765; tearDown stops it. The h1000dp qualifier gives a tall screen, which matters because
 * the row checks reach rows through getChildAt, and a RecyclerView has child views only for rows
 * it has laid out. startServer is shared with TrackActionRulesTest.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import standin.StandInServer;

/** The track actions of the player screens (download, delete, ringtone, share, refresh), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TrackActionsTest {
    /**
     * The uri behind row 0 of the Audio29183 screen; the cache is looked up by it.
     */
    static final String CHIME = "http://localhost:8765/audio/chime.wav";
    private final AppHarness harness = new AppHarness();
    /**
     * Kept so that one test can pause the downloader's worker looper.
     */
    private FileDownloader downloader;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloader = harness.addService(FileDownloader.class);
        harness.addService(AudioCacheLoader.class);
        harness.addService(AudioCacheSaver.class);
        harness.addService(AudioCacheUpdater.class);
        harness.addService(Audio29183_PlaylistManager.class);
        harness.addService(SetRingtoneService.class);
        server = startServer(Paths.get("stubs/server"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The track data name port 8765; a test run beside this one may hold it for a moment. */
    static StandInServer startServer(Path root) throws Exception {
        // Retries every 100 ms and rethrows the BindException on attempt 600, so it waits a little
        // over a minute at most.
        for (int attempt = 0; ; attempt++) {
            try {
                return StandInServer.start(8765, root);
            } catch (BindException busy) {
                if (attempt == 600) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
    }

    private Activity openAudio29183(int rows) throws Exception {
        Activity activity = harness.openFromDrawer(harness.startApp(), "Audio29183");
        // The list arrives through services, so the test runs them until the screen shows the
        // expected number of rows.
        harness.runServicesUntil(() -> AppHarness.rows(activity).size() == rows);
        return activity;
    }

    /**
     * Reads the cache_state label of a row that is laid out on screen.
     */
    private static String cacheState(Activity activity, int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        return ((TextView) recycler.getChildAt(row).findViewById(R.id.cache_state)).getText().toString();
    }

    private static String sharedText(Activity activity) {
        // The share action must start an ACTION_SEND activity, and its EXTRA_TEXT is returned.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aDownloadedTrackShowsSoPlaysFromItsFileAndCanBeDeleted() throws Exception {
        Activity activity = openAudio29183(5);
        // Before any download, row 0 reads Streamable.
        assertEquals("Streamable", cacheState(activity, 0));

        assertTrue(AppHarness.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_download));
        harness.idle();
        assertEquals("Downloading", cacheState(activity, 0));
        // While the download runs, the cache service is in the foreground with a "Downloading"
        // notification; once the row reads Downloaded, that foreground state has been stopped.
        assertEquals("Downloading", shadowOf(shadowOf(harness.cacheService).getLastForegroundNotification()).getContentTitle());
        harness.runServicesUntil(() -> cacheState(activity, 0).equals("Downloaded"));
        File file = new File(harness.cacheService.getFilePath(CHIME));
        // The saved file must be as long as the server's source file, so a partial file fails
        // here.
        assertEquals(Files.size(Paths.get("stubs/server/media/chime.wav")), file.length());
        assertTrue(shadowOf(harness.cacheService).isForegroundStopped());

        AppHarness.tapRow(activity, 0);
        harness.runServices();
        assertEquals(AudioService.PlaybackState.Playing, harness.audioService.getState());
        // Playback comes from the downloaded file, not from the network stream.
        assertFalse(harness.audioService.isStreaming());

        assertTrue(AppHarness.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_delete_download));
        harness.runServicesUntil(() -> cacheState(activity, 0).equals("Streamable"));
        assertFalse(file.exists());
    }

    @Test
    public void withoutStorageADownloadLeavesNoDownloadingNotification() throws Exception {
        // With storage unmounted the download cannot go ahead: the foreground notification must
        // still be stopped and the row stays Streamable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Activity activity = openAudio29183(5);
        assertTrue(AppHarness.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_download));
        harness.runServices();
        assertTrue(shadowOf(harness.cacheService).isForegroundStopped());
        assertEquals("Streamable", cacheState(activity, 0));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsDownloaded() throws Exception {
        Activity activity = openAudio29183(5);
        // Row 1, "Morning tone", is downloaded first and then played from its file.
        assertTrue(AppHarness.chooseFromContextMenu(activity, 1, R.string.audio_context_menu_download_and_play));
        harness.runServicesUntil(() -> harness.audioService.getState() == AudioService.PlaybackState.Playing);
        assertEquals("Morning tone", harness.audioService.getCurrentItem().title);
        assertFalse(harness.audioService.isStreaming());
        assertEquals("Downloaded", cacheState(activity, 1));
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() throws Exception {
        Activity activity = openAudio29183(5);
        // The downloader's worker is held, so the download waits in its queue.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(downloader)).pause();
        assertTrue(AppHarness.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_download));
        harness.runServices();
        assertTrue(AppHarness.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_cancel_download));
        harness.runServices();
        // Once released, the held download sees the cancel: the state becomes CANCELLED, the row
        // reads Streamable and no file is written.
        shadowOf((Looper) looper.get(downloader)).unPause();
        harness.runServicesUntil(() -> harness.cacheService.getItem(CHIME).state == CacheItem.CacheState.CANCELLED);
        assertEquals("Streamable", cacheState(activity, 0));
        assertFalse(new File(harness.cacheService.getFilePath(CHIME)).exists());
    }

    @Test
    public void aTrackBecomesTheRingtoneOnceStorageMayBeWritten() throws Exception {
        Activity activity = harness.startApp();
        // The screens ship with their ringtone entries switched off; the test switches them on.
        Field allowed = Audio29182.class.getDeclaredField("ringtoneAllowed");
        allowed.setAccessible(true);
        allowed.set(activity, true);
        // WRITE_SETTINGS is granted up front, so the only permission the action asks for is
        // storage.
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        TrackActionRulesTest.MediaStoreStandIn.register();

        assertTrue(AppHarness.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_ringtone));
        // Choosing the entry asks for WRITE_EXTERNAL_STORAGE; granting it and passing the result
        // back with the same request code lets the action go on to set the default ringtone.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        harness.runServicesUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);
        // The copy in the public Ringtones folder is named after row 0's file, chapter1.wav.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chapter1.wav").exists());
    }

    @Test
    public void sharingATrackSendsTheListeningToText() throws Exception {
        Activity bundled = harness.startApp();
        assertTrue(AppHarness.chooseFromContextMenu(bundled, 0, R.string.audio_context_menu_share));
        // A bundled track shares "Listening to " and its title; a remote track adds a space and
        // its uri.
        assertEquals("Listening to Chapter 1", sharedText(bundled));

        Activity remote = openAudio29183(5);
        assertTrue(AppHarness.chooseFromContextMenu(remote, 0, R.string.audio_context_menu_share));
        assertEquals("Listening to Chime " + CHIME, sharedText(remote));
    }

    @Test
    public void refreshExpandsTheFeedAndADayOldListIsReusedWithoutFetching() throws Exception {
        // The server is restarted on a root holding only media/chime.wav, so the screen ends up
        // with three rows instead of five.
        server.stop();
        Path root = harness.app.getCacheDir().toPath().resolve("standin");
        Files.createDirectories(root.resolve("media"));
        Files.copy(Paths.get("stubs/server/media/chime.wav"), root.resolve("media/chime.wav"));
        server = startServer(root);
        Activity first = openAudio29183(3);
        assertEquals(Arrays.asList("Chime", "Morning tone", "Chime, 660 and 880 Hz"), AppHarness.rows(first));

        // With the server down, reopening still gives the same three rows, because the saved list
        // is reused without fetching.
        server.stop();
        Activity restarted = openAudio29183(3);
        Field refreshItem = Audio29183.class.getDeclaredField("refreshMenuItem");
        refreshItem.setAccessible(true);
        MenuItem spinner = (MenuItem) refreshItem.get(restarted);
        shadowOf(restarted).clickMenuItem(R.id.refresh);
        assertTrue(spinner.isActionViewExpanded());
        // With the server down, refresh shows the spinner until the attempt ends, then leaves the
        // status at ERROR_EXPANDING and keeps the three rows.
        harness.runServicesUntil(() -> !spinner.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio29183_PlaylistManager.getStatus(restarted));
        assertEquals(3, AppHarness.rows(restarted).size());

        // Back on the full stubs/server root, a refresh rebuilds the list with five rows.
        server = startServer(Paths.get("stubs/server"));
        shadowOf(restarted).clickMenuItem(R.id.refresh);
        harness.runServicesUntil(() -> AppHarness.rows(restarted).size() == 5);
    }
}

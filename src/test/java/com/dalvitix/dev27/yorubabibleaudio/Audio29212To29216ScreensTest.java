/*
 * Runs AppHarness.opensAndPlays for four player screens and, for Audio29213 and Audio29215, checks
 * the track-info dialog twice. The first check uses a bundled track whose artist tag is primed in
 * Robolectric's metadata shadow. The second uses the third row while a StandInServer is running,
 * and the title must carry the song set on that server. contextItem builds the menu item for a row
 * and text reads a dialog field.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** These player screens, each opened from the app's start; a tapped track plays. */
@RunWith(RobolectricTestRunner.class)
public class Audio29212To29216ScreensTest {
    private static final List<String> WITH_STREAM = Arrays.asList("Chapter 1", "Chapter 2", "Live Reading");
    private final AppHarness harness = new AppHarness();

    @Test
    public void audio29212OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29212");
    }

    @Test
    public void audio29213OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29213");
    }

    @Test
    public void audio29215OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29215");
    }

    @Test
    public void audio29216OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29216");
    }

    /** Audio29213 and Audio29215 hand the track-info results to helper classes of their own. */
    private void trackInfoComesThroughTheScreensHelpers(String screen) throws Exception {
        // substring(5) drops the five letters of "Audio", so "Audio29213" gives "29213" and the
        // path points at chapter2.wav in the folder ending in _29213.
        String asset = screen + "/playlist_270504_214224_" + screen.substring(5) + "/chapter2.wav";
        long offset = harness.app.getAssets().openFd(asset).getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader One");
        Activity activity = harness.openFromDrawer(harness.startApp(), screen);

        activity.onContextItemSelected(contextItem(1));
        Dialog dialog = AppHarness.awaitTrackInfo();
        assertEquals("Chapter 2", text(dialog, R.id.title_text));
        assertEquals("Reader One", text(dialog, R.id.artist_text));
        activity.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

        // The server is stopped in finally so a failing assertion never leaves it running.
        StandInServer server = StandInServer.start(8765);
        try {
            server.setSong("Psalm 23");
            activity.onContextItemSelected(contextItem(2));
            dialog = AppHarness.awaitTrackInfo();
            String sep = System.getProperty("line.separator");
            // The expected title is the row title, two line separators, then the song given to the
            // server; line.separator is read so the check holds on any host.
            assertEquals("Live Reading" + sep + sep + "Psalm 23", text(dialog, R.id.title_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void audio29213TrackInfoShowsTagsAndTheSongOnAir() throws Exception {
        trackInfoComesThroughTheScreensHelpers("Audio29213");
    }

    @Test
    public void audio29215TrackInfoShowsTagsAndTheSongOnAir() throws Exception {
        trackInfoComesThroughTheScreensHelpers("Audio29215");
    }

    private static RoboMenuItem contextItem(int row) {
        RoboMenuItem item = new RoboMenuItem(row); // item id = row position
        item.setGroupId(6); // track info
        return item;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

/*
 * Checks four player screens through AppHarness.opensAndPlays, and for Audio29208 also drives the
 * track-info action on its first track. That test primes Robolectric's metadata shadow with tags
 * keyed by the asset's offset, so the dialog from AppHarness.awaitTrackInfo shows them only if the
 * screen reads the bundled file's tags.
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

/** Audio29208 to Audio29211, each opened from the drawer of the app's first screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio29208To29211ScreensTest {
    private final AppHarness harness = new AppHarness();

    @Test
    public void audio29208ShowsItsTracksAndPlaysOne() throws Exception {
        harness.opensAndPlays("Audio29208");
    }

    @Test
    public void audio29209ShowsItsTracksAndPlaysOne() throws Exception {
        harness.opensAndPlays("Audio29209");
    }

    @Test
    public void audio29210ShowsItsTracksAndPlaysOne() throws Exception {
        harness.opensAndPlays("Audio29210");
    }

    @Test
    public void audio29211ShowsItsTracksAndPlaysOne() throws Exception {
        harness.opensAndPlays("Audio29211");
    }

    /** Audio29208 builds its own helper classes for the track-info lookup; the dialog comes through them. */
    @Test
    public void audio29208TrackInfoComesThroughItsHelpers() throws Exception {
        String asset = "Audio29208/playlist_270504_214224_29208/chapter1.wav";
        // An asset is opened as a file descriptor plus a start offset; the transform below turns
        // each descriptor into the key "asset@" plus that offset, so the tags added under the same
        // key are what the shadow retriever reports for chapter1.wav.
        long offset = harness.app.getAssets().openFd(asset).getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader Two");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        Activity screen = harness.openFromDrawer(harness.startApp(), "Audio29208");
        // Item id 0 picks the first row, Chapter 1, and group 6 selects the track-info action.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        Dialog dialog = AppHarness.awaitTrackInfo();
        assertEquals("Chapter 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Reader Two", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2021", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }

}

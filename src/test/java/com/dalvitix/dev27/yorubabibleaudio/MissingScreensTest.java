/*
 * Walks four player screens end to end from the app's start. Each is opened from the drawer, its
 * title and three rows are checked, then play, pause, previous, next and the stop menu item are
 * driven against the shared AudioService. Last, the track-info dialog is opened for a bundled
 * track with a primed artist tag and for the third row while a StandInServer reports a song.
 * harness.runServices follows each control so the service has handled the command before the
 * asserts.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import standin.StandInServer;

/** The four player screens whose main file was missing, each opened from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensTest {
    private final AppHarness harness = new AppHarness();

    /** Title and list, the player controls, and track info through the screen's own helpers. */
    private void opensPlaysAndShowsTrackInfo(String screen) throws Exception {
        // substring(5) drops "Audio", so "Audio29220" gives the folder ending in _29220 and that
        // screen's chapter2.wav.
        String asset = screen + "/playlist_270504_214224_" + screen.substring(5) + "/chapter2.wav";
        long offset = harness.app.getAssets().openFd(asset).getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader One");
        Activity activity = harness.openFromDrawer(harness.startApp(), screen);
        // The title is looked up by the name screen plus "_activity_title", since the screen is
        // known only as a string; an unknown name gives id 0 and getString then throws.
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName())),
                activity.getTitle().toString());
        assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Live Reading"), AppHarness.rows(activity));

        AudioService service = harness.audioService;
        AppHarness.tapRow(activity, 1);
        harness.runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Chapter 2", text(activity.findViewById(R.id.track_title)));
        AppHarness.tap(activity, R.id.pause);
        harness.runServices();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // From Chapter 2 paused, prev moves to Chapter 1, and next returns to index 1 and must
        // leave the service Playing.
        AppHarness.tap(activity, R.id.prev);
        harness.runServices();
        assertEquals("Chapter 1", text(activity.findViewById(R.id.track_title)));
        AppHarness.tap(activity, R.id.next);
        harness.runServices();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Stop is an options-menu item, not a button, so it is clicked through the activity's
        // shadow.
        shadowOf(activity).clickMenuItem(R.id.stop);
        harness.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // Tags of a bundled track reach the dialog only through the screen's metadata helper.
        AppHarness.chooseFromContextMenu(activity, 1, R.string.audio_context_menu_track_info);
        Dialog dialog = AppHarness.awaitTrackInfo();
        assertEquals("Chapter 2", text(dialog.findViewById(R.id.title_text)));
        assertEquals("Reader One", text(dialog.findViewById(R.id.artist_text)));
        activity.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

        StandInServer server = StandInServer.start(8765);
        try {
            server.setSong("Psalm 23");
            // Here the dialog is reached through the context menu by its track-info string, not by
            // a hand-built item with group 6.
            AppHarness.chooseFromContextMenu(activity, 2, R.string.audio_context_menu_track_info);
            String sep = System.getProperty("line.separator");
            // Row title, two line separators, then the song set on the server.
            assertEquals("Live Reading" + sep + sep + "Psalm 23", text(AppHarness.awaitTrackInfo().findViewById(R.id.title_text)));
        } finally {
            // Stopped in finally so a failing assertion never leaves the server running.
            server.stop();
        }
    }

    @Test
    public void audio29185OpensPlaysAndShowsTrackInfo() throws Exception {
        opensPlaysAndShowsTrackInfo("Audio29185");
    }

    @Test
    public void audio29188OpensPlaysAndShowsTrackInfo() throws Exception {
        opensPlaysAndShowsTrackInfo("Audio29188");
    }

    @Test
    public void audio29220OpensPlaysAndShowsTrackInfo() throws Exception {
        opensPlaysAndShowsTrackInfo("Audio29220");
    }

    @Test
    public void audio29225OpensPlaysAndShowsTrackInfo() throws Exception {
        opensPlaysAndShowsTrackInfo("Audio29225");
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}

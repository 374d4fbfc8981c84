/*
 * Taps rows and player buttons on the first screen and checks that the shared AudioService and the
 * on-screen controls follow. Row 1 plays Chapter 2, pause swaps the visible button to play, play
 * resumes, and next then prev move the index from 1 to 2 and back to 1. harness.runServices
 * follows each tap so the service has handled the command before the asserts.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Test
    public void tappedTrackPlaysAndControlsDriveTheService() throws Exception {
        AppHarness harness = new AppHarness();
        Activity activity = harness.startApp();
        AudioService service = harness.audioService;

        AppHarness.tapRow(activity, 1);
        harness.runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Chapter 2", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // While playing, the pause button is the visible one; after pausing, the play button is
        // shown instead.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        AppHarness.tap(activity, R.id.pause);
        harness.runServices();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        AppHarness.tap(activity, R.id.play);
        harness.runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        AppHarness.tap(activity, R.id.next);
        harness.runServices();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        AppHarness.tap(activity, R.id.prev);
        harness.runServices();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}

package com.dalvitix.dev27.yorubabibleaudio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The player screens of issue 8, each opened from the app's start; a tapped track plays. */
@RunWith(RobolectricTestRunner.class)
public class Issue8ScreensTest {
    private final AppHarness harness = new AppHarness();

    private void opensAndPlays(String screen) throws Exception {
        Activity activity = harness.openFromDrawer(harness.startApp(), screen);
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName())),
                activity.getTitle().toString());
        assertEquals(Arrays.asList("Chapter 1", "Chapter 2"), AppHarness.rows(activity));

        AppHarness.tapRow(activity, 1);
        harness.runServices();
        assertEquals(AudioService.PlaybackState.Playing, harness.audioService.getState());
        assertEquals(1, harness.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Chapter 2", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void audio29222OpensAndPlays() throws Exception {
        opensAndPlays("Audio29222");
    }

    @Test
    public void audio29223OpensAndPlays() throws Exception {
        opensAndPlays("Audio29223");
    }

    @Test
    public void audio29224OpensAndPlays() throws Exception {
        opensAndPlays("Audio29224");
    }

    @Test
    public void audio29226OpensAndPlays() throws Exception {
        opensAndPlays("Audio29226");
    }

    @Test
    public void audio29227OpensAndPlays() throws Exception {
        opensAndPlays("Audio29227");
    }
}

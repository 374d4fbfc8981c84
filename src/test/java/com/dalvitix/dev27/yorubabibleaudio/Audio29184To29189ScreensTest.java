/*
 * Runs AppHarness.opensAndPlays for four player screens, one test per screen.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** These player screens, each opened from the app's start; a tapped track plays. */
@RunWith(RobolectricTestRunner.class)
public class Audio29184To29189ScreensTest {
    /**
     * JUnit builds a new instance of this class for every test method, so each screen gets a fresh
     * harness and no state carries over.
     */
    private final AppHarness harness = new AppHarness();

    @Test
    public void audio29184OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29184");
    }

    @Test
    public void audio29186OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29186");
    }

    @Test
    public void audio29187OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29187");
    }

    @Test
    public void audio29189OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29189");
    }
}

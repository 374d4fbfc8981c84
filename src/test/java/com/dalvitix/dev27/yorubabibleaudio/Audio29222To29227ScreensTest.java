/*
 * Runs AppHarness.opensAndPlays for five player screens, one test each, so a failure names the
 * screen that broke.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** These player screens, each opened from the app's start; a tapped track plays. */
@RunWith(RobolectricTestRunner.class)
public class Audio29222To29227ScreensTest {
    /**
     * A fresh harness per test, since JUnit creates a new test-class instance for every test
     * method and no playback state is shared.
     */
    private final AppHarness harness = new AppHarness();

    @Test
    public void audio29222OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29222");
    }

    @Test
    public void audio29223OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29223");
    }

    @Test
    public void audio29224OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29224");
    }

    @Test
    public void audio29226OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29226");
    }

    @Test
    public void audio29227OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29227");
    }
}

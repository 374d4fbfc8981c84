/*
 * Runs AppHarness.opensAndPlays once per listed player screen, each in its own test.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** These player screens, each opened from the app's start; a tapped track plays. */
@RunWith(RobolectricTestRunner.class)
public class Audio29217To29221ScreensTest {
    /**
     * A fresh harness per test, since JUnit creates a new test-class instance for every test
     * method.
     */
    private final AppHarness harness = new AppHarness();

    @Test
    public void audio29217OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29217");
    }

    @Test
    public void audio29218OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29218");
    }

    @Test
    public void audio29219OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29219");
    }

    @Test
    public void audio29221OpensAndPlays() throws Exception {
        harness.opensAndPlays("Audio29221");
    }
}

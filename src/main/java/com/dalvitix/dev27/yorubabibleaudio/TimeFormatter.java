/*
 * Turns milliseconds into a minutes:seconds string for the player.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import java.util.Locale;

/**
 * Formats playback positions and durations for display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param millis a position or duration in milliseconds
     * @return "m:ss", minutes without a leading zero (0 gives "0:00", 75 minutes "75:00")
     */
    public static String format(int millis) {
        // Integer division drops the remainder: 61999 ms gives 61 s, shown as "1:01". Locale.US
        // keeps the digits ASCII.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

/*
 * Runs an action every half second on the main looper until stopped. start() schedules the first
 * run one interval later, not at once, and each tick re-posts itself while the running flag is
 * set.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action periodically on the UI thread until stopped; the audio screens use it to blink
 * the current time while paused. start() while running does nothing.
 */
public class Blinker
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    /**
     * Checking running before the action ends the loop when the action itself calls stop(): the
     * tick re-posts once more after stop, and that next tick returns without running the action.
     */
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            if (!running) {
                return; }
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable action)
    {
        this.action = action;
    }

    public void start()
    {
        if (running) {
            return; }
        running = true;
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    /**
     * Both the flag and removeCallbacks are needed: the flag stops a tick that is already running,
     * and removeCallbacks drops the one that is queued.
     */
    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}

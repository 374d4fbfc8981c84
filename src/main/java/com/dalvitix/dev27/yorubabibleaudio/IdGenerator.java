/*
 * Gives out request codes from a shared atomic counter, so concurrent callers never get the same
 * code. The counter wraps to negative values after Integer.MAX_VALUE.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. Each call returns a new value, so a PendingIntent is
 * never matched to an earlier one with old extras.
 */
public final class IdGenerator {

    // Seeded from the clock so codes also differ from those an earlier process left behind.
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}

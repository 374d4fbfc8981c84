// Stand-in for the analytics service, which is not rebuilt: events only go to the debug log.
package com.dalvitix.dev27.yorubabibleaudio;

import android.util.Log;

public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /**
     * @param label may be null
     */
    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }

    public static void logAction(String action) {
        Log.d(TAG, action);
    }
}

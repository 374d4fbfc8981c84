/*
 * Supplies a name for share text from string resources; the index does not change the result.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.content.Context;

/**
 * Fallback names for the share text when no track title is known.
 */
public final class TrackNames {

    private TrackNames() {
    }

    /**
     * @param index the track index; screens pass -1 (no track), and the app name is returned
     * @return the app name, never null
     */
    public static String getName(Context context, int index) {
        // Read through the context, so the app name comes in the current locale.
        return context.getString(R.string.app_name);
    }
}

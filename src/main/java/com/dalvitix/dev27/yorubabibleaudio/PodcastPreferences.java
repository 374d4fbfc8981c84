/*
 * Answers which player type podcasts use; every context gets streaming, and no stored preference
 * is read.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.content.Context;

/**
 * Podcast playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * @return how podcast episodes are played: streamed
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

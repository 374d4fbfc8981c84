/*
 * Declares a one-constant enum; STREAM is the only value it can hold.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * How the audio screens play their tracks; PodcastPreferences.getPlayerType returns it.
 */
public enum PlayerType
{
    STREAM
}

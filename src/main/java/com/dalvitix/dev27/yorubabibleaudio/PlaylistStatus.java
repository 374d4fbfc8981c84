/*
 * Lists the steps a playlist manager reports: loading, with fresh, stale, not-found, error and
 * cancelled outcomes; expanding and saving, each with its own results; and UNKNOWN.
 */
package com.dalvitix.dev27.yorubabibleaudio;

/**
 * What a playlist manager last did with its playlist. Stored by name in shared preferences and
 * sent by name in the manager's broadcasts, so the names must stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

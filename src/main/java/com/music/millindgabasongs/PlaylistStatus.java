/*
 * Names the stages of loading, expanding and saving a playlist, each with its in-progress, done,
 * error and cancelled states, plus UNKNOWN, STALE and NOT_FOUND.
 */
package com.music.millindgabasongs;

/**
 * Where the playlist manager stands with the shared playlist. The manager stores the constant's
 * name in its preferences and readStatus turns it back with valueOf, so the names must not change.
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

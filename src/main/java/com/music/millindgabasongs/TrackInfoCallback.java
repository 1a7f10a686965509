/*
 * Hands the result of a tag fetch back to the code that asked for it.
 */
package com.music.millindgabasongs;

/**
 * The answer of a tag fetch, on the main thread: the file's tags, or null when they could not be
 * read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

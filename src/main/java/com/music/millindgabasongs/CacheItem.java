/*
 * Plain data holder whose defaults are downloaded false, state NONE, an empty fileName and
 * position 0; empty() gives exactly such a record.
 */
package com.music.millindgabasongs;

/**
 * One record of an AudioCacheMap: whether the track's file is downloaded, the file's name inside
 * the cache folder, the track's cache or play state and its saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public int position;

    /**
     * A new record with nothing downloaded, for tracks that have no record.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

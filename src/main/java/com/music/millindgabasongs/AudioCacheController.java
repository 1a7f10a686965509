/*
 * Declares the callback through which AudioCacheMap reports each real change of a record's state
 * or downloaded flag. The map calls it outside its lock.
 */
package com.music.millindgabasongs;

/**
 * The cache service as its maps see it: they report every status change of a record through
 * StatusListener.
 */
public interface AudioCacheController {

    interface StatusListener {
        /**
         * fromURI is the address of the track whose record changed.
         */
        void onStatusChanged(String fromURI, CacheItem.CacheState state);
    }
}

/*
 * Holds a file's artist, album and year tags, each read once in the constructor from a retriever
 * that the caller has already pointed at the file.
 */
package com.music.millindgabasongs;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file, read from a retriever that already has its data source. A tag the file
 * does not have is null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Package-private, so only code in this package builds one; the retriever is only read here.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}

/*
 * An immutable value holding a station's listener counts, status, bitrate and current title, built
 * only inside this package. The shared empty instance has every number 0 and an empty title.
 */
package com.music.millindgabasongs;

/**
 * A live stream station's numbers as its status page gives them. empty() is one shared instance
 * that stands for "no numbers", and callers tell it apart by identity.
 */
public class TrackMetadata {
    /**
     * Built once; since callers compare by identity, a separately built all-zero value would not
     * count as empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Unlike the numbers, which are public final fields, the title is reached through getTitle.
     */
    private final String title;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * The title of what the station is playing now; "" when it names none.
     */
    public String getTitle() {
        return title;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }
}

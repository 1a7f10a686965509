/*
 * Only a holder for the Callback type that live stream status page fetches answer through; the
 * private constructor keeps it from being instantiated.
 */
package com.music.millindgabasongs;

/**
 * Track info of a live stream comes from its station's status page, not from tags.
 */
public final class TrackInfoController {

    private TrackInfoController() {
    }

    /**
     * The answer of a status page fetch, on the main thread. onError gets the stream address
     * whose status page failed and the reason (-1 no answer, -3 not a status page); onMetadata
     * follows with the station's numbers, or with TrackMetadata.empty() after a failure.
     */
    public interface Callback {
        void onMetadata(TrackMetadata metadata);

        void onError(String uri, int errorCode);
    }
}

/*
 * Gives each PendingIntent a distinct request code from one process-wide atomic counter, so calls
 * from any thread never get the same value within a run.
 */
package com.music.millindgabasongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call. The count starts from the
 * clock, so codes of an earlier run of the app (whose PendingIntents may still exist) are not
 * handed out again.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger nextCode =
        new AtomicInteger((int)(System.currentTimeMillis() / 1000));

    private RequestCodeGenerator() {
    }

    public static int next() {
        // getAndIncrement returns the current value and then adds one, so the first call returns
        // the start value itself.
        return nextCode.getAndIncrement();
    }
}

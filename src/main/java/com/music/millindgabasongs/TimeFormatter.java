/*
 * Turns a millisecond count into a clock string; leftover milliseconds are dropped, not rounded.
 */
package com.music.millindgabasongs;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Example: 3725000 ms gives 3725 s, hours 1, minutes 2, seconds 5, so "1:02:05"; under an
        // hour the minutes are not padded, as in "0:10".
        int minutes = (seconds / 60) % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}

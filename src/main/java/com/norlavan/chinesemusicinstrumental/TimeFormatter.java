package com.norlavan.chinesemusicinstrumental;

import java.util.Locale;

/** Formats a playback time for the time views. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour; a negative time gives "0:00". */
    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours get their own field. For example, 3,725,000 ms is 3725
        // s, which gives "1:02:05". Partial seconds are truncated.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}

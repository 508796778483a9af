/*
 * Turns a millisecond count into a player clock string, dropping any leftover milliseconds.
 */
package com.renvafen.ufashifa;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int milliseconds) {
        // Negative input counts as zero. For example, 3,725,000 ms is 3725 s, which is 1 hour, 2
        // minutes and 5 seconds, giving 1:02:05.
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}

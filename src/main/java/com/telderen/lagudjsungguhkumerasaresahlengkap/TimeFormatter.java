/*
 * Turns milliseconds into a clock string. Negative values show as 0:00, 3723456 ms gives 1:02:03
 * and 59999 ms gives 0:59.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import java.util.Locale;

/**
 * Formats a play time: "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Integer division drops the leftover milliseconds.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}

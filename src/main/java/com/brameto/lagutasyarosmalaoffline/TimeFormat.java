/*
 * Formats milliseconds for a player's time display.
 */
package com.brameto.lagutasyarosmalaoffline;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as minutes and seconds, e.g. 75000 gives "1:15".
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int ms) {
        // Negative values show as 0:00, and minutes never roll over into hours, so 3600000 gives
        // 60:00.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

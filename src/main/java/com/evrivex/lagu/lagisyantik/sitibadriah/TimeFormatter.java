/*
 * Turns a millisecond count into a minutes-and-seconds label.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import java.util.Locale;

/**
 * Playback times as the screens show them: m:ss, e.g. 0:00 and 12:05.
 */
public class TimeFormatter {
    public static String format(int millis) {
        int seconds = millis / 1000;
        // Partial seconds are dropped and minutes do not wrap at 60: 3725999 ms gives 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

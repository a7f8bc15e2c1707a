/*
 * Formats millisecond durations as clock strings; negative input clamps to zero and leftover
 * milliseconds are dropped.
 */
package com.ixdalio.rx.utils;

import java.util.Locale;

public class TimeUtils {

    /** "mm:ss", or "H:mm:ss" from an hour up. */
    public static String getShortTimeStr(long ms) {
        long seconds = Math.max(ms, 0) / 1000;
        // For example, 3,725,000 ms is 3725 s, so h 1, m 2, s 5 gives "1:02:05".
        long h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }
}

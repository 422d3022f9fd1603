package org.jallavex.util;

/**
 * Converts a count of seconds to the HH:MM:SS form ffmpeg uses for times.
 */
public class TimeToSeconds {

    /**
     * Zero-padded hours, minutes and seconds, e.g. 3723 gives "01:02:03" and 0 gives "00:00:00".
     * Hours are not limited to two digits (360000 gives "100:00:00"). A negative count gets a
     * leading "-".
     */
    public static String secondsToHHMMSS(long seconds) {
        String sign = seconds < 0 ? "-" : "";
        long s = Math.abs(seconds);
        return sign + String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }
}

/*
 * Measures wall-clock milliseconds from construction. Before stop, duration() reads the live
 * elapsed time; stop freezes it in the duration field.
 */
package org.jallavex.util;

public class EventTimer {

    final long start = System.currentTimeMillis();
    /**
     * 0 means not stopped. A stop in the same millisecond as construction also leaves 0, so later
     * calls keep reading live time.
     */
    long duration = 0;

    /**
     * Stops the timer if it is still running. With an empty header it returns only the time
     * string.
     */
    public String report(String header) {
        if (duration == 0)
            stop();

        String tmStr = timeString();

        if (header.isEmpty())
            return tmStr;

        if (duration < 5000)
            return header + " took " + tmStr + " to complete.";
        else
            return header + " took " + tmStr + " to complete.";

    }

    public String timeString() {
        long ms = duration();

        // For example, 4200 gives "4200 ms." and 12345 gives "12.345 seconds".
        if (ms < 5000)
            return ms + " ms.";
        else
            return (ms / 1000.0) + " seconds";

    }

    public long duration() {
        long ms = (duration != 0) ? duration : (System.currentTimeMillis() - start);
        return ms;
    }

    public String secondsString() {
        return "" + (duration() / 1000.0);
    }

    public long stop() {
        // Checked only when assertions are enabled; otherwise a second stop overwrites the
        // duration.
        assert (duration == 0);
        duration = System.currentTimeMillis() - start;
        return duration;
    }

    @Override
    public String toString() {
        return secondsString();
    }

}

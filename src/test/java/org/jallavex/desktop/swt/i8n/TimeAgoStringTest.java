/*
 * Checks that TimeAgoString.timeAgo turns elapsed milliseconds into English text, cutting down to
 * whole minutes, hours or days, with anything under a minute, negative values included, shown as
 * "just now".
 */
package org.jallavex.desktop.swt.i8n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeAgoStringTest {
    /**
     * Milliseconds per minute. HOUR and DAY are built from it so each test value lands exactly on
     * a unit boundary or one millisecond under it.
     */
    static final long MIN = 60_000L;
    static final long HOUR = 60 * MIN;
    static final long DAY = 24 * HOUR;

    @Test
    void roundsDownToTheLargestUnit() {
        assertEquals("just now", TimeAgoString.timeAgo(-5_000));
        assertEquals("just now", TimeAgoString.timeAgo(MIN - 1));
        assertEquals("1 minute ago", TimeAgoString.timeAgo(MIN));
        assertEquals("59 minutes ago", TimeAgoString.timeAgo(HOUR - 1));
        assertEquals("1 hour ago", TimeAgoString.timeAgo(HOUR));
        assertEquals("23 hours ago", TimeAgoString.timeAgo(DAY - 1));
        // A day plus five hours still reads "1 day ago": the leftover hours are dropped, not
        // rounded.
        assertEquals("1 day ago", TimeAgoString.timeAgo(DAY + 5 * HOUR));
        assertEquals("40 days ago", TimeAgoString.timeAgo(40 * DAY));
    }
}

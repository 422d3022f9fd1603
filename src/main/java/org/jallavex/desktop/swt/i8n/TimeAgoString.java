package org.jallavex.desktop.swt.i8n;

/**
 * A span of time as a short phrase: "just now", "5 minutes ago", "1 hour ago",
 * "3 days ago". Each step rounds down.
 */
public class TimeAgoString {
    static final long MINUTE = 60_000L;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;

    private TimeAgoString() {
    }

    /**
     * @param deltaMillis milliseconds since the event; negative values count as now
     */
    public static String timeAgo(long deltaMillis) {
        Translate t = Translate.instance;
        if (deltaMillis < MINUTE) return t.getTranslation("TIME_JUST_NOW");
        if (deltaMillis < HOUR) {
            int n = (int) (deltaMillis / MINUTE);
            return t.formatPlural(n, "TIME_MINUTES_AGO", n);
        }
        if (deltaMillis < DAY) {
            int n = (int) (deltaMillis / HOUR);
            return t.formatPlural(n, "TIME_HOURS_AGO", n);
        }
        int n = (int) Math.min(Integer.MAX_VALUE, deltaMillis / DAY);
        return t.formatPlural(n, "TIME_DAYS_AGO", n);
    }
}

package org.jallavex.util;

/**
 * Compares dotted version strings such as "4.8.7" and "5.3".
 */
public class VersionCompare {

    /**
     * Negative when v1 is older than v2, positive when newer, 0 when equal. Parts are compared as
     * numbers from the left, and missing parts count as 0, so "5.3" equals "5.3.0" and "5.10" is
     * newer than "5.9". Only the leading digits of a part count ("3b" compares as 3); where those
     * are equal, a part with a suffix is older than the bare number ("5.3b" is before "5.3"), and
     * two suffixes compare as text.
     */
    public static int versionCompare(String v1, String v2) {
        String[] a = v1.trim().split("\\.");
        String[] b = v2.trim().split("\\.");
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            String pa = i < a.length ? a[i] : "0";
            String pb = i < b.length ? b[i] : "0";
            int c = Long.compare(leadingNumber(pa), leadingNumber(pb));
            if (c != 0) return c;
            String sa = suffix(pa);
            String sb = suffix(pb);
            if (!sa.equals(sb)) {
                if (sa.isEmpty()) return 1;
                if (sb.isEmpty()) return -1;
                return Integer.signum(sa.compareTo(sb));
            }
        }
        return 0;
    }

    private static int digits(String part) {
        int i = 0;
        while (i < part.length() && Character.isDigit(part.charAt(i))) i++;
        return i;
    }

    private static long leadingNumber(String part) {
        int d = digits(part);
        if (d == 0) return 0;
        return Long.parseLong(part.substring(0, Math.min(d, 18)));
    }

    private static String suffix(String part) {
        return part.substring(digits(part));
    }
}
